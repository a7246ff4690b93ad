package LanneTro;

/**
 * Reads and writes the SSH key formats over a PacketBuffer, in network byte order: strings and
 * byte arrays carry a 4-byte length before them (readString, readLengthPrefixedBytes, writeString,
 * writeBytes); writeRaw, writeCString and readBytes take bytes as they are.
 */
public class DataReader
{
    private final PacketBuffer buffer;

    /**
     * Creates an empty buffer for writing.
     */
    public DataReader()
    {
        buffer = new PacketBuffer();
    }

    /**
     * Wraps the given bytes for reading from the start.
     */
    public DataReader(byte[] data)
    {
        buffer = new PacketBuffer(data);
    }

    public byte[] readLengthPrefixedBytes() { return buffer.readLengthPrefixedBytes(); }

    public String readString() { return buffer.readString(); }

    /**
     * Reads a text that ends with a zero byte.
     */
    public String readCString() { return buffer.readCString(); }

    public int readInt() { return buffer.readInt(); }

    public byte[] readBytes(int length) { return buffer.readBytes(length); }

    /**
     * Empties the buffer.
     */
    public void reset() { buffer.reset(); }

    /**
     * Holds len bytes of data from offset, to be read from the start.
     */
    public void loadData(byte[] data, int offset, int len)
    {
        buffer.loadData(data, offset, len);
        buffer.rewind();
    }

    public void writeString(String value) { buffer.writeString(value); }

    /**
     * Appends the array after its length as a 4-byte int.
     */
    public void writeBytes(byte[] data) { buffer.writeLengthPrefixed(data); }

    /**
     * Appends the bytes as they are.
     */
    public void writeRaw(byte[] data) { buffer.writeBytes(data); }

    public void writeInt(int value) { buffer.writeInt(value); }

    /**
     * Appends the text and a zero byte that ends it.
     */
    public void writeCString(String value) { buffer.writeCString(value); }

    public byte[] toBytes() { return buffer.toByteArray(); }

    /**
     * The number of bytes held.
     */
    public int length() { return buffer.getLength(); }
}
