package LanneTro;

class KeyedCipher extends BaseCipher {
   private int[] keyWords;

   /**
    * Passes 8 and 8 to the base constructor and marks the cipher as needing a key schedule before
    * it is used.
    */
   KeyedCipher(byte[] key, byte[] prefix, int resync, int blockSize) {
      super(prefix, 8, 8, resync, blockSize);
      this.keyWords = CipherKeyUtil.toWords(key);
      this.keyed = true;
      this.needsInit = true;
   }
   /** Initialize the expanded key.
    *
    */
   @Override
   protected void initialize() throws Exception {
      CipherKeyUtil.expandKey(this.schedule, keyWords);
   }
}
