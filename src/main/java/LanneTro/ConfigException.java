package LanneTro;

/**
 * The error of the engine's components: a runtime exception carrying the numeric code of the
 * failure.
 */
public class ConfigException extends RuntimeException
{
    private int code = 0;

    /**
     * Returns the raw message of the Throwable, which may be null.
     */
    public static String getErrorMessage(Throwable t)
    {
        return t.getMessage();
    }

    public static String messageOf(Throwable t) { return getErrorMessage(t); }

    public static String errorMessage(Throwable t) { return getErrorMessage(t); }

    public static String describe(Throwable t) { return getErrorMessage(t); }

    /**
     * Returns the carried code, or 700 for any other Throwable.
     */
    public static int getErrorCode(Throwable t)
    {
        if (t instanceof ConfigException)
        {
            return ((ConfigException) t).getCode();
        }

        // code used for errors that are not a ConfigException
        return 700;
    }

    public static int errorCode(Throwable t) { return getErrorCode(t); }

    public static int errorCodeOf(Throwable t) { return getErrorCode(t); }

    public static int codeOf(Throwable t) { return getErrorCode(t); }

    private static String causeMessage(Throwable t)
    {
        if (t instanceof ConfigException)
        {
            return t.getMessage();
        }
        else
        {
            return "System error: " + getErrorMessage(t);
        }
    }

    public ConfigException(Throwable cause, int code, String message)
    {
        super(message, cause);
        this.code = code;
    }

    public ConfigException(int code, String message)
    {
        this(null, code, message);
    }

    public ConfigException(String message)
    {
        this(0, message);
    }

    /**
     * Inherits the cause's code (700 when the cause is not a ConfigException); the message is the
     * cause's own message when the cause is a ConfigException, otherwise it is prefixed with
     * "System error: ".
     */
    public ConfigException(Throwable cause)
    {
        this(cause, getErrorCode(cause), causeMessage(cause));
    }

    public int getCode()
    {
        return this.code;
    }

    public int getErrorCode() { return getCode(); }
}
