package LanneTro;

/**
 * An Ed25519 or Ed448 public key held as raw bytes, which encodes itself in the SSH format.
 */
class ComparisonExpr extends EdDsaPublicKey5 {

    private byte[] publicKey = null;
    private EdDsaParameterSpec algorithm = null;

    public ComparisonExpr(byte[] publicKey, EdDsaParameterSpec spec) {
        this.publicKey = publicKey;
        this.algorithm = spec;
    }

    /**
     * The length of the key bytes; 0 without a key.
     */
    public int getKeySize() {
        return (publicKey == null) ? 0 : publicKey.length;
    }

    /**
     * Encodes the key type, then the public key. Curve id 3 is Ed25519, any other Ed448.
     */
    public byte[] getEncoded() {
        ByteBuffer2 builder = new ByteBuffer2();
        builder.writeString((algorithm.getCurveId() == 3) ? ("ssh-ed25519") : ("ssh-ed448"));
        builder.writeBytes(publicKey);
        return builder.toByteArray();
    }

    @Override
    public EdDsaParameterSpec getParameters() {
        return algorithm;
    }

    @Override
    public byte[] getEncodedKey() {
        return publicKey;
    }
}
