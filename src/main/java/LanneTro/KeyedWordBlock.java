package LanneTro;

class KeyedWordBlock extends AbstractCipherMode {
   private int[] keyWords;

   KeyedWordBlock(byte[] key, byte[] iv, int mode, int padding) {
      super(iv, 8, 8, mode, padding);
      // The key expansion is the same in both branches. Modes 3 and 4 encrypt each block, and
      // every other mode decrypts it.
      if (this.cipherMode != 4 && this.cipherMode != 3) {
         this.keyWords = Rc2Algorithm.expandKey(key);
      } else {
         this.keyWords = Rc2Algorithm.expandKey(key);
      }

      this.keyInitialized = true;
      this.ivInitialized = true;
   }

   @Override
   protected void processBlock() throws Exception {
      if (this.cipherMode != 4 && this.cipherMode != 3) {
         Rc2Algorithm.decryptBlock(this.block, this.keyWords);
      } else {
         Rc2Algorithm.encryptBlock(this.block, this.keyWords);
      }

   }
}
