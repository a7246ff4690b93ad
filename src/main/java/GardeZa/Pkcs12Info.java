/*
 * Pairs an algorithm identifier with tagged bytes inside a SEQUENCE (tag 48). Encoding builds both
 * in a separate buffer and appends it under that tag. Decoding reads them in that order and
 * returns the current position early if either part is incomplete.
 */
package GardeZa;

class Pkcs12Info extends AsnDecoder {
  AlgorithmIdentifier header = new AlgorithmIdentifier() ;
  TaggedBytes body = new TaggedBytes() ;
  
  public Pkcs12Info() {
    // SEQUENCE
    expectedTag = 48 ;
  }
  
  @Override
  public void encodeTo(DerBuffer wb) throws ProtocolException {
    DerBuffer write = new DerBuffer() ;
    header.encodeTo(write) ;
    body.encodeTo(write) ;
    write.setEncodeTag(expectedTag) ;
    wb.appendEncoded(write.buildEncoding()) ;
  }
  
  @Override
  protected int decodeContent(byte[] ary, int off) {
    int pos = header.decode(ary, off) ;
    if (!header.complete)
      return pos ;
    pos = body.decode(ary, pos) ;
    if (!body.complete)
      return pos ;
    return skipEndOfContents(ary, pos) ;
  }
}
