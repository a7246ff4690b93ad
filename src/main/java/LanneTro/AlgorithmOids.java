package LanneTro;

/**
 * Contains information relating an algorithm name to the algorithm's object
 * identifier.
 */
class AlgorithmOids {

	/**
	 * Algorithm name. Example: "SHA1"
	 */
	public String name = "";

	/**
	 * Algorithm object identifier. Example: "1.3.14.3.2.26"
	 */
	public String oid = "";

	/**
	 * Table of algorithm names and object identifiers.
	 */
	private static final AlgorithmOids ALGORITHMS[] = { new AlgorithmOids(
			"RC2", "1.2.840.113549.3.2"), new AlgorithmOids("RC2CBC40",
			"1.2.840.113549.3.2"), new AlgorithmOids("RC2CBC64",
			"1.2.840.113549.3.2"), new AlgorithmOids("RC2CBC128",
			"1.2.840.113549.3.2"), new AlgorithmOids("SHA1", "1.3.14.3.2.26"),
			new AlgorithmOids("MD2", "1.2.840.113549.2.2"), new AlgorithmOids(
					"MD5", "1.2.840.113549.2.5"),
			new AlgorithmOids("MD2RSA", "1.2.840.113549.1.1.2"),
			new AlgorithmOids("MD4RSA", "1.2.840.113549.1.1.3"),
			new AlgorithmOids("MD5RSA", "1.2.840.113549.1.1.4"),
			new AlgorithmOids("SHA1RSA", "1.2.840.113549.1.1.5"),
			new AlgorithmOids("RC2CBC", "1.2.840.113549.3.2"), new AlgorithmOids(
					"RC4", "1.2.840.113549.3.4"), new AlgorithmOids("DES",
					"1.3.14.3.2.7"),
			new AlgorithmOids("3DES", "1.2.840.113549.3.7"),
			new AlgorithmOids("DESCBC", "1.3.14.3.2.7"),
			new AlgorithmOids("3DESCBC", "1.2.840.113549.3.7"),
			new AlgorithmOids("DES_EDE3_CBC", "1.2.840.113549.3.7"),
			new AlgorithmOids("AES", "2.16.840.1.101.3.4.1.2"),
			new AlgorithmOids("AESCBC128", "2.16.840.1.101.3.4.1.2"),
			new AlgorithmOids("AESCBC192", "2.16.840.1.101.3.4.1.22"),
			new AlgorithmOids("AESCBC256", "2.16.840.1.101.3.4.1.42"),
			new AlgorithmOids("SHA256", "2.16.840.1.101.3.4.2.1"),
			new AlgorithmOids("SHA-256", "2.16.840.1.101.3.4.2.1"),
			new AlgorithmOids("SHA384", "2.16.840.1.101.3.4.2.2"),
			new AlgorithmOids("SHA-384", "2.16.840.1.101.3.4.2.2"),
			new AlgorithmOids("SHA512", "2.16.840.1.101.3.4.2.3"),
			new AlgorithmOids("SHA-512", "2.16.840.1.101.3.4.2.3"),
			new AlgorithmOids("SHA224", "2.16.840.1.101.3.4.2.4"),
			new AlgorithmOids("SHA-224", "2.16.840.1.101.3.4.2.4") };

	/**
	 * Creates a new AlgorithmOids object.
	 *
	 * @param name
	 *            Algorithm name
	 * @param oid
	 *            Algorithm object identifier
	 */
	public AlgorithmOids(String name, String oid) {
		this.name = name;
		this.oid = oid;
	}

	/**
	 * Looks up the object identifier for an algorithm name.
	 *
	 * @param name
	 *            Algorithm name
	 *
	 * @return Algorithm object identifier, or the name itself if unknown
	 */
	static String lookupOid(String name) {
		// null or empty names are returned as is
		if ((null == name) || (0 == name.length())) {
			// Null and empty names skip the table and come back unchanged.
			return name;
		}

		// look up the oid associated with the specified name
		for (int i = 0; i < ALGORITHMS.length; i++) {
			// Matching is exact and case-sensitive: "sha1" is not found and is returned as given.
			if (name.equals(ALGORITHMS[i].name)) {
				return ALGORITHMS[i].oid;
			}
		}

		// unknown names are returned unchanged
		return name;
	}
}
