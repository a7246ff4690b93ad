package GardeZa;

/**
 * ChaCha20: a 256-bit key and a 96-bit nonce as the IV, with the block counter starting at the
 * initial counter; encryption and decryption are the same keystream XOR.
 */
public class ChaCha20Cipher extends BlockCipher2
{
	private long initialCounter = 0;

	public ChaCha20Cipher()
	{
		keySizeRanges = new KeySizeRange[] { new KeySizeRange(256, 256, 0) };
		ivSizeRanges = new KeySizeRange[] { new KeySizeRange(512, 512, 0) };
		blockSize = 512;
		ivLength = 96;
		keyBits = 256;
		mode = 1;
		padding = 1;
	}

	public void setInitialCounter(long counter)
	{
		initialCounter = counter;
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
		return new ChaChaEngine(key, iv, mode, padding, initialCounter);
	}

	@Override
	public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3
	{
		return new ChaChaEngine(key, iv, mode, padding, initialCounter);
	}
}
