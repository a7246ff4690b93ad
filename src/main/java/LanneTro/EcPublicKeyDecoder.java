package LanneTro;

/**
 * EC public key decoder: reads a SubjectPublicKeyInfo, whose algorithm identifier holds the
 * id-ecPublicKey OID and the curve (a named-curve OID or explicit parameters), followed by the
 * public point as a BIT STRING.
 */
class EcPublicKeyDecoder extends EcKeyData2 {
  /**
   * Ctor.
   * @param keyBytes The key bytes.
   * @param domain The crypto domain.
   */
  public EcPublicKeyDecoder(byte[] keyBytes, String domain) {
    BerCodec pubKey = new BerCodec(keyBytes);
    byte[] algorithm;
    try {
      pubKey.trimToContent();
      algorithm = pubKey.readBytes();
    }
    catch (Exception e) {
      throw new DriverException(280, "Error decoding key: invalid EC public key.");
    }

    String alg;
    BerCodec algId = new BerCodec(algorithm);
    algId.readOidString();  // skip the id-ecPublicKey oid
    // A SEQUENCE tag means explicit curve parameters, which are mapped back to a named OID, as in
    // EcPrivateKeyDecoder. Otherwise the element is a named-curve OID.
    if ((algId.peekByte() & 0x10) == 16) {
      curveParams = EcPrivateKeyDecoder.parseEcParameters(algId.readBytes());
      alg = Executor2.oidFromCurveType(EcKeyData2.curveIdOf(curveParams));
    }
    else {
      alg = algId.readOidString();
      curveParams = getCurveSpec(alg);
    }

    publicPoint = decodePoint(pubKey.readBitString(), alg);

    loadKey(domain);
  }
}
