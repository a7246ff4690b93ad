package LanneTro;

import java.math.BigInteger;

/**
 * RSA CRT private key
 */
class RsaPrivateKeyFromBytes extends RsaKeyBase {

  public RsaPrivateKeyFromBytes(byte[] data, String password) {

    try {
      PacketBuffer2 dbs = new PacketBuffer2(data);

      // read the header first
      dbs.readInt();

      // read the pub exponent
      byte[] pubExponent = dbs.readBits();
      publicExponent = new BigInteger(1, pubExponent);

      // read the priv exponent
      byte[] privExponent = dbs.readBits();
      privateExponent = new BigInteger(1, privExponent);

      // read the modulus
      byte[] modulusBytes = dbs.readBits();
      modulus = new BigInteger(1, modulusBytes);

      // read the inv q mod p (coefficient)
      byte[] invQModPBytes = dbs.readBits();
      crtCoefficient = new BigInteger(1, invQModPBytes);

      // read q
      byte[] qBytes = dbs.readBits();
      prime2 = new BigInteger(1, qBytes);

      // read p
      byte[] pBytes = dbs.readBits();
      prime1 = new BigInteger(1, pBytes);
    } catch (Exception e) {
      throw new PgpException(280, "Error decoding key: password was incorrect.");
    }

    // attempt to load the key
    initKeys(password);
  }
}
