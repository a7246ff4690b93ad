package LanneTro;

/**
 * Encodes the input data through an encoding buffer.
 */
class EncodingStream extends AbstractStreamCodec implements StreamEncoder {
  private int blockSize = 16;
  private EncodingBuffer encoder = null;
  private ArchiveComponent sink = null;

  public EncodingStream(int bufferSize) {
    this.blockSize = bufferSize;
    state = 0;
    bits = new BitOutputBuffer2();
    reset();
  }

  /**
   * Encodes the available input data.
   * 
   * @param outputBuf - the output buffer.
   * @param count - buffer size used when the encoder is created.
   * 
   * @return always 0
   */
  public int transform(byte[] outputBuf, int off, int count) throws PgpException {
    try {
      switch (state) {
      case 0:
        // Prepare to encode payload.
        state = 3;

        // Create the output buffer.
        encoder = new EncodingBuffer(null, blockSize, this, (count > 0) ? count : 4096);
        break;
      case 1:
        // Prepare to flush the output buffer.
        if (null == encoder) {
          // Here count is passed as given, so a flush before any setup uses the caller's count
          // even if it is zero.
          encoder = new EncodingBuffer(null, blockSize, this, count);
        }

        encoder.flush();
        state = 2;
        return 0;
      case 3: // Run.
        break;
      default:
        return 0;
      }

      // Process data.
      if (!isInputConsumed()) {
        int next;

        while ((next = readByte()) != -1) {
          encoder.writeByte(next);
        }
      }
    } catch (Exception e) {
      // The cause is dropped; every failure surfaces as code 104.
      throw new PgpException(104, "Error encoding data.");
    }

    return 0;
  }

  public void setSink(ArchiveComponent writer) {
    this.sink = writer;
  }

  /**
   * Write failures on the sink are passed on to the caller.
   */
  public void writeToSink(byte[] output, int start, int length) {
    if (null != sink) {
      try {
        sink.writeBytes(output, start, length);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    outputCount += length;
  }
}
