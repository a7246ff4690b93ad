package LanneTro;

class NegatedCriteria extends AbstractStreamCodec implements ChunkWriter
{
  private int bitLength = 16;
  private LzwEncoder encoder = null;
  private ByteSink sink = null;
  
  /**
   * <p>Constructs the instance.</p>
   *
   * @param bitLength The length
   */
  public NegatedCriteria(int bitLength)
  {
    this.bitLength = bitLength;
    this.state = 0;
    this.bitOutput = new BitOutputBuffer2();
    reset();
  }
  
  /**
   * State 0 starts, 3 encodes input, 1 finishes and 2 is done. Any exception becomes
   * ServiceException 104, and the return is always 0.
   */
  @Override
  public int transform(byte[] input, int offset, int maxBytes) throws ServiceException
  {
    try
    {
      // Compress the input data
      switch (state)
      {
        // No break here, so the first call also encodes the available input. Buffer size is
        // maxBytes, or 4096 when that is 0 or less.
        case 0:
          {
            state = 3;
            encoder = new LzwEncoder(null, bitLength, this, (maxBytes > 0) ? maxBytes : 4096);
          }
        case 3:
          {
            if (!isInputConsumed())
            {
              // Read as many bytes as we can from the input buffer
              int octet;
              while ((octet = readByte()) !=  -1)
              {
                encoder.write(octet);
              }
            }
          }
          break;
        case 1:
          // Created here when no input was ever encoded, so finishing still runs.
          if (encoder == null)
          {
            encoder = new LzwEncoder(null, bitLength, this, maxBytes);
          }
          encoder.finish();
          state = 2;
          break;
        default:
      }
    }
    catch (Exception e)
    {
      throw new ServiceException(104, "Error encoding data.");
    }
    return 0;
  }
  
  /**
   * Sets the sink
   *
   * @param target The target
   */
  @Override
  public void setSink(ByteSink target)
  {
    this.sink = target;
  }

  /**
   * Writes
   *
   * @param data  The data
   * @param offset The offset
   * @param count   The count
   */
  @Override
  public void write(byte[] data, int offset, int count)
  {
    // With no sink the bytes are dropped but still counted.
    if(sink != null)
    {
      try
      {
        sink.write(data, offset, count);
      }
      catch(Exception e) { throw new RuntimeException(e); }
    }
    outputCount += count;
  }
}
