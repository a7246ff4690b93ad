/*
 * Decompresses a wrapped input stream. read pulls raw bytes from the source into buffer, hands
 * them to a StreamInflater and returns the decoded bytes, updating an optional CRC over that
 * output which close compares with the expected value. Subclasses read framing around the
 * compressed data with readHeaderInt, readHeaderByte and readFooter, which take bytes straight
 * from the source, and check it by overriding verifyFooter. The lenient and sync-flush settings
 * decide what read does when the source runs out.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for all checked input streams.
 */

public class CheckedInputStream extends InputStream implements Timestamped
{
  protected boolean closed;
  protected StreamInflater decoder;
  protected byte[]buffer;
  protected int bufferLength;
  /**
   * Counts bytes consumed from the source, both through fill and through the direct header and
   * footer reads.
   */
  protected long position = 0;
  protected Asn1Output checksum = null;
  /**
   * Zero means close skips the checksum comparison, even when a checksum is being computed.
   */
  int expectedChecksum = 0;
  private byte[]singleByte = new byte[1];
  protected boolean autoFlush = false;
  protected InputStream source;
  private boolean eofAllowed = false;
  private boolean finishing = false;

  public void setAutoFlush(boolean autoflush)
  {
    autoFlush = autoflush;
  }

  public CheckedInputStream(InputStream stream)
  {
    source = stream;
    // No checksum is set up here, so close never checks one for a stream built this way.
    decoder = new StreamInflater();
    bufferLength = 0;
    buffer = new byte[0x1000];
    closed = false;
  }

  public CheckedInputStream(InputStream stream, StreamInflater decoder, int inBufferSize)
  {
    source = stream;
    this.decoder = decoder;
    bufferLength = 0;
    buffer = new byte[inBufferSize];
    expectedChecksum = 0;
    closed = false;
  }

  public CheckedInputStream(InputStream stream, StreamInflater decoder, int inBufferSize, int expectedChecksum, boolean enableChecksum)
  {
    source = stream;
    this.decoder = decoder;
    bufferLength = 0;
    buffer = new byte[inBufferSize];
    // The CRC covers the decoded bytes that read returns, not the raw source bytes.
    if (enableChecksum)
    {
      checksum = new CrcChecksum();
      this.expectedChecksum = expectedChecksum;
    }
    closed = false;
  }

  @Override
  public int available() throws IOException
  {
    if (closed)
    {
      throw new IOException("Input stream was already closed.");
    }
    // Reports 1 while the decoder has more to give and 0 once it has finished, not the number of
    // bytes ready.
    return decoder.isFinished() ? 0 : 1;
  }

  @Override
  public void close() throws IOException
  {
    if (closed) return;
    // If this throws, closed stays false, so the source is left open and a later close checks
    // again.
    if (expectedChecksum != 0 && checksum != null && expectedChecksum != checksum.getValue())
    {
      throw new ErrorUtil(127, "The CRC checksum is incorrect.");
    }
    if (decoder.isFinished())
    {
      // verifyFooter runs only once the decoder has finished; it checks nothing in this class and
      // is meant for subclasses to override.
      verifyFooter();
    }
    if (autoFlush) source.close();
    closed = true;
  }

  public void finish(boolean doVerify)
  {
    finishing = true;
  }

  protected int fill() throws IOException
  {
    bufferLength = source.read(buffer, 0, buffer.length);
    position += bufferLength;
    // With finishing set, an ended source returns 0 here instead of making the decoder raise its
    // early-end error; read then turns that into -1.
    if (finishing && bufferLength <= 0)
      return 0;

    if (bufferLength < 0)
    {
      decoder.throwEarlyEnd();
    }
    else if (bufferLength > -1){
      decoder.setInput(buffer, 0, bufferLength);
    }
    return bufferLength;
  }

  @Override
  public int read() throws IOException
  {
    if (read(singleByte, 0, 1) > 0)
      return singleByte[0] & 255;
    else
      return -1;
  }

  @Override
  public int read(byte[] array, int start, int length) throws IOException
  {
    if (closed)
      throw new IOException("Input stream was already closed.");
    if (start < 0 || start + length > array.length)
      throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");

    while (true)
    {
      // The decoder is drained first; the source is read only when the decoder produces nothing
      // and asks for more input.
      int dataRead = this.decoder.inflate(array, start, length);
      if (checksum != null) checksum.update(array, start, dataRead);
      if (dataRead > 0) { return dataRead; }
      if (this.decoder.isFinished()) return -1;

      // Producing nothing while neither finished nor wanting input would loop forever, so it is
      // reported as an internal error.
      if (!this.decoder.needsInput())
      {
        throw new ErrorUtil(199, "Internal error.");
      }
      try
      {
        int filled = fill();
        // A 0 from fill, which comes from an ended source under finishing or from an empty source
        // read, makes read return 0 when eofAllowed is set.
        if (filled == 0 && eofAllowed)
          return 0;
        // Example: a lenient stream whose source ends mid-block gets bufferLength -1 and fill
        // returns 0, so read reports end of stream with -1 instead of an error.
        if (filled == 0 && finishing && bufferLength < 0)
          return -1;
      }
      catch (ErrorUtil ex)
      {
        if (dataRead > 0)
        {
          return dataRead;
        }
        throw ex;
      }
    }
  }

  @Override
  public long skip(long nBytes) throws IOException
  {
    // Skipped bytes go through read, so they are decoded and counted in the checksum; chunks are
    // at most 1000 bytes, e.g. skipping 2500 reads 1000, 1000 and then 500.
    byte[] skipBuffer = new byte[1000];
    int bytesRead;
    long bytesLeftToSkip = nBytes;

    while ( (bytesRead =
      read(skipBuffer, 0,
           (int) (bytesLeftToSkip > 1000 ? 1000
                  : bytesLeftToSkip))) > 0)
    {
      bytesLeftToSkip -= bytesRead;

      if (bytesLeftToSkip == 0)
        return nBytes;
    }
    return nBytes - bytesLeftToSkip;
  }

  @Override
  public long getTimeMillis()
  {
    return position;
  }

  public void setEofAllowed(boolean eofAllowed)
  {
    this.eofAllowed = eofAllowed;
  }

  public void setNonBlocking(boolean nonBlocking) { setEofAllowed(nonBlocking); }

  protected int readHeaderInt() throws IOException
  {
    byte [] tmp = new byte[4];
    for (int i = 0; i < 4; i++)
    {
      int nextByte = source.read();
      position++;
      if (nextByte==-1)
      {
        throw new IOException("Could not read from underlying input stream.");
      }
      tmp[i] = (byte) nextByte;
    }
    // The four bytes come straight from the source, not the decoder, and are combined least
    // significant first.
    return readInt(tmp, 0, 4);
  }

  protected int readInt(byte[] buffer, int start, int length) throws IOException
  {
    int result = 0;
    // Builds a little-endian value by walking from the last byte back: bytes 01 02 03 04 give
    // 0x04030201.
    for (int i = length-1; i >= 0; i--)
    {
      result <<= 8;
      result += (buffer[start + i] & 0xff);
    }
    return result;
  }

  protected void verifyFooter() throws IOException
  {
  }

  protected void readHeaderByte() throws IOException
  {
    if (source.read()==-1)
    {
      throw new ErrorUtil(102, "The header is invalid.");
    }
    position++;
  }

  protected byte[] readFooter(int len) throws ErrorUtil
  {
    byte[] footer = new byte[len];
    // Footer bytes the decoder already holds are taken first and the rest are read from the
    // source; ba must be no longer than len, or arraycopy throws.
    byte[] ba = decoder.inflateTo(len);
    System.arraycopy(ba, 0, footer, 0, ba.length);
    if (ba.length < len)
    {
      try
      {
        for (int i = ba.length; i < len; i++)
        {
          int nextByte = source.read();
          position++;
          if (nextByte==-1)
            throw new ErrorUtil(127, "The footer is truncated or absent.");
          footer[i] = (byte)nextByte;
        }
      }
      catch (IOException e)
      {
        throw new ErrorUtil(127, "The footer is truncated or absent.");
      }
    }

    return footer;
  }

  /**
   * A lenient stream takes an end of the source before the end of the compressed data as the
   * end of input, as after finish.
   */
  public void setLenient(boolean lenient)
  {
    finishing = lenient;
  }

  /** Keeping the source open means close leaves it to its owner. */
  public void setKeepOpen(boolean keepOpen)
  {
    setAutoFlush(!keepOpen);
  }

  /** A streaming reader takes more data fed after the end of the current input: as setLenient. */
  public void setStreaming(boolean streaming) { setLenient(streaming); }

  /** Sync-flushed input is read as far as it goes, and a read then returns 0: as setNonBlocking. */
  public void setSyncFlush(boolean syncFlush) { setNonBlocking(syncFlush); }
}
