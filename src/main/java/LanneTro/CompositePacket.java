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
    public void encodeTo(FieldWriter out) throws ServiceException {
        FieldWriter content = new FieldWriter();
        head.encode(content);
        body.encode(content);
        tail.encode(content);

        content.wrapWithTag(tag);
        out.append(content.buildEncoding());
    }

    /**
     * Stops at the first element that fails to decode and returns its offset; skipEndOfContents runs only
     * when all three decoded.
     */
    @Override
    protected int readContent(byte[] data, int offset) {
        offset = head.readNext(data, offset);
        if (!head.complete) return offset;

        offset = body.readNext(data, offset);
        if (!body.complete) return offset;

        offset = tail.readNext(data, offset);
        if (!tail.complete) return offset;

        offset = skipEndOfContents(data, offset);
        return offset;
    }
}
