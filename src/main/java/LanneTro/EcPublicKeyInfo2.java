/*
 * Writes an elliptic-curve public key in SubjectPublicKeyInfo layout: a sequence holding an
 * algorithm sequence (the id-ecPublicKey OID and the algorithmParams OID), followed by the key as
 * a bit string.
 */
package LanneTro;

class EcPublicKeyInfo2
        extends Asn1Object2
{
    String algorithmParams;
    byte[] publicKeyBytes;

    public EcPublicKeyInfo2()
    {
        this.expectedTag = 48;
    }

    @Override
    public void writeContent(AsnCodec output) throws EncodingException
    {
        AsnCodec algorithm = new AsnCodec();
        algorithm.setSequenceTag();
        algorithm.writeOid("1.2.840.10045.2.1");
        algorithm.writeOid(this.algorithmParams);

        AsnCodec keyInfo = new AsnCodec();
        keyInfo.setSequenceTag();
        keyInfo.writeEncoded(algorithm.buildOutput());
        // bits is one byte longer and the key is copied from index 1, so bits[0] stays zero ahead
        // of the key bytes.
        byte[] bits = new byte[this.publicKeyBytes.length + 1];
        System.arraycopy(this.publicKeyBytes, 0, bits, 1, this.publicKeyBytes.length);
        keyInfo.writeBitString(bits, 3);

        output.writeEncoded(keyInfo.buildOutput());
    }
}
