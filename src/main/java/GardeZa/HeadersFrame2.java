/*
 * Builds and parses HTTP/2 HEADERS frames with HPACK header compression. toBytes lays out an
 * optional pad-length byte, optional priority fields, the encoded header block and zero padding,
 * sets frame type 1, and delegates to HttpFrame. parse reverses this and decodes the block into
 * HeaderField objects. Both directions use the StaticHeaderTable held by ConnectionSettings2, and
 * decoding adds entries to it, so blocks must be decoded in arrival order.
 */
package GardeZa;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

class HeadersFrame2 extends HttpFrame {
  public static final int FLAG_END_STREAM = 1;
  public static final int FLAG_END_HEADERS = 4;
  public static final int FLAG_PADDED = 8;
  public static final int FLAG_PRIORITY = 32;

  public static final int FLAG_INDEXED = 128;// bin: 10000000
  public static final int FLAG_INDEXED_MASK = 128;// bin: 10000000
  public static final int FLAG_LITERAL_INDEXED = 64;// bin: 01000000
  public static final int FLAG_NEVER_INDEXED = 16;// bin: 00010000
  public static final int MASK_HIGH_NIBBLE = 240;// bin: 11110000

  public static final int NO_FLAGS = 0;

  private static final String[] hopByHopHeaders = {"connection", "keep-alive",
      "proxy-connection", "te", "transfer-encoding", "upgrade"};

  private boolean endStream = true;
  private int padLength = 0;
  private int weight = 0;
  private int streamDependency = 0;
  /**
   * parse replaces this Vector with the decoded list, and getHeaders returns the Vector itself.
   */
  private Vector headers = new Vector();

  private ConnectionSettings2 settings = null;

  public void setEndStream(boolean endStream) {
    this.endStream = endStream;
  }

  public void setPadLength(int padLength) {
    this.padLength = padLength;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }

  public void setStreamDependency(int streamDependency) {
    this.streamDependency = streamDependency;
  }

  public boolean isEndStream() {
    return endStream;
  }

  public int getPadLength() {
    return padLength;
  }

  public int getWeight() {
    return weight;
  }

  public int getStreamDependency() {
    return streamDependency;
  }

  public Vector getHeaders() {
    return headers;
  }

  public boolean hasEndStreamFlag() {
    return (getFlags() & 1) == 1;
  }

  public boolean hasEndHeadersFlag() {
    return (getFlags() & 4) == 4;
  }

  public boolean hasPriorityFlag() {
    return (getFlags() & 32) == 32;
  }

  public void setEndStreamFlag() {
    setFlags(getFlags() | 1);
  }

  public void setEndHeadersFlag() {
    setFlags(getFlags() | 4);
  }

  public void setPriorityFlag() {
    setFlags(getFlags() | 32);
  }

  public HeadersFrame2(ConnectionSettings2 settings) {
    this.settings = settings;
  }

  public static boolean isHopByHopHeader(String header) {
    for (int i = 0; i < hopByHopHeaders.length; i++) {
      if (header.equalsIgnoreCase(hopByHopHeaders[i]))
        return true;
    }

    return false;
  }

  @Override
  public byte[] toBytes() {
    PacketBuffer3 buf = new PacketBuffer3();

    // A positive padLength adds a leading length byte and sets PADDED, and the same number of zero
    // bytes is appended after the header block.
    if (padLength > 0) {
      buf.writeByteValue(padLength);
      setFlags(getFlags() | HeadersFrame2.FLAG_PADDED);
    }

    // The priority fields are written only if setPriorityFlag was called before toBytes; setting
    // the weight or dependency alone does not add them.
    if (hasPriorityFlag()) {
      buf.writeInt(streamDependency);
      buf.writeByteValue(weight);
    }

    // The header list and table come from the connection settings, not from the headers field.
    buf.writeBytes(encodeHeaders(endStream, this.settings.headerList,
        this.settings.headerTable));

    if (padLength > 0)
      buf.writeBytes(new byte[padLength]);

    // frame type 1 is HEADERS
    setType(1);
    setPayload(buf.toByteArray());

    return super.toBytes();
  }

  @Override
  public void parse(byte[] data) {
    super.parse(data);

    PacketBuffer3 buf = new PacketBuffer3(this.getPayload());

    if ((getFlags() & HeadersFrame2.FLAG_PADDED) == HeadersFrame2.FLAG_PADDED) {
      padLength = buf.readByte() & 255;
      // A pad length that reaches the frame's data length leaves no room for a header block and is
      // rejected as PROTOCOL_ERROR.
      if (padLength >= getDataLength())
        throw new ErrorUtil(1, "PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
    }

    if (hasPriorityFlag()) {
      streamDependency = buf.readInt();
      weight = buf.readByte();
    }

    byte[] rem = buf.readRemainingBytes();
    // Padding sits at the end of the remaining bytes, so decoding stops padLength bytes early:
    // with padding 3 and 20 remaining bytes, only the first 17 are decoded.
    headers =
        decodeHeaders(rem, 0, rem.length - padLength,
            settings.headerTable);
  }

  /**
   * Writes value as an HPACK integer with an N-bit prefix. Values below 2^N-1 fit in one byte.
   * Otherwise the prefix byte holds 2^N-1 and the remainder follows in 7-bit groups, low group
   * first, with bit 128 set on every group but the last. For 1337 with prefix 5: byte 31,
   * remainder 1306, byte 1306%128+128=154, then 10, giving 31, 154, 10.
   */
  public static byte[] encodeInteger(int value, int prefixLen) {
    ByteArrayOutputStream header = new ByteArrayOutputStream();

    int MAX_BYTE_VALUE = 255;
    int threshold = (1 << prefixLen) - 1;
    // The test is strictly less than, so a value equal to the threshold takes the long form: 127
    // with prefix 7 becomes 127, 0.
    if (value < threshold) {
      header.write((byte) (value & MAX_BYTE_VALUE));
    } else {
      header.write((byte) (threshold & MAX_BYTE_VALUE));
      value -= threshold;
      while (value >= 128) {
        header.write((byte) ((value % 128 + 128) & MAX_BYTE_VALUE));
        value /= 128;
      }
      header.write((byte) (value & MAX_BYTE_VALUE));
    }

    return header.toByteArray();
  }

  /**
   * Reverses encodeInteger while consuming bytes. The first byte is masked to the prefix, which
   * drops any flag bits, and a full prefix means 7-bit groups follow at shifts 0, 7, 14 and so on
   * until a byte lacks bit 128. Reading 31, 154, 10 with prefix 5 gives 31, then 57, then
   * 57+(10<<7)=1337.
   */
  public static int decodeInteger(PacketBuffer3 data, int prefixLen) {
    int MAX_BYTE_VALUE = 255;
    int maxInPrefix = (1 << prefixLen) - 1;
    int value =
        maxInPrefix & (data.readByte() & MAX_BYTE_VALUE); // cap to highest byte
                                                      // and to max in prefix
    int M = 0;
    if (value < maxInPrefix) {
      return value;
    } else {
      int B;
      do {
        B = data.readByte() & MAX_BYTE_VALUE;
        // M passes 28 only on a sixth continuation byte; that case and any sum above
        // Integer.MAX_VALUE are reported as COMPRESSION_ERROR instead of wrapping.
        if (M > 28)
          throw new ErrorUtil(1, "COMPRESSION_ERROR: Encoded integer exceeds maximum size");
        long next = value + ((long) (B & 127) << M);
        if (next > Integer.MAX_VALUE)
          throw new ErrorUtil(1, "COMPRESSION_ERROR: Encoded integer exceeds maximum size");
        value = (int) next;
        M = M + 7;
      } while ((B & 128) == 128);
    }

    return value;
  }

  /**
   * Names are lowercased, then each header becomes one of three forms. A full name-and-value match
   * is written as an indexed field with a 7-bit index. A name-only match is a 6-bit index with bit
   * 64, followed by the value string. Otherwise a lone 64 byte is followed by the name string and
   * the value string.
   */
  public static byte[] encodeHeaders(boolean useHPACKHuffman, Vector headers,
      StaticHeaderTable staticHeaderTable) {
    PacketBuffer3 headerBuffer = new PacketBuffer3();

    for (int i = 0; i < headers.size(); i++) {
      String key = ((HeaderField) headers.get(i)).getName().toLowerCase();
      String value = ((HeaderField) headers.get(i)).getValue();
      int index = staticHeaderTable.indexOfEntry(new HeaderField(key, value));
      if (index != -1) {
        // Incase header exactly found in static header table
        // Return indexed with 7 digit prefix address
        byte[] indexHeader = encodeInteger(index, 7);
        indexHeader[0] |= FLAG_INDEXED;
        headerBuffer.writeBytes(indexHeader);
      } else {
        index = staticHeaderTable.indexOfName(key);
        if (index != -1) {
          // Incase just header name found in static header table
          // Return header key addressing with inserted header, 6 digit prefix
          // address
          byte[] key_index_encoded = encodeInteger(index, 6);
          key_index_encoded[0] |= FLAG_LITERAL_INDEXED;

          headerBuffer.writeBytes(key_index_encoded);
        } else {
          // Incase key not found in static header table
          // Return header key with inserted header value
          byte tmpByte = (byte) FLAG_LITERAL_INDEXED;
          headerBuffer.writeByte(tmpByte);

          if (useHPACKHuffman) {
            byte[] key_encoded = BitTableCodec.encode(key);
            int key_len = key_encoded.length;
            // A string is a 7-bit-prefix length followed by its data; bit 128 on the first length
            // byte marks Huffman coding, and the length counts the coded bytes.
            byte[] key_len_encoded = encodeInteger(key_len, 7); // encode key
                                                                // using huffman
            key_len_encoded[0] |= 128;
            headerBuffer.writeBytes(key_len_encoded);
            headerBuffer.writeBytesRange(key_encoded, 0, key_len);
          } else {
            int key_len = key.length();
            byte[] key_len_encoded = encodeInteger(key_len, 7);
            headerBuffer.writeBytes(key_len_encoded);
            headerBuffer.writeBytes(TextUtil.toBytes(key));
          }
        }

        if (useHPACKHuffman) {
          byte[] value_encoded = BitTableCodec.encode(value);
          int val_len = value_encoded.length;
          byte[] val_len_encoded = encodeInteger(val_len, 7); // encode val
                                                              // using huffman
          val_len_encoded[0] |= 128;
          headerBuffer.writeBytes(val_len_encoded);
          headerBuffer.writeBytesRange(value_encoded, 0, val_len);
        } else {
          int val_len = value.length();
          byte[] val_len_encoded = encodeInteger(val_len, 7);
          headerBuffer.writeBytes(val_len_encoded);
          headerBuffer.writeBytes(TextUtil.toBytes(value));
        }
      }
    }
    return headerBuffer.toByteArray();
  }

  /**
   * A negative or out-of-range index, or a null entry, becomes COMPRESSION_ERROR rather than an
   * IndexOutOfBoundsException.
   */
  private static HeaderField getTableEntry(StaticHeaderTable staticHeaderTable, int index) {
    HeaderField entry = null;
    if (index >= 0) {
      try {
        entry = staticHeaderTable.getEntry(index);
      } catch (IndexOutOfBoundsException e) {
        entry = null;
      }
    }
    if (entry == null)
      throw new ErrorUtil(1, "COMPRESSION_ERROR: Invalid header table index " + index);
    return entry;
  }

  private static String decodeString(PacketBuffer3 data) {
    // The Huffman bit is peeked before decodeInteger consumes the byte, because that decode masks
    // the bit away.
    boolean is_huffman =
        (data.getByte(data.getPosition()) & 128) == 128 ? true : false;
    int len = decodeInteger(data, 7);
    String output = "";
    if (is_huffman)
      output = BitTableCodec.decode(data.readBytes(len));
    else
      output = TextUtil.fromBytes(data.readBytes(len));
    return output;
  }

  /**
   * Reads representations until the position plus startPos reaches endPos, branching on the
   * leading bits of the first byte. 1 means indexed, 01 means a literal that is added to the
   * table, 001 a size update, 0001 never indexed, and 0000 without indexing. In the literal forms,
   * a first byte equal to the bare pattern (64, 16 or 0) means the name follows as a string; any
   * other value holds a name index in its low 6 or 4 bits.
   */
  public static Vector decodeHeaders(byte[] input, int startPos, int endPos,
      StaticHeaderTable staticHeaderTable) {
    Vector headers = new Vector();
    PacketBuffer3 headerBuffer = new PacketBuffer3(input);

    while ((headerBuffer.getPosition() + startPos) < endPos) {
      int index = 0;
      String key = "";
      String value = "";

      byte tmpByte = headerBuffer.getByte(headerBuffer.getPosition());

      // The order of these tests matters because the masks overlap: 00110000 counts as a size
      // update only because the 001 test runs before the 0001 test.
      if ((tmpByte & 128) == 128) {
        // static table lookup
        index = decodeInteger(headerBuffer, 7);
        HeaderField entry = getTableEntry(staticHeaderTable, index);
        key = entry.getName();
        value = entry.getValue();
      } else if ((tmpByte & 64) == 64) {
        // Literal Header Field with Incremental Indexing
        if (tmpByte != FLAG_LITERAL_INDEXED) {
          index = decodeInteger(headerBuffer, 6);
          key = getTableEntry(staticHeaderTable, index).getName();
        } else {
          headerBuffer.readByte();
          key = decodeString(headerBuffer);
        }

        value = decodeString(headerBuffer);
        staticHeaderTable.addEntry(key, value);
      } else if ((tmpByte & 224) == 32) {
        // Dynamic Table Size Update
        decodeInteger(headerBuffer, 5);
        // The new table size is read and ignored, and continue skips adding a header for this
        // representation.
        continue;
      } else if ((tmpByte & 16) == 16) {
        // Literal Header Field Never Indexed
        if (tmpByte != FLAG_NEVER_INDEXED) {
          index = decodeInteger(headerBuffer, 4);
          key = getTableEntry(staticHeaderTable, index).getName();
        } else {
          headerBuffer.readByte();
          key = decodeString(headerBuffer);
        }

        value = decodeString(headerBuffer);

      } else if ((tmpByte & MASK_HIGH_NIBBLE) == 0) {
        // Literal Header Field without Indexing
        if (tmpByte != NO_FLAGS) {
          index = decodeInteger(headerBuffer, 4);
          key = getTableEntry(staticHeaderTable, index).getName();
        } else {
          headerBuffer.readByte();
          key = decodeString(headerBuffer);
        }

        value = decodeString(headerBuffer);
      }
      headers.add(new HeaderField(key, value));
    }

    return headers;
  }
}
