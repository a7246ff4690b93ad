/*
 * Encodes and decodes the two time fields of the validity sequence in a fixed order. Encoding
 * writes notBefore and then notAfter into a child buffer and wraps that buffer with tag 0x30.
 * Decoding reads the fields in the same order and stops at the first one that is incomplete.
 */
package GardeZa;

/**
 * The X.509 Validity: DER SEQUENCE (tag 0x30) of the notBefore time followed by the notAfter time.
 */
class Asn1Sequence extends AsnDecoder
{
    StringField notBefore = new StringField();
    StringField notAfter = new StringField();

    public Asn1Sequence()
    {
        this.expectedTag = 0x30;
    }

    @Override
    public void  encodeTo(DerBuffer parentBuffer)
    {
        DerBuffer derBuffer = new DerBuffer();
        notBefore.encodeTo(derBuffer);
        notAfter.encodeTo(derBuffer);
        derBuffer.setEncodeTag(this.expectedTag);
        parentBuffer.appendEncoded(derBuffer.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset)
    {
        offset = notBefore.decodeFrom(data, offset);
        // An incomplete field returns its offset at once, so notAfter and the end-of-contents step
        // are not read. The field's complete flag shows where decoding stopped.
        if ( this.notBefore.complete == false )
        {
            return offset;
        }
        offset = this.notAfter.decodeFrom(data, offset);
        if ( this.notAfter.complete == false )
        {
            return offset;
        }
        return skipEndOfContents(data, offset);
    }
}
