package LanneTro;

import java.math.BigInteger;

/**
 * key blob for a password
 *
 */
class PasswordKeyBlob extends RsaKeyData {

  /**
   * constructor
   *
   * @param reader   reader
   * @param password password
   */
  public PasswordKeyBlob(PacketBuffer reader, String password) {

    try {

      publicExponent = new BigInteger(1, reader.readLengthPrefixedBytes());
      modulus = new BigInteger(1, reader.readLengthPrefixedBytes());

    } catch (Exception ex) {
      // Any read failure is reported as a wrong password, whatever its actual cause.
      throw new PacketException(280, "Error decoding key: password was incorrect.");
    }

    // Runs only after both the exponent and modulus were decoded.
    loadKeys(password);
  }
}
