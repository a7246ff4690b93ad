/*
 * Sets up a session with a fixed 128-bit key and a 64-bit block and IV. It creates encryptors and
 * decryptors that share the configured mode and padding, and it generates a random key and IV
 * sized from these bit counts.
 */
package LanneTro;

public class CipherSuiteConfig extends AbstractSession
{
  /**
   * <p>Constructs the instance.</p>
   */
  public CipherSuiteConfig()
  {
    keySizeRanges = new Entry[] {
      new Entry(128, 128, 0)
    };
    blockSizeRanges = new Entry[] {
      new Entry(64, 64, 0)
    };
    blockSize = 64;
    ivSize = 64;
    keySize = 128;
    mode = 1;
    padding = 1;
  }

  /**
   * @return The Decryptor
   */
  @Override
  public BlockTransform newDecryptor(byte[] key, byte[] iv) throws ProcessingException
  {
    // The decryptor is a different class from the encryptor, but it receives the same key, IV,
    // mode and padding.
    return new IdeaCipher2(key, iv, mode, padding);
  }

  /**
   * @return The Encryptor
   */
  @Override
  public BlockTransform newEncryptor(byte[] key, byte[] iv) throws ProcessingException
  {
    return new IdeaBlockCipher(key, iv, mode, padding);
  }

  /**
   * Generates key
   */
  @Override
  public void generateKey() throws ProcessingException
  {
    // The key size is in bits, so 128 / 8 gives 16 random bytes.
    setKey(CryptoUtils.generateRandomBytes(keySize / 8));
  }

  /**
   * Generates iv
   */
  @Override
  public void generateIv() throws ProcessingException
  {
    // The IV size is also in bits: 64 / 8 gives 8 bytes.
    setIv(CryptoUtils.generateRandomBytes(ivSize / 8));
  }

  /**
   * Sets the Key
   *
   * @param keyValue The key
   */
  @Override
  public void setKey(byte[] keyValue)
  {
    super.setKey(keyValue);
  }
}
