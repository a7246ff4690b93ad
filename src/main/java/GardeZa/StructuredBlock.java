/*
 * Converts the block between its child elements and BER bytes. encodeTo writes the present fields
 * in order into an inner buffer tagged 48 and appends that buffer to the caller's. decodeContent
 * walks the same order from an offset and returns the offset reached. It stops early when a
 * required field reports it is not complete or the data runs out. The three seen flags persist
 * between calls so each optional field is probed once, and they stay false when data ended first,
 * so a later call can still probe.
 */
package GardeZa;

/**
 * SEQUENCE (tag 48) with an optional [0] version, six fixed fields, then optional [1], [2] and
 * [3] fields in that order.
 */
class StructuredBlock extends AbstractSequence2
{
  ContextTaggedElement version;
  PrimitiveElement serialNumber;
  RecordBase signatureAlgorithm;
  MetadataProvider issuer;
  SequenceElement validity;
  MetadataProvider subject;
  PublicKeyInfoParser subjectPublicKeyInfo;
  DefaultRowCursor issuerUniqueID;
  DefaultRowCursor subjectUniqueID;
  DefaultRowCursor extensions;
  /**
   * Set once the byte at the probe position has been read for [1], whether or not the tag matched.
   */
  private boolean tag161Seen;
  private boolean tag162Seen;
  private boolean tag163Seen;

  public StructuredBlock()
  {
    version = new ContextTaggedElement(160);
    serialNumber = new PrimitiveElement();
    signatureAlgorithm = new RecordBase();
    issuer = new MetadataProvider();
    validity = new SequenceElement();
    subject =  new MetadataProvider();
    subjectPublicKeyInfo = new PublicKeyInfoParser();
    issuerUniqueID = new DefaultRowCursor();
    subjectUniqueID = new DefaultRowCursor();
    extensions = new DefaultRowCursor();
    tag161Seen = false;
    tag162Seen = false;
    tag163Seen = false;

    expectedTag = 48;
    // optional context-tagged fields [1], [2] and [3]
    issuerUniqueID.setTag(161);
    subjectUniqueID.setTag(162);
    extensions.setTag(163);
    // Optional fields start absent; only a decode that finds their tag, or an explicit setPresent,
    // marks them present.
    issuerUniqueID.setPresent(false);
    subjectUniqueID.setPresent(false);
    extensions.setPresent(false);
    // version gets a DefaultGroup as its child before any decode or encode.
    version.child = new DefaultGroup();
  }

  @Override
public void encodeTo(BerBuffer berCodec) throws ErrorUtil
  {
    BerBuffer berCodec1 = new BerBuffer();
    // Decoding input whose first byte is not 160 clears version, so such a block re-encodes
    // without one.
    if (version.isPresent()) {
      version.encodeTo(berCodec1);
    }
    serialNumber.encodeTo(berCodec1);
    signatureAlgorithm.encodeTo(berCodec1);
    issuer.encodeTo(berCodec1);
    validity.encodeTo(berCodec1);
    subject.encodeTo(berCodec1);
    subjectPublicKeyInfo.encodeTo(berCodec1);
    berCodec1.setTag(expectedTag);
    if (issuerUniqueID.isPresent())
    {
      // The tag is reasserted right before encoding, so the field is written as 161 even if its
      // tag changed after construction.
      issuerUniqueID.setTag(161);
      issuerUniqueID.encodeTo(berCodec1);
    }
    if (subjectUniqueID.isPresent())
    {
      subjectUniqueID.setTag(162);
      subjectUniqueID.encodeTo(berCodec1);
    }
    if (extensions.isPresent())
    {
      extensions.setTag(163);
      extensions.encodeTo(berCodec1);
    }
    berCodec.appendBytes(berCodec1.buildEncoded());
  }

  @Override
  protected int decodeContent(byte[] data, int offset)
  {
    if (offset >= data.length)
      return offset; // data ends
    // Peeks at one byte: 160 means a version is present, and any other value means the serial
    // number starts here.
    if (readUnsigned(data, offset) == 160)
      offset = version.decode(data, offset);
    else
      version.setPresent(false);
    offset = serialNumber.decode(data, offset);
    if (!serialNumber.complete)
      return offset; // header started but has not completed yet
    offset = signatureAlgorithm.decode(data, offset);
    if (!signatureAlgorithm.complete)
      return offset; // header started but has not completed yet
    offset = issuer.decode(data, offset);
    if (!issuer.complete)
      return offset; // header started but has not completed yet
    offset = validity.decode(data, offset);
    if (!validity.complete)
      return offset; // header started but has not completed yet
    offset = subject.decode(data, offset);
    if (!subject.complete)
      return offset; // header started but has not completed yet
    offset = subjectPublicKeyInfo.decode(data, offset);
    if (!subjectPublicKeyInfo.complete)
      return offset; // header started but has not completed yet
    // If the data is exhausted at this point, the method returns without setting the flag, so a
    // later call can still probe this position.
    if (!tag161Seen)
    {
      if (offset >= data.length)
        return offset;
      readTag161(data, offset);
    }
    // An absent field leaves the offset unchanged, so the next probe reads the same byte. Example:
    // if the byte after subjectPublicKeyInfo is 163, the probes for 161 and 162 fail on it and
    // extensions decode from there.
    if (issuerUniqueID.isPresent())
      offset = issuerUniqueID.decode(data, offset);
    if (!tag162Seen)
    {
      if (offset >= data.length)
        return offset;
      readTag162(data, offset);
    }
    if (subjectUniqueID.isPresent())
      offset = subjectUniqueID.decode(data, offset);
    if (!tag163Seen)
    {
      if (offset >= data.length)
        return offset;
      readTag163(data, offset);
    }
    if (extensions.isPresent())
      offset = extensions.decode(data, offset);
    // skipEoc receives the final offset, and its result is what the caller gets.
    return skipEoc(data, offset);
  }

  /**
   * Only an exact match with 161 marks the field present. The seen flag is set either way, so a
   * mismatch is final for this object.
   */
  private void readTag161(byte data[], int offset) {
    if (readUnsigned(data, offset) == 161) {
      issuerUniqueID.setPresent(true);
    }
    tag161Seen = true;
  }

  private void readTag162(byte data[], int offset) {
    if (readUnsigned(data, offset) == 162) {
      subjectUniqueID.setPresent(true);
    }
    tag162Seen = true;
  }

  private void readTag163(byte data[], int offset) {
    if (readUnsigned(data, offset) == 163) {
      extensions.setPresent(true);
    }
    tag163Seen = true;
  }
}
