/*
 * Callback interface extending RecordSink2 that receives named values as text, flag arrays and
 * keys, and receives blob data together with a boolean last.
 */
package LanneTro;

public interface ValueSink extends RecordSink2 {
  void onText(String name, int index, String value);
  
  void onFlags(String name, int index, boolean[] flags);
  
  void onBlob(String name, byte[] data, boolean last);
  
  void onNamed(String name, int index, String value);
  
  void onValue(String name, int index, String value);
  
  void onKey(String name);
}
