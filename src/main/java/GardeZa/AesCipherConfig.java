package GardeZa;

/**
 * Key and block sizes are 8 to 2048 bits in steps of 8; the defaults are a 128-bit key and 64-bit
 * block and IV.
 */
public class AesCipherConfig extends BlockCipher2
{
	public AesCipherConfig() 
	{
		super();
		
		this.keySizeRanges = new DsaParamCache[1];
		this.keySizeRanges[0] = new DsaParamCache(8, 2048, 8); 
		 
		this.ivSizeRanges = new DsaParamCache[1];
		this.ivSizeRanges[0] = new DsaParamCache(8, 2048, 8); 
		
		this.blockSize = 64;
		this.ivLength = 64;
		this.keyBits = 128;
		this.mode = 1;
		this.padding = 1;
	}

	@Override
	public void generateKey() throws ValidationException
	{
		// Key length in bytes follows keyBits, e.g. 128 / 8 = 16 bytes.
		byte[] b = CipherUtil.randomBytes(this.keyBits / 8);
		setKey(b);
	}

	@Override
	public void generateIv() throws CryptoException3
	{
		// IV length follows ivLength, e.g. 64 / 8 = 8 bytes.
		byte[] b = CipherUtil.randomBytes(this.ivLength / 8);
		setIv(b);
	}

	@Override
	public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws ValidationException 
	{
		// The RC4 keystream is its own inverse: encryption and decryption use the same transform
		// with the same key, IV, mode and padding.
		return new KeyedTask(key, iv, this.mode, this.padding);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws ValidationException 
	{
		return new KeyedTask(key, iv, this.mode, this.padding);		
	}
}
