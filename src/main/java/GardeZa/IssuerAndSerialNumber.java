package GardeZa;

/**
 * A certificate named by its issuer and serial number, as a CMS recipient or signer names it.
 */
class IssuerAndSerialNumber extends ByteFilter2 {
    SequenceElementReader issuer = new SequenceElementReader();
    DerFieldB serialNumber = new DerFieldB();

    public IssuerAndSerialNumber() {
        tag = 48;
    }

    @Override
    public void encode(ByteWriter3 out) throws CodedException2 {
        ByteWriter3 inner = new ByteWriter3();
        issuer.encode(inner);
        serialNumber.encode(inner);
        inner.setTagOverride(tag);
        out.writeElement(inner.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int pos = issuer.decodeAt(data, offset);
        if (!issuer.done) {
            return pos;
        }
        pos = serialNumber.decodeAt(data, pos);
        if (!serialNumber.done) {
            return pos;
        }
        return finishDecode(data, pos);
    }
}
