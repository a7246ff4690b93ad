package LanneTro;

/**
 * A SHA-1 digest engine.
 */
public class Sha1Digest5 extends HmacBase {
    /**
     * Constructs a digest engine object that uses an initialized SHA-1 digest.
     *
     * @throws ProcessingException
     */
    public Sha1Digest5()
        throws ProcessingException {
        // A null data array is passed on to the base class, which handles the uninitialised case.
        this(null);
    }

    /**
     * Constructs a digest engine object that uses an initialized SHA-1 digest.
     *
     * @param data Correctly initialized array of bytes
     * @throws ProcessingException
     */
    public Sha1Digest5(byte[] data)
        throws ProcessingException {
        // The algorithm name is given to the shared base digest as "SHA1".
        super("SHA1", data);
    }
}
