package LanneTro;

/**
 * The error of the SSH and key file components: a ServiceException carrying the numeric code of
 * the failure.
 */
public class SshException extends ServiceException
{
    public SshException(Throwable originalEx,int code,String description)
    {
        super(originalEx,code,description);
    }

    public SshException(int code,String description)
    {
        super(code,description);
    }

    public SshException(String description)
    {
        super(description);
    }

    public SshException(Throwable originalEx)
    {
        super(originalEx);
    }

    public static int errorCodeOf(Throwable t)
    {
        return codeOf(t);
    }

    public int getErrorCode()
    {
        return getCode();
    }
}
