package GardeZa;

/**
 * DER SEQUENCE (tag 0x30) that holds a header field followed by a body field.
 */
class Asn1Sequence extends AsnDecoder
{
    StringField header = new StringField();
    StringField body = new StringField();

    public Asn1Sequence()
    {
        this.expectedTag = 0x30;
    }

    @Override
    public void  encodeTo(DerBuffer parentBuffer)
    {
        DerBuffer derBuffer = new DerBuffer();
        // Both fields are encoded into a child buffer first, so the length in the sequence header
        // covers both.
        header.encodeTo(derBuffer);
        body.encodeTo(derBuffer);
        derBuffer.setEncodeTag(this.expectedTag);
        parentBuffer.appendEncoded(derBuffer.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset)
    {
        // If a field is incomplete, decoding stops and returns the current offset. A later call
        // can resume when more data arrives.
        offset = header.decodeFrom(data, offset);
        if ( this.header.complete == false )
        {
            return offset;
        }
        offset = this.body.decodeFrom(data, offset);
        if ( this.body.complete == false )
        {
            return offset;
        }
        return skipEndOfContents(data, offset);
    }
}
