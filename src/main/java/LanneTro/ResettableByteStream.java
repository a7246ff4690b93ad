package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
  * InputStream implementation backed by growable byte buffer.  Allows multiple
  * on-demand reads and discarding of read data.
  */
class ResettableByteStream extends InputStream {
  /**
   * readPos is the index of the last byte read, with -1 meaning nothing has been read.
   */
  private ByteBuffer3 buffer= new ByteBuffer3();
  private int readPos= -1;

  
  public ResettableByteStream() {
  }


  public void append(byte[] content) {
    buffer.append(content);
  }


  public void append(byte[] content, int start, int count) {
    buffer.append(content, start, count);
  }


  public void discardConsumed() {
    if ((readPos >= 0) && (buffer.size() > 0)) {
      // Drops the bytes up to and including readPos and resets the read position.
      buffer.removeRange(0, readPos + 1);
      readPos = -1;
    }
  }


  @Override
  public int read() throws IOException {
    readPos++;

    // Reaching the end clears the whole buffer, so earlier bytes cannot be read again.
    if ((readPos < 0) || (readPos >= buffer.size())) {
      readPos= -1;
      buffer.clear();
      return(-1);
    } else
      return (buffer.byteAt(readPos) & 0xFF);
  }


  @Override
  public int available() throws IOException {
    if (readPos < 0)
      return (buffer.size());
    else
      return(buffer.size() - readPos - 1);
  }


  @Override
  public void close() throws IOException {
    buffer.clear();
    readPos = -1;
  }
}
