package LanneTro;

/**
 * Receives typed error messages and the final success and failure counts.
 */
public interface ErrorCallback
{
	/**
	 * Notifies specified error by specified kind.
	 * 
	 * @param kind Specifies type of the message.
	 * @param message Specifies the message text.
	 */
	public void notifyError(int kind, String message);

	/**
	 * Notifies how many objects succeeded or failed.
	 * 
	 * @param numSucceeded contains success count.
	 * @param numFailed contains fail count.
	 */
	public void notifyCount(long numSucceeded, int numFailed);
}
