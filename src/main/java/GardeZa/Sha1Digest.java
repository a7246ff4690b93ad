package GardeZa;

/**
 * This class represents a hasher that returns a SHA-1 message digest.
 *
 */
public class Sha1Digest extends Hmac {
    /**
     * Creates a new Sha1Digest instance.
     *
     * @throws CryptoException3 if an error occurs
     *
     */
    public Sha1Digest() throws CryptoException3 {
        this(null);
    }

    /**
     * Creates a new Sha1Digest instance with the specified message.
     *
     * @param m The message to digest.
     *
     * @throws CryptoException3 if an error occurs
     *
     */
    public Sha1Digest(byte[] m) throws CryptoException3 {
        // The message may be null, as the no-argument constructor passes.
        super("SHA1", m);
    }
}
