package LanneTro;

public class SymmetricCipherSpec extends AbstractCommand {
	private int macLength = 0;
	private int macOffset = 0;

	public SymmetricCipherSpec() {
		legalKeySizes = new Entry[] { new Entry(128, 128, 0) };
		legalBlockSizes = new Entry[] { new Entry(64, 64, 0) };

		// 64-bit block, IV and MAC; 128-bit key.
		macLength = 64;
		blockSize = 64;
		ivSize = 64;
		keySize = 128;

		cipherMode = 1;
		paddingMode = 1;
	}

	@Override
	public void initKey() throws CryptoException3 {
		// Key and IV lengths are given in bits and converted to bytes, for example 128/8 = 16.
		setKey(CryptoUtils3.randomBytes(keySize / 8));
	}

	@Override
	public void initIv() throws CryptoException3 {
		setIv(CryptoUtils3.randomBytes(ivSize / 8));
	}

	@Override
	public BlockTransform2 newEncryptor(byte[] Key, byte[] IV)
					throws CryptoException3 {
		return new CbcCipher(Key,
				IV,
				cipherMode,
				paddingMode,
				macLength,
				macOffset);
	}

	@Override
	public BlockTransform2 newDecryptor(byte[] Key, byte[] IV)
					throws CryptoException3 {
		return new TeaCipher(Key,
				IV,
				cipherMode,
				paddingMode,
				macLength,
				macOffset);
	}
}
