/*
 * Encodes and decodes a SEQUENCE of three parts (header, body and extensions), always in that
 * order. Encoding writes the parts into a separate encoder, tags it with expectedTag (48) and
 * emits it as one element. Decoding passes the offset returned by each part on to the next part.
 */
package LanneTro;

class SequenceCodec3 extends Asn1Object2 {

    AsnIntegerValue header = new AsnIntegerValue();

    DefaultRegistry body = new DefaultRegistry();

    SignedDataParser extensions = new SignedDataParser();

    /**
     * Creates a new empty instance.
     */
    public SequenceCodec3() {
        expectedTag = 48; // constructed SEQUENCE
    }

    /**
     * Creates a new instance whose extensions part is built with the given writer.
     */
    public SequenceCodec3(ByteWriter observer) {
        expectedTag = 48; // constructed SEQUENCE
        this.extensions = new SignedDataParser(observer);
    }

    @Override
    public void writeContent(AsnCodec encoder) throws PgpException {

        AsnCodec tbsEncoder = new AsnCodec();

        this.header.encode(tbsEncoder);
        this.body.encode(tbsEncoder);
        this.extensions.encode(tbsEncoder);

        tbsEncoder.setTag(this.expectedTag);
        encoder.writeEncoded(tbsEncoder.buildOutput());
    }

    @Override
    protected int decodeContent(byte[] in, int offset) {

        // Decoding stops at the first part whose complete flag is still false and returns the
        // offset reached so far. finishDecode runs only after all three parts are complete.
        offset = this.header.decode(in, offset);
        if (!this.header.complete) {
            return offset;
        }

        offset = this.body.decode(in, offset);
        if (!this.body.complete) {
            return offset;
        }

        offset = this.extensions.decode(in, offset);
        if (!this.extensions.complete) {
            return offset;
        }

        return finishDecode(in, offset);
    }


}
