package LanneTro;

/**
 * An EdDSA key that encodes itself in the SSH format.
 *
 */
class SshPublicKey extends EdDsaPrivateKey3 {

    private byte[] seed = null;
    private byte[] publicKey = null;
    private String curveName = null;
    private EdDsaParameterSpec algorithm = null;

    /**
     * The constructor using the provided seed, public key,
     * curve name and parameter spec.
     *
     * @param seed
     *            - the seed in a byte array.
     * @param publicKey
     *            - the public key in a byte array.
     * @param curveName
     *            - the name of the curve.
     * @param spec
     *            - the parameter spec used by this key.
     */
    public SshPublicKey(byte[] seed, byte[] publicKey, String curveName, EdDsaParameterSpec spec) {
        algorithm = spec;
        this.seed = seed;
        this.publicKey = publicKey;
        this.curveName = curveName;
    }

    /**
     * Retrieves the seed length.
     *
     * @return the seed length, or 0 without a seed.
     */
    public int getSeedLength() {
        // A null seed gives 0 here, but getEncoded would fail with it.
        return (seed == null) ? 0 : seed.length;
    }

    /**
     * Encodes the key type, the public key, and the seed followed by the
     * public key.
     *
     * @return the encoded key.
     */
    public byte[] getEncoded() {
        ByteBuffer2 builder = new ByteBuffer2();
        // put the public key into the output array.
        String type = (algorithm.getCurveId() == 3) ? ("ssh-ed25519") : ("ssh-ed448");
        builder.writeString(type);
        builder.writeBytes(publicKey);

        // add the private key
        byte[] privateKey = new byte[seed.length + publicKey.length];
        System.arraycopy(seed, 0, privateKey, 0, seed.length);
        System.arraycopy(publicKey, 0, privateKey, seed.length, publicKey.length);
        builder.writeBytes(privateKey);
        return (builder.toByteArray());
    }

    /**
     * Gets the raw key bytes.
     *
     * @return the seed bytes.
     */
    @Override
    public byte[] getKeyBytes() {
        // The array itself is returned, so a caller can change the stored seed.
        return (seed);
    }

    /**
     * A getter for the parameter spec.
     *
     * @return the algorithm used by this key.
     */
    @Override
    public EdDsaParameterSpec getCurve() {
        return (algorithm);
    }

    /**
     * Retrieves the curve name.
     *
     * @return the curve name used by this key.
     */
    public String getCurveName() {
        return (curveName);
    }
}
