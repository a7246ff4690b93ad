package GardeZa;

/**
 * Receives progress and message notifications.
 */
public interface ProgressListener {
    /**
     * Called to report progress.
     *
     * @param totalBytes      the byte count reported.
     * @param percentComplete the percentage reported.
     */
    void onProgress(long totalBytes, int percentComplete);

    /**
     * Called with a message.
     *
     * @param severity  the severity of the message.
     * @param text      the contents of the message.
     */
	void onMessage(int severity, String text);

    /**
     * Called when an error occurs.
     *
     * @param errorCode        the code of the error.
     * @param errorDescription the description of the error.
     */
    void onError(int errorCode, String errorDescription);
  }
