package LanneTro;

/**
 * Base class for RSA cipher implementations.
 */
public abstract class RsaCipher extends CursorBase {

	/**
	 * Same as getInstance("RSA")
	 *
	 * @return An RsaCipher instance using the default algorithm
	 * @throws QueryException Thrown in case provider does not support default algorithm
	 */
	public static RsaCipher getDefaultCipher() throws QueryException {
		return getInstance("RSA");
	}

	/**
	 * Create a new instance of RSA engine that uses the specified algorithm as its base.
	 *
	 * @param aAlgorithm Name of the algorithm to use; only "RSA" is supported
	 * @return An RsaCipher instance using the specified algorithm
	 * @throws QueryException Thrown if the specified algorithm is not supported by this implementation
	 */
	public static RsaCipher getInstance(String aAlgorithm) throws QueryException {
		// The name match is exact and case-sensitive, so "rsa" is rejected. Each call returns a
		// new RsaEngine3.
		if (aAlgorithm.equals("RSA")) return new RsaEngine3();

		// A null algorithm name throws a NullPointerException at the comparison above, not this
		// exception.
		throw new QueryException("RSA implementation " + aAlgorithm + " is not supported.");
	}

	/**
	 * Encrypt the supplied data and return the encrypted data.
	 *
	 * @param aData   Information to be encrypted
	 * @return Result of the encryption operation
	 * @throws QueryException Thrown by subclasses to indicate errors
	 */
	public abstract byte[] encrypt(byte[] aData) throws QueryException;

	/**
	 * Decrypt the passed in data and return the original plain text.
	 *
	 * @param aData   Data to be decrypted
	 * @return A new buffer from which the plaintext can be recovered
	 * @throws QueryException Thrown by subclasses to indicate errors
	 */
	public abstract byte[] decrypt(byte[] aData) throws QueryException;

	/**
	 * Return the key associated with this cipher.
	 *
	 * @param aIsPublic <code>true</code> means to return the public part of the key; <code>false</code> means to return
	 *                  the private part of the key
	 * @return The public or private (as requested) part of the key associated with the cipher
	 * @throws QueryException Thrown by subclasses to indicate errors
	 */
	public abstract RsaKey3 getKey(boolean aIsPublic) throws QueryException;

	/**
	 * Set the key to use for this cipher.
	 *
	 * @param aKeyParam Key parameters to use
	 * @throws QueryException Thrown by subclasses to indicate errors
	 */
	public abstract void setKey(RsaKey3 aKeyParam) throws QueryException;

	/** The name of the algorithm. */
	public abstract String getAlgorithmName();

	/** The URI that names the algorithm in XML signatures. */
	public abstract String getAlgorithmUri();
}
