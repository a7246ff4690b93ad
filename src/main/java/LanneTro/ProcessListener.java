/*
 * Callback for a running process, told of data chunks, numeric status with text, and closing.
 */
package LanneTro;

public interface ProcessListener {
	public void onData(byte[] result, String type, int before);

	public void onStatus(int paramInt, String paramString);

	public void onClose();
}
