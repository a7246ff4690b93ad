/*
 * Encodes and decodes a DER SEQUENCE (tag 48) of three fixed members followed by an optional [0]
 * constructed set. Decoding returns the current position as soon as a member reports it is not
 * complete. The optional set is detected once by peeking its tag byte.
 */
package LanneTro;

class PacketCodec extends AbstractEncoder {
  LongEncoder longEncoder = new LongEncoder();
  SignatureAlgorithmParser dialect = new SignatureAlgorithmParser();
  OctetStringValue extra = new OctetStringValue();
  AttributeValueSet valueSet = new AttributeValueSet();
  private boolean attributesChecked = false;

  public  PacketCodec() {
    expectedTag = 48;
    valueSet.setPresent(false);
    valueSet.expectedTag = 0xa0 /* [0] + contructed */;
  }

  @Override
  public void encodeTo(DerEncoder s) throws SshException {
    DerEncoder encoder = new DerEncoder();
    longEncoder.encodeTo(encoder);
    dialect.encodeTo(encoder);
    extra.encodeTo(encoder);
    if (valueSet.isPresent()) {
      valueSet.setTag(0xa0);
      valueSet.encodeTo(encoder);
    }
    encoder.setTag(expectedTag);
    s.writeEncoded(encoder.buildEncoded());
  }

  @Override
  protected int decodeContent(byte[] reader, int end) {
    // last marks where this sequence's content ends; reaching it right after the third member
    // means the optional set is absent.
    int last = end + length;
    int cursor = end;
    end = longEncoder.decode(reader, cursor);
    if (!longEncoder.complete) {
      return end;
    }
    cursor = end;
    end = dialect.decode(reader, cursor);
    if (!dialect.complete) {
      return end;
    }
    cursor = end;
    end = extra.decode(reader, cursor);
    if (!extra.complete) {
      return end;
    }
    cursor = end;
    if (cursor == last) {
      return skipEndOfContents(reader,cursor);
    }
    if (!attributesChecked) {
      // With no byte left to peek, return without marking the check done, so a later call can look
      // again.
      if (cursor >= reader.length) {
        return cursor;
      }
      scanAttributesTag(reader, cursor);
    }
    if (valueSet.isPresent()) {
      cursor = valueSet.decode(reader, cursor);
    }
    end = cursor;
    return skipEndOfContents(reader,end);
  }

  private void scanAttributesTag(byte[] reader, int end) {
    int cursor = end;
    if (unsignedAt(reader,cursor) == /*[0]+constructed*/160) {
      valueSet.setPresent(true);
    }
    attributesChecked = true;
  }
}
