package LanneTro;

/**
 * An implementation of this class embodies a block cipher algorithm with a 64-bit block.
 */
public class BlockCipherProvider extends AbstractSshHandler
{
	public BlockCipherProvider()
	{
		// Keys range from 8 to 128 bits in steps of 8; the block size is fixed at 64 bits.
		keySizes = new KeySizeRange[]
		{
			new KeySizeRange(  8, 128, 8 ),
		};
		blockSizes = new KeySizeRange[]
		{
			new KeySizeRange( 64, 64, 0 ),
		};

		blockSize = 64;
		ivSize = 64;
		keySize = 64;
		mode = 1;
		padding = 1;
	}


	/**
	 * Called after the properties have been set, but before generating the key.
	 */
	@Override
	public void initKeyGen() throws CryptoException3
	{
		// Sizes are in bits, so 64 gives an 8-byte key.
		setKeyBytes(ArrayUtils.createBytes(keySize / 8));
	}


	/**
	 * Called after the properties have been set, but before generating the IV.
	 */
	@Override
	public void initIv() throws CryptoException3
	{
		// A 64-bit IV gives 8 bytes.
		setIvBytes(ArrayUtils.createBytes(ivSize / 8));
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
		return new KeyedDecipher(key, iv, mode, padding);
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
		return new KeyedCipher(key, iv, mode, padding);
	}
}
