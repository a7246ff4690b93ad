package LanneTro;

/**
 * The error of the crypto, archive and XML components: a ServiceException carrying the numeric
 * code of the failure.
 */
public class PgpException extends ServiceException
{
    public PgpException(Throwable originalEx,int code,String description)
    {
        super(originalEx,code,description);
    }

    public PgpException(int code,String description)
    {
        super(code,description);
    }

    public PgpException(String description)
    {
        super(description);
    }

    public PgpException(Throwable originalEx)
    {
        super(originalEx);
    }

    public PgpException(Throwable originalEx,String description)
    {
        super(originalEx,description);
    }

    public static String describe(Throwable t)
    {
        return messageOf(t);
    }

    public static String describe(Throwable t,boolean trim)
    {
        return trimmedMessageOf(t,trim);
    }

    public static String describeError(Throwable t)
    {
        return messageOf(t);
    }

    public static String exceptionMessage(Throwable t)
    {
        return messageOf(t);
    }

    public int getErrorCode()
    {
        return getCode();
    }
}
