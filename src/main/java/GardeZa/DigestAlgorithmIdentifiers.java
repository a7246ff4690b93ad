/*
 * Encodes its children as one tagged element. Each child must be a StatementWrapper and is encoded
 * into a fresh BerCodec; that codec gets expectedTag as its identifier and is appended to the
 * writer as one packet. A child of any other type throws error 222 before the writer is touched.
 * New children are created as StatementWrapper.
 */
package GardeZa;

class DigestAlgorithmIdentifiers
  extends DecoderChain
{
  public DigestAlgorithmIdentifiers()
  {
    this.expectedTag = 49;
  }
  
  @Override
  public void encodeTo(BerCodec writer)
    throws ApiException
  {
    BerCodec algorithms = new BerCodec();
    for (int i = 0; i < this.children.size(); i++)
    {
      if (!(this.children.get(i) instanceof StatementWrapper)) {
        throw new ApiException(222, "Type validation error in DigestAlgorithmIdentifiers.");
      }
      StatementWrapper child = (StatementWrapper)this.children.get(i);
      child.encodeTo(algorithms);
    }
    algorithms.setIdentifier(this.expectedTag);
    writer.appendBytes(algorithms.buildPacket());
  }
  
  @Override
  protected GeneralNameValue createChild()
  {
    return new StatementWrapper();
  }
}
