package LanneTro;

/**
 * DER SEQUENCE (tag 48) made of three elements.
 */
class CompositePacket extends Asn1Object {
    Asn1Value head = new Asn1Value();
    KeyAlgorithmParser body = new KeyAlgorithmParser();
    DerBytesEncoder tail = new DerBytesEncoder();

    public CompositePacket() {
        tag = 48;
    }

    @Override
    public void writeFields(FieldWriter out) throws ServiceException {
        FieldWriter content = new FieldWriter();
        head.writeFields(content);
        body.writeFields(content);
        tail.writeFields(content);

        content.wrapWithTag(tag);
        out.append(content.buildEncoding());
    }

    /**
     * Stops at the first element that fails to decode and returns its offset; finishRead runs only
     * when all three decoded.
     */
    @Override
    protected int readFields(byte[] data, int offset) {
        offset = head.decode(data, offset);
        if (!head.decoded) return offset;

        offset = body.decode(data, offset);
        if (!body.decoded) return offset;

        offset = tail.decode(data, offset);
        if (!tail.decoded) return offset;

        offset = finishRead(data, offset);
        return offset;
    }
}
