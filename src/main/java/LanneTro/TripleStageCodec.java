package LanneTro;

class TripleStageCodec extends Asn1Type {
  
  VersionCodec stage1 = new VersionCodec();
  DefaultRecord stage2 = new DefaultRecord();
  CmsContentInfoParser stage3 = new CmsContentInfoParser();

  public TripleStageCodec() {
    this.expectedTag = 0x30;
  }

  public TripleStageCodec(ConnectionState state) {
    this.expectedTag = 0x30;
    this.stage3 = new CmsContentInfoParser(state);
  }

  public void encodeTo(BerCodec buffer) throws PacketException {
    BerCodec codec = new BerCodec();

    stage1.encodeTo(codec);
    stage2.encodeTo(codec);
    stage3.encodeTo(codec);

    codec.setTag(this.expectedTag);
    buffer.writeChunk(codec.encode());
  }

  protected int decodeBlock(byte[] buffer, int pos) {
    pos = stage1.decodeNext(buffer, pos);
    if (!stage1.complete) return pos;

    pos = stage2.decodeNext(buffer, pos);
    if (!stage2.complete) return pos;

    pos = stage3.decodeNext(buffer, pos);
    if (!stage3.complete) return pos;

    return decodeTail(buffer, pos);
  }
}
