package GardeZa;

/**
 * Receives message text tagged with an int code, sometimes also a name.
 */
public interface TextListener
{
    void onMessage(final int p0, final String p1);
    
    void onNamedMessage(final String p0, final int p1, final String p2);
    
    void onCodedMessage(final int p0, final String p1);
    
    void onReplacedMessage(final int p0, final String p1);
}
