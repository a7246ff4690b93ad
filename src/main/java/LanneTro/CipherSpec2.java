/*
 * Describes a cipher with a fixed 128-bit key and a 64-bit block, and creates a random key and IV
 * of matching length. It passes key, IV and the current cipher and padding modes to separate
 * encryptor and decryptor classes.
 */
package LanneTro;

public class CipherSpec2
	extends AbstractCommand
{
	public CipherSpec2()
	{
		legalKeySizes = new Entry[1];
		legalKeySizes[0] = new Entry(128,128,0);
		legalBlockSizes = new Entry[1];
		legalBlockSizes[0] =new Entry( 64, 2147483615, 32);
		feedbackSize = 64;
		blockSize = 64;
		keySize = 128;
		cipherMode = 1;
		paddingMode = 1;
	}

	@Override
	public void initKey()
		throws CryptoException3
	{
		// keySize is in bits, so 128 / 8 gives a 16-byte key; the IV below likewise gets 64 / 8 =
		// 8 bytes.
		setKey(CryptoUtils3.randomBytes(keySize / 8));
	}

	@Override
	public void initIv()
		throws CryptoException3
	{
		setIv(CryptoUtils3.randomBytes(blockSize / 8));
	}

	@Override
	public BlockTransform2 newEncryptor(byte [] k, byte [] iv)
		throws CryptoException3
	{
		return new XteaCipher3(k, iv, cipherMode, paddingMode);
	}

	@Override
	public BlockTransform2 newDecryptor(byte [] k, byte [] iv)
		throws CryptoException3
	{
		return new BlockCipherEngine(k, iv, cipherMode, paddingMode);
	}

}
