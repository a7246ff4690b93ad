/*
 * Forwards written bytes to an optional output stream and an optional digest sink, so both see the
 * same bytes in the same order. A null target is simply skipped. Bytes pending in the internal
 * buffer are written before any new bytes, and flush and close drain that buffer with a
 * zero-length write.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class CipherOutputWrapper implements CipherStream {
  Vector chunks = new Vector<>();
  Vector marks = new Vector<>();
  long totalWritten = 0;
  private OutputStream out;
  private ByteSink4 digest;
  byte[] buffer = new byte[1000];
  int bufferLength = 0;
  /**
   * Only when this is true does close also close the wrapped stream; the digest sink is never
   * closed here.
   */
  private boolean closeOut = false;

  /** Sets the stream closure characteristic. The default is false. */
  public void setCloseOut(boolean closeOutValue) {
    closeOut = closeOutValue;
  }

  /** Creates a new instance. */
  public CipherOutputWrapper(OutputStream out, ByteSink4 digest) {
    this.out = out;
    this.digest = digest;
  }

  public void writeBytes(byte[] bytes, int offset, int length)
    throws IOException {
    // Flush any previously buffered data.
    if (bufferLength != 0) {
      if (out != null) {
        out.write(buffer, 0, bufferLength);
      }
      if (digest != null) {
        digest.write(buffer, 0, bufferLength);
      }
      // Cleared after draining so the same pending bytes are not written a second time.
      bufferLength = 0;
    }
    // Write the given bytes.
    if (length != 0) {
      if (out != null) {
        out.write(bytes, offset, length);
      }
      if (digest != null) {
        digest.write(bytes, offset, length);
      }
    }
  }

  public void flush()
      throws IOException {
    // A null array with length 0 writes no new bytes; it only drains pending buffered data.
    writeBytes(null, 0, 0);
    if (out != null) {
      out.flush();
    }
  }

  public void close()
    throws IOException {
    writeBytes(null, 0, 0);
    if (out != null && closeOut) {
      out.close();
    }
  }
}
