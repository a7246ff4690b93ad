package GardeZa;

/**
 * AES configuration. Keys of 128 to 256 bits in 64-bit steps, a fixed 128-bit block, and 256-bit
 * keys by default.
 */
public class Aes256Engine extends SymmetricAlgorithm {
	public Aes256Engine() {
		// specify possible key sizes for AES 256
		super.legalKeySizes = new KeySpec2[]{new KeySpec2(128,
				256, 64)};
		// specify possible iv sizes for AES 256 block size = 128.
		super.legalBlockSizes = new KeySpec2[]{new KeySpec2(128,
				128, 0)};

		super.blockSize = 128;
		super.ivSize = 128;
		super.keySize = 256;

		super.cipherMode = 1;
		super.paddingMode = 1;
	}

	@Override
	public void generateKey() throws CryptoException {
		// generate and set a key.
		byte[] key = BinaryCodec
				.randomBytes(keySize / 8);
		super.setKey(key);
	}

	@Override
	public void generateIV() throws CryptoException {
		// create a random iv
		byte[] master = BinaryCodec
				.randomBytes(ivSize / 8);
		super.setIV(master);
	}

	@Override
	public ByteHolder createEncryptor(byte[] bytKey,
			byte[] bytIV) throws CryptoException {
		return new RoundKeyCipher(bytKey, bytIV,
				cipherMode, paddingMode);
	}

	@Override
	public ByteHolder createDecryptor(byte[] bytKey,
			byte[] bytIV) throws CryptoException {

		return new DnsClient(bytKey, bytIV, cipherMode,
				paddingMode);
	}

}
