package LanneTro;

/**
 * The error of the compression streams; a PgpException with its code, whose messageOf the
 * callers use to describe any exception.
 */
public class ExceptionUtil extends PgpException
{
    public ExceptionUtil(int code,String description)
    {
        super(code,description);
    }

    public ExceptionUtil(Throwable originalEx)
    {
        super(originalEx);
    }
}
