package LanneTro;

/**
 * Signed integer with tag 2 (INTEGER). Decodes up to four big-endian
 * content bytes into {@link #value}.
 */
class SignedIntegerPacket extends BerDecoder
{
    int value;
    
    public SignedIntegerPacket()
    {
        expectedTag = 2;// integer
    }

    @Override
    public void encodeTo(DerWriter3 stream) throws ConfigException
    {
        stream.writeIntegerTagged(value, expectedTag);
    }
    
    @Override
    protected void onComplete()
    {
        // Only up to 4 content bytes fit in an int.
        if (length > 4)
        {
            throw new ConfigException(446, "Error decoding.");
        }

        int neg = (content[0] & 0x80);

        value = 0;

        // Starting from -1 sign-extends: {0xFF, 0x7F} gives -129.
        if (neg != 0)
        {
            value = -1;
        }

        for (int i = 0; i < length; i++)
        {
            value = (value << 8) | (content[i]&0xFF);
        }
    }
}
