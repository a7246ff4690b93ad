package GardeZa;

class SequenceEncoder extends ByteFilter2
{
  OidDecoder inner = new OidDecoder();
  ByteFilter2 outer = new ByteFilter2();

  /**
   * Tag 0x30 is the DER SEQUENCE tag. The two members are encoded into one buffer and written as a
   * single block.
   */
  public SequenceEncoder()
  {
    tag = 0x30;
    outer.setConstructed(false);
  }

  @Override
  public void encode(ByteWriter3 filter)
    throws CodedException2
  {
    ByteWriter3 input = new ByteWriter3();
    inner.encode(input);
    outer.encode(input);

    input.wrap(tag);
    filter.write(input.toByteArray());
  }

  @Override
  protected int decodeContent(byte[] out, int start)
  {
    int index = inner.decode(out, start);
    if (!inner.complete) return index;  // not complete

    // the value is of any type, so the tag found is the one expected
    if (!outer.headerRead && index < out.length) outer.setTag(unsignedByteAt(out, index));
    index = outer.decode(out, index);
    if (!outer.complete) return index;  // not complete

    outer.finish();
    return endDecode(out, index);
  }
}
