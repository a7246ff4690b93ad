package LanneTro;

/**
* Unchecked exception that wraps an SshException and keeps its error code.
*/

public class WrappedException
    extends RuntimeException
{
    // Skips nested SshExceptions to reach the underlying cause
    private static Throwable unwrapCause(Throwable t)
    {
        // Loops until a non-SshException or null, so a chain made only of SshExceptions leaves no
        // cause.
        while (t != null && t instanceof SshException)
        {
            t = t.getCause();
        }

        return t;
    }

    private int errorCode;

    public WrappedException(SshException ex)
    {
        // The message and error code come from the outermost exception, not the unwrapped cause.
        super(ex.getMessage(), unwrapCause(ex));
        this.errorCode = ex.getErrorCode();
    }
    
    public int getErrorCode()
    {
        return this.errorCode;
    }
}
