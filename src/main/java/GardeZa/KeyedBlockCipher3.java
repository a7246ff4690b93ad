/*
 * Block cipher engine with 16-byte blocks; the constructor expands the key once into roundKeys and
 * a round count, which processBlock passes to BlockOps.transformBlock with inputBuffer.
 */
package GardeZa;

class KeyedBlockCipher3 extends ModeEngine {
  private int[] roundKeys = new int[64];
  private int rounds = 10;

  KeyedBlockCipher3(byte[] key, byte[] ivBytes, int mode, int paddingMode) {
    super(ivBytes, 16, 16, mode, paddingMode);
    rounds = BlockOps.expandKey(key, roundKeys, new int[64]);
    finalised = true;
    closed = true;
  }

  @Override
  protected void processBlock() throws Exception {
    BlockOps.transformBlock(inputBuffer, roundKeys, rounds);
  }
}
