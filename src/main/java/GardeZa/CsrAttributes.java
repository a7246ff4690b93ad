package GardeZa;

/**
 * The attributes of a PKCS#10 certification request or of a signer: a SET OF Attribute2 carried
 * under the context tag [0] (160, 0xA0). It is optional where it is used (isPresent), and the
 * encoded content read is kept so that it can be shown as it was.
 */
class CsrAttributes extends ChildSequenceParser {
  public CsrAttributes() {
    super();
    expectedTag = 160;
  }

  public void setPresent(boolean value) { setStrict(value); }

  public boolean isPresent() { return isStrict(); }

  public int size() {
    return childCount();
  }

  public AsnDecoder get(int index) {
    return getChild(index);
  }

  @Override
  public void encodeTo(DerBuffer out)
      throws ProtocolException {
    DerBuffer buffer = new DerBuffer();
    for (int i = 0; i < children.size(); i++) {
      // Every child must be an attribute; any other child fails the whole encoding.
      if (!(children.get(i) instanceof Attribute2)) {
        throw new ProtocolException(222,
            "Type validation error in Attributes.");
      }
      ((Attribute2) children.get(i)).encodeTo(buffer);
    }
    buffer.setEncodeTag(expectedTag);
    out.appendData(buffer.buildEncoding());
  }

  @Override
  protected AsnDecoder createChild() {
    return new Attribute2();
  }

  @Override
  protected int decodeContent(byte[] data, int startOffset) {
    int offset = super.decodeContent(data, startOffset);
    // A definite length ends exactly where the last attribute ends.
    if (complete && !indefinite) {
      content = StringUtil4.copyBytes(data, offset - contentLength, contentLength);
    }
    return offset;
  }
}
