package LanneTro;

/**
 * DES: a 64-bit key (56 bits plus parity) with 64-bit blocks and IV. The block work is done by
 * WordMixer through the JDK's DES.
 */
public class DesAlgorithm extends AbstractStage
{
  public DesAlgorithm()
  {
    legalKeySizes = new Entry[] { new Entry(64, 64, 0) };
    legalBlockSizes = new Entry[] { new Entry(64, 64, 0) };
    blockSize = 64;
    ivSize = 64;
    keySize = 64;
    cipherMode = 1;
    paddingMode = 1;
  }

  public void initKey() throws CryptoException3
  {
    setKey(CryptoUtils3.randomBytes(keySize / 8));
  }

  public void initIv() throws CryptoException3
  {
    setIv(CryptoUtils3.randomBytes(ivSize / 8));
  }

  public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3
  {
    return new WordKeyBlockCipher(key, iv, cipherMode, paddingMode);
  }

  public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3
  {
    return new Block8Cipher(key, iv, cipherMode, paddingMode);
  }
}
