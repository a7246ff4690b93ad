/*
 * Decodes a DSA private key from a byte stream. After the header it reads six unsigned integers in
 * this order: version, p, q, g, y and x. It then calls initKey with the password.
 */
package GardeZa;

import java.math.BigInteger;

class DsaPrivateKey extends DsaPrivateKeyData {
  public DsaPrivateKey(byte[] value, String password) {
    // Any failure while reading is reported as error 280 with the incorrect-password message.
    try {
      ByteStream stream = new ByteStream(value);
      stream.readHeader();
      super.version = new BigInteger(1, stream.readBytes());
      super.p = new BigInteger(1, stream.readBytes());
      super.q = new BigInteger(1, stream.readBytes());
      super.g = new BigInteger(1, stream.readBytes());
      super.y = new BigInteger(1, stream.readBytes());
      super.x = new BigInteger(1, stream.readBytes());
    } catch (Exception e) {
      throw new ProtocolException(280, "Error decoding key: password was incorrect.");
    }
    initKey(password);
  }
}
