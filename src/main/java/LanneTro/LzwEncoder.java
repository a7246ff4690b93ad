package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Encoder of the unix compress (LZW) format that UnixCompressDecoder reads: the header 1F 9D and
 * a flags byte (the widest code in bits, with block mode on), then the codes, least significant
 * bit first. Codes start 9 bits wide and grow by one bit when the table outgrows the width; the
 * codes of one width are written in groups of eight, so the last group of a width is padded with
 * zero bits. Code 256 is left free for the clear code of block mode.
 */
class LzwEncoder
{
  private final OutputStream out;
  private final ByteSink sink;
  private final byte[] buffer;
  private int count = 0;

  private final int maxBits;
  private final int maxMaxCode;
  private int bitsPerCode = 9;
  private int maxCode = (1 << 9) - 1;
  private int nextFreeCode = 257;
  private final HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
  // The code of the bytes read and not written yet, or -1 before the first byte.
  private int prefix = -1;

  private int bitBuffer = 0;
  private int bitCount = 0;
  // Bits written since the codes of the current width began.
  private long bitsSinceGroup = 0;

  /**
   * @param out where the compressed bytes go when there is no sink
   * @param maxBits the widest code, 9 to 16 bits
   * @param sink where the compressed bytes go
   * @param bufferSize the number of compressed bytes held before they are handed on
   */
  public LzwEncoder(OutputStream out, int maxBits, ByteSink sink, int bufferSize)
  {
    this.out = out;
    this.sink = sink;
    this.maxBits = Math.max(9, Math.min(16, maxBits));
    this.maxMaxCode = 1 << this.maxBits;
    this.buffer = new byte[(bufferSize > 0) ? bufferSize : 4096];
    this.buffer[count++] = (byte)0x1F;
    this.buffer[count++] = (byte)0x9D;
    this.buffer[count++] = (byte)(this.maxBits | 0x80);
  }

  /**
   * Adds one byte of the data to compress.
   */
  public void write(int value) throws IOException
  {
    value &= 0xFF;
    if (prefix == -1)
    {
      prefix = value;
      return;
    }
    Integer key = Integer.valueOf((prefix << 8) | value);
    Integer code = table.get(key);
    if (code != null)
    {
      prefix = code.intValue();
      return;
    }
    writeCode(prefix);
    if (nextFreeCode < maxMaxCode)
      table.put(key, Integer.valueOf(nextFreeCode++));
    prefix = value;
  }

  /**
   * Writes the code of the bytes still held and hands on every compressed byte.
   */
  public void finish() throws IOException
  {
    if (prefix != -1)
    {
      writeCode(prefix);
      prefix = -1;
    }
    if (bitCount > 0)
    {
      putByte(bitBuffer & 0xFF);
      bitBuffer = 0;
      bitCount = 0;
    }
    flush();
  }

  private void writeCode(int code) throws IOException
  {
    // The decoder adds a table entry for each code after the first, one code behind this side,
    // and widens the codes once its next free code no longer fits.
    if (nextFreeCode - 1 > maxCode && bitsPerCode < maxBits)
    {
      long group = 8L * bitsPerCode;
      long rest = bitsSinceGroup % group;
      if (rest != 0)
        writeBits(0, (int)(group - rest));
      bitsSinceGroup = 0;
      bitsPerCode++;
      maxCode = (1 << bitsPerCode) - 1;
    }
    writeBits(code, bitsPerCode);
  }

  private void writeBits(int value, int bits) throws IOException
  {
    bitsSinceGroup += bits;
    while (bits > 0)
    {
      int take = Math.min(bits, 8);
      bitBuffer |= (value & ((1 << take) - 1)) << bitCount;
      bitCount += take;
      value >>>= take;
      bits -= take;
      while (bitCount >= 8)
      {
        putByte(bitBuffer & 0xFF);
        bitBuffer >>>= 8;
        bitCount -= 8;
      }
    }
  }

  private void putByte(int value) throws IOException
  {
    if (count == buffer.length)
      flush();
    buffer[count++] = (byte)value;
  }

  private void flush() throws IOException
  {
    if (count == 0)
      return;
    if (sink != null)
      sink.write(buffer, 0, count);
    else if (out != null)
      out.write(buffer, 0, count);
    count = 0;
  }
}
