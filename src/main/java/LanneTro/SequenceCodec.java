/*
 * Encodes and decodes a DER SEQUENCE (tag 0x30) holding an object identifier, an optional element
 * tagged 1 and an octet string, in that order. Encoding writes the fields into a nested DerEncoder
 * and emits the tagged result; decoding steps through the fields and records once whether the
 * optional element is there.
 */
package LanneTro;

class SequenceCodec extends AbstractEncoder
{
    ObjectIdentifier3 versionField;
    AbstractEncoder optionalField;
    OctetStringValue serialField;
    private boolean headerRead = false;

    public SequenceCodec()
    {
        versionField = new ObjectIdentifier3();
        optionalField = new AbstractEncoder();
        serialField = new OctetStringValue();
        expectedTag = 0x30;
        optionalField.setExpectedTag(1);
    }

    /**
     * The fields are encoded into a separate DerEncoder first, and that content is then tagged
     * with expectedTag and written to os as one value; the optional element is written only when
     * isPresent is true.
     */
    @Override
    public void encodeTo(DerEncoder os) throws Asn1Exception
    {
        DerEncoder asn1 = new DerEncoder();
        versionField.encodeTo(asn1);
        if (optionalField.isPresent())
        {
            optionalField.encodeTo(asn1);
        }
        serialField.encodeTo(asn1);
        asn1.setTag(expectedTag);
        os.writeEncoded(asn1.buildEncoded());
    }

    /**
     * Decodes field by field; as soon as a field's decodeStep leaves it not complete, the position
     * reached is returned. Whether the optional element is present is decided once, from the tag
     * right after the version field.
     */
    @Override
    protected int decodeContent(byte[] data, int offset)
    {
        int p = versionField.decodeStep(data, offset);
        if (!versionField.complete) return p;
        if (!headerRead)
        {
            // With no byte left to read, the flag stays unread and headerRead stays false.
            if (p >= data.length) return p;
            readOptionalFlag(data, p);
        }
        if (optionalField.isPresent())
        {
            p = optionalField.decodeStep(data, p);
            if (!optionalField.complete) return p;
        }
        p = serialField.decodeStep(data, p);
        if (!serialField.complete) return p;
        return skipEndOfContents(data, p);
    }

    /**
     * Reads the tag at offset without moving the caller's position, so optionalField.decodeStep
     * still starts at that tag.
     */
    private void readOptionalFlag(byte[] data, int offset)
    {
        int c = readTag(data, offset);
        if (c == 1)
            optionalField.setPresent(true);
        else
            optionalField.setPresent(false);
        headerRead = true;
    }
}
