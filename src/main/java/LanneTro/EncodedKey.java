package LanneTro;

/**
 * Ed25519 or Ed448 private key held as raw bytes, with the public key bytes and the key's comment.
 */
class EncodedKey extends EdDsaPrivateKey
{
    private byte[] privateKeyData;
    private byte[] publicKeyData;
    private String comment;
    private EdCurveParameterSpec params;

    public EncodedKey(byte[] privateKeyData, byte[] publicKeyData, String comment, EdCurveParameterSpec params)
    {
        this.privateKeyData = privateKeyData;
        this.publicKeyData = publicKeyData;
        this.comment = comment;
        this.params = params;
    }

    public int getKeyLength()
    {
        return privateKeyData == null ? 0 : privateKeyData.length;
    }

    public String getComment()
    {
        return comment;
    }

    /**
     * The private part of an OpenSSH key: the algorithm name (ssh-ed25519 for curve type 3,
     * ssh-ed448 otherwise), the public key bytes, then the private key bytes followed by the
     * public key bytes.
     */
    public byte[] getEncoded()
    {
        PacketBuffer cw = new PacketBuffer();
        cw.writeString(params.getCurveType() == 3 ? "ssh-ed25519" : "ssh-ed448");
        cw.writeLengthPrefixed(publicKeyData);
        byte[] both = new byte[privateKeyData.length + publicKeyData.length];
        System.arraycopy(privateKeyData, 0, both, 0, privateKeyData.length);
        System.arraycopy(publicKeyData, 0, both, privateKeyData.length, publicKeyData.length);
        cw.writeLengthPrefixed(both);
        return cw.toByteArray();
    }

    @Override
    public EdCurveParameterSpec getParameters()
    {
        return params;
    }

    @Override
    public byte[] getKeyBytes()
    {
        return privateKeyData;
    }
}
