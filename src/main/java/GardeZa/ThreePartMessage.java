/*
 * Encodes a SEQUENCE (tag 48) of header, body and trailer in that order by building the content in
 * a separate buffer and then appending it wrapped with the tag. Decoding reads the same three
 * parts in order and returns the position reached as soon as one is incomplete; only when all
 * three finish does it pass on to skipEndOfContents.
 */
package GardeZa;

class ThreePartMessage extends AsnDecoder {
    SequenceCodec3 header = new SequenceCodec3();
    BufferedRows body = new BufferedRows();
    ByteArrayItem trailer = new ByteArrayItem();

    public ThreePartMessage() {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerBuffer writer) throws ProtocolException {
        DerBuffer seq = new DerBuffer();
        this.header.encodeTo(seq);
        this.body.encodeTo(seq);
        this.trailer.encodeTo(seq);
        seq.setEncodeTag(this.expectedTag);
        writer.appendEncoded(seq.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int p = this.header.decodeFrom(data, offset);
        if (!this.header.complete) {
            return p;
        } else {
            p = this.body.decodeFrom(data, p);
            if (!this.body.complete) {
                return p;
            } else {
                p = this.trailer.decodeFrom(data, p);
                if (!this.trailer.complete) {
                    return p;
                } else {
                    return this.skipEndOfContents(data, p);
                }
            }
        }
    }
}
