/*
 * A SET, tag 0x31, of SignerInfoValue elements: encode writes each element into a temporary codec
 * and then wraps the result under the set tag.
 */
package LanneTro;

class SignerInfos extends AbstractExtensionSequence {
  public SignerInfos() {
    tag = 0x31;
  }

  @Override
  public void encode(BerCodec dest) throws DriverException {
    BerCodec temp = new BerCodec();
    for (int i = 0; i < elements.size(); i++) {
      // Any other element type aborts the whole encoding with error 222.
      if (elements.get(i) instanceof SignerInfoValue) {
        ((SignerInfoValue)elements.get(i)).encode(temp);
      }
      else {
        throw new DriverException(222, "Type validation error in SignerInfos.");
      }
    }
    temp.setTag(tag);
    dest.writeChunk(temp.encode());
  }

  @Override
  protected Asn1Type createElement() {
    return new SignerInfoValue();
  }
}
