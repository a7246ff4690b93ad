package GardeZa;

/**
 * Growable byte array for binary packet data, with one position shared by reads and writes;
 * length counts the valid bytes.
 */
public class PacketBuffer3 {
    protected byte[] buffer = SecurityConfig.emptyBytes;
    protected int length = 0;
    protected LongCodec2 encoder = null;
    protected int position = 0;

    /**
     * Constructs an empty buffer.
     */
    PacketBuffer3() {
        encoder = createEncoder();
    }

    PacketBuffer3(byte[] data, int offset, int length) {
        this();
        setRange(data, offset, length);
    }

    PacketBuffer3(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * Creates the encoder of the multi-byte numbers.
     * Subclasses may override this method to provide a different encoder.
     *
     * @return LongCodec2
     */
    protected LongCodec2 createEncoder() {
        return new LongCodecAdapter();
    }

    /**
     * Sets the data without copying it.
     *
     * @param data byte[]
     */
    public void setBuffer(byte[] data) {
        buffer = data;
        length = data.length;
    }

    /**
     * Sets the data range. Copies the data unless the range covers the whole array.
     *
     * @param data   byte[]
     * @param offset int
     * @param length int
     */
    public void setRange(byte[] data, int offset, int length) {
        if (offset == 0 && length == data.length)
            setBuffer(data);
        else
            setBuffer(ByteUtil2.copyRange(data, offset, length));
    }

    public byte getByte(int index) {
        return buffer[index];
    }

    public int getPosition() {
        return position;
    }

    public int remaining() {
        return length - position;
    }

    /**
     * Gets the valid bytes; the internal array itself when it holds exactly length bytes.
     *
     * @return byte[]
     */
    public byte[] toByteArray() {
        if (length == buffer.length)
            return buffer;
        return ByteUtil2.copyRange(buffer, 0, length);
    }

    public byte[] toArray() {
        return toByteArray();
    }

    /**
     * Ensures that the buffer is able to hold count more bytes.
     *
     * @param count int
     */
    protected void ensureCapacity(int count) {
        int extra = position + count - buffer.length;
        if (extra > 0) {
            byte[] b = new byte[buffer.length + extra];
            System.arraycopy(buffer, 0, b, 0, position);
            buffer = b;
        }
    }

    public void writeBytes(byte[] data) {
        writeBytesRange(data, 0, data.length);
    }

    public void writeBytesRange(byte[] data, int offset, int count) {
        ensureCapacity(count);
        System.arraycopy(data, offset, buffer, position, count);
        position += count;
        length = Math.max(length, position);
    }

    public void writeByte(byte value) {
        ensureCapacity(1);
        buffer[position++] = value;
        length = Math.max(length, position);
    }

    /**
     * Writes the low byte of the value.
     *
     * @param value int
     */
    public void writeByteValue(int value) {
        writeByte((byte) value);
    }

    public void writeShort(int value) {
        writeNumber(value, 2);
    }

    public void writeInt(int value) {
        writeNumber(value, 4);
    }

    private void writeNumber(long value, int size) {
        ensureCapacity(size);
        encoder.encodeLong(value, buffer, position, size);
        position += size;
        length = Math.max(length, position);
    }

    /**
     * Throws when fewer than count valid bytes remain after the position.
     *
     * @param count int
     */
    protected void checkAvailable(int count) {
        if (count < 0 || count > length - position)
            throw new CodedException2(0, "Packet too short.");
    }

    public byte[] readBytes(int count) {
        checkAvailable(count);
        byte[] b = new byte[count];
        System.arraycopy(buffer, position, b, 0, count);
        position += count;
        return b;
    }

    public byte[] readRemainingBytes() {
        return readBytes(length - position);
    }

    public byte readByte() {
        checkAvailable(1);
        return buffer[position++];
    }

    private long readNumber(int size) {
        checkAvailable(size);
        long value = encoder.decodeLong(buffer, position, size);
        position += size;
        return value;
    }

    public short readShort() {
        return (short) readNumber(2);
    }

    public int readInt() {
        return (int) readNumber(4);
    }

    public String readString() {
        return ByteUtil2.toText(readLengthPrefixedBytes());
    }

    /**
     * Reads a 4 byte length, then that many bytes.
     *
     * @return byte[]
     */
    public byte[] readLengthPrefixedBytes() {
        return readBytes(readInt());
    }

    public byte[] readBytes() {
        return readLengthPrefixedBytes();
    }

    /**
     * Reads a bit count, then the bytes that hold that many bits; 9 bits take 2 bytes.
     *
     * @return byte[]
     */
    public byte[] readBitBytes() {
        return readBytes((readInt() + 7) / 8);
    }
}
