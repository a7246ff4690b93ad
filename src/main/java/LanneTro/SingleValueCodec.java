/*
 * Reads a reply made of one length-prefixed value. getArgs marks the reader as started, reads a
 * length line and then that many bytes. processBatch lets the first call through, and after that
 * advances index only while another item remains below count. reset clears started so the next
 * reply begins again.
 */
package LanneTro;

import java.util.Hashtable;

abstract class SingleValueCodec extends RedisOps
{

      protected SingleValueCodec(String[] headers) {
            super(headers);
      }

      @Override
      boolean processAll(ChunkedReceiver raw) throws FunctionException {
            return processBatch(raw);
      }

      @Override
      String[] getKeys(ChunkedReceiver raw) throws FunctionException {
            return getArgs(raw);
      }

      @Override
      boolean processBatch(ChunkedReceiver raw) throws FunctionException {
            if (started) {
                  // With count 3 and index 1, index becomes 2 and true is returned; at index 2 the
                  // result is false.
                  if ((index + 1) < count) {
                        index++;
                        return true;
                  } else {
                        return false;
                  }
            }
            return true;
      }

      /**
       * Reads a length line and then the value of that length.
       */
      @Override
      String[] getArgs(ChunkedReceiver raw) throws FunctionException {
            started = true;

            String line = raw.readLine();

            // Skips the first character of the line; a length that cannot be read gives 0, and
            // below 0 returns null.
            int len = StringUtil.toInt(line.substring(1, line.length()), 0);
            if (len < 0) {
                  return null;
            }

            return new String[]{raw.readBytes(len)};
      }

      @Override
      String formatResult(String[] headers) throws FunctionException {
            return "Value";
      }

      @Override
      String formatKeys(String[] headers) {
            return headers[0];
      }

      @Override
      String formatValues(String[] headers) {
            return null;
      }

      @Override
      Hashtable parseResult(String[] headers) {
            Hashtable map = new Hashtable();
            // A single entry that maps the key "1" to the Integer 0.
            map.put("1", ((0)));
            return map;
      }

      @Override
      protected void reset() {
            super.reset();
            started = false;
      }

      @Override
      int countItems(ChunkedReceiver raw) throws FunctionException {
            return 0;
      }
}
