package LanneTro;

/**
 * The interface that is used to callback progress.
 *
 */
public interface MessageListener3 {
    /**
     * Callback method called to indicate progress of an operation.
     */
    void onMessage(int percentComplete,
        String currentlyProcessedPath);
}
