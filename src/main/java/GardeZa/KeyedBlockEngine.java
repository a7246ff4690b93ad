package GardeZa;

/**
 * Mode engine over a cipher with an 8-byte block.
 */
class KeyedBlockEngine extends ModeEngine {

  private int[] roundKeys;

  KeyedBlockEngine(byte[] key, byte[] iv, int pad, int mode) {
    super(iv, 8, 8, pad, mode);
    // Both branches build the same key schedule; only processBlock tells modes 3 and 4 apart.
    if (this.mode != 4 &&
        this.mode != 3) {
      this.roundKeys = SmallBlockCipher.keySchedule(key);
    } else {
      this.roundKeys = SmallBlockCipher.keySchedule(key);
    }
    streamMode = true;
    padded = true;
  }

  @Override
  protected void processBlock()
  throws Exception {
    // Every mode, including the feedback modes 3 and 4, encrypts each 8-byte block in place.
    if (this.mode != 4 && 
        this.mode != 3) {
      SmallBlockCipher.encryptBlock(buffer, roundKeys);
    } else {
      SmallBlockCipher.encryptBlock(buffer, roundKeys);
    }
  }

}
