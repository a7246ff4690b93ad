/*
 * Callback that receives an error code together with its message text.
 */
package LanneTro;

public interface ErrorListener5 {
  public void onError(int error, String message);
}
