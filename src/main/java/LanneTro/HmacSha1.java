/*
 * Keyed SHA1 digest built on BaseDigest2; the no-argument constructor passes a null key.
 */
package LanneTro;

public class HmacSha1 extends BaseDigest2
{
    public HmacSha1()
        throws CryptoException2
    {
       this(null);
    }

    public HmacSha1(byte[] key)
        throws CryptoException2
    {
        super("SHA1", key);
    }
}
