/*
 * Ciphers 16-byte blocks: the constructor expands the key into a schedule and round count, which
 * nextBlock hands to BlockOps for each block.
 */
package GardeZa;

class RoundCipher
  extends CipherStreamBase
{
  private int[] keySchedule = new int[64];
  private int rounds = 10;

  RoundCipher(byte[] key, byte[] iv, int _len, int _bufflen) {
    super(iv, 16, 16, _len, _bufflen);
    rounds = BlockOps.expandKey(key, keySchedule, new int[64]);
    finished = true;
    closed = true;
  }

  @Override
  protected void nextBlock() throws Exception {
    BlockOps.processBlock(block, keySchedule, rounds);
  }
}
