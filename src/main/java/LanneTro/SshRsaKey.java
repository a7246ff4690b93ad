package LanneTro;

import java.math.BigInteger;

/**
 * RSA key of a PuTTY key file: the public blob holds e and n, the private blob d, p, q and the
 * coefficient, each read in that order.
 */
class SshRsaKey extends RsaKeyData {

  public SshRsaKey(PacketBuffer publicReader, PacketBuffer privateReader, String password) {

    try {

      publicExponent = new BigInteger(1, publicReader.readLengthPrefixedBytes());
      modulus = new BigInteger(1, publicReader.readLengthPrefixedBytes());
      privateExponent = new BigInteger(1, privateReader.readLengthPrefixedBytes());
      primeP = new BigInteger(1, privateReader.readLengthPrefixedBytes());
      primeQ = new BigInteger(1, privateReader.readLengthPrefixedBytes());
      crtCoefficient = new BigInteger(1, privateReader.readLengthPrefixedBytes());

    } catch (Exception ex) {
      // Any read failure is reported as a wrong password.
      throw new PacketException(280, "Error decoding key: password was incorrect.");
    }

    loadKeys(password);
  }
}
