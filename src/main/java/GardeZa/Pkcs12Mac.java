package GardeZa;

/**
 * PKCS#12 MacData: SEQUENCE { mac DigestInfo, macSalt OCTET STRING, iterations INTEGER DEFAULT 1 }.
 * The DigestInfo is a Pkcs12Info (header: the digest AlgorithmIdentifier, body: the digest).
 * iterations is written only when present (isStrict); read data without it gives 1. The MacData
 * itself is optional in a PFX (isPresent).
 */
class Pkcs12Mac extends AsnDecoder {
  Pkcs12Info digestInfo = new Pkcs12Info();
  TaggedBytes macSalt = new TaggedBytes();
  IntegerField iterations = new IntegerField();
  private int contentStart = -1;
  private boolean iterationsChecked = false;

  public Pkcs12Mac() {
    // SEQUENCE
    expectedTag = 48;
  }

  public void setPresent(boolean value) { setStrict(value); }

  public boolean isPresent() { return isStrict(); }

  @Override
  public void encodeTo(DerBuffer out) throws ProtocolException {
    DerBuffer inner = new DerBuffer();
    digestInfo.encodeTo(inner);
    macSalt.encodeTo(inner);
    if (iterations.isStrict())
      iterations.encodeTo(inner);
    inner.setEncodeTag(expectedTag);
    out.appendData(inner.buildEncoding());
  }

  @Override
  protected int decodeContent(byte[] data, int offset) {
    if (contentStart < 0)
      contentStart = offset;
    int pos = digestInfo.decode(data, offset);
    if (!digestInfo.complete)
      return pos;
    pos = macSalt.decode(data, pos);
    if (!macSalt.complete)
      return pos;
    // iterations is absent when the content ends here or the next tag is not an INTEGER (2).
    if (!iterationsChecked) {
      if (!indefinite && pos >= contentStart + contentLength) {
        iterations.setStrict(false);
      } else if (pos >= data.length) {
        return pos;
      } else if (readByte(data, pos) != 2) {
        iterations.setStrict(false);
      }
      if (!iterations.isStrict())
        iterations.value = 1;
      iterationsChecked = true;
    }
    if (iterations.isStrict()) {
      pos = iterations.decode(data, pos);
      if (!iterations.complete)
        return pos;
    }
    return skipEndOfContents(data, pos);
  }
}
