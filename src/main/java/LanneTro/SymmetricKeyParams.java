package LanneTro;

/**
 * Sets cipher parameters in bits: a 64-bit block and IV and a 128-bit default key. Encryptors come
 * from BlockCipherStream3 and decryptors from Cast5Cipher.Cast5Decryptor, using the current mode
 * and padding.
 */
public class SymmetricKeyParams extends AbstractStage
{
  public SymmetricKeyParams()
  {
    legalKeySizes = new Entry[]{ new Entry(40,128,8) };

    legalIvSizes = new Entry[] { new Entry(64, 64, 0) };

    blockSize = 64;
    ivSize = 64;
    keySize = 128;
    cipherMode = 1;
    paddingMode = 1;
  }

  @Override
  public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3
  {
    return new BlockCipherStream3(key, iv, cipherMode, paddingMode);
  }

  @Override
  public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3
  {
    return new Cast5Cipher.Cast5Decryptor(key, iv, cipherMode, paddingMode);
  }

  @Override
  public void initKey() throws CryptoException3
  {
    // Sizes are held in bits, so the random key is keySize / 8 = 16 bytes and the IV is 8 bytes.
    byte[] key = CryptoUtils3.randomBytes(keySize / 8);
    setKey(key);
  }

  @Override
  public void initIv() throws CryptoException3
  {
    byte[] iv = CryptoUtils3.randomBytes(ivSize / 8);
    setIv(iv);
  }

  @Override
  public void setKey(byte[] data) throws CryptoException3
  {
    super.setKey(data);
  }
}
