package GardeZa;

/**
 * Parses and serializes a packet: the length of the data, the major and
 * minor versions and the flags, followed by the data itself.
 */
class PacketHeader {
    private int dataLength;
    private int majorVersion;
    private int minorVersion;
    private int flags;
    private byte[] data;

    public PacketHeader() {
        dataLength = 0;
        majorVersion = 0;
        minorVersion = 0;
        flags = 0;
        data = null;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getMinorVersion() {
        return minorVersion;
    }


    public int getFlags() {
        return flags;
    }

    public byte[] getData() {
        return data;
    }


    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] serialize() {
        Context3 ctx = new Context3();
        // Placeholder for the data length, filled in once the data is written.
        ctx.writeInt24(0);
        // Only the low 8 bits of each version survive, e.g. 257 is written as 1.
        ctx.writeByte((byte)majorVersion);
        ctx.writeByte((byte)minorVersion);
        ctx.writeInt32(flags);
        if (data != null)
            ctx.writeBytes(data);
        // The length written comes from data, never from dataLength, which only parse sets.
        ctx.writeInt24At(0, (data == null) ? 0 : data.length);
        return ctx.toArray();
    }

    public void parse(byte[] packet) {
        Context3 ctx = new Context3(packet);
        // Fields are read in the order serialize writes them, so changing one side requires
        // changing the other.
        dataLength = ctx.readInt24();
        majorVersion = ctx.readByte();
        minorVersion = ctx.readByte();
        flags = ctx.readInt32();
        data = ctx.readBytes(dataLength);
    }
}
