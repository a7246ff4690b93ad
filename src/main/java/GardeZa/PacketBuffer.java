package GardeZa;

/**
 * Packet buffer of the TLS records and handshake messages: adds the unsigned 8, 16, 24 and 32 bit
 * fields, reads and writes at a given index, and the position and slice access.
 */
public class PacketBuffer extends PacketBuffer2 {
    /**
     * Constructs an empty buffer.
     */
    PacketBuffer() {
    }

    /**
     * Wraps the array without copying it.
     *
     * @param data byte[]
     */
    PacketBuffer(byte[] data) {
        super(data);
    }

    /**
     * Holds length bytes of the array from offset, copied unless they cover the whole array.
     *
     * @param data   byte[]
     * @param offset int
     * @param length int
     */
    PacketBuffer(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    /**
     * Allocates size bytes of room, none of them valid yet, so writes start at position 0.
     *
     * @param size int
     */
    PacketBuffer(int size) {
        this(new byte[size]);
        length = 0;
    }

    public int size() {
        return getLength();
    }

    public int position() {
        return position;
    }

    public int remaining() {
        return length - position;
    }

    public void rewind() {
        position = 0;
    }

    /**
     * Gets the internal array, which may hold more bytes than size().
     *
     * @return byte[]
     */
    public byte[] getBuffer() {
        return data;
    }

    public byte[] toByteArray() {
        return getData();
    }

    public byte[] toArray() {
        return getData();
    }

    /**
     * Copies the valid bytes from index to the end.
     *
     * @param index int
     * @return byte[]
     */
    public byte[] toByteArrayFrom(int index) {
        return ByteUtil2.copyRange(data, index, length - index);
    }

    public byte[] slice(int index, int count) {
        return ByteUtil2.copyRange(data, index, count);
    }

    public byte getByteAt(int index) {
        return data[index];
    }

    public int getUInt16At(int index) {
        return (int) codec.readAt(data, index, 2);
    }

    public int getUInt24At(int index) {
        return (int) codec.readAt(data, index, 3);
    }

    public void setUInt16At(int index, long value) {
        codec.writeAt(value, data, index, 2);
    }

    public void setUInt24At(int index, int value) {
        codec.writeAt(value, data, index, 3);
    }

    public void writeBytes(byte[] data, int offset, int length) {
        writeRange(data, offset, length);
    }

    public void writeUInt8(int value) {
        writeByteInt(value);
    }

    public void writeUInt16(int value) {
        writeLong(value, 2);
    }

    public void writeShort(short value) {
        writeLong(value, 2);
    }

    public void writeUInt24(int value) {
        writeLong(value, 3);
    }

    public void writeInt32(int value) {
        writeInt(value);
    }

    public void writeUInt32(long value) {
        writeLong(value, 4);
    }

    public void writeLong(long value) {
        writeLong(value, 8);
    }

    /**
     * Writes count random bytes, as the random of a hello message.
     *
     * @param count int
     */
    public void writeRandom(int count) {
        writeBytes(CryptoUtils3.randomBytes(count));
    }

    public byte readByte() {
        checkAvailable(1);
        return data[position++];
    }

    public short readShort() {
        return (short) readLong(2);
    }

    public int readUInt24() {
        return (int) readLong(3);
    }

    public int readInt32() {
        return readInt();
    }

    public byte[] readBytes(int count) {
        return readByteArray(count);
    }
}
