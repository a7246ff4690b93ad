/*
 * Runs XTEA over blocks whose size equals the IV length, with the key unpacked once into four int
 * round keys.
 */
package LanneTro;

class CipherAdapter extends BlockCipherMode3 {
   private int[] roundKeys = new int[4];

    CipherAdapter(byte[] key, byte[] iv, int operation, int transformation) {
      super(iv, iv.length, iv.length, operation, transformation);
      XteaEngine.toIntKey(key, this.roundKeys);
      this.finished = true;
      this.started = true;
   }

    @Override
   protected void processBlock() throws Exception {
      // Modes 3 and 4 encipher the block; every other mode deciphers it.
      if (this.mode != 4 && this.mode != 3) {
         XteaEngine.decipher(this.workingBlock, this.roundKeys);
      } else {
         XteaEngine.encipher(this.workingBlock, this.roundKeys);
      }

   }
}
