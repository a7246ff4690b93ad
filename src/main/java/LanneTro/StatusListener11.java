/*
 * Callback that receives an event as a numeric id and a message string.
 */
package LanneTro;

public interface StatusListener11 {
	public void onEvent(int id, String msg);
}
