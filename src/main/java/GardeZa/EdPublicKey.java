/*
 * Holds an EdDSA key as seed bytes, public bytes, algorithm name and curve parameters, all taken
 * from the constructor and returned as stored. getEncoded writes with PacketBuffer2 the curve's
 * title string, the public bytes length-prefixed, then seed and public bytes joined and
 * length-prefixed.
 */
package GardeZa;

class EdPublicKey extends EdDsaPrivateKey
{
    private byte[] keyBytes;
    private byte[] publicBytes;
    private String algorithmName;
    private EdDSAParameterSpec curveSpec;

    public EdPublicKey(byte[] keyBytes, byte[] publicBytes, String algorithmName,
                               EdDSAParameterSpec curveSpec)
    {
        this.curveSpec = curveSpec;
        this.keyBytes = keyBytes;
        this.publicBytes = publicBytes;
        this.algorithmName = algorithmName;
    }

    public int length()
    {
        // Null seed bytes give 0 instead of an exception.
        return (keyBytes == null)? 0: keyBytes.length;
    }

    public byte[] getEncoded()
    {
        PacketBuffer2 buf = new PacketBuffer2();
        // Curve value 3 selects the ed25519 title; every other value gives ed448.
        String algTitle = curveSpec.getCurve() == 3 ? "ssh-ed25519": "ssh-ed448";
        buf.writeString(algTitle);
        buf.writeLengthPrefixed(publicBytes);
        byte[] out = new byte[keyBytes.length + publicBytes.length];
        System.arraycopy(keyBytes,0,out,0,keyBytes.length);
        System.arraycopy(publicBytes,0,out,keyBytes.length,publicBytes.length);
        buf.writeLengthPrefixed(out);
        return buf.getData();
    }

    @Override
    public byte[] getSeedBytes()
    {
        return keyBytes;
    }

    @Override
    public EdDSAParameterSpec getParameters()
    {
        return curveSpec;
    }

    public String getAlgorithmName()
    {
        return algorithmName;
    }
}
