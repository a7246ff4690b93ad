/*
 * Applies an in-place keyed transform to a byte array read as big-endian 32-bit words, using a
 * four-int key filled by loadKey. encrypt mixes each word with its neighbours, a running sum and
 * one key word per step. decrypt runs the same steps backwards with the same round count, so both
 * calls need the same key and length.
 */
package GardeZa;

public class XteaCipher6 extends BlockSpec {
   private static int readInt(byte[] data, int offset) {
      return data[offset] << 24 & -16777216 | data[offset + 1] << 16 & 16711680 | data[offset + 2] << 8 & '\uff00' | data[offset + 3] & 255;
   }

   /**
    * Stores value most significant byte first, matching readInt, so reading back a written int
    * returns the same value.
    */
   private static void writeInt(int value, byte[] data, int offset) {
      data[offset] = (byte)(value >>> 24);
      data[offset + 1] = (byte)(value >>> 16);
      data[offset + 2] = (byte)(value >>> 8);
      data[offset + 3] = (byte)value;
   }

   static void loadKey(byte[] keyBytes, int[] key) {
      for(int i = 0; i < 4; ++i) {
         key[i] = readInt(keyBytes, i * 4);
      }

   }

   // Encrypts data in place, treating it as big-endian 32-bit words.
   static void encrypt(byte[] data, int[] key) {
      // Only whole words are processed: a 10-byte array gives n = 2, and its last 2 bytes stay
      // untouched. Under 4 bytes, n = 0 makes the next line throw.
      int n = data.length >>> 2;
      // For example, 4 words get 52/4 + 6 = 19 rounds and a single word gets 58.
      int rounds = 52 / n + 6;
      int delta = -1640531527;
      int y = 0;
      int[] words = new int[n];

      for(int i = 0; i < words.length; ++i) {
         words[i] = readInt(data, i * 4);
      }

      int sum = 0;
      int z = words[n - 1];
      int p = 0;

      int index;
      while(rounds > 0) {
         sum += delta;
         int e = sum >>> 2 & 3;

         for(index = 0; index < n - 1; ++index) {
            int next = words[index + 1];
            words[index] += (z >>> 5 ^ next << 2) + (next >>> 3 ^ z << 4) ^ (sum ^ next) + (key[e ^ index & 3] ^ z);
            z = words[index];
         }

         // After the loop, index is n - 1, so the wrap-around step updates the last word from z
         // and words[0] using key word e ^ ((n - 1) & 3).
         int first = words[0];
         words[n - 1] += (z >>> 5 ^ first << 2) + (first >>> 3 ^ z << 4) ^ (sum ^ first) + (key[e ^ index & 3] ^ z);
         z = words[n - 1];
         --rounds;
      }

      for(index = 0; index < n; ++index) {
         writeInt(words[index], data, index * 4);
      }

   }

   // Reverses encrypt in place.
   static void decrypt(byte[] data, int[] key) {
      int n = data.length >>> 2;
      int rounds = 52 / n + 6;
      int delta = -1640531527;
      int sum = delta * rounds;
      int[] words = new int[n];

      for(int i = 0; i < words.length; ++i) {
         words[i] = readInt(data, i * 4);
      }

      int y = words[0];

      int index;
      while(sum != 0) {
         int e = sum >>> 2 & 3;

         for(index = n - 1; index > 0; --index) {
            int previous = words[index - 1];
            words[index] -= (previous >>> 5 ^ y << 2) + (y >>> 3 ^ previous << 4) ^ (sum ^ y) + (key[e ^ index & 3] ^ previous);
            y = words[index];
         }

         int last = words[n - 1];
         words[0] -= (last >>> 5 ^ y << 2) + (y >>> 3 ^ last << 4) ^ (sum ^ y) + (key[e ^ index & 3] ^ last);
         y = words[0];
         sum -= delta;
      }

      for(index = 0; index < n; ++index) {
         writeInt(words[index], data, index * 4);
      }

   }
}
