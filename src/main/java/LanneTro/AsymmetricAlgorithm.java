package LanneTro;

/**
 * Base of the public key algorithms: the key size in bits and the sizes the algorithm allows.
 */
public abstract class AsymmetricAlgorithm
{
	protected int keySizeValue;
	protected Entry[] legalKeySizes = new Entry[0];

	public int getKeySize()
	{
		return keySizeValue;
	}

	/** Sets the key size; a size the algorithm does not allow is refused and the old one kept. */
	public void setKeySize(int value) throws CryptographicException
	{
		if (!CryptoHelper.isLegalKeySize(legalKeySizes, value))
			CryptoHelper.rejectKeySize(legalKeySizes);
		keySizeValue = value;
	}
}
