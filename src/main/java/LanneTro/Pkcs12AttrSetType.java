package LanneTro;

class Pkcs12AttrSetType extends BaseSequence
{
  public Pkcs12AttrSetType()
  {
    this.tag = 49;
  }

  /**
   * Every child must be a DefaultExtension. Children are encoded in list order under tag 49.
   */
  @Override
  public void encode(DerEncoder out)
    throws SshException
  {
    DerEncoder content = new DerEncoder();
    for(int i = 0; i < this.children.size(); i++)
    {
      if(!(this.children.get(i) instanceof DefaultExtension))
        throw new SshException(222, "Type validation error in PKCS12AttrSet.");

      ((DefaultExtension)this.children.get(i)).encode(content);
    }

    content.setTag(this.tag);
    out.writeBuffer(content.buildEncoded());
  }

  @Override
  protected AbstractEncoder createChild()
  {
    return new DefaultExtension();
  }
}
