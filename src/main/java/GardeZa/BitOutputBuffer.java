package GardeZa;

/**
 * Accumulates bits into a growable byte buffer that can be read out.
 */
public class BitOutputBuffer {
  /**
   * Initial capacity of internal buffer.
   */
  public static final int BUFFER_SIZE = 33068;

  /**
   * The buffer starts at BUFFER_SIZE bytes and doubles when growBuffer runs.
   */
  protected byte[] buffer = new byte[BUFFER_SIZE];

  // Read position in buffer
  int readPos,
  // Write position in buffer
     writePos;

  // Pending bits not yet written to buffer
  int bitBuffer,
  // bits in bitBuffer
      bitCount;

  // Buffer.length - 20
  int flushThreshold = BUFFER_SIZE - 20;

  /**
   * Clears the buffer for new use
   */
  public void reset() {
    // bitBuffer is cleared here, so no leftover pending bits combine with the next writeBits.
    bitBuffer = 0;
    readPos = 0;
    writePos = 0;
    bitCount = 0;
  }

  /**
   * Grows the underlying storage.
   */
  public void growBuffer() {
    byte[] v = new byte[buffer.length * 2];
    System.arraycopy(buffer, 0, v, 0, buffer.length);
    buffer = v;
    flushThreshold = buffer.length - 20;
  }

  /**
   * Flushes any pending bits to the buffer.
   */
  public void flushBits() {
    // grow buffer if full
    if (writePos == buffer.length) growBuffer();
    // flush
    if (bitCount > 0) {
      // At most 16 pending bits are flushed, the low byte first. Only one growth check guards both
      // writes.
      buffer[writePos++] = (byte) bitBuffer;
    }
    if (bitCount > 8) {
      buffer[writePos++] = (byte) (bitBuffer >> 8);
    }
    bitBuffer = 0;
    bitCount = 0;
  }

  /**
   * Add the specified bits to the output stream.
   */
  public void writeBits(int n, int len) {
    // capture
    bitBuffer |= (n << bitCount);
    bitCount += len;
    if (bitCount >= 16) {
      // grow buffer if nearly full
      if (writePos > flushThreshold) growBuffer();
      // flush
      buffer[writePos++] = (byte) bitBuffer;
      buffer[writePos++] = (byte) (bitBuffer >> 8);
      // roll buffer
      bitBuffer >>>= 16;
      bitCount -= 16;
    }

  }

  /**
   * Checks whether buffer is empty, excluding any partial bytes.
   */
  public boolean isEmpty() {
    return writePos == 0;
  }

  /**
   * Moves data from internal buffer to caller byte buffer.
   * Returns the number of elements transferred.
   */
  public int read(byte[] b, int off, int len) {

    // Moves one complete pending byte into the buffer before copying; a partial byte stays
    // pending.
    if (bitCount >= 8) {
      buffer[writePos++] = (byte) bitBuffer;
      // roll buffer
      bitBuffer >>>= 8;
      bitCount -= 8;
    }

    int s = Math.min(len, writePos - readPos);
    System.arraycopy(buffer, readPos, b, off, s);
    readPos += s;
    // Indices rewind once everything has been read, so the space is reused without growing.
    if (readPos == writePos) {
      writePos = 0;
      readPos = 0;
    }
    return s;
  }

}
