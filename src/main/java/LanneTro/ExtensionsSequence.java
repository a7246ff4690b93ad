package LanneTro;

class ExtensionsSequence extends BaseSequence
{
  public ExtensionsSequence()
  {
    this.tag = 48;
  }

  @Override
  public void encodeTo(DerEncoder buffer) throws Asn1Exception
  {
    DerEncoder newbuffer = new DerEncoder();
    for (int i = 0; i < this.children.size(); i++) {
      if (!(this.children.get(i) instanceof CertExtension))
        throw new Asn1Exception(222, "Type validation error in Extensions.");
      ((CertExtension)this.children.get(i)).encodeTo(newbuffer);
    }

    newbuffer.wrap(this.tag);

    buffer.write(newbuffer.toByteArray());
  }

  @Override
  protected Asn1Type createChild()
  {
    return new CertExtension();
  }
}
