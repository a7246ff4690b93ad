/*
 * Encodes and decodes two DsaPublicKey values, in order, inside one tagged container. Encoding
 * writes both into a buffer and wraps it. Decoding reads them in the same order and stops at the
 * first part that fails.
 */
package GardeZa;

class TwoPartCodec extends AsnDecoder {
  DsaPublicKey first = new DsaPublicKey();
  DsaPublicKey second = new DsaPublicKey();

  public TwoPartCodec() {
    this.expectedTag = 48;
  }

  @Override
  public void encodeTo(DerBuffer output) throws ProtocolException {
    DerBuffer content = new DerBuffer();
    this.first.encodeTo(content);
    this.second.encodeTo(content);
    content.setEncodeTag(this.expectedTag);
    output.appendData(content.buildEncoding());
  }

  /**
   * Returns the offset reached. If a part fails to decode, this is the offset where decoding
   * stopped, and the caller can detect the failure from that part's decoded flag.
   */
  @Override
  protected int decodeContent(byte[] data, int offset) {
    int afterFirst = this.first.decode(data, offset);
    if (!this.first.decoded) {
      return afterFirst;
    } else {
      // The second part starts exactly where the first one ended.
      int afterSecond = this.second.decode(data, afterFirst);
      if (!this.second.decoded) {
        return afterSecond;
      } else {
        // Once both parts decode, the returned offset is moved past any end-of-contents marker.
        int end = this.skipEndOfContents(data, afterSecond);
        return end;
      }
    }
  }
}
