/*
 * Sets up the shared symmetric-algorithm state for a cipher with a 64-bit block and a 64-bit IV,
 * using a 64-bit key by default. Key and IV bytes then go to a KeyScheduleCipher for encryption
 * and to a Block64Decryptor for decryption. generateKey and generateIV fill the key and IV with
 * random bytes sized from keySize and ivSize.
 */
package GardeZa;

public class Block64CipherEngine extends SymmetricAlgorithm {
	public Block64CipherEngine() {
		// specify possible key sizes
		super.legalKeySizes = new KeySpec2[]{new KeySpec2(8,
				128, 8)};
		// specify possible iv sizes
		// block size = 64.
		super.legalBlockSizes = new KeySpec2[]{new KeySpec2(64,
				64, 0)};

		super.blockSize = 64;
		super.ivSize = 64;
		super.keySize = 64;

		super.cipherMode = 1;
		super.paddingMode = 1;
	}

	@Override
	public void generateKey() throws CryptoException {
		// generate and set a key.
		byte[] key = BinaryCodec
				.randomBytes(keySize / 8);
		// With the default keySize of 64, this draws 64 / 8 = 8 random bytes before storing them
		// as the key.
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
		return new KeyScheduleCipher(bytKey,
				bytIV, cipherMode, paddingMode);
	}

	@Override
	public ByteHolder createDecryptor(byte[] bytKey,
			byte[] bytIV) throws CryptoException {

		return new Block64Decryptor(bytKey, bytIV, cipherMode, paddingMode);
	}

}
