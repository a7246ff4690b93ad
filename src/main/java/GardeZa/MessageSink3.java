package GardeZa;

/**
 * Callback that receives raw messages as a numeric code plus text.
 */
public interface MessageSink3
{
    /**
     * Reports a raw message based on the specified code and text.
     * 
     * @param code    message code.
     * @param text    message text.
     */
    public void report(int code, String text);
}
