package LanneTro;

// RDNSequence ::= SEQUENCE OF RelativeDistinguishedName
//    RelativeDistinguishedName ::=
//    SET OF AttributeValueAssertion
//    AttributeValueAssertion ::= SEQUENCE {
//    attributeType   AttributeType,
//    attributeValue  AttributeValue }
class RdnSequence4 extends TlvParser {
  public RdnSequence4() {
    super();
    // The tag here is 0x31 (SET), although the comment above names a SEQUENCE.
    expectedTag = 0x31;
  }

  @Override
  public void writeContent(AsnCodec buffer)
      throws PgpException {
    AsnCodec value = new AsnCodec();
    int thisIndex;
    for (thisIndex = 0; thisIndex < children.size(); thisIndex += 1) {
      // Any child that is not an Attribute32 fails the whole encoding with code 222, and nothing is
      // written.
      if (!(children.get(
          thisIndex) instanceof Attribute32)) {
        throw new PgpException(
            222,
            "Type validation error in RDNSequence.");
      } else {
        ((Attribute32) children.get(
            thisIndex)).writeContent(value);
      }
    }
    value.setTag(expectedTag);
    buffer.writeRaw(value.buildOutput());
  }

  @Override
  protected Asn1Object2 createChild() {
    return new Attribute32();
  }
}
