/*
 * Runs a 16-byte block transform through AesCipherCore. Modes 3 and 4 keep the encryption schedule
 * and encrypt each block, and every other mode keeps the decryption schedule and decrypts. The
 * round count comes from the key expansion.
 */
package LanneTro;

class Rc2Cipher4 extends BlockCipherMode5 {
   private int[] expandedKey = new int[64];
   private int rounds = 10;

   Rc2Cipher4(byte[] key, byte[] iv, int mode, int padding) {
      super(iv, 16, 16, mode, padding);
      // CFB/OFB-style modes (3, 4) run the forward transform for both directions
      if (this.mode != 4 && this.mode != 3) {
         // expandKey fills two schedules; only the one this mode uses is kept, and the other goes
         // into a throwaway array.
         this.rounds = AesCipherCore.expandKey(key, new int[64], this.expandedKey);
      } else {
         this.rounds = AesCipherCore.expandKey(key, this.expandedKey, new int[64]);
      }

      this.started = true;
      this.finished = true;
   }

   @Override
   protected void processBlock() throws Exception {
      if (this.mode != 4 && this.mode != 3) {
         AesCipherCore.decryptBlock(this.workingBlock, this.expandedKey, this.rounds);
      } else {
         AesCipherCore.encryptBlock(this.workingBlock, this.expandedKey, this.rounds);
      }

   }
}
