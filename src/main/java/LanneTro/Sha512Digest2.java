package LanneTro;

/**
 * HMAC with the SHA512 digest.
 */
public class Sha512Digest2 extends HmacBase
{
    public Sha512Digest2() throws ProcessingException
    {
        this(null);
    }

    public Sha512Digest2(byte[] key) throws ProcessingException
    {
        super("SHA512", key);
    }
}
