/*
 * Encodes and decodes a SEQUENCE (tag 0x30) of a content-type OID, a content element tagged 0xa0,
 * and an optional SET (0x31) of attributes. Decoding picks the content decoder from the OID:
 * KeyBagInfo for one value, CmsContentParser for another. Any other OID raises ConfigException
 * 224. Whether attributes follow is decided once, by peeking at the byte after the content, and
 * the result is kept in attributesParsed.
 */
package LanneTro;

//EncryptedContentInfo ::= SEQUENCE {
//contentType ContentType,
//contentEncryptionAlgorithm
// ContentEncryptionAlgorithmIdentifier,
//encryptedContent
// [0] IMPLICIT EncryptedContent OPTIONAL }
class EncryptedContentInfo extends BerDecoder {
  ObjectIdentifier2 contentType;
  ContentBuffer content5;
  AttributeSet attributes;
  private boolean attributesParsed = false;

  public EncryptedContentInfo() {
    contentType = new ObjectIdentifier2();
    content5 = new ContentBuffer(0xa0);
    attributes = new AttributeSet();
    expectedTag = 0x30;
  }

  @Override
  public void encodeTo(DerWriter3 target)
      throws ConfigException {
    DerWriter3 out = new DerWriter3();
    contentType.encodeTo(out);
    content5.encodeTo(out);
    if (attributes.isPresent()) {
      // The tag is forced to 0x31 so the attributes are always written as a SET, whatever tag they
      // held before.
      attributes.setExpectedTag(0x31);
      attributes.encodeTo(out);
    }
    out.setTagNumber(expectedTag);
    target.appendBytes(out.finish());
  }

  @Override
  protected int readContent(byte[] buffer, int offset) {
    offset = contentType.readNext(buffer, offset);
    if (!contentType.complete) {
      return offset;
    }
    Object definition = null;
    // The content is decoded as KeyBagInfo or ContentInfo depending on the OID; an unknown OID
    // throws.
    if (contentType.oidString.equals("1.2.840.113549.1.12.10.1.2")) {
      definition = new KeyBagInfo();
      offset = content5.decodeWith(buffer, offset,
          (KeyBagInfo) definition);
      // When the content is incomplete, the offset reached so far is returned and attributes are
      // not examined.
      if (!content5.complete) {
        return offset;
      }
    } else if (contentType.oidString.equals("1.2.840.113549.1.12.10.1.3")) {
      definition = new CmsContentParser();
      offset = content5.decodeWith(buffer, offset,
          (CmsContentParser) definition);
      if (!content5.complete) {
        return offset;
      }
    } else {
      throw new ConfigException(224,
          "Unrecognized Content-Type object identifier " + contentType.oidString);
    }

    // Attributes are only looked for when bytes remain after the content.
    if (offset < buffer.length) {
      if (!attributesParsed) {
        parseAttributes(buffer, offset);
      }
      if (attributes.isPresent()) {
        offset = attributes.readNext(buffer, offset);
      }
    }
    return skipEndOfContents(buffer, offset);
  }

  private void parseAttributes(byte buffer[], int offset) {
    // Any leading byte other than 0x31 counts as no attributes, and the offset is passed on
    // unchanged to skipEndOfContents.
    if (unsignedByte(buffer, offset) == 0x31) {
      attributes.setPresent(true);
    } else {
      attributes.setPresent(false);
    }
    attributesParsed = true;
  }
}
