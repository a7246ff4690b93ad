package GardeZa;

/**
 * Receives status messages and transfer progress.
 */
public interface RequestListener {
	public void onStatus(int type, String info);
	public void onTransfer(long totalBytes, int speed);
}
