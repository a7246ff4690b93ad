/*
 * Encodes a sequence of CertificateSequence children as one tagged element, and supplies
 * CertificateSequence objects as its children when parsing.
 */
package GardeZa;

class RdnSequence5 extends CompositeParser
{

  /**
   * Public constructor
   */
  public RdnSequence5()
  {
    super();
    expectedTag = 0x31;
  }

  /*
   * (non-Javadoc)
   * 
   * @see GardeZa.CompositeParser#encodeTo(GardeZa.BerBuffer)
   */
  @Override
  public void encodeTo(BerBuffer buf) throws ErrorUtil
  {
    int i = 0;
    BerBuffer tmp = new BerBuffer();

    for (i = 0; i < children.size(); i++)
    {
      if (children.get(i) instanceof CertificateSequence)
        ((CertificateSequence)children.get(i)).encodeTo(tmp);
      else
        throw new ErrorUtil(222, "Type validation error in RDNSequence.");
    }

    // Children are encoded into a separate buffer first. A child of another type throws error 222
    // before anything is appended to buf.
    tmp.setTag(expectedTag);
    buf.appendBytes(tmp.buildEncoded());
  }

  /*
   * (non-Javadoc)
   * 
   * @see GardeZa.CompositeParser#createChild()
   */
  @Override
  protected AbstractSequence2 createChild()
  {
    return new CertificateSequence();
  }

}
