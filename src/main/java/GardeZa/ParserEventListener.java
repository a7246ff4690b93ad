/*
 * Callback interface extending ArchiveSink, with notifications for edges, coded data, binary
 * stream chunks and cell references.
 */
package GardeZa;

public interface ParserEventListener extends ArchiveSink {
  public void onEdge(int edge);
  public void onData(int code, String data);
  public void onCode(int code);
  public void onBinary(int stream, long id, int code, byte[] data);
  public void onCellReference(boolean calcMode, String worksheet, String cell, String refText, String value, int flags);
}
