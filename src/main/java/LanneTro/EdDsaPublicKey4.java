/*
 * Holds an EdDSA key's leading bytes, key bytes, comment and curve spec, and writes them in the
 * OpenSSH-style encoding.
 */
package LanneTro;

public class EdDsaPublicKey4
    extends EdDsaPrivateKey2
{
    private byte[] leadingBytes;
    private byte[] keyBytes;
    private String comment;
    private EdDsaCurveSpec algorithm;

    public EdDsaPublicKey4(byte[] leadingBytes, byte[] keyBytes, String comment, EdDsaCurveSpec keyAlgorithm)
    {
        this.algorithm = keyAlgorithm;
        this.leadingBytes = leadingBytes;
        this.keyBytes = keyBytes;
        this.comment = comment;
    }

    public int getLeadingLength()
    {
        // Reports 0 when no leading bytes were given.
        return leadingBytes == null ? 0:leadingBytes.length;
    }

    public byte[] getEncoded()
    {
        // generate the key encoding, OpenSSH style
        PacketBuffer cw = new PacketBuffer();
        // Curve code 3 selects the Ed25519 name, and any other code selects Ed448.
        String sshName = algorithm.getCurve() == 3 ? "ssh-ed25519" : "ssh-ed448";
        cw.writeString(sshName);
        cw.writeLengthPrefixed(keyBytes);
        // After the name and the length-prefixed key bytes, the last field is the leading bytes
        // followed by the key bytes. For example, 32 leading bytes and 32 key bytes give a 64-byte
        // length-prefixed block.
        byte[] completedPublicKey = new byte[leadingBytes.length + keyBytes.length];
        System.arraycopy(leadingBytes, 0, completedPublicKey, 0, leadingBytes.length);
        System.arraycopy(keyBytes, 0, completedPublicKey, leadingBytes.length, keyBytes.length);
        cw.writeLengthPrefixed(completedPublicKey);
        byte[] raw = cw.toByteArray();
        return raw;
    }

    @Override
    public byte[] getSeed()
    {
        return leadingBytes;
    }

    @Override
    public EdDsaCurveSpec getKeyParams()
    {
        return algorithm;
    }

    public String getComment()
    {
        return comment;
    }
}
