package LanneTro;

/**
 * Callback for string data, errors and name-value pairs.
 */
public interface ResultListener
{
    /**
     * Receives data as a string.
     *
     * @param data The string data.
     */
    void onMessage(String data);
    
    /** Receives an exception */
    void  onError(Exception e);
    
    /**
     * Receive a name-value pair
     * @param name name data
     * @param value value data
     */
    void onKeyValue(String name, String value);
}
