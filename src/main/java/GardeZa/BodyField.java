package GardeZa;

class BodyField extends EcPrivateKey {

  /**
   * Creates an encrypted ECC private key from its encoding.
   * 
   * @param enc
   *          The encoded input.
   * @param Encoding
   *          The password used for encryption.
   */
  public BodyField(byte[] enc, String Encoding) {
    BerCodec der = new BerCodec(enc);

    // A decoding failure here is reported as a wrong password.
    try {
      der.trimToLength();
      der.readInteger();
    } catch (Exception ex) {
      throw new ApiException(280, "Error decoding key: password was incorrect.");
    }

    byte[] cap = der.readContents();

    // Only a constructed algorithm element is read; otherwise no key is loaded.
    if ((der.getTag() & 0x10) == 0x10) {
      BerCodec der2 = new BerCodec(cap);

      der2.readOid();
      String spec = null;

      // Explicit curve parameters are decoded and re-encoded as the spec; otherwise the curve is
      // named by its OID.
      if ((der2.peekByte() & 0x10) == 0x10) {
        cap = der2.readContents();
        parameters = decodeParameters(cap);
        spec = ByteArrays3.encode(AbstractEcKey.encodeParameters(parameters));
      } else {
        spec = der2.readOid();
        parameters = parametersFor(spec);
      }

      loadKey(der.readContents(), Encoding, spec);
    }
  }
}
