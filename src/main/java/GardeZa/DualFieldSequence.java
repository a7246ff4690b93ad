/*
 * Encodes and decodes a constructed element with tag 48 that holds two FieldEncoder fields, in
 * order.
 */
package GardeZa;

/**
 * Two optional fields of a sequence.
 */
class DualFieldSequence extends GeneralNameValue {

  FieldEncoder firstField = new FieldEncoder();
  FieldEncoder secondField = new FieldEncoder();

  /**
   * Default constructor.
   */
  public DualFieldSequence() {
    expectedTag = 48;
  }


  @Override
  public void encodeTo(BerCodec enc) throws ApiException {

    // The fields go into a separate codec so the outer packet wraps them under the tag.
    BerCodec sub = new BerCodec();

    firstField.encodeTo(sub);
    secondField.encodeTo(sub);
    sub.setIdentifier(expectedTag);
    enc.appendPacket(sub.buildPacket());

  }

  @Override
  protected int decodeContent(byte[] buf, int pos) {

    pos = firstField.decode(buf, pos);

    // An unfinished first field returns its position at once, and the second field is not read.
    if (!firstField.done) {
      return pos;
    }

    pos = secondField.decode(buf, pos);

    if (!secondField.done) {
      return pos;
    }

    return decodeEnd(buf, pos);

  }
}
