/*
 * Unchecked exception that carries an integer error code with its message and optional cause.
 * Constructors that wrap a throwable keep its code when it is a DriverException and use 700 for
 * anything else. Wrapping without a message reuses a DriverException's own message, or prefixes
 * any other throwable's message with "System error: ".
 */
package LanneTro;

public class DriverException
	extends RuntimeException
{
    private int errorCode = 0;

    public static String messageOf(Throwable exception)
    {
        return exception.getMessage();
    }

    public static int errorCodeOf(Throwable exception)
    {
        return codeOf(exception);
    }

    private static int codeOf(Throwable exception)
    {
        if (exception instanceof DriverException) {
            return ((DriverException)exception).getErrorCode();
        } else {
            return 700;
        }
    }

    private static String describe(Throwable exception)
    {
        if (exception instanceof DriverException) {
            return ((DriverException)exception).getMessage();
        } else {
            return "System error: " + messageOf(exception);
        }
    }

    public DriverException(Throwable t, int code, String message)
    {
        super(message, t);
        errorCode = code;
    }

    public DriverException(int code, String message)
    {
        this(null, code, message);
    }

    public DriverException(String message)
    {
        // A message alone gets code 0 and no cause.
        this(0, message);
    }

    public DriverException(Throwable exception, String message)
    {
        this(exception, codeOf(exception), message);
    }

    public DriverException(Throwable exception)
    {
        this(exception, describe(exception));
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
