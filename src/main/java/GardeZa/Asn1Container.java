/*
 * Encodes and decodes a two-element DER structure tagged 48, the ASN.1 SEQUENCE tag: an integer
 * followed by a context sequence. Both children are encoded into a scratch buffer, which is then
 * tagged and appended to the caller's buffer.
 */
package GardeZa;

/** Handles the ASN.1 sequence format. The elements of the sequence bundle are listed explicitly.
 */

class Asn1Container extends AsnDecoder
{
  IntegerField firstElement = new IntegerField();
  ContextSequence secondElement = new ContextSequence();

  public Asn1Container()
  {
    expectedTag = 48;
  }

  @Override
  public void encodeTo(DerBuffer buffer) throws ProtocolException
  {
    DerBuffer list = new DerBuffer();

    firstElement.encodeTo(list);
    secondElement.encodeTo(list);

    list.setEncodeTag(expectedTag);
    buffer.appendData(list.buildEncoding());
  }

  @Override
  protected int decodeContent(byte[] buf, int offset)
  {
    offset = firstElement.decode(buf, offset);
    // If a child is incomplete, the current offset is returned at once and the later child and
    // end-of-contents marker are not read.
    if (!firstElement.complete)
      return offset;

    offset = secondElement.decode(buf, offset);
    if (!secondElement.complete)
      return offset;

    return skipEndOfContents(buf, offset);
  }
}
