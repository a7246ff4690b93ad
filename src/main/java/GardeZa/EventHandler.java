package GardeZa;

/**
 * EventHandler is implemented by any class that can receive status and data
 * notifications.
 */
public interface EventHandler {
    /**
     * Reports progress as a percentage of the work completed.
     */
    public void onStatus(int percentComplete);

    public void onData(int nBytesCompleted, String description, byte[] data);
}
