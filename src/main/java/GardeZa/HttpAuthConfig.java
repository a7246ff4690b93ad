/*
 * Configures a block cipher with 64-bit blocks and IVs, and keys of 40 to 128 bits in 8-bit steps
 * with 128 as the default. It passes the key, IV, mode and padding to one stream type for
 * encryption and to another for decryption.
 */
package GardeZa;

/**
 * Cipher configuration with 64-bit blocks and 40 to 128-bit keys.
 */
public class HttpAuthConfig extends BlockCipher2
{
	protected static final int BLOCK_LENGTH = 16;

	/**
	 * Default constructor.
	 */
	public HttpAuthConfig()
	{
		keySizeRanges = new KeySizeRange[] {new KeySizeRange(40, 128, 8)};
		ivSizeRanges = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
		blockSize = 64;
		ivLength = 64;
		keyBits = 128;
		mode = 1;
		padding = 1;
	}

	@Override
	public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException6
	{
		int mode = this.mode;
		int padType = padding;
		return new CipherBlockStream3(key, iv, mode, padType);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException6
	{
		int mode = this.mode;
		int padType = padding;
		return new CipherStream(key, iv, mode, padType);
	}

	@Override
	public void generateKey() throws CryptoException6
	{
		// Bits become bytes here, so the default 128-bit key is 16 random bytes, and the IV below
		// is 8.
		setKey(CipherUtil.randomBytes(keyBits / 8));
	}

	@Override
	public void generateIv() throws CryptoException3
	{
		setIv(CipherUtil.randomBytes(ivLength / 8));
	}

	@Override
	public void setKey(byte[] key) throws CryptoException6
	{
		super.setKey(key);
	}
}
