/*
 * Callback interface for reporting errors, warnings, info and debug messages, plus structured
 * payloads. The payloads include counts, name/value pairs, flag arrays, records, byte data, text,
 * codes, located messages and offset-addressed blocks.
 */
package GardeZa;

public interface ErrorListener {
   void onError(int code, String message);

   void onWarning(String source, int code, String message);

   void onInfo(int code, String message);

   void onCount(int count);

   void onDebug(int level, String message);

   void onPair(String name, String value);

   void onTriple(int code, String name, String value);

   void onFlags(String name, boolean[] flags);

   void onRecord(String name, String type, String value, String source, String detail, boolean enabled);

   void onBytes(byte[] data, String name, String type, String value, boolean[] flags);

   void onText(String text);

   void onCode(int code);

   void onLocated(String source, int line, String message);

   void onBlock(int index, long offset, int length, byte[] data);
}
