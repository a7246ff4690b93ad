/*
 * Encodes a DER SEQUENCE (tag 48, 0x30) whose children must all be CompositeRecordCodec2 records.
 * encodeTo encodes each child into a buffer, wraps the buffer with the tag and writes it out;
 * createChild supplies new children of that type.
 */
package LanneTro;

class OtherPrimeInfosSequence extends TlvSequence
{
  public OtherPrimeInfosSequence()
  {
    this.expectedTag = 48;
  }

  @Override
  public void encodeTo(DerEncoder out)
    throws SshException
  {
    DerEncoder content = new DerEncoder();
    for (int i = 0; i < this.children.size(); i++)
    {
      // A child of any other type aborts with code 222 before anything is written to out.
      if (!(this.children.get(i) instanceof CompositeRecordCodec2))
        throw new SshException(222, "Type validation error in OtherPrimeInfos.");
      ((CompositeRecordCodec2)this.children.get(i)).encode(content);
    }
    content.wrapWithTag(this.expectedTag);
    out.write(content.toByteArray());
  }

  @Override
  protected AbstractEncoder createChild()
  {
    return new CompositeRecordCodec2();
  }
}
