package LanneTro;

import java.util.Hashtable;

/**
 * Reads one element of a list reply per call and marks itself finished once position reaches the
 * element count.
 */
class ListReplyCommand extends ArrayReplyReader
{
  public ListReplyCommand(String[] args)
  {
    super(args);
    this.commandType = CommandType.LRANGE;
  }
  
  @Override
  String[] getKeys(ChunkedReceiver receiver)
    throws FunctionException
  {
    // Position is advanced before reading, so it is 1-based for the element just returned.
    this.position += 1;
    if (this.position >= this.elementCount) {
      this.started = true;
    }
    String str = receiver.readLine();
    // Length prefix follows the leading type marker
    int i = StringUtil.toInt(str.substring(1, str.length()), 0);
    // A negative length, as in a null bulk reply, yields a single null element without reading any
    // bytes.
    if (i < 0) {
      return new String[] { null };
    }
    return new String[] { receiver.readBytes(i) };
  }
  
  @Override
  String formatResult(String[] entryNames)
    throws FunctionException
  {
    return this.position + "";
  }
  
  @Override
  String formatKeys(String[] values)
  {
    return values[0];
  }
  
  @Override
  String formatValues(String[] values)
  {
    return null;
  }
  
  @Override
  Hashtable parseResult(String[] entryNames)
  {
    Hashtable map = new Hashtable();
    for (int i = 0; i < entryNames.length; i++) {
      // Keys are 1-based position strings mapping to 0-based indexes, e.g. "1" maps to 0.
      map.put(1 + i + "", Integer.valueOf(i));
    }
    return map;
  }
}
