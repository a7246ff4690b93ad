/*
 * Runtime exception carrying an integer code with its message and cause; static helpers read the
 * code and message from any Throwable.
 */
package LanneTro;

/**
 * Runtime exception that carries a numeric error code.
 */
public class Asn1Exception extends RuntimeException
{
    private int code = 0;

    public static String messageOf(Throwable t)
    {
        return t.getMessage();
    }

    public static int codeOf(Throwable t)
    {
        return errorCode(t);
    }

    private static int errorCode(Throwable t)
    {
        if (t instanceof Asn1Exception)
        {
            return ((Asn1Exception) t).getCode();
        }

        // code used for errors that are not an Asn1Exception
        return 700;
    }

    private static String describe(Throwable t)
    {
        if (t instanceof Asn1Exception)
        {
            return ((Asn1Exception) t).getMessage();
        }
        else
        {
            return "System error: " + messageOf(t);
        }
    }

    /**
     * Construct a Asn1Exception with the given cause, code and message.
     */

    public Asn1Exception(Throwable cause, int code, String message)
    {
        super(message, cause);
        this.code = code;
    }

    public Asn1Exception(int code, String message)
    {
        this(null, code, message);
    }

    public Asn1Exception(String message)
    {
        // The code defaults to 0 when none is given.
        this(0, message);
    }

    public Asn1Exception(Throwable cause, String message)
    {
        // The code is copied from the cause when it is an Asn1Exception and is otherwise 700; a
        // null cause also gives 700 because instanceof fails on null.
        this(cause, errorCode(cause), message);
    }

    public Asn1Exception(Throwable cause)
    {
        // An Asn1Exception cause keeps its own message, while any other cause gets its message
        // prefixed with "System error: ".
        this(cause, describe(cause));
    }

    public int getCode()
    {
        return this.code;
    }
}
