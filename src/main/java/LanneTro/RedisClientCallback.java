/*
 * Listener for Redis client results that extends ControlListener with one callback per reply
 * shape. The shapes are: scan pages with cursor and pattern, key and value sets, integers, bulk
 * strings, status and error codes, lengths, counts, pairs, bit arrays, config entries, hash and
 * range items, and data blocks.
 */
package LanneTro;

public interface RedisClientCallback extends ControlListener{
   void onScan(String cursor, String pattern, String[] keys, String[] values);

   void onKeys(String[] keys, String[] values);

   void onInteger(int value, String text);

   void onBulk(String key, int length, String value);

   void onStatus(int code, String message);

   void onLength(int length);

   void onError(int code, String message);

   void onPair(String key, String value);

   void onBits(String key, boolean[] bits);

   void onConfig(String name, String value, String type, String defaultValue, String description, boolean readOnly);

   void onHash(String key, int index, String value);

   void onRange(int index, String key, String value);

   void onCount(int count);

   void onBlock(int id, long position, int length, byte[] data);
}
