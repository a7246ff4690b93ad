package GardeZa;

/**
 * Wraps a raw EdDSA public key with its parameters and encodes it as a blob: an algorithm name
 * string followed by the key bytes.
 */
class EdPublicKey3 extends EdDsaPublicKey
{
    private byte[] publicKeyData;
    private EdDSAParameterSpec algorithm;
    
    public EdPublicKey3(final byte[] publicKeyData, final EdDSAParameterSpec algo) {
        this.algorithm = algo;
        this.publicKeyData = publicKeyData;
    }
    
    public int getKeyLength() {
        // Length in bytes of the raw key, or 0 when no key array was given.
        return (this.publicKeyData == null) ? 0 : this.publicKeyData.length;
    }
    
    public byte[] getEncoded() {
        final ByteStream buffer = new ByteStream();
        // Curve code 3 selects the name ssh-ed25519. Any other curve code is written as ssh-ed448.
        buffer.writeString(this.algorithm.getCurve() == 3 ? "ssh-ed25519" : "ssh-ed448");
        buffer.writeByteArray(this.publicKeyData);
        return buffer.toByteArray();
    }
    
    @Override
    public EdDSAParameterSpec getParameters() {
        return this.algorithm;
    }
    
    @Override
    public byte[] getRawKey() {
        // Returns the same array that was passed to the constructor, not a copy.
        return this.publicKeyData;
    }
}
