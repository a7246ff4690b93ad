/*
 * Reads and writes one DER SEQUENCE made of a content-type OID, an [0]-tagged content and an
 * optional SET. Decoding reads the OID first and uses it to choose the parser for the [0] content;
 * any other OID raises PgpException 224. Encoding writes the parts into a fresh buffer, wraps it
 * under tag 0x30 and appends the result to the caller's codec.
 */
package LanneTro;

/**
 * SEQUENCE of a content type OID, an [0] content and an optional SET.
 */
class PfxContentDecoder extends Asn1Object2
{
    ObjectIdentifierType algorithmId = new ObjectIdentifierType();                  // (OID)
    ChainedTransform transform = new ChainedTransform(0xa0);    // [0] content
    OptionalField optionalField = new OptionalField();                 // optional SET
    /**
     * Set after the first check for the SET, so later decode calls reuse that result instead of
     * peeking again.
     */
    private boolean detected = false;

    public PfxContentDecoder()
    {
        expectedTag = 0x30;
        optionalField.setTag(0x31);
    }

    @Override
    public void writeContent(AsnCodec data) throws PgpException
    {
        AsnCodec contentData = new AsnCodec();
        algorithmId.encode(contentData);
        transform.encode(contentData);
        if( optionalField.isPresent() )
        {
            optionalField.setTag(0x31);
            optionalField.encode(contentData);
        }
        contentData.wrap(expectedTag);
        data.write(contentData.toByteArray());
    }

    @Override
    protected int decodeContent(byte [] data, int offset)
    {
        int off = offset;
        off = algorithmId.decode(data, off);
        // Returns the offset reached as soon as the OID is incomplete, so later fields are never
        // read from partial input.
        if( !algorithmId.complete )
            return off;
        Object obj = null;
        if( algorithmId.oid.equals("1.2.840.113549.1.12.10.1.2") )
        {
            off = transform.decode(data, off, new TableScanQuery());
            if( !transform.complete )
                return off;
        }
        else if( algorithmId.oid.equals("1.2.840.113549.1.12.10.1.3") )
        {
            off = transform.decode(data, off, new ContentInfoParser());
            if( !transform.complete )
                return off;
        }
        else
            throw new PgpException(224, "Unrecognized Content-Type object identifier " + algorithmId.oid);

        // Decode the optional SET field; whether it is present is detected once
        if( off < data.length )
        {
            if( !detected )
                detectOptionalField(data, off);

            if( optionalField.isPresent() )
                off = optionalField.decode(data, off);
        }

        return endDecode(data, off);
    }

    private void detectOptionalField(byte [] data, int offset)
    {
        // Presence depends only on the tag at offset: 0x31 means the SET follows.
        if( peekTag(data, offset) == 0x31 )
            optionalField.setPresent(true);
        else
            optionalField.setPresent(false);
        detected = true;
    }
}
