package LanneTro;

/**
 * Base of the symmetric ciphers: holds key, IV, key and block sizes, cipher mode and padding, and
 * lets each algorithm build its encrypting and decrypting transforms. Sizes are in bits. Cipher
 * modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS; paddings: 1 none, 2 PKCS7, 3 zeros, 4 ANSI X.923,
 * 5 ISO 10126.
 */
public abstract class SymmetricAlgorithm extends AbstractCipherSpec {
  protected Entry[] legalKeySizes;
  protected Entry[] legalBlockSizes;
  protected int cipherMode = 1;
  protected int paddingMode = 2;

  public abstract BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException3;

  public abstract BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3;

  public BlockTransform2 buildEncryptor(byte[] key, byte[] iv) throws CryptoException3 { return createEncryptor(key, iv); }

  public BlockTransform2 buildDecryptor(byte[] key, byte[] iv) throws CryptoException3 { return createDecryptor(key, iv); }

  /**
   * Generates a random key of the current key size.
   */
  public void initKeyGen() throws CryptoException3 {
    this.key = CryptoUtils3.randomBytes(this.keySize / 8);
  }

  /**
   * Generates a random IV of the current IV size.
   */
  public void initIv() throws CryptoException3 {
    this.iv = CryptoUtils3.randomBytes(this.ivSize / 8);
  }

  /**
   * Builds the transform from the key and IV set on this algorithm.
   */
  public BlockTransform2 getEncryptor() throws CryptoException2 {
    return createEncryptor(this.key, this.iv);
  }

  public BlockTransform2 getDecryptor() throws CryptoException2 {
    return createDecryptor(this.key, this.iv);
  }

  public BlockTransform2 init(byte[] key, byte[] iv) throws CryptoException2 { return createEncryptor(key, iv); }

  public int getKeySize() throws CryptoException2 {
    return this.keySize;
  }

  /**
   * A new key size drops the key set before, as that key no longer fits.
   */
  public void setKeySize(int bits) throws CryptoException3 {
    if (!isLegalSize(this.legalKeySizes, bits)) {
      throw new CryptoException3("Specified key size is not valid for this algorithm.");
    }
    if (this.keySize != bits) {
      this.key = null;
    }
    this.keySize = bits;
  }

  public void setKeyLength(int bits) throws CryptoException2 { setKeySize(bits); }

  public int getBlockSize() {
    return this.blockSize;
  }

  /**
   * A new block size drops the IV set before, as that IV no longer fits.
   */
  public void setBlockSize(int bits) throws CryptoException2 {
    if (this.legalBlockSizes != null && !isLegalSize(this.legalBlockSizes, bits)) {
      throw new CryptoException2("Specified block size is not valid for this algorithm.");
    }
    if (this.blockSize != bits) {
      this.iv = null;
    }
    this.blockSize = bits;
  }

  /**
   * Applies a block size already checked by setBlockSize.
   */
  public void updateBlockSize(int bits) {
    this.blockSize = bits;
  }

  public int getIvLength() {
    return this.ivSize;
  }

  public void setIvLength(int bits) {
    this.ivSize = bits;
  }

  public void setMode(int mode) {
    this.cipherMode = mode;
  }

  public void setPadding(int padding) {
    this.paddingMode = padding;
  }

  public void setMacSize(int mode) { setMode(mode); }

  public void setPaddingSize(int padding) { setPadding(padding); }

  /**
   * The key's length sets the key size; a length the algorithm does not allow is refused.
   * Algorithms that adjust the key bytes override this.
   */
  public void initKey(byte[] key) throws CryptoException2 {
    if (!isLegalSize(this.legalKeySizes, key.length * 8)) {
      throw new CryptoException2("Specified key is not a valid size for this algorithm.");
    }
    this.keySize = key.length * 8;
    this.key = key.clone();
  }

  public void setKey(byte[] key) throws CryptoException2 { initKey(key); }

  public void setIv(byte[] iv) throws CryptoException2 {
    this.iv = iv.clone();
  }

  /**
   * True when one of the ranges covers the size; no ranges allow no size.
   */
  protected static boolean isLegalSize(Entry[] ranges, int bits) {
    if (ranges == null) {
      return false;
    }
    for (int i = 0; i < ranges.length; i++) {
      if (ranges[i].covers(bits)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the low bit of each of the 8 key bytes at offset so that every byte has odd parity.
   */
  protected static void adjustParity(byte[] key, int offset) {
    for (int i = offset; i < offset + 8; i++) {
      int b = key[i] & 0xfe;
      key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
    }
  }
}
