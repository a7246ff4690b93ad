package LanneTro;

/**
 * Receives results as text, multiple values or binary data, each with an event id.
 */
public interface ResultHandler {
   void onText(int eventId, String name, String value);

   void onMultiValue(int eventId, String name, String value, String[] values);

   void onBinary(int eventId, String name, byte[] data);

   // Loggers call the same events by these names: a message at a level, and a message pattern
   // with its arguments.

   default void log(int eventId, String name, String value) { onText(eventId, name, value); }

   default void log(int eventId, String name, String value, String[] values) { onMultiValue(eventId, name, value, values); }

   default void logFormatted(int eventId, String name, String value, String[] values) { onMultiValue(eventId, name, value, values); }

   default void logFormat(int eventId, String name, String value, String[] values) { onMultiValue(eventId, name, value, values); }
}
