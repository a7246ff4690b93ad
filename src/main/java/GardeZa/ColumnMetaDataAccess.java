package GardeZa;

/**
 * Receives the events of a transfer client (log lines, headers, cookies, certificates, and the
 * data of a transfer); the events are those of StreamListener.
 */
public interface ColumnMetaDataAccess extends StreamListener {
}
