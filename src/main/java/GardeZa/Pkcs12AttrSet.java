/*
 * Parses and writes a DER SET of PKCS#12 attributes with tag 49 (0x31). Each child decodes as an
 * Attribute2. Encoding rejects any other child with error 222 and then wraps all the children
 * under the set tag.
 */
package GardeZa;

class Pkcs12AttrSet
    extends ChildSequenceParser {
  public Pkcs12AttrSet() {
    super();
    expectedTag = 49;
  }

  @Override
  public void encodeTo(DerBuffer out)
      throws ProtocolException {
    DerBuffer buffer = new DerBuffer();
    for (int i = 0; i < children.size(); i++) {
      if (!(children.get(i) instanceof Attribute2)) {
        throw new ProtocolException(222,
            "Type validation error in PKCS12AttrSet.");
      }
      ((Attribute2) children.get(i)).encodeTo(buffer);
    }
    buffer.setEncodeTag(expectedTag);
    out.appendEncoded(
        buffer.buildEncoding());
  }

  @Override
  protected AsnDecoder createChild() {
    return new Attribute2();
  }
}
