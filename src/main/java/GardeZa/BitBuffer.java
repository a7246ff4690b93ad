package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class BitBuffer
{
  /**
   * Capacity is 64 KiB; fill() leaves one byte unused so length never reaches data.length.
   */
  byte[] data = new byte[4 * 16 * 1024];
  int bitPos = 0;
  int length = 0;

  public BitBuffer() {
  }

  /** Removes bytes from the start of the buffer, that have already been consumed. */
  public void compact() {
    // Whole bytes already passed by bitPos; only the bit offset inside the current byte survives.
    int bytesConsumed = bitPos / 8;
    length -= bytesConsumed;
    System.arraycopy(data, bytesConsumed, data, 0, length);
    bitPos %= 8;
  }

  /** Checks if the read position has reached the end of the data,
    * rounded down to a multiple of the given number of bytes. */
  public boolean hasBits(int bitCount) {
    // Byte length rounded down to a multiple of bitCount, then shifted to bits; with length 10 and
    // bitCount 4 the limit is 64 bits.
    int bufferPos = (((length / bitCount) * bitCount) << 3);
    return (bitPos >= bufferPos);
  }

  /** Compacts the buffer and reads more data from the stream. */
  public int fill(InputStream input) throws IOException {
    compact();
    // Keeps one spare byte at the end of the array.
    int remaining = data.length - length - 1;
    int readLen = input.read(data, length, remaining);

    // A negative result signals end of stream; length is left unchanged.
    if (readLen <= 0)
      return readLen;

    length += readLen;
    return readLen;
  }

  public int availableBits() {
    int availableBytes = length - (bitPos / 8);
    return (availableBytes * 8) - (bitPos % 8);
  }

  /** Reads a fixed number of bits, moving the input pointer. */
  public int readBits(int count) {
    int pos = bitPos / 8;
    // Always loads three bytes, so the caller must leave at least two bytes after pos; the usable
    // count is at most 16 bits once a 7-bit offset is shifted away.
    int value = data[pos] & 0xFF;
    value |= (data[pos + 1] & 0xFF) << 8;
    value |= (data[pos + 2] & 0xFF) << 16;

    value >>= (bitPos % 8);
    // Keeps the low count bits; with count 5 the mask is 0x1F.
    value &= ~(0xFFFFFFFF << count);
    bitPos += count;
    return value;
  }

  /** Aligns to the specified byte boundary. */
  public void alignTo(int multiple) {
    multiple *= 8; // Align using bits.
    // Rounds bitPos up to the next multiple; with multiple 4 (32 bits) a bitPos of 33 becomes 64,
    // and 32 stays 32.
    bitPos = (((bitPos - 1) + multiple) - ((bitPos - 1) + multiple) % multiple);
  }
}
