package LanneTro;

/**
 * The error of the network, TLS and encoding components, carrying a numeric error code.
 */
public class PacketException extends RuntimeException
{
    private int errorCode = 0;

    public static String messageOf(Throwable exception)
    {
        return exception.getMessage();
    }

    private static int codeOf(Throwable exception)
    {
        if (exception instanceof PacketException) {
            return ((PacketException)exception).getErrorCode();
        } else {
            // Exceptions of other types report code 700.
            return 700;
        }
    }

    private static String describe(Throwable exception)
    {
        if (exception instanceof PacketException) {
            return exception.getMessage();
        } else {
            // Other exceptions get a "System error: " prefix on their message.
            return "System error: " + messageOf(exception);
        }
    }

    public PacketException(Throwable t, int code, String message)
    {
        super(message, t);
        errorCode = code;
    }

    public PacketException(int code, String message)
    {
        this(null, code, message);
    }

    public PacketException(String message)
    {
        // Code 0 is used when none is given.
        this(0, message);
    }

    public PacketException(Throwable exception)
    {
        this(exception, codeOf(exception), describe(exception));
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getCode()
    {
        return getErrorCode();
    }
}
