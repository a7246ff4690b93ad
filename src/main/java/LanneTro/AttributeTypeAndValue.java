/*
 * Wraps and unwraps key material in 64-bit blocks with a block cipher keyed by the input array,
 * while the data comes from the key array between offset and offset plus len. wrap and unwrap pass
 * a null iv so the default value is used. unwrapWithKey runs the steps of wrapWithKey in reverse
 * and rejects a result whose recovered leading block differs from the iv.
 */
package LanneTro;

public class AttributeTypeAndValue {
   /**
    * Eight-byte initial value used when iv is null or empty; wrapping puts it in front of the data
    * and unwrapping compares against it.
    */
   private static final byte[] DEFAULT_IV = new byte[]{-90, -90, -90, -90, -90, -90, -90, -90};

   // Writes the value big-endian into eight bytes starting at offset
   private static void putLong(long value, byte[] hexString, int offset) {
      // Filling from index 7 downward while shifting right puts the low byte last, so 5 becomes
      // seven zero bytes followed by 5.
      for(int i = 7; i >= 0; --i) {
         hexString[offset + i] = (byte)((int)(value & 255L));
         value >>>= 8;
      }

   }

   public byte[] wrap(byte[] input, byte[] key, int offset, int len) throws Exception {
      return this.wrapWithKey(input, null, key, offset, len);
   }

   // Key wrap over 64-bit blocks with six rounds, as in RFC 3394
   public byte[] wrapWithKey(byte[] input, byte[] iv, byte[] key, int offset, int len) throws Exception {
      if(iv == null || iv.length == 0) {
         iv = DEFAULT_IV;
      }

      if(len >= 16 && len % 8 == 0 && iv.length == 8) {
         AesCipherSpec3 keyWrappingCipher = new AesCipherSpec3();
         keyWrappingCipher.setMode(1);
         keyWrappingCipher.setPadding(2);
         keyWrappingCipher.setKey(input);
         BlockTransform2 associated = keyWrappingCipher.createEncryptor();
         // The output is one block longer than the data, holding the register in bytes 0..7 and
         // then the processed blocks; for len 16, numBlocks is 2 and buffer has 24 bytes.
         byte[] buffer = new byte[len + 8];
         byte[] workspace = new byte[16];
         int numBlocks = len / 8;
         System.arraycopy(iv, 0, buffer, 0, 8);
         System.arraycopy(key, offset, buffer, 8, len);

         for(int i = 0; i <= 5; ++i) {
            for(int j = 1; j <= numBlocks; ++j) {
               System.arraycopy(buffer, 0, workspace, 0, 8);
               System.arraycopy(buffer, 8 * j, workspace, 8, 8);
               associated.processBlock(workspace, 0, workspace.length, workspace, 0);
               // The counter j + numBlocks*i rises from 1 to 6*numBlocks, 1..12 for two blocks,
               // and is XORed into the first half of the cipher output to form the next register.
               putLong((long)(j + numBlocks * i), buffer, 0);

               for(int x = 0; x < 8; ++x) {
                  buffer[x] ^= workspace[x];
               }

               System.arraycopy(workspace, 8, buffer, 8 * j, 8);
            }
         }

         return buffer;
      } else {
         throw new CryptoException3("Invalid length.");
      }
   }

   public byte[] unwrap(byte[] input, byte[] key, int offset, int len) throws Exception {
      return this.unwrapWithKey(input, null, key, offset, len);
   }

   public byte[] unwrapWithKey(byte[] input, byte[] iv, byte[] key, int offset, int len) throws Exception {
      if(iv == null || iv.length == 0) {
         iv = DEFAULT_IV;
      }

      if(len >= 16 && len % 8 == 0 && iv.length == 8) {
         AesCipherSpec3 keyWrappingCipher = new AesCipherSpec3();
         keyWrappingCipher.setMode(1);
         keyWrappingCipher.setPadding(2);
         keyWrappingCipher.setKey(input);
         BlockTransform2 associated = keyWrappingCipher.createDecryptor();
         // The input carries one extra leading block, so len 24 gives numBlocks 2 and a 16-byte
         // result.
         byte[] buffer = new byte[len - 8];
         byte[] register = new byte[8];
         byte[] workspace = new byte[16];
         int numBlocks = len / 8 - 1;
         System.arraycopy(key, offset, register, 0, 8);
         System.arraycopy(key, offset + 8, buffer, 0, buffer.length);

         // Each step undoes one wrap step: the counter is XORed into the register, then the pair
         // of register and block j is decrypted.
         for(int i = 5; i >= 0; --i) {
            for(int j = numBlocks; j > 0; --j) {
               putLong((long)(j + numBlocks * i), workspace, 0);

               for(int x = 0; x < 8; ++x) {
                  workspace[x] ^= register[x];
               }

               System.arraycopy(buffer, 8 * (j - 1), workspace, 8, 8);
               associated.processBlock(workspace, 0, workspace.length, workspace, 0);
               System.arraycopy(workspace, 0, register, 0, 8);
               System.arraycopy(workspace, 8, buffer, 8 * (j - 1), 8);
            }
         }

         // Any byte of the recovered register that differs from the iv makes the whole result
         // rejected.
         for(int k = 0; k < 8; ++k) {
            if(iv[k] != register[k]) {
               throw new CryptoException3("Integrity check failed.");
            }
         }

         return buffer;
      } else {
         throw new CryptoException3("Invalid length.");
      }
   }
}
