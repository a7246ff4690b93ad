package LanneTro;

/**
 * Parameters for a cipher with a 64-bit block and IV and a key of 40 to 128 bits in steps of 8.
 */
public class SymmetricKeyParams extends KeyParamsBase
{
  public SymmetricKeyParams()
  {
    keySizeRanges = new KeySizeRange2[]{ new KeySizeRange2(40,128,8) };

    ivSizeRanges = new KeySizeRange2[] { new KeySizeRange2(64, 64, 0) };

    blockSize = 64;
    ivSize = 64;
    keySize = 128;
    cipherMode = 1;
    paddingMode = 1;
  }

  @Override
  public Engine2 createEncryptor(byte[] key, byte[] iv) throws CryptoException2
  {
    return new SymmetricEncryptEngine(key, iv, cipherMode, paddingMode);
  }

  @Override
  public Engine2 createDecryptor(byte[] key, byte[] iv) throws CryptoException2
  {
    return new SymmetricDecryptEngine(key, iv, cipherMode, paddingMode);
  }

  @Override
  public void generateKey() throws CryptoException2
  {
    // keySize is in bits: 128 / 8 gives a 16-byte key, and 64 / 8 an 8-byte IV.
    byte[] key = DigestUtil3.randomBytes(keySize / 8);
    setKey(key);
  }

  @Override
  public void generateIv() throws CryptoException2
  {
    byte[] iv = DigestUtil3.randomBytes(ivSize / 8);
    setIv(iv);
  }

  @Override
  public void setKey(byte[] data) throws CryptoException2
  {
    super.setKey(data);
  }
}
