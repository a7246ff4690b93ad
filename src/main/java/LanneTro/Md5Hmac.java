package LanneTro;

/**
 * An implementation of the {@link Hmac} using the MD5 digest algorithm.
 */
class Md5Hmac extends Hmac {
	/**
	 * Creates this Hmac with a secret key to be used with the MD5
	 * digest algorithm.
	 * @param key the key used to generate the Hmac code.
	 * @throws CryptoException3 if the Hmac cannot be created
	 */
	public Md5Hmac(byte[] key) throws CryptoException3 {
		super("MD5", key);
	}

	@Override
	protected DigestBase createDigest(String algorithm)
			throws CryptoException3 {
		// The digest is built from the algorithm name passed up through the constructor.
		return DigestFactory.createDigest(algorithm);
	}
}
