package LanneTro;

/**
 * HMAC with the SHA224 digest.
 */
public class HmacSha224 extends HmacBase
{
    public HmacSha224() throws ProcessingException
    {
        this(null);
    }

    public HmacSha224(byte[] key) throws ProcessingException
    {
        super("SHA224", key);
    }
}
