package LanneTro;

/**
 * Sequence (tag 0x30) of three children. encode and decodeContent must keep the same order.
 */
class ResponseCodec extends Asn1Type
{
  SecondaryCodec secondary = new SecondaryCodec();
  AlgorithmParser parser = new AlgorithmParser();
  KeyWritable keyWriter = new KeyWritable();
  
  /**
   * <p>Constructs the instance.</p>
   */
  public ResponseCodec()
  {
    tag = 0x30;
  }
  
  /**
   * Encode to
   *
   * @param output The output
   * @throws DriverException If an error occurs
   */
  @Override
  public void encode(BerCodec output) throws DriverException
  {
    BerCodec temp = new BerCodec();
    
    secondary.encode(temp);
    parser.encodeTo(temp);
    keyWriter.encodeTo(temp);

    temp.setTag(tag);
    output.appendData(temp.encode());
  }
  
  /**
   * Decodes
   *
   * @param input The input
   * @param offset The offset
   * @return The result value
   */
  @Override
  protected int decodeContent(byte[] input, int offset)
  {
    // Each step stops at the first incomplete child and returns its index, so decoding resumes
    // there when more data arrives. The tail is read only after all three.
    int index = secondary.decode(input, offset);
    if(!secondary.decoded)
    {
      return index;
    }
    
    index = parser.parseSegment(input, index);
    if(!parser.decoded)
    {
      return index;
    }
    
    index = keyWriter.decodeFrom(input, index);
    if(!keyWriter.decoded)
    {
      return index;
    }
    
    return decodeTail(input, index);
  }
}
