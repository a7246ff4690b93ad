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
    public void encode(FieldWriter out) {
        FieldWriter seqBuf = new FieldWriter();
        first.encodeTo(seqBuf);
        second.encodeTo(seqBuf);
        // The tag is set after both times are written, and the finished encoding is appended in
        // one piece.
        seqBuf.setTagByte(tag);
        out.append(seqBuf.buildEncoding());
    }

    @Override
    protected int decodeBody(byte[] b, int off) {
        off = first.decodeFrom(b, off);

        // Decoding stops at the first element that fails, returning the offset reached so far.
        if (!first.decoded) {
            return off;
        }

        off = second.decodeFrom(b, off);

        if (!second.decoded) {
            return off;
        }

        return decodeRemainder(b, off);
    }
}
