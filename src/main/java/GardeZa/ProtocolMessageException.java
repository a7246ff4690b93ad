/*
 * An ApiException2 carrying only a message, with an empty string as its first constructor
 * argument.
 */
package GardeZa;

public class ProtocolMessageException extends ApiException2
{
    public ProtocolMessageException(String message)
    {
        super("", message);
    }
}
