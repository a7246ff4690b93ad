package GardeZa;

/**
 * MAC that passes "MD5" as the algorithm name with the given key.
 */
class Md5Mac extends Hmac {
	public Md5Mac(byte[] key) throws CryptoException {
		super("MD5", key);
	}
	
	@Override
	protected HashAlgorithm createDigest(String algorithm) throws CryptoException {
		try {
			return CryptoUtils3.createKeyAgreement(algorithm);
		} catch (CryptoException3 e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
