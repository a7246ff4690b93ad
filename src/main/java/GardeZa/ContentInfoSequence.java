package GardeZa;

/**
 * The PKCS#12 authenticated safe: a SEQUENCE (tag 48) of ContentInfo2 items.
 */
class ContentInfoSequence extends ChildSequenceParser {
  public ContentInfoSequence() {
    super();
    expectedTag = 48;
  }

  @Override
  public void encodeTo(DerBuffer out)
      throws ProtocolException {
    DerBuffer buffer = new DerBuffer();
    for (int i = 0; i < children.size(); i++) {
      // Every child must be a ContentInfo2; any other child fails the whole encoding.
      if (!(children.get(i) instanceof ContentInfo2)) {
        throw new ProtocolException(222,
            "Type validation error in AuthenticatedSafe.");
      }
      ((ContentInfo2) children.get(i)).encodeTo(buffer);
    }
    buffer.setEncodeTag(expectedTag);
    out.appendData(buffer.buildEncoding());
  }

  @Override
  protected AsnDecoder createChild() {
    return new ContentInfo2();
  }
}
