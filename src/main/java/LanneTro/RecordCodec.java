/*
 * Encodes and decodes a SEQUENCE (tag 48) of three members followed by an optional [0] constructed
 * attribute set. The set's allowEmpty flag serves as its presence marker: it is false at
 * construction, set true when tag byte 160 is seen, and checked before encoding.
 */
package LanneTro;

class RecordCodec extends BerDecoder {
  ReservedBase reserved = new ReservedBase();
  AlgorithmIdentifierReader element = new AlgorithmIdentifierReader();
  OptionalSequence optional = new OptionalSequence();
  SetOfAttributeValues attributes = new SetOfAttributeValues();
  private boolean attributesChecked = false;

  public  RecordCodec() {
    expectedTag = 48;
    attributes.setAllowEmpty(false);
    attributes.expectedTag = 0xa0 /* [0] + contructed */;
  }

  @Override
  public void encodeTo(DerWriter3 s) throws ConfigException {
    DerWriter3 encoder = new DerWriter3();
    reserved.encodeTo(encoder);
    element.encodeTo(encoder);
    optional.encodeTo(encoder);
    if (attributes.isAllowEmpty()) {
      attributes.setExpectedTag(0xa0);
      attributes.encodeTo(encoder);
    }
    encoder.setTagNumber(expectedTag);
    s.writeSubtree(encoder.finish());
  }

  @Override
  protected int readContent(byte[] reader, int end) {
    int last = end + length;
    int cursor = end;
    // Each member is read in order; an incomplete member stops decoding and returns its position.
    end = reserved.readNext(reader, cursor);
    if (!reserved.complete) {
      return end;
    }
    cursor = end;
    end = element.readNext(reader, cursor);
    if (!element.complete) {
      return end;
    }
    cursor = end;
    end = optional.readNext(reader, cursor);
    if (!optional.complete) {
      return end;
    }
    cursor = end;
    if (cursor == last) {
      return skipEndOfContents(reader,cursor);
    }
    if (!attributesChecked) {
      // When the buffer ends before the peek, attributesChecked stays false so the tag is examined
      // on a later call.
      if (cursor >= reader.length) {
        return cursor;
      }
      scanAttributesTag(reader, cursor);
    }
    if (attributes.isAllowEmpty()) {
      cursor = attributes.readNext(reader, cursor);
    }
    end = cursor;
    return skipEndOfContents(reader,end);
  }

  /**
   * Runs at most once per codec, because attributesChecked is never reset; a second decode reuses
   * the first result.
   */
  private void scanAttributesTag(byte[] reader, int end) {
    int cursor = end;
    if (unsignedByte(reader,cursor) == /*[0]+constructed*/160) {
      attributes.setAllowEmpty(true);
    }
    attributesChecked = true;
  }
}
