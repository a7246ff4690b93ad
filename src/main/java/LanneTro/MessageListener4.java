/*
 * Callback for coded text messages and for status values tagged with a time.
 */
package LanneTro;

public interface MessageListener4 {
  void onMessage(int code, String message);
  
  void onStatus(long time, int status);
}
