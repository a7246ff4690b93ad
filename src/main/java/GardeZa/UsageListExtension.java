/*
 * Holds a list of OidDecoder items, creating one for each parsed element through createItem, and
 * encode writes them back inside a tag-48 SEQUENCE.
 */
package GardeZa;

/**
 * Encodes the ExtKeyUsage sequence of key purpose identifiers.
 */
class UsageListExtension extends ArrayNode
{
    public UsageListExtension()
    {
        // 48 is 0x30, the DER SEQUENCE tag.
        tag = 48;
    }

    @Override
    public void encode(ByteWriter3 out) throws CodedException2
    {
        ByteWriter3 content = new ByteWriter3();

        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof OidDecoder)) {
                throw new CodedException2(222, "Type validation error in ExtKeyUsage.");
            } else {
                ((OidDecoder)items.get(i)).encode(content);
            }
        }
        // Items are collected in their own writer, so a type error at any index leaves out
        // unchanged.
        content.setTagOverride(tag);
        out.writeRaw(content.getEncoded());
    }

    @Override
    protected ByteFilter2 createItem()
    {
        return new OidDecoder();
    }
}
