/*
 * Builds a DSA key from encoded byte arrays: each non-empty component is read as an unsigned
 * big-endian integer, null or empty ones stay unset, any conversion error becomes a
 * ServiceException, and buildKeys then runs with the given user name.
 */
package LanneTro;

import java.math.BigInteger;

class PrivateKeyDecoder2 extends DsaKey
{
   public PrivateKeyDecoder2(EncodedDsaKey key, String jdbcUserName)
   {
      try
      {
      if (key.p != null && key.p.length > 0)
         prime = new BigInteger(1, key.p);

      if (key.q != null && key.q.length > 0)
         subprime = new BigInteger(1, key.q);

      if (key.g != null && key.g.length > 0)
         generator = new BigInteger(1, key.g);

      if (key.y != null && key.y.length > 0)
         publicKey = new BigInteger(1, key.y);

      if (key.x != null && key.x.length > 0)
         privateKey = new BigInteger(1, key.x);
      }
      catch (Exception ex)
      {
         throw new ServiceException(280, "Error decoding key: password was incorrect.");
      }

      // Now build the keys
      buildKeys(jdbcUserName);
   }
}
