/*
 * Builds and reads a type-0 frame whose body is an optional one-byte pad length, the payload, then
 * that many zero bytes; flag 0x8 tells parse whether the pad-length byte is present.
 */
package GardeZa;

class PaddedDataFrame2
    extends HttpFrame {

  public static final int FLAG_PADDED = 0x8;
  public static final int FLAG_PRIORITY = 0x8;
  
  private int padLength = 0;
  private byte[] payload = null;
  
  public PaddedDataFrame2() {
  }

  public void setPadLength(int padLength) {
    this.padLength = padLength;
  }
  
  public void setPayload(byte[] payload) {
    this.payload = payload;
  }
  
  public void setPayloadRange(byte[] buffer, int offset, int length) {
    payload = new byte[length];
    System.arraycopy(buffer, offset, payload, 0, length);
  }
  
  public int getPadLength() {
    return padLength;
  }
  
  public byte[] getPayload() {
    return payload;
  }

  public boolean isPadded() {
    return (getFlags() & FLAG_PADDED) == FLAG_PADDED;
  }
  
  public void markPadded() {
    setFlags(getFlags() | FLAG_PADDED);
  }
  
  @Override
  public byte[] toBytes() {
    AbstractByteBuffer buffer = new AbstractByteBuffer();
    
    // The length byte and the padded flag are added only when padLength is positive; the cast
    // keeps the low eight bits, so only 0 to 255 round-trip.
    if (padLength > 0) {
      buffer.writeByte((byte)padLength);
      // The pad marker written here is FLAG_PADDED, and parse reads the same flag, so both sides
      // agree.
      setFlags(getFlags() | FLAG_PADDED);
    }
    
    buffer.write(payload);
    
    if (padLength > 0) {
      byte[] padBytes = new byte[padLength];
      buffer.write(padBytes);
    }

    // The body must be stored with setData before super.toBytes serialises the whole frame.
    setType(0);
    setData(buffer.toByteArray());
    
    return super.toBytes();
  }
  
  @Override
  public void parse(byte[] data) {
    super.parse(data);
    
    AbstractByteBuffer buffer = new AbstractByteBuffer(getData());
    int dataSize = getDataLength();
    
    if ((getFlags() & FLAG_PADDED) == FLAG_PADDED) {
      // Masking with 0xFF reads the pad length as 0 to 255 rather than a negative byte.
      padLength = buffer.readByte() & 0xFF;
    
      // Rejects a frame whose padding is not smaller than the data size.
      if (getPadLength() >= dataSize) {
        throw new ErrorUtil(1, "PROTOCOL_ERROR: Receive Data Frame with PadLength " + getPadLength() + " more than dataLen " + dataSize + ".");
      }
      // Worked example: dataSize 10 with pad length 3 leaves 10 - 1 - 3 = 6 payload bytes, the 1
      // being the length byte itself; pad length 9 leaves 0.
      dataSize = dataSize - 1;
      dataSize = dataSize - padLength;
    }
    
    payload = buffer.readBytes(dataSize);
  }
}
