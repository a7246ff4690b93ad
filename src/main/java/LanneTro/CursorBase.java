package LanneTro;

/**
 * Base of the public key algorithms: the key size in bits and the key sizes the algorithm allows.
 */
public abstract class CursorBase extends AsymmetricAlgorithm
{
	public int getIndex()
	{
		return getKeySize();
	}

	/**
	 * Sets the key size; a size outside the legal sizes is refused by the size check.
	 */
	public void setIndex(int value) throws CryptoException2
	{
		setKeySize(value);
	}
}
