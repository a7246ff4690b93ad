/*
 * Provides AES-GCM authenticated encryption with a 256-bit key, 128-bit block and 128-bit tag by
 * wrapping a GcmEngine in two mode classes. createEngine returns an encryptor, and
 * createEngineWithAad returns a decryptor that receives the expected tag. Both initialise their
 * engine at construction with the key, IV, AAD and the cipher's current nonce, so setNonce has to
 * be called before an engine is created for it to take effect. Block work goes through
 * processBlock to encryptBlock or decryptBlock, and streamed chunks go through process to the
 * engine's update. The tag is read or supplied through getBytes and setBytes.
 */
package LanneTro;

public class AesGcmCipher2 extends AeadCipher {
    /**
     * Copied into the engine whenever createEngine or createEngineWithAad runs; starts at 0.
     */
    private long nonce;

    class GcmDecryptor extends BlockCipherMode3 implements BinaryValue2 {

        private GcmEngine engine;

		/**
		 * Unlike the encryptor, this passes the expected tag, a fixed tag size of 16 and false for
		 * the direction flag to init.
		 */
		GcmDecryptor(byte[] key, byte[] iv, byte[] authData, byte[] tag, long nonce) throws ProcessingException {
            super(iv, 16, 16, 1, 1);
            this.engine = new GcmEngine();
            this.aeadMode = true;
            this.tagMode = true;
            this.aadMode = true;
            try {
                // Initialisation exceptions are rethrown, so a bad key or IV fails at
                // construction.
                this.engine.init(key, iv, authData, tag, 16, nonce, false);
            } catch (Exception e) {
                // Wraps any failure, checked or not, in a ConfigException that carries only the
                // original message.
                throw new ConfigException(e.getMessage());
            }
        }

		@Override
		public void setInitVector(byte[] key, byte[] iv, byte[] aad, int tagSize) {
            // Reuses the existing engine with a new key, IV, AAD and tag size instead of building
            // a new one.
            this.engine.reinit(key, iv, aad, tagSize);
        }

		@Override
		protected void processBlock() throws Exception {
            this.block = this.engine.decryptBlock(this.block);
        }

		@Override
		public byte[] process(byte[] data, int offset, int size) throws Exception {
            return this.engine.update(data, offset, size);
        }

		public byte[] getBytes() {
            return this.engine.getTag();
        }

		/**
		 * Passes a tag to the engine after construction.
		 */
		public void setBytes(byte[] tag) {
            this.engine.setTag(tag);
        }
    }

    class GcmEncryptor extends BlockCipherMode4 implements BinaryValue2 {

        private GcmEngine engine;

		GcmEncryptor(byte[] key, byte[] iv, byte[] authData, int tagSize, long nonce) throws ProcessingException {
            super(iv, 16, 16, 1, 1);
            this.engine = new GcmEngine();
            this.aeadMode = true;
            this.tagMode = true;
            this.aadMode = true;
            try {
                this.engine.init(key, iv, authData, null, tagSize, nonce, true);
            } catch (Exception e) {
                throw new ConfigException(e.getMessage());
            }
        }

		@Override
		public void setIv(byte[] key, byte[] iv, int tagSize) {
            // AAD is passed as null here, so this call gives a reinitialised encryptor no new AAD.
            this.engine.reinit(key, iv, null, tagSize);
        }

		@Override
		protected void processBlock() throws Exception {
            this.block = this.engine.encryptBlock(this.block);
        }

		@Override
		public byte[] process(byte[] data, int offset, int size) throws Exception {
            return this.engine.update(data, offset, size);
        }

		public byte[] getBytes() {
            return this.engine.getTag();
        }

		public void setBytes(byte[] tag) {
            // An encryptor produces its own tag, so supplying one is refused.
            throw new ConfigException("Encrypt can not set tag.");
        }
    }

    public AesGcmCipher2() {
		this.nonce = 0;
        // The valid key, block and tag-length tables below match keySize and blockSize; the
        // code keeps these values as they stand.
        this.keySizes = new Entry[]{new Entry(256, 256, 0)};
        this.blockSizes = new Entry[]{new Entry(128, 128, 0)};
        this.validTagLengths = new Entry[]{new Entry(128, 128, 64)};
        this.keySize = 256;
        this.blockSize = 128;
        this.nonceSize = 128;
        try {
            // A ProcessingException from setting the tag length is discarded, so construction does
            // not fail here.
            this.setTagLength(128);
        } catch (ProcessingException e) {
        }
    }

	@Override
	protected boolean isValidBlockSize(int blockSize) {
        return blockSize == 64 || blockSize == 96;
    }

	@Override
	public void generateIv() throws ProcessingException {
        // Draws keySize/8 random bytes, which is 32 for the 256-bit setting made in the
        // constructor.
        this.setKeyBytes(CryptoUtils.generateRandomBytes(this.keySize / 8));
    }

	@Override
	public void generateKey() throws ProcessingException {
        this.setKey(CryptoUtils.generateRandomBytes(12));
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
    }

	@Override
	public BinaryValue2 createEngine(byte[] key, byte[] iv, byte[] aad) throws ProcessingException {
        // The tag length is read at call time, so a later setTagLength affects only engines
        // created afterwards.
        return new GcmEncryptor(key, iv, aad, this.getTagLength(), this.nonce);
    }

	@Override
	public BinaryValue2 createEngineWithAad(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws ProcessingException {
        return new GcmDecryptor(key, iv, aad, tag, this.nonce);
    }
}
