/*
 * Encodes and decodes a BER SEQUENCE (tag 0x30) of three fixed child elements in order. The second
 * constructor only swaps in a third element built over the given source.
 */
package GardeZa;

class ThreeElementSequence extends AbstractSequence2 {
  DefaultGroup firstElement = new DefaultGroup();
  RyeAdapter secondElement = new RyeAdapter();
  ContentInfoParser2 thirdElement = new ContentInfoParser2();

  public ThreeElementSequence() {
    this.expectedTag = 0x30;
  }

  public ThreeElementSequence(ByteSink3 source) {
    this.expectedTag = 0x30;
    this.thirdElement = new ContentInfoParser2(source);
  }

  @Override
  public void encodeTo(BerBuffer target) throws ErrorUtil {
    // The children go into a separate buffer first, so the outer tag and length can cover all
    // three.
    BerBuffer buffer = new BerBuffer();
    firstElement.encodeTo(buffer);
    secondElement.encodeTo(buffer);
    thirdElement.encodeTo(buffer);
    buffer.setTag(expectedTag);
    target.appendBytes(buffer.buildEncoded());
  }

  @Override
  protected int decodeContent(byte[] source, int offset) {
    // Decoding stops at the first incomplete child and returns its position; skipEoc runs only
    // after all three are complete.
    int pos = offset;
    pos = firstElement.decodeFrom(source, pos);
    if (!firstElement.complete) {
      return pos;
    }
    pos = secondElement.decodeFrom(source, pos);
    if (!secondElement.complete) {
      return pos;
    }
    pos = thirdElement.decodeFrom(source, pos);
    if (!thirdElement.complete) {
      return pos;
    }
    return skipEoc(source, pos);
  }
}
