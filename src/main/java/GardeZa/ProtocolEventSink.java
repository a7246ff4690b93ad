/*
 * Callback interface for events such as tagged status, error and warning text, name-value pairs
 * and arrays, records, codes and raw packets. All sixteen methods return nothing, so an
 * implementation reacts only through side effects and must supply every handler, even ones it
 * ignores.
 */
package GardeZa;

public abstract interface ProtocolEventSink{
  public abstract void handleStatusText(int tag, String text);

  public abstract void handleNamedValue(String name, int index, String text);

  public abstract void handleErrorText(int tag, String text);

  public abstract void handleCode(int code);

  public abstract void handleWarningText(int tag, String text);

  public abstract void handleStringPair(String name, String value);

  public abstract void handleStringArrays(String[] names, String[] values);

  public abstract void handleTaggedText(int tag, String text, String label);

  public abstract void handleFlagArray(String name, boolean[] flags);

  public abstract void handleArrayPairs(String type, String prop, String[] items, String[] values);

  public abstract void handleFullRecord(String go, String node, String field, String value, String required, boolean skip);

  public abstract void handleBinaryRecord(byte[] data, String name, String go, String active, boolean[] flags);

  public abstract void handleName(String go);

  public abstract void handleIdentifier(int pos);

  public abstract void handleNamedOption(String tag, int value, String code);

  public abstract void handleRawPacket(int type, long code, int status, byte[] value);
}
