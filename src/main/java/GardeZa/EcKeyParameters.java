package GardeZa;

/**
 * Fixes a 256-bit key, 512-bit blocks and IV, and mode and padding of 1; the seed is handed to
 * each encryptor and decryptor.
 */
public class EcKeyParameters extends BaseCipherConfig {

  private long seed = 0;

  public EcKeyParameters() {
    legalKeySizes = new DsaParamCache[]{new DsaParamCache(256, 256, 0)};
    legalBlockSizes = new DsaParamCache[]{new DsaParamCache(512, 512, 0)};
    blockSize = 512;
    ivSize = 512;
    keySize = 256;
    mode = 1;
    padding = 1;
  }

  public void setSeed(long seed) {
    this.seed = seed;
  }

  public long getSeed() {
    return this.seed;
  }

  @Override
  public void setIV(byte[] nonce) {
    // Stores a copy so later changes to the caller's array do not alter the IV.
    iv = (byte[]) nonce.clone();
  }

  @Override
  public byte[] getIV() {
    // Returns the stored array itself, so changes made by the caller reach this object.
    return iv;
  }

  @Override
  public void generateKey() throws CryptoException6 {
    // Key and IV lengths are given in bits; dividing by 8 gives the bytes to generate.
    setKey(CipherUtil.randomBytes(keySize / 8));
  }

  @Override
  public void generateIV() throws CryptoException6 {
    setIV(CipherUtil.randomBytes(ivSize / 8));
  }

  @Override
  public CipherResult createEncryptor(byte[] key, byte[] nonce) throws CryptoException6 {
    return new KeyStreamCipher(key, nonce, mode, padding, seed);
  }

  @Override
  public CipherResult createDecryptor(byte[] key, byte[] nonce) throws CryptoException6 {
    return new KeyStreamCipher(key, nonce, mode, padding, seed);
  }

}
