package LanneTro;

/**
 * AES in CTS mode with a 16-byte block; the key is expanded once in the constructor.
 */
class KeyedBlockCipher extends CtsBlockMode
{
  private int[] subkeys = new int[64];
  private int rounds = 10;

  KeyedBlockCipher(byte[] key, byte[] iv, int engineBlockSize, int padding)
  {
    super(iv, 16, 16, engineBlockSize, padding);
    // Expanding the key returns the round count, which cryptBlock needs.
    rounds = AesAlgorithm2.expandKey(key, subkeys, new int[64]);

    keySet = true;
    initialized = true;
  }

  @Override
  protected void cryptBlock() throws Exception
  {
    AesAlgorithm2.processBlock(block, subkeys, rounds);
  }
}
