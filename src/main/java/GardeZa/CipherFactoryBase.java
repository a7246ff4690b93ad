package GardeZa;

/**
 * Base of the DES-family algorithms: 64-bit blocks and IV, a random key of keyBits and a random
 * IV of ivLength bits, and the DES key parity.
 */
public abstract class CipherFactoryBase extends BlockCipher2
{
  protected CipherFactoryBase()
  {
    ivSizeRanges = new KeySizeRange[]{ new KeySizeRange(64, 64, 0) };
    blockSize = 64;
    ivLength = 64;
    mode = 1;
    padding = 1;
  }

  @Override
  public void generateKey() throws CryptoException3
  {
    setKey(CryptoFactory.randomBytes(keyBits / 8));
  }

  @Override
  public void generateIv() throws CryptoException3
  {
    setIv(CryptoFactory.randomBytes(ivLength / 8));
  }

  /**
   * Sets the low bit of each of the 8 key bytes at offset so that every byte has odd parity.
   */
  protected static void adjustParity(byte[] keyBytes, int offset)
  {
    for (int i = offset; i < offset + 8; i++)
    {
      int b = keyBytes[i] & 0xfe;
      keyBytes[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
    }
  }
}
