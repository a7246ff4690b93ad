package LanneTro;

/**
 * HMAC with the SHA256 digest.
 */
public class HmacSha256 extends HmacBase
{
    public HmacSha256() throws ProcessingException
    {
        this(null);
    }

    public HmacSha256(byte[] key) throws ProcessingException
    {
        super("SHA256", key);
    }
}
