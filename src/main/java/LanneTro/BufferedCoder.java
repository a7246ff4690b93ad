package LanneTro;

/**
 * A coder which reads bytes through a bit buffer.
 * You must call the {@link #setInput(byte[], int, int)} to provide data.
 */
abstract class BufferedCoder {
  byte[] scratch;

  int minLength;

  int maxLength;

  byte[] inputBuffer;

  int inputOffset;

  // end of the input: offset plus length
  int inputLimit;

  // total bytes read from the engine
  long bytesRead;

  BitBuffer2 engine;

  // 0 idle, 1 pending, 2 finished, 3 ended
  int state;

  /**
   * Resets everything to the initial state.
   */
  public void reset() {
    // minLength and maxLength go back to 1, but the input fields are left as they are; call
    // setInput again after a reset.
    state = 0;
    bytesRead = 0;
    engine.reset();
    minLength = 1;
    maxLength = 1;
  }

  /**
   * Whether all input bytes are consumed and the engine is empty.
   */
  public boolean isInputExhausted() {
    return (inputOffset == inputLimit && engine.isEmpty());
  }

  /**
   * Whether the data has finished and the engine is empty.
   */
  public boolean isFinished() {
    return (state == 2 && engine.isEmpty());
  }

  /**
   * Return true if the coder is idle and the engine is empty.
   */
  public boolean isIdle() {
    return (state == 0 && engine.isEmpty());
  }

  /**
   * The actual coding process.
   *
   * @param buffer The output buffer.
   * @param offset Output buffer's offset.
   * @param length Output Bytes to read.
   *
   * @return Returns the actual bytes read.
   *
   * @exception ConfigException Invalid data encountered.
   */
  public abstract int process(byte[] buffer, int offset, int length) throws
      ConfigException;

  /**
   * Reads from the engine and adds the count to bytesRead.
   */
  public int readAndCount(byte[] b, int offset, int count) {
    int read = engine.readBytes(b, offset, count);
    bytesRead += read;
    return read;
  }

  /**
   * Finishes the compressed block of an encoder.
   */
  public int finishEncode(byte[] buffer, int offset, int length) {
    // Only when bits are pending: three zero bits, then padding to a byte, then 0x0000 and 0xFFFF.
    // This appears to be a stored-block header with LEN 0 and NLEN 0xFFFF.
    if (engine.bitCount > 0) {
      engine.writeBits(0, 3);
      engine.flushPartialByte();
      engine.writeBits(0x0000, 16); //   this sequence is used to mark the end of compress block.
      engine.writeBits(0xffff, 16); //
    }
    return engine.readBytes(buffer, offset, length);
  }

  /**
   * Sets the input buffer.
   */
  public void setInput(byte[] inputBuffer, int offset, int length) {
    this.inputBuffer = inputBuffer;
    this.inputOffset = offset;
    // For example, offset 4 and length 10 give a limit of 14, so inputOffset == inputLimit means
    // all input is used.
    this.inputLimit = offset + length;
  }

  public void markPending() {
    state = 1;
  }

  public void markEnded() {
    state = 3;
  }
}
