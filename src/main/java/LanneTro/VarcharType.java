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
        tagNumber = 23;
        setConstructed(false);
    }

    @Override
    public void encodeTo(OutputBuffer out) throws DriverException {
        out.writeBytesTagged(StringUtil5.toBytes(value), tagNumber);
    }

    /**
     * Internally parse value in this type.
     */
    @Override
    protected void decodeValue() {
        value = StringUtil5.fromBytes(content);
        // Keeping the parsed tag means re-encoding writes back the same tag that was read.
        tagNumber = parsedTag;
    }
}
