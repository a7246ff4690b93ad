/*
 * Encodes and decodes a two-element DER structure tagged 48, the ASN.1 SEQUENCE tag, holding
 * ExtendedOptions then a ByteArrayPacket. Encoding fills a scratch writer, retags it and writes
 * the result raw into the caller's buffer.
 */
package GardeZa;

/** Handles the ASN.1 sequence format. The elements of the sequence are listed explicitly.
 */

class Asn1Sequence3 extends ByteFilter2
{
  ExtendedOptions firstElement = new ExtendedOptions();
  ByteArrayPacket secondElement = new ByteArrayPacket();

  public Asn1Sequence3()
  {
    tag = 48;
  }

  @Override
  public void encode (ByteWriter3 buffer) throws CodedException2
  {
    ByteWriter3 dataValue = new ByteWriter3();
    firstElement.encode(dataValue);
    secondElement.encode(dataValue);

    dataValue.setTagOverride(tag);
    buffer.writeRaw(dataValue.buildEncoding());
  }

  @Override
  protected int decodeContent(byte[] buf, int offset)
  {
    offset = firstElement.decode(buf, offset);
    // An undecoded child ends decoding at the current offset, so the second element and
    // end-of-contents marker are only read after the first succeeds.
    if (!firstElement.decoded)
      return offset;

    offset = secondElement.decode(buf, offset);
    if (!secondElement.decoded)
      return offset;

    return skipEndOfContents(buf, offset);
  }
}
