package LanneTro;

class EcPublicKeyInfo2
        extends AsnBaseType
{
    String algorithmParams;
    byte[] publicKeyBytes;

    public EcPublicKeyInfo2()
    {
        this.tag = 48;
    }

    @Override
    public void encodeTo(AsnCodec output) throws EncodingException
    {
        AsnCodec algorithm = new AsnCodec();
        algorithm.setSequenceTag();
        algorithm.writeOid("1.2.840.10045.2.1");
        algorithm.writeOid(this.algorithmParams);

        AsnCodec keyInfo = new AsnCodec();
        keyInfo.setSequenceTag();
        keyInfo.writeEncoded(algorithm.buildOutput());
        keyInfo.writeBitString(this.publicKeyBytes, 3);

        output.writeEncoded(keyInfo.buildOutput());
    }
}
