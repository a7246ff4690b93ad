/*
 * ASN.1 string field that defaults to tag 23 with tag checking turned off, so a value under any
 * tag is accepted. onComplete stores the decoded text and adopts the tag actually read, so
 * encodeTo writes the value back under that same tag.
 */
package GardeZa;

class StringField extends AsnDecoder
{

    String value;

    public StringField()

    {

        value = "";

        expectedTag = 23;

        super.setCheckTag(false);

    }

    @Override
    public void encodeTo(DerBuffer out)
        throws ProtocolException

    {

        out.writeBytesWithTagValue(StringUtil4.toBytes(value), this.expectedTag);

    }

    @Override
    protected void onComplete()

    {

        value = StringUtil4.toText(content);

        this.expectedTag = tagByte;

    }

}
