package LanneTro;

/**
 * Reads bits least significant first from a byte array, loading two bytes at a time while a
 * trailing odd byte is loaded alone.
 */
public class BitReader2 {
  private byte[] buffer;
  private int readPos = 0;
  private int writeEnd = 0;
  private int bitBuffer = 0;
  private int bitCount = 0;

  // read up to 16 bits from the bit buffer
  // two bytes are read at a time as needed
  public int peekBits(int bits) {
    // Buffer refills only when fewer than the requested bits are held; -1 means not enough input,
    // with nothing consumed.
    if (bitCount < bits) {
      if (readPos == writeEnd) {
        return -1;
      }

      if (readPos == writeEnd - 1) {
        // last byte
        if (bitCount + 8 < bits) {
          return -1;
        }

        bitBuffer |= (buffer[readPos++] & 0xFF) << bitCount;
        bitCount += 8;
      }
      else {
        // The two bytes are combined little-endian; 0x34 then 0x12 gives 0x1234 above the bits
        // already held.
        bitBuffer |= (buffer[readPos++] & 0xFF | ((buffer[readPos++] & 0xFF) << 8)) << bitCount;
        bitCount += 16;
      }
    }

    // Masking keeps the low bits only; peeking consumes nothing, for example bits=3 on 0b10110
    // gives 0b110.
    return bitBuffer & ((1 << bits) - 1);
  }

  public void skipBits(int bits) {
    // Callers must skip no more bits than peekBits has made available.
    bitBuffer >>= bits;
    bitCount -= bits;
  }

  public int readBits(int bits) throws ServiceException {
    int r = peekBits(bits);
    if (r != -1) {
      skipBits(bits);
    }
    return r;
  }

  public int tryReadBits(int bits) {
    int r = peekBits(bits);
    if (r != -1) {
      skipBits(bits);
    }
    return r;
  }

  public int availableBits() {
    return bitCount;
  }

  public int bytesRemaining() {
    // Whole bytes still held in the bit buffer are counted too.
    return writeEnd - readPos + (bitCount >> 3);
  }

  public void alignToByte() {
    bitBuffer >>= (bitCount & 7);
    // Drops the partial byte so the bit count stays a multiple of 8.
    bitCount &= 0xFFF8;
  }

  public boolean isEmpty() {
    return readPos == writeEnd;
  }

  // copy bytes to the caller's buffer, first from the bit buffer, then from the byte buffer
  public int readBytes(byte[] ptr, int offset, int requested) {
    int copied = 0;

    // copy from bit buffer
    while (bitCount > 0 && requested > 0) {
      ptr[offset++] = (byte) bitBuffer;
      bitBuffer >>= 8;
      bitCount -= 8;

      copied++;
      requested--;
    }

    if (requested == 0) {
      return copied;
    }

    // copy from byte buffer
    int available = writeEnd - readPos;
    if (requested > available) {
      requested = available;
    }

    System.arraycopy(buffer, readPos, ptr, offset, requested);
    readPos += requested;
    copied += requested;

    if (((readPos - writeEnd) & 1) != 0) {
      // odd number of bytes left: move one into the bit buffer
      bitBuffer = buffer[readPos++] & 0xFF;
      bitCount = 8;
    }

    return copied;
  }

  public void reset() {
    readPos = 0;
    writeEnd = 0;
    bitCount = 0;
    bitBuffer = 0;
  }

  public void appendBuffer(byte[] src, int off, int len) throws ServiceException {
    // The unread bytes are kept in front of the new data in a fresh array, so the caller's array
    // is not changed.
    if (readPos < writeEnd) {
      // unread bytes remain, put them in front of the added bytes in a new buffer
      byte[] temp = new byte[len + writeEnd - readPos];

      // copy the waiting bytes to new buffer
      System.arraycopy(buffer, readPos, temp, 0, writeEnd - readPos);

      // copy the added bytes to new buffer
      System.arraycopy(src, off, temp, writeEnd - readPos, len);

      off = 0;
      len = temp.length;
      src = temp;
    }

    int end = off + len;
    if (off < 0 || end > src.length || off > end) {
      throw new ServiceException(199, "Argument out of range");
    }

    // An odd length moves one byte into the bit buffer, so the byte range left has even length for
    // the two-byte refills.
    if ((len & 1) != 0) {
      // odd length: feed one byte to the bit buffer so that whole 16-bit reads remain
      bitBuffer |= (src[off++] & 0xFF) << bitCount;
      bitCount += 8;
    }

    buffer = src;
    readPos = off;
    writeEnd = end;
  }
}
