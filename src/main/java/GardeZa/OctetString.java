package GardeZa;

/**
 * An OCTET STRING element that may be left out of its container: encoders write it only while it
 * is present.
 */
class OctetString extends GeneralNameValue
{
    private boolean present = true;

    public OctetString()
    {
        // OCTET STRING tag.
        expectedTag = 4;
    }

    public boolean isPresent()
    {
        return present;
    }

    public void setPresent(boolean present)
    {
        this.present = present;
    }
}
