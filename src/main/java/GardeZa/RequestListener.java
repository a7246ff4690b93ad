/*
 * Callback contract for status and transfer-progress events; the notify defaults forward their
 * arguments unchanged to onStatus and onTransfer.
 */
package GardeZa;

public interface RequestListener {
	public void onStatus(int type, String info);
	public void onTransfer(long totalBytes, int speed);
	public default void notifyStatus(int type, String info) { onStatus(type, info); }
	public default void notifyProgress(long totalBytes, int speed) { onTransfer(totalBytes, speed); }
}
