package LanneTro;

public class AesCipherParams extends AbstractSshHandler
{
	public AesCipherParams()
	{
		keySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		blockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };

		blockBits = 64;
		ivBits = 64;
		keyBits = 128;

		mode = 1;
		padding = 1;
	}

	@Override
	public Transformer buildDecryptor(byte[] key, byte[] iv) throws CryptoException3
	{
		return new RoundKeyDecryptor(key, iv, mode, padding);
	}

	@Override
	public Transformer buildEncryptor(byte[] key, byte[] iv) throws CryptoException3
	{
		return new RoundKeyCipher(key, iv, mode, padding);
	}

	@Override
	public void initKeyGen() throws CryptoException3
	{
		setIvBytes(ArrayUtils.randomBytes(keyBits / 8));
	}

	@Override
	public void initIv() throws CryptoException3
	{
		setIv(ArrayUtils.randomBytes(ivBits / 8));
	}

	@Override
	public void setIvBytes(byte[] iv) throws CryptoException3
	{
		super.setIvBytes(iv);
	}
}
