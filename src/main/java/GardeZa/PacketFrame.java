package GardeZa;

class PacketFrame extends AbstractSequence2
 {
  StructuredBlock tbsCertificate = new StructuredBlock();
  RecordBase signatureAlgorithm = new RecordBase();
  TrailerBlock signature = new TrailerBlock();

  /**
   * Constructor
   */
  public PacketFrame()
   {
    // Tag 48 (0x30) is the BER constructed SEQUENCE tag.
    expectedTag = 48;
   }

  /**
   * Encodes the three parts into a single tagged element
   *
   * @param output the buffer to append to
   * @throws ErrorUtil
   */
  @Override
  public void encodeTo(BerBuffer output) throws ErrorUtil
   {
    // The parts are encoded in the same order that decodeContent reads them.
    BerBuffer content = new BerBuffer();
    tbsCertificate.encodeTo(content);
    signatureAlgorithm.encodeTo(content);
    signature.encodeTo(content);
    content.setTag(expectedTag);
    output.appendBytes(content.buildEncoded());
   }

  /**
   * Decodes the three parts in order, stopping at the first one not decoded
   *
   * @param data the encoded data
   * @param offset the offset to start at
   * @return the offset after the decoded content
   */
  @Override
  protected int decodeContent(byte[] data, int offset)
   {
    int position = tbsCertificate.decode(data, offset);

    // A part that was not decoded stops decoding, and the later parts keep their defaults.
    if (!tbsCertificate.complete)
     {
       return position;
     }

    position = signatureAlgorithm.decode(data, position);

    if (!signatureAlgorithm.complete)
     {
       return position;
     }

    position = signature.decode(data, position);

    if (!signature.complete)
     {
       return position;
     }

    // The end-of-contents marker is skipped only after all three parts have decoded.
    position = skipEoc(data, position);
    return position;
   }
 }
