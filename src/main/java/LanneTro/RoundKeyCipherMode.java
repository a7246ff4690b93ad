/*
 * Binds the block-mode logic to AesCipherCore with 16-byte blocks and keys, taking the round count
 * from expandKey. Modes 3 and 4 keep the first expandKey array and run encryptBlock. Every other
 * mode keeps the second array and runs decryptBlock.
 */
package LanneTro;

class RoundKeyCipherMode extends BlockCipherMode3 {
   private int[] roundKeys = new int[64];
   private int rounds = 10;

   RoundKeyCipherMode(byte[] key, byte[] iv, int cipherMode, int paddingMode) {
      super(iv, 16, 16, cipherMode, paddingMode);
      if(this.mode != 4 && this.mode != 3) {
         this.rounds = AesCipherCore.expandKey(key, new int[64], this.roundKeys);
      } else {
         this.rounds = AesCipherCore.expandKey(key, this.roundKeys, new int[64]);
      }

      this.started = true;
      this.encrypting = true;
   }

   @Override
   protected void processBlock() throws Exception {
      if(this.mode != 4 && this.mode != 3) {
         AesCipherCore.decryptBlock(this.workingBlock, this.roundKeys, this.rounds);
      } else {
         AesCipherCore.encryptBlock(this.workingBlock, this.roundKeys, this.rounds);
      }

   }
}
