package LanneTro;

/**
 * Block transform that expands the key once into round keys and chains both previous input and
 * previous output.
 */
class BlockCipherStream4 extends AbstractBlockCipher
{
  private int[] roundKeys;

  BlockCipherStream4(byte[] key, byte[] iv, int sizeKey, int blockSize)
  {
    super(iv, 8, 8, sizeKey, blockSize);
    roundKeys = CipherCore.expandKey(key);
    usesPrevData = true;
    usesPrevOutput = true;
  }

  @Override
  protected void transformBlock() throws Exception
  {
    CipherCore.processBlock(block, roundKeys);
  }
}
