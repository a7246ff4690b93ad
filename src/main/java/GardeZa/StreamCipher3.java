package GardeZa;

/**
 * RC4 (arcfour): keys of 40 to 2048 bits, a 128-bit key by default; the stream filter works on
 * 8-byte blocks with a 64-bit IV.
 */
public class StreamCipher3 extends BlockCipher2
{
	public StreamCipher3()
	{
		keySizeRanges = new KeySizeRange[] { new KeySizeRange(40, 2048, 8) };
		ivSizeRanges = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
		blockSize = 64;
		ivLength = 64;
		keyBits = 128;
		mode = 1;
		padding = 1;
	}

	@Override
	public void generateKey() throws CryptoException3
	{
		setKey(CryptoFactory.randomBytes(keyBits / 8));
	}

	@Override
	public void generateIv() throws CryptoException3
	{
		setIv(CryptoFactory.randomBytes(ivLength / 8));
	}

	@Override
	public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException3
	{
		return new LmStreamCipher(key, iv, mode, padding);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3
	{
		return new LmStreamCipher(key, iv, mode, padding);
	}
}
