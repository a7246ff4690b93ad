package LanneTro;

// Receives error and progress notifications
public interface StatusListener2
{
	/**
	 * errorCode and errMsg describe one failure.
	 */
	public void onError(int errorCode, String errMsg);
	/**
	 * sent is a long while total is an int.
	 */
	public void onProgress(long sent, int total);
}
