package LanneTro;

import java.security.SecureRandom;

/**
 * Growable buffer of wire data (TLS records, SSH packets and key blobs) with one cursor shared
 * by reads and writes; length counts the valid bytes. Numbers go through the accessor that
 * createAccessor gives, most significant byte first. readBytes() and readString() read an SSH
 * string, a 32-bit length and its bytes; writeBytes writes raw bytes.
 */
class SshBuffer
{
    private static final SecureRandom RANDOM = new SecureRandom();

    protected byte[] data = new byte[0];
    protected int length = 0;
    protected int position = 0;
    protected MemoryAccessor accessor;

    SshBuffer()
    {
        this.accessor = createAccessor();
    }

    SshBuffer(byte[] data)
    {
        this();
        setData(data, 0, data.length);
    }

    /**
     * Reserves room for size bytes; the buffer starts empty.
     */
    SshBuffer(int size)
    {
        this();
        this.data = new byte[size];
    }

    protected MemoryAccessor createAccessor()
    {
        return new ArrayMemoryAccessor();
    }

    /**
     * Takes len bytes of data from off as the content; the whole array is kept as it is, any
     * other range is copied.
     */
    public void setData(byte[] data, int off, int len)
    {
        this.data = (off == 0 && len == data.length) ? data : ByteUtils.copyRange(data, off, len);
        this.length = len;
    }

    public void load(byte[] data, int off, int len) { setData(data, off, len); }

    public void reset()
    {
        this.data = new byte[0];
        this.length = 0;
        this.position = 0;
    }

    public void rewind()
    {
        this.position = 0;
    }

    public int length()
    {
        return this.length;
    }

    public int position()
    {
        return this.position;
    }

    public int getPosition() { return position(); }

    public int remaining()
    {
        return this.length - this.position;
    }

    public int available() { return remaining(); }

    /** The content, as toByteArray gives it: callers take the whole array as the valid bytes. */
    public byte[] array()
    {
        return toByteArray();
    }

    /** The content, as the backing array itself when it is fully used, otherwise as a copy. */
    public byte[] toByteArray()
    {
        return this.length == this.data.length ? this.data : ByteUtils.copyRange(this.data, 0, this.length);
    }

    public byte[] getBytes() { return toByteArray(); }

    public byte[] toBytes() { return toByteArray(); }

    public byte byteAt(int index)
    {
        return this.data[index];
    }

    public int uint16At(int index)
    {
        return (int) this.accessor.readLongFrom(this.data, index, 2);
    }

    public int uint24At(int index)
    {
        return (int) this.accessor.readLongFrom(this.data, index, 3);
    }

    /** A copy of count bytes from offset. */
    public byte[] copyRange(int offset, int count)
    {
        return ByteUtils.copyRange(this.data, offset, count);
    }

    /** A copy of the bytes from offset to the end of the content. */
    public byte[] copyFrom(int offset)
    {
        return copyRange(offset, this.length - offset);
    }

    // ---------------------------------------------------------------- writing

    protected void ensureCapacity(int count)
    {
        int needed = this.position + count;
        if (needed > this.data.length)
        {
            byte[] grown = new byte[Math.max(needed, this.data.length * 2)];
            System.arraycopy(this.data, 0, grown, 0, this.length);
            this.data = grown;
        }
    }

    /** Writes count bytes of data from off at the cursor. */
    public void writeBytes(byte[] bytes, int off, int count)
    {
        ensureCapacity(count);
        System.arraycopy(bytes, off, this.data, this.position, count);
        this.position += count;
        this.length = Math.max(this.length, this.position);
    }

    public void writeBytes(byte[] bytes) { writeBytes(bytes, 0, bytes.length); }

    public void writeRange(byte[] bytes, int off, int count) { writeBytes(bytes, off, count); }

    private void writeNumber(long value, int count)
    {
        ensureCapacity(count);
        this.accessor.copyToMemory(value, this.data, this.position, count);
        this.position += count;
        this.length = Math.max(this.length, this.position);
    }

    public void writeByte(byte value) { writeNumber(value & 0xff, 1); }

    public void writeByte(int value) { writeNumber(value & 0xff, 1); }

    public void writeUint8(int value) { writeByte(value); }

    public void putByte(int value) { writeByte(value); }

    public void putByte(byte value) { writeByte(value); }

    public void writeUint16(int value) { writeNumber(value & 0xffff, 2); }

    public void writeUint16(short value) { writeUint16(value & 0xffff); }

    public void writeShort(short value) { writeUint16(value); }

    /** The 16-bit length ahead of a TLS vector. */
    public void writeLength(int value) { writeUint16(value); }

    public void writeUint24(int value) { writeNumber(value & 0xffffff, 3); }

    public void writeInt(int value) { writeNumber(value & 0xffffffffL, 4); }

    public void putInt(int value) { writeInt(value); }

    public void writeUint32(long value) { writeNumber(value & 0xffffffffL, 4); }

    public void writeUint64(long value) { writeNumber(value, 8); }

    /** Writes count random bytes. */
    public void writeRandom(int count)
    {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        writeBytes(bytes);
    }

    /** Writes an SSH string: a 32-bit length, then the UTF-8 bytes. */
    public void writeString(String value)
    {
        byte[] bytes = ByteUtils.toBytes(value);
        writeInt(bytes.length);
        writeBytes(bytes);
    }

    /** Writes an SSH mpint from the two's complement bytes of a number, as BigInteger gives them. */
    public void writeMpint(byte[] value)
    {
        writeInt(value.length);
        writeBytes(value);
    }

    public void writeBlob(byte[] value) { writeMpint(value); }

    /** Puts a 16-bit value at index, leaving the cursor where it is. */
    public void patchLength(int index, long value)
    {
        this.accessor.copyToMemory(value & 0xffff, this.data, index, 2);
    }

    // ---------------------------------------------------------------- reading

    protected void checkAvailable(int count)
    {
        if (count < 0 || count > this.length - this.position)
            throw new ServiceException("Packet too short.");
    }

    private long readNumber(int count)
    {
        checkAvailable(count);
        long value = this.accessor.readLongFrom(this.data, this.position, count);
        this.position += count;
        return value;
    }

    public byte readByte()
    {
        return (byte) readNumber(1);
    }

    public byte getByte() { return readByte(); }

    public short readUint16()
    {
        return (short) readNumber(2);
    }

    public int readUint24()
    {
        return (int) readNumber(3);
    }

    public int readInt()
    {
        return (int) readNumber(4);
    }

    public int getInt() { return readInt(); }

    public int readUint32() { return readInt(); }

    /** Reads count bytes, with no length prefix. */
    public byte[] readBytes(int count)
    {
        checkAvailable(count);
        byte[] bytes = ByteUtils.copyRange(this.data, this.position, count);
        this.position += count;
        return bytes;
    }

    /** Reads as many bytes as the unsigned 16-bit count gives. */
    public byte[] readBytes(short count) { return readBytes(count & 0xffff); }

    /** Reads as many bytes as the unsigned 8-bit count gives. */
    public byte[] readBytes(byte count) { return readBytes(count & 0xff); }

    public byte[] readRaw(int count) { return readBytes(count); }

    public byte[] readRemaining() { return readBytes(remaining()); }

    /** Reads an SSH string: a 32-bit length, then that many bytes. */
    public byte[] readBytes()
    {
        return readBytes(readInt());
    }

    public byte[] readBlob() { return readBytes(); }

    public String readString()
    {
        return ByteUtils.bytesToString(readBytes());
    }

    /** Reads a text up to a zero byte (or the end) and moves past the zero. */
    public String readCString()
    {
        int end = this.position;
        while (end < this.length && this.data[end] != 0)
            end++;
        String result = ByteUtils.bytesToString(this.data, this.position, end - this.position);
        this.position = Math.min(end + 1, this.length);
        return result;
    }

    /**
     * Takes len bytes of data from off as the content, as setData does.
     */
    SshBuffer(byte[] data, int off, int len)
    {
        this();
        setData(data, off, len);
    }

    /** Writes a 24-bit number at index, most significant byte first; cursor and length stay. */
    public void setUint24At(int index, int value)
    {
        this.accessor.copyToMemory(value & 0xffffff, this.data, index, 3);
    }
}
