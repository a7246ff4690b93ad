package LanneTro;

/**
 * A block that carries raw data and a flag bit.
 */
class FlaggedBlock extends BinaryBlock
{
    //==========================================================================
    //  Private members
    //==========================================================================

    //The data to write.
    private byte[] data = null;

    //==========================================================================
    //  Methods
    //==========================================================================

    /**
     * Sets the data to write.
     */
    public void setData(byte[] data)
    {
        this.data = data;
    }

    /**
     * Gets the data to write.
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * Only the lowest flag bit is tested. The other bits of getFlags() do not affect the result.
     */
    public boolean isFlagged()
    {
        return (getFlags() & 0x01) == 1;
    }

    public void setFlagged()
    {
        setFlags(getFlags() | 0x01);
    }

    @Override
    public byte[] encode()
    {
        // The tag and content have to be set before super.encode() serialises them. Each call
        // overwrites any content that was set earlier.
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeBytes(data);
        setTag(6);
        setContent(buffer.toByteArray());
        return super.encode();
    }

    //==========================================================================
    //  Inherited methods
    //==========================================================================

    /**
     * Decodes the packet.
     */
    @Override
    public void decode(byte[] packet)
    {
        // The base class has to parse the packet before getBytes() returns this block's content.
        // Every remaining byte becomes the data.
        super.decode(packet);
        data = new PacketBuffer(getBytes()).readRemaining();
    }
}
