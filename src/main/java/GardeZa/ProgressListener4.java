package GardeZa;

/**
 * Receiver for messages, events, data chunks, warnings, errors and completion of one action.
 */
public interface ProgressListener4 extends BlobHandler
{
    /**
     * Receives a non-fatal message.
     * 
     * @param code    message code.
     * @param text    message text.
     */
    public void onMessage(int code, String text);

    /**
     * Receives an event.
     * 
     * @param name    event name.
     * @param count    count of the event.
     * @param host    originating host.
     */
    public void onEvent(String name, int count, String host);

    /**
     * Receives a chunk of data.
     * 
     * @param buf    byte buffer.
     * @param endOfRecord    end of record.
     */
    public void onData(byte[] buf, boolean endOfRecord);

    /**
     * Receives a warning.
     * 
     * @param code    warning code.
     * @param text    warning text.
     */
    public void onWarning(int code, String text);

    /**
     * Receives an error.
     * 
     * @param code    error code.
     * @param text    error text.
     */
    public void onError(int code, String text);

    /**
     * Called when the action is completed.
     */
    public void onComplete();
}
