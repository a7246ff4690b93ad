package LanneTro;

/**
 * INTEGER element holding the version number that leads a sequence.
 */
class VersionCodec extends Asn1Type
{
    int value;

    public VersionCodec()
    {
        tag = 2;
    }

    @Override
    public void encode(BerCodec codec) throws DriverException
    {
        try
        {
            codec.writeIntegerMinimal(value, tag);
        }
        catch (PacketException ex)
        {
            throw new DriverException(ex, ex.getMessage());
        }
    }

    @Override
    public void postDecode() throws DriverException
    {
        // More than 4 content bytes cannot fit an int.
        if (content.length > 4)
            throw new DriverException(446, "Error decoding.");

        // Starting at -1 sign-extends the first content byte.
        value = (content.length > 0 && (content[0] & 0x80) != 0) ? -1 : 0;
        for (int i = 0; i < content.length; i++)
        {
            value = value << 8 | (content[i] & 255);
        }
    }
}
