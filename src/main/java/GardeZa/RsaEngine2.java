package GardeZa;

/**
 * Base class for RSA implementations.
 */

public abstract class RsaEngine2 extends AsymmetricAlgorithm {
	/**
	 * Create the default RSA implementation.
	 * 
	 * @return the RSA implementation
	 */
	public static AsymmetricAlgorithm createDefault() throws ValidationException {
		return RsaEngine2.createByName("RSA");
	}

	/**
	 * Create the named implementation; only "RSA" is supported.
	 * 
	 * @param algorithm
	 * @return the RSA implementation
	 */
	public static AsymmetricAlgorithm createByName(String algorithm) throws ValidationException {
		// The match is case-sensitive; any other name throws ValidationException.
		if (algorithm.equals("RSA"))
			return new RsaEngine();

		throw new ValidationException("RSA implementation " + algorithm + " is not supported.");
	}

	/**
	 * Encrypt the provided data.
	 * 
	 * @param plain
	 * @return the ciphertext
	 */
	public abstract byte[] encrypt(byte[] plain) throws CryptoException3;

	/**
	 * Decrypt the ciphertext to retrieve the original data.
	 * 
	 * @param ciphertext
	 * @return the original data
	 */
	public abstract byte[] decrypt(byte[] ciphertext) throws CryptoException3;

	/**
	 * Generate the key(s).
	 */
	public abstract EncryptedKeyParts generateKey(boolean oaepPadding) throws ValidationException;

	/**
	 * Set the key parameters.
	 * 
	 * @param key
	 */
	public abstract void setKey(EncryptedKeyParts key) throws ValidationException;
}
