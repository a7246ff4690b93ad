/*
 * Growable byte buffer for building and parsing packets. A single position cursor serves both
 * writing and reading, so call rewind or setPosition before reading back what was written. length
 * marks the end of valid data: the size of loaded data or the furthest byte written. Multi-byte
 * numbers go through the DefaultIntCodec from createCodec; writes grow the array as needed, and
 * reads throw DriverException "Packet too short." when data runs out.
 */
package LanneTro;

public class PacketBuffer {
  protected byte[] data;
  protected int length;
  protected DefaultIntCodec codec;
  protected int position;
  PacketBuffer() {
    this.data = SecurityProviderBase.EMPTY_BYTES;
    length  = 0;
    codec   = null;
    position = 0;
    // createCodec runs inside the constructor, so a subclass override executes before that
    // subclass's own field initializers.
    codec = createCodec();
  }
  PacketBuffer(byte[] buf, int offset, int len) {
    this();
    loadData(buf, offset, len);
  }
  PacketBuffer(byte[] buf) {
    this(buf, 0, buf.length);
  }
  PacketBuffer(int size) {
    this(new byte[size]);
    // Reserves size bytes but resets length, so the buffer starts empty and writes fill from
    // position 0.
    length = 0;
  }
  protected DefaultIntCodec createCodec() {
    return new DefaultIntCodec();
  }
  /**
   * Adopts the array without copying and takes its whole size as length; position is left as it
   * was.
   */
  public void setData(byte[] data) {
    this.data = data;
    length = this.data.length;
  }
  public void loadData(byte[] buf, int offset, int len) {
    // The whole array is shared with the caller, while a sub-range is copied, so only in the first
    // case do later changes to buf show through.
    if (offset == 0 && len == buf.length) {
      setData(buf);
    } else {
      setData(StringUtil5.copyRange(buf, offset, len));
    }
  }
  public byte getByte(int i) {
    return this.data[i];
  }
  public void putShortAt(int i, long value) {
    codec.encode(value, this.data, i, 2);
  }
  public int getShortAt(int i) {
    // The short cast sign-extends: a stored 0xFFFF reads as -1.
    return (short)codec.decode(this.data, i, 2);
  }
  public void putIntAt(int i, long value) {
    codec.encode(value, this.data, i, 4);
  }
  public void put3ByteAt(int i, int value) {
    codec.encode(value, this.data, i, 3);
  }
  public int get3ByteAt(int i) {
    return (int)codec.decode(this.data, i, 3);
  }
  public byte[] getBytesAt(int i, int len) {
    return StringUtil5.copyRange(this.data, i, len);
  }
  public int getLength() {
    return length;
  }
  public int getPosition() {
    return this.position;
  }
  public void setPosition(int position) {
    this.position = position;
  }
  public void reset() {
    this.data = SecurityProviderBase.EMPTY_BYTES;
    length = 0;
    this.position = 0;
  }
  public void clear() { reset(); }
  /**
   * Decodes length bytes from offset; bytes that are not valid in the charset raise a
   * CharacterCodingException.
   */
  public static String decodeString(byte[] bytes, int offset, int length, java.nio.charset.Charset charset) throws java.io.IOException {
    return charset.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes, offset, length)).toString();
  }
  public void rewind() {
    this.position = 0;
  }
  public int getRemaining() {
    return getLength() - getPosition();
  }
  public byte[] toByteArray() {
    // Returns the internal array itself when it is exactly full, so the caller's changes then
    // reach the buffer.
    if (this.length == this.data.length) {
      return this.data;
    }
    return StringUtil5.copyRange(this.data, 0, this.length);
  }
  public byte[] getBuffer() {
    return this.data;
  }
  public byte[] getBytesFrom(int i) {
    return StringUtil5.copyRange(this.data, i, length - i);
  }
  /**
   * Grows to exactly position + i and copies only bytes before position: with 10 bytes, position 4
   * and i = 8, the new 12-byte array keeps just bytes 0 to 3.
   */
  protected void ensureCapacity(int i) {
    int extra = this.position + i - this.data.length;
    if (extra > 0) {
      byte[] bs = new byte[this.data.length + extra];
      System.arraycopy(this.data, 0, bs, 0, this.position);
      this.data = bs;
    }
  }
  public void writeBytes(byte[] bs) {
    writeBytesRange(bs, 0, bs.length);
  }
  public void writeBytesRange(byte[] bs, int i, int len) {
    ensureCapacity(len);
    System.arraycopy(bs, i, this.data, this.position, len);
    this.position += len;
    length = Math.max(length, this.position);
  }
  /**
   * Writes bytes up to the first zero, then a terminator.
   */
  public void writeCString(String s) {
    byte[] bs = StringUtil5.toBytes(s);
    int i;
    for (i = 0; i < bs.length && bs[i] != 0; ++i) {}
    writeBytesRange(bs, 0, i);
    writeByteValue(0);
  }
  public void writeBoolean(boolean z) {
    writeByte((byte)(z ? 1 : 0));
  }
  public void writeByteValue(int i) {
    writeByte((byte)i);
  }
  public void writeUInt8(int i) { writeByteValue(i); }
  public void writeUInt16(int i) { writeShortValue(i); }
  public void writeByte(byte b) {
    ensureCapacity(1);
    this.data[this.position++] = b;
    length = Math.max(length, this.position);
  }
  public void writeShortValue(int i) {
    writeNumber(i, 2);
  }
  public void writeShort(short s) {
    writeNumber(s, 2);
  }
  public void write3Byte(int i) {
    writeNumber(i, 3);
  }
  public void writeInt(int i) {
    writeNumber(i, 4);
  }
  public void writeUnsignedInt(long l) {
    writeNumber(l, 4);
  }
  public void writeLong(long l) {
    writeNumber(l, 8);
  }
  private void writeNumber(long value, int size) {
    ensureCapacity(size);
    codec.encode(value, this.data, this.position, size);
    this.position += size;
    // Taking the max keeps length from shrinking when earlier bytes are overwritten after
    // setPosition.
    length = Math.max(length, this.position);
  }
  public void writeString(String s) {
    writeLengthPrefixed(StringUtil5.toBytes(s));
  }
  public void writeLengthPrefixed(byte[] bs) {
    writeByteArray(bs, 0, bs.length);
  }
  public void writeByteArray(byte[] bs, int i, int len) {
    // Reserves room for the four-byte length prefix and the body in one step.
    ensureCapacity(len + 4);
    writeInt(len);
    writeBytesRange(bs, i, len);
  }
  public void writePadding(int i) {
    ensureCapacity(i);
    DigestFactory.fillPadding(this.data, this.position, i);
    this.position += i;
    length = Math.max(length, this.position);
  }
  protected void checkAvailable(int i) {
    // Negative counts are rejected as well as counts beyond the remaining data.
    if (i < 0 || i > length - this.position) {
      throw new DriverException(0, "Packet too short.");
    }
  }
  public int readInto(byte[] bs, int i, int len) {
    // Copies fewer than len bytes when less remains, without throwing; the return value tells how
    // many.
    int min = Math.min(length - this.position, len);
    System.arraycopy(this.data, this.position, bs, i, min);
    this.position += min;
    return min;
  }
  public byte[] readBytes(int i) {
    checkAvailable(i);
    byte[] bs = new byte[i];
    readInto(bs, 0, i);
    return bs;
  }
  public byte[] readRemaining() {
    return readBytes(length - this.position);
  }
  /**
   * Reads up to a zero byte; without one before length it throws. The position then moves one
   * past the terminator.
   */
  public String readCString() {
    int i;
    for (i = this.position; i < length && this.data[i] != 0; ++i) {}
    if (i >= length) {
      throw new DriverException(0, "Could not find null terminator for string.");
    }
    String s = StringUtil5.decodeString(this.data, this.position, i - this.position);
    this.position = i+1;
    return s;
  }
  public boolean readBoolean() {
    return readByte() != 0;
  }
  public byte readByte() {
    checkAvailable(1);
    return this.data[this.position++];
  }
  public long readNumber(int i) {
    checkAvailable(i);
    long value = codec.decode(this.data, this.position, i);
    this.position += i;
    return value;
  }
  public short readShort() {
    return (short)readNumber(2);
  }
  public int read3Byte() {
    return (int)readNumber(3);
  }
  public int readInt() {
    return (int)readNumber(4);
  }
  public long readLong() {
    return readNumber(8);
  }
  public String readString() {
    return StringUtil5.bytesToString(readLengthPrefixedBytes());
  }
  public byte[] readLengthPrefixedBytes() {
    // The four-byte prefix gives the count; a negative prefix fails checkAvailable.
    return readBytes(readInt());
  }
  public byte[] readBitArray() {
    // The prefix counts bits, rounded up to whole bytes: 9 bits read 2 bytes, 0 bits read none.
    return readBytes((readInt() + 7) / 8);
  }
}
