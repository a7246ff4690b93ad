/*
 * Declares listener callbacks for errors, status, warnings, info and debug messages, for the start
 * and end of processing, and for elements, records, items, nodes, codes, files, data chunks and
 * flags, each passed as strings, numbers and arrays.
 */
package LanneTro;

public interface ProtocolCallback extends ListenerBase
{
  public void onError(String errorType, int flags, String payload);

  public void onStatus(int flags, String payload);

  public void onWarning(int flags, String payload);

  public void onStart();

  public void onInfo(int flags, String payload);

  public void onDebug(int flags, String payload);

  public void onElement(String elementName, String elementId, String namespace, String qualifiedName, int attributes, String childElements, String rawData, String type, String stringValue, String unknownData);

  public void onRecord(String recordType, String recordId, String namespace, int recordCount, String records);

  /**
   * The boolean array is passed by reference, so an implementation can write into its elements and
   * the caller's array then holds those values.
   */
  public void onItem(String id, String data, boolean[] flags);

  public void onNode(String id, String data, String metadata, String extra, boolean[] flags);

  public void onEnd();

  public void onCode(int payload);

  public void onFile(int fileType, String fileName, String filePath, String permissions, String owner, String[] attributes, String timestamp, long size, boolean[] flags);

  /**
   * The data arrives both as the chunk string and as the byte buffer, along with its offset,
   * length and flags.
   */
  public void onData(int dataType, String chunk, String offset, long length, int flags, byte[] buffer, boolean[] error);

  public void onFlag(int flagType, String flagName, String flagValue, boolean enabled);
}
