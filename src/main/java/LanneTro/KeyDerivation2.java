/*
 * Derives key bytes from a stored algorithm name, password and salt. HMAC algorithm names go
 * through Pbkdf2KeyDeriver, and others through an iterated digest chain. The fillInPlace methods
 * size one derivation to fit two caller arrays, then split the output across them in order,
 * overwriting their contents without reading them. The static derive methods need no instance.
 */
package LanneTro;

public class KeyDerivation2 {
   private static byte[] emptyBytes = new byte[0];
   private String algorithm = "MD5";
   private String password = "";
   private byte[] salt = new byte[0];

   public KeyDerivation2() {
   }

   public String getAlgorithm() {
      return this.algorithm;
   }

   public void setAlgorithm(String value) {
      this.algorithm = value;
   }

   public String getPassword() {
      return this.password;
   }

   public void setPassword(String value) {
      this.password = value;
   }

   public byte[] getSalt() {
      return this.salt;
   }

   public void setSalt(byte[] value) {
      this.salt = value;
   }

   /**
    * Runs a single pass per block in the digest chain, and for HMAC names an iteration count of 1.
    */
   public void fillInPlace(byte[] appVarName, byte[] constantName) throws QueryException {
      this.fillInPlaceWithMode(1, appVarName, constantName, false);
   }

   public void fillInPlaceIterated(int count, byte[] appVarName, byte[] constantName) throws QueryException {
      this.fillInPlaceWithMode(count, appVarName, constantName, false);
   }

   /**
    * Either array may be null. With a 16-byte prefix and an 8-byte suffix, one 24-byte key is
    * derived: bytes 0-15 fill prefix and bytes 16-23 fill suffix.
    */
   public void fillInPlaceWithMode(int count, byte[] prefix, byte[] suffix, boolean reverse) throws QueryException {
      int keyLen = 0;
      if (prefix != null) {
         keyLen += prefix.length;
      }

      if (suffix != null) {
         keyLen += suffix.length;
      }

      byte[] key = deriveWithMode(count, this.algorithm, this.password, this.salt, keyLen, reverse);
      int pos = 0;
      if (prefix != null) {
         System.arraycopy(key, pos, prefix, 0, prefix.length);
         pos += prefix.length;
      }

      if (suffix != null) {
         System.arraycopy(key, pos, suffix, 0, suffix.length);
         int end = pos + suffix.length;
      }

   }

   public static byte[] derive(int count, String algorithm, String password, byte[] salt, int keySize) throws QueryException {
      return deriveWithMode(count, algorithm, password, salt, keySize, false);
   }

   /**
    * keySize is in bytes. Algorithm names containing "hmac" in any case go to Pbkdf2KeyDeriver.
    * All others use the iterated digest chain below.
    */
   public static byte[] deriveWithMode(int count, String algorithm, String password, byte[] salt, int keySize, boolean reverse) throws QueryException {
      byte[] digest;
      // The HMAC branch ignores reverse and passes salt on even when it is null.
      if (algorithm.toLowerCase().indexOf("hmac") >= 0) {
         Pbkdf2KeyDeriver hmac = new Pbkdf2KeyDeriver();
         hmac.setAlgorithm(algorithm);
         // Pbkdf2KeyDeriver takes its size in bits.
         hmac.setKeyLength(keySize * 8);
         hmac.setPassword(ArrayUtils2.stringToBytes(password));
         hmac.setIterationCount(count);
         hmac.setSalt(salt);
         try {
            digest = hmac.deriveKey();
         } catch (ProcessingException e) {
            throw new QueryException(e.getMessage());
         }
      } else {
         Digest3 digest1 = CryptoUtils2.createHash(algorithm);
         byte[] ret = emptyBytes;
         // A null or empty password contributes no bytes.
         if (password != null && password.length() > 0) {
            ret = ArrayUtils2.stringToBytes(password);
         }

         if (salt == null) {
            salt = emptyBytes;
         }

         // Each pass produces one digest and appends as much of it as still fits. With MD5 (16
         // bytes) and keySize 24, all of the first digest and 8 bytes of the second are used.
         byte[] result = new byte[keySize];
         digest = emptyBytes;
         int blockCount = 0;
         int texpand = 0;
         int off = 0;

         while(off < keySize) {
            digest1.reset();
            // The previous pass's digest (empty on the first pass) is hashed before the password,
            // or after it when reverse is set. The salt always comes last.
            if (!reverse) {
               digest1.transformBlock(digest, 0, digest.length, digest, 0);
            }

            digest1.transformBlock(ret, 0, ret.length, ret, 0);
            if (reverse) {
               digest1.transformBlock(digest, 0, digest.length, digest, 0);
            }

            digest1.transformFinalBlock(salt, 0, salt.length);
            digest = CryptoUtils2.getDigestBytes(digest1);

            // A count of 1 or less means no rehashing; otherwise the block digest is hashed count
            // - 1 more times.
            for(int i = 1; i < count; ++i) {
               digest1.reset();
               digest = digest1.computeHash(digest);
            }

            while(off < keySize && texpand < digest.length) {
               result[off++] = digest[texpand++];
            }

            ++blockCount;
            texpand = 0;
         }

         digest = result;
      }

      return digest;
   }
}
