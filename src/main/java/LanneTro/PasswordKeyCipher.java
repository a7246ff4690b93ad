package LanneTro;

import java.math.BigInteger;

class PasswordKeyCipher extends RsaPrivateData {

  public PasswordKeyCipher(PacketBuffer3 pb, String password) {
    try {
      // Two length-prefixed values are read in order, e then d, as unsigned magnitudes.
      e = new BigInteger(1, pb.readBytes());
      d = new BigInteger(1, pb.readBytes());
    } catch (Exception e2) {
      // Any read failure is reported as a wrong password.
      throw new ConfigException(280, "Error decoding key: password was incorrect.");
    }
    applyPassword(password);
  }

}
