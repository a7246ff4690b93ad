package GardeZa;

/**
 * Receives the events of a transfer client (log lines, headers, cookies, certificates, and the
 * data of a transfer); the events are those of StreamListener.
 */
public interface ColumnMetaDataAccess extends StreamListener {
    /**
     * The warning event, under the name the transfer clients give it. Each name hands on to the
     * other, so an implementation overrides one of them.
     */
    default void logNotice(int code, String description) {
        logWarning(code, description);
    }

    @Override
    default void logWarning(int code, String value) {
        logNotice(code, value);
    }
}
