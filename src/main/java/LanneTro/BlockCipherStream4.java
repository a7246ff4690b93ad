/*
 * Block cipher stage that expands the key into round keys once, at construction, and passes each
 * working block to Rc2Algorithm.encryptBlock with those keys.
 */
package LanneTro;

class BlockCipherStream4 extends BlockCipherBase
{
  private int[] roundKeys;

  BlockCipherStream4(byte[] key, byte[] iv, int sizeKey, int blockSize)
  {
    super(iv, 8, 8, sizeKey, blockSize);
    roundKeys = Rc2Algorithm.expandKey(key);
    started = true;
    finished = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    Rc2Algorithm.encryptBlock(workingBlock, roundKeys);
  }
}
