/*
 * Encodes and decodes a sequence (tag 0x30) holding an object identifier followed by content
 * wrapped under tag 0xa0. Decoding accepts only one identifier value. It returns early, with the
 * position reached, whenever a part is not yet complete.
 */
package GardeZa;

class EnvelopedDataParser extends ByteFilter2 {
    /** The object identifier. */
    KeyPurposeEntry encoder = new KeyPurposeEntry();

    /**
     * The content that was enveloped.  Which parser is used depends on
     * the content type/object identifier.
     */
    ContentHandlerRegistry contentParser = new ContentHandlerRegistry(0xa0);

    public EnvelopedDataParser() {
        tag = 0x30;
    }

    @Override
    public void encode(ByteWriter3 ber) throws CodedException2 {
        ByteWriter3 sub = new ByteWriter3();
        encoder.writeTo(sub);
        contentParser.writeTo(sub);
        // Both parts are encoded into a fresh writer first, so the sequence tag is applied to
        // their combined encoding.
        sub.setTagOverride(tag);
        ber.writeRaw(sub.buildEncoding());
    }

    @Override
    protected int decodeContent(byte data[], int pos) {
        pos = encoder.parse(data, pos);
        if (!encoder.complete)
            return pos;

        Object contentParser = null;
        // Any other identifier is rejected with error 224.
        if (encoder.oid.equals("1.2.840.113549.1.9.22.1")) {
            pos = this.contentParser.parseWith(data, pos, new ByteArrayPacket());
            if (!this.contentParser.complete)
                return pos;
        }
        else {
            throw new CodedException2(
                224,
                "Unrecognized Content-Type object identifier "
                + encoder.oid);
        }

        return finishDecode(data, pos);
    }
}
