package GardeZa;

/**
 * Encodes the ExtKeyUsage sequence of key purpose identifiers.
 */
class UsageListExtension extends ArrayNode
{
    public UsageListExtension()
    {
        tag = 48;
    }

    @Override
    public void encode(BerElement out) throws CodedException2
    {
        BerElement content = new BerElement();

        for (int i = 0; i < items.size(); i++) {
            // Every item must be an OidDecoder; any other type stops encoding with code 222.
            if (!(items.get(i) instanceof OidDecoder)) {
                throw new CodedException2(222, "Type validation error in ExtKeyUsage.");
            } else {
                ((OidDecoder)items.get(i)).encode(content);
            }
        }
        // Tag 48 is the sequence tag, applied after all items are written.
        content.setTagOverride(tag);
        out.writeRaw(content.buildEncoding());
    }

    @Override
    protected ByteFilter2 createChild()
    {
        return new OidDecoder();
    }
}
