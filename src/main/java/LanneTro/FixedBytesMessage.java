package LanneTro;

/**
 * BIT STRING with tag 3; the content keeps the unused-bits count as its first byte.
 */
class FixedBytesMessage extends BerDecoder
{
    public FixedBytesMessage()
    {
        expectedTag = 3;
    }

    public FixedBytesMessage(byte[] content)
    {
        this();
        this.content = content;
    }

    public void decode(byte[] data) throws ConfigException
    {
        decodeAll(data);
    }
}
