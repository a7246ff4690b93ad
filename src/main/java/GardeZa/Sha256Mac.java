package GardeZa;

public class Sha256Mac extends MessageDigestBase
{
    /**
     * Construct a message digest.
     */
    public Sha256Mac() throws CryptoException
    {
        // No secret is passed, null goes to the base class.
        this(null);
    }

    /**
     * Construct a message digest.
     */
    public Sha256Mac(byte[] secret) throws CryptoException
    {
        // The digest name and secret are passed to the base class unchanged.
        super("SHA256", secret);
    }
}
