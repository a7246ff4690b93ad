package GardeZa;

/**
 * Output that forwards each written block to a listener buffer while one is set.
 *
 *
 */
class ListenerOutput extends BufferedOutput {
  Buffer listener = null;

  /**
   *
   * @param cache Object
   * @param aOut Object
   */
  public ListenerOutput(Object cache, Object aOut) {
    super(cache, aOut);
  }

  /**
   *
   * @param buf Buffer
   */
  public void setListener(Buffer buf) {
    this.listener = buf;
    // Output is forwarded only while a listener is set. Clearing it disables forwarding.
    setEnabled(listener != null);
  }

  public void clearListener() {
    // Pending data is flushed before the listener is removed, so it still reaches the old
    // listener.
    flush();
    setListener( (Buffer) null);
  }


  @Override
  protected void writeBlock(byte[] buf, String name, long selfBytes, int inputStream) {
    Buffer buffer = listener;
    if (buffer != null) {
      // Only the bytes are forwarded. The name, size and stream arguments are ignored.
      buffer.write(buf);
    }
  }
}
