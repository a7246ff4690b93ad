package GardeZa;

/**
 * Base of the DSA signature algorithms: signs and checks raw hashes and moves the key in and out
 * as DsaParams. The provider name and algorithm URI are the algorithm name and key format of an
 * asymmetric algorithm.
 */
public abstract class DsaAlgorithm extends AsymmetricAlgorithm
{
	public abstract byte [] sign(byte [] rgbHash) throws ValidationException;

	public abstract DsaParams getParameters(boolean includePrivate) throws ValidationException;

	public abstract void setParameters(DsaParams params) throws ValidationException;

	public abstract boolean verifyRaw(byte [] rgbHash, byte [] rgbSignature) throws ValidationException;

	public abstract String getProviderName();

	public abstract String getAlgorithmURI();

	@Override
	public String getAlgorithmName()
	{
		return getProviderName();
	}

	@Override
	public String getKeyFormat()
	{
		return getAlgorithmURI();
	}
}
