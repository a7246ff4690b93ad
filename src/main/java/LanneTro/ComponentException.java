package LanneTro;

/**
 * The error of the socket and firewall components: a ServiceException carrying the numeric code
 * of the failure.
 */
public class ComponentException extends ServiceException
{
    public ComponentException(int code,String description)
    {
        super(code,description);
    }

    public ComponentException(Throwable originalEx,int code,String description)
    {
        super(originalEx,code,description);
    }
}
