/*
 * Derives key and IV bytes from a password and salt. Algorithm names containing "hmac" in any case
 * go to Pbkdf2; any other name is resolved as a digest and run through an iterated hash chain. The
 * setters hold the inputs, which default to MD5 with an empty salt and password, until generate or
 * generateInto uses them.
 */
package LanneTro;

public class PbkdfGenerator {
   private static byte[] EMPTY_BYTES = new byte[0];
   private String algorithm = "MD5";
   private byte[] salt = EMPTY_BYTES;
   private byte[] password = new byte[0];

   public void setAlgorithm(String algorithm) {
      this.algorithm = algorithm;
   }

   public void setSalt(byte[] salt) {
      this.salt = salt;
   }

   public void setSalt(String salt) { this.setSalt(ByteUtils.toBytes(salt)); }

   public void setPassword(byte[] password) {
      this.password = password;
   }

   public void generate(int iterations, byte[] key, byte[] iv) throws CryptoException2 {
      this.generateInto(iterations, key, iv, false);
   }

   public void generateInto(int iterations, byte[] key, byte[] iv, boolean previousAfterSalt) throws CryptoException2 {
      int total = 0;
      if (key != null) {
         total += key.length;
      }

      if (iv != null) {
         total += iv.length;
      }

      // One run yields key.length + iv.length bytes. With a 16-byte key and an 8-byte IV, the key
      // gets bytes 0-15 and the IV gets bytes 16-23; a null key or IV takes no share.
      byte[] derived = deriveBytes(iterations, this.algorithm, this.salt, this.password, total, previousAfterSalt);
      int offset = 0;
      if (key != null) {
         System.arraycopy(derived, offset, key, 0, key.length);
         offset += key.length;
      }

      if (iv != null) {
         System.arraycopy(derived, offset, iv, 0, iv.length);
         offset += iv.length;
      }

   }

   public static byte[] derive(int iterations, String algorithm, String salt, byte[] password, int length, boolean previousAfterSalt) throws CryptoException2 { return deriveBytes(iterations, algorithm, ByteUtils.toBytes(salt), password, length, previousAfterSalt); }

   public static byte[] deriveBytes(int iterations, String algorithm, byte[] salt, byte[] password, int length, boolean previousAfterSalt) throws CryptoException2 {
      if (algorithm.toLowerCase().indexOf("hmac") >= 0) {
         Pbkdf2 pbkdf2;
         (pbkdf2 = new Pbkdf2()).setAlgorithm(algorithm);
         // The requested byte count is passed in bits, and the password goes in through setInfo.
         pbkdf2.setKeyLength(length * 8);
         pbkdf2.setSalt(salt);
         pbkdf2.setIterations(iterations);
         pbkdf2.setInfo(password);
         return pbkdf2.deriveKey();
      } else {
         Digest digest = CryptoUtils3.getDigest(algorithm);
         byte[] saltBytes = EMPTY_BYTES;
         if (salt != null && salt.length > 0) {
            saltBytes = salt;
         }

         if (password == null) {
            password = EMPTY_BYTES;
         }

         // A length of 0 returns an empty array without hashing.
         byte[] result = new byte[length];
         byte[] block = EMPTY_BYTES;
         int blocks = 0;
         int blockIndex = 0;
         int written = 0;

         // Each block hashes the previous block together with the salt and password, then re-hashes it.
         while(written < length) {
            digest.initialize();
            // The first block uses an empty previous value; previousAfterSalt only moves the
            // previous block from before the salt to after it.
            if (!previousAfterSalt) {
               digest.transformBlock(block, 0, block.length, block, 0);
            }

            digest.transformBlock(saltBytes, 0, saltBytes.length, saltBytes, 0);
            if (previousAfterSalt) {
               digest.transformBlock(block, 0, block.length, block, 0);
            }

            digest.transformFinalBlock(password, 0, password.length);
            block = CryptoUtils3.getDigestValue(digest);

            // With iterations of 1 or less, no extra rounds run.
            for(int round = 1; round < iterations; ++round) {
               digest.initialize();
               block = digest.computeHash(block);
            }

            // Example: a 16-byte digest with length 24 runs two blocks and keeps the first 8 bytes
            // of the second block.
            while(written < length && blockIndex < block.length) {
               result[written++] = block[blockIndex++];
            }

            ++blocks;
            blockIndex = 0;
         }

         return result;
      }
   }
}
