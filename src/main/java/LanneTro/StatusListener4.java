/*
 * Callback for status codes with messages, and for progress given as a long current value against
 * an int total.
 */
package LanneTro;

public interface StatusListener4 {

  public void onStatus(int status, String message);

  public void onProgress(long current, int total);

}
