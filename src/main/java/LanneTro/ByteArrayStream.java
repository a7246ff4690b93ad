package LanneTro;

import java.io.IOException;

/**
 * Reads from a byte array with a movable position and a single mark.
 */
public class ByteArrayStream
    extends AbstractOutputStream {
  private static byte[] EMPTY_BYTES = new byte[0];
  private byte[] data;
  // index of the last byte read; -1 before the first read
  private int pos;
  private int count;
  private int mark = -1;

  /**
   * Creates a new <code>ByteArrayStream</code> so that it uses
   * <code>data</code> as its buffer array.
   *
   */
  public ByteArrayStream(byte[] data) {
    // pos sits one before the next byte to read, so -1 makes the first read return data[0].
    pos = -1;
    if (data != null) {
      this.data = data;
      this.count = data.length;
    } else {
      this.data = EMPTY_BYTES;
      this.count = 0;
    }
  }

  @Override
  public void mark() throws IOException {
    mark = pos;
  }

  @Override
  public void reset() throws IOException {
    // Calling reset without a mark leaves the position alone. The mark is cleared either way, so
    // each mark serves one reset.
    if (mark > -1) {
      pos = mark;
    }
    mark = -1;
  }

  @Override
  public void seek(int pos) throws IOException {
    // seek(0) makes the next read return data[0].
    this.pos = pos - 1;
  }

  @Override
  public int available() throws IOException {
    return count - (pos + 1);
  }

  @Override
  public boolean hasRemaining() throws IOException {
    return pos + 1 < count;
  }

  @Override
  public void skip(int n) throws IOException {
    pos += n;
  }

  @Override
  public int read() throws IOException {
    // Returns 0 to 255. Reading past the end throws an index exception instead of returning -1.
    return 0xff & data[++pos];
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // Always copies exactly len bytes and throws if fewer remain.
    System.arraycopy(data, pos + 1, b, off, len);
    pos += len;
    return len;
  }
}
