/*
 * Wraps three child codecs in one tag-48 element: encoding joins their output, and decoding feeds
 * each child the offset where the previous one stopped.
 */
package LanneTro;

/**
 * BER SEQUENCE (tag 48) of a version integer, an algorithm identifier and a content info, in that
 * fixed order.
 */
class CompositeEncoder2 extends AbstractEncoder {
    LongEncoder integerPart = new LongEncoder();
    SignatureAlgorithmParser octetPart = new SignatureAlgorithmParser();
    BytesEncoder bitPart = new BytesEncoder();

    public CompositeEncoder2() {
        expectedTag = 48;
    }

    /**
     * The tag matches the default constructor, but the third child is built around the given
     * ByteSink3.
     */
    public CompositeEncoder2(ByteSink3 v)
    {
        expectedTag = 48;
        bitPart = new BytesEncoder(v);
    }

    @Override
    public void encodeTo(DerEncoder buffer) throws SshException {
        // Children are encoded into a scratch encoder first, so the outer tag can wrap their
        // combined bytes.
        DerEncoder b = new DerEncoder();
        integerPart.encode(b);
        octetPart.encode(b);
        bitPart.encode(b);
        b.setTag(expectedTag);
        buffer.writeEncoded(b.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] bytes, int elementStartOffset) {
        int o = integerPart.decode(bytes, elementStartOffset);
        // Decoding stops at the first incomplete child and returns the offset it reached, so
        // finishDecode runs only after all three complete.
        if (!integerPart.complete)
            return o;

        o = octetPart.decode(bytes, o);
        if (!octetPart.complete)
            return o;

        o = bitPart.decode(bytes, o);
        if (!bitPart.complete)
            return o;
        return finishDecode(bytes, o);
    }
}
