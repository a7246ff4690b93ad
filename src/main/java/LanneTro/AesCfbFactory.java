package LanneTro;

public class AesCfbFactory extends CipherFactory {

  private long macBits = 0L;

  public AesCfbFactory() {
    blockSizes = new CipherBlockSpec[] { 
        new CipherBlockSpec(128, 128, 0) };
    keySizes = new CipherBlockSpec[] { 
        new CipherBlockSpec(256, 256, 0) };
    ivSizes = new CipherBlockSpec[] {
        new CipherBlockSpec(128, 128, 64) };
    keyBits = 256;
    blockBits = 128;
    ivBits = 128;
    try {
      setTagBits(128);
    } catch (QueryException e) {}
  }
  
  @Override
  public void generateKey() throws QueryException {
    // Key length follows keyBits; with 256 bits this is 32 random bytes.
    setKey(BigIntegerUtils.randomBytes(keyBits / 8));
  }

  @Override
  public void generateIv() throws QueryException {
    // The IV is 12 random bytes (96 bits), not the 128-bit ivBits.
    setIv(BigIntegerUtils.randomBytes(12));
  }

  public void setMacBits(long bits) {
    this.macBits = bits;
  }

  public long getMacBits() {
    return this.macBits;
  }


  @Override
  public ByteArrayValue createCipher(byte[] key, byte[] iv, byte[] aad) throws QueryException {
    // macBits is passed as the engine's counter argument.
    return new CfbEncryptor(key, iv, aad, getTagBits(), macBits);
  }

  @Override
  public ByteArrayValue createCipherWithTag(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws QueryException {
    return new CtrEncryptor(key, iv, aad, tag, macBits);
  }


  class CfbEncryptor extends BlockCipherMode3 implements ByteArrayValue {
    
    private CipherState state = new CipherState();
    private byte[] iv = null;
    private byte[] key = null;
    private byte[] aad = null;
    private int tagBits = 128;
    private long counter = 0;
    
    /**
     * Creates a cipher engine that produces a new tag.
     * @param key key used to encrypt content.
     * @param iv initialization vector for the cipher.
     * @param aad additional authenticated data.
     * @param tagBits size of the produced tag in bits.
     * @param counter
     * @throws QueryException
     */
    CfbEncryptor(byte[] key, byte[] iv, byte[] aad, int tagBits, long counter) throws QueryException {
      super(iv, 16, 16, 1, 1);
      this.direct = true;
      this.started = true;
      this.finished = true;
      this.iv = iv;
      this.key = key;
      this.aad = aad;
      this.tagBits = tagBits;
      this.counter = counter;
    }
    
    /**
     * Replaces the IV, AAD and tag size; the key stays the same.
     * @param iv new initialization vector for the cipher.
     * @param aad
     * @param tagBits
     */
    public void reset(byte[] iv, byte[] aad, int tagBits) {
      this.iv = iv;
      this.aad = aad;
      this.tagBits = tagBits;
      state.stage = 0;
    }
    
    /**
     * Processes the internal buffer in place.
     * 
     * @throws Exception
     */
    @Override
    protected void processBlock() throws Exception {
      this.workingBlock = processBlock(this.workingBlock);
    }
    
    /**
     * Processes the input, initializing the state on first use, and writes
     * the result back into the input.
     * @param input array which is the output of this method.
     * @return output input byte-array back.
     * @throws Exception if any error occurs during processing of the data.
     */
    protected byte[] processBlock(byte[] input) throws Exception {
      // The engine is set up on the first block after creation or reset(). reset() clears the
      // stage, so the state is restarted with the new fields.
      if (state.stage != 2) {
        ChaCha20Engine.initState(state.context, key, iv, counter);
        ChaChaPolyAead.resetCipher(state);
        ChaChaPolyAead.setNonce(state, aad);
        state.stage = 2;
      }
      // true selects the tag-producing direction; the tag-checking engine passes false.
      ChaChaPolyAead.process(state, input, true);
      return input;
    }
    
    /**
     * Process n bytes worth of input and return result in a new byte array of
     * n bytes, then computes the tag.
     * 
     * @param content array of input data.
     * @param offset starting offset into that array
     * @param length number of bytes to obtain from the array
     * @return output byte array with the result of `length` bytes.
     * @throws Exception if the range is out of bounds or processing fails
     */
    protected byte[] processBytes(byte[] content, int offset, int length)
          throws Exception {
      // Only the upper bound is checked; a negative offset or length fails later in arraycopy.
      if (offset + length > content.length) {
        throw new Exception("Offset and length combination goes beyond bounds of array.");        
      }
      byte[] output = null;
      byte[] input = new byte[length];
      System.arraycopy(content, offset, input, 0, length);
  
      output = processBlock(input); 
      // Tag length in bytes is tagBits / 8, so 16 bytes for the default 128 bits.
      byte[] tag = new byte[tagBits / 8];
      // The tag is finished once per doFinal, after all of the content, and is kept in state for
      // getBytes.
      ChaChaPolyAead.finish(state, tag, true);
      state.tag = tag;
      
      return output;
    }
    
    @Override
    public byte[] doFinal(byte[] content, int offset, int length) throws Exception {
      return processBytes(content, offset, length);
    }

    /**
     * Returns the tag byte-array
     */
    @Override
    public byte[] getBytes() {
      return state.tag;
    }

    @Override
    public void setBytes(byte[] bytes) {
      
    }
    
    
  }

  
  class CtrEncryptor extends BlockCipherMode3 implements ByteArrayValue {
    
    private CipherState state = new CipherState();
    private byte[] iv = null;
    private byte[] key = null;
    private byte[] aad = null;
    private byte[] tag = null;
    private long counter = 0;
    
    /**
     * Creates a cipher engine that checks against the given tag.
     * @param key key used to encrypt content.
     * @param iv initialization vector for the cipher.
     * @param aad additional authenticated data.
     * @param tag
     * @param counter
     * @throws QueryException
     */
    CtrEncryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag, long counter) throws QueryException {
      super(iv, 16, 16, 1, 1);
      this.direct = true;
      this.started = true;
      this.finished = true;
      this.iv = iv;
      this.key = key;
      this.aad = aad;
      this.tag = tag;
      this.counter = counter;
      // The expected tag is put into the state before any processing, so finish can check against
      // it.
      state.tag = tag;
      state.stage = 0;
    }
    
    /**
     * Replaces the IV, AAD and tag; the key stays the same.
     * @param iv new initialization vector for the cipher.
     * @param aad
     * @param tag
     */
    public void reset(byte[] iv, byte[] aad, byte[] tag) {
      this.iv = iv;
      this.aad = aad;
      this.tag = tag;
      state.stage = 0;
    }
    
    /**
     * Processes the internal buffer in place.
     * 
     * @throws Exception
     */
    @Override
    protected void processBlock() throws Exception {
      workingBlock = processBlock(workingBlock);
    }
    
    /**
     * Processes the input, initializing the state on first use, and writes
     * the result back into the input.
     * @param input array which is the output of this method.
     * @return output input byte-array back.
     * @throws Exception if any error occurs during processing of the data.
     */
    protected byte[] processBlock(byte[] input) throws Exception {
      if (state.stage != 2) {
        ChaCha20Engine.initState(state.context, key, iv, counter);
        ChaChaPolyAead.resetCipher(state);
        ChaChaPolyAead.setNonce(state, aad);
        state.stage = 2;
      }
      ChaChaPolyAead.process(state, input, false);
      return input;
    }
    
    /**
     * Process n bytes worth of input and return result in a new byte array of
     * n bytes, then finishes with the tag.
     * 
     * @param content array of input data.
     * @param offset starting offset into that array
     * @param length number of bytes to obtain from the array
     * @return output byte array with the result of `length` bytes.
     * @throws Exception if the range is out of bounds or processing fails
     */
    protected byte[] processBytes(byte[] content, int offset, int length)
          throws Exception {
      if (offset + length > content.length) {
        throw new Exception("Offset and length combination goes beyond bounds of array.");        
      }
      byte[] output = null;
      byte[] input = new byte[length];
      System.arraycopy(content, offset, input, 0, length);
  
      output = processBlock(input); 
      // Finishes against the field tag as it currently is, which setBytes or reset may have
      // replaced.
      ChaChaPolyAead.finish(state, tag, false);
      
      return output;
    }
    
    @Override
    public byte[] doFinal(byte[] content, int offset, int length) throws Exception {
      return processBytes(content, offset, length);
    }

    /**
     * Returns the tag byte-array
     */
    @Override
    public byte[] getBytes() {
      return tag;
    }

    @Override
    public void setBytes(byte[] bytes) {
      tag = bytes;
    }
    
    
  }

  
}
