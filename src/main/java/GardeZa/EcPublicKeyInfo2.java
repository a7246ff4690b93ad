package GardeZa;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *   algorithm AlgorithmIdentifier,
 *   subjectPublicKey BIT STRING
 * }
 */
class EcPublicKeyInfo2 extends GeneralNameValue {

  String curveOid;
  byte[] publicKeyBytes;

  public EcPublicKeyInfo2() {
    // 48 is the tag of a constructed SEQUENCE.
    expectedTag = 48;
  }

  @Override
  public void encodeTo(BerCodec encoder) throws ApiException {
    BerCodec algorithm = new BerCodec();
    algorithm.beginSequence();

    // Public key algorithm is 1.2.840.10045.2.1 (id-ecPublicKey)
    algorithm.writeOid("1.2.840.10045.2.1");

    // Encode curve OID
    algorithm.writeOid(curveOid);

    // Encode public key
    BerCodec inner = new BerCodec();
    inner.beginSequence();
    inner.appendPacket(algorithm.buildPacket());
    // The key bytes form the subjectPublicKey BIT STRING after a zero unused-bits byte, and the
    // AlgorithmIdentifier is nested before it.
    byte[] bits = new byte[publicKeyBytes.length + 1];
    System.arraycopy(publicKeyBytes, 0, bits, 1, publicKeyBytes.length);
    inner.writeBitString(bits, 3);
    encoder.appendPacket(inner.buildPacket());
  }
}
