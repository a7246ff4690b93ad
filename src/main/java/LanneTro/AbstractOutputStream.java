package LanneTro;

import java.io.IOException;

/**
 * Base of the readers of wire data (TDS and MySQL packets): a subclass supplies the position and
 * the raw reads, and the numbers built on them are read low byte first, as those protocols send.
 */
public abstract class AbstractOutputStream
{
  public abstract void mark() throws IOException;

  public abstract void reset() throws IOException;

  /** Makes pos the next byte to be read. */
  public abstract void seek(int pos) throws IOException;

  public abstract int available() throws IOException;

  public abstract boolean hasRemaining() throws IOException;

  public abstract void skip(int n) throws IOException;

  /** The next byte, 0 to 255. */
  public abstract int read() throws IOException;

  public abstract int read(byte[] b, int off, int len) throws IOException;

  public int readByte() throws IOException
  {
    return read();
  }

  public int readInt16() throws IOException
  {
    return readLE(2);
  }

  public int readInt24() throws IOException
  {
    return readLE(3);
  }

  public int readInt32() throws IOException
  {
    return readLE(4);
  }

  /** The next count bytes. */
  public byte[] readBytes(int count) throws IOException
  {
    byte[] b = new byte[count];
    read(b, 0, count);
    return b;
  }

  private int readLE(int count) throws IOException
  {
    int value = 0;
    for (int i = 0; i < count; i++)
      value |= read() << (8 * i);
    return value;
  }

  /** The bytes from offset to the end, in reverse order (low byte first becomes high byte first). */
  public static byte[] reverseBytes(byte[] b, int offset)
  {
    byte[] r = new byte[b.length - offset];
    for (int i = 0; i < r.length; i++)
      r[i] = b[b.length - 1 - i];
    return r;
  }
}
