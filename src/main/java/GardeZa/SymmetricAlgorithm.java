package GardeZa;

/**
 * Base of the symmetric cipher configurations: holds the key, IV, key and block sizes (in bits),
 * cipher mode and padding, and lets each algorithm build its encrypting and decrypting
 * transforms.
 */
public abstract class SymmetricAlgorithm
{
	protected KeySpec2[] legalKeySizes;
	protected KeySpec2[] legalBlockSizes;
	protected int blockSize;
	protected int ivSize;
	protected int keySize;
	protected int cipherMode = 1;
	protected int paddingMode = 1;
	protected byte[] key;
	protected byte[] iv;

	public abstract void generateKey() throws CryptoException;

	public abstract void generateIV() throws CryptoException;

	public abstract ByteHolder createEncryptor(byte[] key, byte[] iv) throws CryptoException;

	public abstract ByteHolder createDecryptor(byte[] key, byte[] iv) throws CryptoException;

	/**
	 * The key's length sets the key size; a length outside the legal key sizes is refused.
	 */
	public void setKey(byte[] key) throws CryptoException
	{
		int bits = key.length * 8;
		boolean legal = false;
		for (int i = 0; legalKeySizes != null && i < legalKeySizes.length; i++)
		{
			KeySpec2 range = legalKeySizes[i];
			if (bits >= range.getMinSize() && bits <= range.getMaxSize()
					&& (range.getSkipSize() == 0 ? bits == range.getMinSize() : (bits - range.getMinSize()) % range.getSkipSize() == 0))
				legal = true;
		}
		if (!legal)
			throw new CryptoException("Specified key is not a valid size for this algorithm.");
		this.keySize = bits;
		this.key = key.clone();
	}

	public void setIV(byte[] iv) throws CryptoException
	{
		this.iv = iv.clone();
	}
}
