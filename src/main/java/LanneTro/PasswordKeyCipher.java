package LanneTro;

import java.math.BigInteger;

class PasswordKeyCipher extends RsaKeyData2 {

  public PasswordKeyCipher(PacketBuffer3 pb, String password) {
    try {
      // Two length-prefixed values are read in order, the public exponent then the modulus, as unsigned magnitudes.
      publicExponent = new BigInteger(1, pb.readLengthPrefixedBytes());
      modulus = new BigInteger(1, pb.readLengthPrefixedBytes());
    } catch (Exception e2) {
      // Any read failure is reported as a wrong password.
      throw new ConfigException(280, "Error decoding key: password was incorrect.");
    }
    buildKeys(password);
  }

}
