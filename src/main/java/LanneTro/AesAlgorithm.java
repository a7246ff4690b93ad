package LanneTro;

public class AesAlgorithm extends BlockCipherSpec3
{
  public AesAlgorithm()
  {
    keySizes = new Entry[1];
    keySizes[0] = new Entry(128, 192, 64);
    defaultKeySize = 128;
  }

  /**
   * Creates the engine for decryption.
   */
  @Override
  public Engine2 createDecryptor(byte[] inputkey, byte[] iv) throws CryptoException3
  {
    return new TripleDesCipher2(inputkey, iv, mode, padding);
  }

  /**
   * Creates the engine for encryption.
   */
  @Override
  public Engine2 createEncryptor(byte[] inputkey, byte[] iv) throws CryptoException3
  {
    return new TripleDesEncryptCipher(inputkey, iv, mode, padding);
  }

  /**
   * Set the key for the algorithm and perform key checks, if required.
   */
  @Override
  public void setKey(byte[] key) throws CryptoException3
  {
    super.setKey(key);
    checkDesKey(keyBytes, 0);
    checkDesKey(keyBytes, 8);
    if (keyBytes.length == 24) // a 24 byte key has a third part to check
    {
      checkDesKey(keyBytes, 16);
    }
  }
}
