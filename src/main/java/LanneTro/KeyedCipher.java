/*
 * Block cipher whose per-block step is RC2 encryption with a key expanded once in the constructor.
 */
package LanneTro;

class KeyedCipher extends BlockCipherBase {
   private int[] keyWords;

   KeyedCipher(byte[] key, byte[] prefix, int resync, int blockSize) {
      super(prefix, 8, 8, resync, blockSize);
      this.keyWords = Rc2Algorithm.expandKey(key);
      this.started = true;
      this.finished = true;
   }
   /** Initialize the expanded key.
    *
    */
   @Override
   protected void processBlock() throws Exception {
      // Passes the shared workingBlock and the expanded key words to the RC2 block encryption.
      Rc2Algorithm.encryptBlock(this.workingBlock, keyWords);
   }
}
