package GardeZa;

/**
 * An X.509 Certificate: SEQUENCE { tbsCertificate, signatureAlgorithm, signature BIT STRING }.
 */
class CompositeCodec2 extends AsnDecoder
{
  /**
   * The three parts are written and read in this field order; encodeTo and decodeContent must keep
   * the same sequence.
   */
  TaggedBlockParser tbsCertificate = new TaggedBlockParser();
  AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier();  
  ByteArrayItem signature = new ByteArrayItem();
  
  public CompositeCodec2()
  {
    // 48 is the DER tag for a constructed SEQUENCE.
    this.expectedTag = 48;
  } 
  
  /**
   * Encode bytes into the output stream.
   * @param output A byte writer.
   */
  @Override
  public void encodeTo(DerBuffer output)
                  throws ProtocolException
  {
    // The contents go to a separate buffer first, so their total length is known when the SEQUENCE
    // header is built.
    DerBuffer contents = new DerBuffer();
    
    tbsCertificate.encodeTo(contents);
    signatureAlgorithm.encodeTo(contents);
    signature.encodeTo(contents);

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
    // Each step stops at the first part that is not fully decoded and returns the position reached
    // so far. End-of-contents is skipped only after all three parts are decoded.
    pos = tbsCertificate.decode(buf, pos);
    if ( tbsCertificate.complete == false ) return pos;
    
    pos = signatureAlgorithm.decode(buf, pos);
    if ( signatureAlgorithm.complete == false ) return pos;
    
    pos = signature.decode(buf, pos);
    if ( signature.decoded == false ) return pos;
    
    return skipEndOfContents(buf, pos);
  }
}
