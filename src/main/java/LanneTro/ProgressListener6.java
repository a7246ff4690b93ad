package LanneTro;

/**
 * Receives messages and progress updates during an operation.
 */
public interface ProgressListener6 {

	/**
	 * Receives a message during an operation.
	 * 
	 * @param messageCode the message code
	 * @param message     the message
	 */
	void onMessage(int messageCode, String message);

	/**
	 * Reports the progress of an operation.
	 * 
	 * @param bytesProcessed   the bytes processed
	 * @param percentProcessed the percent processed
	 */
	void onProgress(long bytesProcessed, int percentProcessed);
}
