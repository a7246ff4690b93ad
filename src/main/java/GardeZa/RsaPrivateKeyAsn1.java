package GardeZa;

/**
 * PKCS#1 RSAPrivateKey: SEQUENCE { version, modulus, publicExponent, privateExponent, prime1,
 * prime2, exponent1, exponent2, coefficient, otherPrimeInfos OPTIONAL }. The integers are held as
 * their big-endian bytes; otherPrimes is written only when present (isStrict).
 */
class RsaPrivateKeyAsn1 extends AsnDecoder {
  IntegerField version = new IntegerField();
  DsaPublicKey modulus = new DsaPublicKey();
  DsaPublicKey publicExponent = new DsaPublicKey();
  DsaPublicKey privateExponent = new DsaPublicKey();
  DsaPublicKey prime1 = new DsaPublicKey();
  DsaPublicKey prime2 = new DsaPublicKey();
  DsaPublicKey exponent1 = new DsaPublicKey();
  DsaPublicKey exponent2 = new DsaPublicKey();
  DsaPublicKey coefficient = new DsaPublicKey();
  OtherPrimeInfos2 otherPrimes = new OtherPrimeInfos2();

  public RsaPrivateKeyAsn1() {
    // SEQUENCE
    expectedTag = 48;
  }

  @Override
  public void encodeTo(DerBuffer out) throws ProtocolException {
    DerBuffer inner = new DerBuffer();
    version.encodeTo(inner);
    modulus.encodeTo(inner);
    publicExponent.encodeTo(inner);
    privateExponent.encodeTo(inner);
    prime1.encodeTo(inner);
    prime2.encodeTo(inner);
    exponent1.encodeTo(inner);
    exponent2.encodeTo(inner);
    coefficient.encodeTo(inner);
    if (otherPrimes.isStrict())
      otherPrimes.encodeTo(inner);
    inner.setEncodeTag(expectedTag);
    out.appendData(inner.buildEncoding());
  }
}
