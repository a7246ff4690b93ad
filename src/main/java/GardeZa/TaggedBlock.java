package GardeZa;

/**
 * An optional, explicitly tagged block such as [1], [2] or [3] of a certificate body. Its payload
 * is the whole encoding of the element inside the tag and is kept as bytes.
 */
class TaggedBlock extends GeneralNameValue
{
    boolean present = true;

    byte[] payload = new byte[0];

    public void setTagNumber(int tagNumber)
    {
        this.expectedTag = tagNumber;
    }

    public void setPresent(boolean present)
    {
        this.present = present;
    }

    public boolean isPresent()
    {
        return this.present;
    }

    @Override
    public void encodeTo(BerCodec writer) throws BerException
    {
        writer.writeOctetString(this.payload, this.expectedTag);
    }

    @Override
    protected void onComplete()
    {
        this.payload = this.content;
    }
}
