/*
 * Decodes a DER-wrapped elliptic-curve private key. It reads the outer header, then a curve given
 * either as explicit parameters or as a named OID, and hands the next content, the password and
 * the curve OID to parseKey.
 */
package LanneTro;

class EncryptedKeyParser extends EcPrivateKey2 {

  public EncryptedKeyParser(byte[] encrypted, String passwd) {
    DerWriter3 wrapped = new DerWriter3(encrypted);
    try {
      wrapped.readByte();
      wrapped.readLength();
    } catch (Exception e) {
      // Any failure reading the outer header is reported as a wrong password, code 280.
      throw new ConfigException(280, "Error decoding key: password was incorrect.");
    }
    byte[] raw = wrapped.readContent();
    if ((wrapped.getTag() & 0x10) == 0x10) {
      DerWriter3 stream = new DerWriter3(raw);

      stream.readOid();

      String oid;
      if ((stream.peekByte() & 0x10) == 0x10) {
        curveParams = parseCurveParams(stream.readContent());
        oid = EcCryptoKey.curveIdToOid(EcKeyBase2.curveId(curveParams));
      } else {
        oid = stream.readOid();
        curveParams = lookupCurve(oid);
      }
      raw = wrapped.readContent();
      parseKey(raw, passwd, oid);
    }
  }
}
