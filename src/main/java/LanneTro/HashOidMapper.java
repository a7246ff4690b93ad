/*
 * Translates between algorithm object identifiers and names for hashes, encryption and signatures,
 * and maps cipher identifiers to key sizes, all through static lookups with no shared state.
 */
package LanneTro;

class HashOidMapper
{

	/**
	 * Matching is exact and case-sensitive. An unrecognised identifier throws PgpException, and a
	 * null one throws NullPointerException from the first equals call.
	 */
	public static String hashOidToName(String hashOid)
	{
		if (hashOid.equals("1.2.840.113549.2.5"))
			return "md5";
		if (hashOid.equals("1.3.14.3.2.26"))
			return "sha1";
		if (hashOid.equals("2.16.840.1.101.3.4.2.1"))
			return "sha256";
		if (hashOid.equals("2.16.840.1.101.3.4.2.2"))
			return "sha384";
		if (hashOid.equals("2.16.840.1.101.3.4.2.3"))
			return "sha512";
		if (hashOid.equals("2.16.840.1.101.3.4.2.4"))
			return "sha224";
		throw new PgpException("Unknown hash oid:" + hashOid);
	}

	/**
	 * Inverse of hashOidToName, except that names match ignoring case, so "SHA256" and "sha256"
	 * both yield the same identifier.
	 */
	public static String hashNameToOid(String hashName)
	{
		if (hashName.equalsIgnoreCase("md5"))
			return "1.2.840.113549.2.5";
		if (hashName.equalsIgnoreCase("sha1"))
			return "1.3.14.3.2.26";
		if (hashName.equalsIgnoreCase("sha256"))
			return "2.16.840.1.101.3.4.2.1";
		if (hashName.equalsIgnoreCase("sha384"))
			return "2.16.840.1.101.3.4.2.2";
		if (hashName.equalsIgnoreCase("sha512"))
			return "2.16.840.1.101.3.4.2.3";
		if (hashName.equalsIgnoreCase("sha224"))
			return "2.16.840.1.101.3.4.2.4";
		throw new PgpException("Unknown hash oid:" + hashName);
	}

	/**
	 * Every identifier other than the single one tested falls back to RSAES-PKCS1-v1_5, including
	 * unknown ones, so this never throws on an unrecognised value.
	 */
	public static String encryptionOidToName(String encryptOid)
	{
		if (encryptOid.equals("1.2.840.113549.1.1.7"))
			return "RSAES-OAEP";
		return "RSAES-PKCS1-v1_5";
	}

	/**
	 * As with encryption, any non-matching identifier yields the PKCS1-v1_5 name.
	 */
	public static String signatureOidToName(String signatureOid)
	{
		if (signatureOid.equals("1.2.840.113549.1.1.10"))
			return "RSASSA-PSS";
		return "RSASSA-PKCS1-v1_5";
	}

	/**
	 * Unrecognised identifiers return -1 instead of throwing, so callers must check for a negative
	 * result before using it as a size.
	 */
	public static int cipherOidToKeySize(String oid)
	{
		if (oid.equals("1.2.840.113549.3.2"))
			return 128;
		if (oid.equals("1.2.840.113549.3.7"))
			return 192;
		if (oid.equals("1.3.14.3.2.7"))
			return 64;
		if (oid.equals("1.2.840.113549.3.4"))
			return 128;
		if (oid.equals("2.16.840.1.101.3.4.1.2"))
			return 128;
		if (oid.equals("2.16.840.1.101.3.4.1.22"))
			return 192;
		if (oid.equals("2.16.840.1.101.3.4.1.42"))
			return 256;
		return -1;
	}
}
