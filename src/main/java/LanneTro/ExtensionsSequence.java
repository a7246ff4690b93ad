/*
 * Encodes an Extensions SEQUENCE (tag 48): each child must be a SequenceCodec, is encoded into a
 * scratch buffer, wrapped in the outer tag and appended to the caller's buffer; decoding creates
 * SequenceCodec children.
 */
package LanneTro;

class ExtensionsSequence extends BaseSequence
{
  public ExtensionsSequence()
  {
    this.expectedTag = 48;
  }

  @Override
  public void encodeTo(DerEncoder buffer) throws Asn1Exception
  {
    DerEncoder newbuffer = new DerEncoder();
    for (int i = 0; i < this.children.size(); i++) {
      if (!(this.children.get(i) instanceof SequenceCodec))
        throw new Asn1Exception(222, "Type validation error in Extensions.");
      ((SequenceCodec)this.children.get(i)).encodeTo(newbuffer);
    }

    newbuffer.wrap(this.expectedTag);

    buffer.write(newbuffer.toByteArray());
  }

  @Override
  protected AbstractEncoder createChild()
  {
    return new SequenceCodec();
  }
}
