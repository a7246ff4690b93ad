package LanneTro;

class Rc2Cipher4 extends BlockCipherMode5 {
   private int[] expandedKey = new int[64];
   private int rounds = 10;

   Rc2Cipher4(byte[] key, byte[] iv, int mode, int padding) {
      super(iv, 16, 16, mode, padding);
      // CFB/OFB-style modes (3, 4) run the forward transform for both directions
      if (this.cipherMode != 4 && this.cipherMode != 3) {
         this.rounds = BlockCipherCore.expandKey(key, new int[64], this.expandedKey);
      } else {
         this.rounds = BlockCipherCore.expandKey(key, this.expandedKey, new int[64]);
      }

      this.keyInitialized = true;
      this.initialized = true;
   }

   @Override
   protected void processBlock() throws Exception {
      if (this.cipherMode != 4 && this.cipherMode != 3) {
         BlockCipherCore.decryptBlock(this.block, this.expandedKey, this.rounds);
      } else {
         BlockCipherCore.encryptBlock(this.block, this.expandedKey, this.rounds);
      }

   }
}
