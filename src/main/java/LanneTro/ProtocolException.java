package LanneTro;

/**
 * An error of the remoting protocol, carrying the error number reported to the client.
 */
public class ProtocolException extends Exception
{
    private int errorCode;

    public ProtocolException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
