package GardeZa;

/**
 * ASN.1 sequence of three parts.
 */
class SequenceElement2 extends GeneralNameValue
{
  IntegerField2 headerPart  = new IntegerField2();
  Sequence bodyPart  = new Sequence();
  BytePacket trailerPart   = new BytePacket();

  public SequenceElement2()
  {
    // 48 is the SEQUENCE tag.
    this.expectedTag = 48;
  }

  /**
  * Encode this structure into the provided encoder.
  *
  * @param writer
  *            The ASN encoder to encode into.
  * @exception ApiException
  *                thrown if a part can not be encoded.
  */
  @Override
  public void encodeTo(BerCodec writer)
    throws ApiException
  {
    BerCodec encoder = new BerCodec();

    headerPart.encodeTo(encoder);
    bodyPart.encodeTo(encoder);
    trailerPart.encodeTo(encoder);

    // Set identifier
    encoder.setIdentifier(expectedTag);

    // Append to provided encoder
    writer.appendPacket(encoder.buildPacket());
  }

  @Override
  protected int decodeContent(byte[] packet, int pos)
  {
    // The parts must decode in this order; an incomplete part returns so decoding can resume at
    // the same part with more data.
    pos = headerPart.decodeAt(packet, pos);

    if (! headerPart.done)
      return pos;

    pos = bodyPart.decode(packet, pos);

    if (! bodyPart.done)
      return pos;

    pos = trailerPart.decodeAt(packet, pos);

    if (! trailerPart.done)
      return pos;

    return decodeEnd(packet, pos);
  }
}
