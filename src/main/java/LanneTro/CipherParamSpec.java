package LanneTro;

// defines parameter specs for a cipher algorithm 

public class CipherParamSpec extends KeyParamsBase {

	public CipherParamSpec() {

		// Key and IV may be 8 to 2048 bits in 8-bit steps; the defaults are a 64-bit block and IV
		// with a 128-bit key.
		keySizeRanges = new KeySizeRange2[] { new KeySizeRange2(8, 2048, 8) };

		ivSizeRanges = new KeySizeRange2[] { new KeySizeRange2(8, 2048, 8) };

		blockSize = 64;

		ivSize = 64;

		keySize = 128;

		cipherMode = 1;
		paddingMode = 1;
	}

	@Override
	public void generateKey() throws CryptoException2 {
		// The bit size is turned into bytes, so 128 bits gives 16 random bytes.
		setKey(
				CryptoUtils3.randomBytes(keySize / 8));
	}

	@Override
	public void generateIv() throws CryptoException2 {

		setIv(
				CryptoUtils3.randomBytes(ivSize / 8));
	}

	@Override
	public BlockTransform4 createDecryptor(byte[] key, byte[] iv)
			throws CryptoException2 {
		return new DesCipher(key, iv, cipherMode, paddingMode);
	}

	@Override
	public BlockTransform4 createEncryptor(byte[] key, byte[] iv)
			throws CryptoException2 {
		return new CbcCipherOperation(key, iv, cipherMode, paddingMode);
	}

}
