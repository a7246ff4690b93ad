package GardeZa;

/**
 * Runtime exception that carries a numeric error code.
 */
public class CodedException2 extends RuntimeException {
    private int errorCode = 0;

    /**
     * The code defaults to 0 when no cause is given.
     */
    public CodedException2(int code, String message) { this((Throwable)null, code, message); }

    public CodedException2(String message) { this(0, message); }

    /**
     * The code is inherited from a CodedException2 cause, any other cause gives 700; the message of
     * a CodedException2 cause is reused, other causes are prefixed with "System error: ".
     */
    public CodedException2(Throwable cause) { this(cause, errorCodeOf(cause), describe(cause)); }

    public CodedException2(Throwable cause, int code, String message) {
        super(message, cause);
        this.errorCode = code;
    }

    public static String messageOf(Throwable error) { return error.getMessage(); }

    public static int errorCodeOf(Throwable error) {
        return error instanceof CodedException2 ? ((CodedException2)error).getErrorCode() : 700;
    }

    private static String describe(Throwable error) {
        return error instanceof CodedException2 ? error.getMessage() : "System error: " + messageOf(error);
    }

    public int getErrorCode() { return this.errorCode; }

    /**
     * The message of the error; with trim set, spaces, tabs, CRs and LFs are stripped from both
     * ends (a message of only those gives ""). A null message stays null.
     */
    public static String messageOf(Throwable error, boolean trim) {
        String v = messageOf(error);
        if (v != null && trim) {
            int start = 0;
            int end = v.length() - 1;
            while (start <= end && (v.charAt(start) == ' ' || v.charAt(start) == '\t' || v.charAt(start) == '\r' || v.charAt(start) == '\n')) {
                start++;
            }
            while (start <= end && (v.charAt(end) == ' ' || v.charAt(end) == '\t' || v.charAt(end) == '\r' || v.charAt(end) == '\n')) {
                end--;
            }
            v = start > end ? "" : v.substring(start, end + 1);
        }
        return v;
    }
}
