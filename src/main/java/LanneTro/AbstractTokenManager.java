/*
 * Wraps a raw InputStream and inflates it through a GzipDecoder. read() asks the decoder for
 * output, and whenever the decoder needs input, fill() pulls the next chunk of raw bytes into
 * buffer and hands it over. An optional CRC checksum is updated with every decoded chunk and
 * compared with the expected value in close(). totalRead counts the raw bytes taken from the
 * source and is exposed through nextLong(). Subclasses read headers and footers with
 * readHeaderByte, readBigEndianInt and readBytes, and handle trailing data in finish(), which
 * close() calls once the decoder has finished.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

public class AbstractTokenManager extends InputStream implements LongSource
{
  protected InputStream in;
  protected GzipDecoder  engine;
  protected byte[] buffer;
  /**
   * Count from the latest raw read of in; it is -1 once the source is exhausted.
   */
  protected int    lastReadCount;
  protected long totalRead = 0L;
  /**
   * Null unless the stream was constructed with isDBF43 true; read() feeds it each decoded chunk.
   */
  protected Checksum2 checksum = null;
  /**
   * Zero means close() makes no checksum comparison.
   */
  int expectedChecksum = 0;

  private byte[] singleByte = new byte[1];
  /**
   * When false, which is the default, close() leaves in open.
   */
  protected boolean closeUnderlying = false;

  public void setCloseUnderlying(boolean val) {
    closeUnderlying = val;
  }

  protected boolean closed;
  private boolean returnZeroOnEof = false;

  /**
   * Set through enableZeroIsEof or setStreaming; it makes fill() report a raw read of zero or less
   * as 0 instead of passing it to the decoder.
   */
  private boolean zeroIsEof = false;

  public AbstractTokenManager(InputStream in) {
    this.in = in;
    engine = new GzipDecoder();
    lastReadCount = 0;
    buffer = new byte[4096];
    closed = false;

  }

  public AbstractTokenManager(InputStream in, GzipDecoder engine, int bufSize) {
    this.in = in;
    this.engine = engine;
    lastReadCount = 0;
    this.buffer = new byte[bufSize];
    expectedChecksum = 0;
    closed = false;

  }

  public AbstractTokenManager(InputStream in, GzipDecoder engine, int bufSize,
      int checkSum, boolean isDBF43)
  {
    this.in = in;
    this.engine = engine;
    lastReadCount = 0;
    buffer = new byte[bufSize];

    if (isDBF43) {
      checksum = new CrcChecksum();
      this.expectedChecksum = checkSum;
    }
    closed = false;
  }

  @Override
  public int available() throws IOException {
    if (closed) {
      throw new IOException("Input stream was already closed.");
    }

    // Only reports whether the decoder has finished.
    if (engine.isFinished()) {
      return 0;
    }
    else {
      return 1;
    }
  }

  @Override
  public void close() throws IOException {
    if (closed) {
      return;
    }

    // An expected value of zero skips the check, and so does a stream built without isDBF43, whose
    // checksum is null.
    if ((expectedChecksum != 0) && (checksum != null) &&
        (expectedChecksum != checksum.getValue())) {
      throw new ServiceException(127, "The CRC checksum is incorrect.");
    }

    // Let subclasses handle any trailing data once the decoder is done.
    if (engine.isFinished()) {
      finish();
    }

    if (this.closeUnderlying) {
      in.close();
    }
    closed = true;
  }

  /**
   * Turns the mode on or off according to the argument.
   */
  public void enableZeroIsEof(boolean set) {
    zeroIsEof = set;
  }

  /**
   * Returns the raw count, or 0 in zero-is-EOF mode for an empty or ended read. Outside that mode,
   * reaching the end of the source tells the decoder to finish via finishInput.
   */
  protected int fill() throws IOException {
    lastReadCount = in.read(buffer, 0, buffer.length);
    totalRead += lastReadCount;

    if (zeroIsEof && (lastReadCount <= 0)) {

      return 0;
    }

    if (lastReadCount < 0) {
      engine.finishInput();
    }
    else if (lastReadCount > -1) {
      engine.setInput(buffer, 0, lastReadCount);
    }

    return lastReadCount;
  }

  @Override
  public int read() throws IOException {
    // Masking to 0..255 keeps byte 0xFF from looking like -1. A 0 from the array read is also
    // reported here as -1.
    int ret = read(singleByte, 0, 1);
    if (ret > 0) {

      return ((int) singleByte[0]) & 0xff;
    }
    else {
      return -1;
    }
  }

  @Override
  public int read(byte[] b, int off, int len)
    throws IOException
  {
    if (closed) {
      throw new IOException("Input stream was already closed.");
    }

    if ((off < 0) || ((off + len) > b.length)) {
      throw new ArrayIndexOutOfBoundsException(
          "Array index out of bounds.");
    }

    for (;;) {
      int ret = engine.decode(b, off, len);

      if (checksum != null) {
        checksum.update(b, off, ret);
      }

      if (ret > 0) {
        // return # bytes read if we actually got some.
        return ret;
      }

      // If the decoder is done, just return EOF;
      if (engine.isFinished()) {
        return -1;
      }

      // The decoder produced nothing and does not want more input.
      if (!engine.needsInput()) {
        throw new ServiceException(199, "Internal error.");
      }

      try {
        // A fill of -1 outside zero-is-EOF mode is not 0, so it falls through and loops, and the
        // next decode sees the finished input.
        int fillOn = fill();
        if (fillOn == 0) {
          // A fill of zero ends this read only when requested;
          // otherwise loop and fill again.
          if (returnZeroOnEof) {
            return 0;
          }
          else {
            // In zero-is-EOF mode the end of the source ends the read.
            if (zeroIsEof && lastReadCount < 0) {
              return -1;
            }
            continue;
          }
        }
      }
      catch (ServiceException e) {
        if (ret > 0) {
          return ret;
        }
        else {
          throw e;
        }
      }
    }
  }

  @Override
  public long skip(long n) throws IOException {
    // Reads and discards in chunks of at most 1000 bytes, so n = 2500 reads 1000, 1000 and then
    // 500. A read of zero or less stops early, and the count skipped so far is returned.
    byte[] ba = new byte[1000];
    long rem = n;

    while (rem > 0) {
      int n1 = (rem > 1000 ? 1000 : (int)rem );
      int n2 = read(ba, 0, n1);
      if (n2 <= 0) {
        break;
      }
      rem -= n2;

      if (rem == 0) {
        return n;
      }
    }
    return n - rem;
  }

  @Override
  public long nextLong() {
    // Counts raw bytes taken from in by fill and by the header and footer readers, not decoded
    // bytes.
    return totalRead;
  }

  public void setReturnZeroOnEof(boolean b) {
    returnZeroOnEof = b;
  }

  /**
   * Non-blocking makes read return 0 when a fill yields zero, rather than retrying.
   */
  public void setNonBlocking(boolean nonBlocking) { setReturnZeroOnEof(nonBlocking); }

  // Streaming input arrives in parts: a read that finds nothing yet is not the end of the input.
  public void setStreaming(boolean streaming) { enableZeroIsEof(streaming); }

  // The strict flag of the creating transformer, kept for the decoding subclasses as
  // TransformOutputStream keeps it for the encoding ones.
  protected boolean strict = false;

  public void setStrict(boolean strict) { this.strict = strict; }

  /**
   * Reads four raw bytes directly from in, bypassing the decoder; end of input before all four
   * throws IOException.
   */
  protected int readBigEndianInt() throws IOException {
    byte buf[] = new byte[4];

    for (int i = 0; i < 4; ++i) {
      int c = in.read();
      totalRead++;
      if (c == -1) {
        throw new IOException(
            "Could not read from underlying input stream.");
      }
      else {
        buf[i] = (byte)c;
      }
    }

    return bytesToInt(buf, 0, 4);
  }

  /**
   * Combines len bytes with b[start] as the lowest byte, so bytes 01 02 03 04 yield 0x04030201.
   */
  protected int bytesToInt(byte[] b, int start, int len) throws IOException {
    int ret = 0;
    for (int i = len - 1; i >= 0; --i) {
      ret <<= 8;
      ret |= (((int)b[start + i]) & 0xff);
    }
    return ret;
  }

  /**
   * No-op hook; close() calls it only after the decoder has finished.
   */
  protected void finish() throws IOException {
  }

  /**
   * Consumes and discards one raw byte; end of input raises ServiceException 102.
   */
  protected void readHeaderByte() throws IOException {
    int c = in.read();
    if (c == -1) {
      throw new ServiceException(102, "The header is invalid.");
    }
    totalRead++;
  }

  /**
   * Takes up to numBytes from the decoder via takeBytes, then reads the shortfall straight from
   * in: 8 wanted with 3 returned reads 5 more. takeBytes must return no more than numBytes, or the
   * copy fails. A short source raises error 127.
   */
  protected byte[] readBytes(int numBytes) throws ServiceException {
    byte[] ret = new byte[numBytes];
    byte[] tempBuf = engine.takeBytes(numBytes);

    System.arraycopy(tempBuf, 0, ret, 0, tempBuf.length);

    if (tempBuf.length < numBytes) {
      try {
        for (int i = tempBuf.length; i < numBytes; ++i) {
          int b = in.read();
          totalRead++;
          if (b == -1) {
            throw new ServiceException(127,
                "The footer is truncated or absent.");
          }
          ret[i] = (byte)b;
        }
      }
      catch (IOException e) {
        throw new ServiceException(127,
            "The footer is truncated or absent.");
      }
    }

    return ret;
  }
}
