package LanneTro;

/**
 * The error of the encoding and cipher components; it carries a numeric code like every
 * PgpException.
 */
public class EncodingException extends PgpException
{
    public EncodingException(Throwable originalEx,int code,String description)
    {
        super(originalEx,code,description);
    }

    public EncodingException(int code,String description)
    {
        super(code,description);
    }

    public EncodingException(String description)
    {
        super(description);
    }

    public EncodingException(Throwable originalEx)
    {
        super(originalEx);
    }

    public EncodingException(Throwable originalEx,String description)
    {
        super(originalEx,description);
    }
}
