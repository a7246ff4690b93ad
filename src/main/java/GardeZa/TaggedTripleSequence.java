/*
 * Handles a SEQUENCE (tag 48) made of two plain elements followed by a context-tagged element [0].
 * Encoding writes all three in order into a scratch writer and then wraps them under the tag.
 * Decoding runs in the same order and returns early at the first incomplete element so that it can
 * be resumed.
 */
package GardeZa;

class TaggedTripleSequence extends ByteFilter2
{
    // ASN.1 primitives
    SimpleNode firstElement = new SimpleNode();
    TextFileReader secondElement = new TextFileReader();

    // ASN.1 tagged element
    DataContent taggedElement;

    // Constructors
    public TaggedTripleSequence()
    {
        tag = 48;
        // Construct tagged element
        taggedElement = new DataContent();
        // 0x80 marks the element as context-specific primitive [0].
        taggedElement.setContextTag(0x80);
    }

    public TaggedTripleSequence(ByteSink3 bsink)
    {
        tag = 48;
        // Construct tagged element
        taggedElement = new DataContent(bsink);
        // 0xA0 is context-specific constructed [0], used when the content goes to the supplied
        // sink.
        taggedElement.setContextTag(0xA0);
    }

    @Override
    public void encode(ByteWriter3 b) throws CodedException2
    {
        ByteWriter3 temp = new ByteWriter3();

        firstElement.encodeTo(temp);

        secondElement.encodeTo(temp);

        taggedElement.writeTo(temp);

        temp.setTagOverride(tag);

        b.writeEncoded(temp.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) throws CodedException2
    {
        // first element
        int p = firstElement.decodeFrom(data, offset);

        // wait for possible fragment
        if (!firstElement.complete)
            return p;

        p = secondElement.decodeFrom(data, p);

        // wait for possible fragment
        if (!secondElement.complete)
            return p;

        // The tagged element is decoded last, from the position where the second element ended.
        p = taggedElement.decodeFrom(data, p);

        // wait for possible fragment
        if (!taggedElement.complete)
            return p;

        return skipEndOfContents(data, p);
    }
}
