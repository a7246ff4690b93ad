/*
 * Hmac fixed to the SHA384 digest. The no-argument constructor passes a null key.
 */
package LanneTro;

public class HmacSha384
    extends Hmac
{
    public HmacSha384()
        throws CryptoException3
    {
        this(null);
    }

    public HmacSha384(byte[] key)
        throws CryptoException3
    {
        super("SHA384", key);
    }
}
