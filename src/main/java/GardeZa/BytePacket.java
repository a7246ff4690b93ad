package GardeZa;

/**
 * A BIT STRING (tag 3): payload holds its content as read or to be written, the leading
 * unused-bits octet included.
 */
class BytePacket extends GeneralNameValue
{
    byte[] payload = new byte[0];

    public BytePacket()
    {
        expectedTag = 3;
    }

    public BytePacket(byte[] payload)
    {
        this();
        this.payload = payload;
    }

    @Override
    public void encodeTo(BerCodec writer) throws BerException
    {
        writer.writeOctetString(payload, expectedTag);
    }

    /** The whole encoded element. */
    public byte[] encode() throws BerException
    {
        return getContent();
    }

    @Override
    protected void onComplete()
    {
        payload = content;
    }
}
