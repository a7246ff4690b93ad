/*
 * Parses and encodes an ASN.1 SEQUENCE whose children are ContentInfoCodec2 items. createChild
 * supplies each child during parsing, and encodeTo writes every child inside a single SEQUENCE.
 */
package GardeZa;

/**
 * Encodes the SafeContents sequence.
 */
class SafeBagListExtension extends ChildSequenceParser
{
    public SafeBagListExtension()
    {
        // 48 is 0x30, the DER SEQUENCE tag.
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerBuffer out) throws ProtocolException
    {
        DerBuffer content = new DerBuffer();

        for (int i = 0; i < children.size(); i++) {
            // A child of any other type stops encoding with code 222, and since children go into a
            // separate buffer first, nothing reaches out.
            if (!(children.get(i) instanceof ContentInfoCodec2)) {
                throw new ProtocolException(222, "Type validation error in SafeContents.");
            } else {
                ((ContentInfoCodec2)children.get(i)).encodeTo(content);
            }
        }
        content.setEncodeTag(expectedTag);
        out.appendData(content.buildEncoding());
    }

    @Override
    protected AsnDecoder createChild()
    {
        return new ContentInfoCodec2();
    }
}
