package LanneTro;

/**
 * An error of the TDS server side, with the severity that is sent back to the client.
 */
public class ProcException extends ProtocolException
{
    public ProcException(int severity, String message)
    {
        super(severity, message);
    }

    public int getSeverity()
    {
        return getErrorCode();
    }
}
