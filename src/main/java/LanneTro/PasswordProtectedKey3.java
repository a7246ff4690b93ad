/*
 * Builds a DSA key, reading p, q, g and y in turn from the first source and x from the second,
 * then calls initialize with the password.
 */
package LanneTro;

import java.math.BigInteger;

class PasswordProtectedKey3 extends DsaKey
{
  public PasswordProtectedKey3(ByteWriter2 prime, ByteWriter2 subgroup, String password)
  {
    try {
      p = new BigInteger(1, prime.readBytes());
      q = new BigInteger(1, prime.readBytes());
      g = new BigInteger(1, prime.readBytes());
      y = new BigInteger(1, prime.readBytes());
      x = new BigInteger(1, subgroup.readBytes());
    }
    catch (Exception e)
    {
      // Any failure while reading the values is reported as a wrong password.
      throw new SshException(280, "Error decoding key: password was incorrect.");
    }

    initialize(password);
  }
}
