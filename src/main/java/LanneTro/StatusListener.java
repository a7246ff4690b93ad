/*
 * Callback for typed text messages and for a count reported with a millisecond time.
 */
package LanneTro;

public interface StatusListener {

	public void onMessage(int type, String message);

	public void onCount(long count, int nTimeInMillis);

}
