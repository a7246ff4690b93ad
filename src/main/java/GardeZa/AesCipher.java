package GardeZa;

/**
 * Defaults to a 256-bit key and a 128-bit block and IV; allowed key sizes run from 128 to 256 bits
 * in 64-bit steps.
 */
public class AesCipher extends BaseCipherConfig {
  public AesCipher() {
    supportedKeySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
    legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
    blockBits = 128;
    ivBits = 128;
    keyBits = 256;
    feedbackMode = 0x1;
    paddingMode = 0x1;
  }

  public void generateKey() throws ValidationException {
    // 256 bits gives 32 random bytes, and the 128-bit IV gives 16.
    setKey(CryptoUtils.randomBytes(keyBits / 8));
  }

  public void generateIv() throws ValidationException {
    setIv(CryptoUtils.randomBytes(ivBits / 8));
  }

  public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws ValidationException {
    return new KeyedEncryptStream(key, iv, feedbackMode, paddingMode, blockBits / 8);
  }

  public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws ValidationException {
    return new KeyedCipherStream2(key, iv, feedbackMode, paddingMode, blockBits / 8);
  }
}
