package LanneTro;

/**
 * Reads and writes SSH messages over a PacketBuffer, in network byte order: strings and byte
 * arrays carry a 4-byte length before them (readString, readBytes, writeString, writeBytes).
 */
public class ByteWriter2
{
    private final PacketBuffer buffer;

    /**
     * Creates an empty buffer for writing.
     */
    public ByteWriter2()
    {
        buffer = new PacketBuffer();
    }

    /**
     * Wraps the given bytes for reading from the start.
     */
    public ByteWriter2(byte[] data)
    {
        buffer = new PacketBuffer(data);
    }

    /**
     * Passes over the 4-byte length that heads a message.
     */
    public void skipHeader() { buffer.readInt(); }

    /**
     * Reads an array that follows its length as a 4-byte int.
     */
    public byte[] readBytes() { return buffer.readLengthPrefixedBytes(); }

    public String readString() { return buffer.readString(); }

    public int readByte() { return buffer.readByte() & 0xFF; }

    public boolean readBoolean() { return buffer.readBoolean(); }

    public int readInt() { return buffer.readInt(); }

    public long readLong() { return buffer.readLong(); }

    /**
     * The number of bytes not read yet.
     */
    public int remaining() { return buffer.getRemaining(); }

    public void writeString(String value) { buffer.writeString(value); }

    /**
     * Appends the array after its length as a 4-byte int.
     */
    public void writeBytes(byte[] data) { buffer.writeLengthPrefixed(data); }

    public byte[] toByteArray() { return buffer.toByteArray(); }
}
