/*
 * Builds a key from optional byte fields p, q, g, y and x, reading each as a non-negative
 * big-endian BigInteger and skipping it when null or empty. Then buildKeys runs with the password.
 * Any failure while converting is reported as ConfigException code 280.
 */
package LanneTro;

import java.math.BigInteger;

class RsaKey extends DsaKeyBase {
   public RsaKey(DsaKeyData2 keyData, String password) {
      try {
         if (keyData.p != null && keyData.p.length > 0) {
            // Sign 1 keeps values whose high bit is set non-negative.
            this.prime = new BigInteger(1, keyData.p);
         }

         if (keyData.q != null && keyData.q.length > 0) {
            this.subprimeQ = new BigInteger(1, keyData.q);
         }

         if (keyData.g != null && keyData.g.length > 0) {
            this.generator = new BigInteger(1, keyData.g);
         }

         if (keyData.y != null && keyData.y.length > 0) {
            this.publicValue = new BigInteger(1, keyData.y);
         }

         if (keyData.x != null && keyData.x.length > 0) {
            this.privateValue = new BigInteger(1, keyData.x);
         }
      } catch (Exception e) {
         throw new ConfigException(280, "Error decoding key: password was incorrect.");
      }

      // Runs only after every present field has been converted.
      this.buildKeys(password);
   }
}
