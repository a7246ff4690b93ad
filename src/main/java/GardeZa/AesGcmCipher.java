/*
 * Configures a cipher with 256-bit keys, 128-bit blocks and a 128-bit tag, and builds the
 * encryptor and decryptor objects that do the work through a GcmCipher. Each create call copies
 * the current counter and tagEnabled values into a new engine. So setCounter must be called before
 * createEncryptor or createDecryptor for the value to reach that engine.
 */
package GardeZa;

public class AesGcmCipher extends AeadCipher2
{
  /**
   * Passed by value into each new engine, so changing it later leaves engines already created
   * untouched.
   */
  private long counter = 0L;
  private Boolean tagEnabled = false;

  public AesGcmCipher(){
    // Each range admits one size only: a 128-bit IV, a 256-bit key and a 128-bit tag.
    ivSizeRanges = new KeySizeRange[] { new KeySizeRange(128, 128, 0) }; 
    keySizeRanges = new KeySizeRange[] { new KeySizeRange(256, 256, 0) }; 
    tagLengths = new KeySizeRange[] { new KeySizeRange(128, 128, 64) }; 
    keySize = 256;
    blockSize = 128;
    ivLength = 128;
    tagEnabled = false;
    // The tag length is set to 128 at construction; a CryptoException3 here is ignored.
    try {
      setTagLength(128);
    } catch (CryptoException3 e) {
    }
  }

  @Override
  protected boolean checkLength(int pSize){
    // Only 64 and 96 pass; 128, for example, returns false.
    if ((pSize == 64) || (pSize == 96)){
      return true;
    }

    return false;
  }

  @Override
  public void generateKey()
    throws ConfigException
  {
    // keySize / 8 gives 256 / 8 = 32 random bytes.
    byte[] lKey = CryptoUtils3.randomBytes(keySize / 8);
    setKey(lKey);
  }

  @Override
  public void generateIv()
    throws CryptoException3
  {
    // 12 random bytes, that is 96 bits.
    byte[] lIv = CryptoUtils3.randomBytes(12);
    setIv(lIv);
  }

  public void setCounter(long pCounter) {
    counter = pCounter;
  }

  @Override
  public BytesHolder createEncryptor(byte[] pKey, byte[] pIv, byte[] pAad)
    throws ConfigException
  {
    // The tag length goes in the argument position where the decryptor passes a fixed 16, and
    // GcmCipher.init gets true here and false in the decryptor.
    return new AesGcmEncryptor(pKey, pIv, pAad, getTagLength(), counter, tagEnabled);
  }

  @Override
  public BytesHolder createDecryptor(byte[] pKey, byte[] pIv, byte[] pAad, byte[] pTag)
    throws ConfigException
  {
    return new AesGcmDecryptor(pKey, pIv, pAad, pTag, counter, tagEnabled);
  }

  class AesGcmDecryptor extends ModeEngine
    implements BytesHolder 
  { 
    private GcmCipher engine = new GcmCipher();

    @Override
    public void initialize(byte[] pKey, byte[] pA, byte[] pTag, int version) {
      engine.reinit(pKey, pA, pTag, version);
    }

    AesGcmDecryptor(byte[] pKey, byte[] pIv, byte[] pAad, byte[] pTag, long counter, boolean tagEnabled)
      throws ConfigException
    {
      super(pIv, 16, 16, 1, 1);
      passThrough = true;
      finalised = true;
      closed = true;

      // If init or setStreaming throws, the exception is dropped and the decryptor is still
      // constructed and returned.
      try
      {
        engine.init(pKey, pIv, pAad, pTag, 16, counter, false);
        engine.setStreaming(tagEnabled);
      }
      catch (Exception e)
      {
      }
    }

    @Override
    protected void processBlock() throws Exception {
      inputBuffer = engine.decrypt(inputBuffer);
    }

    @Override
    public byte[] processBytes(byte[] pIn, int pOff, int pIn_size)
      throws Exception
    {
      return engine.process(pIn, pOff, pIn_size);
    }

    public byte[] getBytes() {
      return engine.getTag();
    }

    public void setBytes(byte[] pBytes) {
      // Hands a tag to the engine after construction, in addition to the one given to init.
      engine.setTag(pBytes);
    }
  }

  class AesGcmEncryptor extends ModeEngine
    implements BytesHolder {
    private GcmCipher engine = new GcmCipher();

    @Override
    public void init(byte[] pKey, byte[] pIv, int pTag)
    {
      engine.reinit(pKey, pIv, null, pTag);
    }

    AesGcmEncryptor(byte[] pKey, byte[] pIv, byte[] pAad, int pChunk, long counter, boolean tagEnabled) throws ConfigException {
      super(pIv, 16, 16, 1, 1);
      passThrough = true;
      finalised = true;
      closed = true;
      try
      {
        engine.init(pKey, pIv, pAad, null, pChunk, counter, true);
        engine.setStreaming(tagEnabled);
      }
      catch (Exception e)
      {
      }
    }

    @Override
    protected void processBlock() throws Exception {
      inputBuffer = engine.encrypt(inputBuffer);
    }

    @Override
    public byte[] processBytes(byte[] pIn, int pOff, int pIn_size)
      throws Exception
    {
      return engine.process(pIn, pOff, pIn_size);
    }

    public byte[] getBytes() {
      return engine.getTag();
    }

    public void setBytes(byte[] pBytes) {
      // Encryption produces its tag through getBytes, so setting one is refused with an
      // ApiException.
      throw new ApiException("Encrypt can not set tag.");
    }
  }
}
