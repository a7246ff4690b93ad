package GardeZa;

public class BlockCipherConfig64 extends BaseCipherConfig64
{
	public BlockCipherConfig64()
	{
		// Allowed key sizes run from 1 to 448 bits in steps of 1; the block size is fixed at 64
		// bits.
		legalKeySizes = new CipherKeySpec[] { new CipherKeySpec(1, 448, 1) };
		legalBlockSizes = new CipherKeySpec[] { new CipherKeySpec(64, 64, 0) };

		blockSize = 64;
		ivSize = 64;

		keySize = 128;// default key length

		mode = 1;
		padding = 1;
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] salt)
	throws CryptoException3
	{
		return new ExpressionException(key, salt, mode, padding);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] salt)
	throws CryptoException3
	{
		return new TableBlockCipher(key, salt, mode, padding);
	}

	@Override
	public void initEncryptionKey()
	throws CryptoException3
	{
		// Sizes are held in bits, so the default of 128 gives 16 random bytes.
		setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	@Override
	public void initDecryptionKey()
	throws CryptoException3
	{
		// The decryption setup creates a random IV of ivSize / 8 = 8 bytes.
		setIv(CryptoFactory.randomBytes(ivSize / 8));
	}
	
	@Override
	public void setKey(byte[] key)
		throws CryptoException3
	{
		super.setKey(key);
	}
}
