package GardeZa;

import java.util.Vector;

/**
 * OpenPGP packet lengths in the new format (RFC 4880, 4.2.2), and the base of the packets and
 * subpackets: it keeps the body bytes, parses them lazily into the fields of a subclass
 * (readBody) and encodes the fields again after a change (writeBody).
 */
class BaseAttribute {

  protected static final byte[] emptyBytes = new byte[0];

  /** The text that toString builds; subclasses append their fields to it. */
  protected ByteBuffer2 description = new ByteBuffer2();
  protected ByteBuffer2 text = description, output = description, textBuffer = description, dump = description, info = description;

  // Body state: nothing pending, fields changed (body to encode), body set (fields to parse).
  private static final int CLEAN = 0;
  private static final int MODIFIED = 1;
  private static final int LOADED = 2;

  private boolean newFormat = true;
  private int tag = 0;
  private boolean subpacket = false;
  private boolean critical = false;
  private ByteBuffer2 body = new ByteBuffer2();
  private int state = CLEAN;

  /** Read position in the body while parsing. */
  protected int offset = 0;

  /** Sets the packet tag; the body is encoded from the fields. */
  public void setPacketTag(int value) {
    tag = value;
    state = MODIFIED;
  }

  public void setTag(int value) { setPacketTag(value); }
  public void setType(int value) { setPacketTag(value); }

  /** Makes this a subpacket of the given type. */
  public void initialize(int type, boolean critical) {
    this.critical = critical;
    this.subpacket = true;
    setPacketTag(type);
  }

  public int getTag() { return tag; }
  public boolean isNewFormat() { return newFormat; }

  /** A packet holds its whole body; streamed packets, which buffer their data, override this. */
  public boolean isBuffered() { return false; }
  public void setNewFormat(boolean value) { newFormat = value; }

  /** The body bytes, encoded first when a field has changed. */
  public byte[] getBody() {
    if (state == MODIFIED) {
      body.clear();
      writeBody(body);
      state = CLEAN;
    }
    return body.getBytes();
  }

  public int bodyLength() {
    getBody();
    return body.length();
  }

  /** Sets the body bytes; the fields are parsed from them when first read. */
  public void setBody(byte[] value, int length) {
    body.setBytes(value, length);
    state = LOADED;
  }

  /** Empties the body: nothing to parse and nothing to encode. */
  public void reset() {
    body.clear();
    state = CLEAN;
    offset = 0;
  }

  public void setRange(byte[] value, int length) { setBody(value, length); }
  public byte[] getStart() { return getBody(); }
  public int getEnd() { return bodyLength(); }

  protected void readBody() throws CodedException2 {
  }

  protected void writeBody(ByteBuffer2 buffer) throws CodedException2 {
  }

  /** Parses the body into the fields when it was set and not parsed yet. */
  protected void ensureParsed() {
    if (state == LOADED) {
      offset = 0;
      readBody();
      state = CLEAN;
    }
  }

  protected void markModified() {
    body.clear();
    state = MODIFIED;
  }

  protected void ensureDecoded() { ensureParsed(); }

  protected void object_Changed() { markModified(); }

  protected boolean isModified() { return state == MODIFIED; }

  // Reading the body

  protected void checkAvailable(int size) throws CodedException2 {
    if (offset + size > body.length())
      throw new CodedException2(105, ArmorUtil.errorMessage(105));
  }

  /** Reads an unsigned number of 1 to 4 bytes, high byte first. */
  protected int readNumber(int length) throws CodedException2 {
    if (length < 1 || length > 4)
      throw new CodedException2(105, ArmorUtil.errorMessage(105));
    checkAvailable(length);
    int value = 0;
    for (int i = 0; i < length; i++)
      value = (value << 8) | (body.byteAt(offset + i) & 0xFF);
    offset += length;
    return value;
  }

  protected int readInt(int length) throws CodedException2 { return readNumber(length); }
  protected int readValue(int length) throws CodedException2 { return readNumber(length); }
  protected int readInteger(int length) throws CodedException2 { return readNumber(length); }

  /** Reads a time of 4 bytes, in seconds, as milliseconds. */
  protected long readTime() throws CodedException2 {
    return (readNumber(4) & 0xFFFFFFFFL) * 1000;
  }

  /** Reads a multiprecision integer and appends its bytes without leading zero bytes. */
  protected void readMpi(ByteBuffer2 buffer) throws CodedException2 {
    int bits = readNumber(2);
    int count = (bits + 7) / 8;
    checkAvailable(count);
    int start = offset;
    int end = offset + count;
    while (start < end && body.byteAt(start) == 0)
      start++;
    buffer.append(body.bytesFrom(start), end - start);
    offset = end;
  }

  /** Appends length bytes of the body, or the rest of it for a negative length. */
  protected void readBytes(ByteBuffer2 buffer, int length) throws CodedException2 {
    if (length < 0)
      length = body.length() - offset;
    checkAvailable(length);
    buffer.append(body.bytesFrom(offset), length);
    offset += length;
  }

  /** Appends the 8 bytes of a key id. */
  protected void readKeyId(ByteBuffer2 buffer) throws CodedException2 { readBytes(buffer, 8); }

  protected void readBuffer(ByteBuffer2 buffer) throws CodedException2 { readKeyId(buffer); }

  protected void readS2k(S2kSpecifier s2k) throws CodedException2 {
    checkAvailable(2);
    offset += s2k.parse(body.getBytes(), offset);
  }

  // Writing the body

  /** Appends an unsigned number of 1 to 4 bytes, high byte first. */
  protected static void writeNumber(ByteBuffer2 buffer, int value, int length) throws CodedException2 {
    if (length < 1 || length > 4)
      throw new CodedException2(106, ArmorUtil.errorMessage(106));
    ArmorUtil.appendInt(buffer, value, length);
  }

  protected static void writeInt(ByteBuffer2 buffer, int value, int length) throws CodedException2 { writeNumber(buffer, value, length); }
  protected static void writeValue(ByteBuffer2 buffer, int value, int length) throws CodedException2 { writeNumber(buffer, value, length); }
  protected static void writeInteger(ByteBuffer2 buffer, int value, int length) throws CodedException2 { writeNumber(buffer, value, length); }

  /** Appends a time in milliseconds as 4 bytes of seconds. */
  protected static void writeTime(ByteBuffer2 buffer, long value) throws CodedException2 {
    writeNumber(buffer, (int) (value / 1000), 4);
  }

  /** Appends a multiprecision integer: its bit count in 2 bytes, then its bytes from the first non-zero one. */
  protected static void writeMpi(ByteBuffer2 buffer, byte[] mpi, int length) throws CodedException2 {
    if (mpi == null)
      throw new CodedException2(106, ArmorUtil.errorMessage(106));
    int start = 0;
    while (start < length && mpi[start] == 0)
      start++;
    int bits = (length - start) * 8;
    if (start < length)
      bits -= Integer.numberOfLeadingZeros(mpi[start] & 0xFF) - 24;
    writeNumber(buffer, bits, 2);
    byte[] rest = new byte[length - start];
    System.arraycopy(mpi, start, rest, 0, rest.length);
    buffer.append(rest, rest.length);
  }

  protected static void writeBytes(ByteBuffer2 buffer, byte[] value, int length) throws CodedException2 {
    if (value == null)
      throw new CodedException2(106, ArmorUtil.errorMessage(106));
    buffer.append(value, length);
  }

  protected static void writeS2k(ByteBuffer2 buffer, S2kSpecifier s2k) throws CodedException2 {
    if (s2k == null)
      throw new CodedException2(106, ArmorUtil.errorMessage(106));
    s2k.write(buffer);
  }

  /** Appends one line per packet of the list: its full text when detailed, else its header. */
  public static void writePackets(ByteBuffer2 buffer, Vector list, boolean detailed) {
    for (int i = 0; list != null && i < list.size(); i++) {
      BaseAttribute packet = (BaseAttribute) list.get(i);
      buffer.append(detailed ? packet.toString() : packet.describe());
      buffer.append("\r\n");
    }
  }

  /** Subclasses append their fields to the description that this starts. */
  @Override
  public String toString() {
    return describe();
  }

  /** Starts the description: tag or subpacket type, its name and the body length. */
  public String describe() {
    int length = bodyLength();
    description.clear();
    description.append(subpacket ? "subpacket type:\t" : "packet tag:\t");
    description.append(tag);
    description.append(",\t");
    if (subpacket) {
      description.append("critical:\t");
      description.append(critical ? "True" : "False");
      description.append(",\t");
    }
    description.append(subpacket ? ArmorUtil.subpacketTypeName(tag) : ArmorUtil.packetTagName(tag));
    description.append(",\tlen: ");
    description.append(length);
    return description.getText();
  }

  /**
   * Appends the length of a packet body. A partial length, for a body sent in chunks, must be a
   * power of two from 1 to 2^30 and takes one byte: 224 plus its exponent (131072 gives 241).
   * Otherwise the length takes one byte below 192, two bytes below 8384, and else 255 followed
   * by four bytes, high byte first.
   */
  public static void writeLength(ByteBuffer2 out, int length, boolean partial) {
    if (partial) {
      out.append((byte) (224 + Integer.numberOfTrailingZeros(length)));
    } else if (length < 192) {
      out.append((byte) length);
    } else if (length < 8384) {
      out.append((byte) (((length - 192) >> 8) + 192));
      out.append((byte) (length - 192));
    } else {
      out.append((byte) 255);
      out.append((byte) (length >>> 24));
      out.append((byte) (length >>> 16));
      out.append((byte) (length >>> 8));
      out.append((byte) length);
    }
  }

  /**
   * Reads a packet length from its length bytes. With isLengthByte set, returns instead how many
   * length bytes follow the first one. New format: a partial length (224 to 254) is 2 to the power
   * of its low 5 bits, 192 to 223 starts a two-byte length, 255 precedes four bytes, and lower
   * values are the length itself. Old format: the low 2 bits of the first byte give 1, 2 or 4
   * length bytes after it; length type 3 (indeterminate) gives -1.
   */
  public static int decodeLength(byte[] buffer, boolean newFormat, boolean isLengthByte) {
    int first = buffer[0] & 0xFF;
    if (newFormat) {
      if (isPartialLength(buffer[0]))
        return isLengthByte ? 0 : (1 << (first & 0x1F));
      if (first >= 192 && first <= 223)
        return isLengthByte ? 1 : ((first - 192) << 8) + (buffer[1] & 0xFF) + 192;
      if (first == 255)
        return isLengthByte ? 4 : readBigEndian(buffer, 1, 4);
      return isLengthByte ? 0 : first;
    }
    int lengthType = first & 0x3;
    if (lengthType < 3) {
      int size = lengthType == 2 ? 4 : lengthType + 1;
      return isLengthByte ? size : readBigEndian(buffer, 1, size);
    }
    return -1;
  }

  public static int parseLength(byte[] buffer, boolean newFormat, boolean isLengthByte) { return decodeLength(buffer, newFormat, isLengthByte); }

  private static int readBigEndian(byte[] buffer, int offset, int size) {
    int value = 0;
    for (int i = 0; i < size; i++)
      value = (value << 8) | (buffer[offset + i] & 0xFF);
    return value;
  }

  /**
   * True when the first length byte is a partial body length (224 to 254).
   */
  public static boolean isPartialLength(byte first) {
    int b = first & 0xFF;
    return b >= 224 && b < 255;
  }
}
