/*
 * Encodes and decodes an attribute made of an object identifier followed by content whose decoder
 * depends on that identifier. Encoding writes both parts into a buffer, overrides its tag with
 * this object's tag, and writes the result raw.
 */
package GardeZa;

class SignedAttribute extends ByteFilter2 {

  OidDecoder attrId;
  ContentHandlerRegistry content;

  public SignedAttribute() {
    attrId = new OidDecoder();
    content = new ContentHandlerRegistry(160);
    tag = 48;
  }

  public void encode(ByteWriter3 out) throws CodedException2 {
    ByteWriter3 encoded = new ByteWriter3();
    attrId.encode(encoded);
    content.encode(encoded);
    encoded.setTagOverride(tag);

    out.writeRaw(encoded.buildEncoding());
  }

  protected int decodeContent(byte[] bytes, int p) {
    p = attrId.decodeFrom(bytes, p);
    // An incomplete identifier returns the position reached, so decoding can resume with more
    // bytes.
    if (!attrId.complete) return p;

    Object coder = null;

    if (attrId.oid.equals("1.3.6.1.4.1.311.20.2.3")) {

      // The user principal name is a UTF8String, tag 12.
      ByteFilter2 principalName = new ByteFilter2();
      principalName.tag = 12;
      p = content.decodeAt(bytes, p, principalName);
      if (!content.complete) return p;

    } else if (attrId.oid.equals("1.3.6.1.4.1.311.25.1")) {

      p = content.decodeAt(bytes, p, new ByteArrayPacket());
      if (!content.complete) return p;

    } else {
      // Any identifier other than the two handled ones fails with code 224.
      throw new CodedException2(224,
        "Unrecognized Content-Type object identifier " + attrId.oid);
    }

    return skipEndOfContents(bytes, p);
  }

}
