package LanneTro;

public class AesCipherParamsV2 extends AbstractCommand
{
	public AesCipherParamsV2()
	{
		specs = new KeyBlock[] { new KeyBlock(128, 128, 0) };
		specs2 = new KeyBlock[] { new KeyBlock(64, 64, 0) };

		keySize = 64;
		blockSize = 64;
		ivSize = 128;

		mode = 1;
		padding = 1;
	}

	@Override
	public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
		return new IdeaCipher3(key, iv, mode, padding);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
		return new IdeaCipher4(key, iv, mode, padding);
	}

	@Override
	public void generateKey() throws CryptoException3
	{
		setKey(CryptoUtil.randomBytes(ivSize / 8));
	}

	@Override
	public void generateIv() throws CryptoException3
	{
		setIv(CryptoUtil.randomBytes(blockSize / 8));
	}

	@Override
	public void setKey(byte[] key) throws CryptoException3
	{
		super.setKey(key);
	}
}
