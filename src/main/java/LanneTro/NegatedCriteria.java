package LanneTro;

class NegatedCriteria extends CompressionStream implements ChunkWriter
{
  private int bitLength = 16;
  private ByteBuffer2 encoder = null;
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
    this.bits = new BitOutputBuffer();
    initialize();
  }
  
  @Override
  public int process(byte[] input, int offset, int maxBytes) throws ServiceException
  {
    try
    {
      // Compress the input data
      switch (state)
      {
        case 0:
          {
            state = 3;
            encoder = new ByteBuffer2(null, bitLength, this, (maxBytes > 0) ? maxBytes : 4096);
          }
        case 3:
          {
            if (!isComplete())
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
          if (encoder == null)
          {
            encoder = new ByteBuffer2(null, bitLength, this, maxBytes);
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
    if(sink != null)
    {
      try
      {
        sink.write(data, offset, count);
      }
      catch(Exception e) {}
    }
    bytesWritten += count;
  }
}
