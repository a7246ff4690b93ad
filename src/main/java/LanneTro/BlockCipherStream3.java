/*
 * A block-cipher mode whose per-block step encrypts the working block with a key schedule expanded
 * once in the constructor, which also takes the round count from expandKey and marks the mode
 * started and encrypting.
 */
package LanneTro;

class BlockCipherStream3 extends BlockCipherMode4
{
  private int[] keySchedule = new int[16];
  private byte[] counter = new byte[16];
  private int rounds = 16;

  BlockCipherStream3(byte[] key, byte[] counter, int blockSize, int frameSize)
  {
    super(counter, 8, 8, blockSize, frameSize);
    rounds = Cast5Cipher.expandKey(key, keySchedule, this.counter);
    started = true;
    this.encrypting = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    Cast5Cipher.encryptBlock(workingBlock, keySchedule, counter, rounds);
  }
}
