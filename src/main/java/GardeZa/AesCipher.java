/*
 * Sets up a block cipher with 128-bit blocks, a 256-bit default key and a 128-bit default IV. It
 * creates random keys and IVs sized from those bit counts, and builds encrypt and decrypt streams
 * from the key, IV, mode, padding and block size in bytes.
 */
package GardeZa;

public class AesCipher extends BlockCipher2 {
  public AesCipher() {
    keySizeRanges = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
    ivSizeRanges = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
    blockSize = 128;
    ivLength = 128;
    keyBits = 256;
    mode = 0x1;
    padding = 0x1;
  }

  public void generateKey() throws ValidationException {
    setKey(CryptoUtils3.randomBytes(keyBits / 8));
  }

  public void generateIv() throws CryptoException3 {
    setIv(CryptoUtils3.randomBytes(ivLength / 8));
  }

  public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws ValidationException {
    return new KeyedEncryptStream(key, iv, mode, padding, blockSize / 8);
  }

  public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws ValidationException {
    return new KeyedCipherStream2(key, iv, mode, padding, blockSize / 8);
  }
}
