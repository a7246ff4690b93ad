package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * A bit-based input buffer filled from a stream. Bits are taken least significant first,
 * with bytes combined in little-endian order.
 */
class BitInputBuffer {

  /**
   * Fixed 64 KiB store; fill leaves one byte free, so at most 65535 bytes are ever held.
   */
  byte buffer[] = new byte[65536];

  int bitPosition = 0;     // Pointer to next bit
  int bytesFilled = 0;     // Pointer to first empty byte in buffer.

  public BitInputBuffer() {
  }

  /**
   * Moves the not yet consumed bytes to the start of the buffer.
   */
  public void compact() {
    int bytePosition = bitPosition / 8;
    // Whole consumed bytes are dropped while the bit offset inside the current byte is kept, e.g.
    // bitPosition 21 becomes 5 after removing two bytes.
    bytesFilled -= bytePosition;
    System.arraycopy(buffer, bytePosition, buffer, 0, bytesFilled);
    bitPosition = bitPosition % 8;
  }

  // True once the bit pointer has reached the end of the last whole block of blockSize bytes.
  public boolean isExhausted(int blockSize) {

    // Only bits inside whole blocks count, e.g. 10 bytes with blockSize 4 gives 64 bits.
    int bufferbitsperblock = 8 * (bytesFilled - (bytesFilled % blockSize));
    if (bitPosition >= bufferbitsperblock) return true;
    else return false;

  }

  public int fill(InputStream stream) throws IOException {

    compact();

    // Returns what the stream returns, so -1 at end of stream or 0 leaves the buffer unchanged
    // after compacting.
    int numread = stream.read(buffer, bytesFilled, buffer.length - bytesFilled - 1);
    if (numread <= 0) return numread;
    bytesFilled += numread;

    return numread;

  }

  public int bitsAvailable() {
    return ((bytesFilled - (bitPosition / 8)) * 8) - (bitPosition % 8);
  }

  // Reads the next nbits bits and advances the bit pointer.
  public int readBits(int nbits) {
    int byteposition = this.bitPosition / 8;
    // Always loads three bytes, so nbits plus the bit offset must not pass 24 and two bytes past
    // the current one must lie inside the array.
    int rval = buffer[byteposition] & 0xff;
    rval |= (buffer[byteposition + 1] & 0xff) << 8;
    rval |= (buffer[byteposition + 2] & 0xff) << 16;
    rval = rval >> (bitPosition % 8);
    // Keeps the low nbits bits; nbits is expected to be 1 to 24.
    rval = rval & (~(0xffffffff << nbits));
    bitPosition += nbits;
    return rval;
  }

  // Rounds the bit pointer up to a multiple of size bytes.
  public void alignTo(int size) {
    int bitSize = size * 8;
    // Rounds up, and an aligned position stays put, e.g. with size 2 position 17 becomes 32 and 16
    // stays 16.
    this.bitPosition = (bitPosition - 1 + bitSize) - ((bitPosition - 1 + bitSize) % bitSize);
  }

}
