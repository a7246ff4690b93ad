package LanneTro;

/**
 * 
 * <b>DnEntry</b> is the base class for all classes representing secret key based hash algorithms.
 * 
 */
abstract class DnEntry extends Digest3 {

	protected byte[] key = new byte[0];


	/**
	 * 
	 * getKey
	 * 
	 * @return byte[]
	 */
	public byte[] getKey() {
		// The key is cloned on both read and write, so callers never share the stored array.
		return key.clone();
	}

	/**
	 * 
	 * setKey
	 * 
	 * @param key
	 */
	public void setKey(byte[] key) throws QueryException {
		this.key = key.clone();
	}

	/** Adds the data to the running hash. */
	public void update(byte[] data) {
		transformBlock(data, 0, data.length, data, 0);
	}

	/** Ends the running hash and returns its value. */
	public byte[] doFinal() {
		transformFinalBlock(new byte[0], 0, 0);
		return getHashValue();
	}

	/**
	 * 
	 * getInstance
	 * 
	 * @return Digest3
	 * @throws QueryException
	 */
	public static Digest3 create() throws QueryException {
		return createNamed("KeyedHashAlgorithm");
	}

	/**
	 * 
	 * getInstance
	 * 
	 * @return Digest3
	 * @throws QueryException
	 */
	public static Digest3 createNamed(String name)
			throws QueryException {
		// Every name is rejected, so create() always throws as well.
		throw new QueryException(
				"Keyed hash algorithm " + name
						+ " is not supported.");
	}
}
