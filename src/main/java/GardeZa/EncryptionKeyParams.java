package GardeZa;

import java.math.BigInteger;

/**
 * Contains the DSA Private Key information.
 *
 */
class EncryptionKeyParams extends DsaKeyBase3 {

  /**
   * Creates a new <code>EncryptionKeyParams</code>.
   * @param in the <code>PacketBuffer2</code> containing the raw data for the private key
   * @param password the password for the private key
   */
  public EncryptionKeyParams(PacketBuffer2 in, String password) {
    try {
      // The four values are read in a fixed order: prime, subprime, generator, public value. Each
      // is read as an unsigned length-prefixed number.
      prime = new BigInteger(1, in.readLengthPrefixed());
      subprime = new BigInteger(1, in.readLengthPrefixed());
      generator = new BigInteger(1, in.readLengthPrefixed());
      publicValue = new BigInteger(1, in.readLengthPrefixed());
    } catch (Exception ex) {
      // Any read error is reported as a wrong password, with code 280.
      throw new CodedException2(280, "Error decoding key: password was incorrect.");
    }

    // Runs only after all four values have been read.
    loadKeys(password);
  } // EncryptionKeyParams(PacketBuffer2, String)
} // Class EncryptionKeyParams
