/*
 * MAC for the algorithm name "MD5", whose algorithm object comes from
 * CryptoUtils3.createKeyAgreement.
 */
package GardeZa;

class Md5Mac extends AbstractMac {
	public Md5Mac(byte[] key) throws ConfigException {
		super("MD5", key);
	}
	
	@Override
	protected HashAlgorithm createAlgorithm(String algorithm) throws CryptoException3 {
		return CryptoUtils3.createKeyAgreement(algorithm);
	}
}
