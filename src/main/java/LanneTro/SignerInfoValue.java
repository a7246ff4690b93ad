package LanneTro;

/**
 * One SignerInfo of a SignedData (PKCS #7 / CMS), as SignerInfos holds them:
 * SEQUENCE { version INTEGER, sid SignerIdentifier, digestAlgorithm AlgorithmIdentifier,
 * signedAttrs [0] IMPLICIT SET OF Attribute OPTIONAL, signatureAlgorithm AlgorithmIdentifier,
 * signature OCTET STRING, unsignedAttrs [1] IMPLICIT SET OF Attribute OPTIONAL }.
 * The signer identifier is kept as read: the issuer and serial number SEQUENCE, or the [0]
 * subject key identifier.
 */
class SignerInfoValue extends Asn1Type
{
  IntCodec version = new IntCodec();
  Asn1Type signerId = new Asn1Type();
  AlgorithmParser digestAlgorithm = new AlgorithmParser();
  Asn1Type signedAttributes = new Asn1Type();
  AlgorithmParser signatureAlgorithm = new AlgorithmParser();
  Asn1Type signature = new Asn1Type();
  Asn1Type unsignedAttributes = new Asn1Type();

  private boolean signerIdChecked = false;

  public SignerInfoValue()
  {
    tag = 0x30;
    signerId.setTag(0x30);
    signedAttributes.setTag(0xA0);
    signedAttributes.setRequired(false);
    signature.setTag(4);
    unsignedAttributes.setTag(0xA1);
    unsignedAttributes.setRequired(false);
  }

  @Override
  public void encode(BerCodec dest) throws DriverException
  {
    BerCodec temp = new BerCodec();
    version.encode(temp);
    signerId.encode(temp);
    digestAlgorithm.encode(temp);
    // The optional attribute sets are written only when they were read or set.
    if (signedAttributes.isPresent())
      signedAttributes.encode(temp);
    signatureAlgorithm.encode(temp);
    signature.encode(temp);
    if (unsignedAttributes.isPresent())
      unsignedAttributes.encode(temp);
    temp.setTag(tag);
    dest.writeChunk(temp.encode());
  }

  @Override
  protected int decodeContent(byte[] buffer, int offset) throws DriverException
  {
    offset = version.decode(buffer, offset);
    if (!version.decoded) return offset;

    if (!signerIdChecked)
    {
      if (offset >= buffer.length) return offset;
      // SignerIdentifier is a CHOICE: take the tag that is there, SEQUENCE or [0].
      signerId.setTag(unsignedByteAt(buffer, offset));
      signerIdChecked = true;
    }
    offset = signerId.decode(buffer, offset);
    if (!signerId.decoded) return offset;

    offset = digestAlgorithm.decode(buffer, offset);
    if (!digestAlgorithm.decoded) return offset;

    offset = signedAttributes.decode(buffer, offset);
    if (!signedAttributes.decoded) return offset;

    offset = signatureAlgorithm.decode(buffer, offset);
    if (!signatureAlgorithm.decoded) return offset;

    offset = signature.decode(buffer, offset);
    if (!signature.decoded) return offset;

    // The unsigned attributes are looked for only while bytes remain.
    if (offset < buffer.length)
    {
      offset = unsignedAttributes.decode(buffer, offset);
      if (!unsignedAttributes.decoded) return offset;
    }
    else
      unsignedAttributes.setPresent(false);

    return finishDecode(buffer, offset);
  }
}
