/*
 * Pairs an error code, a SQLSTATE and message text, with predefined instances for common errors.
 * The named constants such as ACCESS_DENIED refer to the same objects as the numbered ones, so
 * either name compares equal by identity. withMessage returns a new instance with the same code
 * and state and leaves the shared constants unchanged.
 */
package GardeZa;

public class ExceptionMessage
{

    public static final int NONE = -1;

    /**
     * The predefined instances carry an empty message; withMessage attaches text.
     */
    public static ExceptionMessage ERROR_1037 = new ExceptionMessage(1037,"HY001","");

    public static ExceptionMessage ERROR_1043 = new ExceptionMessage(1043,"08S01","");

    public static ExceptionMessage ERROR_1064 = new ExceptionMessage(1064,"42000","");

    public static ExceptionMessage ERROR_1148 = new ExceptionMessage(1148,"42000","");

    public static ExceptionMessage ERROR_1047 = new ExceptionMessage(1047,"08S01","");

    public static ExceptionMessage ERROR_1314 = new ExceptionMessage(1314,"0A000","");

    public static ExceptionMessage ERROR_1045 = new ExceptionMessage(1045,"28000","");

    public static ExceptionMessage ERROR_2001 = new ExceptionMessage(2001,"42000","");

    public static ExceptionMessage HANDSHAKE_FAILED = ERROR_1043;

    public static ExceptionMessage ACCESS_DENIED = ERROR_1045;

    public static ExceptionMessage SYNTAX_ERROR = ERROR_1064;

    public static ExceptionMessage NOT_SUPPORTED = ERROR_1047;

    public static ExceptionMessage QUERY_FAILED = ERROR_1314;

    public static ExceptionMessage UNKNOWN_ERROR = ERROR_2001;

    private int errorCode;
    private String sqlState;
    private String message;

    public ExceptionMessage(int error,String state,String message)

    {

        this.errorCode = error;

        this.sqlState = state;

        this.message = message;

    }

    public int getErrorCode()

    {

        return errorCode;

    }

    public String getSqlState()

    {

        return sqlState;

    }

    public String getMessage()

    {

        return this.message;

    }

    /**
     * For example, ACCESS_DENIED.withMessage("x") yields code 1045, state "28000" and message "x".
     */
    public ExceptionMessage withMessage(String message)

    {

        return new ExceptionMessage(errorCode,sqlState,message);

    }

    /**
     * Returns null when the exception has no message; format and fromException only forward here.
     */
    public static String messageOf(Exception ex)

    {
        return ex.getMessage();


    }

    public static String format(Exception ex) { return messageOf(ex); }

    public static String fromException(Exception ex) { return messageOf(ex); }

}
