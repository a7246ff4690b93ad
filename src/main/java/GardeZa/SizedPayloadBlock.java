package GardeZa;

// Packet header subclass adding a single version int field.
class SizedPayloadBlock extends PacketHeader
{
    private int version = 0;

    /**
     * Sets the version that is written when serializing.
     * 
     * @param version The version.
     */
    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * Gets the version that was parsed or that is to be serialized.
     * 
     * @return The version.
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Serializes the version as the packet data.
     * 
     * @return An array of bytes with the serialized data.
     */
    @Override
    public byte[] serialize()
    {
        // The payload is exactly four bytes, the version as a 32-bit int.
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeInt32(version);

        // The major version is set to 8 on every serialize call, before the base header is
        // written.
        setMajorVersion(8);
        setData(buffer.toArray());

        return super.serialize();
    }

    @Override
    public void parse(byte[] data)
    {
        // The base class must split off the payload first, because the version is read from
        // getData().
        super.parse(data);

        final PacketBuffer packetBuffer = new PacketBuffer(getData());
        version = packetBuffer.readInt32();
    }
}
