package LanneTro;

/**
 * Exception carrying an SQL state and a full expanded message.
 *
 */
public class FunctionException extends Exception {
    private String sqlState;
    private String fullMessage;

    private static final long VERSION_ID = 1L;

    public FunctionException(String sqlState, String message) {
        super(message);
        this.sqlState = sqlState;
        // A null state becomes empty, giving " -- message".
        fullMessage = (sqlState == null ? "" : sqlState) + " -- " + message;
    }

    public FunctionException(String sqlState, String message, Throwable cause) {
        super(message, cause);
        this.sqlState = sqlState;
        this.fullMessage = (sqlState == null ? "" : sqlState) + " -- "
                + message;
    }

    /**
     * This form keeps fullMessage exactly as passed, with no state prefix.
     */
    public FunctionException(String sqlState, String message, String fullMessage) {
        super(message);
        this.sqlState = sqlState;
        this.fullMessage = fullMessage;
    }

    /**
     * Return the full expanded exception message.
     *
     * @return A <code>String</code> containing the full expanded
     *         exception message.
     */
    public String getFullMessage() {
        return fullMessage;
    }

    /**
     * Set full expanded message for this exception.
     *
     * @param message Full expanded message to be set for this
     *        exception.
     */
    public void setFullMessage(String message) {
        fullMessage = message;
    }

    public String getSqlState() {
        return this.sqlState;
    }

    /**
     * The SQL state doubles as the error code.
     */
    public String getCode() {
        return getSqlState();
    }

    public String getErrorCode() { return getCode(); }

    public String getDetails() {
        return getFullMessage();
    }

    public String getDetail() { return getDetails(); }

    public void setDetail(String detail) { setFullMessage(detail); }

    public String getDescription() { return getMessage(); }
}
