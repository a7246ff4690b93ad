package LanneTro;

/**
 * An implementation of this class embodies a block cipher algorithm with a 64-bit block.
 */
public class BlockCipherProvider extends AbstractCipherSpec
{
	public BlockCipherProvider()
	{
		// Keys range from 8 to 128 bits in steps of 8; the block size is fixed at 64 bits.
		validKeySizes = new Entry[]
		{
			new Entry(  8, 128, 8 ),
		};
		keyParams = new Entry[]
		{
			new Entry( 64, 64, 0 ),
		};

		blockSize = 64;
		ivSize = 64;
		keySize = 64;
		macSize = 1;
		paddingSize = 1;
	}


	/**
	 * Called after the properties have been set, but before generating the key.
	 */
	@Override
	public void initKeyGen() throws CryptoException3
	{
		// Sizes are in bits, so 64 gives an 8-byte key.
		setIvBytes(ArrayUtils.randomBytes(keySize / 8));
	}


	/**
	 * Called after the properties have been set, but before generating the IV.
	 */
	@Override
	public void initIv() throws CryptoException3
	{
		// A 64-bit IV gives 8 bytes.
		setKeyBytes(ArrayUtils.randomBytes(ivSize / 8));
	}


	/**
	 * Creates the crypt object used to decrypt the incoming data stream.
	 *
	 * @param key key for decryption.
	 * @param iv initialization vector.
	 *
	 * @return new block cipher decryptor.
	 */
	@Override
	public Transformer buildDecryptor(byte[] key, byte[] iv) throws CryptoException3
	{
		// Uses the mode and padding fields in effect at call time.
		return new KeyedWordBlock(key, iv, macSize, paddingSize);
	}


	/**
	 * Creates the crypt object used to encrypt the outgoing data stream.
	 *
	 * @param key key for encryption.
	 * @param iv initialization vector.
	 *
	 * @return new block cipher encryptor.
	 */
	@Override
	public Transformer buildEncryptor(byte[] key, byte[] iv) throws CryptoException3
	{
		return new KeyedCipher(key, iv, macSize, paddingSize);
	}
}
