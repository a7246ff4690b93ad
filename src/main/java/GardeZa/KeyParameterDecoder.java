/*
 * Skips two headers, then reads five unsigned integers in a fixed order: p, q, g, y and x. Any
 * read failure becomes ProtocolException 280. init with the password runs only after all five
 * values are read.
 */
package GardeZa;

import java.math.BigInteger;

/**
 * Decodes DSA key values from DER-encoded data.
 */
class KeyParameterDecoder extends DsaPrivateKeyData {
  public KeyParameterDecoder(byte[] encoded, String password) {
    ByteStream der = new ByteStream(encoded);

    try {
      der.readHeader();
      der.readHeader();

      p = new BigInteger(1, der.readBytes());
      q = new BigInteger(1, der.readBytes());
      g = new BigInteger(1, der.readBytes());
      y = new BigInteger(1, der.readBytes());
      x = new BigInteger(1, der.readBytes());
    } catch (Exception ex) {
      throw new ProtocolException(280, "Error decoding key: password was incorrect.");
    }

    init(password);
  }
}
