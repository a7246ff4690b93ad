/*
 * Encodes and decodes a DER SEQUENCE, tag 48, of three elements in fixed order: a
 * PlaceholderWrapper, an AlgorithmIdentifierReader and an IndefiniteLengthParser that expects tag
 * 0x80, or 0xa0 when built on a ByteSink4.
 */
package LanneTro;

class SequenceEncoder3 extends BerDecoder
{
    PlaceholderWrapper firstElement = new PlaceholderWrapper();
    AlgorithmIdentifierReader secondElement = new AlgorithmIdentifierReader();
    IndefiniteLengthParser thirdElement;

    public SequenceEncoder3()
    {
        expectedTag = 48;
        thirdElement = new IndefiniteLengthParser();
        thirdElement.setExpectedTag(0x80);
    }

    public SequenceEncoder3(ByteSink4 source)
    {
        expectedTag = 48;
        thirdElement = new IndefiniteLengthParser(source);
        thirdElement.setExpectedTag(0xa0);
    }

    @Override
    public void encodeTo(DerWriter3 dw) throws ConfigException
    {
        // The elements go into their own writer so the sequence tag can wrap them as one subtree.
        DerWriter3 subtree = new DerWriter3();
        firstElement.encodeTo(subtree);
        secondElement.encodeTo(subtree);
        thirdElement.encodeTo(subtree);
        subtree.setTagNumber(expectedTag);
        dw.writeSubtree(subtree.finish());
    }

    @Override
    protected int readContent(byte[] buf, int begin)
    {
        // Stops at the first element not yet complete and returns the position reached there; the
        // end-of-contents marker is read only after all three are complete.
        begin = firstElement.decode(buf,begin);
        if (!firstElement.complete)
            return begin;
        begin = secondElement.decode(buf,begin);
        if (!secondElement.complete)
            return begin;
        begin = thirdElement.decode(buf,begin);
        if (!thirdElement.complete)
            return begin;
        return skipEndOfContents(buf,begin);
    }

}
