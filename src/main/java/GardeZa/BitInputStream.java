package GardeZa;

/**
 * Reads bit fields from a byte buffer, pulling in 16 bits at a time.  This implementation
 * always assumes little-endian layout for the 16-bit words.
 */
public class BitInputStream {
  private byte[] buffer;
  private int readPos = 0;
  private int limit = 0;
  private int bitBuffer = 0;
  private int bitCount = 0;
  
  /**
   * Returns the low numBits without consuming them, or -1 when the bytes run out; refills 16 bits
   * at a time, or 8 for the last odd byte.
   */
  public int peekBits(int numBits) {
    if (bitCount<numBits) {
      if (readPos==limit)
        return -1;
      if (readPos==limit-1) { // special case where only one byte remains
        // With one byte left, e.g. 3 bits buffered plus 8 gives 11, a 12-bit peek fails.
        if (bitCount+8 < numBits)
          return -1; // if there isn't enough room we've run out of data
        bitBuffer |= ((buffer[readPos++] & 0xFF) << bitCount);
        bitCount += 8;
      } else {
        bitBuffer |= ((((buffer[readPos++] & 0xFF) | (buffer[readPos++] & 0xFF) << 8)) << bitCount);
        bitCount += 16;
      }
    }
    return bitBuffer & ((1 << numBits)-1);
  }

  /**
   * Callers must peek first; nothing checks that numBits is no more than bitCount.
   */
  public void skipBits(int numBits) {
    bitBuffer >>= numBits;
    bitCount -= numBits;
  }
  
  /**
   * Reads the given number of bits.  Returns -1 if there isn't enough data in the buffer,
   * otherwise returns an int value between 0 and ((2 ^ numBits) - 1).
   */
  public int readBits(int numBits) throws ProtocolException {
    int bits = peekBits(numBits);
    if (bits!=-1)
      skipBits(numBits);
    return bits;
  }
  
  /**
   * Reads the given number of bits.  Returns -1 if there isn't enough data in the buffer,
   * otherwise returns an int value between 0 and ((2 ^ numBits) - 1).
   */
  public int tryReadBits(int numBits) {
    int bits = peekBits(numBits);
    if (bits!=-1)
      skipBits(numBits);
    return bits;
  }

  public int getBitCount() {
    return bitCount;
  }

  /**
   * Returns the number of full bytes available without needed to read more bytes.
   */
  public int getAvailableBytes() {
    // Unread buffer bytes plus whole buffered bytes, e.g. 4 left plus 13 bits gives 5.
    return (((limit-readPos) + (bitCount >> 3)));
  }
  
  /**
   * Resets the bit collection to be aligned with byte boundaries.
   */
  public void alignToByte() {
    bitBuffer >>= (bitCount & 7);
    // Clears the low 3 bits, e.g. 13 becomes 8, matching the shift above.
    bitCount &= 0xFFF8;
  }

  public boolean isEmpty() {
    return (readPos == limit); // ignore leftovers in internal bitBuffer 
  }

  public int readBytes(byte[] buf, int pos, int length) {
    int count = 0;
    // Buffered bits are emitted first, whole bytes at a time, which assumes the stream is
    // byte-aligned.
    while (bitCount>0 && length>0) {
      buf[pos++] = (byte)bitBuffer;
      bitBuffer >>= 8;
      bitCount -= 8;
      --length;
      count++;
    }
    // if we've already exhausted space in the buffer there's no point copying anything else
    if (length==0)
      return count;
    int avail = (limit - readPos);
    if (length > avail)
      length = avail;
    System.arraycopy(buffer, readPos, buf, pos, length);
    readPos += length;
    // Reads ahead one byte to keep an even number of unread bytes for 16-bit reads.
    if (((readPos - limit) & 1)!=0) {
      bitBuffer = (buffer[readPos++] & 0xFF);
      bitCount = 8;
    }
    return count+length;
  }
  
  public void setBuffer(byte[] buffer0, int pos, int length) throws ProtocolException {
    byte[] buffer = buffer0;
    // Unread bytes from the old buffer go in front of the new data.
    if (readPos < limit) { // <- append new buffer with previous, unread buffer
      byte[] combined = new byte[length + limit - readPos];
      System.arraycopy(this.buffer, readPos, combined, 0, limit-readPos);
      System.arraycopy(buffer,pos, combined, limit-readPos, length);
      buffer = combined;
      pos = 0;
      length = combined.length;
    }
    int limit0 = pos+length;
    if (pos<0 || limit0>buffer.length || pos>limit0) // check inputs
      throw new ProtocolException(199,"Argument out of range");
    // An odd length loads one byte now so the rest splits into 16-bit words.
    if ((length & 1)!=0) { // <- if not evenly divisible by the word length, pull one byte here
      bitBuffer |= ((buffer[pos++] & 0xFF) << bitCount);
      bitCount+=8;
    }
    this.buffer = buffer;
    this.readPos = pos;
    this.limit = limit0;
  }
}
