package GardeZa;

/**
 * Cipher configuration with 128-bit blocks and a 256-bit default key.
 */
public class Aes256Config extends BlockCipher2
{
	public Aes256Config()
	{
		// Keys may be 128 to 256 bits in steps of 8; blocks are fixed at 128 bits.
		keySizeRanges = new DsaParamCache[] { new DsaParamCache(128, 256, 8) };
		ivSizeRanges = new DsaParamCache[] { new DsaParamCache(128, 128, 0) };

		blockSize = 128;
		ivLength = 128;

		// use 256 bit key by default
		keyBits = 256;

		mode = 1;
		padding = 1;
	}

	@Override
	public BlockTransform2 createEncryptor(byte[] key, byte[] salt)
	throws ValidationException
	{
		return new SubkeyBlockCipher(key, salt, mode, padding);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] salt)
	throws ValidationException
	{
		return new BlockModeCipherD(key, salt, mode, padding);
	}

	@Override
	public void generateKey()
	throws ValidationException
	{
		// keySize is in bits: 256 / 8 gives 32 random key bytes.
		setKey(CipherUtil.randomBytes(keyBits/8));
	}

	@Override
	public void generateIv()
	throws CryptoException3
	{
		// The decryption setup creates a random IV of ivLength / 8 = 16 bytes.
		setIv(CipherUtil.randomBytes(ivLength/8));
	}

	@Override
	public void setKey(byte[] key)
	{
		super.setKey(key);
	}

}
