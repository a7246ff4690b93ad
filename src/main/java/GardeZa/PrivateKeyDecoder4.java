/*
 * Reads a packed private key: two leading integers are skipped, five values are read in a fixed
 * order, then the password goes to buildKey.
 */
package GardeZa;

import java.math.BigInteger;

class PrivateKeyDecoder4 extends DsaKeyBase2 {
  public PrivateKeyDecoder4(byte[] data, String password) {
    PacketBuffer3 bb = new PacketBuffer3(data);
    try {
      // two leading integers are read and discarded
      bb.readInt();
      bb.readInt();
      // Signum 1 keeps each value non-negative even when its top bit is set.
      p2 = new BigInteger(1, bb.readBitBytes());
      g = new BigInteger(1, bb.readBitBytes());
      q = new BigInteger(1, bb.readBitBytes());
      y = new BigInteger(1, bb.readBitBytes());
      x = new BigInteger(1, bb.readBitBytes());
    }
    catch (Exception ex) {
      // Any read failure, such as a short buffer, is reported as a wrong password.
      throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
    }
    buildKey(password);
  }
}
