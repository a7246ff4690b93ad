package LanneTro;

class ScheduledBlockStream extends BlockCipherMode3 {
   /**
    * 120 round-key words leave room for the largest schedule that expandKey fills.
    */
   private int[] roundKeys = new int[120];
   private int blockSize;
   private int rounds;

   ScheduledBlockStream(byte[] key, byte[] iv, int direction, int mode, int blockSize) {
      super(iv, blockSize, blockSize, direction, mode);
      // These defaults are overwritten at once, and the real rounds value comes from expandKey.
      this.blockSize = RijndaelAlgorithm.DEFAULT_OFFSET;
      this.rounds = 10;
      this.blockSize = blockSize;
      int[] scratch = new int[120];
      this.rounds = RijndaelAlgorithm.expandKey(key, blockSize, this.roundKeys, scratch);
      this.started = true;
      this.finished = true;
   }

   @Override
   protected void processBlock() throws Exception {
      RijndaelAlgorithm.decryptBlock(this.workingBlock, this.roundKeys, this.rounds, this.blockSize);
   }
}
