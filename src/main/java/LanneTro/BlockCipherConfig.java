/*
 * Configures a cipher stage that accepts only 128-bit keys and 64-bit blocks, using 64-bit IVs,
 * cipher and padding mode 1 and an iteration count of 64 by default. Random keys and IVs are sized
 * in bytes from the bit settings. Both factory methods pass the current modes and iteration count
 * to the transform they build.
 */
package LanneTro;

public class BlockCipherConfig extends AbstractStage {

  private int iterationCount = 0;

  public BlockCipherConfig() {
    this.legalKeySizes = new Entry[] { new Entry(128, 128, 0) };
    this.legalBlockSizes = new Entry[] { new Entry(64, 64, 0) };
    this.iterationCount = 64;
    this.blockSize = 64;
    this.ivSize = 64;
    this.keySize = 128;
    this.cipherMode = 1;
    this.paddingMode = 1;
  }

  @Override
  public void initKey() throws CryptoException3 {
    // A random key of keySize/8 bytes, 16 with the defaults.
    this.setKey(CryptoUtils3.randomBytes(this.keySize / 8));
  }

  @Override
  public void initIv() throws CryptoException3 {
    // A random IV of ivSize/8 bytes, 8 with the defaults.
    this.setIv(CryptoUtils3.randomBytes(this.ivSize / 8));
  }

  /**
   * This value is read only when an encryptor or decryptor is built, so set it before those calls.
   */
  public void setIterationCount(int iterationCount2) {
    iterationCount = iterationCount2;
  }

  @Override
  public BlockTransform2 newEncryptor(byte key[], byte iv[]) throws CryptoException3 {
    return new IvCipher(key, iv, cipherMode, paddingMode, iterationCount);
  }

  @Override
  public BlockTransform2 newDecryptor(byte key[], byte iv[]) throws CryptoException3 {
    return new XteaCipherMode(key, iv, cipherMode, paddingMode, iterationCount);
  }

}
