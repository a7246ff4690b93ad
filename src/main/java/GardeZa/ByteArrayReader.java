/*
 * Reads bytes in order from an in-memory array, where position is the index of the last byte
 * consumed and starts at -1, so the next byte is at position + 1. A null array reads as an empty
 * one with limit 0. One mark can be saved; reset returns to it once and then clears it.
 */
package GardeZa;

import java.io.IOException;

public class ByteArrayReader extends ByteReaderBase
{
  private static byte[] EMPTY = new byte[0];

  private byte[] data;
  private int position;
  private int limit;
  private int markPosition =    -1;

  public ByteArrayReader(byte[] data)
  {
    this.position =       -1;
    if (data != null)
    {
      this.data = data;
      this.limit = data.length;
    }
    else
    {
      this.data = EMPTY;
      this.limit = 0;
    }
  }

  @Override
  public void mark() throws IOException
  {
    markPosition = position;
  }

  @Override
  public void reset() throws IOException
  {
    if (markPosition > -1)
      position = markPosition;

    markPosition = -1;
  }

  @Override
  public void seek(int pos) throws IOException
  {
    // Stored one below pos so that the next read returns data[pos].
    this.position = pos - 1;
  }

  @Override
  public int available() throws IOException
  {
    // With limit 10 and position 3, bytes 4 to 9 remain, giving 6.
    return limit - (position + 1);
  }

  @Override
  public boolean hasRemaining() throws IOException
  {
    return position + 1 < limit;
  }

  @Override
  public void advance(int len) throws IOException
  {
    position += len;
  }

  @Override
  public int readUnsignedByte() throws IOException
  {
    return 0xff & data[++position];
  }

  @Override
  public int readBytes(byte[] data, int offset, int count) throws IOException
  {
    System.arraycopy(this.data, position + 1, data, offset, count);
    position += count;
    return count;
  }
}
