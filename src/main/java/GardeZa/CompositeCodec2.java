package GardeZa;

/**
 * A constructed element made of three consecutive parts.
 */
class CompositeCodec2 extends AsnDecoder
{
  TaggedBlockParser firstPart = new TaggedBlockParser();
  AlgorithmIdentifier secondPart = new AlgorithmIdentifier();  
  ByteArrayItem thirdPart = new ByteArrayItem();
  
  public CompositeCodec2()
  {
    this.expectedTag = 48;
  } 
  
  /**
   * Encode bytes into the output stream.
   * @param output A byte writer.
   */
  @Override
  public void encodeTo(DerBuffer output)
                  throws CryptoException2
  {
    DerBuffer contents = new DerBuffer();
    
    firstPart.encodeTo(contents);
    secondPart.encodeTo(contents);
    thirdPart.encodeTo(contents);

    contents.setEncodeTag(expectedTag);
    output.appendData(contents.buildEncoding());
  }  
  
  /**
   * Decode the contents of the object of this class.
   * @param buf An input data block.
   * @param pos Position in the block.
   * @return The position after the decoded contents.
   */
  @Override
  protected int decodeContent(byte[] buf, int pos)
  {
    pos = firstPart.decode(buf, pos);
    if ( firstPart.decoded == false ) return pos;
    
    pos = secondPart.decode(buf, pos);
    if ( secondPart.decoded == false ) return pos;
    
    pos = thirdPart.decode(buf, pos);
    if ( thirdPart.decoded == false ) return pos;
    
    return skipEndOfContents(buf, pos);
  }
}
