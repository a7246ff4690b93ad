package LanneTro;

/**
 * Growable byte buffer of SSH wire data, with one cursor shared by reads and writes. Numbers
 * are written through the codec that createCodec gives; strings and byte blocks carry a 32-bit
 * length prefix, raw writes do not.
 */
public class ByteBuffer2 {
    protected byte[] buffer = new byte[0];
    protected int length = 0;
    protected int position = 0;
    protected ByteStreamCodec codec = null;

    /**
     * The codec is created through the overridable createCodec, so subclasses can pick their own.
     */
    public ByteBuffer2() {
        this.codec = createCodec();
    }

    public ByteBuffer2(byte[] data, int offset, int count) {
        this();
        setBytes(data, offset, count);
    }

    public ByteBuffer2(byte[] data) {
        this(data, 0, data.length);
    }

    protected ByteStreamCodec createCodec() {
        return new LongEncodingAdapter();
    }

    /** Takes count bytes of data from offset as the content; the cursor goes to the start. */
    public void setBytes(byte[] data, int offset, int count) {
        this.buffer = ByteUtils.copyRange(data, offset, count);
        this.length = count;
        this.position = 0;
    }

    public void reset() {
        this.buffer = new byte[0];
        this.length = 0;
        this.position = 0;
    }

    public int length() {
        return this.length;
    }

    public int position() {
        return this.position;
    }

    public void seek(int position) {
        this.position = position;
    }

    public byte byteAt(int index) {
        return this.buffer[index];
    }

    /** The content, as the backing array itself when it is fully used, otherwise as a copy. */
    public byte[] toByteArray() {
        if (this.length == this.buffer.length)
            return this.buffer;
        return ByteUtils.copyRange(this.buffer, 0, this.length);
    }

    public byte[] getBytes() { return toByteArray(); }

    public byte[] getData() { return toByteArray(); }

    // ---------------------------------------------------------------- writing

    /** Makes room for count bytes at the cursor. */
    protected void ensureCapacity(int count) {
        int extra = this.position + count - this.buffer.length;
        if (extra > 0) {
            byte[] grown = new byte[Math.max(this.buffer.length * 2, this.buffer.length + extra)];
            System.arraycopy(this.buffer, 0, grown, 0, this.length);
            this.buffer = grown;
        }
    }

    /** Writes count bytes of data at the cursor, with no length prefix. */
    public void append(byte[] data, int offset, int count) {
        ensureCapacity(count);
        System.arraycopy(data, offset, this.buffer, this.position, count);
        this.position += count;
        this.length = Math.max(this.length, this.position);
    }

    public void writeRaw(byte[] data) { append(data, 0, data.length); }

    public void write(byte[] data) { writeRaw(data); }

    public void writeByte(byte value) {
        append(new byte[] { value }, 0, 1);
    }

    public void writeByte(int value) { writeByte((byte) value); }

    private void writeNumber(long value, int count) {
        ensureCapacity(count);
        this.codec.writeCounter(value, this.buffer, this.position, count);
        this.position += count;
        this.length = Math.max(this.length, this.position);
    }

    public void writeShort(int value) { writeNumber(value, 2); }

    public void writeInt(int value) { writeNumber(value, 4); }

    public void writeLong(long value) { writeNumber(value, 8); }

    /** Writes a 32-bit number at index, leaving the cursor where it is. */
    public void putUint32(int index, long value) {
        this.codec.writeCounter(value, this.buffer, index, 4);
    }

    /** Writes count bytes of data after their 32-bit length. */
    public void writeBlob(byte[] data, int offset, int count) {
        writeInt(count);
        append(data, offset, count);
    }

    public void writeBlob(byte[] data) { writeBlob(data, 0, data.length); }

    public void writeBytes(byte[] data) { writeBlob(data); }

    /** Writes the UTF-8 bytes of the text after their 32-bit length. */
    public void writeString(String value) {
        writeBlob(ByteUtils.toBytes(value));
    }

    /** Writes the bytes of the text in the charset named after their 32-bit length. */
    public void writeString(String value, String charset) {
        writeBlob(ByteUtils.encode(value, charset));
    }

    /** Writes the UTF-8 bytes of the text and a zero byte. */
    public void writeCString(String value) {
        writeRaw(ByteUtils.toBytes(value));
        writeByte(0);
    }

    // ---------------------------------------------------------------- reading

    /** Fails when fewer than count bytes remain after the cursor. */
    protected void checkAvailable(int count) {
        if (count < 0 || count > this.length - this.position)
            throw new PgpException(0, "Packet too short.");
    }

    /** Reads up to count bytes into data at offset; gives the number read. */
    public int readInto(byte[] data, int offset, int count) {
        count = Math.min(this.length - this.position, count);
        System.arraycopy(this.buffer, this.position, data, offset, count);
        this.position += count;
        return count;
    }

    /** Reads count bytes, with no length prefix. */
    public byte[] readBytes(int count) {
        checkAvailable(count);
        byte[] data = new byte[count];
        readInto(data, 0, count);
        return data;
    }

    public byte[] readRaw(int count) { return readBytes(count); }

    public void skipByte() {
        checkAvailable(1);
        this.position++;
    }

    private long readNumber(int count) {
        checkAvailable(count);
        long value = this.codec.readCounter(this.buffer, this.position, count);
        this.position += count;
        return value;
    }

    public short readShort() { return (short) readNumber(2); }

    public int readInt() { return (int) readNumber(4); }

    public long readLong() { return readNumber(8); }

    /** The 32-bit number at index; the cursor stays. */
    public int readIntAt(int index) {
        return (int) this.codec.readCounter(this.buffer, index, 4);
    }

    /** Reads a byte block after its 32-bit length. */
    public byte[] readBytes() {
        return readBytes(readInt());
    }

    /** Reads a text in UTF-8 after its 32-bit length. */
    public String readString() {
        return ByteUtils.bytesToString(readBytes());
    }

    /** Reads a text in the charset named (UTF8 and the like) after its 32-bit length. */
    public String readString(String charset) {
        byte[] data = readBytes();
        return ByteUtils.decode(data, 0, data.length, charset);
    }

    /** Reads a text up to a zero byte (or the end) and moves past the zero. */
    public String readCString() {
        int end = this.position;
        while (end < this.length && this.buffer[end] != 0)
            end++;
        String result = ByteUtils.bytesToString(this.buffer, this.position, end - this.position);
        this.position = Math.min(end + 1, this.length);
        return result;
    }
}
