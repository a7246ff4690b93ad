/*
 * Encodes and decodes a constructed element tagged 0x30 that holds nine fields in a fixed order,
 * followed by an optional element. encodeTo writes the fields into a fresh buffer, adds the
 * optional element when it is present, and appends the tagged result to the stream. decodeContent
 * reads the fields in the same order and stops at the first one not marked done, returning the
 * offset reached. After the last field, the byte that follows decides once whether the optional
 * element is present.
 */
package GardeZa;

class ResponseEncoder extends GeneralNameValue {

  IntegerField2 headerBlock = new IntegerField2();
  FieldEncoder versionField = new FieldEncoder();
  FieldEncoder serialField = new FieldEncoder();
  FieldEncoder issuerField = new FieldEncoder();
  FieldEncoder validityField = new FieldEncoder();
  FieldEncoder subjectField = new FieldEncoder();
  FieldEncoder publicKeyField = new FieldEncoder();
  FieldEncoder uniqueIdField = new FieldEncoder();
  FieldEncoder extensionsField = new FieldEncoder();
  OptionalField optionalField = new OptionalField();
  /**
   * Set once the byte after the fields has been checked, so the presence of the optional element
   * is decided only once per object.
   */
  private boolean initialized = false;

  public ResponseEncoder() {
    expectedTag = 0x30;
  }

  @Override
  public void encodeTo(BerCodec stream) throws ApiException {
    BerCodec octetStream = new BerCodec();
    headerBlock.encodeTo(octetStream);
    versionField.encodeTo(octetStream);
    serialField.encodeTo(octetStream);
    issuerField.encodeTo(octetStream);
    validityField.encodeTo(octetStream);
    subjectField.encodeTo(octetStream);
    publicKeyField.encodeTo(octetStream);
    uniqueIdField.encodeTo(octetStream);
    extensionsField.encodeTo(octetStream);

    if (optionalField.isPresent()) {
      // Output always uses tag 0xA0, even when decoding found this element under 0x30.
      optionalField.setTag(0xA0);
      optionalField.encodeTo(octetStream);
    }
    octetStream.setIdentifier(expectedTag);
    byte[] octets = octetStream.toBytes();
    stream.appendBytes(octets);
  }

  @Override
  protected int decodeContent(byte[] buffer, int offset) {
    offset = headerBlock.decodeAt(buffer, offset);
    // Each field returns the offset it reached. A field that is not yet done ends this call at
    // that offset.
    if (!headerBlock.done)
      return offset;

    offset = versionField.decodeAt(buffer, offset);
    if (!versionField.done)
      return offset;

    offset = serialField.decodeAt(buffer, offset);
    if (!serialField.done)
      return offset;

    offset = issuerField.decodeAt(buffer, offset);
    if (!issuerField.done)
      return offset;

    offset = validityField.decodeAt(buffer, offset);
    if (!validityField.done)
      return offset;

    offset = subjectField.decodeAt(buffer, offset);
    if (!subjectField.done)
      return offset;

    offset = publicKeyField.decodeAt(buffer, offset);
    if (!publicKeyField.done)
      return offset;

    offset = uniqueIdField.decodeAt(buffer, offset);
    if (!uniqueIdField.done)
      return offset;

    offset = extensionsField.decodeAt(buffer, offset);
    if (!extensionsField.done)
      return offset;

    if (!initialized) {

      // If the buffer ends right after the fields, the optional element stays absent and
      // initialized stays false.
      if (offset >= buffer.length)
        return decodeEnd(buffer, offset);
      checkFirstByte(buffer, offset);

    }

    if (optionalField.isPresent())
      offset = optionalField.decodeAt(buffer, offset);

    return decodeEnd(buffer, offset);
  }

  private void checkFirstByte(byte[] buffer, int offset) {
    int nextByte = unsignedByteAt(buffer, offset);
    // The optional element counts as present when the next byte is a SEQUENCE tag or the context
    // tag [0] that encodeTo writes it with; the field then reads that tag.
    if (nextByte == 0x30 || nextByte == 0xA0) {
      optionalField.setTag(nextByte);
      optionalField.setPresent(true);
    }

    initialized = true;
  }

}
