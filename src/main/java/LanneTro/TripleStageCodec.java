/*
 * Encodes and decodes a tag-0x30 sequence of a VersionCodec, a DefaultRecord and a
 * CmsContentInfoParser, in that order. The second constructor builds the third element from a
 * given TagInfo.
 */
package LanneTro;

class TripleStageCodec extends Asn1Type {
  
  VersionCodec stage1 = new VersionCodec();
  DefaultRecord stage2 = new DefaultRecord();
  CmsContentInfoParser stage3 = new CmsContentInfoParser();

  public TripleStageCodec() {
    this.tag = 0x30;
  }

  public TripleStageCodec(TagInfo state) {
    this.tag = 0x30;
    this.stage3 = new CmsContentInfoParser(state);
  }

  public void encode(BerCodec buffer) throws DriverException {
    BerCodec codec = new BerCodec();

    stage1.encodeTo(codec);
    stage2.encodeTo(codec);
    stage3.encodeTo(codec);

    codec.setTag(this.tag);
    try {
      // A PacketException from writing the encoded bytes is rethrown as DriverException carrying
      // the same message.
      buffer.writeChunk(codec.encode());
    } catch (PacketException ex) {
      throw new DriverException(ex, ex.getMessage());
    }
  }

  @Override
  protected int decodeContent(byte[] buffer, int pos) {
    // Each stage must report decoded before the next one starts; otherwise the position reached is
    // returned. decodeTail runs only after all three stages are decoded.
    pos = stage1.decodeNext(buffer, pos);
    if (!stage1.decoded) return pos;

    pos = stage2.decodeNext(buffer, pos);
    if (!stage2.decoded) return pos;

    pos = stage3.decodeNext(buffer, pos);
    if (!stage3.decoded) return pos;

    return decodeTail(buffer, pos);
  }
}
