/*
 * Codec for a constructed value with tag 0x30 that holds a header, an optional body and a trailer.
 * Decoding can resume across calls: each step returns the offset it reached and stops early while
 * a part is incomplete.
 */
package GardeZa;

class RecordCodec extends GeneralNameValue {
  ObjectIdentifier2 headerCodec = new ObjectIdentifier2();
  GeneralNameValue bodyCodec = new GeneralNameValue();
  IntEncoder trailerCodec = new IntEncoder();

  private boolean headerParsed = false;

  public RecordCodec() {
    super.expectedTag = 0x30;
    bodyCodec.setExpectedTag(1);
  }

  @Override
  public void encodeTo(BerCodec bc) throws ApiException {

    BerCodec bce = new BerCodec();

    headerCodec.encodeTo(bce);

    if (bodyCodec.isLengthKnown()) {
      bodyCodec.encodeTo(bce);
    }
    trailerCodec.encodeTo(bce);

    bce.setIdentifier(super.expectedTag);
    bc.appendBytes(bce.buildPacket());
  }

  @Override
  protected int decodeContent(byte[] buf, int offset) {

    int newOffset = headerCodec.decodeAt(buf, offset);

    if (!headerCodec.done) {
      return newOffset;
    }

    // The byte after the header is only peeked, not consumed; when it equals 1, the body's
    // expected tag, the body is treated as present. If the buffer ends there, headerParsed stays
    // false and the peek repeats on the next call.
    if (!headerParsed) {
      if (newOffset >= buf.length) {
        return newOffset;
      }
      readFlag(buf, newOffset);
    }

    if (bodyCodec.isLengthKnown()) {
      newOffset = bodyCodec.decodeAt(buf, newOffset);
      if (!bodyCodec.done) {
        return newOffset;
      }
    }

    int offset2 = trailerCodec.decodeAt(buf, newOffset);

    if (!trailerCodec.done) {
      return offset2;
    }
    return super.decodeEnd(buf, offset2);
  }

  private void readFlag(byte[] buf, int offset) {
    if(unsignedByteAt(buf, offset) == 1) bodyCodec.setLengthKnown(true);
    else {
      bodyCodec.setLengthKnown(false);
    }

    headerParsed = true;
  }
}
