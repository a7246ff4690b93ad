package LanneTro;

/**
 * The log of a connection: the events of a ResultHandler, written by level.
 */
public interface Session extends ResultHandler {

   default void report(int eventId, String name, String value, String[] values) { onMultiValue(eventId, name, value, values); }
}
