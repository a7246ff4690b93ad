package LanneTro;

/**
 * SHA-384 message-digesting scheme.
 */
public class DigestSha384 extends HmacBase {

    /**
     * Constructs an SHA-384 hash object.
     *
     * @throws ProcessingException On failure to create a hashing engine.
     */
    public DigestSha384() throws ProcessingException {
        // A null key is passed to HmacBase.
        this(null);
    }

    /**
     * Constructs a hash object.
     *
     * @param key the key to use.
     * @throws ProcessingException On failure to create a hashing engine.
     */
    public DigestSha384(byte[] key) throws ProcessingException {
        // The name "SHA384" selects the engine inside HmacBase.
        super("SHA384", key);
    }
}
