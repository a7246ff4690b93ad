package GardeZa;

/**
 * ASN.1 SEQUENCE OF <i>OtherPrimeInfo</i> values.
 */
class OtherPrimeInfos extends CompositeParser {
  public OtherPrimeInfos() {
    expectedTag = 0x30;
  }

  /**
   * Performs ASN.1 encoding of the <i>OtherPrimeInfos</i> value.
   * @param buffer the buffer receiving the encoded value
   */
  @Override
  public void encodeTo(BerBuffer buffer) throws
      ErrorUtil {
    // Children are encoded into a separate buffer so that the SEQUENCE tag and length can wrap
    // them as a whole.
    BerBuffer obtainBuffer = new BerBuffer();
    for (int i = 0; i < children.size(); i++) {
      // Every child must be an OtherPrimeInfo. The first one that is not aborts encoding with code
      // 222 before anything is appended to buffer.
      if (!(children.get(i) instanceof ThreeElementSequence2)) {
        throw new ErrorUtil(222,
                                    "Type validation error in OtherPrimeInfos."
            );
      }
      ( (AbstractSequence2) children.get(i)).encodeTo(obtainBuffer);
    }

    obtainBuffer.setTag(expectedTag);
    ByteChunk encoded = obtainBuffer.buildEncoded();
    buffer.appendBytes(encoded);
  }

  @Override
protected AbstractSequence2 createChild() {
    return new ThreeElementSequence2();
  }

}
