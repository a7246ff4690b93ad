package GardeZa;

/**
 * TEA: a 128-bit key with 64-bit blocks and IV, 32 rounds unless set; the key loading and the one-way block
 * step of the TEA stream filters hand on to TeaCipher2.
 */
public class CipherEngine3 extends BlockCipher2
{
	public CipherEngine3()
	{
		keySizeRanges = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		ivSizeRanges = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
		blockSize = 64;
		ivLength = 64;
		keyBits = 128;
		mode = 1;
		padding = 1;
	}

	@Override
	public void generateKey() throws CryptoException3
	{
		setKey(CryptoFactory.randomBytes(keyBits / 8));
	}

	@Override
	public void generateIv() throws CryptoException3
	{
		setIv(CryptoFactory.randomBytes(ivLength / 8));
	}

	@Override
	public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException3
	{
		return new XteaCipherMode(key, iv, mode, padding, rounds);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3
	{
		return new KeyedBlockCipherForward(key, iv, mode, padding, rounds);
	}

	static void loadKey(byte[] key, int[] words)
	{
		TeaCipher2.loadKey(key, words);
	}

	/** Encrypts one 8-byte block in place. */
	static void cryptBlock(byte[] block, int[] key, int rounds)
	{
		TeaCipher2.encryptBlock(block, key, rounds);
	}

	// Rounds are handed to every encryptor and decryptor made after they are set; 32 by default.
	private int rounds = 32;

	public void setRounds(int rounds)
	{
		this.rounds = rounds;
	}
}
