package LanneTro;

class EncryptedKeyParser extends EcPrivateKey2 {

  public EncryptedKeyParser(byte[] encrypted, String passwd) {
    DerWriter3 wrapped = new DerWriter3(encrypted);
    try {
      wrapped.readTag();
      wrapped.readLength();
    } catch (Exception e) {
      throw new ConfigException(280, "Error decoding key: password was incorrect.");
    }
    byte[] raw = wrapped.readBytes();
    // Tag bit 0x10 marks a constructed value; otherwise no key is parsed.
    if ((wrapped.getTag() & 0x10) == 0x10) {
      DerWriter3 stream = new DerWriter3(raw);

      stream.readString();

      String oid;
      // The curve is given either as explicit parameters in a nested sequence or as a named OID
      // string.
      if ((stream.peekTag() & 0x10) == 0x10) {
        curveParams = parseCurveParams(stream.readBytes());
        oid = EcCryptoKey.curveIdToOid(EcKeyBase2.curveId(curveParams));
      } else {
        oid = stream.readString();
        curveParams = lookupCurve(oid);
      }
      raw = wrapped.readBytes();
      parseKey(raw, passwd, oid);
    }
  }
}
