/*
 * Callback that receives an error as a numeric code and a message.
 */
package LanneTro;

public interface ErrorListener2 {
  public void onError(int code, String message);
}
