/*
 * Encodes and decodes a tag-48 structure made of a header part followed by a body part. encode
 * writes both parts into a nested BerCodec and appends its encoding to the outer coder.
 * decodeContent reads the two parts in order and stops at the first one that is not valid,
 * returning the position reached. finishDecode runs only when both parts are valid.
 */
package LanneTro;

class HeaderBodyCodec extends CodecBase {
  RemoteFeedBase headerCoder = new RemoteFeedBase();
  DefaultEngine bodyCoder = new DefaultEngine();

  public HeaderBodyCodec() {
    this.tag = 48;
  }

  @Override
  public void encode(BerCodec baseCoder) throws PacketException {
    BerCodec coder = new BerCodec();
    headerCoder.encodeTo(coder);
    bodyCoder.encodeTo(coder);
    coder.setTag(this.tag);
    baseCoder.appendData(coder.encode());
  }

  @Override
  protected int decodeContent(byte[] bytes, int pos) {
    int end = headerCoder.decode(bytes, pos);
    if (!headerCoder.valid) {
      return end;
    }

    end = bodyCoder.decode(bytes, end);
    if (!bodyCoder.valid) {
      return end;
    }

    return finishDecode(bytes, end);
  }
}
