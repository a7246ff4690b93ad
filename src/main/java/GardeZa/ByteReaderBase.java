package GardeZa;

import java.io.IOException;

/**
 * Base of the readers of wire data (TDS and MySQL packets): a subclass supplies the position and
 * the raw reads, and the numbers built on them are read low byte first, as those protocols send.
 */
public abstract class ByteReaderBase
{
  public abstract void mark() throws IOException;

  public abstract void reset() throws IOException;

  /** Makes pos the next byte to be read. */
  public abstract void seek(int pos) throws IOException;

  public abstract int available() throws IOException;

  public abstract boolean hasRemaining() throws IOException;

  public abstract void advance(int len) throws IOException;

  public abstract int readUnsignedByte() throws IOException;

  public abstract int readBytes(byte[] data, int offset, int count) throws IOException;

  public byte readByte() throws IOException
  {
    return (byte) readUnsignedByte();
  }

  public int readUnsignedShort() throws IOException
  {
    return readLE(2);
  }

  /** The 3-byte length that heads a MySQL packet. */
  public int readPacketLength() throws IOException
  {
    return readLE(3);
  }

  public int readInt() throws IOException
  {
    return readLE(4);
  }

  /** The next count bytes. */
  public byte[] readFixed(int count) throws IOException
  {
    byte[] b = new byte[count];
    readBytes(b, 0, count);
    return b;
  }

  private int readLE(int count) throws IOException
  {
    int value = 0;
    for (int i = 0; i < count; i++)
      value |= readUnsignedByte() << (8 * i);
    return value;
  }

  /** The bytes from offset to the end, in reverse order (low byte first becomes high byte first). */
  public static byte[] reverse(byte[] b, int offset)
  {
    byte[] r = new byte[b.length - offset];
    for (int i = 0; i < r.length; i++)
      r[i] = b[b.length - 1 - i];
    return r;
  }
}
