/*
 * Single-method callback that receives a message string, an int and an info string.
 */
package LanneTro;

public interface StatusCallback2
{
  public void onStatus(String msg, int current, String info);
}
