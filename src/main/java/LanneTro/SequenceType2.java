/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 0x30) of two time values. Encoding writes both values
 * into a temporary buffer wrapped with the tag.
 */
package LanneTro;

/**
 * A sequence of two time values.
 * 
 */
class SequenceType2
    extends Asn1Object {

    Asn1TimeValue first = new Asn1TimeValue();
    Asn1TimeValue second = new Asn1TimeValue();

    public SequenceType2() {
        tag = 0x30;
    }

    @Override
    public void encodeTo(FieldWriter out) {
        FieldWriter seqBuf = new FieldWriter();
        first.encodeTo(seqBuf);
        second.encodeTo(seqBuf);
        seqBuf.setTagByte(tag);
        out.append(seqBuf.buildEncoding());
    }

    @Override
    protected int readContent(byte[] b, int off) {
        off = first.decodeFrom(b, off);

        // Decoding stops at the offset reached whenever a value is incomplete. End-of-contents is
        // skipped only after both values complete.
        if (!first.complete) {
            return off;
        }

        off = second.decodeFrom(b, off);

        if (!second.complete) {
            return off;
        }

        return skipEndOfContents(b, off);
    }
}
