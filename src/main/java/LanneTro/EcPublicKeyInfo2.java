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
    public void encodeTo(Asn1Output output) throws EncodingException
    {
        Asn1Output algorithm = new Asn1Output();
        algorithm.setSequenceTag();
        algorithm.writeOid("1.2.840.10045.2.1");
        algorithm.writeOid(this.algorithmParams);

        Asn1Output keyInfo = new Asn1Output();
        keyInfo.setSequenceTag();
        keyInfo.writeEncoded(algorithm.buildOutput());
        keyInfo.writeBitString(this.publicKeyBytes, 3);

        output.writeEncoded(keyInfo.buildOutput());
    }
}
