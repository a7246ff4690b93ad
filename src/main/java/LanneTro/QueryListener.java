/*
 * A callback interface with seven methods: a general event with a command URL, a transfer notice
 * with name, target, flag, size and detail, and code, message, progress, close and warning
 * notifications, all of which implementers must provide.
 */
package LanneTro;

/**
 * Receives query and transfer event notifications.
 */
public interface QueryListener extends ListenerBase {

	public void onEvent(String eventType, int statusCode,
							  String commandUrl);

	public void onTransfer(String name, String target, boolean flag,
							  long size, String detail);

	public void onMessage(int statusCode, String statusDesc);

	public void onCode(int statusCode);

	public void onProgress(int totalSize, long totalFields, int from, byte[] data);

	public void onClose(int statusCode);

	public void onWarning(int statusCode, String statusDesc);

}
