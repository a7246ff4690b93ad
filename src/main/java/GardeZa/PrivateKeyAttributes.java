/*
 * Encodes a BER container whose children must all be AbstractSequence2 elements, wrapping their
 * encodings in one tagged element.
 */
package GardeZa;

/**
 * Container tag 48 (0x30, a constructed SEQUENCE); it may only hold BER element children.
 */
class PrivateKeyAttributes extends CompositeParser {
  public PrivateKeyAttributes() {
    expectedTag = 48;
  }

  @Override
  public void encodeTo(BerBuffer enc) throws ErrorUtil {
    // Children are encoded into a separate buffer so the tag can wrap their combined bytes; any
    // other child type stops encoding with error 222.
    BerBuffer v = new BerBuffer();
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) instanceof AbstractSequence2) {
        ((AbstractSequence2) children.get(i)).encodeTo(v);
      } else {
        throw new ErrorUtil(222, "Type validation error in PrivateKeyAttributes.");
      }
    }
    v.setTag(expectedTag);
    enc.appendBytes(v.buildEncoded());
  }

  @Override
  protected AbstractSequence2 createChild() {
    return new AbstractSequence2();
  }

}
