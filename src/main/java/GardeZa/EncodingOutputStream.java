/*
 * Streams bytes through a StreamEncoder2 into a sink that wraps the given OutputStream, with
 * onStart and onClose hooks that subclasses can override. onStart runs once before the first write
 * reaches the encoder, or at close if nothing was written. Close then finishes the encoder, runs
 * onClose, and flushes and closes the sink, after which writes and flushes throw IOException.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;

class EncodingOutputStream extends OutputStream {
  protected StreamEncoder2 encoder = null;
  protected OutputSink2 sink = null;
  protected boolean started = false;
  boolean closed = true;

  public EncodingOutputStream() {
    this.sink = null;
    this.encoder = null;
    this.closed = false;
  }

  public EncodingOutputStream(OutputStream output) {
    this.sink = new TeeOutputStream(output, null);
    this.encoder = new StreamEncoder2(sink);
    this.started = false;
    this.closed = false;
  }

  /**
   * Passes the flag on as the sink's enabled state; with no sink it does nothing.
   */
  void setFinal(boolean isFinal) {
    if (sink != null) {
      sink.setEnabled(isFinal);
    }
  }

  void setOption(int option) {
    encoder.setOption(option);
  }

  protected void onStart() throws IOException {
  }

  protected void onClose() throws IOException {
  }

  @Override
  public void write(int value) throws IOException {
    byte[] temp = new byte[1];
    temp[0] = (byte)value;
    write(temp, 0, 1);
  }

  @Override
  public void write(byte[] buffer) throws IOException {
    write(buffer, 0, buffer.length);
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    if (closed) {
      throw new IOException("Output stream was already closed.");
    }
    if (offset < 0 || offset + length > buffer.length) {
      throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
    }
    // The hook runs before any bytes reach the encoder, so output from onStart comes ahead of the
    // encoded data.
    if (!started) {
      onStart();
      started = true;
    }
    encoder.write(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    // A second close is a no-op.
    if (closed) {
      return;
    }
    if (!started) {
      onStart();
    }
    // The encoder is finished before onClose runs, so anything onClose writes comes after the
    // encoded data.
    encoder.finish();
    onClose();
    sink.flush();
    sink.close();
    closed = true;
  }

  @Override
  public void flush() throws IOException {
    if (closed) {
      throw new IOException("Output stream was already closed.");
    }
    encoder.flush();
    sink.flush();
  }
}
