package LanneTro;

/**
 * Receives results as text, multiple values or binary data, each with an event id.
 */
public interface ResultHandler {
   void onText(int eventId, String name, String value);

   void onMultiValue(int eventId, String name, String value, String[] values);

   void onBinary(int eventId, String name, byte[] data);
}
