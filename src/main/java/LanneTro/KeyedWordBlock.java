/*
 * Cipher mode over 8-byte blocks whose key is expanded once by Rc2Algorithm in the constructor.
 * processBlock encrypts the working block for modes 3 and 4 and decrypts it for any other mode.
 */
package LanneTro;

class KeyedWordBlock extends BlockCipherMode3 {
   private int[] keyWords;

   KeyedWordBlock(byte[] key, byte[] iv, int mode, int padding) {
      super(iv, 8, 8, mode, padding);
      if (this.mode != 4 && this.mode != 3) {
         this.keyWords = Rc2Algorithm.expandKey(key);
      } else {
         this.keyWords = Rc2Algorithm.expandKey(key);
      }

      this.started = true;
      this.finished = true;
   }

   @Override
   protected void processBlock() throws Exception {
      if (this.mode != 4 && this.mode != 3) {
         Rc2Algorithm.decryptBlock(this.workingBlock, this.keyWords);
      } else {
         Rc2Algorithm.encryptBlock(this.workingBlock, this.keyWords);
      }

   }
}
