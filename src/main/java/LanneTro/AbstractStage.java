package LanneTro;

/**
 * Base of the commands and key pair specs that the crypto providers create.
 */
public abstract class AbstractStage extends SymmetricAlgorithm {
	/**
	 * Sizes in bits; key and block sizes, their legal ranges, the key and the IV are those of
	 * SymmetricAlgorithm. A null key or IV means "not set"; createEncryptor generates it on first use.
	 */
	protected int feedbackSize;
	protected Entry[] legalIvSizes;

	public byte[] getKey()
	{
		return key;
	}

	public void setKey(byte[] value) throws CryptoException3
	{
		keySize = value.length * 8;
		// The array is cloned so later changes by the caller do not affect the stored key.
		key = value.clone();
	}

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] value)
	{
		iv = value.clone();
	}

	/**
	 * Provides an encryptor, generating the initial vector and the key first if they are not set.
	 */
	public BlockTransform2 createEncryptor() throws CryptoException3
	{
		// Existing values are kept, so repeated calls reuse the same IV and key.
		if (iv == null)
			initIv();

		if (key == null)
			initKey();

		return newEncryptor(key, iv);
	}

	/**
	 * Provides a decryptor for the current key and initial vector.
	 */
	public BlockTransform2 createDecryptor() throws CryptoException3
	{
		// Nothing is generated here; with no prior setKey or setIv the subclass receives null.
		return newDecryptor(key, iv);
	}

	/**
	 * Generates a new common secret key.
	 */
	public abstract void initKey() throws CryptoException3;

	/**
	 * Generates a new initial vector.
	 */
	public abstract void initIv() throws CryptoException3;

	/**
	 * Returns a new transform for encryption based on the provided key and initial vector.
	 */
	public abstract BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3;

	/**
	 * Returns a new transform for decryption based on the provided key and initial vector.
	 */
	public abstract BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3;

	public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException3 { return newEncryptor(key, iv); }

	public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3 { return newDecryptor(key, iv); }

	public BlockTransform2 getEncryptor() throws CryptoException2 { return createEncryptor(); }

	public BlockTransform2 getDecryptor() throws CryptoException2 { return createDecryptor(); }

	public void initKeyGen() throws CryptoException3 { initKey(); }
}
