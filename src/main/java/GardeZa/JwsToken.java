package GardeZa;

/**
 * The three parts of a JWS: the protected header with its algorithm, the payload and the
 * signature.
 */
class JwsToken {
    public JwtAlgorithm algorithm = new JwtAlgorithm();
    public ByteBuffer2 payload = new ByteBuffer2();
    public ByteBuffer2 signature = new ByteBuffer2();

    /**
     * Clears all three parts in place; the objects themselves are kept.
     */
    public void reset() {
        algorithm.reset();
        payload.clear();
        signature.clear();
    }
}
