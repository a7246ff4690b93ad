/*
 * Holds the RC2 parameters as a structure of an integer, keyParams, and an octet string, ivParams.
 * It maps the effective key size to and from the stored integer.
 */
package LanneTro;

/**
 * RC2 cipher parameters.
 */
class Rc2Encryptor extends Asn1Object2 {
  AsnIntegerValue keyParams = new AsnIntegerValue();
  OctetStringField ivParams = new OctetStringField();

  public Rc2Encryptor() {
    expectedTag = 48;
  }

  /**
   * Only 40, 64 and 128 bits are accepted, stored as 160, 120 and 58. getKeySize maps these back,
   * and any other value raises error 223.
   */
  public void setEffectiveKeyBits(int keySizeInBits) throws PgpException {
    switch (keySizeInBits) {
      case 40:
        keyParams.value = 160;
        break;
      case 64:
        keyParams.value = 120;
        break;
      case 128:
        keyParams.value = 58;
        break;
      default:
        throw new PgpException(223,
                               "Unsupported key size for RC2.");
    }
  }

  public int getKeySize() throws PgpException {
    switch (keyParams.value) {
      case 160:
        return 40;
      case 120:
        return 64;
      case 58:
        return 128;
      default:
        throw new PgpException(223,
                               "Unsupported key size for RC2.");
    }
  }

  @Override
  public void writeContent(AsnCodec s) throws
      PgpException {
    // Both fields are encoded into a separate codec tagged with expectedTag, whose output is then
    // written into s.
    AsnCodec t = new AsnCodec();
    this.keyParams.encode(t);
    this.ivParams.encode(t);
    t.setTag(this.expectedTag);
    s.writeEncoded(t.buildOutput());
  }

  /**
   * Decodes the parameters from the buffer.
   */
  @Override
  protected int decodeContent(byte[] b, int offset) {
    // When a field is incomplete, decoding returns the offset reached; finishDecode runs only once
    // both fields are complete.
    offset = this.keyParams.decode(b, offset);
    if (!this.keyParams.complete) {
      return offset;
    }
    offset = this.ivParams.decode(b, offset); 
    if (!this.ivParams.complete) {
      return offset;
    }
  
    return finishDecode(b, offset);
  }
}
