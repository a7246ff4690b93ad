package GardeZa;

/**
 * Provides methods for writing and reading
 * a packet.
 *
 */
public class PacketBuffer2 {
    /**
     * Starts as the shared empty array. position is the read and write cursor, and length counts
     * the valid bytes.
     */
    protected byte[] data = SecurityConfig.emptyBytes;
    protected int length = 0;
    protected PositionalByteAccess codec = null;
    protected int position = 0;

    /**
     * Constructs PacketBuffer object.
     */
    PacketBuffer2() {
        codec = createCodec();
    }

    /**
     * Constructs a Packet from a byte array.
     *
     * @param data   byte[]
     * @param offset int
     * @param length int
     */
    PacketBuffer2(byte[] data, int offset, int length) {
        this();
        setDataRange(data, offset, length);
    }

    PacketBuffer2(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * Creates the codec used to read and write integers.
     * Subclasses may override this method to provide a different codec.
     *
     * @return PositionalByteAccess
     */
    protected PositionalByteAccess createCodec() {
        return new LongCodec();
    }

    /**
     * Sets the data for this packet. Note that this packet
     * buffer does <b>not</b> copy the data.
     *
     * @param data byte[]
     */
    public void setData(byte[] data) {
        this.data = data;
        length = data.length;
    }

    /**
     * Sets the data range.  Copies the data unless the range
     * covers the whole array.
     *
     * @param data   byte[]
     * @param offset int
     * @param length int
     */
    public void setDataRange(byte[] data, int offset, int length) {
        if (offset == 0 && length == data.length)
            setData(data);
        else
            setData(ByteUtil2.copyRange(data, offset, length));
    }

    /**
     * Gets the length of the data in the buffer.
     *
     * @return int
     */
    public int getLength() {
        return length;
    }

    /**
     * Resets the buffer so that it becomes both
     * empty and unused.
     */
    public void reset() {
        data = SecurityConfig.emptyBytes;
        length = 0;
        position = 0;
    }

    /**
     * Gets the data.  This may return the internal array of data
     * directly, or it may return a copy of it.
     *
     * @return byte[]
     */
    public byte[] getData() {
        // Returns the internal array only when it holds exactly length bytes, so callers may then
        // share and change it.
        if (length == data.length)
            return data;
        else {
            return ByteUtil2.copyRange(data, 0, length);
        }
    }

    /**
     * Ensures that the buffer is able to hold count more bytes.
     *
     * @param count int
     */
    protected void ensureCapacity(int count) {
        // Grows to exactly the size needed, with no spare room, so many small writes each
        // reallocate.
        int extra = position + count - data.length;
        if (extra > 0) {
            byte d[] = new byte[data.length + extra];
            System.arraycopy(data, 0, d, 0, position);
            data = d;
        }
    }

    /**
     * Writes the bytes at the end of the buffer.
     *
     * @param data byte[]
     */
    public void writeBytes(byte[] data) {
        writeRange(data, 0, data.length);
    }

    /**
     * Writes a range of bytes at the end of the buffer.
     *
     * @param data   byte[]
     * @param offset int
     * @param length int
     */
    public void writeRange(byte[] data, int offset, int length) {
        ensureCapacity(length);
        System.arraycopy(data, offset, this.data, position, length);
        position += length;
        this.length = Math.max(this.length, position);
    }

    /**
     * Writes a null-terminated string at the end of the buffer.
     *
     * @param str String
     */
    public void writeCString(String str) {
        // The string ends at its first NUL byte. A terminator is always added.
        byte[] bytes = ByteUtil2.toBytes(str);
        int len = 0;
        for (len = 0;
             len < bytes.length && bytes[len] != 0x00; len++) {
        }
        writeRange(bytes, 0, len);
        writeByteInt(0);
    }

    /**
     * Adds an integer, truncated to a byte, at the end of the buffer.
     *
     * @param data int
     */
    public void writeByteInt(int data) {
        writeByte( (byte) data);
    }

    /**
     * Writes the byte at the end of the buffer.
     *
     * @param data byte
     */
    public void writeByte(byte data) {
        ensureCapacity(1);
        this.data[position++] = data;
        length = Math.max(length, position);
    }

    /**
     * Writes the integer (4 byte unsigned ints) at the end of the buffer.
     *
     * @param value int
     */
    public void writeInt(int value) {
        writeLong(value, 4);
    }

    /**
     * Writes an integer of size numBytes at the end of the buffer.
     *
     * @param data     long
     * @param numBytes int
     */
    protected void writeLong(long data, int numBytes) {
        ensureCapacity(numBytes);
        codec.writeAt(data, this.data, position, numBytes);
        position += numBytes;
        length = Math.max(length, position);
    }

    /**
     * Writes a string as a length-prefixed.
     *
     * @param str String
     */
    public void writeString(String str) {
        writeLengthPrefixed(ByteUtil2.toBytes(str));
    }

    /**
     * Writes a length-prefixed byte array.  The 4 byte length is
     * followed by the data.
     *
     * @param data byte[]
     */
    public void writeLengthPrefixed(byte[] data) {
        writeLengthPrefixedRange(data, 0, data.length);
    }

    /**
     * Writes a length-prefixed range of bytes.
     *
     * @param data   byte[]
     * @param offset int
     * @param length int
     */
    public void writeLengthPrefixedRange(byte[] data, int offset, int length) {
        // writeInt and writeRange also check capacity, so this call only allocates the space up
        // front.
        ensureCapacity(length + 4);
        writeInt(length);
        writeRange(data, offset, length);
    }

    /**
     * Checks to make sure the array that is being read from is of enough size.
     *
     * @param count int
     */
    protected void checkAvailable(int count) {
        if (count < 0 || count > length - position)
            throw new CodedException2(0, "Packet too short.");
    }

    /**
     * Reads up to max bytes into the given array.
     *
     * @param buf  byte[]
     * @param offs int
     * @param max  int
     * @return int the number of bytes read
     */
    public int readBytes(byte[] buf, int offs, int max) {
        // Reads fewer than max bytes when fewer remain, with no error.
        max = Math.min(length - position, max);
        System.arraycopy(data, position, buf, offs, max);
        position += max;
        return max;
    }

    /**
     * Reads a byte array.
     *
     * @param count int
     * @return byte[]
     */
    public byte[] readByteArray(int count) {
        checkAvailable(count);
        byte bytes[] = new byte[count];
        readBytes(bytes, 0, count);
        return bytes;
    }

    /**
     * Reads the next null-terminated string from the array.
     *
     * @return String
     */
    public String readCString() {
        int idx = 0;
        // Find null character.
        for (idx = position; idx < length && data[idx] != 0x00;
             idx++) {
        }
        if (idx >= length) {
            throw new CodedException2(0,
                                       "Could not find null terminator for string.");
        }

        String str = ByteUtil2.decode(data, position, (idx - position));
        position = idx + 1;
        return str;
    }

    /**
     * Gets the next long value.
     *
     * @param size int
     * @return long
     */
    public long readLong(int size) {
        checkAvailable(size);

        long value = codec.readAt(data, position, size);

        position += size;
        return value;
    }

    /**
     * Reads in an integer datum.
     *
     * @return int The integer value read.
     */
    public int readInt() {
        return (int) readLong(4);
    }

    /**
     * Reads in an length prefixed string.
     *
     * @return String
     */
    public String readString() {
        return ByteUtil2.toText(readLengthPrefixed());
    }

    /**
     * Gets the next length prefixed array.
     *
     * @return byte[]
     */
    public byte[] readLengthPrefixed() {
        return readByteArray(readInt());
    }

    public byte[] readBytes() {
        return readLengthPrefixed();
    }

    /**
     * Reads a bit array and returns it.
     *
     * @return byte[]
     */
    public byte[] readBits() {
        // The bit count is rounded up to whole bytes. For example 9 bits take 2 bytes.
        return readByteArray( (readInt() + 7) / 8);
    }
}
