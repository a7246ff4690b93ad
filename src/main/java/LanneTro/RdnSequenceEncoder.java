/*
 * Encodes a DER SEQUENCE (tag 0x30) whose children must all be RdnSequence3; newChild supplies
 * that type for decoding.
 */
package LanneTro;

class RdnSequenceEncoder extends SequenceDecoder {

  public RdnSequenceEncoder() {
    expectedTag = 0x30;
  }

  public void encodeTo(DerWriter3 in) throws ConfigException {
    DerWriter3 out = new DerWriter3();
    // Children are encoded in order into a scratch writer; the first child of another type throws
    // error 222.
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) instanceof RdnSequence3)
        ((RdnSequence3) children.get(i)).encodeTo(out);
      else
        throw new ConfigException(222, "Type validation error in RDNSequence.");
    }
    out.setTagNumber(expectedTag);
    in.writeEncoded(out.finish());
  }

  protected BerDecoder newChild() {
    return new RdnSequence3();
  }

}
