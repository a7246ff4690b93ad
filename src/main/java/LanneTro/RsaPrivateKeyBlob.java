package LanneTro;

import java.math.BigInteger;

class RsaPrivateKeyBlob
    extends BaseKey {

  /**
   * Reads four length-prefixed unsigned integers in fixed order. Any read failure is reported as a
   * wrong password before applyPassword runs.
   */
  public RsaPrivateKeyBlob(PacketBuffer keyBuffer, String password) {
    try {
      this.privateExponent = new BigInteger(1, keyBuffer.readLengthPrefixedBytes());
      this.primeP = new BigInteger(1, keyBuffer.readLengthPrefixedBytes());
      this.primeQ = new BigInteger(1, keyBuffer.readLengthPrefixedBytes());
      this.coefficient =
          new BigInteger(1, keyBuffer.readLengthPrefixedBytes());
    } catch (Exception ex) {
      throw new DriverException(280,
                                "Error decoding key: password was incorrect."
      );
    }
    applyPassword(password);
  }
}
