package GardeZa;

/**
 * The ChaCha20-Poly1305 AEAD cipher. It creates both encryptors and decryptors.
 */
public 
class ChaCha20Poly1305 
extends AeadCipher2 {
    /**
     * The initial block counter; 0 by default.
     */
    private long counter = 0L;
    /**
     * Passed to the engine's streaming setting.
     */
    private Boolean strictTag = false;
    
    public ChaCha20Poly1305() {
        // These tables define the accepted sizes: 128-bit blocks, only 256-bit keys, and 128-bit
        // tags.
        ivSizeRanges = 
            new KeySpec2[]{new KeySpec2(128, 128, 0)};
        // 256-bit key only
        keySizeRanges = 
            new KeySpec2[]{new KeySpec2(256, 256, 0)};
        tagLengths = 
            new KeySpec2[]{new KeySpec2(128, 128, 64)};  
        
        keySize = 256; // key size in bits
        blockSize = 128; // block size in bits
        keyBits = 128;// default MAC size in bits

        strictTag = false;

        // set default tag
        try {
            // A failure to set the default tag length is ignored, leaving the prior tag setting.
            setTagLength(128);
        } catch (CryptoException e1) {
        }
        
    }
    
    @Override
    protected boolean checkLength(int length) {
        // Accepted lengths are 64 or 96, matching an 8-byte or 12-byte nonce expressed in bits.
        return length == 64 || length == 96;
    }
    
    /**
     * Generate a random 256-bit ChaCha20-Poly1305 key.<br>
     * 
     * @throws CryptoException 
     */
    @Override
    public void generateKey() throws CryptoException {
        setKey(BinaryCodec.randomBytes(keySize / 8));
    }    
    
    /**
     * Generate a random 12-byte ChaCha20-Poly1305 nonce.
     * The nonce is created using the {@link BinaryCodec#randomBytes(int)}
     * method.
     * @throws CryptoException 
     */
    @Override
    public void generateIv() throws CryptoException {
        // A 12-byte nonce selects the 32-bit counter layout in the state.
        setNonce(BinaryCodec.randomBytes(12));
    }    
    
    /**
     * Specifies an initial long counter.
     * 
     * @param counter The 64-bit long starting value of the counter. 
     */
    public void setCounter(long counter) {
        this.counter = counter;
    }
    
    @Override
    public BytesHolder createEncryptor(byte[] key, byte[] nonce, byte[] iv) throws CryptoException {
        // The encryptor takes the configured tag length; the decryptor instead takes the expected
        // mac.
        return new Encryptor(key, nonce, iv, getTagLength(), counter, strictTag);
    }

    @Override
    public BytesHolder createDecryptor(byte[] key, byte[] nonce, byte[] iv, byte[] mac)
            throws CryptoException {
        return new Decryptor(key, nonce, iv, mac, counter, strictTag);
    }
    
    /////////////////////////////////////////////////////////////////////////
    
    class Decryptor 
        extends ModeEngine 
        implements BytesHolder {
        private AesGcmCipher2 engine = new AesGcmCipher2();

        Decryptor(byte[] key, byte[] nonce, byte[] iv, byte[] mac, long counter, boolean strictTag)
                throws CryptoException {
            
            // The 16-byte sizes and counts are reported through ByteArrayHolder only; the engine
            // does its own framing.
            super(nonce, 16, 16, 1, 1);
            
            passThrough = true;
            finalised = true;
            closed = true;
            
            try {
                // the block and mac sizes are provided only for ByteArrayHolder
                // as external API
                engine.init(key, nonce, iv, mac, 16, counter, false);
                engine.setStreaming(strictTag);
            } catch (Exception ex) {
                if (ex instanceof CryptoException)
                    throw (CryptoException) ex;
                throw new CodedException2("Cipher initialization failed: " + ex.getMessage());
            }
        }
        
        @Override
        protected void processBlock() throws Exception {
            inputBuffer = engine.decrypt(inputBuffer);
        }
        
        @Override
        public byte[] processBytes(byte[] ciphertext,
            int offset, int length) throws Exception {
            return engine.process(ciphertext, offset, length);
        }    
        
        public byte [] getBytes() {
            // For a decryptor this returns the tag held by the engine, which setBytes can replace
            // before finishing.
            return engine.getTag();
        }
        
        public void setBytes(byte [] tag) {
            engine.setTag(tag);
        }        
    }
    
    class Encryptor 
        extends ModeEngine
        implements BytesHolder {
        private AesGcmCipher2 engine = new AesGcmCipher2();

        /**
         * 
         * @param key the actual pass key
         * @param nonce 12-byte nonce
         * @param iv adata authenticated data
         * @param macSize the tag length passed to the engine
         * @param counter initial counter
         * @param strictTag passed to the engine's streaming setting
         * @throws CryptoException
         */
        Encryptor(byte[] key, byte[] nonce, byte[] iv, int macSize, long counter, boolean strictTag) 
            throws CryptoException {
            // the block and mac sizes are provided only for ByteArrayHolder
            // as external API
            super(nonce, 16, 16, 1, 1);
            
            passThrough = true;
            finalised = true;
            closed = true;
            
            try {
                engine.init(key, nonce, iv, null, macSize, counter, true);
                engine.setStreaming(strictTag);
            } catch (Exception ex) {
                if (ex instanceof CryptoException)
                    throw (CryptoException) ex;
                throw new CodedException2("Cipher initialization failed: " + ex.getMessage());
            }
        }

        @Override
        protected void processBlock() throws Exception {
            inputBuffer = engine.encrypt(inputBuffer);
        }
        
        @Override
        public byte[] processBytes(byte[] plaintext,
                int offset, int length) throws Exception {
            return engine.process(plaintext, offset, length);
        }    
        
        public byte [] getBytes() {
            return engine.getTag();
        }
        
        public void setBytes(byte [] bytes) {
            // An encryptor computes its own tag, so setting one is always rejected.
            throw new CodedException2("Encrypt can not set tag.");
        }         
    }     
}
