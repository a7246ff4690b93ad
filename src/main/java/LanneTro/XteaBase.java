package LanneTro;

/**
 * XXTEA (corrected block TEA) settings: a 128-bit key and a block of 64 bits or more in steps
 * of 32 bits; the IV is one 64-bit block.
 */
public class XteaBase extends AbstractSession
{

	public XteaBase()
	{
		// The key size is fixed at 128 bits.
		keySizeRanges = new Entry[] { new Entry(128, 128, 0) };
		blockSizeRanges = new Entry[] { new Entry(64, Integer.MAX_VALUE - 32, 32) };

		blockSize = 64;
		ivSize = 64;
		keySize = 128;
		mode = 1;
		padding = 1;
	}

	@Override
	public void generateKey() throws ProcessingException
	{
		setKey(CryptoUtils.generateRandomBytes(keySize / 8));
	}

	@Override
	public void generateIv() throws ProcessingException
	{
		setIv(CryptoUtils.generateRandomBytes(ivSize / 8));
	}

	@Override
	public BlockTransform newEncryptor(byte[] key, byte[] iv) throws ProcessingException
	{
		return new XxteaEncryptor(key, iv, mode, padding);
	}

	@Override
	public BlockTransform newDecryptor(byte[] key, byte[] iv) throws ProcessingException
	{
		return new CipherStream4(key, iv, mode, padding);
	}

}
