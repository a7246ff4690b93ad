package GardeZa;

public class BlowfishFactory extends CipherFactoryBase
{
  public BlowfishFactory()
  {
    keySizes = new KeySpec2[]{ new KeySpec2(128, 192, 64) };
    keySize = 128;
  }

  @Override
  public ByteHolder createEncryptor(byte[]key, byte[]cipher)
    throws CryptoException
  {
    return new BlockEncryptEngine(key, cipher, mode, padding);
  }

  @Override
  public ByteHolder createDecryptor(byte[]key, byte[]cipher)
    throws CryptoException
  {
    return new BlockKeyEngine(key, cipher, mode, padding);
  }

  /**
   * After the base class stores the key, parity is adjusted per 8-byte block: two blocks, or three
   * for a 24-byte key.
   */
  @Override
  public void setKey(byte[]key)
    throws CryptoException
  {
    super.setKey(key);
    adjustParity(keyBytes, 0);
    adjustParity(keyBytes, 8);
    if (keyBytes.length == 24) adjustParity(keyBytes, 16);
  }
}
