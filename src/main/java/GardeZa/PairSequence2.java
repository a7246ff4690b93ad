/*
 * Encodes and decodes a two-element SEQUENCE (tag 48). Encoding writes both elements in order into
 * a scratch buffer and then wraps them under the tag. Decoding can be resumed: it returns the
 * current position as soon as an element is incomplete, so the caller can feed more data later.
 */
package GardeZa;

class PairSequence2 extends AsnDecoder
{
    // ASN.1 primitives
    DefaultMedium firstElement = new DefaultMedium();
    TaggedBytes secondElement = new TaggedBytes();

    // Constructors
    public PairSequence2()
    {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerBuffer b) throws ProtocolException
    {
        DerBuffer temp = new DerBuffer();

        firstElement.encodeTo(temp);

        secondElement.encodeTo(temp);

        temp.setEncodeTag(expectedTag);

        b.appendData(temp.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset)
    {
        // first element
        int p = firstElement.decodeFrom(data, offset);

        // wait for possible fragment
        if (!firstElement.complete)
            return p;

        // The second element starts where the first one ended.
        p = secondElement.decodeFrom(data, p);

        // wait for possible fragment
        if (!secondElement.complete)
            return p;

        return skipEndOfContents(data, p);
    }
}
