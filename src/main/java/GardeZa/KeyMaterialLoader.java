/*
 * Reads RSA key values as unsigned, length-prefixed integers: exponent then modulus from the
 * public buffer, and four values from the private one. Any decoding failure is reported as error
 * 280, and buildKeys then runs with the password.
 */
package GardeZa;

import java.math.BigInteger;

class KeyMaterialLoader extends RsaKeyData {
   public KeyMaterialLoader(PacketBuffer2 publicParams, PacketBuffer2 privateParams, String password) {
      try {
         this.publicExponent = new BigInteger(1, publicParams.readLengthPrefixed());
         this.modulus = new BigInteger(1, publicParams.readLengthPrefixed());
         this.privateExponent = new BigInteger(1, privateParams.readLengthPrefixed());
         this.prime1 = new BigInteger(1, privateParams.readLengthPrefixed());
         this.prime2 = new BigInteger(1, privateParams.readLengthPrefixed());
         this.coefficient = new BigInteger(1, privateParams.readLengthPrefixed());
      } catch (Exception e) {
         throw new CryptoException4(280, "Error decoding key: password was incorrect.");
      }

      this.buildKeys(password);
   }
}
