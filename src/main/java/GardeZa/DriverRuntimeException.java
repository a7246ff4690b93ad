/*
 * Unchecked wrapper for a ProtocolException. It keeps the exception's message and code, but its
 * cause is the first cause that is not a ProtocolException.
 */
package GardeZa;

public class DriverRuntimeException extends RuntimeException
{
    private int code;

    // Skips nested ProtocolExceptions to reach the underlying cause
    private static Throwable rootCause(Throwable e)
    {
        while (e != null && e instanceof ProtocolException)
            e = e.getCause();
        return e;
    }
    
    public DriverRuntimeException (final ProtocolException pe)
    {
        super (pe.getMessage(), rootCause(pe));
        // The code is read from the outermost exception, not from the unwrapped cause.
        this.code = pe.getCode(); 
    }

    public int getCode () { return code; }
}
