package GardeZa;

/**
 * ChaCha20: fixes a 256-bit key, 512-bit blocks, a 96-bit nonce as the IV, and mode and padding of
 * 1; the seed is the initial block counter handed to each encryptor and decryptor.
 */
public class EcKeyParameters extends BlockCipher2 {

  private long seed = 0;

  public EcKeyParameters() {
    keySizeRanges = new DsaParamCache[]{new DsaParamCache(256, 256, 0)};
    ivSizeRanges = new DsaParamCache[]{new DsaParamCache(512, 512, 0)};
    blockSize = 512;
    ivLength = 96;
    keyBits = 256;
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
  public void setIv(byte[] nonce) {
    // Stores a copy so later changes to the caller's array do not alter the IV.
    iv = nonce.clone();
  }

  @Override
  public byte[] getIv() {
    // Returns the stored array itself, so changes made by the caller reach this object.
    return iv;
  }

  @Override
  public void generateKey() throws CryptoException6 {
    // Key and IV lengths are given in bits; dividing by 8 gives the bytes to generate.
    setKey(CipherUtil.randomBytes(keyBits / 8));
  }

  @Override
  public void generateIv() throws CryptoException6 {
    setIv(CipherUtil.randomBytes(ivLength / 8));
  }

  @Override
  public BlockTransform2 createEncryptor(byte[] key, byte[] nonce) throws CryptoException6 {
    return new KeyStreamCipher(key, nonce, mode, padding, seed);
  }

  @Override
  public BlockTransform2 createDecryptor(byte[] key, byte[] nonce) throws CryptoException6 {
    return new KeyStreamCipher(key, nonce, mode, padding, seed);
  }

}
