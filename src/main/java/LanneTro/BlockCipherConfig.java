package LanneTro;

public class BlockCipherConfig extends KeyParamsBase {

  private int iterationCount = 0;

  public BlockCipherConfig() {
    // Fixed 128-bit key and 64-bit block; the key and IV sizes below must match these ranges.
    this.keySizes = new KeySizeRange2[] { new KeySizeRange2(128, 128, 0) };
    this.blockSizes = new KeySizeRange2[] { new KeySizeRange2(64, 64, 0) };
    // The iteration count defaults to 64 here and can be changed through setIterationCount.
    this.iterationCount = 64;
    this.blockBits = 64;
    this.ivBits = 64;
    this.keyBits = 128;
    this.opMode = 1;
    this.cipherMode = 1;
  }

  @Override
  public void generateKey() throws CryptoException2 {
    // A random key of keyBits/8 bytes, 16 with the defaults.
    this.setKey(CryptoUtils3.randomBytes(this.keyBits / 8));
  }

  @Override
  public void generateIv() throws CryptoException2 {
    // A random IV of ivBits/8 bytes, 8 with the defaults.
    this.setIv(CryptoUtils3.randomBytes(this.ivBits / 8));
  }

  public void setIterationCount(int iterationCount2) {
    iterationCount = iterationCount2;
  }

  @Override
  public Engine2 createEncryptor(byte key[], byte iv[]) throws CryptoException2 {
    // Encryption and decryption use different engine classes, both built with the same mode
    // settings and iteration count.
    return new IvCipher(key, iv, opMode, cipherMode, iterationCount);
  }

  @Override
  public Engine2 createDecryptor(byte key[], byte iv[]) throws CryptoException2 {
    return new XteaCipherMode(key, iv, opMode, cipherMode, iterationCount);
  }

}
