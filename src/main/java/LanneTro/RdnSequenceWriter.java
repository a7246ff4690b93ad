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
    // 0x31 is the DER tag for a constructed SET.
    tag = 0x31;
  }

  /**
   * encodes the rdnsequence
   *
   * @throws ServiceException on error
   */
  @Override public void encode(FieldWriter writer) throws ServiceException {

    FieldWriter bufferWriter = new FieldWriter();

    for (int i = 0; i < items.size(); i++) {
      // Every item must be a RelativeDistinguishedName; any other type stops encoding with error
      // 222.
      if (!(items.get(i) instanceof RelativeDistinguishedName)) {
        throw new ServiceException(222, "Type validation error in RDNSequence.");
      }

      ((RelativeDistinguishedName) items.get(i)).encode(bufferWriter);
    }

    // The tag is set only after all items are encoded into the buffer, then the whole encoding is
    // appended.
    bufferWriter.setTagByte(tag);
    writer.append(bufferWriter.buildEncoding());
  }

  @Override
  protected Asn1Object createItem() {
    return new RelativeDistinguishedName();
  }
}
