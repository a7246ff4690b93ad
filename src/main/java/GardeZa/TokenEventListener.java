/*
 * EventListener for number formats, stream entries and values, stream starts, rows and codes.
 */
package GardeZa;

public interface TokenEventListener extends java.util.EventListener {
  public void onNumberFormat(String sheetName, int numFmt, String fmt);
  public void onEntry(int stream, String entry);
  public void onValue(int stream, String value);
  public void onStream(int stream);

  public void onRow(int row, long refId, int details);
  public void onCode(int code);
}
