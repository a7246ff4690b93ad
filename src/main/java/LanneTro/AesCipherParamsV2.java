/*
 * Sets the legal key size (128), legal block size (64), the size fields, cipher mode 1 and padding
 * mode 1. It creates the encrypting and decrypting BlockTransform2 objects with the same key, IV,
 * cipherMode and paddingMode.
 */
package LanneTro;

public class AesCipherParamsV2 extends AbstractCommand
{
	public AesCipherParamsV2()
	{
		legalKeySizes = new Entry[] { new Entry(128, 128, 0) };
		legalBlockSizes = new Entry[] { new Entry(64, 64, 0) };

		keySize = 64;
		blockSize = 64;
		ivSize = 128;

		cipherMode = 1;
		paddingMode = 1;
	}

	@Override
	public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
		return new IdeaCipher3(key, iv, cipherMode, paddingMode);
	}

	@Override
	public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
		return new IdeaCipher4(key, iv, cipherMode, paddingMode);
	}

	@Override
	public void initKey() throws CryptoException3
	{
		setKey(CryptoUtils3.randomBytes(ivSize / 8));
	}

	@Override
	public void initIv() throws CryptoException3
	{
		// blockSize / 8 gives 8 random bytes for the IV.
		setIv(CryptoUtils3.randomBytes(blockSize / 8));
	}

	@Override
	public void setKey(byte[] key) throws CryptoException3
	{
		super.setKey(key);
	}
}
