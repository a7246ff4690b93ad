/*
 * Provides an AEAD cipher whose encryptDetached and decryptDetached each return a single-use inner
 * engine built from the key, nonce, AAD and this instance's seed. The inner engine copies the
 * requested input range and sets up its CipherState on the first block: ChaCha20 setup with key,
 * nonce and seed, then reset, then AAD initialization. It then processes the copy through
 * AesGcmUtil and calls finish. The encryptor writes a new tag that getBytes returns, and the
 * decryptor checks against the tag it was given. Each engine copies the seed when it is built, so
 * call setSeed before creating one.
 */
package GardeZa;

/**
 * Despite the name, the data path is ChaCha20-Poly1305 (through AesGcmUtil) with a 256-bit key,
 * 12-byte generated nonce and 128-bit default tag.
 */
public class AesGcmEngine extends AeadCipher {

  /**
   * Copied into every engine that encryptDetached or decryptDetached creates and passed on to
   * ChaCha20.setupState, so changing it later does not affect engines that already exist.
   */
  private long seed = 0;

  public AesGcmEngine() {

    this.ivSizeRanges = new DsaParamCache[] {new DsaParamCache(128, 128, 0)} ;
    this.keySizeRanges = new DsaParamCache[] {new DsaParamCache(256, 256, 0)} ;
    this.keySizes = new DsaParamCache[]{new DsaParamCache(128, 128, 64)};
    // generateKey draws keyBits/8 random bytes, which is 256/8 = 32 here.
    this.keyBits = 256;
    this.blockSize = 128;
    this.ivLength = 128;

    try {
      // The tag length is in bits, and the encryptor sizes its tag as bits/8, so 128 gives 16
      // bytes. A ValidationException thrown here is ignored.
      setTagLength(128);
    }
    catch (ValidationException ex) {}
  }

  @Override
  public void generateKey() throws CryptoException6 {
    setKey(CipherUtil.randomBytes(this.keyBits/8));
  }

  @Override
  public void generateIv() throws CryptoException6 {
    // Nonces are always 12 random bytes, whatever ivLength holds.
    setNonce(CipherUtil.randomBytes(12));
  }

  public void setSeed(long seed) {
    this.seed = seed;
  }

  public long getSeed() {
    return this.seed;
  }

  @Override
  public ByteArrayAccessor encryptDetached(byte[] key, byte[] nonce, byte[] additionalData) throws CryptoException6 {
    return new EncryptingCipher(key, nonce, additionalData, getTagLength(), seed);
  }

  @Override
  public ByteArrayAccessor decryptDetached(byte[] key, byte[] nonce, byte[] additionalData, byte[] tag) throws CryptoException6 {
    return new DecryptingCipher(key, nonce, additionalData, tag, seed);
  }

  class EncryptingCipher extends ModeEngine implements ByteArrayAccessor {

    private CipherState cipher = new CipherState();
    private byte[] nonce = null;
    private byte[] key = null;
    private byte[] aad = null;
    private int tagBitSize = 128;
    private long seed = 0;
    /**
     * The first processChunk sets this, and every later call throws until reinitialize clears it.
     */
    private boolean used = false;

    EncryptingCipher(byte[] key, byte[] nonce, byte[] aad, int tagBitSize, long seed) throws CryptoException6 {
      super(nonce, 16, 16, 1, 1);
      this.passThrough = true;
      this.finalised = true;
      this.closed = true;
      this.nonce = nonce;
      this.key = key;
      this.aad = aad;
      this.tagBitSize = tagBitSize;
      this.seed = seed;
    }

    /**
     * Replaces the nonce, AAD and tag size and clears the one-message guard; the key and seed stay
     * as they were at construction.
     */
    public void reinitialize(byte[] nonce, byte[] aad, int tagBitSize) {
      this.nonce = nonce;
      this.aad = aad;
      this.tagBitSize = tagBitSize;
      this.used = false;
    }

    @Override
    protected void processBlock() throws Exception {
      this.inputBuffer = processBlock(this.inputBuffer);
    }

    protected byte[] processBlock(byte[] someBytes) throws Exception {
      // set up the cipher state on first use
      if (cipher.stage != 2) {
        ChaCha20.setupState(cipher.state, key, nonce, seed);
        AesGcmUtil.resetState(cipher);
        AesGcmUtil.initialize(cipher, aad);
        // Stage 2 marks the state as ready, so later blocks skip setup and use the state as it
        // stands.
        cipher.stage = 2;
      }

      // The true argument selects encryption (the decryptor passes false), and the same array is
      // handed back.
      AesGcmUtil.processBlock(cipher, someBytes, true);
      return someBytes;
    }

    protected byte[] processChunk(byte[] outputBuffer, int outputOffset, int outputSize) throws Exception {
      byte[] someBytes = null;
      if (used) throw new Exception("This encryptor has already processed a message; a new nonce is required.");
      // A range that runs past the end of the array is refused before any copy. For example,
      // offset 10 with size 8 on a 16-byte array gives 18 > 16.
      if (outputOffset + outputSize > outputBuffer.length) throw new Exception("Offset and length combination goes beyond bounds of array.");
      // The engine is marked used before processing starts, so a call that fails still uses up
      // this engine.
      used = true;
      someBytes = new byte[outputSize];
      System.arraycopy(outputBuffer, outputOffset, someBytes, 0, outputSize);
      byte[] data = processBlock(someBytes);
      // The tag buffer is sized from bits, for example 128/8 = 16 bytes. finish fills it, and it
      // is stored on the CipherState for getBytes.
      byte[] tag = new byte[this.tagBitSize/8];
      AesGcmUtil.finish(cipher, tag, true);
      cipher.tag = tag;
      return data;
    }

    @Override
    public byte[] processBytes(byte[] data, int inOff, int inLen) throws Exception {

      return processChunk(data, inOff, inLen);
    }

    @Override
    public byte[] getBytes() {
      // Returns the tag that the last processChunk stored on the CipherState.
      return cipher.tag;
    }

    @Override
    public void setBytes(byte[] tag) {
    }
  }

  class DecryptingCipher extends ModeEngine implements ByteArrayAccessor {
    private CipherState cipher = new CipherState();
    private byte[] nonce = null;
    private byte[] key = null;
    private byte[] aad = null;
    private byte[] tag = null;
    private long seed = 0;

    DecryptingCipher(byte[] key, byte[] nonce, byte[] additionalData, byte[] tag, long seed) throws CryptoException6 {
      super(nonce, 16, 16, 1, 1);
      this.passThrough = true;
      this.finalised = true;
      this.closed = true;
      this.nonce = nonce;
      this.key = key;
      this.aad = additionalData;
      this.tag = tag;
      this.seed = seed;
      // finish is later called with the tag field, not cipher.tag, so setBytes and reinitialize
      // still change the tag that is checked.
      cipher.tag = tag;
      cipher.stage = 0;
    }

    /**
     * Unlike the encryptor, this has no one-message guard; it only replaces the nonce, the AAD and
     * the expected tag.
     */
    public void reinitialize(byte[] nonce, byte[] aad, byte[] tag) {
      this.nonce = nonce;
      this.aad = aad;
      this.tag = tag;
    }

    @Override
    protected void processBlock() throws Exception {
      this.inputBuffer = processBlock(this.inputBuffer);
    }

    protected byte[] processBlock(byte[] someBytes) throws Exception {
      // set up the cipher state on first use
      if (cipher.stage != 2) {
        ChaCha20.setupState(cipher.state, key, nonce, seed);
        AesGcmUtil.resetState(cipher);
        AesGcmUtil.initialize(cipher, aad);
        cipher.stage = 2;
      }

      AesGcmUtil.processBlock(cipher, someBytes, false);
      return someBytes;
    }

    protected byte[] processChunk(byte[] outputBuffer, int outputOffset, int outputSize) throws Exception {
      byte[] someBytes = null;
      // The same bounds rule as the encryptor: offset plus size must not pass the end of the
      // array.
      if (outputOffset + outputSize > outputBuffer.length) throw new Exception("Offset and length combination goes beyond bounds of array.");
      someBytes = new byte[outputSize];
      System.arraycopy(outputBuffer, outputOffset, someBytes, 0, outputSize);
      byte[] data = processBlock(someBytes);
      // Finish in decrypt mode checks against the expected tag; a null or empty tag is refused
      // by AesGcmUtil.finish.
      AesGcmUtil.finish(cipher, tag, false);
      return data;
    }

    @Override
    public byte[] processBytes(byte[] data, int inOff, int inLen) throws Exception {
      return processChunk(data, inOff, inLen);
    }

    @Override
    public byte[] getBytes() {
      return tag;
    }

    @Override
    public void setBytes(byte[] tag) {
      // Replaces the expected tag that the next processChunk passes to finish.
      this.tag = tag;
    }
  }
}
