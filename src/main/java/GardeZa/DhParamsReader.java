/*
 * Reads two length-prefixed unsigned integers, publicExponent and then modulus, turns any read
 * failure into ApiException code 280, and then builds keys with the password.
 */
package GardeZa;

import java.math.BigInteger;

class DhParamsReader extends RsaKeyHolder
{
  public DhParamsReader(PacketBuffer p,String password)
  {
    try {
        publicExponent = new BigInteger(1,p.readLengthPrefixed());
        modulus = new BigInteger(1,p.readLengthPrefixed());
      } catch (Exception ex) {
          throw new ApiException(140 + 140,"Error decoding key: password was incorrect.");
          }
          
      buildKeys(password);
    }
  }
