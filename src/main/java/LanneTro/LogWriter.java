/*
 * Declares the callbacks a DataSink receives for log output: errors and warnings tied to an object
 * handle, messages with or without detail, status, level, key/value entries, boolean flag arrays
 * and byte blocks.
 */
package LanneTro;

public interface LogWriter extends DataSink {

  public void logError(String s, int objHnd, String err);

  public void onMessage(int objHnd, String s);

  public void onWarning(int objHnd, String err);

  public void logWarning(String s, int objHnd, String err);

  public void onMessageWithDetail(int objHnd, String s, String detail);

  public void onDetail(String name, String s, String detail, String command, String eventType, boolean newRowset);

  public void onBlock(int objHnd, long count, int w, byte[] ary);

  public void onFlag(String name, boolean[] ary);

  public void onCode(int count);

  public void onStatus(int objHnd, String message);

  public void onLevel(int level);

  public void onEntry(String sKey, String sValue);

}
