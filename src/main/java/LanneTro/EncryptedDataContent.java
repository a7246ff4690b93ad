package LanneTro;

/**
 * EncryptedData ::= SEQUENCE { version INTEGER, encryptedContentInfo EncryptedContentInfo }
 * (PKCS #7).
 */
class EncryptedDataContent extends Asn1Type {
    IntCodec version = new IntCodec();
    DerSequence encryptedContentInfo = new DerSequence();

    public EncryptedDataContent() {
        tag = 48;
    }

    @Override
    public void encode(BerCodec out) throws DriverException {
        BerCodec content = new BerCodec();
        version.encode(content);
        encryptedContentInfo.encodeTo(content);
        content.setTag(tag);
        out.appendData(content.encode());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) throws DriverException {
        offset = version.decode(data, offset);
        if (!version.decoded)
            return offset;
        offset = encryptedContentInfo.decode(data, offset);
        if (!encryptedContentInfo.decoded)
            return offset;
        return finishDecode(data, offset);
    }
}
