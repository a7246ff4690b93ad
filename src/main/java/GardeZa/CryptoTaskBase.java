package GardeZa;

/**
 * Base of the tasks that encrypt or decrypt a stream of text with the cipher named in algorithm:
 * tells AES and AES-GCM names apart and takes the text in chunks as the parser does.
 */
class CryptoTaskBase extends AbstractSignature {

    /**
     * The algorithm name, such as AES256, AES128GCM, DES or 3DES.
     */
    protected ByteBuffer2 algorithm = new ByteBuffer2();

    public CryptoTaskBase(Object callback, Object state) {
        super(callback, state);
    }

    /**
     * True for the AES names, GCM ones included.
     */
    protected boolean isAes() {
        return nameContains(algorithm.getName(), "AES128")
            || nameContains(algorithm.getName(), "AES192")
            || nameContains(algorithm.getName(), "AES256")
            || isGcm();
    }

    /**
     * True for the AES-GCM names.
     */
    protected boolean isGcm() {
        return nameContains(algorithm.getName(), "AES128GCM")
            || nameContains(algorithm.getName(), "AES192GCM")
            || nameContains(algorithm.getName(), "AES256GCM");
    }

    /**
     * True when the name holds the token, ignoring case: AES192GCM holds AES192.
     */
    public boolean nameContains(String name, String token) {
        return name.toUpperCase().contains(token.toUpperCase());
    }

    public boolean hasToken(String name, String token) { return nameContains(name, token); }

    public boolean nameMatches(String name, String other) { return sameText(name, other); }

    /**
     * Takes a chunk of text, as parse(String) does; the tasks override it to take the text
     * themselves.
     */
    public void encryptText(String text) { parse(text); }

    public void update(String text) { encryptText(text); }
}
