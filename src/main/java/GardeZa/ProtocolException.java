package GardeZa;

/**
 * Exception that carries a numeric error code; unchecked, as the ASN.1 decoders throw it from overrides that declare none.
 */
public class ProtocolException extends RuntimeException {
    private int code = 0;

    /**
     * The code defaults to 0 when no cause is given.
     */
    public ProtocolException(int code, String message) { this((Throwable)null, code, message); }

    public ProtocolException(String message) { this(0, message); }

    /**
     * The code is inherited from a ProtocolException cause; any other cause gives 700.
     */
    public ProtocolException(Throwable cause, String message) { this(cause, resolveCode(cause), message); }

    /**
     * The message of a ProtocolException cause is reused; other causes are prefixed with "System
     * error: ".
     */
    public ProtocolException(Throwable cause) { this(cause, describe(cause)); }

    public ProtocolException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public static String messageOf(Throwable error) { return error.getMessage(); }

    private static int resolveCode(Throwable error) { return error instanceof ProtocolException ? ((ProtocolException)error).getCode() : 700; }

    public static String describe(Throwable error) {
        return error instanceof ProtocolException ? error.getMessage() : "System error: " + messageOf(error);
    }

    public int getCode() { return this.code; }
}
