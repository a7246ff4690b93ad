package LanneTro;

/**
 * The three parts of a JWS in compact form: the protected header with its signing algorithm, the
 * payload and the signature.
 */
class SigningContext {
    public SigningAlgorithm algorithm;
    public TextBuilder payload;
    public TextBuilder signature;

    public SigningContext() {
        algorithm = new SigningAlgorithm();
        payload = new TextBuilder();
        signature = new TextBuilder();
    }

    /**
     * Clears all three parts in place; the objects themselves are kept.
     */
    public void clear() {
        algorithm.reset();
        payload.clear();
        signature.clear();
    }
}
