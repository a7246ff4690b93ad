/*
 * Encodes and decodes a tag-0x30 DER structure made of two ParamPacket elements in a fixed order.
 */
package LanneTro;

class ExecFallback extends BerDecoder {
  
  ParamPacket stage1 = new ParamPacket();
  ParamPacket stage2 = new ParamPacket();

  public ExecFallback() {
    this.expectedTag = 0x30;
  }

  public void encodeTo(DerWriter3 buffer) {
    DerWriter3 writer = new DerWriter3();

    stage1.encodeTo(writer);
    stage2.encodeTo(writer);

    writer.setTagNumber(this.expectedTag);
    buffer.writeEncoded(writer.finish());
  }

  /**
   * If a stage is not yet complete, decoding returns the position reached so far. End-of-contents
   * is skipped only after both stages report complete.
   */
  protected int readContent(byte[] buffer, int pos) {
    pos = stage1.readNext(buffer, pos);
    if (!stage1.complete) return pos;

    pos = stage2.readNext(buffer, pos);
    if (!stage2.complete) return pos;

    return skipEndOfContents(buffer, pos);
  }
}
