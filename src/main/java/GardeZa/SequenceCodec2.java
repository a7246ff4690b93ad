/*
 * ASN.1 SEQUENCE (tag 48) of a tagged byte field followed by an integer, encoded in that order
 * into a nested buffer.
 */
package GardeZa;

class SequenceCodec2 extends AsnDecoder {
    TaggedBytes first = new TaggedBytes();
    IntegerField second = new IntegerField();

    @Override
    public void encodeTo(DerBuffer _o) throws ProtocolException {
        DerBuffer _inner = new DerBuffer();
        first.encodeTo(_inner);
        second.encodeTo(_inner);

        _inner.setEncodeTag(expectedTag);
        _o.appendData(_inner.buildEncoding());
    }

    public SequenceCodec2() {
        this.expectedTag = 48;
    }

    @Override
    protected int decodeContent(final byte[] buf, int offset) {
        // If a field is incomplete, decoding returns the current offset at once and leaves the
        // later fields unread.
        offset = first.decodeFrom(buf, offset);
        if (!first.complete) {
            return offset;
        }

        offset = second.decodeFrom(buf, offset);
        if (!second.complete) {
            return offset;
        }

        return skipEndOfContents(buf, offset);
    }
}
