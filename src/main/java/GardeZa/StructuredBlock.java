package GardeZa;

/**
 * SEQUENCE (tag 48) with an optional [0] preamble, six fixed fields, then optional [1], [2] and
 * [3] fields in that order.
 */
class StructuredBlock extends AbstractSequence2
{
  ContextTaggedElement preamble;
  PrimitiveElement versionField;
  RecordBase serialField;
  MetadataProvider issuerField;
  SequenceElement validityField;
  MetadataProvider subjectField;
  PublicKeyInfoParser publicKeyField;
  DefaultRowCursor taggedField161;
  DefaultRowCursor taggedField162;
  DefaultRowCursor taggedField163;
  private boolean tag161Seen;
  private boolean tag162Seen;
  private boolean tag163Seen;

  public StructuredBlock()
  {
    preamble = new ContextTaggedElement(160);
    versionField = new PrimitiveElement();
    serialField = new RecordBase();
    issuerField = new MetadataProvider();
    validityField = new SequenceElement();
    subjectField =  new MetadataProvider();
    publicKeyField = new PublicKeyInfoParser();
    taggedField161 = new DefaultRowCursor();
    taggedField162 = new DefaultRowCursor();
    taggedField163 = new DefaultRowCursor();
    tag161Seen = false;
    tag162Seen = false;
    tag163Seen = false;

    expectedTag = 48;
    // optional context-tagged fields [1], [2] and [3]
    taggedField161.setTag(161);
    taggedField162.setTag(162);
    taggedField163.setTag(163);
    taggedField161.setPresent(false);
    taggedField162.setPresent(false);
    taggedField163.setPresent(false);
    preamble.child = new DefaultGroup();
  }

  @Override
public void encodeTo(BerBuffer berCodec) throws ErrorUtil
  {
    BerBuffer berCodec1 = new BerBuffer();
    if (preamble.present) {
      preamble.encodeTo(berCodec1);
    }
    versionField.encodeTo(berCodec1);
    serialField.encodeTo(berCodec1);
    issuerField.encodeTo(berCodec1);
    validityField.encodeTo(berCodec1);
    subjectField.encodeTo(berCodec1);
    publicKeyField.encodeTo(berCodec1);
    berCodec1.setTag(expectedTag);
    // Tags are set again before writing, so the encoding uses 161 to 163 whatever tag was set in
    // between.
    if (taggedField161.isPresent())
    {
      taggedField161.setTag(161);
      taggedField161.encodeTo(berCodec1);
    }
    if (taggedField162.isPresent())
    {
      taggedField162.setTag(162);
      taggedField162.encodeTo(berCodec1);
    }
    if (taggedField163.isPresent())
    {
      taggedField163.setTag(163);
      taggedField163.encodeTo(berCodec1);
    }
    berCodec.appendBytes(berCodec1.buildEncoded());
  }

  @Override
  protected int decodeContent(byte[] data, int offset)
  {
    if (offset >= data.length)
      return offset; // data ends
    // Preamble is present only when the next byte is 160.
    if (readUnsigned(data, offset) == 160)
      offset = preamble.decode(data, offset);
    else
      preamble.setPresent(false);
    offset = versionField.decode(data, offset);
    if (!versionField.complete)
      return offset; // header started but has not completed yet
    offset = serialField.decode(data, offset);
    if (!serialField.complete)
      return offset; // header started but has not completed yet
    offset = issuerField.decode(data, offset);
    if (!issuerField.complete)
      return offset; // header started but has not completed yet
    offset = validityField.decode(data, offset);
    if (!validityField.complete)
      return offset; // header started but has not completed yet
    offset = subjectField.decode(data, offset);
    if (!subjectField.complete)
      return offset; // header started but has not completed yet
    offset = publicKeyField.decode(data, offset);
    if (!publicKeyField.complete)
      return offset; // header started but has not completed yet
    // The optional tag is probed only when data is available; without data the check is postponed
    // to the next call.
    if (!tag161Seen)
    {
      if (offset >= data.length)
        return offset;
      readTag161(data, offset);
    }
    if (taggedField161.isPresent())
      offset = taggedField161.decode(data, offset);
    if (!tag162Seen)
    {
      if (offset >= data.length)
        return offset;
      readTag162(data, offset);
    }
    if (taggedField162.isPresent())
      offset = taggedField162.decode(data, offset);
    if (!tag163Seen)
    {
      if (offset >= data.length)
        return offset;
      readTag163(data, offset);
    }
    if (taggedField163.isPresent())
      offset = taggedField163.decode(data, offset);
    // Trailing end-of-contents octets are consumed last.
    return skipEoc(data, offset);
  }

  private void readTag161(byte data[], int offset) {
    if (readUnsigned(data, offset) == 161) {
      taggedField161.setPresent(true);
    }
    tag161Seen = true;
  }

  private void readTag162(byte data[], int offset) {
    if (readUnsigned(data, offset) == 162) {
      taggedField162.setPresent(true);
    }
    tag162Seen = true;
  }

  private void readTag163(byte data[], int offset) {
    if (readUnsigned(data, offset) == 163) {
      taggedField163.setPresent(true);
    }
    tag163Seen = true;
  }
}
