package GardeZa;

/**
 * Cipher configuration with 128-bit blocks and a 256-bit default key.
 */
public class Aes256Config extends BaseCipherConfig
{
	public Aes256Config()
	{
		// Keys may be 128 to 256 bits in steps of 8; blocks are fixed at 128 bits.
		legalKeySizes = new DsaParamCache[] { new DsaParamCache(128, 256, 8) };
		legalBlockSizes = new DsaParamCache[] { new DsaParamCache(128, 128, 0) };

		blockSize = 128;
		ivSize = 128;

		// use 256 bit key by default
		keySize = 256;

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
	public void initEncryptionKey()
	throws ValidationException
	{
		// keySize is in bits: 256 / 8 gives 32 random key bytes.
		setKey(CipherUtil.randomBytes(keySize/8));
	}

	@Override
	public void initDecryptionKey()
	throws ValidationException
	{
		// The decryption setup creates a random IV of ivSize / 8 = 16 bytes.
		setIv(CipherUtil.randomBytes(ivSize/8));
	}

	@Override
	public void setKey(byte[] key)
		throws ValidationException
	{
		super.setKey(key);
	}

}
