package LanneTro;

class ScheduledBlockStream extends AbstractBlockCipher {
   /**
    * 120 round-key words leave room for the largest schedule that expandKey fills.
    */
   private int[] roundKeys = new int[120];
   private int blockSize;
   private int rounds;

   ScheduledBlockStream(byte[] key, byte[] iv, int direction, int mode, int blockSize) {
      super(iv, blockSize, blockSize, direction, mode);
      // These defaults are overwritten at once, and the real rounds value comes from expandKey.
      this.blockSize = RoundKeyTool.DEFAULT_BLOCK_SIZE;
      this.rounds = 10;
      this.blockSize = blockSize;
      int[] scratch = new int[120];
      this.rounds = RoundKeyTool.expandKey(key, blockSize, this.roundKeys, scratch);
      this.supportsEncrypt = true;
      this.supportsDecrypt = true;
   }

   @Override
   protected void processBlocks() throws Exception {
      RoundKeyTool.cipherBlock(this.buffer, this.roundKeys, this.rounds, this.blockSize);
   }
}
