package GardeZa;

/**
 * The X.509 Validity: SEQUENCE (tag 0x30) of the notBefore time followed by the notAfter time.
 */
class SequenceElement extends AbstractSequence2
{
    Asn1UtcTime notBefore = new Asn1UtcTime();
    Asn1UtcTime notAfter = new Asn1UtcTime();

    public SequenceElement()
    {
        this.expectedTag = 0x30;
    }

    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil
    {
        // Both times are written into a buffer of their own first, so the sequence length covers
        // both.
        BerBuffer buffer = new BerBuffer();
        notBefore.encodeTo(buffer);
        notAfter.encodeTo(buffer);
        buffer.setTag(expectedTag);
        out.appendBytes(buffer.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] data, int offset)
    {
        // A time not read to its end stops decoding at the offset reached; a later call resumes.
        offset = notBefore.decodeFrom(data, offset);
        if (!notBefore.complete)
            return offset;
        offset = notAfter.decodeFrom(data, offset);
        if (!notAfter.complete)
            return offset;
        return skipEndOfContents(data, offset);
    }
}
