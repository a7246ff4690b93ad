package LanneTro;

public class SymmetricCipherSpec extends AbstractCommand {
	private int macLength = 0;
	private int macOffset = 0;

	public SymmetricCipherSpec() {
		keySizes = new KeyBlock[] { new KeyBlock(128, 128, 0) };
		blockSizes = new KeyBlock[] { new KeyBlock(64, 64, 0) };

		// 64-bit block, IV and MAC; 128-bit key.
		macLength = 64;
		blockSize = 64;
		ivSize = 64;
		keySize = 128;

		cipherMode = 1;
		paddingMode = 1;
	}

	@Override
	public void generateKey() throws CryptoException3 {
		// Key and IV lengths are given in bits and converted to bytes, for example 128/8 = 16.
		setKey(RandomBytes.next(keySize / 8));
	}

	@Override
	public void generateIV() throws CryptoException3 {
		setIV(RandomBytes.next(ivSize / 8));
	}

	@Override
	public BlockTransform2 createEncryptor(byte[] Key, byte[] IV)
					throws CryptoException3 {
		return new BlockEncryptor(Key,
				IV,
				cipherMode,
				paddingMode,
				macLength,
				macOffset);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] Key, byte[] IV)
					throws CryptoException3 {
		return new TeaCipher(Key,
				IV,
				cipherMode,
				paddingMode,
				macLength,
				macOffset);
	}
}
