package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/** Reads through a byte array buffer as an input stream. */
class ByteBufferStream extends InputStream {
  /**
   * position is the read cursor; bytes before it have already been consumed.
   */
  int position;
  byte[] buffer;

  public ByteBufferStream(byte[] _buffer) {
    position = 0;
    buffer = null;
    buffer = _buffer;
  }

  /** Copies the given bytes to the end of the buffer, growing the buffer. */
  public void append(byte[] data, int offset, int length) {
    // Grows to exactly the current length plus length, so each append reallocates.
    int end = buffer.length;
    if (length > 0) {
      byte[] expand = new byte[buffer.length];
      System.arraycopy(buffer, 0, expand, 0, buffer.length);
      buffer = new byte[end + length];
      System.arraycopy(expand, 0, buffer, 0, expand.length);
    }

    // Data is written after the existing bytes, and position does not move.
    System.arraycopy(data, offset, buffer, end, length);
  }

  /** Returns next byte in stream and increments pointer. */
  @Override
  public int read() {
    // Once over 64 KiB has been read, consumed bytes are dropped and the cursor returns to 0.
    if (position > 65536) {
      byte[] trim = new byte[buffer.length - position];
      System.arraycopy(buffer, position, trim, 0, buffer.length - position);
      buffer = trim;
      position = 0;
    }

    // Returns the byte as 0 to 255, or -1 at the end of the buffer.
    return position < buffer.length ? (buffer[position++] & 255) : -1;
  }

  /** Reads byte array data to be compatible with InputStream. */
  @Override
  public int read(byte[] data) throws IOException {
    return read(data, 0, data.length);
  }

  /**
   * Reads byte array data to be compatible with InputStream.
   * 
   * @param data array to read data into.
   * @param offset offset in array to start reading data into.
   * @param length length of data to read.
   * @return the number of bytes read.
   */
  @Override
  public int read(byte[] data, int offset, int length) throws IOException {
    int retLength = 0;

    for (int i = 0; i < length; i++) {
      int b = read();
      if (b == -1)
        break;
      // A null array still consumes and counts bytes, which skips them.
      if (data != null)
        data[offset + i] = (byte) b;
      retLength++;
    }

    // Returns -1 when no bytes were left and bytes were requested.
    return (retLength == 0 && length > 0) ? -1 : retLength;
  }
}
