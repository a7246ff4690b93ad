/*
 * Presents a compressed byte source as an InputStream of inflated bytes. read pulls chunks from
 * the source into a shared buffer through fillBuffer, hands them to the DeflateDecoder and returns
 * what it produces. An optional Checksum2 is updated with each decoded range, and close compares
 * it with expectedChecksum. Subclasses can override finish, which close runs once the decoder is
 * done, and use readFooter to collect trailing bytes after the compressed data. Flags choose
 * whether close also closes the source, whether an empty non-blocking fetch returns 0, and whether
 * the end of the source ends reading quietly.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

public class DecodingInputStream extends InputStream {
  protected InputStream source;
  protected boolean closed;
  protected DeflateDecoder decoder;
  protected byte[] buffer;
  protected int bufferCount;
  /**
   * Counts bytes taken from the source, including footer bytes; fillBuffer adds the raw read
   * result, so an end-of-stream -1 is added too.
   */
  protected long totalRead = 0L;
  protected Checksum2 checksum = null;
  /**
   * Zero turns the checksum comparison in close off.
   */
  int expectedChecksum = 0;
  private byte[] singleByte = new byte[1];
  protected boolean closeSource = false;
  private boolean nonBlocking = false;
  /**
   * When true, fillBuffer returns 0 on an empty or ended source instead of passing the end to the
   * decoder.
   */
  private boolean tolerateEof = false;
  public void setCloseSource(boolean closeSource) {
    this.closeSource = closeSource;
  }
  public DecodingInputStream(InputStream source) {
    this.source = source;
    decoder = new DeflateDecoder();
    bufferCount = 0;
    buffer = new byte[4096];
    closed = false;
  }
  public DecodingInputStream(InputStream source, DeflateDecoder decoder, int bufferSize) {
    this.source = source;
    this.decoder = decoder;
    bufferCount = 0;
    buffer = new byte[bufferSize];
    expectedChecksum = 0;
    closed = false;
  }
  @Override
  public int available() throws IOException {
    if (closed) {
      throw new IOException("Input stream was already closed.");
    }
    // Reports 1 whenever the decoder is unfinished, even if no bytes are ready yet, so the value
    // is a hint and not a count.
    return (decoder.isFinished()) ? 0 : 1;
  }
  @Override
  public void close() throws IOException {
    if (closed) {
      return;
    }
    // A mismatch throws before the source is closed and before closed is set, so the stream stays
    // open and a later close checks again.
    if (this.expectedChecksum != 0 &&
      this.checksum != null &&
      this.expectedChecksum != checksum.getValue()) {
      throw new DriverException(127, "The CRC checksum is incorrect.");
    }

    // finish runs only when decoding completed; closing early skips it.
    if (decoder.isFinished()) {
      finish();
    }
    if (this.closeSource) {
      this.source.close();
    }
    closed = true;
  }
  protected int fillBuffer() throws IOException {
    bufferCount = this.source.read(buffer, 0, buffer.length);
    totalRead += bufferCount;
    // With tolerateEof, a count of 0 or -1 feeds nothing to the decoder, and bufferCount keeps the
    // -1 for read to see.
    if (this.tolerateEof && bufferCount <= 0) {
      return 0;
    }
    if (bufferCount < 0) {
      // A negative count means the source ended while the decoder still wanted data, which
      // throwEndsEarly deals with.
      decoder.throwEndsEarly();
    } else if (bufferCount > -1) {
      decoder.setInput(buffer, 0, bufferCount);
    }
    return bufferCount;
  }
  @Override
  public int read() throws IOException {
    // Masking maps a decoded byte 0xFF to 255, so it can't be mistaken for the -1 end marker.
    if (read(singleByte, 0, 1) > 0) {
      return singleByte[0] & 0xff;
    }
    return -1;
  }
  @Override
  public int read(byte[] bs, int i, int len) throws IOException {
    if (closed) {
      throw new IOException("Input stream was already closed.");
    }
    if (i < 0 || i + len > bs.length) {
      throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
    }
    int n;
    block:
    while (true) {
      // Loops until the decoder yields bytes, finishes, or needs input that fillBuffer then
      // supplies; a decoder that produced nothing yet wants no input is treated as internal error
      // 199.
      n = decoder.inflate(bs, i, len);
      if (checksum != null) {
        checksum.update(bs, i, n);
      }
      if (n > 0) {
        return n;
      }
      if (decoder.isFinished()) {
        return -1;
      }
      if (!decoder.needsInput()) {
        throw new DriverException(199, "Internal error.");
      }
      try {
        // In non-blocking mode an empty fetch breaks out and read returns 0, meaning no data yet;
        // with tolerateEof also set, the end of the source returns 0 here, not -1.
        if (fillBuffer() != 0 || !this.nonBlocking) {
          // When EOF is tolerated, the end of the source ends the read.
          if (this.tolerateEof && bufferCount < 0) {
            return -1;
          }
          continue block;
        }
        break;
      } catch (DriverException ex) {
        if (n > 0) {
          return n;
        }
        throw ex;
      }
    }
    return 0;
  }
  @Override
  public long skip(long l) throws IOException {
    int read;
    byte[] bs = new byte[1000];
    long l1 = l;
    // Skips in chunks of at most 1000 bytes: skip(2500) reads 1000, 1000, 500 and returns 2500; a
    // read of 0 or -1 stops early and returns the amount skipped so far.
    while ((read = read(bs, 0, (int)((l > 1000L) ? 1000L : l))) > 0) {
      l -= read;
      if (l == 0L) {
        return l1;
      }
    }

    return l1 - l;
  }
  public void setNonBlocking(boolean nonBlocking) {
    this.nonBlocking = nonBlocking;
  }
  protected void finish() throws IOException {}
  /**
   * Takes bytes the decoder still holds via drain, then reads the rest one by one from the source;
   * for i = 8 with 3 drained, 5 come from the source. drain must return at most i bytes, and a
   * short source or IOException becomes error 127.
   */
  protected byte[] readFooter(int i) throws DriverException {
    byte[] bs = new byte[i];
    byte[] bs1 = decoder.drain(i);
    System.arraycopy(bs1, 0, bs, 0, bs1.length);
    if (bs1.length < i) {
      try {
        for (int length = bs1.length; length < i; ++length) {
          int read = this.source.read();
          totalRead += 1L;
          if (read == -1) {
            throw new DriverException(127, "The footer is truncated or absent.");
          }
          bs[length] = (byte)read;
        }
      } catch (IOException ex) {
        throw new DriverException(127, "The footer is truncated or absent.");
      }
    }
    return bs;
  }
}
