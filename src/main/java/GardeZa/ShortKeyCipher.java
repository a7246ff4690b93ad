/*
 * Processes 8-byte blocks using 52 16-bit round keys, relying on IdeaCipher3 for key setup and for
 * each block.
 */
package GardeZa;

class ShortKeyCipher extends ModeEngine {
  private short[] roundKeys = new short[52];

  ShortKeyCipher(byte[] key, byte[] iv, int blockSize, int feedback) {
    super(iv, 8, 8, blockSize, feedback);

    // Modes 3 and 4 fill the round keys with expandKey; every other mode uses deriveDecryptKey
    // instead.
    if (mode == 4 || mode == 3)
      IdeaCipher3.expandKey(key, roundKeys);
    else
      IdeaCipher3.deriveDecryptKey(key, roundKeys);

    finalised = true;

    closed = true;
  }

  @Override
  protected void processBlock() throws Exception {
    IdeaCipher3.cipherBlock(inputBuffer, roundKeys);
  }
}
