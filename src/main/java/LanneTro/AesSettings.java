package LanneTro;

/**
 * Specifies the default Advanced Encryption Standard (AES) parameter values.
 * <p>By default, the Block Size, Initialization Vector Size, and Key Size are set to 128, 128, and 256, respectively.
 */
public class AesSettings extends AbstractSession {
	
    /**
     * Initializes a new instance of the AesSettings class.
     */
    public AesSettings() {
    	// Key and block sizes range over 128, 192 and 256, in steps of 64.
    	keySizeRanges = new Entry[] { new Entry(128, 256, 64) };
    	blockSizeRanges = new Entry[] { new Entry(128, 256, 64) };
        blockSize = 128;
        ivSize = 128;
        keySize = 256;
        // Mode and padding codes are passed unchanged to the cipher engines created below.
        mode = 1;
        padding = 1;
    }

	@Override
	public void generateKey() throws ProcessingException {
		// The size is in bits, so dividing by 8 gives bytes; for example, 256 bits gives 32 random
		// bytes.
		setKey(CryptoUtils.generateRandomBytes(keySize / 8));
	}

    /**
     * Generates a new random AES initialization vector value.
     */
    @Override
    public void generateIv() throws ProcessingException {
        setIv(CryptoUtils.generateRandomBytes(ivSize / 8));
    }

    /**
     * Creates a block cipher for the given key and IV using the configured mode and padding.
     */
	@Override
	public BlockTransform newEncryptor(byte[] keyBuffer, byte[] IVBuffer)
			throws ProcessingException {
		// The block size is passed in bytes; the default of 128 bits gives 16.
		return new KeyedCipherStream(keyBuffer, IVBuffer, mode, padding, blockSize / 8);
	}
	
    /**
     * Creates a block cipher for the given key and IV using the configured mode and padding.
     */
	@Override
	public BlockTransform newDecryptor(byte[] keyBuffer, byte[] IVBuffer)
			throws ProcessingException {
		// Uses the same mode, padding and block size as the encryptor, so both sides must share
		// these settings.
		return new KeyedStreamEngine(keyBuffer, IVBuffer, mode, padding, blockSize / 8);
	}
}
