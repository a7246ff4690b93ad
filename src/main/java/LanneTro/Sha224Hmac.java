package LanneTro;

/**
 * HMAC-SHA-224; the key may be null for a fresh start.
 */
public class Sha224Hmac extends Mac
{
    public Sha224Hmac() throws QueryException
    {
        this(null);
    }

    public Sha224Hmac(byte[] key) throws QueryException
    {
        super("SHA224", key);
    }
}
