package GardeZa;

/**
 * A CMS KeyTransRecipientInfo: the version, the recipient's certificate by issuer and serial
 * number, the algorithm the content key is encrypted with and the encrypted content key.
 */
class RecipientInfo extends ByteFilter2 {
    ValueDecoder version = new ValueDecoder();
    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber();
    // the recipient identifier under the name the encoder uses
    IssuerAndSerialNumber recipientId = issuerAndSerialNumber;
    // [0] subjectKeyIdentifier, which names the certificate instead in version 2
    ByteFilter2 subjectKeyId = new ByteFilter2();
    IndefiniteLengthDecoder keyEncryptionAlgorithm = new IndefiniteLengthDecoder();
    ByteArrayPacket encryptedKey = new ByteArrayPacket();

    public RecipientInfo() {
        tag = 48;
        subjectKeyId.setTag(0x80);
    }

    @Override
    public void encode(ByteWriter3 out) throws CodedException2 {
        ByteWriter3 inner = new ByteWriter3();
        version.encode(inner);
        ((version.value == 2) ? subjectKeyId : issuerAndSerialNumber).encode(inner);
        keyEncryptionAlgorithm.encode(inner);
        encryptedKey.encode(inner);
        inner.setTagOverride(tag);
        out.writeElement(inner.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int pos = version.decodeAt(data, offset);
        if (!version.done) {
            return pos;
        }
        ByteFilter2 rid = (version.value == 2) ? subjectKeyId : issuerAndSerialNumber;
        pos = rid.decodeAt(data, pos);
        if (!rid.done) {
            return pos;
        }
        pos = keyEncryptionAlgorithm.decodeAt(data, pos);
        if (!keyEncryptionAlgorithm.done) {
            return pos;
        }
        pos = encryptedKey.decodeAt(data, pos);
        if (!encryptedKey.done) {
            return pos;
        }
        return finishDecode(data, pos);
    }
}
