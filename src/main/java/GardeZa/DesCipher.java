package GardeZa;

/**
 * DES: a 64-bit key (56 bits plus parity) with 64-bit blocks and IV.
 */
public class DesCipher extends CipherFactoryBase
{
  public DesCipher()
  {
    keySizeRanges = new KeySizeRange[]{ new KeySizeRange(64, 64, 0) };
    keyBits = 64;
  }

  @Override
  public BlockTransform2 createEncryptor(byte[]key, byte[]iv)
    throws CryptoException3
  {
    return new IntKeyCipherStream(key, iv, mode, padding);
  }

  @Override
  public BlockTransform2 createDecryptor(byte[]key, byte[]iv)
    throws CryptoException3
  {
    return new IntKeyBlockStream(key, iv, mode, padding);
  }

  @Override
  public void setKey(byte[]key)
  {
    super.setKey(key);
    adjustParity(this.key, 0);
  }
}
