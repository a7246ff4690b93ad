package LanneTro;

/**
 * Base of the public key algorithms: the key size in bits and the key sizes the algorithm allows.
 */
public abstract class CursorBase
{
	protected int keySize;
	protected Entry[] legalKeySizes;

	public int getIndex()
	{
		return keySize;
	}

	/**
	 * Sets the key size; a size outside the legal sizes is refused by the size check.
	 */
	public void setIndex(int value) throws CryptoException2
	{
		if (!CryptoUtils3.isValidSize(legalKeySizes, value))
			CryptoUtils3.checkKeySizes(legalKeySizes);
		keySize = value;
	}
}
