package LanneTro;

/**
 * Base class for Elliptic Curve Cryptography engines.
 */
public abstract class EccProvider extends CursorBase {
	/**
	 * Create an instance of the default ECC provider.
	 * @return a ECC Engine
	 */
	public static EccProvider createDefault() throws QueryException {
		// The default provider is the "ECC" engine.
		return createByName("ECC");
	}

	public static EccProvider createByName(String codecName) throws QueryException {
		// The match is exact and case-sensitive; any other name throws.
		if (codecName.equals("ECC"))
			return new EccEngine();
		// A null name throws NullPointerException instead of QueryException.
		throw new QueryException("ECC implementation " + codecName + " is not supported.");
	}

	/**
	 * Get the encryption and decryption parameters for ECC cipher engines.
	 * @param type if true get the encryption parameter(s) otherwise the decryption parameter(s)
	 * @return a CipherParameters instance
	 */
	public abstract CipherParams4 getParameters(boolean type) throws QueryException;

	/**
	 * Sets the encryption and decryption parameters for ECC cipher engines.
	 * @param params encryption CipherParameters instance
	 */
	public abstract void setParameters(CipherParams4 params) throws QueryException;

	/**
	 * Get the name of the key exchange algorithm of the engine.
	 */
	public abstract String getKeyExchangeAlgorithm();

	/**
	 * Get the name of the signature algorithm of the engine.
	 */
	public abstract String getSignatureAlgorithm();
}
