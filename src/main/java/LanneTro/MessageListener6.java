/*
 * Callback interface with one method for a received message and one for an error code with its
 * text.
 */
package LanneTro;

public interface MessageListener6 {

	void onMessage(byte[] pattern, String channel, int size);

	void onError(int code, String msg);

}
