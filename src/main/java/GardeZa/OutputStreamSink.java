package GardeZa;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to an output stream, or appends to a file.
 */
public class OutputStreamSink implements StreamWrapper {
  private final OutputStream output;
  private long position = 0;
  private boolean open = true;

  public OutputStreamSink(OutputStream output) {
    this.output = output;
  }

  public OutputStreamSink(String path) throws FileNotFoundException {
    this(new FileOutputStream(path, true));
  }

  public boolean isReadable() { return false; }

  public boolean isWritable() { return open; }

  public boolean isOpen() { return open; }

  public boolean isSeekable() { return false; }

  public boolean isAppendOnly() { return true; }

  public void seek(long offset, SeekOrigin origin) throws IOException {
    throw new IOException("The stream does not support seeking.");
  }

  public int readBytes(byte[] bytes) throws IOException {
    return readBytes(bytes, 0, bytes.length);
  }

  public int readBytes(byte[] bytes, int offset, int count) throws IOException {
    throw new IOException("The stream is open for writing only.");
  }

  public void writeBytes(byte[] bytes) throws IOException {
    writeBytes(bytes, 0, bytes.length);
  }

  public void writeBytes(byte[] bytes, int offset, int size) throws IOException {
    output.write(bytes, offset, size);
    position += size;
  }

  public void setPosition(long position) throws IOException {
    seek(position, SeekOrigin.BEGIN);
  }

  public void setLength(long length) throws IOException {
    throw new IOException("The length of the stream cannot be set.");
  }

  /**
   * Writing has no modes.
   */
  public void setMode(int mode) {
  }

  public void flush() throws IOException {
    output.flush();
  }

  public void close() throws IOException {
    open = false;
    output.close();
  }

  /**
   * The bytes written so far.
   */
  public long length() {
    return position;
  }
}
