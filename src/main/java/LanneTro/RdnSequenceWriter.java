package LanneTro;

/**
 * A RDNSequence.
 *
 */
class RdnSequenceWriter extends RepeatedType {

  /**
   * default constructor
   */
  public RdnSequenceWriter() {
    // 0x30 is the DER tag for a constructed SEQUENCE.
    tag = 0x30;
  }

  /**
   * encodes the rdnsequence
   *
   * @throws ServiceException on error
   */
  @Override public void encode(FieldWriter writer) throws ServiceException {

    FieldWriter bufferWriter = new FieldWriter();

    for (int i = 0; i < items.size(); i++) {
      // Every item must be a SetOfAttributeValues2; any other type stops encoding with error
      // 222.
      if (!(items.get(i) instanceof SetOfAttributeValues2)) {
        throw new ServiceException(222, "Type validation error in RDNSequence.");
      }

      ((SetOfAttributeValues2) items.get(i)).encode(bufferWriter);
    }

    // The tag is set only after all items are encoded into the buffer, then the whole encoding is
    // appended.
    bufferWriter.setTagByte(tag);
    writer.append(bufferWriter.buildEncoding());
  }

  @Override
  protected Asn1Object createItem() {
    return new SetOfAttributeValues2();
  }
}
