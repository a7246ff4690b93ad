package LanneTro;

/**
 * SHA-384 HMAC generator.
 */
public class Sha384Digest2 extends Hmac {
    
    /**
     * Creates a SHA-384 HMAC generator object without key.
     */
    public Sha384Digest2() throws CryptoException3 {
	this(null);
    }

    /**
     * Creates a SHA-384 HMAC generator object.
     * 
     * @param key initialization key.
     */
    public Sha384Digest2(byte[] key) throws CryptoException3 {
	// Passes the key straight to Hmac; the no-argument constructor passes null.
	super("SHA384", key);
    }
}
