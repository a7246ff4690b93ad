package GardeZa;

/**
 * Runtime exception that carries a numeric error code, with helpers that read the message and
 * code of any exception.
 */
public class ErrorUtil extends RuntimeException {
    private int code = 0;

    /**
     * The code defaults to 0 when no cause is given.
     */
    public ErrorUtil(int code, String message) { this((Throwable)null, code, message); }

    public ErrorUtil(String message) { this(0, message); }

    /**
     * The code is inherited from an ErrorUtil cause; any other cause gives 700.
     */
    public ErrorUtil(Throwable cause, String message) { this(cause, codeOf(cause), message); }

    /**
     * The message of an ErrorUtil cause is reused; other causes are prefixed with "System error: ".
     */
    public ErrorUtil(Throwable cause) { this(cause, describe(cause)); }

    public ErrorUtil(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public static String messageOf(Throwable error) { return error.getMessage(); }

    public static String format(Throwable error) { return messageOf(error); }

    public static String formatMessage(Throwable error) { return messageOf(error); }

    public static String formatException(Throwable error) { return messageOf(error); }

    public static String getErrorMessage(Throwable error) { return messageOf(error); }

    public static String getMessage(Throwable error) { return messageOf(error); }

    public static String toMessage(Throwable error) { return messageOf(error); }

    public static String fromException(Throwable error) { return messageOf(error); }

    public static String wrap(Throwable error) { return messageOf(error); }

    public static int codeOf(Throwable error) { return error instanceof ErrorUtil ? ((ErrorUtil)error).getCode() : 700; }

    public static String describe(Throwable error) {
        return error instanceof ErrorUtil ? error.getMessage() : "System error: " + messageOf(error);
    }

    public int getCode() { return this.code; }

    public int getErrorCode() { return getCode(); }
}
