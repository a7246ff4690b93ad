/*
 * Builds key parameters from raw byte fields, turning each non-empty field into a non-negative big
 * integer, then derives the keys from them.
 */
package LanneTro;

import java.math.BigInteger;

class RsaKeyParams3 extends DsaKey
{
  public RsaKeyParams3(DsaKeyData2 keyData, String name)
  {
    try
    {
      // Signum 1 reads the bytes as an unsigned big-endian magnitude; null or empty fields leave
      // that component unset.
      if(keyData.p != null && keyData.p.length > 0)
        this.prime = new BigInteger(1, keyData.p);

      if(keyData.q != null && keyData.q.length > 0)
        this.subprime = new BigInteger(1, keyData.q);

      if(keyData.g != null && keyData.g.length > 0)
        this.generator = new BigInteger(1, keyData.g);

      if(keyData.y != null && keyData.y.length > 0)
        this.publicKey = new BigInteger(1, keyData.y);

      if(keyData.x != null && keyData.x.length > 0)
        this.privateKey = new BigInteger(1, keyData.x);

    }
    catch(Exception ex)
    {
      // Any decoding failure is reported as an incorrect password (error 280).
      throw new SshException(280, "Error decoding key: password was incorrect.");
    }

    // Runs only after all present components are set.
    buildKeys(name);
  }
}
