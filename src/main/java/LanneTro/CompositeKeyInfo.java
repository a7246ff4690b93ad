/*
 * Encodes and decodes a structure tagged 48 (the ASN.1 SEQUENCE tag) that holds an encoder, domain
 * parameters and a public-key bit string, always in that order.
 */
package LanneTro;

class CompositeKeyInfo extends Asn1Object2 {
    CompositeEncoder encoder = new CompositeEncoder();
    DomainParams domain = new DomainParams();
    BinaryDataNode publicKey = new BinaryDataNode();
  public CompositeKeyInfo()
  {
      super();
      this.expectedTag = 48;
  }
  @Override
  public void writeContent(AsnCodec out)
    throws EncodingException
  {
      // The three children are written into a separate codec, so the tag is applied to their
      // combined bytes before they are appended to out.
      AsnCodec output = new AsnCodec();
    encoder.writeTo(output);
      domain.write(output);
      publicKey.write(output);
      output.setTag(this.expectedTag);
      out.writeRaw(output.buildOutput());
  }
  @Override
  protected int decodeContent(byte[] content, int offset)
  {
      // Decoding stops and returns the current offset as soon as a child is not complete.
      // decodeEnd runs only after all three children are complete.
      offset = encoder.readStage(content, offset);
      if(!encoder.complete) return offset;
      offset = domain.readStage(content, offset);
      if(!domain.complete) return offset;
      offset = publicKey.readNext(content, offset);
      if(!publicKey.complete) return offset;
      return decodeEnd(content, offset);
  }
}
