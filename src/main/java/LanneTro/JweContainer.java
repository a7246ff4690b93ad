package LanneTro;

/**
 * The five parts of a JWE in compact form: the protected header, the encrypted key, the IV, the
 * cipher text and the authentication tag.
 */
class JweContainer {
    public JoseHeader header;
    public TextBuilder encryptedKey;
    public TextBuilder iv;
    public TextBuilder ciphertext;
    public TextBuilder authTag;

    public JweContainer() {
        header = new JoseHeader();
        encryptedKey = new TextBuilder();
        iv = new TextBuilder();
        ciphertext = new TextBuilder();
        authTag = new TextBuilder();
    }

    /**
     * Clears all five parts in place; the objects themselves are kept.
     */
    public void reset() {
        header.reset();
        encryptedKey.clear();
        iv.clear();
        ciphertext.clear();
        authTag.clear();
    }
}
