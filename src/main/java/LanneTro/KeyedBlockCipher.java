/*
 * A block mode whose per-block step encrypts workingBlock with subkeys. The key is expanded once
 * in the constructor, which also stores the returned round count.
 */
package LanneTro;

class KeyedBlockCipher extends BlockCipherMode4
{
  private int[] subkeys = new int[64];
  private int rounds = 10;

  KeyedBlockCipher(byte[] key, byte[] iv, int engineBlockSize, int padding)
  {
    super(iv, 16, 16, engineBlockSize, padding);
    rounds = AesCipherCore.expandKey(key, subkeys, new int[64]);

    started = true;
    finished = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    AesCipherCore.encryptBlock(workingBlock, subkeys, rounds);
  }
}
