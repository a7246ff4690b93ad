/*
 * Reads bits least-significant first from a byte array the caller supplies, keeping the next
 * unread bits in the low bitCount bits of the integer bits. appendBytes sets the source. peekBits
 * refills the holder one or two bytes at a time and returns -1 when too few bits remain, and
 * skipBits then drops the bits that were used. readBytes and alignToByte let byte-aligned data be
 * copied out between bit reads.
 */
package GardeZa;

public class BitBuffer2 {
  private byte[] data;
  private int position = 0;
  private int end = 0;
  private int bits = 0;
  private int bitCount = 0;

  public int peekBits(int count) {
    // New bytes go above the bits already held, so the low count bits are always the next bits in
    // stream order.
    if (bitCount >= count) {
      return bits & ((1 << count) - 1);
    }
    if (position == end) {
      return -1;
    }
    // With one byte left, it is loaded only if it covers the shortfall: with bitCount 3 and count
    // 12, 3 + 8 is less than 12, so the result is -1.
    if (position == (end - 1)) {
      if ((bitCount + 8) < count) {
        return -1;
      }
      bits |= (data[position++] &
          0xFF) << bitCount;
      bitCount += 8;
    } else {
      // Two bytes are read as a little-endian 16-bit value: bytes 0x34 and 0x12 with bitCount 3
      // add 0x1234 << 3.
      bits |= (data[position++] & 0xFF |
          (data[position++] & 0xFF) << 8) <<
          bitCount;
      bitCount += 16;
    }
    return bits & ((1 << count) - 1);
  }

  public void skipBits(int count) {
    // Nothing checks that count bits are held; readBits and takeBits call this only after peekBits
    // succeeds.
    bits >>= count;
    bitCount -= count;
  }

  public int readBits(int count)
      throws ErrorUtil {
    int i = peekBits(count);
    if (i != -1) {
      skipBits(count);
    }
    return i;
  }

  public int takeBits(int count) {
    int i = peekBits(count);
    if (i != -1) {
      skipBits(count);
    }
    return i;
  }

  public int getBitCount() {
    return bitCount;
  }

  public int getRemaining() {
    // Counts the unread array bytes plus the whole bytes in the holder; leftover partial bits are
    // not counted.
    return (end - position) +
        (bitCount >> 3);
  }

  public void alignToByte() {
    int extra = bitCount & 0x7;
    bits >>= extra;
    // 65528 clears the low three bits, which rounds bitCount down to a multiple of 8.
    bitCount &= 65528;
  }

  public boolean isEmpty() {
    return position == end;
  }

  public int readBytes(byte[] output, int offset,
      int length) {
    int copied = 0;
    // Held bits are drained a byte at a time first, which assumes they are byte-aligned, as they
    // are after alignToByte.
    while ((bitCount > 0) && (length > 0)) {
      output[offset++] = (byte) bits;
      bits >>= 8;
      bitCount -= 8;
      length--;
      copied++;
    }
    if (length == 0) {
      return copied;
    }
    int available = end - position;
    if (length > available) {
      length = available;
    }
    System.arraycopy(data, position, output,
        offset, length);
    position += length;
    // Moves one byte into the holder when needed so the array keeps an even number of bytes,
    // because peekBits takes two at a time.
    if (((position - end) & 0x1) != 0) {
      bits = data[position++] & 0xFF;
      bitCount = 8;
    }
    return copied + length;
  }

  public void reset() {
    position = 0;
    end = 0;
    bitCount = 0;
    bits = 0;
  }

  public void appendBytes(byte[] input, int offset,
      int length)
      throws ErrorUtil {
    if (position < end) {
      // keep the unread bytes in front of the new input
      byte[] merged = new byte[length + (end - position)];
      System.arraycopy(data, position, merged, 0, end -
          position);
      System.arraycopy(input, offset, merged,
          end - position, length);
      offset = 0;
      length = merged.length;
      input = merged;
    }
    int limit = offset + length;
    if ((offset < 0) || (limit > input.length) ||
        (offset > limit)) {
      throw new ErrorUtil(199, "Argument out of range");
    }
    // An odd first byte goes into the holder so the part left in the array has an even length.
    if ((length & 0x1) != 0) {
      bits |= (input[offset++] &
          0xFF) << bitCount;
      bitCount += 8;
    }
    data = input;
    position = offset;
    end = limit;
  }
}
