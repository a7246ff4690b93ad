/*
 * Wraps an input stream with a 4096-byte buffer that serves both single-byte and array reads,
 * refilling from the underlying stream only once every buffered byte has been consumed. unread
 * puts the given bytes in front of whatever is still buffered, so later reads return them first,
 * then the leftover buffered bytes, then fresh stream data. All reads share one buffer, position
 * and count, so every path must respect position <= count.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

class BufferedPushbackStream extends InputStream
{
  public BufferedPushbackStream(InputStream stream)
  {
    m_inStream = stream;
  }

  @Override
  public int available() throws IOException
  {
    // Counts buffered bytes not yet read on top of the underlying stream's estimate, and clamps
    // the sum at zero so the result is never negative.
    int avail = m_count - m_position + m_inStream.available();
    return avail>0?avail:0;
  }

  @Override
  public int read(byte[] target, int nOffset, int nCount) throws IOException
  {
    int read = 0;
    int bytesRead;

    // Keeps refilling until nCount bytes are copied or the stream ends; -1 is returned only when
    // nothing at all was read, so 10 buffered bytes, a request for 25 and then end of stream give
    // 10.
    for (; read < nCount; read += bytesRead)
    {
      if (m_position >= m_count)
      {
        fill();
        if (m_count == 0)
          return read == 0 ? -1 : read;
      }

      bytesRead = nCount - read;
      if (m_count - m_position < bytesRead)
        bytesRead = m_count - m_position;
      System.arraycopy(m_buffer, m_position, target, nOffset, bytesRead);

      m_position += bytesRead;
      nOffset += bytesRead;
    }

    return read;
  }

  @Override
  public int read(byte[] target) throws IOException
  {
    return read(target, 0, target.length);
  }

  @Override
  public int read() throws IOException
  {
    if (m_position >= m_count)
    {
      fill();
      if (m_count == 0)
        return -1;
    }

    // Masks to 0..255 so a data byte 0xFF is returned as 255 and is not confused with the -1 end
    // marker.
    return (int)m_buffer[m_position++] & 0xFF;
  }

  @Override
  public void close() throws IOException
  {
    m_inStream.close();
  }

  public void unread(byte[] target)
  {
    final int fillSize = BufferSize;
    int availableBytes = m_count - m_position;
    int minimumSpace = target.length + availableBytes;
    // The new buffer is never smaller than BufferSize, because fill later reads BufferSize bytes
    // into it at offset 0.
    int actualSize = minimumSpace>fillSize ? minimumSpace : fillSize;

    byte[] newBuffer = new byte[actualSize];
    System.arraycopy(target, 0, newBuffer, 0, target.length);
    System.arraycopy(m_buffer, m_position, newBuffer, target.length, m_count - m_position);

    m_buffer = newBuffer;
    m_position = 0;
    m_count = availableBytes+target.length;
  }

  /**
   * Read the next chunk of data from the underlying stream
   */
  private void fill() throws IOException
  {
    // End of stream (-1) is stored as a count of 0, which is the marker both read methods test
    // for.
    m_count = 0;
    m_position = 0;
    m_count = m_inStream.read(m_buffer, m_position, BufferSize);
    if (m_count < 0)
      m_count = 0;
  }

  private byte[] m_buffer = new byte[BufferSize];
  private int m_position = 0;
  private int m_count = 0;

  private InputStream m_inStream = null;

  private static final int BufferSize = 4096;
}
