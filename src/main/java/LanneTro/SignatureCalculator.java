package LanneTro;

/**
 * Computes the SignatureValue of an XML signature: the SignedInfo element is canonicalised and
 * the canonical bytes are signed with the key of the certificate (RSA-SHA256, RSA-SHA1, DSA-SHA1)
 * or with the HMAC key (HMAC-SHA1); the value is written base64 encoded.
 */
class SignatureCalculator extends XmlAlgorithmMapper
{
  /**
   * Progress and log events go to the handler of the signing component.
   */
  public void setStreamCursor(StreamCursor cursor)
  {
    setHandler(cursor);
  }

  public void computeSignature(String signedInfoXml, String canonicalizationMethod, boolean preserveWhitespace,
      boolean normalizeLineEndings, String signatureMethod, CertificateRecord key, TextBuffer hmacKey, TextBuffer3 signatureValue)
  {
    RsaVerifier rsa = new RsaVerifier(null, new Object());
    DsaSigner2 dsa = new DsaSigner2(null, new Object());
    HashEngine2 hmac = new HashEngine2(null, new Object());
    // 0 = RSA, 1 = DSA, 2 = HMAC
    int signatureType;
    byte[] signature;

    logInfo("Starting to calculate signature value.");
    logDebug(formatMessage("Signature method: {0}", signatureMethod));

    // The bytes signed are exactly the canonical form of the SignedInfo element.
    TransformPipe canonicalizer = new TransformPipe();
    canonicalizer.addTransform(canonicalizationMethod, "SignedInfo", preserveWhitespace, normalizeLineEndings, "");
    canonicalizer.process(signedInfoXml, true);
    byte[] data = ByteUtils.textToBytes(canonicalizer.getOutput());

    if (AlgorithmUriMapper.contains(signatureMethod, "RSA-SHA256")) {
      rsa.setHashAlgorithm(2);
      signatureType = 0;
    } else if (AlgorithmUriMapper.contains(signatureMethod, "RSA-SHA1")) {
      rsa.setHashAlgorithm(0);
      signatureType = 0;
    } else if (AlgorithmUriMapper.contains(signatureMethod, "DSA-SHA1")) {
      dsa.setHashAlgorithm(0);
      signatureType = 1;
    } else if (AlgorithmUriMapper.contains(signatureMethod, "HMAC-SHA1")) {
      signatureType = 2;
    } else {
      throw new PgpException(602, formatMessage("Signature algorithm '{0}' is not supported.", signatureMethod));
    }

    if (signatureType == 0) {
      rsa.setCertificate(key);
      rsa.setData(data);
      rsa.sign();
      signature = rsa.getSignature();
    } else if (signatureType == 1) {
      dsa.setCertificate(key);
      dsa.setData(data);
      dsa.sign();
      signature = dsa.getHashSignature();
    } else {
      // HMAC takes its key from the key data, not from the certificate.
      hmac.setEncodeOutput(false);
      hmac.setAlgorithm(11);
      hmac.setBuffer(data);
      if (hmacKey.length() > 0)
        hmac.setKey(hmacKey.getBytes());
      hmac.processStream();
      signature = hmac.getHash();
    }

    signatureValue.setText(ByteUtils.asString(ByteUtils.encodeBase64(signature, false)));
    logDebug(formatMessage("Signature value: {0}", signatureValue.getText()));
  }
}
