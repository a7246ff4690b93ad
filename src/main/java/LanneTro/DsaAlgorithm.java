package LanneTro;

/**
 * Base of the DSA signature algorithms: signs and checks raw hashes and moves the key in and out
 * as DsaKeyData2. The key size and the allowed sizes are those of an asymmetric algorithm.
 */
public abstract class DsaAlgorithm extends AsymmetricAlgorithm
{
	public abstract byte[] signHash(byte[] rgbHash) throws QueryException;

	public abstract DsaKeyData2 getParameters(boolean fPrivate) throws QueryException;

	public abstract void setParameters(DsaKeyData2 params) throws QueryException;

	public abstract boolean verifyHash2(byte[] rgbHash, byte[] signature) throws QueryException;

	public abstract String getDigestName();

	public abstract String getUri();
}
