package LanneTro;

/**
 * Fixes the digest name to RIPEMD160 and passes the optional initial data through.
 */
public class RipeMd160Digest extends BaseDigest2
{
    public RipeMd160Digest()
        throws CryptoException2
    {
        // A null argument means no data is fed at construction.
        this(null);
    }

    public RipeMd160Digest(byte data[])
        throws CryptoException2
    {
        super("RIPEMD160", data);
    }
}
