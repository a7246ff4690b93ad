package LanneTro;

public class AesCipherFactory2 extends AbstractStage {

	/**
	 * <p>Constructor that initializes a new instance of the AesCipherFactory2.</p>
	 * @category Constructor
	 */
	public AesCipherFactory2() {
		// Only 128-bit keys are accepted; the range has no step.
		legalKeySizes = new Entry[] { new Entry(128, 128, 0) };				
		// Block sizes run from 64 bits upward in 32-bit steps.
		legalBlockSizes = new Entry[] { new Entry(64, 2147483615, 32) };
		blockSize = 64;
		ivSize = 64;
		keySize = 128;
		cipherMode = 1;
		paddingMode = 1;
	}

	@Override
	public void initKey() throws CryptoException3 {
		// Bits are divided by 8 for bytes: 128 bits gives 16 random key bytes.
		setKey(CryptoUtils3.randomBytes(this.keySize / 8));
	}
	
	@Override
	public void initIv() throws CryptoException3 {
		// 64 IV bits gives 8 random bytes.
		setIv(CryptoUtils3.randomBytes(this.ivSize / 8));
	}
	
	/**
	 * <p>Creates a block cipher mode-of-operation object that will encrypt the subject to the initial vector with
	 * the current settings of the class.</p>
	 * @param key byte array containing the raw bytes of the encryption key.
	 * @param iv byte array containing the raw bytes of the initialization bytes.  
	 * @return BlockTransform2 that is ready to transform blocks of data for a stream.
	 */
	@Override
	public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
		// Mode and padding are read on each call, so later changes affect only new transforms.
		return new CipherAdapter(key, iv, this.cipherMode, this.paddingMode);
	}

	/**
	 * <p>Creates a block cipher mode-of-operation object that will decrypt the subject to the initial vector with
	 * the current settings of the class.</p>
	 * @param key byte array containing the raw bytes of the encryption key.
	 * @param iv byte array containing the raw bytes of the initialization bytes.
	 * @return BlockTransform2 that is ready to transform blocks of data for a stream.
	 */
	@Override
	public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
		return new XxteaEncryptor(key, iv, this.cipherMode, this.paddingMode);
	}
}
