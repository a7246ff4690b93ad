/*
 * Models an HTTP/2 SETTINGS frame (frame type 4) with six optional settings. Each field holds
 * NO_VALUE until it is set or parsed. toBytes serializes only the set fields, as a 16-bit
 * identifier plus a 32-bit value each, into the payload and then leaves framing to HttpFrame.
 * parse does the reverse once the base class has split out the payload. The ACK flag is bit 0x01
 * of the frame flags.
 */
package GardeZa;

class ExtendedAttributes2 extends HttpFrame
{
  public static final int FLAG_ACK = 1;
  public static final int SETTINGS_HEADER_TABLE_SIZE = 1;
  public static final int SETTINGS_ENABLE_PUSH = 2;
  public static final int SETTINGS_MAX_CONCURRENT_STREAMS = 3;
  public static final int SETTINGS_INITIAL_WINDOW_SIZE = 4;
  public static final int SETTINGS_MAX_FRAME_SIZE = 5;
  public static final int SETTINGS_MAX_HEADER_LIST_SIZE = 6;
  /**
   * Marks a setting as unset, so a setting whose value is -1 cannot be stored or sent.
   */
  public static final int NO_VALUE = -1;

  private int headerTableSize = NO_VALUE;
  private int enablePush = NO_VALUE;
  private int maxConcurrentStreams = NO_VALUE;
  private int initialWindowSize = NO_VALUE;
  private int maxFrameSize = NO_VALUE;
  private int maxHeaderListSize = NO_VALUE;

  public int getHeaderTableSize() { return this.headerTableSize; }
  public int getEnablePush() { return this.enablePush; }
  public int getMaxConcurrentStreams() { return this.maxConcurrentStreams; }
  public int getInitialWindowSize() { return this.initialWindowSize; }
  public int getMaxFrameSize() { return this.maxFrameSize; }
  public int getMaxHeaderListSize() { return this.maxHeaderListSize; }

  public void setHeaderTableSize(int value) { this.headerTableSize = value; }
  public void setEnablePush(int value) { this.enablePush = value; }
  public void setMaxConcurrentStreams(int value) { this.maxConcurrentStreams = value; }
  public void setInitialWindowSize(int value) { this.initialWindowSize = value; }
  public void setMaxFrameSize(int value) { this.maxFrameSize = value; }
  public void setMaxHeaderListSize(int value) { this.maxHeaderListSize = value; }

  public boolean hasFlag() {
    // True when the ACK bit is set; other flag bits do not matter.
    return (getFlags() & 0x01) == 0x01;
  }

  public void setFlag() {
    // Sets the flag bit for this frame
    setFlags(getFlags() | 0x01);
  }

  @Override
  public byte[] toBytes() {
    PacketBuffer3 aux = new PacketBuffer3();

    // Settings are written in identifier order, 6 bytes each. With only maxFrameSize set to 16384,
    // the payload is 0x0005 followed by 16384 as a 4-byte int.
    if (headerTableSize != NO_VALUE) {
      aux.writeShort(SETTINGS_HEADER_TABLE_SIZE);
      aux.writeInt(headerTableSize);
    }
    if (enablePush != NO_VALUE) {
      aux.writeShort(SETTINGS_ENABLE_PUSH);
      aux.writeInt(enablePush);
    }
    if (maxConcurrentStreams != NO_VALUE) {
      aux.writeShort(SETTINGS_MAX_CONCURRENT_STREAMS);
      aux.writeInt(maxConcurrentStreams);
    }
    if (initialWindowSize != NO_VALUE) {
      aux.writeShort(SETTINGS_INITIAL_WINDOW_SIZE);
      aux.writeInt(initialWindowSize);
    }
    if (maxFrameSize != NO_VALUE) {
      aux.writeShort(SETTINGS_MAX_FRAME_SIZE);
      aux.writeInt(maxFrameSize);
    }
    if (maxHeaderListSize != NO_VALUE) {
      aux.writeShort(SETTINGS_MAX_HEADER_LIST_SIZE);
      aux.writeInt(maxHeaderListSize);
    }

    // Type and payload must be set before super.toBytes() builds the frame from them.
    setType(4);
    setPayload(aux.toArray());

    return super.toBytes();
  }

  @Override
  public void parse(byte[] data) {
    // The base parse must run first so that getPayload returns this frame's payload.
    super.parse(data);

    PacketBuffer3 pm = new PacketBuffer3(getPayload());
    // A setting absent from the payload keeps its current value, so reusing an instance mixes old
    // and new settings.
    while (pm.remaining() > 0)
    {
      switch (pm.readShort())
      {
        case SETTINGS_HEADER_TABLE_SIZE: headerTableSize = pm.readInt(); break;
        case SETTINGS_ENABLE_PUSH: enablePush = pm.readInt(); break;
        case SETTINGS_MAX_CONCURRENT_STREAMS: maxConcurrentStreams = pm.readInt(); break;
        case SETTINGS_INITIAL_WINDOW_SIZE: initialWindowSize = pm.readInt(); break;
        case SETTINGS_MAX_FRAME_SIZE: maxFrameSize = pm.readInt(); break;
        case SETTINGS_MAX_HEADER_LIST_SIZE: maxHeaderListSize = pm.readInt(); break;
        // An unknown identifier still has its 4-byte value consumed, which keeps the next pair
        // aligned.
        default:
          // Ignore unknown
          pm.readInt();
      }
    }
  }

}
