package GardeZa;

/**
 * Key and block sizes are 8 to 2048 bits in steps of 8; the defaults are a 128-bit key and 64-bit
 * block and IV.
 */
public class AesCipherConfig extends BaseCipherConfig
{
	public AesCipherConfig() 
	{
		super();
		
		this.keySizes = new DsaParamCache[1];
		this.keySizes[0] = new DsaParamCache(8, 2048, 8); 
		 
		this.blockSizes = new DsaParamCache[1];
		this.blockSizes[0] = new DsaParamCache(8, 2048, 8); 
		
		this.blockBits = 64;
		this.ivBits = 64;
		this.keyBits = 128;
		this.feedbackSize = 1;
		this.mode = 1;
	}

	@Override
	public void generateKey() throws ValidationException
	{
		// Key length in bytes follows keyBits, e.g. 128 / 8 = 16 bytes.
		byte[] b = CipherUtil.randomBytes(this.keyBits / 8);
		setKey(b);
	}

	@Override
	public void generateIV() throws ValidationException
	{
		// IV length follows ivBits, e.g. 64 / 8 = 8 bytes.
		byte[] b = CipherUtil.randomBytes(this.ivBits / 8);
		setIV(b);
	}

	@Override
	public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws ValidationException 
	{
		// Encryption and decryption use different transform classes with the same key, IV,
		// feedback size and mode.
		return new KeyedTask(key, iv, this.feedbackSize, this.mode);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws ValidationException 
	{
		return new CipherBlockStream(key, iv, this.feedbackSize, this.mode);		
	}
}
