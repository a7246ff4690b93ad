/*
 * Encodes and decodes a DER SEQUENCE (tag 48) made of a BaseAdapter3 header and optional content
 * whose codec is chosen from the header's object identifier. Decoding reads the header, decides
 * whether content follows, hands the content to the matching codec inside contentInfo, then parses
 * the inherited trailer. Encoding writes the header and any present content into a temporary
 * codec, tags it and passes the result to the output.
 */
package LanneTro;

class SignedDataParser extends Asn1Object2 {
  private ByteWriter owner;
  
  BaseAdapter3 header = new BaseAdapter3();
  
  ChainedTransform contentInfo = new ChainedTransform(160);
  
  public SignedDataParser() {
    this.expectedTag = 48;
  }
  
  public SignedDataParser(ByteWriter owner) {
    this.owner = owner;
    this.expectedTag = 48;
  }

  /**
   * Both entry points only delegate to the inherited decodeFrom.
   */
  public int parseNext(byte[] data, int pos) throws EncodingException { return decodeFrom(data, pos); }

  public int decodeStep(byte[] data, int pos) throws EncodingException { return decodeFrom(data, pos); }
  
  @Override
  public void writeContent(AsnCodec output) throws PgpException {
    AsnCodec encodedInfo = new AsnCodec();
    
    this.header.encode(encodedInfo);
    
    if (this.contentInfo.isPresent())
      this.contentInfo.encode(encodedInfo); 
    encodedInfo.setTag(this.expectedTag);
    output.writeEncoded(encodedInfo.buildOutput());
  }
  
  @Override
  protected int decodeContent(byte[] data, int iniPos) {
    int curPos = this.header.parse(data, iniPos);
    // Each early return gives the position reached so far and skips the trailer while the header
    // or content is incomplete.
    if (!this.header.complete)
      return curPos; 
    if (this.indefinite) {
      // With indefinite length two more bytes are needed to test for the end-of-contents zeros;
      // for data of length 10 at curPos 9 nothing further is read.
      if (curPos + 1 >= data.length)
        return curPos; 
      // two zero bytes mark the end of the contents
      if (readByte(data, curPos) == 0 && readByte(data, curPos + 1) == 0)
        this.contentInfo.setPresent(false); 
    } else if (this.header.headerLength + this.header.bodyLength >= this.bodyLength) {
      // With definite length, a header of 12 bytes plus 20 body bytes against a body length of 32
      // already fills the body, so no content is decoded.
      this.contentInfo.setPresent(false);
    } 
    if (this.contentInfo.isPresent()) {
      if (this.header.oid.equals("1.2.840.113549.1.7.3")) {
        curPos = this.contentInfo.decodeWith(data, curPos, new CompositeFilter(this.owner));
      } else if (this.header.oid.equals("1.2.840.113549.1.7.2")) {
        curPos = this.contentInfo.decodeWith(data, curPos, new ExtendedHeaderCodec(this.owner));
      } else if (this.header.oid.equals("1.2.840.113549.1.7.1")) {
        curPos = this.contentInfo.decodeWith(data, curPos, new EmptyParams(this.owner));
      } else if (this.header.oid.equals("1.2.840.113549.1.9.16.1.9")) {
        curPos = this.contentInfo.decodeWith(data, curPos, new SequenceCodec3(this.owner));
      } else if (this.header.oid.equals("1.2.840.113549.1.7.6")) {
        curPos = this.contentInfo.decodeWith(data, curPos, new PairedCodec2());
      } else if (this.header.oid.equals("1.3.6.1.5.5.7.12.3")) {
        curPos = this.contentInfo.decodeWith(data, curPos, new TerminalSegment());
      } else {
        throw new PgpException(224, "Unrecognized Content-Type object identifier " + this.header.oid);
      } 
    }
    if (this.contentInfo.isPresent() && !this.contentInfo.complete)
      return curPos; 
    curPos = parseTrailer(data, curPos);
    return curPos;
  }
}
