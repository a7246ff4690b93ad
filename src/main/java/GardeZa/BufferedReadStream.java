package GardeZa;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a file or an input stream through a buffer. The mode is the number of bytes that stay
 * readable again: with a mode above zero the start is marked, and the stream can be moved back to
 * any position within that many bytes; without one it only reads forward.
 */
public class BufferedReadStream implements StreamWrapper {
  private final BufferedInputStream input;
  private final long fileLength;
  private long position = 0;
  private int mode = -1;
  private boolean open = true;

  public BufferedReadStream(BufferedInputStream input) {
    this(input, -1);
  }

  public BufferedReadStream(BufferedInputStream input, int mode) {
    this(input, mode, -1);
  }

  public BufferedReadStream(String path) throws FileNotFoundException {
    this(path, -1);
  }

  public BufferedReadStream(String path, int mode) throws FileNotFoundException {
    this(new BufferedInputStream(new FileInputStream(path)), mode, new File(path).length());
  }

  private BufferedReadStream(BufferedInputStream input, int mode, long fileLength) {
    this.input = input;
    this.fileLength = fileLength;
    setMode(mode);
  }

  public boolean isReadable() { return open; }

  public boolean isWritable() { return false; }

  public boolean isOpen() { return open; }

  public boolean isSeekable() { return mode > 0; }

  public boolean isAppendOnly() { return false; }

  /**
   * Marks the current position, which seeks then count from.
   */
  public void setMode(int mode) {
    this.mode = mode;
    if (mode > 0) {
      input.mark(mode);
      position = 0;
    }
  }

  /**
   * Moves back to the mark and skips forward to the position asked for.
   */
  public void seek(long offset, SeekOrigin origin) throws IOException {
    if (!isSeekable()) {
      throw new IOException("The stream does not support seeking.");
    }
    long target = offset;
    if (origin == SeekOrigin.CURRENT) {
      target = position + offset;
    } else if (origin == SeekOrigin.END) {
      target = length() + offset;
    }
    if (target < 0 || target > mode) {
      throw new IOException("The position is out of the range that can be read again.");
    }
    input.reset();
    position = 0;
    while (position < target) {
      long skipped = input.skip(target - position);
      if (skipped <= 0) {
        break;
      }
      position += skipped;
    }
  }

  public int readBytes(byte[] bytes) throws IOException {
    return readBytes(bytes, 0, bytes.length);
  }

  /**
   * Returns the count read, or -1 at the end of the stream.
   */
  public int readBytes(byte[] bytes, int offset, int count) throws IOException {
    int read = input.read(bytes, offset, count);
    if (read > 0) {
      position += read;
    }
    return read;
  }

  public void writeBytes(byte[] bytes) throws IOException {
    writeBytes(bytes, 0, bytes.length);
  }

  public void writeBytes(byte[] bytes, int offset, int size) throws IOException {
    throw new IOException("The stream is open for reading only.");
  }

  public void setPosition(long position) throws IOException {
    seek(position, SeekOrigin.BEGIN);
  }

  public void setLength(long length) throws IOException {
    throw new IOException("The stream is open for reading only.");
  }

  /**
   * A read stream holds nothing to write out.
   */
  public void flush() {
  }

  public void close() throws IOException {
    open = false;
    input.close();
  }

  /**
   * The file's length, or for a stream the bytes read so far and those still available.
   */
  public long length() throws IOException {
    return fileLength >= 0 ? fileLength : position + input.available();
  }
}
