/*
 * DER-encodes an elliptic-curve public key as a sequence of an algorithm part, holding a fixed OID
 * and curveOid, followed by the key as a bit string.
 */
package LanneTro;

class EcPublicKeyInfo
  extends BerDecoder {
  String curveOid;
  byte[] publicKey;
  public EcPublicKeyInfo() {
    this.expectedTag = 48;
  }
  @Override
  public void encodeTo(DerWriter3 writer) throws ConfigException {
    DerWriter3 seq = new DerWriter3();
    seq.setSequenceTag();
    seq.writeOid("1.2.840.10045.2.1");
    seq.writeOid(this.curveOid);
    DerWriter3 bits = new DerWriter3();
    bits.setSequenceTag();
    bits.writeEncoded(seq.finish());
    // The key is copied in after one leading zero byte.
    byte[] key = new byte[this.publicKey.length + 1];
    System.arraycopy(this.publicKey, 0, key, 1, this.publicKey.length);
    bits.writeBitStringChecked(key, 3);
    writer.writeEncoded(bits.finish());
  }
}
