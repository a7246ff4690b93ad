package LanneTro;

/**
 * Receives data and error notifications.
 */
public interface StatusListener6
{
    //==========================================================================
    //  Methods
    //==========================================================================

    /**
     * Status events.
     */
    void onError(int code, String message);

    /**
     * I/O events.
     */
    void onData(byte[] buffer, String dateTimeString, int recordType);
}
