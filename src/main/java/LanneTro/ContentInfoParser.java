/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 0x30) holding a content-type OID followed by content
 * under tag 0xa0. writeContent encodes both into a scratch codec, tags it and writes the raw
 * bytes; decodeContent reads them back in the same order.
 */
package LanneTro;

class ContentInfoParser extends Asn1Object2 {
  ObjectIdentifierType contentType = new ObjectIdentifierType();
  ChainedTransform content = new ChainedTransform(0xa0);

  public ContentInfoParser() {
    expectedTag = 0x30;
  }

  public void writeContent(AsnCodec eb) throws EncodingException {
    AsnCodec b = new AsnCodec();
    contentType.encode(b);
    content.encode(b);
    b.setTag(expectedTag);
    eb.writeRaw(b.getEncoded());
  }

  /**
   * Only the content type with this OID is decoded; any other OID throws.
   */
  protected int decodeContent(byte[] encodedByteArray, int index) {
    int buf = contentType.decode(encodedByteArray, index);
    // An incomplete OID returns the current offset, and the content is not touched.
    if (!contentType.complete)
      return buf;
    if (contentType.oid.equals("1.2.840.113549.1.9.22.1")) {
      buf = content.decodeWith(encodedByteArray, buf, new OctetStringField());
      if (!content.complete) return buf;
    } else {
      throw new EncodingException(224, "Unrecognized Content-Type object identifier " + contentType.oid);
    }
    return decodeTrailer(encodedByteArray, buf);
  }
}
