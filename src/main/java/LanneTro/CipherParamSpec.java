/*
 * Supplies default parameters for a block cipher: a 64-bit block and IV, a 128-bit key, allowed
 * key and IV sizes given as Entry(8, 2048, 8), random key and IV creation, and factories for the
 * decrypting and encrypting transforms.
 */
package LanneTro;

// defines parameter specs for a cipher algorithm 

public class CipherParamSpec extends AbstractStage {

	public CipherParamSpec() {

		legalKeySizes = new Entry[] { new Entry(8, 2048, 8) };

		legalIvSizes = new Entry[] { new Entry(8, 2048, 8) };

		blockSize = 64;

		ivSize = 64;

		keySize = 128;

		cipherMode = 1;
		paddingMode = 1;
	}

	@Override
	public void initKey() throws CryptoException3 {
		// keySize / 8 random bytes, 16 for the default 128 bits; initIv likewise yields 8.
		setKey(
				CryptoUtils3.randomBytes(keySize / 8));
	}

	@Override
	public void initIv() throws CryptoException3 {

		setIv(
				CryptoUtils3.randomBytes(ivSize / 8));
	}

	@Override
	public BlockTransform2 newDecryptor(byte[] key, byte[] iv)
			throws CryptoException3 {
		return new DesCipher(key, iv, cipherMode, paddingMode);
	}

	@Override
	public BlockTransform2 newEncryptor(byte[] key, byte[] iv)
			throws CryptoException3 {
		return new CbcCipherOperation(key, iv, cipherMode, paddingMode);
	}

}
