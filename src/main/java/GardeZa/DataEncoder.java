package GardeZa;

/**
 * Encodes the buffered data in blocks and passes the output to a sink.
 */
class DataEncoder extends BlockStreamBase implements KeyPacketView
{
  /**
   * Used when the encoder is created, so it must be set before the first process call.
   */
  private int    blockSize = 16;
  private BlockEncoder     encoder   = null;
  private ByteSink2 sink      = null;

  /**
   * Create a new DataEncoder.
   *
   * @param blockSize
   *            The block size.
   */
  public DataEncoder (int blockSize)
  {
    this.blockSize = blockSize;
    this.state = 0;
    this.buffer = new BitOutputBuffer2 ();

    initialize();
  }

  /**
   * Encode the buffered data according to the current state.
   *
   * @param data
   *            Not used.
   * @param offset
   *            Not used.
   * @param length
   *            The encoder buffer size.
   * @return Always 0.
   */
  @Override
  public int process (byte[] data, int offset, int length) throws CodedException2
  {
    try
    {
      switch (state)
      {
        // State 0 creates the encoder once, with a buffer of 4096 when length is 0 or less, and
        // then falls through to drain the input.
        case 0:
          state = 3;
          encoder = new BlockEncoder (null, blockSize, this, ((length > 0) ? length : 4096));
          break;
        // State 1 flushes the encoder; process then goes to state 2 and does nothing on later
        // calls.
        case 1:
          if (encoder == null)
            encoder = new BlockEncoder (null, blockSize, this, length);

          encoder.finish ();

          state = 2;
          return 0;
        case 3:
          break;
        default:
          return 0;
      }

      if (!isFinished ())
      {
        int b;

        // Reads until readByte returns -1, draining all bytes buffered so far.
        while ((b = readByte ()) != -1)
          encoder.write (b);
      }
    }
    catch (Exception e)
    {
      // Any failure, the cause included, becomes code 104.
      throw new CodedException2 (104, "Error encoding data.");
    }

    return 0;
  }

  public void setSink (ByteSink2 sink)
  {
    this.sink = sink;
  }

  public void writeToSink (byte[] data, int offset, int length)
  {
    // Without a sink the output is dropped but position still advances.
    if (sink != null)
    {
      try
      {
        sink.write (data, offset, length);
      }
      catch (Exception e)
      {
        throw new RuntimeException (e);
      }
    }

    // Increment position
    position += length;
  }

}
