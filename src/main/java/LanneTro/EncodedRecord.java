package LanneTro;

///A sequence of nine fields followed by an optional trailing element.
class EncodedRecord extends Asn1Object {
  /**
   * Fields are encoded and decoded in this fixed order, which must match the wire layout.
   */
  VersionCodec tagHeader = new VersionCodec();

  BigIntegerField lengthField = new BigIntegerField();

  BigIntegerField valueField = new BigIntegerField();

  BigIntegerField flagsField = new BigIntegerField();

  BigIntegerField paddingField = new BigIntegerField();

  BigIntegerField paramField = new BigIntegerField();

  BigIntegerField nonceField = new BigIntegerField();
  
  BigIntegerField tagField = new BigIntegerField();

  BigIntegerField checksumField = new BigIntegerField();

  ///Optional element after the nine fields
  RsaOtherPrimeInfos extensionField = new RsaOtherPrimeInfos();

  private boolean lastElement = false;

  ///Creates a new EncodedRecord instance
  public EncodedRecord() {
    super();
    tag = 48;
    // Absent until decoding finds it.
    extensionField.setPresent(false);
  }

  ///Implements the abstract method of the base class
  @Override
  public void encodeTo(FieldWriter buffer) throws ServiceException {
    FieldWriter buf = new FieldWriter();

    tagHeader.encodeTo(buf);
    lengthField.encodeTo(buf);
    valueField.encodeTo(buf);
    flagsField.encodeTo(buf);
    paddingField.encodeTo(buf);
    paramField.encodeTo(buf);
    nonceField.encodeTo(buf);
    tagField.encodeTo(buf);
    checksumField.encodeTo(buf);

    if (extensionField.isPresent()) {
      // The optional element is written under the tag 160 ([0]).
      extensionField.setTag(160);
      extensionField.encodeTo(buf);
    }

    // Tag 48 (0x30) marks the record as a SEQUENCE.
    buf.setTagByte(tag);
    buffer.appendBlock(buf.buildEncoding());
  }

  @Override
  protected int readContent(byte[] buffer, int startOffset) {
    int offset = tagHeader.decodeFrom(buffer, startOffset);

    // Decoding stops at the first absent field; later fields keep their previous state.
    if (!tagHeader.decoded) {
      return offset;
    }

    offset = lengthField.decodeFrom(buffer, offset);

    if (!lengthField.complete) {
      return offset;
    }

    offset = valueField.decodeFrom(buffer, offset);

    if (!valueField.complete) {
      return offset;
    }

    offset = flagsField.decodeFrom(buffer, offset);

    if (!flagsField.complete) {
      return offset;
    }

    offset = paddingField.decodeFrom(buffer, offset);

    if (!paddingField.complete) {
      return offset;
    }

    offset = paramField.decodeFrom(buffer, offset);

    if (!paramField.complete) {
      return offset;
    }

    offset = nonceField.decodeFrom(buffer, offset);

    if (!nonceField.complete) {
      return offset;
    }

    offset = tagField.decodeFrom(buffer, offset);

    if (!tagField.complete) {
      return offset;
    }

    offset = checksumField.decodeFrom(buffer, offset);

    if (!checksumField.complete) {
      return offset;
    }

    // The optional-element check runs only once per instance, because inspectFirstByte sets
    // lastElement.
    if (!lastElement) {
      // At the end of the buffer nothing follows, so the optional element stays absent.
      if (offset >= buffer.length) {
        return skipEndOfContents(buffer, offset);
      }

      inspectFirstByte(buffer, offset);
    }

    if (extensionField.isPresent()) {
      offset = extensionField.decodeFrom(buffer, offset);
    }

    return skipEndOfContents(buffer, offset);
  }

  // A following SEQUENCE byte, or the tag 160 ([0]) that encodeTo writes, marks the optional
  // element as present.
  private void inspectFirstByte(byte[] buffer, int offset) {
    // A tag byte of 48 or 160 after the last field means the optional element is there; the field
    // then reads that tag.
    int next = unsignedByte(buffer, offset);
    if (next == 48 || next == 160) {
      extensionField.setTag(next);
      extensionField.setPresent(true);
    }

    lastElement = true;
  }
}
