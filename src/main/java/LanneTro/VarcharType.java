package LanneTro;

/**
 * The type Varchar type.
 */
class VarcharType extends Asn1Type {

    /**
     * The Value.
     */
    String value = "";

    /**
     * Instantiates a new Varchar type.
     */
    public VarcharType() {
        super();
        // Tag 23 is fixed for a new instance, but decoding replaces it with the tag actually
        // parsed.
        tag = 23;
        setConstructed(false);
    }

    @Override
    public void encode(BerCodec out) throws DriverException {
        out.writeBytesTagged(StringUtil5.toBytes(value), tag);
    }

    /**
     * Internally parse value in this type.
     */
    @Override
    public void postDecode() {
        value = StringUtil5.fromBytes(content);
        // Keeping the parsed tag means re-encoding writes back the same tag that was read.
        tag = parsedTag;
    }
}
