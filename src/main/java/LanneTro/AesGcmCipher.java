/*
 * Provides AES in Galois/Counter Mode as an authenticated cipher. The constructor fixes the
 * allowed block, key and tag sizes and the defaults, and the two factory methods build a one-shot
 * encryptor or decryptor engine. Each engine expands the raw key into AES round keys once. Each
 * process call then runs one whole GCM pass: reset the state, feed the array held in key to
 * updateAad, load the nonce, run the bytes through and finish a tag. The encryptor keeps the tag
 * it computed for getBytes, while the decryptor recomputes the tag and rejects the data unless it
 * matches the one it was given.
 */
package LanneTro;

public class AesGcmCipher extends AeadCipher {

  public AesGcmCipher() {
    blockSizeRanges = new Entry[]{new Entry(128, 128, 0)};
    keySizeRanges = new Entry[]{new Entry(128, 256, 8)};
    validTagLengths = new Entry[]{new Entry(96, 128, 8)};

    // Defaults are a 128-bit key and block, a 128-bit IV and a 96-bit tag, which the engines turn
    // into 96 / 8 = 12 tag bytes.
    keySize = 128;
    blockSize = 128;
    ivSize = 128;
    try {
      setTagLength(96);
    } catch (ProcessingException e) {
    }
  }

  @Override
  public void generateIv() throws ProcessingException {
    setIv(CryptoUtils.generateRandomBytes(keySize / 8));
  }

  @Override
  public void generateKey() throws ProcessingException {
    setKey(CryptoUtils.generateRandomBytes(12));
  }

  /**
   * The encryptor gets the tag length current at creation, passed by value, so changing the
   * cipher's tag length later does not reach an engine already built except through setIv.
   */
  @Override
  public BinaryValue2 createEngine(byte[] keyRaw, byte[] key, byte[] iv) throws ProcessingException {
    return new AesGcmCipher.GcmEncryptor(keyRaw, key, iv, getTagLength());
  }

  /**
   * The tag argument is the expected tag the decryptor checks against; its length must equal
   * getTagLength() / 8 bytes or decryption fails.
   */
  @Override
  public BinaryValue2 createEngineWithAad(byte[] keyRaw, byte[] key, byte[] iv, byte[] tag) throws ProcessingException {
    return new AesGcmCipher.GcmDecryptor(keyRaw, key, iv, tag, getTagLength());
  }

  class GcmDecryptor extends BlockCipherMode3 implements BinaryValue2 {

    private GcmState engineState = new GcmState();
    private byte[] key = null;
    private byte[] nonce = null;
    private byte[] tag = null;
    private int tagLength = 96;

    GcmDecryptor(byte[] keyRaw, byte[] key, byte[] nonce, byte[] tag, int tagLength) throws ProcessingException {
      super(key, 16, 16, 1, 1);
      this.direct = true;
      this.started = true;
      this.finished = true;
      this.engineState.roundKeys = new int[64];

      this.key = key;
      this.nonce = nonce;
      this.tag = tag;
      this.tagLength = tagLength;

      // expandKey fills the round-key array and its returned round count is kept beside it, so the
      // key schedule is built once per engine rather than on every process call.
      this.engineState.rounds = AesCipherCore.expandKey(keyRaw, this.engineState.roundKeys, new int[64]);
    }

    /**
     * Replaces the AAD, nonce, expected tag and tag length for the next process call while keeping
     * the round keys expanded from the original key; the first argument goes into key, which is
     * what transform feeds to updateAad.
     */
    @Override
    public void setInitVector(byte[] keyRaw, byte[] nonce, byte[] tag, int tagLength) {
      this.key = keyRaw;
      this.nonce = nonce;
      this.tag = tag;
      this.tagLength = tagLength;
    }

    /**
     * Block-mode path: runs the same transform as decryptRange over the working block, with no tag
     * check.
     */
    @Override
    protected void processBlock() throws Exception {
      this.workingBlock = this.transform(this.workingBlock);
    }

    protected byte[] transform(byte[] plainData) throws Exception {
      // Unless the phase equals 2, every transform resets the engine and reloads its IV and AAD, so
      // each call starts a fresh GCM computation.
      if (this.engineState.phase != 2) {
        GaloisCounterMode.init(this.engineState);
        GaloisCounterMode.updateAad(this.engineState, this.key);
        GaloisCounterMode.processEncrypt(this.engineState, this.nonce);
      }

      byte[] result = new byte[plainData.length];
      GaloisCounterMode.processBytes(this.engineState, result, plainData, false);
      return result;
    }

    /**
     * Precondition: the tag must already be set, since a null tag fails when its length is read,
     * before any decryption. Example: with tagLength 96 the tag must be 12 bytes; a 16-byte tag
     * fails with code 2001 before any data is processed.
     */
    protected byte[] decryptRange(byte[] data, int ofs, int count) throws Exception {
      if (ofs + count > data.length) {
        throw new Exception("Offset and length combination goes beyond bounds of array.");
      } else if (this.tag.length <= 0) {
        throw new ConfigException("Tag must be specified.");
      } else {
        String errorMessage = "Failed to decrypt: invalid cipher/tag.";
        if (this.tagLength / 8 != this.tag.length) {
          throw new ConfigException(2001, errorMessage);
        } else {
          // Only the requested slice is copied, so data outside ofs to ofs + count never enters
          // the GCM computation.
          byte[] encTemp = new byte[count];
          System.arraycopy(data, ofs, encTemp, 0, encTemp.length);
          encTemp = this.transform(encTemp);

          byte[] tempTag = new byte[this.tag.length];
          // doFinal must come after the data has passed through transform, because the tag covers
          // the AAD and all ciphertext fed since init.
          GaloisCounterMode.doFinal(this.engineState, tempTag);

          // Any differing byte fails with the same message as a length mismatch; every byte is
          // compared, so the time taken does not reveal where they differ.
          if (!java.security.MessageDigest.isEqual(tempTag, this.tag)) {
            throw new ConfigException(2001, errorMessage);
          }

          // Plaintext is returned only after the tag matched; on a mismatch nothing decrypted
          // leaves the method.
          return encTemp;
        }
      }
    }

    @Override
    public byte[] process(byte[] data, int ofs, int count) throws Exception {
      return this.decryptRange(data, ofs, count);
    }

    public byte[] getBytes() {
      return this.tag;
    }

    /**
     * Replaces the expected tag for the next process call; its length is checked there, not here.
     */
    public void setBytes(byte[] tag) {
      this.tag = tag;
    }
  }

  class GcmEncryptor extends BlockCipherMode4 implements BinaryValue2 {

    private GcmState engineState = new GcmState();
    private byte[] key = null;
    private byte[] nonce = null;
    private int tagLength = 96;

    GcmEncryptor(byte[] keyRaw, byte[] key, byte[] nonce, int tagLength) throws ProcessingException {
      super(key, 16, 16, 1, 1);
      this.direct = true;
      this.started = true;

      this.engineState.roundKeys = new int[64];
      this.key = key;
      this.nonce = nonce;
      this.tagLength = tagLength;
      this.finished = true;

      this.engineState.rounds = AesCipherCore.expandKey(keyRaw, this.engineState.roundKeys, new int[64]);
    }

    @Override
    public void setIv(byte[] key, byte[] nonce, int tagLength) {
      this.key = key;
      this.nonce = nonce;
      this.tagLength = tagLength;
    }

    @Override
    protected void processBlock() throws Exception {
      this.workingBlock = this.transform(this.workingBlock);
    }

    protected byte[] transform(byte[] plainData) throws Exception {
      if (this.engineState.phase != 2) {
        GaloisCounterMode.init(this.engineState);
        GaloisCounterMode.updateAad(this.engineState, this.key);
        GaloisCounterMode.processEncrypt(this.engineState, this.nonce);
      }

      byte[] result = new byte[plainData.length];
      GaloisCounterMode.processBytes(this.engineState, plainData, result, true);
      return result;
    }

    /**
     * Encrypts a slice and produces its tag in the same call, so each call yields a complete
     * ciphertext plus tag. Example: tagLength 128 gives a 16-byte tag and 96 gives 12, while the
     * ciphertext has count bytes.
     */
    protected byte[] encryptRange(byte[] data, int ofs, int count) throws Exception {
      if (ofs + count > data.length) {
        throw new Exception("Offset and length combination goes beyond bounds of array.");
      } else {
        byte[] encTemp = new byte[count];
        byte[] temp = new byte[count];
        System.arraycopy(data, ofs, temp, 0, temp.length);
        temp = this.transform(temp);
        byte[] gmac = new byte[this.tagLength / 8];
        // The tag is taken after transform so that it covers the whole slice.
        GaloisCounterMode.doFinal(this.engineState, gmac);
        this.engineState.tag = gmac;
        return temp;
      }
    }

    @Override
    public byte[] process(byte[] data, int ofs, int count) throws Exception {
      return this.encryptRange(data, ofs, count);
    }

    public byte[] getBytes() {
      return this.engineState.tag;
    }

    /**
     * Does nothing: the encryptor's tag only comes from encryptRange, so a caller cannot preset
     * it.
     */
    public void setBytes(byte[] b) {
    }
  }
}
