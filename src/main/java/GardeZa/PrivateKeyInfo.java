package GardeZa;

/**
 * PKCS#8 PrivateKeyInfo: SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 * privateKey OCTET STRING, attributes [0] Attributes OPTIONAL }. attributes is written only when
 * present (isPresent).
 */
class PrivateKeyInfo extends AsnDecoder {
  IntegerField version = new IntegerField();
  AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
  TaggedBytes privateKey = new TaggedBytes();
  CsrAttributes attributes = new CsrAttributes();

  public PrivateKeyInfo() {
    // SEQUENCE
    expectedTag = 48;
  }

  @Override
  public void encodeTo(DerBuffer out) throws ProtocolException {
    DerBuffer inner = new DerBuffer();
    version.encodeTo(inner);
    algorithm.encodeTo(inner);
    privateKey.encodeTo(inner);
    if (attributes.isPresent())
      attributes.encodeTo(inner);
    inner.setEncodeTag(expectedTag);
    out.appendData(inner.buildEncoding());
  }
}
