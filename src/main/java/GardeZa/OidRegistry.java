/*
 * Collects dotted-decimal object identifiers as string constants, grouped by shared prefix, and
 * turns a digest OID into a short lowercase hash name. Lookups compare whole strings, so callers
 * must pass the exact dotted text. hashNameForOid recognizes six digest OIDs and rejects every
 * other value, including the signature and key OIDs declared here.
 */
package GardeZa;

class OidRegistry {
	/**
	 * Identifiers under the 1.2.840.10040.4 prefix.
	 */
	public static final String dsaKey = "1.2.840.10040.4.1";
	public static final String dsaWithSha1 = "1.2.840.10040.4.3";

	/**
	 * Identifiers under 1.2.840.113549.1.1; rsaesOaep shares this prefix but is declared after the
	 * .14 entry.
	 */
	public static final String rsaEncryption = "1.2.840.113549.1.1.1";
	public static final String md2WithRsa = "1.2.840.113549.1.1.2";
	public static final String md5WithRsa = "1.2.840.113549.1.1.4";
	public static final String sha1WithRsa = "1.2.840.113549.1.1.5";

	public static final String mgf1 = "1.2.840.113549.1.1.8";
	public static final String rsassaPss = "1.2.840.113549.1.1.10";
	public static final String sha256WithRsa = "1.2.840.113549.1.1.11";
	public static final String sha384WithRsa = "1.2.840.113549.1.1.12";
	public static final String sha512WithRsa = "1.2.840.113549.1.1.13";
	public static final String sha224WithRsa = "1.2.840.113549.1.1.14";

	public static final String rsaesOaep = "1.2.840.113549.1.1.7";

	/**
	 * ecPublicKey sits under 1.2.840.10045.2, and the signature entries sit under 1.2.840.10045.4.
	 */
	public static final String ecPublicKey = "1.2.840.10045.2.1";
	public static final String ecdsaWithSha1 = "1.2.840.10045.4.1";
	public static final String ecdsaWithSha224 = "1.2.840.10045.4.3.1";
	public static final String ecdsaWithSha256 = "1.2.840.10045.4.3.2";
	public static final String ecdsaWithSha384 = "1.2.840.10045.4.3.3";
	public static final String ecdsaWithSha512 = "1.2.840.10045.4.3.4";

	/**
	 * Content-type identifiers under 1.2.840.113549.1.7, listed out of numeric order with .3
	 * before .2.
	 */
	public static final String pkcs7Data = "1.2.840.113549.1.7.1";
	public static final String pkcs7EnvelopedData = "1.2.840.113549.1.7.3";
	public static final String pkcs7SignedData = "1.2.840.113549.1.7.2";
	public static final String pkcs7EncryptedData = "1.2.840.113549.1.7.6";

	/**
	 * Attribute identifiers under 1.2.840.113549.1.9; emailAddress and extensionRequest share this
	 * prefix but are declared further down.
	 */
	public static final String unstructuredName = "1.2.840.113549.1.9.2";
	public static final String contentType = "1.2.840.113549.1.9.3";
	public static final String messageDigest = "1.2.840.113549.1.9.4";
	public static final String signingTime = "1.2.840.113549.1.9.5";
	public static final String unstructuredAddress = "1.2.840.113549.1.9.8";
	public static final String smimeCapabilities = "1.2.840.113549.1.9.15";
	public static final String compressedDataContentType = "1.2.840.113549.1.9.16.1.9";
	public static final String zlibCompression = "1.2.840.113549.1.9.16.3.8";
	public static final String friendlyName = "1.2.840.113549.1.9.20";
	public static final String localKeyId = "1.2.840.113549.1.9.21";
	public static final String x509CertificateAttr = "1.2.840.113549.1.9.22.1";

	/**
	 * Identifiers under 1.2.840.113549.1.12.1, numbered .1 to .6.
	 */
	public static final String pbeWithSha1And128BitRc4 = "1.2.840.113549.1.12.1.1";
	public static final String pbeWithSha1And40BitRc4 = "1.2.840.113549.1.12.1.2";
	public static final String pbeWithSha1And3KeyDesEde = "1.2.840.113549.1.12.1.3";
	public static final String pbeWithSha1And2KeyDesEde = "1.2.840.113549.1.12.1.4";
	public static final String pbeWithSha1And128BitRc2 = "1.2.840.113549.1.12.1.5";
	public static final String pbeWithSha1And40BitRc2 = "1.2.840.113549.1.12.1.6";

	public static final String pkcs12KeyBag = "1.2.840.113549.1.12.10.1.1";
	public static final String pkcs12Pkcs8ShroudedKeyBag = "1.2.840.113549.1.12.10.1.2";
	public static final String pkcs12CertBag = "1.2.840.113549.1.12.10.1.3";

	public static final String md5Digest = "1.2.840.113549.2.5";

	public static final String rc2Cbc = "1.2.840.113549.3.2";
	public static final String rc4 = "1.2.840.113549.3.4";
	public static final String desEde3Cbc = "1.2.840.113549.3.7";

	public static final String msCspName = "1.3.6.1.4.1.311.17.1";
	public static final String msUserPrincipalName = "1.3.6.1.4.1.311.20.2.3";
	public static final String msReserved25 = "1.3.6.1.4.1.311.25.1";

	public static final String desCbc = "1.3.14.3.2.7";
	/**
	 * sha1Oiw is the only SHA-1 identifier hashNameForOid accepts, and the same text is the
	 * default hash OID in PssParameters2.
	 */
	public static final String sha1Oiw = "1.3.14.3.2.26";
	public static final String sha1WithRsaOiw = "1.3.14.3.2.29";

	/**
	 * Digest identifiers under 2.16.840.1.101.3.4.2, numbered in the order 256, 384, 512, 224
	 * rather than by size.
	 */
	public static final String sha256Digest = "2.16.840.1.101.3.4.2.1";
	public static final String sha384Digest = "2.16.840.1.101.3.4.2.2";
	public static final String sha512Digest = "2.16.840.1.101.3.4.2.3";
	public static final String sha224Digest = "2.16.840.1.101.3.4.2.4";

	/**
	 * aes is the bare prefix shared by the three CBC entries below it.
	 */
	public static final String aes = "2.16.840.1.101.3.4.1";
	public static final String aes128Cbc = "2.16.840.1.101.3.4.1.2";
	public static final String aes192Cbc = "2.16.840.1.101.3.4.1.22";
	public static final String aes256Cbc = "2.16.840.1.101.3.4.1.42";

	public static final String commonName = "2.5.4.3";
	public static final String surname = "2.5.4.4";
	public static final String serialNumber = "2.5.4.5";
	public static final String countryName = "2.5.4.6";
	public static final String localityName = "2.5.4.7";
	public static final String stateOrProvinceName = "2.5.4.8";
	public static final String streetAddress = "2.5.4.9";
	public static final String organizationName = "2.5.4.10";
	public static final String organizationalUnitName = "2.5.4.11";
	public static final String title = "2.5.4.12";
	public static final String postalCode = "2.5.4.17";
	public static final String givenName = "2.5.4.42";
	public static final String initials = "2.5.4.43";

	/**
	 * Name components from other prefixes, with emailAddress placed here although it belongs to
	 * the 1.2.840.113549.1.9 group.
	 */
	public static final String userId = "0.9.2342.19200300.100.1.1";
	public static final String mail = "0.9.2342.19200300.100.1.3";
	public static final String emailAddress = "1.2.840.113549.1.9.1";
	public static final String domainComponent = "0.9.2342.19200300.100.1.25";

	public static final String subjectKeyIdentifier = "2.5.29.14";
	public static final String keyUsage = "2.5.29.15";
	public static final String subjectAltName = "2.5.29.17";
	public static final String basicConstraints = "2.5.29.19";
	public static final String authorityKeyIdentifier = "2.5.29.35";
	public static final String extendedKeyUsage = "2.5.29.37";

	public static final String extensionRequest = "1.2.840.113549.1.9.14";

	/**
	 * Maps a digest OID to its lowercase name through an ordered chain of exact String.equals
	 * checks; for example, sha256Digest yields "sha256". Any other value, including md5WithRsa or
	 * sha1WithRsaOiw, reaches the throw. A null oid throws NullPointerException at the first
	 * equals call.
	 */
	public static String hashNameForOid(String oid) {

		if (oid.equals(md5Digest))
			return "md5";

		else if (oid.equals(sha1Oiw))
			return "sha1";

		else if (oid.equals(sha256Digest))
			return "sha256";

		else if (oid.equals(sha384Digest))
			return "sha384";

		else if (oid.equals(sha512Digest))
			return "sha512";

		else if (oid.equals(sha224Digest))
			return "sha224";

		// The unmatched OID is appended to the message, so the failing value is visible to whoever
		// catches the exception.
		throw new ExceptionFormatter("Unknown hash oid:" + oid);
	}

}
