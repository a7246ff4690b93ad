package LanneTro;

/**
 * HMAC-SHA-256; the key may be null for a fresh start.
 */
public class Sha256Hmac extends Mac
{
    public Sha256Hmac() throws QueryException
    {
        this(null);
    }

    public Sha256Hmac(byte[] key) throws QueryException
    {
        super("SHA256", key);
    }
}
