package LanneTro;

/**
 * An error of the TDS server side, with the severity that is sent back to the client.
 */
public class ProcException extends Exception
{
    private int severity;

    public ProcException(int severity, String message)
    {
        super(message);
        this.severity = severity;
    }

    public int getSeverity()
    {
        return severity;
    }
}
