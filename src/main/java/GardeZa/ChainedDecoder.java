/*
 * Encodes and decodes a sequence (tag 48) of two parts in order: a ReservedBase, then an
 * AsnDecoder whose tag is not checked; encoding writes both into one buffer wrapped as a sequence.
 */
package GardeZa;

class ChainedDecoder extends AsnDecoder
{
  ReservedBase first = new ReservedBase();
  AsnDecoder second = new AsnDecoder();

  public ChainedDecoder()
  {
    this.expectedTag = 48;
    this.second.setCheckTag(false);
  }

  @Override
  public void encodeTo(DerBuffer buffer)
    throws ProtocolException
  {
    DerBuffer out = new DerBuffer();
    first.encodeTo(out);
    second.encodeTo(out);
    out.setSequenceTag();
    buffer.appendData(out.buildEncoding());
  }
  @Override
  protected int decodeContent(byte[] encoding, int index)
  {
    index = first.decode(encoding, index);
    // When a part has not been fully decoded, the index reached so far is returned and nothing
    // after it is read.
    if (first.complete == false)
      return index;
    index = second.decode(encoding, index);
    if (second.complete == false)
      return index;

    // Adopt the tag and length from the second entry.
    second.adoptTag();
    return skipEndOfContents(encoding, index);
  }
}
