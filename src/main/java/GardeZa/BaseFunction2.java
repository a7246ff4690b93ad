/*
 * Static helpers that move certificate and key data between JDK key objects, the library's own
 * ASN.1 holder classes and text forms. Keys taken from a CertificateWrapper are copied into
 * EncryptedKeyParts, DsaParams or EccKeyParams by the toXxxKey and toXxxKeyData methods.
 * normalizeRsa and normalizeDsa then pad those holders in place before rsaToXml, dsaToXml or
 * buildCertificate encode them. buildCertificate signs the structure with the key itself or with a
 * root certificate's key, and verifyCertSignature checks such a signature again. Distinguished
 * names and subject alternative names are parsed from and formatted to comma-separated strings,
 * with the shared OID_NAMES table giving short attribute names in both directions. Other helpers
 * unwrap and decrypt PEM and PuTTY key bodies, open key stores, read files and turn OIDs into
 * display names.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds only static members, and the non-final statics (the patterns, OID_NAMES and serialCounter)
 * are shared by every caller in the process.
 */
class BaseFunction2
{
	// Constants for "key usage" bits.
	public static final int[] KEY_USAGE_BITS = {
		0x80, 0x40, 0x20, 0x10,
		0x08, 0x04, 0x02, 0x01
	};
	/**
	 * KEY_USAGE_NAMES pairs with KEY_USAGE_BITS by index, so bit 0x80 is named "Digital
	 * Signatures" and bit 0x01 "Encryption Only"; both arrays must keep the same length and order.
	 */
	public static final String[] KEY_USAGE_NAMES = {
		"Digital Signatures", "Key Authentication",
		"Key Encryption", "Data Encryption",
		"Key Agreement", "Certificate Signing",
		"Key Signing", "Encryption Only"
	};

	// Additional regular expressions.
	public static RegexHelper2 PEM_PATTERN = new RegexHelper2(
		"((-{4,5})[ \\t]?BEGIN ((((?:(.+) )?(PRIVATE|PUBLIC)) KEY)|CERTIFICATE)" +
		"[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*" +
		"(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:[\\r\\n|\\r|\\n]*)" +
		"((?:[a-zA-Z0-9+/]+={0,2}(?:[\\r\\n|\\r|\\n]+))+)(\\2[ \\t]?END \\3[ \\t]?" +
		"\\2)(?:[\\r\\n|\\r|\\n]*)", 6);
	/**
	 * Matches one "Name: value" header line; a value may run onto following lines when a line ends
	 * in a backslash, with group 1 the name and group 2 the raw value, continuation breaks still
	 * inside.
	 */
	public static RegexHelper2 HEADER_PATTERN = new RegexHelper2(
		"([^: \\t\\r\\n]+)[ \\t]*:((?:[^\\\\\\r\\n]*(?:[ \\t]*\\\\(?:\\r\\n|" +
		"\\r|\\n))*)+)(?:\\r\\n|\\r|\\n)", 6);
	/**
	 * Matches a one-line public key: group 1 is the whole algorithm name (an ssh- name, or
	 * ecdsa-sha2-nistp with its size), group 6 the base64 blob and group 7 an optional comment
	 * after a space.
	 */
	public static RegexHelper2 SSH_KEY_PATTERN = new RegexHelper2(
		"((ssh-(rsa|dsa|dss|ed25519))|(ecdsa-sha2-nistp(256|384|521)))" +
		" ([a-zA-Z0-9+/]+={0,2})(?: (.*))?", 6);
	/**
	 * Reads a PuTTY key file of version 1 or 2 with its labels in fixed order: algorithm,
	 * Encryption, Comment, Public-Lines, Private-Lines and Private-MAC. Encryption only matches
	 * aes256-cbc or none, the same two values decryptPuttyKey accepts. The base64 groups take
	 * whitespace too, so they span several lines and stop at the next label.
	 */
	public static RegexHelper2 PUTTY_KEY_PATTERN = new RegexHelper2(
		"PuTTY-User-Key-File-(1|2):[ \\t]*((ssh-(rsa|dsa|dss|ed25519))|" +
		"(ecdsa-sha2-nistp(256|384|521)))[ \\t]*(?:[\\r\\n|\\r|\\n]*)Encryption:" +
		"[ \\t]*(aes256-cbc|none)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Comment:[ \\t]*" +
		"(.*)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Public-Lines:[ \\t]*(\\d+)[ \\t]*" +
		"(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n" +
		"|\\r|\\n]*)Private-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)" +
		"([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-MAC:" +
		"[ \\t]*([a-zA-Z0-9]+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)",
		6);

	// OID name mapping.
	protected static Hashtable OID_NAMES = new Hashtable();
	/**
	 * Maps dotted OIDs to the short names used in DN strings. oidName reads it forward for
	 * formatDn and oidForName scans it backward for parseDn, so each short name must appear only
	 * once. State is "S" here, while normalizeDn rewrites "S" to "ST".
	 */
	static
	{
		ThreadUtil.put(OID_NAMES, "1.2.840.113549.1.9.1"  , "E");
		ThreadUtil.put(OID_NAMES, "2.5.4.3"     , "CN");
		ThreadUtil.put(OID_NAMES, "2.5.4.6"     , "C");
		ThreadUtil.put(OID_NAMES, "2.5.4.7"     , "L");
		ThreadUtil.put(OID_NAMES, "2.5.4.8"     , "S");
		ThreadUtil.put(OID_NAMES, "2.5.4.9"     , "STREET");
		ThreadUtil.put(OID_NAMES, "2.5.4.10"    , "O");
		ThreadUtil.put(OID_NAMES, "2.5.4.11"    , "OU");
		ThreadUtil.put(OID_NAMES, "2.5.4.12"    , "T");
		ThreadUtil.put(OID_NAMES, "2.5.4.17"    , "PostalCode");
		ThreadUtil.put(OID_NAMES, "2.5.4.4"     , "SN");
		ThreadUtil.put(OID_NAMES, "2.5.4.42"    , "G");
		ThreadUtil.put(OID_NAMES, "2.5.4.43"    , "I");
	}

	public static int serialCounter = 0;

	/**
	 * When translationIndex is 24 the string is tried against each listed four-digit-year pattern
	 * in turn. Any other index is treated as a two-digit-year form: a year below 50 gets a "20"
	 * prefix, so "491231235959Z" becomes "20491231235959Z" before DateParser.parse.
	 */
	public static Date parseTime(int translationIndex, String timeStr)
	{
		Date result;
		if (translationIndex == 24)
		{
			result = DateParser.parseAny(timeStr, new String[]
			{
				"yyyyMMddHH", "yyyyMMddHHmm", "yyyyMMddHHmmss",
				"yyyyMMddHHmmss.SSS", "yyyyMMddHH'Z'", "yyyyMMddHHmm'Z'",
				"yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss.SS'Z'", "yyyyMMddHHmmss.SSS'Z'"
			}, true);
		}
		else
		{
			// A two-digit year of 50 or more gets no prefix here, so "991231235959Z" reaches
			// DateParser.parse unchanged and its century is left to that parser.
			if (ByteUtil.parseInt(timeStr.substring(0, 2)) < 50)
				timeStr = "20" + timeStr;
			result = DateParser.parse(timeStr);
		}
		return result;
	}

	public static String oidName(String oid)
	{
		return (String)ThreadUtil.get(OID_NAMES, oid);
	}

	/**
	 * Scans the DN one character at a time. Spaces are dropped from attribute names, '=' switches
	 * to the value, a comma outside double quotes ends the RDN, and quotes stay in the value. Each
	 * RDN gets exactly one attribute, so for CN=Joe, O="A, B" the result is CN with value Joe and
	 * O with value "A, B", quotes included. Spaces after '=' are kept in the value.
	 */
	public static DistinguishedName parseDn(String dnStr)
	{
		DistinguishedName result = new DistinguishedName();
		StringBuffer curName = new StringBuffer();
		StringBuffer curValue = new StringBuffer();
		boolean inName = true, inQuotes = false;
		boolean finishRdn = false;
		for (int i = 0; i < dnStr.length(); i++)
		{
			char c = dnStr.charAt(i);
			if (inName)
			{
				if (c == '=')
				{
					inName = false;
				}
				else if (c != ' ')
				{
					curName.append(c);
				}
			}
			else
			{
				if (inQuotes)
				{
					if (c == '"')
					{
						inQuotes = false;
						curValue.append(c);
					}
					else
					{
						curValue.append(c);
					}
				}
				else
				{
					if (c == '"')
					{
						inQuotes = true;
						curValue.append(c);
					}
					else if (c == ',')
					{
						inName = true;
						finishRdn = true;
					}
					else
					{
						curValue.append(c);
					}
				}
				// The last character also closes the current RDN, because no trailing comma
				// follows it. Text that ends while a name is still being read adds no RDN for that
				// name.
				if (i == dnStr.length() - 1)
					finishRdn = true;
				if (finishRdn)
				{
					SequenceEncoder newName = new SequenceEncoder();
					// A short name that is not in OID_NAMES, such as "ST", is stored as the OID
					// exactly as written.
					String oid = oidForName(curName.toString());
					newName.inner.oid = oid;
					// The string tag comes from the OID through stringTagFor, and the value bytes
					// come from ByteUtil.stringToBytes.
					newName.outer.tag = stringTagFor(oid);
					newName.outer.content = ByteUtil.stringToBytes(curValue.toString());
					DnComponent newRdn = new DnComponent();
					newRdn.add(newName);
					result.add(newRdn);
					finishRdn = false;
					curName = new StringBuffer();
					curValue = new StringBuffer();
				}
			}
		}
		return result;
	}

	/**
	 * The DN parseDn built, as the RDN sequence a certificate's issuer and subject hold: each
	 * attribute keeps its OID, string tag and value bytes.
	 */
	private static RdnSequence6 toRdnSequence(DistinguishedName dn)
	{
		RdnSequence6 result = new RdnSequence6();
		for (int i = 0; i < dn.rdns.size(); i++)
		{
			DnComponent rdn = (DnComponent) dn.rdns.get(i);
			// Each RDN becomes one set and each pair in it one AttributeTypeValue, so the order of
			// RDNs and of attributes within them is kept.
			RdnSequence4 set = new RdnSequence4();
			for (int j = 0; j < rdn.attributes.size(); j++)
			{
				SequenceEncoder pair = (SequenceEncoder) rdn.attributes.get(j);
				AttributeTypeValue attr = new AttributeTypeValue();
				attr.attrType.oid = pair.inner.oid;
				attr.attrValue.expectedTag = pair.outer.tag;
				attr.attrValue.content = pair.outer.content;
				set.addChild(attr);
			}
			result.addChild(set);
		}
		return result;
	}

	public static String formatDn(DistinguishedName dn)
	{
		String result = "";
		Vector rdnVec = dn.rdns;
		for (int i = 0; i < rdnVec.size(); i++)
		{
			Vector nameVec = ((DnComponent)rdnVec.get(i)).attributes;
			for (int j = 0; j < nameVec.size(); j++)
			{
				SequenceEncoder dnPair = (SequenceEncoder)nameVec.get(j);
				String oid = dnPair.inner.oid;
				String theValue = "";
				if (dnPair.outer.tag == 30)
					theValue = ByteUtil.decodeString(dnPair.outer.content, "UTF-16BE");
				else
					theValue = ByteUtil.bytesToString(dnPair.outer.content);
				// A value that contains a comma is wrapped in double quotes so parseDn reads it as
				// one value again. It is left unwrapped when either end already has a quote.
				if (theValue.indexOf(",") >= 0 &&
					!theValue.startsWith("\"") && !theValue.endsWith("\""))
				{
					theValue = "\"" + theValue + "\"";
				}
				if (oidName(oid) != null)
					oid = oidName(oid);
				result += (result.length() > 0 ? ", " : "") +
					oid + "=" + theValue;
			}
		}
		return result;
	}

	/**
	 * Reverse lookup by a linear scan over the OID_NAMES keys, matching case-sensitively. When
	 * nothing matches, the name itself is returned and the caller stores it as if it were an OID.
	 */
	private static String oidForName(String type)
	{
		Source myCursor = ThreadUtil.keys(OID_NAMES);
		while (myCursor.hasNext())
		{
			String currentOid = (String)myCursor.next();
			String currentName = (String)ThreadUtil.get(OID_NAMES, currentOid);
			if (type.equals(currentName))
				return currentOid;
		}
		return type;
	}
	/**
	 * 0x16 is the ASN.1 IA5String tag and 0x13 PrintableString. The first OID checked is the one
	 * OID_NAMES labels "E".
	 */
	private static int stringTagFor(String fieldOid)
	{
		// Return the best string type for the given Distinguished Name field.
		if (fieldOid.equals("1.2.840.113549.1.9.1") ||
			fieldOid.equals("0.9.2342.19200300.100.1.25") ||
			fieldOid.equals("0.9.2342.19200300.100.1.3") ||
			fieldOid.equals("1.2.840.113549.1.9.2"))
		{
			return 0x16;
		}
		return 0x13;
	}

	/**
	 * Formats in GMT. Dates before 2050 use the two-digit-year form, e.g. "491231235959Z", and
	 * later dates the four-digit form, e.g. "20500101000000Z". The cut-off compares the first four
	 * characters of the four-digit form as strings, which orders correctly because they are
	 * fixed-width digits.
	 */
	public static String formatUtcTime(Date theDate)
	{
		DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String utcTime = df.format(theDate) + "Z";
		df = new SimpleDateFormat("yyyyMMddHHmmss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String ldapUtcTime = df.format(theDate) + "Z";
		if (ldapUtcTime.substring(0, 4).compareTo("2050") < 0)
			return utcTime;
		else
			return ldapUtcTime;
	}

	/**
	 * Asks for the private values as well, through toRsaKeyPair with parametersOnly false.
	 */
	public static Object toRsaKey(CertificateWrapper theCert)
	{
		return toRsaKeyPair(theCert, false);
	}

	/**
	 * The certificate must hold RSA keys, since the casts run before any check. An empty formatted
	 * public key nulls the public half and a false hasPrivateKey nulls the private half, so the
	 * result may hold one half only, or be null when both are gone. parametersOnly true never
	 * reads the private key.
	 */
	public static Object toRsaKeyPair(CertificateWrapper theCert, boolean parametersOnly)
	{
		RSAPrivateKey privKey = parametersOnly ? null :
			(RSAPrivateKey)theCert.getPrivateKey();
		RSAPublicKey pubKey = (RSAPublicKey)theCert.getPublicKey();
		if (theCert.getPublicKeyFormatted().length() <= 0)
			pubKey = null;
		if (!theCert.hasPrivateKey())
			privKey = null;
		return toRsaKeyData(privKey, pubKey);
	}

	/**
	 * Returns null when both keys are null. Public values are written first, and a private key
	 * then overwrites the modulus. A CRT private key also supplies the public exponent and the
	 * five CRT values; a plain RSAPrivateKey leaves them null. Every value is
	 * BigInteger.toByteArray output, so a number with its top bit set carries a leading zero byte
	 * that normalizeRsa later trims.
	 */
	public static Object toRsaKeyData(
		RSAPrivateKey privKey, RSAPublicKey pubKey)
	{
		EncryptedKeyParts result = null;
		if (privKey != null || pubKey != null)
		{
			result = new EncryptedKeyParts();
			if (pubKey != null)
			{
				result.modulus = toUnsignedBytes(pubKey.getModulus());
				result.publicExponent = toUnsignedBytes(pubKey.getPublicExponent());
			}
			if (privKey != null)
			{
				result.modulus = toUnsignedBytes(privKey.getModulus());
				result.privateExponent = toUnsignedBytes(privKey.getPrivateExponent());
				if (privKey instanceof RSAPrivateCrtKey)
				{
					RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey)privKey;
					result.publicExponent = toUnsignedBytes(crtKey.getPublicExponent());
					result.prime1 = toUnsignedBytes(crtKey.getPrimeP());
					result.prime2 = toUnsignedBytes(crtKey.getPrimeQ());
					result.exponent1 = toUnsignedBytes(crtKey.getPrimeExponentP());
					result.exponent2 = toUnsignedBytes(crtKey.getPrimeExponentQ());
					result.coefficient = toUnsignedBytes(crtKey.getCrtCoefficient());
				}
			}
		}
		return result;
	}

	/**
	 * Same pattern as toRsaKeyPair for DSA: the casts run first, then whichever half the
	 * certificate reports absent is dropped.
	 */
	public static Object toDsaKey(CertificateWrapper theCert)
	{
		DSAPrivateKey privKey = (DSAPrivateKey)theCert.getPrivateKey();
		DSAPublicKey pubKey = (DSAPublicKey)theCert.getPublicKey();
		if (theCert.getPublicKeyFormatted().length() <= 0)
			pubKey = null;
		if (!theCert.hasPrivateKey())
			privKey = null;
		return toDsaKeyData(privKey, pubKey);
	}

	/**
	 * Fills y from the public key and x from the private key. The domain values p, q and g come
	 * from the private key's parameters when that key is present, otherwise from the public key's.
	 * Returns null when both keys are null.
	 */
	public static Object toDsaKeyData(
		DSAPrivateKey privKey, DSAPublicKey pubKey)
	{
		DsaParams result = null;
		if (privKey != null || pubKey != null)
		{
			result = new DsaParams();
			DSAParams theParams = null;
			if (pubKey != null)
			{
				result.y = toUnsignedBytes(pubKey.getY());
				theParams = pubKey.getParams();
			}
			if (privKey != null)
			{
				result.x = toUnsignedBytes(privKey.getX());
				theParams = privKey.getParams();
			}
			if (theParams != null)
			{
				result.p = toUnsignedBytes(theParams.getP());
				result.g = toUnsignedBytes(theParams.getG());
				result.q = toUnsignedBytes(theParams.getQ());
			}
		}
		return result;
	}

	/**
	 * Same pattern as toDsaKey for EC keys, handing the surviving halves to toEcKeyData.
	 */
	public static Object toEcKey(CertificateWrapper theCert)
	{
		ECPrivateKey privKey = (ECPrivateKey)theCert.getPrivateKey();
		ECPublicKey pubKey = (ECPublicKey)theCert.getPublicKey();
		if (theCert.getPublicKeyFormatted().length() <= 0)
			pubKey = null;
		if (!theCert.hasPrivateKey())
			privKey = null;
		return toEcKeyData(privKey, pubKey);
	}

	/**
	 * Takes the curve index from the private key's parameters first, and from the public key only
	 * if no private key set it. The private scalar and both affine coordinates are sized to the
	 * curve's coordinate length by CurveRegistry.fixLength, so every field has the same fixed
	 * width. An index still at -1 once parameters are known raises ApiException 280. Returns null
	 * when both keys are null.
	 */
	public static Object toEcKeyData(
		ECPrivateKey privKey, ECPublicKey pubKey)
	{
		EccKeyParams result = null;
		if (privKey != null || pubKey != null)
		{
			result = new EccKeyParams();
			ECParameterSpec theParams = null;
			int curveIndex = -1;
			if (privKey != null)
			{
				theParams = privKey.getParams();
				curveIndex = EcKeyMaterial.curveToId(theParams);
				byte[] rawKey = toUnsignedBytes(privKey.getS());
				result.privateValue = CurveRegistry.fixLength(
					rawKey, CurveRegistry.coordinateLength(curveIndex));
			}
			if (pubKey != null)
			{
				theParams = pubKey.getParams();
				if (curveIndex == -1)
					curveIndex = EcKeyMaterial.curveToId(theParams);
				byte[] keyX = toUnsignedBytes(pubKey.getW().getAffineX());
				byte[] keyY = toUnsignedBytes(pubKey.getW().getAffineY());
				result.publicX = CurveRegistry.fixLength(
					keyX, CurveRegistry.coordinateLength(curveIndex));
				result.publicY = CurveRegistry.fixLength(
					keyY, CurveRegistry.coordinateLength(curveIndex));
			}
			if (theParams != null)
			{
				if (curveIndex == -1)
				{
					throw new ApiException(
						280,
						"Error decoding key: unsupported EC curve.");
				}
				result.curveId = curveIndex;
			}
		}
		return result;
	}

	/**
	 * Same pattern as toEcKey for EdDSA keys, handing the surviving halves to toEdKeyData.
	 */
	public static Object toEdKey(CertificateWrapper theCert)
	{
		EdDsaPrivateKey2 privKey = (EdDsaPrivateKey2)theCert.getPrivateKey();
		EdKey pubKey = (EdKey)theCert.getPublicKey();
		if (theCert.getPublicKeyFormatted().length() <= 0)
			pubKey = null;
		if (!theCert.hasPrivateKey())
			privKey = null;
		return toEdKeyData(privKey, pubKey);
	}

	/**
	 * Same order of precedence as toEcKeyData, but the raw private and public bytes are stored as
	 * given, without length fixing. The curve index comes from the parameter spec's getCurve.
	 */
	public static Object toEdKeyData(
		EdDsaPrivateKey2 privKey, EdKey pubKey)
	{
		EccKeyParams result = null;
		if (privKey != null || pubKey != null)
		{
			result = new EccKeyParams();
			EdDSAParameterSpec2 theParams = null;
			int curveIndex = -1;
			if (privKey != null)
			{
				theParams = privKey.getCurve();
				curveIndex = theParams.getCurve();
				byte[] rawKey = privKey.getRawKey();
				result.edPrivate = rawKey;
			}
			if (pubKey != null)
			{
				theParams = pubKey.getParameters();
				if (curveIndex == -1)
					curveIndex = theParams.getCurve();
				result.edPublic = pubKey.getKeyData();
			}
			if (theParams != null)
			{
				if (curveIndex == -1)
				{
					throw new ApiException(
						280,
						"Error decoding key: unsupported EdDSA curve.");
				}
				result.curveId = curveIndex;
			}
		}
		return result;
	}

	/**
	 * Rounds p's bit length up to a multiple of 64 and pads y, g and p to that many bytes; q and x
	 * are padded to 160, 224 or 256 bits, chosen by that size. For example, a 1024-bit p from
	 * toByteArray is 129 bytes: (129*8+8)/64*64 = 1024, so p, g and y become 128 bytes without the
	 * sign byte, and q and x become 20 bytes. p must not be null.
	 */
	public static void normalizeDsa(DsaParams myKey)
	{
		int myL = (myKey.p.length * 8 + 8) / 64 * 64;
		myKey.y = padBytes(myL / 8, myKey.y);
		myKey.g = padBytes(myL / 8, myKey.g);
		myKey.p = padBytes(myL / 8, myKey.p);
		int myN;
		if (myL < 2048)
			myN = 160;
		else if (myL < 3072)
			myN = 224;
		else
			myN = 256;
		myKey.q = padBytes(myN / 8, myKey.q);
		myKey.x = padBytes(myN / 8, myKey.x);
	}

	/**
	 * Rounds the modulus length to a multiple of 8 bytes, dropping a remainder below 4 and
	 * rounding up a remainder of 4 or more. A 2048-bit modulus with a sign byte is 257 bytes, so
	 * the size becomes 256. Modulus and private exponent are padded to 256 bytes, and the primes,
	 * prime exponents and coefficient to 128. The public exponent is left as is. Works in place on
	 * the caller's object and returns at once without a modulus.
	 */
	public static void normalizeRsa(EncryptedKeyParts myKey)
	{
		if (myKey.modulus == null)
			return;
		int myLength = (myKey.modulus.length - (myKey.modulus.length % 8)) +
			((myKey.modulus.length % 8) < 4 ? 0 : 8);
		myKey.modulus = padBytes((myLength * 8) / 8, myKey.modulus);
		myKey.privateExponent = padBytes((myLength * 8) / 8, myKey.privateExponent);
		myKey.prime1 = padBytes((myLength * 8) / 16, myKey.prime1);
		myKey.prime2 = padBytes((myLength * 8) / 16, myKey.prime2);
		myKey.exponent2 = padBytes((myLength * 8) / 16, myKey.exponent2);
		myKey.coefficient = padBytes((myLength * 8) / 16, myKey.coefficient);
		myKey.exponent1 = padBytes((myLength * 8) / 16, myKey.exponent1);
	}

	/**
	 * Right-aligns the value in newSize bytes. A shorter value gets leading zero bytes, and a
	 * longer one loses its leading bytes, so 257 bytes into 256 drops the first byte. An equal
	 * length returns the same array, and null stays null. Dropped bytes are not checked, so
	 * newSize must cover the value's significant bytes.
	 */
	public static byte[] padBytes(int newSize, byte[] value)
	{
		if (value == null)
			return null;
		int myLength = newSize - value.length;
		if (myLength != 0)
		{
			byte[] result = new byte[value.length + myLength];
			if (myLength > 0)
				System.arraycopy(value, 0, result, myLength, value.length);
			else
				System.arraycopy(value, -myLength, result, 0, result.length);
			value = result;
		}
		return value;
	}

	/**
	 * Only key types 1 and 2 produce XML, through rsaToXml and dsaToXml. A null certificate, a
	 * missing key or any other type gives "".
	 */
	public static String encodeKeyXml(
		CertificateWrapper myCert, boolean includePrivateKey)
	{
		if (myCert == null)
			return "";
		else if (myCert.getKeyType() == 1)
		{
			Object myKey = toRsaKey(myCert);
			if (myKey == null)
				return "";
			return rsaToXml((EncryptedKeyParts)myKey, includePrivateKey);
		}
		else if (myCert.getKeyType() == 2)
		{
			Object myKey = toDsaKey(myCert);
			if (myKey == null)
				return "";
			return dsaToXml((DsaParams)myKey, includePrivateKey);
		}
		return "";
	}
	/**
	 * The key is padded in place before encoding. Elements are base64 of the padded big-endian
	 * bytes in the order Modulus and Exponent, then, with includePrivateKey, P, Q, DP, DQ,
	 * InverseQ and D. Null or empty fields are left out.
	 */
	public static String rsaToXml(EncryptedKeyParts myKey, boolean includePrivateKey)
	{
		// Return an RSA key in an XML format.
		StringBuffer rawResult = new StringBuffer();
		normalizeRsa(myKey);
		rawResult.append("<RSAKeyValue>");
		appendXmlElement(rawResult, "Modulus", myKey.modulus);
		appendXmlElement(rawResult, "Exponent", myKey.publicExponent);
		if (includePrivateKey)
		{
			appendXmlElement(rawResult, "P", myKey.prime1);
			appendXmlElement(rawResult, "Q", myKey.prime2);
			appendXmlElement(rawResult, "DP", myKey.exponent1);
			appendXmlElement(rawResult, "DQ", myKey.exponent2);
			appendXmlElement(rawResult, "InverseQ", myKey.coefficient);
			appendXmlElement(rawResult, "D", myKey.privateExponent);
		}
		rawResult.append("</RSAKeyValue>");
		return rawResult.toString();
	}

	public static String dsaToXml(DsaParams myKey, boolean includePrivateKey)
	{
		// Return a DSA key in an XML format.
		normalizeDsa(myKey);
		// Elements come out as P, Q, G, Y and J, plus X when includePrivateKey is set. J appears
		// only when the key object carries a non-empty value for it.
		StringBuffer rawResult = new StringBuffer();
		rawResult.append("<DSAKeyValue>");
		appendXmlElement(rawResult, "P", myKey.p);
		appendXmlElement(rawResult, "Q", myKey.q);
		appendXmlElement(rawResult, "G", myKey.g);
		appendXmlElement(rawResult, "Y", myKey.y);
		appendXmlElement(rawResult, "J", myKey.j);
		if (includePrivateKey)
			appendXmlElement(rawResult, "X", myKey.x);
		rawResult.append("</DSAKeyValue>");
		return rawResult.toString();
	}
	/**
	 * Writes the tag with base64 text from ByteUtil.encodeBase64 inside, and writes nothing at all
	 * for null or empty contents, so absent key parts produce no empty element.
	 */
	private static void appendXmlElement(
		StringBuffer destBuffer, String tagName, byte[] contents)
	{
		if (contents != null && contents.length > 0)
		{
			destBuffer.append("<" + tagName + ">");
			destBuffer.append(ByteUtil.bytesToText(
				ByteUtil.encodeBase64(contents, false)));
			destBuffer.append("</" + tagName + ">");
		}
	}

	/**
	 * Returns BigInteger.toByteArray output, which is big-endian two's complement: 255 becomes the
	 * two bytes 00 FF, and 127 the single byte 7F. Null stays null. normalizeRsa and normalizeDsa
	 * trim the extra zero later.
	 */
	private static byte[] toUnsignedBytes(BigInteger inValue)
	{
		if (inValue == null)
			return null;
		else
			return inValue.toByteArray();
	}

	/**
	 * Formats 2 and 3 select "pkcs12"; 4, 5 and every other value keep "jks". A non-empty provider
	 * name is passed to KeyStore.getInstance. The store comes back unloaded, so the caller must
	 * call load before using it. Any lookup failure becomes ApiException 271.
	 */
	public static KeyStore openKeyStore(int format, String provider)
	{
		String keyStoreType = "jks";
		switch (format)
		{
			case 2:
			case 3:
				keyStoreType = "pkcs12";
				break;
			case 4:
			case 5:
				keyStoreType = "jks";
				break;
		}
		try
		{
			KeyStore myResult;
			if (provider != null && provider.length() > 0)
				myResult = KeyStore.getInstance(keyStoreType, provider);
			else
				myResult = KeyStore.getInstance(keyStoreType);
			return myResult;
		}
		catch (Exception ex)
		{
			String messageText = "Cannot open certificate store: " +
				ApiException.messageOf(ex);
			throw new ApiException(
				271,
				messageText);
		}
	}

	/**
	 * Sizes the array from File.length up front and reads until it is full. A file that cannot be
	 * opened raises ApiException 303, and a read error or an early end of file raises 305.
	 */
	public static byte[] readFileBytes(String fileName)
	{
		// Read the contents of a file, as bytes.
		FileInputStream myFile = null;
		try
		{
			myFile = new FileInputStream(fileName);
		}
		catch (IOException ex)
		{
			throw new ApiException(303,
				"Could not open file (" + fileName + ").");
		}
		byte[] result = new byte[(int)(new File(fileName)).length()];
		int myBytesRead = 0;
		int myTotalBytesRead = 0;
		try
		{
			do
			{
				// read may return fewer bytes than asked, so the offset advances by each count
				// until the array is full or read returns no more.
				myBytesRead = myFile.read(
					result, myTotalBytesRead, result.length - myTotalBytesRead);
				myTotalBytesRead += myBytesRead;
			} while (myBytesRead > 0 && myTotalBytesRead < result.length);
		}
		catch (IOException ex)
		{
			throw new ApiException(305,
				"Could not read file contents (" + fileName + ").");
		}
		finally
		{
			try
			{
				myFile.close();
			}
			catch (IOException ex2)
			{
				// Ignore errors on close.
			}
		}
		if (myTotalBytesRead < result.length)
		{
			throw new ApiException(305,
				"Could not read file contents: reached unexpected EOF (" +
				fileName + ").");
		}
		return result;
	}

	/**
	 * Null or empty input gives "". Otherwise the data is hashed with the algorithm
	 * BinaryCodec.getCipher returns for hashName, and the digest is encoded with ByteUtil.encode
	 * mode 8. If the hash cannot be created or run, the exception is swallowed and the empty
	 * default array is encoded instead.
	 */
	public static String digestToString(
		String hashName, byte[] inData)
	{
		if (inData == null || inData.length == 0) return "";
		byte[] myData = ByteDefaults.EMPTY_BYTES;
		try
		{
			HashAlgorithm myDigest = BinaryCodec.getCipher(hashName);
			myData = myDigest.digest(inData);
		}
		catch (Exception ex)
		{
		}
		return ByteUtil.bytesToString(
				ByteUtil.encode(8, myData, 0, myData.length));
	}

	/**
	 * Converts the bytes to text and looks only for the first PEM block. Group 9 of PEM_PATTERN is
	 * the base64 body between the BEGIN line, with any "Name: value" headers, and the matching END
	 * line. Input without a block is returned unchanged, and a decoded body also passes through
	 * ensurePositive.
	 */
	protected static byte[] unwrapPem(byte[] theInput)
	{
		String inString = ByteUtil.bytesToText(theInput);
		MatcherScanner pemMatcher = PEM_PATTERN.matcher(inString);
		if (!pemMatcher.find())
			return theInput;
		String dataSection = pemMatcher.group(9);
		theInput = ensurePositive(ByteUtil.decodeBase64(dataSection));
		return theInput;
	}

	/**
	 * Data that ByteUtil.isBinary rejects is decoded with ByteUtil.decode mode 1; binary data is
	 * returned as is.
	 */
	public static byte[] ensurePositive(byte[] theData)
	{
		if (!ByteUtil.isBinary(theData))
			theData = ByteUtil.decode(1, theData);
		return theData;
	}

	public static byte[] decryptPem(byte[] theData,
		String theDecryptKeyPassword, String theEncryptionType, byte[] theIv,
		boolean deriveIv)
	{
		return decryptPemWithParams(
			theData, theDecryptKeyPassword, theEncryptionType, theIv,
			deriveIv, null, 0, null);
	}

	/**
	 * Maps the cipher name to an algorithm and key size. The three triple-DES names match
	 * case-sensitively and give a 24-byte key; AES-128-CBC matches in any case and gives a 16-byte
	 * key. Any other name throws ApiException 271. A null or "none" type returns the data
	 * untouched. decryptPem calls this with no hash, zero iterations and no alternate IV.
	 */
	public static byte[] decryptPemWithParams(byte[] theData,
		String theDecryptKeyPassword, String theEncryptionType, byte[] theIv,
		boolean deriveIv, String hash, int iter, byte[] altIv)
	{
		// Note: "theEncryptionType" is an encryption identifier as
		// given in the PEM header, e.g. "DES-EDE3-CBC",
		// not in the format used by ASN.1 to identify
		// encryption patterns.
		if (theEncryptionType == null ||
			theEncryptionType.equalsIgnoreCase("none"))
		{ // No encryption
			return theData;
		}
		else
		{
			// Figure out the parameters for the given algorithm.
			String algName = null;
			int keyBytes = 0;
			if (
				theEncryptionType.equals("DES-EDE3-CBC") ||
				theEncryptionType.equals("3des-cbc") ||
				theEncryptionType.equals("DES-EDE3-CFB"))
			{
				algName = "3des";
				keyBytes = 24;
			}
			else if (
				theEncryptionType.equalsIgnoreCase("AES-128-CBC"))
			{
				algName = "aes";
				keyBytes = 16;
			}
			else
			{
				throw new ApiException(
					271,
					"Cannot open certificate store: unknown algorithm " +
					"identifer \"" + theEncryptionType + "\".");
			}

			// Create the cipher and its initialization vector.
			byte[] keyData = new byte[keyBytes];
			// When deriveIv is set, the IV used for decryption is this 8-byte array rather than
			// theIv, and a non-empty altIv overrides either choice.
			byte[] ivData = null;
			if (deriveIv)
				ivData = new byte[8];
			BlockCipher2 myCipher = null;
			try
			{
				myCipher = BinaryCodec.getSymmetricCipher(algName);
			}
			catch (Exception ex)
			{
				throw new ApiException(
					271,
					ApiException.messageOf(ex));
			}
			// A name ending in "CFB" selects mode value 4 and every other name mode 1; padding
			// mode 1 is set in both cases.
			BinaryCodec.setMode(myCipher,
				theEncryptionType.endsWith("CFB") ? 4 : 1);
			BinaryCodec.setPadding(myCipher, 1);

			// Decrypt the data.
			try
			{
				KeyDeriver2 myKeyDeriver = new KeyDeriver2();
				if (hash != null)
					myKeyDeriver.setAlgorithm(hash);
				myKeyDeriver.setSalt(theDecryptKeyPassword);
				// At most the first 8 bytes of the IV serve as the salt.
				if (theIv == null || theIv.length <= 8)
					myKeyDeriver.setSecret(theIv);
				else
					myKeyDeriver.setSecret(ByteUtil.subArray(theIv, 0, 8));
				// deriveInto fills keyData from the salt, secret, optional hash and iter set
				// above, so these setters must run before it.
				myKeyDeriver.deriveInto(iter, keyData, null, deriveIv);
				byte[] useIv = deriveIv ? ivData : theIv;
				if (altIv != null && altIv.length > 0)
					useIv = altIv;
				// Any failure in key derivation or decryption becomes ApiException 271 carrying
				// the cause's message.
				theData = myCipher.createDecryptor(keyData, useIv).process(theData, 0, theData.length);
			}
			catch (Exception ex)
			{
				throw new ApiException(
					271,
					"Cannot open certificate store: could not decrypt " +
					"data (" + ApiException.messageOf(ex) + ").");
			}
		}
		return theData;
	}

	/**
	 * Besides null or "none", which return the data unchanged, only "aes256-cbc" in any case is
	 * accepted. The cipher runs in mode 1 with a 16-byte all-zero IV, and unlike
	 * decryptPemWithParams no padding mode is set here.
	 */
	public static byte[] decryptPuttyKey(byte[] theData,
		String theDecryptKeyPassword, String encAlg)
	{
		if (encAlg == null ||
			encAlg.equalsIgnoreCase("none"))
		{ // No encryption
			return theData;
		}
		else
		{
			encAlg = encAlg.toLowerCase();
			String algName = null;
			if (
				encAlg.equals("aes256-cbc"))
			{
				algName = "aes";
			}
			else
			{
				throw new ApiException(
					271,
					"Cannot open certificate store: unknown algorithm " +
					"identifer \"" + encAlg + "\".");
			}
			BlockCipher2 myCipher = null;
			try
			{
				myCipher = BinaryCodec.getSymmetricCipher(algName);
			}
			catch (Exception ex)
			{
				throw new ApiException(
					271,
					ApiException.messageOf(ex));
			}
			BinaryCodec.setMode(myCipher, 1);
			try
			{
				// The 32-byte key comes from two SHA-1 digests, each over
				// a 4-byte counter and the passphrase.
				byte[] passData = ByteUtil.toBytes(
					theDecryptKeyPassword);
				// keyData receives 20 bytes from the first digest and the first 12 bytes of the
				// second, giving the 32 bytes an AES-256 key needs.
				byte[] keyData = new byte[32];
				HashAlgorithm hash = BinaryCodec.getCipher("SHA1");
				hash.digestRange(new byte[] {0, 0, 0, 0}, 0, 4, keyData, 0);
				hash.digestRange(passData, 0, passData.length);
				ThreadUtil.arraycopy(
					BinaryCodec.getNonce(hash), 0, keyData, 0, 20);
				// reset clears the hash state, so the second digest covers only the counter with
				// value 1 and the passphrase.
				hash.reset();
				hash.digestRange(new byte[] {0, 0, 0, 1}, 0, 4, keyData, 20);
				hash.digestRange(passData, 0, passData.length);
				ThreadUtil.arraycopy(
					BinaryCodec.getNonce(hash), 0, keyData, 20, 12);
				byte[] useIv = new byte[16];
				theData = myCipher.createDecryptor(keyData, useIv).process(theData, 0, theData.length);
			}
			catch (Exception ex)
			{
				throw new ApiException(
					271,
					"Cannot open certificate store: could not decrypt " +
					"data (" + ApiException.messageOf(ex) + ").");
			}
		}
		return theData;
	}

	/**
	 * Builds and signs the certificate. RSA is the default. DSA keys and EccKeyParams keys
	 * switch the family: curve index 3 or 4 gives EdDSA, and any other index gives ECDSA.
	 */
	public static Sequence buildCertificate(
		Object keyObject, String distName, int thisSerial,
		int offsetDaysBefore, int offsetDaysAfter,
		CertificateWrapper rootCert, Vector extensions,
		String theHashName)
		throws ConfigException, CryptoException
	{
		// hashFamily starts as the RSA public-key OID and hashName as the result of sigAlgOid. A
		// DsaParams or EccKeyParams key replaces both, and hashFamily then picks both the
		// public-key branch and the signing branch below. The EdDSA curves use the same OID for
		// key and signature.
		String hashFamily = "1.2.840.113549.1.1.1";
		String hashName = sigAlgOid(theHashName);
		if (keyObject instanceof DsaParams)
		{
			hashFamily = "1.2.840.10040.4.1";
			hashName = "1.2.840.10040.4.3";
		}
		else if (keyObject instanceof EccKeyParams)
		{
			if (((EccKeyParams)keyObject).curveId == 3)
			{
				hashFamily = "1.3.101.112";
				hashName = "1.3.101.112";
			}
			else if (((EccKeyParams)keyObject).curveId == 4)
			{
				hashFamily = "1.3.101.113";
				hashName = "1.3.101.113";
			}
			else
			{
				hashFamily = "1.2.840.10045.2.1";
				hashName = "1.2.840.10045.4.3.2";
			}
		}
		
		// The version value 2 is how X.509 encodes a v3 certificate, which the extensions block
		// below requires.
		IntegerField2 extBlock = new IntegerField2();
		extBlock.value = 2;
		Sequence result = new Sequence();
		result.firstElement.version.algorithm = extBlock;
		// new BigInteger(1, ...) reads the int's bytes as unsigned, so a negative int still gives
		// a positive serial. toByteArray then adds a zero byte when the top bit is set, which
		// keeps the encoded INTEGER positive.
		BigInteger serialNumber = new BigInteger(1,
			ByteUtil.intToBytes(thisSerial));
		result.firstElement.serialNumber.payload = serialNumber.toByteArray();
		// A self-signed certificate uses its own DN as the issuer. Otherwise the issuer DN is
		// the root's subject.
		if (rootCert == null)
			result.firstElement.issuer = toRdnSequence(parseDn(distName));
		else
			result.firstElement.issuer = toRdnSequence(parseDn(rootCert.getSubject()));

		// Compute the date range.
		Calendar thisCalendar = Calendar.getInstance();
		// Both offsets go to the same calendar one after the other, so the end date is
		// offsetDaysAfter days after the start, not after now. Offsets -1 and 365 give a start of
		// yesterday and an end 364 days from today.
		thisCalendar.add(Calendar.DATE, offsetDaysBefore);
		Date startDate = thisCalendar.getTime();
		thisCalendar.add(Calendar.DATE, offsetDaysAfter);
		Date endDate = thisCalendar.getTime();
		result.firstElement.validity.firstStage.value = formatUtcTime(startDate);
		result.firstElement.validity.secondStage.value = formatUtcTime(endDate);
		// The subject always comes from distName, while the issuer was taken above from distName
		// or from the root certificate's subject.
		result.firstElement.subject = toRdnSequence(parseDn(distName));
		byte[] bitStringData = null;

		// Build the public key info for the key type.
		if (hashFamily.equals("1.2.840.113549.1.1.1"))
		{
			// The RSA holder is padded in place, so the caller's object changes. Modulus and
			// public exponent form the inner public-key sequence. The copy with one extra leading
			// zero byte is the BIT STRING content, whose first byte counts unused bits.
			EncryptedKeyParts pkcs1Key = (EncryptedKeyParts)keyObject;
			normalizeRsa(pkcs1Key);
			keyObject = pkcs1Key;
			DualFieldSequence pkcs1RsaPublicKey = new DualFieldSequence();
			pkcs1RsaPublicKey.secondField.payload = pkcs1Key.publicExponent;
			pkcs1RsaPublicKey.firstField.payload = pkcs1Key.modulus;
			bitStringData = pkcs1RsaPublicKey.getContent();
			byte[] newPkcs1RsaPublicKeyData = 
				new byte[bitStringData.length + 1];
			System.arraycopy(bitStringData, 0,
				newPkcs1RsaPublicKeyData, 1, bitStringData.length);
			result.firstElement.publicKeyInfo.algorithm.algorithm.oid = "1.2.840.113549.1.1.1";
			result.firstElement.publicKeyInfo.keyBits.payload = newPkcs1RsaPublicKeyData;
			result.firstElement.publicKeyInfo.key = pkcs1RsaPublicKey;
			result.firstElement.signature.algorithm.oid = hashName;
		}
		else if (hashFamily.equals("1.2.840.10040.4.1"))
		{
			// The DSA holder is padded in place. p, q and g become the algorithm parameters, and y
			// alone, as one INTEGER, becomes the key bits with the same leading unused-bits byte.
			// hashName stays the fixed DSA signature OID set above, whatever theHashName says.
			DsaParams dsaParameters = (DsaParams)keyObject;
			normalizeDsa(dsaParameters);
			keyObject = dsaParameters;
			ThreeItemSequence dsaParametersAsn = new ThreeItemSequence();
			dsaParametersAsn.g.payload = dsaParameters.g;
			dsaParametersAsn.p.payload = dsaParameters.p;
			dsaParametersAsn.q.payload = dsaParameters.q;
			FieldEncoder bigIntDer = new FieldEncoder();
			bigIntDer.payload = dsaParameters.y;
			bitStringData = bigIntDer.getContent();
			byte[] newBigIntDerData = 
				new byte[bitStringData.length + 1];
			System.arraycopy(bitStringData, 0,
				newBigIntDerData, 1, bitStringData.length);
			result.firstElement.publicKeyInfo.algorithm.algorithm.oid = "1.2.840.10040.4.1";
			result.firstElement.publicKeyInfo.keyBits.payload = newBigIntDerData;
			result.firstElement.publicKeyInfo.key = bigIntDer;
			result.firstElement.publicKeyInfo.algorithm.parameters = dsaParametersAsn;
			result.firstElement.signature.algorithm.oid = hashName;
		}
		else if (hashFamily.equals("1.2.840.10045.2.1"))
		{
			// ECDSA needs both coordinates, which AbstractEcKey.encodePoint joins into one point
			// for the curve. hashName is replaced by ecSigOid, so curves 0, 1 and 2 sign with
			// SHA-256, SHA-384 and SHA-512 and theHashName is ignored. Any other curve index
			// throws ConfigException.
			EccKeyParams ecAsn1 = ((EccKeyParams)keyObject);
			if (ecAsn1.publicX == null || ecAsn1.publicY == null)
				throw new ApiException("No EC public key.");
			byte[] keyX = ecAsn1.publicX;
			byte[] keyY = ecAsn1.publicY;
			byte[] rawKey = AbstractEcKey.encodePoint(keyX, keyY, ecAsn1.curveId);
			BytePacket bData = new BytePacket(rawKey);
			byte[] newRawKey = new byte[rawKey.length + 1];
			System.arraycopy(rawKey, 0,
				newRawKey, 1, rawKey.length);
			result.firstElement.publicKeyInfo.algorithm.algorithm.oid = "1.2.840.10045.2.1";
			result.firstElement.publicKeyInfo.keyBits.payload = newRawKey;
			result.firstElement.publicKeyInfo.key = bData;
			ObjectIdentifier2 oid = new ObjectIdentifier2();
			oid.oid = CurveRegistry.oidForCurve(ecAsn1.curveId);
			hashName = ecSigOid(ecAsn1.curveId);
			result.firstElement.publicKeyInfo.algorithm.parameters = oid;
			result.firstElement.signature.algorithm.oid = hashName;
		}
		else if (hashFamily.equals("1.3.101.112") || hashFamily.equals("1.3.101.113"))
		{
			// EdDSA needs both the public and the private value, because the same holder signs the
			// body below. The raw public bytes become the key bits after the leading unused-bits
			// byte.
			EccKeyParams edAsn1 = ((EccKeyParams)keyObject);
			if (edAsn1.edPublic == null || edAsn1.edPrivate == null)
				throw new ApiException("No EdDSA public key.");
			byte[] keyX = edAsn1.edPublic;
			BytePacket bData = new BytePacket(keyX);
			byte[] newRawKey = new byte[keyX.length + 1];
			System.arraycopy(keyX, 0,
				newRawKey, 1, keyX.length);
			result.firstElement.publicKeyInfo.algorithm.algorithm.oid = hashFamily.equals("1.3.101.112") ?
				"1.3.101.112" : "1.3.101.113";
			result.firstElement.publicKeyInfo.keyBits.payload = newRawKey;
			result.firstElement.publicKeyInfo.key = bData;
			ObjectIdentifier2 oid = new ObjectIdentifier2();
			oid.oid = CurveRegistry.oidForCurve(edAsn1.curveId);
			result.firstElement.publicKeyInfo.algorithm.parameters = oid;
			result.firstElement.signature.algorithm.oid = hashName;
		}

		// Encode the extensions.
		if (extensions != null && extensions.size() > 0)
		{
			// headerCodec holds the extension OID and trailerCodec its value. bodyCodec carries
			// the critical flag: present with a single 0xFF byte when critical, marked as not
			// known otherwise. toExtensions reads this layout back.
			result.firstElement.extensions.present = true;
			ExtensionList4 newExtList = new ExtensionList4();
			for (int eIndex = 0; eIndex < extensions.size(); eIndex++)
			{
				NamedPayload thisExt = (NamedPayload)extensions.get(eIndex);
				String thisOid = thisExt.getOid();
				RecordCodec newExt = new RecordCodec();
				newExt.headerCodec.oid = thisOid;
				newExt.trailerCodec.content = thisExt.getValue();
				if (thisExt.isCritical())
				{
					newExt.bodyCodec.setLengthKnown(true);
					newExt.bodyCodec.content = new byte[] {(byte)0xFF};
				}
				else
				{
					newExt.bodyCodec.setLengthKnown(false);
				}
				newExtList.addChild(newExt);
			}
			result.firstElement.extensions.payload = newExtList.getContent();
		}

		// Sign the certificate body.
		byte[] thisHash = bitStringData;
		// With a root certificate the issuer's key signs, and the subject key contributes only its
		// public part. For an RSA issuer the signature OID is the subject-family hashName, and
		// rsaHashName throws ConfigException unless it is one of the RSA OIDs. Issuers of type 3
		// or 4 throw ApiException.
		if (rootCert != null)
		{
			if (rootCert.getKeyType() == 1)
			{
				result.secondElement.algorithm.oid = hashName;
				EncryptedKeyParts rootRsaObject = (EncryptedKeyParts)toRsaKey(rootCert);
				thisHash = BinaryCodec.signData(
					rootRsaObject, result.firstElement.getContent(),
					rsaHashName(hashName));
			}
			else if (rootCert.getKeyType() == 2)
			{
				result.secondElement.algorithm.oid = hashName;
				DsaParams rootDsaObject = (DsaParams)toDsaKey(rootCert);
				byte[] sigBytes = BinaryCodec.signData(
					rootDsaObject, result.firstElement.getContent(), "SHA1");
				DualFieldSequence mySigValue = new DualFieldSequence();
				// The raw DSA signature is r and s of equal length, split in half.
				mySigValue.firstField.payload = ByteUtil.subArray(sigBytes, 0, sigBytes.length / 2);
				mySigValue.secondField.payload = ByteUtil.subArray(sigBytes, sigBytes.length / 2, sigBytes.length / 2);
				// The DER sequence of the two INTEGERs, not the raw bytes, becomes the stored
				// signature value.
				thisHash = mySigValue.getContent();
			}
			else if (rootCert.getKeyType() == 3)
			{
				throw new ApiException("Issue EC certificate is not supported.");
			}
			else if (rootCert.getKeyType() == 4)
			{
				throw new ApiException("Issue EdDSA certificate is not supported.");
			}
		}
		else if (hashFamily.equals("1.2.840.113549.1.1.1"))
		{
			// Self-signed RSA: the subject's own key, padded above, signs the encoded TBS body
			// with the hash that rsaHashName gives for hashName.
			result.secondElement.algorithm.oid = hashName;
			thisHash = BinaryCodec.signData(
				(EncryptedKeyParts)keyObject, result.firstElement.getContent(),
				rsaHashName(hashName));
		}
		else if (hashFamily.equals("1.2.840.10040.4.1"))
		{
			result.secondElement.algorithm.oid = hashName;
			byte[] sigBytes = BinaryCodec.signData(
				(DsaParams)keyObject, result.firstElement.getContent(), "SHA1");
			DualFieldSequence mySigValue = new DualFieldSequence();
			// Same r and s split as for a DSA issuer: a 40-byte raw signature becomes two 20-byte
			// INTEGERs in a sequence.
			mySigValue.firstField.payload = ByteUtil.subArray(sigBytes, 0, sigBytes.length / 2);
			mySigValue.secondField.payload = ByteUtil.subArray(sigBytes, sigBytes.length / 2, sigBytes.length / 2);
			thisHash = mySigValue.getContent();
		}
		else if (hashFamily.equals("1.2.840.10045.2.1"))
		{
			result.secondElement.algorithm.oid = hashName;
			byte[] sigBytes = BinaryCodec.signData(
				(EccKeyParams)keyObject, result.firstElement.getContent(),
				ecHashName(hashName));
			// The raw ECDSA signature is split into equal halves for r and s, e.g. 64 bytes into
			// two 32-byte INTEGERs.
			DualFieldSequence mySigValue = new DualFieldSequence();
			mySigValue.firstField.payload = ByteUtil.subArray(
				sigBytes, 0, sigBytes.length / 2);
			mySigValue.secondField.payload = ByteUtil.subArray(
				sigBytes, sigBytes.length / 2, sigBytes.length / 2);
			thisHash = mySigValue.getContent();
		}
		else if (hashFamily.equals("1.3.101.112") ||
			hashFamily.equals("1.3.101.113"))
		{
			result.secondElement.algorithm.oid = hashName;
			// The EdDSA signature algorithm carries no parameters, so that field is marked absent,
			// and the raw signature is stored without a DER wrapper.
			result.secondElement.parameters.setLengthKnown(false);
			thisHash = BinaryCodec.signData(
				(EccKeyParams)keyObject, result.firstElement.getContent(),
				null); // implied hash
		}

		// Store the signature as a bit string.
		byte[] resultHash = new byte[thisHash.length + 1];
		// The extra leading zero byte is the BIT STRING unused-bits count, as for the key bits.
		System.arraycopy(thisHash, 0, resultHash, 1, thisHash.length);
		result.thirdElement.payload = resultHash;
		return result;
	}

	/**
	 * Both arguments are encoded certificates: forCert is decoded in full, and withCert supplies
	 * the key that must have signed it.
	 */
	public static boolean verifySignature(byte[] forCert, byte[] withCert) throws ConfigException
	{
		CertificateChoice certAsn123 = new CertificateChoice();
		certAsn123.decode(forCert);
		return verifyCertSignature(certAsn123.certificate,
			new CertificateWrapper(withCert));
	}

	/**
	 * Chooses by the signer's key type. RSA passes the stored signature payload as is, with the
	 * hash named by the certificate's signature OID. DSA decodes the r and s sequence from offset
	 * 1 and joins the two values raw. EC and EdDSA pass the payload from offset 1 unchanged. The
	 * signed data in each branch is the re-encoded TBS part, and an unknown key type returns
	 * false.
	 */
	public static boolean verifyCertSignature(Sequence certAsn1, CertificateWrapper withCert) throws ConfigException
	{
		if (withCert.getKeyType() == 1)
		{
			EncryptedKeyParts myKey = (EncryptedKeyParts)toRsaKey(withCert);
			return BinaryCodec.verifySignature(
				myKey, certAsn1.thirdElement.payload, certAsn1.firstElement.getContent(),
				rsaHashName(certAsn1.secondElement.algorithm.oid));
		}
		else if (withCert.getKeyType() == 2)
		{
			DsaParams myKey = (DsaParams)toDsaKey(withCert);
			DualFieldSequence mySigAsn1 = new DualFieldSequence();
			mySigAsn1.decodeAt(certAsn1.thirdElement.payload, 1);
			// DSA verification takes r and s concatenated with no framing, the reverse of the
			// split done when signing.
			byte[] myHashData = new byte[mySigAsn1.firstField.payload.length +
				mySigAsn1.secondField.payload.length];
			System.arraycopy(mySigAsn1.firstField.payload, 0, myHashData, 0,
				mySigAsn1.firstField.payload.length);
			System.arraycopy(mySigAsn1.secondField.payload, 0, myHashData,
				mySigAsn1.firstField.payload.length, mySigAsn1.secondField.payload.length);
			return BinaryCodec.verifySignature(
				myKey, myHashData, certAsn1.firstElement.getContent(), "SHA1");
		}
		else if (withCert.getKeyType() == 3)
		{
			EccKeyParams myKey = (EccKeyParams)toEcKey(withCert);
			// Offset 1 skips the unused-bits byte put in front of the signature when the
			// certificate was built.
			ByteArrayBuilder sig = new ByteArrayBuilder(
				certAsn1.thirdElement.payload, 1,
				certAsn1.thirdElement.payload.length - 1);
			return BinaryCodec.verifySignature(
				myKey, sig.toByteArray(), certAsn1.firstElement.getContent(),
				ecHashName(certAsn1.secondElement.algorithm.oid));
		}
		else if (withCert.getKeyType() == 4)
		{
			EccKeyParams myKey = (EccKeyParams)toEdKey(withCert);
			ByteArrayBuilder sig = new ByteArrayBuilder(
				certAsn1.thirdElement.payload, 1,
				certAsn1.thirdElement.payload.length - 1);
			return BinaryCodec.verifySignature(
				myKey, sig.toByteArray(), certAsn1.firstElement.getContent(),
				null); // implied hash
		}
		return false;
	}

	/**
	 * Maps the RSA signature OIDs, plus 1.3.14.3.2.29, to the hash names BinaryCodec expects. Any
	 * other OID, including DSA and ECDSA ones, throws ConfigException.
	 */
	private static String rsaHashName(String hashName) throws ConfigException
	{
		// Return the common name of a hash function for RSA.
		if (hashName.equals("1.2.840.113549.1.1.2"))
			return "MD2";
		if (hashName.equals("1.2.840.113549.1.1.4"))
			return "MD5";
		if (hashName.equals("1.2.840.113549.1.1.5") ||
			hashName.equals("1.3.14.3.2.29"))
		{
			return "SHA1";
		}
		if (hashName.equals("1.2.840.113549.1.1.11"))
			return "SHA256";
		if (hashName.equals("1.2.840.113549.1.1.12"))
			return "SHA384";
		if (hashName.equals("1.2.840.113549.1.1.13"))
			return "SHA512";
		if (hashName.equals("1.2.840.113549.1.1.14"))
			return "SHA224";
		throw new ConfigException(
			"Unsupported hash.");
	}

	/**
	 * Maps ECDSA signature OIDs to hash names for BinaryCodec; any other OID throws
	 * ConfigException.
	 */
	private static String ecHashName(String hashName) throws ConfigException
	{
		// Return the common name of a hash function for EC.
		if (hashName.equals("1.2.840.10045.4.1"))
			return "SHA1";
		if (hashName.equals("1.2.840.10045.4.3.2"))
			return "SHA256";
		if (hashName.equals("1.2.840.10045.4.3.3"))
			return "SHA384";
		if (hashName.equals("1.2.840.10045.4.3.4"))
			return "SHA512";
		if (hashName.equals("1.2.840.10045.4.3.1"))
			return "SHA224";
		throw new ConfigException(
			"Unsupported hash.");
	}

	/**
	 * Curve indices 0, 1 and 2 give the ECDSA OIDs that ecHashName turns into SHA256, SHA384 and
	 * SHA512.
	 */
	private static String ecSigOid(int curveIndex) throws ConfigException
	{
		// Return OID for EC signature algorithm
		// based on curve index.
		if (curveIndex == 0) return "1.2.840.10045.4.3.2";
		else if (curveIndex == 1) return "1.2.840.10045.4.3.3";
		else if (curveIndex == 2) return "1.2.840.10045.4.3.4";
		throw new ConfigException(
			"Unsupported curve.");
	}

	public static String sigAlgOid(String name)
	{
		// Return the best-guess OID for a given signature algorithm name.
		if (name != null && name.length() > 0)
		{
			// Matches substrings of the upper-cased name in the order MD2, MD5, SHA1, SHA256,
			// SHA384, SHA512, SHA224, so "sha256WithRSAEncryption" gives the SHA-256 RSA OID. An
			// unmatched name, such as a dotted OID, is returned unchanged. A null or empty name
			// gives the SHA-1 RSA OID.
			String aupperName = name.toUpperCase();
			if (aupperName.indexOf("MD2") >= 0)
				return "1.2.840.113549.1.1.2";
			if (aupperName.indexOf("MD5") >= 0)
				return "1.2.840.113549.1.1.4";
			if (aupperName.indexOf("SHA1") >= 0 ||
				aupperName.indexOf("SHA-1") >= 0)
			{
				return "1.2.840.113549.1.1.5";
			}
			if (aupperName.indexOf("SHA256") >= 0 ||
				aupperName.indexOf("SHA-256") >= 0)
			{
				return "1.2.840.113549.1.1.11";
			}
			if (aupperName.indexOf("SHA384") >= 0 ||
				aupperName.indexOf("SHA-384") >= 0)
			{
				return "1.2.840.113549.1.1.12";
			}
			if (aupperName.indexOf("SHA512") >= 0 ||
				aupperName.indexOf("SHA-512") >= 0)
			{
				return "1.2.840.113549.1.1.13";
			}
			if (aupperName.indexOf("SHA224") >= 0 ||
				aupperName.indexOf("SHA-224") >= 0)
			{
				return "1.2.840.113549.1.1.14";
			}
			return name;
		}
		else
		{
			return "1.2.840.113549.1.1.5";
		}
	}

	private static String parseDnValue(TextBuffer bufferToParse)
	{
		// Parse the next token of a distinguished name: a single '=' or ',',
		// a quoted string, or text up to the next '=' or ','.
		TextBuffer result = new TextBuffer();
		// Returns one token and removes it from the buffer, after trimming. A backslash skips the
		// next character in both quoted and unquoted text, so an escaped quote or comma does not
		// end the token. null means the buffer is empty or a quoted string has no closing quote.
		bufferToParse.trim();
		if (bufferToParse.length() == 0)
			return null; // As in, no more data.
		if (bufferToParse.charAt(0) == '=' ||
			bufferToParse.charAt(0) == ',')
		{
			result.copyFrom(bufferToParse);
			result.keepRange(0, 1);
			bufferToParse.removeFirst(1);
			return result.asString();
		}
		if (bufferToParse.charAt(0) == '"')
		{ // a quoted string.
			for (int i = 1; i < bufferToParse.length(); i++)
			{
				if (bufferToParse.charAt(i) == '\\')
				{ // escaped quote
					i++;
				}
				else if (bufferToParse.charAt(i) == '"')
				{ // end of quoted string.
					result.copyFrom(bufferToParse);
					// The token keeps both quotes, and the buffer loses everything up to and
					// including the closing one.
					result.keepRange(0, i + 1);
					bufferToParse.removeFirst(i + 1);
					return result.asString();
				}
			}
			return null;
		}
		else
		{
			for (int i = 0; i < bufferToParse.length(); i++)
			{
				if (bufferToParse.charAt(i) == '\\')
				{ // escaped character
					i++;
				}
				else if (bufferToParse.charAt(i) == ',' ||
					bufferToParse.charAt(i) == '=')
				{ // end of string.
					result.copyFrom(bufferToParse);
					result.keepRange(0, i);
					bufferToParse.removeFirst(i);
					return result.asString();
				}
			}
			// With no separator left, the rest of the buffer is the token and the buffer is
			// emptied.
			result.copyFrom(bufferToParse);
			bufferToParse.clear();
			return result.asString();
		}
	}

	public static String normalizeDn(String distinguishedName)
	{
		// Sort the parts of a distinguished name into a fixed order.
		// On a parse failure the input is returned unchanged.
		String result = "";
		// Expects tokens in the order name, '=', value, then ',' or the end, and any other token
		// returns the input as is. For example, O=Acme, CN=Bob, S=WA becomes CN=Bob,O=Acme,ST=WA.
		// "S" is renamed, pairs are sorted by name then value with case-sensitive compareTo, and
		// the result is joined with "," without spaces.
		try
		{
			Vector dnNames = new Vector();
			Vector dnValues = new Vector();
			TextBuffer bufferToParse = new TextBuffer();
			bufferToParse.setText(distinguishedName);
			String nameToken, equalsToken, valueToken, commaToken;
			while (bufferToParse.length() > 0)
			{
				nameToken = parseDnValue(bufferToParse);
				equalsToken = parseDnValue(bufferToParse);
				if (!"=".equals(equalsToken))
					return distinguishedName;
				valueToken = parseDnValue(bufferToParse);
				dnNames.add(nameToken);
				dnValues.add(valueToken);
				commaToken = parseDnValue(bufferToParse);
				// The loop ends only at the real end of input. A null comma token with data still
				// left means an unclosed quote, which fails the "," check and returns the input.
				if (commaToken == null && bufferToParse.length() == 0)
					break;
				if (!",".equals(commaToken))
					return distinguishedName;
			}
			
			// Use "ST" for the state name.
			for (int i = 0; i < dnNames.size(); i++)
			{
				if ("S".equals((String)dnNames.get(i)))
					dnNames.setElementAt("ST", i);
			}

			// Sort the elements.
			for (int i = 0; i < dnNames.size(); i++)
			{
				// Use a bubble sort.
				// Shift the element from index 'i' to where it belongs.
				for (int j = dnNames.size() - 1; j > i; j--)
				{
					// Names and values are swapped together so each value stays with its name.
					// Each inner loop carries the smallest remaining pair down to index i.
					String name1 = (String)dnNames.get(j - 1);
					String name2 = (String)dnNames.get(j);
					String value1 = (String)dnValues.get(j - 1);
					String value2 = (String)dnValues.get(j);
					if (name1.compareTo(name2) > 0 || (
						name1.compareTo(name2) == 0 &&
						value1.compareTo(value2) > 0))
					{
						dnNames.setElementAt(name2, j - 1);
						dnValues.setElementAt(value2, j - 1);
						dnNames.setElementAt(name1, j);
						dnValues.setElementAt(value1, j);
					}
				}
			}

			// Reconstruct the string as normalized DN.
			for (int i = 0; i < dnNames.size(); i++)
			{
				if (result.length() > 0)
					result += ",";
				result += dnNames.get(i) + "=" + dnValues.get(i);
			}
		}
		catch (Exception ex)
		{ // On exception, return the original, unmodified name.
			result = distinguishedName;
		}
		return result;
	}

	public static X509Certificate parseX509(byte[] inData)
	{
		// Parse and return an X509Certificate.
		if (inData == null || inData.length == 0)
		{
			// Empty or null input is rejected before the factory is called. The JDK "X.509"
			// CertificateFactory then parses the whole array, and any failure becomes ApiException
			// 280 with the cause's text.
			throw new ApiException(280,
				"The certificate could not be decoded: certificate data is empty.");
		}
		InputStream inStream = new ByteArrayInputStream(inData);
		try
		{
			return (X509Certificate)
				CertificateFactory.getInstance("X.509").generateCertificate(inStream);
		}
		catch (Exception ex)
		{
			String messageText = "The certificate could not be decoded: " +
				ApiException.messageOf(ex);
			throw new ApiException(280,
				messageText);
		}
		finally
		{
			try
			{
				if (inStream != null)
					inStream.close();
			}
			catch (IOException e)
			{
				// Ignore IOExceptions on stream close.
			}
		}
	}

	public static String sigAlgName(String oid)
	{
        // Return the display name of a signature algorithm.
		if (oid.equals("1.3.14.3.2.29"))
			return "sha1RSA";
		// Fixed display names are checked first and everything else goes to oidToName, so
		// "1.2.840.113549.1.1.5" gives "RSA_SHA1RSA" from this list.
		if (oid.equals("1.2.840.113549.1.1.5"))
			return "RSA_SHA1RSA";
		if (oid.equals("1.2.840.10040.4.3"))
			return "DATA_STRUCTURE";
		if (oid.equals("1.2.840.113549.1.1.4"))
			return "RSA_MD5";
		if (oid.equals("1.2.840.10045.4.1"))
			return "ECDSA_SHA1";
		if (oid.equals("1.2.840.10045.4.3.1"))
			return "ECDSA_SHA224";
		if (oid.equals("1.2.840.10045.4.3.2"))
			return "ECDSA_SHA256";
		if (oid.equals("1.2.840.10045.4.3.3"))
			return "ECDSA_SHA384";
		if (oid.equals("1.2.840.10045.4.3.4"))
			return "ECDSA_SHA512";
		if (oid.equals("1.3.101.112"))
			return "Ed25519";
		if (oid.equals("1.3.101.113"))
			return "Ed448";
		return oidToName(oid); // fallback
	}
    public static String oidToName(String oid)
    {
        // Return the display name of an OID, or the OID itself if unknown.
        if (oid.equals("1.2.840.113549")) return "RSA";
        // Exact string lookup down a fixed list where the first match wins. "1.3.14.3.2.26" gives
        // "OIWSEC_sha1", and an OID that is not listed comes back unchanged.
        if (oid.equals("1.2.840.113549.1")) return "PKCS";
        if (oid.equals("1.2.840.113549.2")) return "RSA_HASH";
        if (oid.equals("1.2.840.113549.3")) return "RSA_ENCRYPT";
        if (oid.equals("1.2.840.113549.1.1")) return "PKCS_1";
        if (oid.equals("1.2.840.113549.1.2")) return "PKCS_2";
        if (oid.equals("1.2.840.113549.1.3")) return "PKCS_3";
        if (oid.equals("1.2.840.113549.1.4")) return "PKCS_4";
        if (oid.equals("1.2.840.113549.1.5")) return "PKCS_5";
        if (oid.equals("1.2.840.113549.1.6")) return "PKCS_6";
        if (oid.equals("1.2.840.113549.1.7")) return "PKCS_7";
        if (oid.equals("1.2.840.113549.1.8")) return "PKCS_8";
        if (oid.equals("1.2.840.113549.1.9")) return "PKCS_9";
        if (oid.equals("1.2.840.113549.1.10")) return "PKCS_10";
        if (oid.equals("1.2.840.113549.1.12")) return "PKCS_12";
        if (oid.equals("1.2.840.113549.1.1.2")) return "RSA_MD2";
        if (oid.equals("1.2.840.113549.1.1.3")) return "RSA_MD4";
        if (oid.equals("1.2.840.113549.1.1.4")) return "RSA_MD5";
        if (oid.equals("1.2.840.113549.1.1.1")) return "RSA_RSA";
        if (oid.equals("1.2.840.113549.1.1.2")) return "RSA_MD2RSA";
        if (oid.equals("1.2.840.113549.1.1.3")) return "RSA_MD4RSA";
        if (oid.equals("1.2.840.113549.1.1.4")) return "RSA_MD5RSA";
        if (oid.equals("1.2.840.113549.1.1.5")) return "RSA_SHA1RSA";
        if (oid.equals("1.2.840.113549.1.1.6")) return "RSA_SETOAEP_RSA";
        if (oid.equals("1.2.840.113549.1.1.11")) return "RSA_SHA256RSA";
        if (oid.equals("1.2.840.113549.1.1.12")) return "RSA_SHA384RSA";
        if (oid.equals("1.2.840.113549.1.1.13")) return "RSA_SHA512RSA";
        if (oid.equals("1.2.840.113549.1.1.14")) return "RSA_SHA224RSA";
        if (oid.equals("1.2.840.113549.1.3.1")) return "RSA_DH";
        if (oid.equals("1.2.840.113549.1.7.1")) return "RSA_data";
        if (oid.equals("1.2.840.113549.1.7.2")) return "RSA_signedData";
        if (oid.equals("1.2.840.113549.1.7.3")) return "RSA_envelopedData";
        if (oid.equals("1.2.840.113549.1.7.4")) return "RSA_signEnvData";
        if (oid.equals("1.2.840.113549.1.7.5")) return "RSA_digestedData";
        if (oid.equals("1.2.840.113549.1.7.5")) return "RSA_hashedData";
        if (oid.equals("1.2.840.113549.1.7.6")) return "RSA_encryptedData";
        if (oid.equals("1.2.840.113549.1.9.1")) return "RSA_emailAddr";
        if (oid.equals("1.2.840.113549.1.9.2")) return "RSA_unstructName";
        if (oid.equals("1.2.840.113549.1.9.3")) return "RSA_contentType";
        if (oid.equals("1.2.840.113549.1.9.4")) return "RSA_messageDigest";
        if (oid.equals("1.2.840.113549.1.9.5")) return "RSA_signingTime";
        if (oid.equals("1.2.840.113549.1.9.6")) return "RSA_counterSign";
        if (oid.equals("1.2.840.113549.1.9.7")) return "RSA_challengePwd";
        if (oid.equals("1.2.840.113549.1.9.8")) return "RSA_unstructAddr";
        if (oid.equals("1.2.840.113549.1.9.9")) return "RSA_extCertAttrs";
        if (oid.equals("1.2.840.113549.1.9.15")) return "RSA_SMIMECapabilities";
        if (oid.equals("1.2.840.113549.1.9.15.1")) return "RSA_preferSignedData";
        if (oid.equals("1.2.840.113549.3.2")) return "RSA_RC2CBC";
        if (oid.equals("1.2.840.113549.3.4")) return "RSA_RC4";
        if (oid.equals("1.2.840.113549.3.7")) return "RSA_DES_EDE3_CBC";
        if (oid.equals("1.2.840.113549.3.9")) return "RSA_RC5_CBCPad";
        if (oid.equals("1.2.840.10046")) return "ANSI_x942";
        if (oid.equals("1.2.840.10046.2.1")) return "ANSI_x942_DH";
        if (oid.equals("1.2.840.10040")) return "X957";
        if (oid.equals("1.2.840.10040.4.1")) return "X957_DSA";
        if (oid.equals("1.2.840.10040.4.3")) return "DATA_STRUCTURE";
        if (oid.equals("2.16.840.1.101.3.4.3.2")) return "dsa-with-sha256";
        if (oid.equals("2.5")) return "DS";
        if (oid.equals("2.5.8")) return "DSALG";
        if (oid.equals("2.5.8.1")) return "DSALG_CRPT";
        if (oid.equals("2.5.8.2")) return "DSALG_HASH";
        if (oid.equals("2.5.8.3")) return "DSALG_SIGN";
        if (oid.equals("2.5.8.1.1")) return "DSALG_RSA";
        if (oid.equals("1.3.14")) return "OIW";
        if (oid.equals("1.3.14.3.2")) return "OIWSEC";
        if (oid.equals("1.3.14.3.2.2")) return "OIWSEC_md4RSA";
        if (oid.equals("1.3.14.3.2.3")) return "OIWSEC_md5RSA";
        if (oid.equals("1.3.14.3.2.4")) return "OIWSEC_md4RSA2";
        if (oid.equals("1.3.14.3.2.6")) return "OIWSEC_desECB";
        if (oid.equals("1.3.14.3.2.7")) return "OIWSEC_desCBC";
        if (oid.equals("1.3.14.3.2.8")) return "OIWSEC_desOFB";
        if (oid.equals("1.3.14.3.2.9")) return "OIWSEC_desCFB";
        if (oid.equals("1.3.14.3.2.10")) return "OIWSEC_desMAC";
        if (oid.equals("1.3.14.3.2.11")) return "OIWSEC_rsaSign";
        if (oid.equals("1.3.14.3.2.12")) return "OIWSEC_dsa";
        if (oid.equals("1.3.14.3.2.13")) return "OIWSEC_shaDSA";
        if (oid.equals("1.3.14.3.2.14")) return "OIWSEC_mdc2RSA";
        if (oid.equals("1.3.14.3.2.15")) return "OIWSEC_shaRSA";
        if (oid.equals("1.3.14.3.2.16")) return "OIWSEC_dhCommMod";
        if (oid.equals("1.3.14.3.2.17")) return "OIWSEC_desEDE";
        if (oid.equals("1.3.14.3.2.18")) return "OIWSEC_sha";
        if (oid.equals("1.3.14.3.2.19")) return "OIWSEC_mdc2";
        if (oid.equals("1.3.14.3.2.20")) return "OIWSEC_dsaComm";
        if (oid.equals("1.3.14.3.2.21")) return "OIWSEC_dsaCommSHA";
        if (oid.equals("1.3.14.3.2.22")) return "OIWSEC_rsaXchg";
        if (oid.equals("1.3.14.3.2.23")) return "OIWSEC_keyHashSeal";
        if (oid.equals("1.3.14.3.2.24")) return "OIWSEC_md2RSASign";
        if (oid.equals("1.3.14.3.2.25")) return "OIWSEC_md5RSASign";
        if (oid.equals("1.3.14.3.2.26")) return "OIWSEC_sha1";
        if (oid.equals("1.3.14.3.2.27")) return "OIWSEC_dsaSHA1";
        if (oid.equals("1.3.14.3.2.28")) return "OIWSEC_dsaCommSHA1";
        if (oid.equals("1.3.14.3.2.29")) return "OIWSEC_sha1RSASign";
        if (oid.equals("1.3.14.7.2")) return "OIWDIR";
        if (oid.equals("1.3.14.7.2.1")) return "OIWDIR_CRPT";
        if (oid.equals("1.3.14.7.2.2")) return "OIWDIR_HASH";
        if (oid.equals("1.3.14.7.2.3")) return "OIWDIR_SIGN";
        if (oid.equals("1.3.14.7.2.2.1")) return "OIWDIR_md2";
        if (oid.equals("1.3.14.7.2.3.1")) return "OIWDIR_md2RSA";
        if (oid.equals("2.16.840.1.101.2.1")) return "INFOSEC";
        if (oid.equals("2.16.840.1.101.2.1.1.1")) return "INFOSEC_sdnsSignature";
        if (oid.equals("2.16.840.1.101.2.1.1.2")) return "INFOSEC_mosaicSignature";
        if (oid.equals("2.16.840.1.101.2.1.1.3")) return "INFOSEC_sdnsConfidentiality";
        if (oid.equals("2.16.840.1.101.2.1.1.4")) return "INFOSEC_mosaicConfidentiality";
        if (oid.equals("2.16.840.1.101.2.1.1.5")) return "INFOSEC_sdnsIntegrity";
        if (oid.equals("2.16.840.1.101.2.1.1.6")) return "INFOSEC_mosaicIntegrity";
        if (oid.equals("2.16.840.1.101.2.1.1.7")) return "INFOSEC_sdnsTokenProtection";
        if (oid.equals("2.16.840.1.101.2.1.1.8")) return "INFOSEC_mosaicTokenProtection";
        if (oid.equals("2.16.840.1.101.2.1.1.9")) return "INFOSEC_sdnsKeyManagement";
        if (oid.equals("2.16.840.1.101.2.1.1.10")) return "INFOSEC_mosaicKeyManagement";
        if (oid.equals("2.16.840.1.101.2.1.1.11")) return "INFOSEC_sdnsKMandSig";
        if (oid.equals("2.16.840.1.101.2.1.1.12")) return "INFOSEC_mosaicKMandSig";
        if (oid.equals("2.16.840.1.101.2.1.1.13")) return "INFOSEC_SuiteASignature";
        if (oid.equals("2.16.840.1.101.2.1.1.14")) return "INFOSEC_SuiteAConfidentiality";
        if (oid.equals("2.16.840.1.101.2.1.1.15")) return "INFOSEC_SuiteAIntegrity";
        if (oid.equals("2.16.840.1.101.2.1.1.16")) return "INFOSEC_SuiteATokenProtection";
        if (oid.equals("2.16.840.1.101.2.1.1.17")) return "INFOSEC_SuiteAKeyManagement";
        if (oid.equals("2.16.840.1.101.2.1.1.18")) return "INFOSEC_SuiteAKMandSig";
        if (oid.equals("2.16.840.1.101.2.1.1.19")) return "INFOSEC_mosaicUpdatedSig";
        if (oid.equals("2.16.840.1.101.2.1.1.20")) return "INFOSEC_mosaicKMandUpdSig";
        if (oid.equals("2.16.840.1.101.2.1.1.21")) return "INFOSEC_mosaicUpdatedInteg";
        return oid;
    }

	public static ExtensionList parseSubjectAltNames(String subjectAltNames)
	{
		// Input is comma-separated type:value items such as "dns:host1,dns:host2". The type is
		// lower-cased and matched by prefix, and each supported item becomes one child of the
		// list. Since the split happens first, a value cannot contain a comma.
		ExtensionList result = new ExtensionList();
		String[] nameStrings = ByteUtil.split(subjectAltNames, ",");
		for (int i = 0; i < nameStrings.length; i++)
		{
			String thisName = nameStrings[i];
			int colonIndex = thisName.indexOf(':');
			// A colon index of 0 means an empty type and -1 means no colon at all; both throw
			// ApiException.
			if (colonIndex <= 0 || (colonIndex >= thisName.length()))
				throw new ApiException("Bad format in SubjectAltNames");
			String nameType = thisName.substring(0, colonIndex).toLowerCase();
			String nameData = thisName.substring(colonIndex + 1);
			int myCanonicalAltNameType = 0;
			SubjectAltNameValue newAltName = new SubjectAltNameValue();
			newAltName.subjectAltName = nameData;
			GeneralNameValue newContainedAltName = newAltName;
			if (nameType.startsWith("email"))
				// rfc822Name
				myCanonicalAltNameType = 1;
			else if (nameType.startsWith("uri"))
				// uniformResourceIdentifier
				myCanonicalAltNameType = 6;
			else if (nameType.startsWith("dns"))
				// dNSName
				myCanonicalAltNameType = 2;
			else if (nameType.startsWith("rid"))
				// registeredID
				myCanonicalAltNameType = 8;
			else if (nameType.startsWith("ip"))
				// iPAddress
				myCanonicalAltNameType = 7;
			else if (nameType.startsWith("dirname"))
				// directoryName, not supported.
				myCanonicalAltNameType = 0;
			else if (nameType.startsWith("othername"))
				// otherName, not supported.
				myCanonicalAltNameType = 0;
			else
				myCanonicalAltNameType = 0;
			if (myCanonicalAltNameType > 0)
			{
				// 0x80 ORed with the GeneralName number gives the context-specific tag, so dns (2)
				// becomes 0x82 and email (1) becomes 0x81. dirname, othername and unknown types
				// reach the throw instead.
				newContainedAltName.setTag(
					0x80 | myCanonicalAltNameType);
				result.addChild(newContainedAltName);
			}
			else throw new ApiException(nameType + " not supported.");
		}
		return result;
	}

	public static String formatSubjectAltNames(byte[] subjectAltNameExtension)
	{
		// The array must not be empty. A first byte of 0x04 marks an OCTET STRING wrapper, which
		// is removed before the GeneralNames list is decoded.
		if (subjectAltNameExtension[0] == 0x04)
		{ // Needs to be unwrapped inside an Octet String.
			IntEncoder ossWrapper = new IntEncoder();
			ossWrapper.decode(subjectAltNameExtension);
			subjectAltNameExtension = ossWrapper.content;
		}
		ExtensionList myDecodedValue = new ExtensionList();
		myDecodedValue.decode(subjectAltNameExtension);
		String formattedValue = "";
		for (int i = 0; i < myDecodedValue.getChildCount(); i++)
		{
			SubjectAltNameValue curName = (SubjectAltNameValue)myDecodedValue.getChild(i);
			if (curName.subjectAltName != null)
			{
				if (formattedValue.length() > 0)
					formattedValue += ",";
				// Prefixes match the ones parseSubjectAltNames reads, so its output parses again,
				// except dirname, which parseSubjectAltNames rejects. Type 0 gets no prefix,
				// entries with a null value are skipped, and any type not listed throws.
				String myAltNamePrefix = "";
				switch (curName.altNameType)
				{
					case 0:
						myAltNamePrefix = "";
						break;
					case 1:
						myAltNamePrefix = "email:";
						break;
					case 6:
						myAltNamePrefix = "uri:";
						break;
					case 2:
						myAltNamePrefix = "dns:";
						break;
					case 8:
						myAltNamePrefix = "rid:";
						break;
					case 7:
						myAltNamePrefix = "ip:";
						break;
					case 4:
						myAltNamePrefix = "dirname:";
						break;
					default:
						throw new ApiException("SubjectAltName type is not supported.");
				}
				formattedValue += myAltNamePrefix + curName.subjectAltName;
			}
		}
		return formattedValue;
	}

	public static int keyBitLength(byte[] asn123BigInteger)
	{
		// Reads the bytes as a signed big-endian integer and rounds its bit length up to a
		// multiple of 8. A 257-byte modulus with a zero sign byte has bitLength 2048 and gives
		// 2048, and a 2047-bit value also gives 2048.
		return ((new BigInteger(asn123BigInteger)).bitLength() + 7) / 8 * 8;
	}
	public static int certKeyBitLength(CertInfo certInfo)
	{
		// The key holder's type decides what is measured: the modulus for RSA, y for DSA, and the
		// raw point or key bytes for EC and EdDSA. Any other holder gives 0.
		GeneralNameValue gandpProperties = certInfo.key;
		if (gandpProperties instanceof DualFieldSequence)
		{
			return keyBitLength(((DualFieldSequence)gandpProperties).firstField.payload);
		}
		else if (gandpProperties instanceof FieldEncoder)
		{
			return keyBitLength(((FieldEncoder)gandpProperties).payload);
		}
		else if (gandpProperties instanceof BytePacket)
		{
			return keyBitLength(((BytePacket)gandpProperties).payload);
		}
		else
		{
			return 0;
		}
	}

	public static String keyAlgorithmName(CertInfo certInfo)
	{
		// Maps the public-key algorithm OID to a family name; an OID not listed gives "".
		String keyAlgorithmOid = certInfo.algorithm.algorithm.oid;
		if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1"))
		{
			return "RSA";
		}
		else if (keyAlgorithmOid.equals("1.2.840.10040.4.1"))
		{
			return "DSA";
		}
		else if (keyAlgorithmOid.equals("1.2.840.10045.2.1"))
		{
			return "ECC";
		}
		else if (
			keyAlgorithmOid.equals("1.3.101.112") ||
				keyAlgorithmOid.equals("1.3.101.113"))
		{
			return "EdDSA";
		}
		else return "";
	}

	public static PublicKey toPublicKey(CertInfo certInfo)
	{
		// Construct and return a PublicKey object.
		PublicKey result = null;
		// The key holder's type decides the key built. A DualFieldSequence is read as RSA modulus
		// and exponent, a FieldEncoder as DSA y with p, q and g decoded from the algorithm
		// parameters, and a BytePacket as an EC or EdDSA key. Values are read with BigInteger(1,
		// ...), so a leading sign byte does not matter. Every failure, and an unknown holder type,
		// raises ApiException 280.
		GeneralNameValue gandpProperties = certInfo.key;
		if (gandpProperties instanceof DualFieldSequence)
		{
			try
			{
				KeyFactory kf = KeyFactory.getInstance("RSA");
				BigInteger modulus = new BigInteger(
					1, ((DualFieldSequence)gandpProperties).firstField.payload);
				BigInteger exponent = new BigInteger(
					1, ((DualFieldSequence)gandpProperties).secondField.payload);
				result = kf.generatePublic(new RSAPublicKeySpec(
					modulus, exponent));
			}
			catch (Exception ex)
			{
				throw new ApiException(
					280,
					"Could not validate key data.");
			}
		}
		else if (gandpProperties instanceof FieldEncoder)
		{
			try
			{
				// Parse DSA parameters.
				ThreeItemSequence dsaParameters = new ThreeItemSequence();
				dsaParameters.decode(certInfo.algorithm.parameters.getContent());
				BigInteger y = new BigInteger(
					1, ((FieldEncoder)gandpProperties).payload);
				BigInteger p = new BigInteger(
					1, dsaParameters.p.payload);
				BigInteger q = new BigInteger(
					1, dsaParameters.q.payload);
				BigInteger g = new BigInteger(
					1, dsaParameters.g.payload);
				DSAPublicKeySpec keySpec =
					new DSAPublicKeySpec(y, p, q, g);
				KeyFactory kf = KeyFactory.getInstance("DSA");
				result = kf.generatePublic(keySpec);
			}
			catch (Exception ex)
			{
				throw new ApiException(
					280,
					"Could not validate key data.");
			}
		}
		else if (gandpProperties instanceof BytePacket)
		{
			try
			{
				// EC or EdDSA public key; the curve comes from the parameters.
				String curveOid = ((ObjectIdentifier2)certInfo.algorithm.parameters).oid;
				// Curve indices 3 and 4 are the EdDSA curves, as in buildCertificate. Every other
				// index is decoded as an EC point on the curve named by the parameters OID.
				int curveIndex = CurveRegistry.curveIndexFromOid(curveOid);
				if (curveIndex == 3 || // ed25519
					curveIndex == 4) // ed448
				{
					EdDSAParameterSpec2 edSpec = new EdDSAParameterSpec2(curveIndex);
					result = new SshEd25519PublicKey(
						gandpProperties.content, edSpec);
				}
				else
				{
					ECParameterSpec ecParams = AbstractEcKey.getCurveSpec(curveOid);
					ECPoint ecPoint = AbstractEcKey.decodePoint(
						gandpProperties.content, curveOid);
					result = new ECPublicKeyImpl2(ecPoint, ecParams, curveOid);
				}
			}
			catch (Exception ex)
			{
				throw new ApiException(
					280,
					"Could not validate key data.");
			}
		}
		else
		{
			throw new ApiException(280,
				"Unrecognized public key format.");
		}
		return result;
	}

	public static String publicKeyPem(CertInfo certInfo)
	{
		// Encodes the whole public-key info. RSA and DSA are wrapped in PEM with their own labels,
		// and any other algorithm comes back as the raw bytes turned into a string by
		// ByteUtil.bytesToString.
		byte[] publicKeyBytes = certInfo.getContent();
		String algType = certInfo.algorithm.algorithm.oid;
		if (algType.equals("1.2.840.113549.1.1.1")) // RSA
		{
			publicKeyBytes = ByteUtil.wrapPem(publicKeyBytes, "RSA PUBLIC KEY");
		}
		else if (algType.equals("1.2.840.10040.4.1")) // DSA
		{
			publicKeyBytes = ByteUtil.wrapPem(publicKeyBytes, "DSA PUBLIC KEY");
		}
		return ByteUtil.bytesToString(publicKeyBytes);
	}

	public static Vector toExtensions(ExtensionList4 myExtensions)
	{
		// Reverses the extension encoding of buildCertificate. Each record becomes a NamedPayload
		// of OID, value bytes and a critical flag, which is true only when the body is present and
		// its first byte is not zero.
		Vector result = new Vector();
		for (int i = 0; i < myExtensions.getChildCount(); i++)
		{
			RecordCodec myExt = (RecordCodec)myExtensions.getChild(i);
			result.add(new NamedPayload(
				myExt.headerCodec.oid,
				myExt.trailerCodec.getContent(),
				myExt.bodyCodec.isLengthKnown() &&
					myExt.bodyCodec.content[0] != 0));
		}
		return result;
	}

	public static byte[] readFile(String filenameToRead)
	{
		// A missing file returns ByteDefaults.EMPTY_BYTES instead of throwing. Otherwise the file
		// is read in 64 KiB chunks into a ByteArrayBuilder until read returns no bytes. Any
		// failure becomes ApiException 305, naming only the file's name and not its directory.
		File fileToRead = new File(filenameToRead);
		byte[] buffer;
		if (!fileToRead.exists())
			return ByteDefaults.EMPTY_BYTES;
		ByteArrayBuilder accum = new ByteArrayBuilder();
		buffer = new byte[64 * 1024];
		FileInputStream fileStream = null;
		try
		{
			int bytesRead;
			fileStream = new FileInputStream(fileToRead);
			while ((bytesRead = fileStream.read(buffer)) > 0)
				accum.append(buffer, 0, bytesRead);
			fileStream.close();
			// Clearing the reference after a successful close stops the finally block from closing
			// the stream a second time.
			fileStream = null;
		}
		catch (Exception ex)
		{
			throw new ApiException(
				305,
				"Could not read file (" +
				fileToRead.getName() + ").");
		}
		finally
		{
			try
			{
				if (fileStream != null)
					fileStream.close(); // best effort
			}
			catch (Exception ex) {}
		}
		return accum.toByteArray();
	}
}
