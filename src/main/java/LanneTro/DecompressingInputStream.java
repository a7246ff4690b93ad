package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * This class implements stream decompression.
 * </p>
 */
public class DecompressingInputStream extends InputStream
{
  protected DeflateDecoder inflater;
  protected byte buffer[];
  protected int lastRead;
  protected boolean closed;
  protected long position = 0;
  protected Checksum checksum = null;
  /**
   * A stored CRC of zero turns off the check in close().
   */
  int storedCrc = 0;
  private byte[] singleByte = new byte[1];
  protected boolean closeSource = false;

  /**
   * Sets the closeSource flag. If this flag is set,
   * the underlying source will be closed when we close.
   *
   * @param flag The closeSource flag.
   */
  public void setCloseSource(boolean flag)
  {
    closeSource = flag;
  }

  /**
   * Provides access to the underlying stream.
   */
  protected InputStream source;
  private boolean nonBlocking=false;

  /**
   * Creates new DecompressingInputStream.
   */
  public DecompressingInputStream(InputStream in)
  {
    source =in;
    inflater = new DeflateDecoder();
    lastRead = 0;
    buffer = new byte[4096];
    closed = false;
  }

  /**
   * Creates new DecompressingInputStream.
   *
   * @param in The compressed input stream.
   * @param aInflater An inflater to use.
   * @param bufferSize What size will the buffer be.
   */
  public DecompressingInputStream(InputStream in, DeflateDecoder aInflater, int bufferSize)
  {
    source = in;
    inflater = aInflater;
    lastRead = 0;
    buffer = new byte[bufferSize];
    storedCrc = 0;
    closed = false;
  }

  /**
   * Returns the actual number of uncompressed bytes available
   * for reading.  Use with caution, actual number can be more
   * than reported here, as calculation is approximate.
   *
   * @return int Number of bytes available for reading
   * @throws IOException
   */
  @Override
  public int available() throws IOException
  {
    // Reports 1 while the inflater is not finished, even if a read would block or produce nothing.
    // It reports 0 only once the compressed stream has ended.
    if (closed)
      throw new IOException("Input stream was already closed.");
    else if (inflater.isFinished())
      return 0;
    else
      return 1;
  }

  /**
   * Terminates decompression.
   *
   * @throws IOException If underlying stream I/O fails.
   */
  @Override
  public void close()
          throws IOException
  {
    if (closed) return;
    // The checksum covers only the bytes passed out through read, so the comparison reflects what
    // was actually read before close.
    if (storedCrc != 0 && checksum != null)
    {
      if (storedCrc != checksum.getValue())
      {
        throw new ConfigException(127, "The CRC checksum is incorrect.");
      }
    }
    // onClose runs only when the compressed stream reached its end.
    if (inflater.isFinished()) onClose();
    // The source is closed only after setCloseSource(true); by default the caller keeps ownership
    // of it.
    if (closeSource) source.close();
    // If the CRC check throws, closed stays false and the source stays open.
    closed = true;
  }

  /**
   * Informs the stream that we are no longer receiving new input.
   * The argument is not used.
   *
   * @param value boolean Ignored.
   */
  private boolean endMarked=false;
  public void markEndOfStream(boolean value)
  {
    endMarked = true;
  }

  /**
   * Fills the decompression buffer.
   */
  protected int fillBuffer()
  throws java.io.IOException
  {
    lastRead = source.read(buffer, 0, buffer.length);
    position += lastRead;

    // After markEndOfStream, an empty or ended source returns 0 instead of raising the early-end
    // error.
    if (endMarked && lastRead <= 0)
    {
      return 0;
    }

    if (lastRead < 0)
    {
      // The source ending before the inflater finished is treated as a truncated stream.
      inflater.throwEndsEarly();
    }
    else if (lastRead > -1)
    {
      inflater.setInput(buffer, 0, lastRead);
    }
    return lastRead;
  }

  /**
   * Reads one byte, blocking until a byte is available
   * or the end of the compressed stream is reached.
   *
   * @exception IOException | ArrayIndexOutOfBoundsException If
   * an error occurs, or by calling <code>close()</code> after this object
   * has been closed
   */
  @Override
  public int read()
          throws IOException
  {
    // End of stream and a non-blocking read that produced nothing both come back as -1 here.
    if (read(singleByte, 0, 1) <= 0) return -1;
    return singleByte[0] & 0xFF;
  }

  /**
   * Decompresses a block of bytes. This method will block
   * until at least one byte is decompressed or the end of
   * the compressed stream is reached.
   *
   * @param b Target byte array for decompressed data
   * @param off Starting offset for target byte array
   * @param len Length of target byte array
   * @return A number of bytes decompressed
   * @exception IOException | ArrayIndexOutOfBoundsException If
   * an error occurs, or by calling <code>close()</code> after this object
   * has been closed
   */
  @Override
  public int read(byte b[], int off, int len)
          throws java.io.IOException
  {
    if (closed)
    {
      throw new IOException("Input stream was already closed.");
    }
    else if (off < 0 || off + len > b.length)
    {
      throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
    }
    else
    {
      while (true)
      {
        int read = inflater.inflate(b, off, len);
        // The checksum is fed exactly the decompressed bytes handed to the caller.
        if (checksum != null)
        {
          checksum.update(b, off, read);
        }
        if (read > 0)
        {
          return read;
        }
        else if (inflater.isFinished())
        {
          return -1; // end of input, end of compressed stream
        }
        else if (inflater.needsInput())
        {
          try
          {
            // In non-blocking mode, a fill that yields nothing makes read return 0 instead of
            // looping.
            if (fillBuffer() == 0 && nonBlocking)  return 0;
            // After markEndOfStream, a source at its end finishes the read with -1.
            if (endMarked && lastRead < 0) return -1;
          }
          catch (ConfigException iex)
          {
            if (read > 0)
            {
              return read;
            }
            else
            {
              throw iex;
            }
          }
        }
        else
        {
          throw new ConfigException(199, "Internal error.");
        }
      }
    }
  }

  @Override
  public long skip(long length)
          throws IOException
  {
    byte[] b = new byte[1000];
    long skipped = 0;
    int r = 0;
    long origLen = length;

    // Skips by reading and discarding at most 1000 bytes per pass. It stops early at end of stream
    // and returns the count actually skipped.
    while((r = read(b, 0, (int)(length > 1000 ? 1000 : length)))
           > 0)
    {
      skipped += r;
      length -= r;
      if (length == 0)
      {
        skipped = origLen;
        break;
      }
    }
    return skipped;
  }


  public void setNonBlocking(boolean flag)
  {
    nonBlocking=flag;
  }


  /**
   * Reads len bytes least significant first. For example, 0x01 0x02 0x00 0x00 gives 0x0201 = 513;
   * at most four bytes fit in an int.
   */
  protected int readLittleEndian(byte b[], int off, int len)
          throws java.io.IOException
  {
    off = off + len - 1;
    int value = 0;
    while (len-- > 0)
    {
      value = (value << 8) + (b[off--] & 0xFF);
    }
    return value;
  }

  protected void onClose()
          throws IOException
  {
  }

  /**
   * Takes the footer bytes returned by the inflater's drain first, then reads the rest from the
   * source one byte at a time. A short source or an I/O error becomes a ConfigException.
   */
  protected byte[] readFooter(int len)
          throws ConfigException
  {
    byte[] result = new byte[len];
    byte[] b = inflater.drain(len);
    System.arraycopy(b, 0, result, 0, b.length);
    if (b.length < len)
    {
      try
      {
        for (int x = b.length; x < len; x++)
        {
          int i = source.read();
          position += 1;
          if (i == -1) {
            throw new ConfigException(127, "The footer is truncated or absent.");
          }
          result[x] = (byte) i;
        }
      }
      catch (IOException iex)
      {
        throw new ConfigException(127, "The footer is truncated or absent.");
      }
    }
    return result;
  }
}
