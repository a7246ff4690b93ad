/*
 * Encodes a PKCS#12 attribute set by encoding each child into a separate buffer and then wrapping
 * that buffer under the expected tag.
 */
package LanneTro;

class Pkcs12AttrSetType extends BaseSequence
{
  public Pkcs12AttrSetType()
  {
    this.expectedTag = 49;
  }

  @Override
  public void encodeTo(DerEncoder out)
    throws SshException
  {
    DerEncoder content = new DerEncoder();
    for(int i = 0; i < this.children.size(); i++)
    {
      // Any child that is not a DefaultExtension fails encoding with error 222.
      if(!(this.children.get(i) instanceof DefaultExtension))
        throw new SshException(222, "Type validation error in PKCS12AttrSet.");

      ((DefaultExtension)this.children.get(i)).encodeTo(content);
    }

    content.setTag(this.expectedTag);
    out.writeBuffer(content.buildEncoded());
  }

  @Override
  protected AbstractEncoder createChild()
  {
    // Children created here are DefaultExtension, so they pass the type check in encodeTo.
    return new DefaultExtension();
  }
}
