package LanneTro;

/**
 * Computes MD5 Digest on a byte array (/String).
 */
public class MD5Digest extends HmacBase {
	
    /**
     * A null key is passed on to HmacBase.
     */
    public MD5Digest() throws ProcessingException {
        this(null);
    }

    public MD5Digest(final byte[] key) throws ProcessingException {
        super("MD5", key);
    }
}
