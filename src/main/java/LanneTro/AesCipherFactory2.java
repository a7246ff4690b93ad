package LanneTro;

public class AesCipherFactory2 extends KeyParamsBase {

	/**
	 * <p>Constructor that initializes a new instance of the AesCipherFactory2.</p>
	 * @category Constructor
	 */
	public AesCipherFactory2() {
		// Only 128-bit keys are accepted; the range has no step.
		keySizeRanges = new KeySizeRange2[] { new KeySizeRange2(128, 128, 0) };				
		// Block sizes run from 64 bits upward in 32-bit steps.
		blockSizeRanges = new KeySizeRange2[] { new KeySizeRange2(64, 2147483615, 32) };
		blockBits = 64;
		ivBits = 64;
		keyBits = 128;
		mode = 1;
		padding = 1;
	}

	@Override
	public void generateKey() throws CryptoException2 {
		// Bits are divided by 8 for bytes: 128 bits gives 16 random key bytes.
		setKey(CryptoUtils3.randomBytes(this.keyBits / 8));
	}
	
	@Override
	public void generateIv() throws CryptoException2 {
		// 64 IV bits gives 8 random bytes.
		setIv(CryptoUtils3.randomBytes(this.ivBits / 8));
	}
	
	/**
	 * <p>Creates a block cipher mode-of-operation object that will encrypt the subject to the initial vector with
	 * the current settings of the class.</p>
	 * @param key byte array containing the raw bytes of the encryption key.
	 * @param iv byte array containing the raw bytes of the initialization bytes.  
	 * @return BlockTransform4 that is ready to transform blocks of data for a stream.
	 */
	@Override
	public BlockTransform4 newEncryptor(byte[] key, byte[] iv) throws CryptoException2 {
		// Mode and padding are read on each call, so later changes affect only new transforms.
		return new CipherAdapter(key, iv, this.mode, this.padding);
	}

	/**
	 * <p>Creates a block cipher mode-of-operation object that will decrypt the subject to the initial vector with
	 * the current settings of the class.</p>
	 * @param key byte array containing the raw bytes of the encryption key.
	 * @param iv byte array containing the raw bytes of the initialization bytes.
	 * @return BlockTransform4 that is ready to transform blocks of data for a stream.
	 */
	@Override
	public BlockTransform4 newDecryptor(byte[] key, byte[] iv) throws CryptoException2 {
		return new DecryptingCipherAdapter(key, iv, this.mode, this.padding);
	}
}
