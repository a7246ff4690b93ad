/*
 * Processes 8-byte blocks through XteaEngine2 inside the BlockCipherMode3 base, with the key
 * loaded once into a four-int schedule and the rounds and variant passed to every block call.
 */
package LanneTro;

class CbcCipher extends BlockCipherMode3 {
  /**
   * Filled by loadKey in the constructor; the same schedule serves both directions.
   */
  private int[] keySchedule = new int[4];

  private int rounds = 32;
  private int variant = 0;

  CbcCipher(byte[] key, byte[] iv, int mode, int direction, int rounds,
            int variant) {
    super(iv, 8, 8, mode, direction);
    XteaEngine2.loadKey(key, keySchedule);
    this.rounds = rounds;
    this.variant = variant;
    this.started = true;
    finished = true;
  }



  @Override
  protected void processBlock() throws Exception {
    // operations 4 and 3 run the forward transform
    if ( (mode == 4) || (mode == 3)) {
      XteaEngine2.encipher(workingBlock, keySchedule, rounds, variant);
    }
    else {
      XteaEngine2.decipher(workingBlock, keySchedule, rounds, variant);
    }
  }
}
