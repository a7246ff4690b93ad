package GardeZa;

/**
 * Used internally to decode private key informaiton.
 */
class PrivateKeyDecoder2 extends EcPrivateKey2 {

  /**
   * Decodes the key.
   *
   * @param pkiData
   *            The encoded key data.
   * @param password
   *            The password used to decrypt the key.
   */
  public PrivateKeyDecoder2(byte[] pkiData, String password) {
    ByteWriter3 outer = new ByteWriter3(pkiData);

    // Any failure reading the outer sequence or version is reported as a wrong password.
    try {
      outer.readSequence();
      outer.readVersion();
    } catch (Exception ex) {
      throw new CryptoException4(280, "Error decoding key: password was incorrect.");
    }

    byte[] data = outer.readBytes();

    String curveOid = null;

    // The parameter block is parsed only when the tag has bit 0x10 set; otherwise no key is
    // decoded.
    if ((outer.getTag() & 0x10) == 16) {
      ByteWriter3 params = new ByteWriter3(data);
      // The leading string is read only to move past it.
      params.readString();

      // Explicit curve parameters are decoded and their OID derived; otherwise the element is read
      // as a named curve OID.
      if ((params.peekTag() & 0x10) == 16) {
        this.curveSpec = decodeEcParameters(params.readBytes());
        curveOid = TableMetadataBase.oidOfCurve(EcKeyBase.encodeCurveParams(this.curveSpec));
      } else {
        curveOid = params.readString();

        this.curveSpec = getCurveSpec(curveOid);
      }

      // data now holds the element after the parameters, which decodeKey takes as the encrypted
      // key.
      data = outer.readBytes();

      decodeKey(data, password, curveOid);
    }
  }
}
