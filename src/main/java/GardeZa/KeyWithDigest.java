package GardeZa;

/**
 * Ed25519 or Ed448 private key held as raw bytes, with the public key bytes and the key's comment.
 */
class KeyWithDigest extends EdDsaPrivateKey
{
    private byte[] privateKeyData;
    private byte[] publicKeyData;
    private String comment;
    private EdDSAParameterSpec algorithm;

    public KeyWithDigest(byte[] privateKeyData, byte[] publicKeyData, String comment, EdDSAParameterSpec algo) {
        this.privateKeyData = privateKeyData;
        this.publicKeyData = publicKeyData;
        this.comment = comment;
        this.algorithm = algo;
    }

    public int getKeyLength() {
        // A missing key reports length 0 instead of throwing.
        return (this.privateKeyData == null) ? 0 : this.privateKeyData.length;
    }

    public String getComment() {
        return this.comment;
    }

    /**
     * The private part of an OpenSSH key: the algorithm name (ssh-ed25519 for curve id 3,
     * ssh-ed448 otherwise), the public key bytes, then the private key bytes followed by the
     * public key bytes.
     */
    public byte[] getEncoded() {
        final ByteStream buffer = new ByteStream();
        buffer.writeString(this.algorithm.getCurve() == 3 ? "ssh-ed25519" : "ssh-ed448");
        buffer.writeByteArray(this.publicKeyData);
        byte[] both = new byte[this.privateKeyData.length + this.publicKeyData.length];
        System.arraycopy(this.privateKeyData, 0, both, 0, this.privateKeyData.length);
        System.arraycopy(this.publicKeyData, 0, both, this.privateKeyData.length, this.publicKeyData.length);
        buffer.writeByteArray(both);
        return buffer.toByteArray();
    }

    @Override
    public EdDSAParameterSpec getParameters() {
        return this.algorithm;
    }

    @Override
    public byte[] getSeedBytes() {
        return this.privateKeyData;
    }
}
