package GardeZa;

/**
 * The issuer Name (a SEQUENCE, tag 48) that opens an issuer and serial number pair, kept as its
 * encoded content: decoding stores the content bytes, encoding writes them back under the tag.
 */
class WiredBuilder extends GeneralNameValue
{
    public WiredBuilder()
    {
        // universal SEQUENCE tag
        expectedTag = 48;
    }
}
