package GardeZa;

/**
 * The Sha1Digest5 class provides the SHA1 HMAC algorithm for generating a 160 bit (20 byte) message digest for a binary
 * or text message.
 * <p>
 * Inherits From: Hmac
 */
public class Sha1Digest5 extends Hmac {
    /**
     * This constructor initializes the SHA1 Hmac class with a null key.
     */
    public Sha1Digest5() throws CryptoException {
        // A null key is passed to Hmac as given.
        this(null);
    }

    /**
     * This constructor initializes the SHA1 Hmac class with the supplied key.
     * 
     * @param key
     *            The key to use for the Hashed message authentication codes, or null.
     * @throws CryptoException
     *             This is thrown if an error occurs creating the implementation.
     */
    public Sha1Digest5(byte[] key) throws CryptoException {
        // "SHA1" names the hash that Hmac uses.
        super("SHA1", key);
    }

}
