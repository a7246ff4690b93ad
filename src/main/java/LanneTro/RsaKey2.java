package LanneTro;

import java.math.BigInteger;

/**
 * RSA key built from the unsigned big-endian values of an AttributeBag; null or empty values
 * leave the matching field unset.
 */
class RsaKey2 extends RsaKeyData2 {
   public RsaKey2(AttributeBag keyData, String password) {
      try {
         if (keyData.modulus != null && keyData.modulus.length > 0) {
            this.modulus = new BigInteger(1, keyData.modulus);
         }

         if (keyData.publicExponent != null && keyData.publicExponent.length > 0) {
            this.publicExponent = new BigInteger(1, keyData.publicExponent);
         }

         if (keyData.privateExponent != null && keyData.privateExponent.length > 0) {
            this.privateExponent = new BigInteger(1, keyData.privateExponent);
         }

         if (keyData.primeP != null && keyData.primeP.length > 0) {
            this.prime1 = new BigInteger(1, keyData.primeP);
         }

         if (keyData.primeQ != null && keyData.primeQ.length > 0) {
            this.prime2 = new BigInteger(1, keyData.primeQ);
         }

         if (keyData.primeExponentP != null && keyData.primeExponentP.length > 0) {
            this.exponent1 = new BigInteger(1, keyData.primeExponentP);
         }

         if (keyData.primeExponentQ != null && keyData.primeExponentQ.length > 0) {
            this.exponent2 = new BigInteger(1, keyData.primeExponentQ);
         }

         if (keyData.crtCoefficient != null && keyData.crtCoefficient.length > 0) {
            this.coefficient = new BigInteger(1, keyData.crtCoefficient);
         }
      } catch (Exception e) {
         throw new ConfigException(280, "Error decoding key: password was incorrect.");
      }

      this.buildKeys(password);
   }
}
