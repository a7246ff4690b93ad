/*
 * Computes an HMAC over a 64-byte block. The key is XORed with the inner and outer pad bytes; the
 * inner hash covers ipad plus data and the outer hash covers opad plus that inner hash. padKey
 * prepares the key by hashing it when longer than 64 bytes, then zero-padding it to 64. hmac reads
 * key[0] to key[63], so it needs a key of at least 64 bytes, such as padKey returns.
 */
package GardeZa;

import java.security.MessageDigest;

class HmacHelper {

   // CONSTANTS

   private static final int BLOCK_SIZE = 64;
   private static final int IPAD_BYTE  = 0x36;
   private static final int OPAD_BYTE  = 0x5C;

   // PACKAGE-PRIVATE interface

   static byte[] hmac(MessageDigest digest, byte[] key, byte[] data)
   {
      byte[] ipad = new byte[BLOCK_SIZE];
      for (int i = 0; i < BLOCK_SIZE; i++) {
         ipad[i] = (byte) (key[i] ^ IPAD_BYTE);
      }
      byte[] opad = new byte[BLOCK_SIZE];
      for (int i = 0; i < BLOCK_SIZE; i++) {
         opad[i] = (byte) (key[i] ^ OPAD_BYTE);
      }
      byte[] innerInput = new byte[BLOCK_SIZE + data.length];
      System.arraycopy(ipad, 0, innerInput, 0, BLOCK_SIZE);
      System.arraycopy(data, 0, innerInput, BLOCK_SIZE, data.length);
      // MessageDigest.digest resets the digest, so the same instance can then compute the outer
      // hash.
      byte[] innerHash = digest.digest(innerInput);
      byte[] outerInput = new byte[BLOCK_SIZE + innerHash.length];
      System.arraycopy(opad, 0, outerInput, 0, BLOCK_SIZE);
      System.arraycopy(innerHash, 0, outerInput, BLOCK_SIZE, innerHash.length);
      return digest.digest(outerInput);
   }

   static byte[] padKey(MessageDigest digest, byte[] key)
   {
      if (key.length > BLOCK_SIZE) {
         key = digest.digest(key);
      }
      byte[] padded = new byte[BLOCK_SIZE];
      System.arraycopy(key, 0, padded, 0, Math.min(BLOCK_SIZE, key.length));
      return padded;
   }

} // HmacHelper
