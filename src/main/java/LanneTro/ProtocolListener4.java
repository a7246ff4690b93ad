/*
 * A callback interface with six methods: a general event with type, status code and item id, then
 * code, message, progress, close and warning notifications, all of which implementers must
 * provide.
 */
package LanneTro;

/**
 * Receives protocol event notifications.
 */
public interface ProtocolListener4 extends ListenerBase {

	public void onEvent(String eventType, int statusCode,
				  String itemId);

	public void onCode(int statusCode);

	public void onMessage(int statusCode, String statusDesc);

	public void onProgress(int statusCode, long length, int progressType);

	public void onClose(int statusCode);

	public void onWarning(int statusCode, String statusDesc);
}
