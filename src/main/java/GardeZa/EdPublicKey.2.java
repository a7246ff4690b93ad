/*
 * Holds an Edwards-curve key as two byte arrays plus an algorithm name and curve spec, all kept
 * exactly as the constructor received them. getBytes returns keyBytes and length counts it, while
 * getEncoded serializes the key into a PacketBuffer2 as a type string followed by two
 * length-prefixed fields.
 */
package GardeZa;

/**
 * class for Edwards like Keys
 */
class EdPublicKey extends BerBuffer2
{
    private byte[] keyBytes;
    private byte[] publicBytes;
    private String algorithmName;
    private EdDSAParameterSpec curveSpec;

    /**
     * standard constructor for a key instance
     */
    public EdPublicKey(byte[] allBytes, byte[] bytes, String name, EdDSAParameterSpec params)
    {
        super();
        curveSpec = params;
        keyBytes = allBytes;
        publicBytes = bytes;
        algorithmName = name;
    }

    /**
     * Returns 0 rather than failing when keyBytes is null.
     */
    public int length()
    {
        int len = 0;
        if (keyBytes != null)
        {
            len = keyBytes.length;
        }
        return len;
    }

    public byte[] getEncoded()
    {
        PacketBuffer2 pb = new PacketBuffer2();

        // key type, public bytes, then key bytes followed by the public bytes
        pb.writeString(curveSpec.getCurve() == 3 ? "ssh-ed25519" : "ssh-ed448");
        pb.writeLengthPrefixed(publicBytes);
        // Both arrays must be non-null; for example, 32 key bytes and 32 public bytes give a
        // 64-byte final field.
        byte[] encoded = new byte[keyBytes.length + publicBytes.length];
        System.arraycopy(keyBytes, 0, encoded, 0, keyBytes.length);
        System.arraycopy(publicBytes, 0, encoded, keyBytes.length, publicBytes.length);
        pb.writeLengthPrefixed(encoded);

        return pb.getData();
    }

    @Override
    public byte[] getBytes()
    {
        return keyBytes;
    }

    @Override
    public EdDSAParameterSpec getParameterSpec()
    {
        return curveSpec;
    }

    public String getAlgorithmName()
    {
        return algorithmName;
    }
}
