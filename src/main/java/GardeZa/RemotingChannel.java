/*
 * Callbacks through which a remoting connection reports its results: column definitions, metadata,
 * status and errors, properties, flags, connection details, lengths and data blocks at a given
 * position. Each kind of message has its own method.
 */
package GardeZa;

public interface RemotingChannel extends Offsets {
  public void sendColumns(String name, String type, String[] names, String[] types);

  public void sendMetadata(String[] names, String[] values);

  public void sendStatus(int code, String message);

  public void sendNamedValue(String name, int index, String value);

  public void sendMessage(int code, String message);

  public void sendCode(int code);

  public void sendError(int code, String message);

  public void sendProperty(String name, String value);

  public void sendFlags(String name, boolean[] flags);

  public void sendConnectionInfo(
      String id,
      String name,
      String type,
      String value,
      String extra,
      boolean flag);

  public void sendNamedInt(String name, int value, String type);

  public void sendDetail(int code, String message, String detail);

  public void sendLength(int length);

  public void sendBlock(int id, long position, int length, byte[] data);
}
