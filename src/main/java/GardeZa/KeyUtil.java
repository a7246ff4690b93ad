/*
 * Key and certificate utilities layered on BinaryCodec and the package's ASN.1 classes. JCA keys
 * are turned into key beans (EncryptedKeyParts, DsaParams, EccKeyParams), which are padded to
 * fixed widths and exported as XML, DER, PEM or PKCS#8, optionally under a password.
 * createCertificate generates a key pair, has buildCertificateStructure sign a certificate for it,
 * and packs key and certificates into a password-encrypted, MAC-protected PKCS#12 structure. Other
 * helpers convert distinguished names and ASN.1 times, map OIDs to names, verify certificate and
 * CSR signatures, parse a CSR into a CertificateWrapper with an optional text dump, and read
 * files. Shared state is static: the OID label table and the compiled patterns.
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
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

class KeyUtil
{
	/**
	 * Bit masks paired by index with KEY_USAGE_NAMES, highest bit first: 0x80 goes with "Digital
	 * Signatures" and 0x01 with "Encryption Only".
	 */
	public static final int[] KEY_USAGE_BITS =
	{ 
		0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 
	};

	public static final String[] KEY_USAGE_NAMES =
	{ 
		"Digital Signatures", "Key Authentication", "Key Encryption", 
		"Data Encryption", "Key Agreement", "Certificate Signing", 
		"Key Signing", "Encryption Only" 
	};
	
	/**
	 * Group 9 holds the base64 body that decodePemBody reads, and each body line must end in a
	 * line break. The END line must repeat the same dash run (\2) and label (\3) as BEGIN; the
	 * label is "CERTIFICATE" or a PRIVATE or PUBLIC KEY label with optional leading words in group
	 * 6. Group 8 takes "Name: value" header lines, where a trailing backslash continues the value.
	 */
	public static RegexPattern PEM_PATTERN = new RegexPattern(
		"((-{4,5})[ \\t]?BEGIN ((((?:(.+) )?(PRIVATE|PUBLIC)) KEY)|CERTIFICATE)[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:[\\r\\n|\\r|\\n]*)((?:[a-zA-Z0-9+/]+={0,2}(?:[\\r\\n|\\r|\\n]+))+)(\\2[ \\t]?END \\3[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)",
		 6);

	/**
	 * Group 1 is the header name up to the colon and group 2 its value, which may run on over
	 * lines ending in a backslash.
	 */
	public static RegexPattern HEADER_PATTERN = new RegexPattern(
		"([^: \\t\\r\\n]+)[ \\t]*:((?:[^\\\\\\r\\n]*(?:[ \\t]*\\\\(?:\\r\\n|\\r|\\n))*)+)(?:\\r\\n|\\r|\\n)",
		6);

	/**
	 * Group 1 is the whole key type, group 6 the base64 key blob and group 7 the optional comment
	 * after a space.
	 */
	public static RegexPattern SSH_PUBLIC_PATTERN = new RegexPattern(
		"((ssh-(rsa|dsa|dss|ed25519))|(ecdsa-sha2-nistp(256|384|521))) ([a-zA-Z0-9+/]+={0,2})(?: (.*))?",
		6);

	/**
	 * Group 1 is the format version, 2 the key type, 7 the encryption name ("aes256-cbc" or
	 * "none", the two values decryptAesPkcs8 accepts), 8 the comment, 9 and 10 the public line
	 * count and base64, 11 and 12 the private line count and base64, 13 the alphanumeric MAC.
	 */
	public static RegexPattern PUTTY_KEY_PATTERN = new RegexPattern(
		"PuTTY-User-Key-File-(1|2):[ \\t]*((ssh-(rsa|dsa|dss|ed25519))|(ecdsa-sha2-nistp(256|384|521)))[ \\t]*(?:[\\r\\n|\\r|\\n]*)Encryption:[ \\t]*(aes256-cbc|none)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Comment:[ \\t]*(.*)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Public-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-MAC:[ \\t]*([a-zA-Z0-9]+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)",
		6);

	//-----------------------------------------------------------------------------
	// Static fields.
	//-----------------------------------------------------------------------------
	
	protected static Hashtable oidNames = new Hashtable();
	
	public static int flags = 0;
	
	/**
	 * Fills the OID-to-label table once at class load; dnToString maps OIDs to labels through it
	 * and oidForName searches it the other way, so a label used twice would make the reverse
	 * lookup return whichever OID the scan meets first.
	 */
	static
	{
		ArrayUtil.put(oidNames, "1.2.840.113549.1.9.1", "E");
		ArrayUtil.put(oidNames, "2.5.4.3", "CN");
		ArrayUtil.put(oidNames, "2.5.4.6", "C");
		ArrayUtil.put(oidNames, "2.5.4.7", "L");
		ArrayUtil.put(oidNames, "2.5.4.8", "S");
		ArrayUtil.put(oidNames, "2.5.4.9", "STREET");
		ArrayUtil.put(oidNames, "2.5.4.10", "O");
		ArrayUtil.put(oidNames, "2.5.4.11", "OU");
		ArrayUtil.put(oidNames, "2.5.4.12", "T");
		ArrayUtil.put(oidNames, "2.5.4.17", "PostalCode");
		ArrayUtil.put(oidNames, "2.5.4.4", "SN");
		ArrayUtil.put(oidNames, "2.5.4.42", "G");
		ArrayUtil.put(oidNames, "2.5.4.43", "I");
	}
	
	//-----------------------------------------------------------------------------
	// Static miscellaneous methods.
	//-----------------------------------------------------------------------------
	
	public static Date parseAsn1Time(int aTag, String aValue)
	{
		// Tag 24 (GeneralizedTime) is tried against each listed pattern in turn. Any other tag is
		// taken as a two-digit-year time: a value whose first two digits are below 50 gets "20"
		// prepended before parseGmtDate reads it, matching formatUtcTime, which writes a two-digit
		// year only before 2050. Example: a value starting "49" becomes "2049...", one starting
		// "50" is passed on unchanged.
		if (aTag == 24)
			return DateUtil.parseAnyFormat(aValue, new String[] { "yyyyMMddHH", "yyyyMMddHHmm", "yyyyMMddHHmmss", "yyyyMMddHHmmss.SSS",
				"yyyyMMddHH'Z'", "yyyyMMddHHmm'Z'", "yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss.SS'Z'", "yyyyMMddHHmmss.SSS'Z'"}, true);
		else
		{
			if (ByteUtil2.parseInt(aValue.substring(0, 2)) < 50)
				aValue = "20" + aValue;
			return DateUtil.parseGmtDate(aValue);
		}
	}
	
	/**
	 * Returns null for an OID without a label.
	 */
	public static String oidName(String aOid)
	{
		return (String)ArrayUtil.get(oidNames, aOid);
	}
	
	public static DistinguishedName parseDn(String aName)
	{
		DistinguishedName m = new DistinguishedName();
		StringBuffer n = new StringBuffer();
		StringBuffer v = new StringBuffer();
		boolean name = true;
		boolean quotation = false;
		boolean out = false;
		SequenceEncoder av;
		DnComponent rdn;
		String x;
		
		for (int i = 0; i < aName.length(); i++)
		{
			char c = aName.charAt(i);
			
			if (name)
			{
				if (c == '=')
					name = false;
				else if (c != ' ')
					n.append(c);
			}
			else
			{
				if (quotation)
				{
					if (c == '\"')
					{
						quotation = false;
						v.append(c);
					}
					else
						v.append(c);
				}
				else if (c == '\"')
				{
					quotation = true;
					v.append(c);
				}
				else if (c == ',')
				{
					name = true;
					out = true;
				}
				else
					v.append(c);
				
				// The last character also closes the attribute, so the final pair needs no
				// trailing comma; input that ends while still in the name part adds nothing.
				if (i == aName.length() - 1)
					out = true;

				if (out)
				{
					av = new SequenceEncoder();
					x = oidForName(n.toString());
					av.inner.oid = x;
					av.outer.tag = stringTagFor(x);
					av.outer.content = ByteUtil2.encodeText(v.toString());
					rdn = new DnComponent();
					rdn.add(av);
					m.add(rdn);
					out = false;
					n = new StringBuffer();
					v = new StringBuffer();
				}
			}
		}

		return m;
	}
	
	/**
	 * Joins every attribute of every RDN as "label=value" with ", ". A tag-30 value is read as
	 * UTF-16BE, any other through ByteUtil2.toText. A value containing a comma is quoted unless it
	 * already starts or ends with a quote, so parseDn reads it back as one value. OIDs with a
	 * label in oidNames print the label, others the dotted OID.
	 */
	public static String dnToString(DistinguishedName aDN)
	{
		Vector v = aDN.rdns;
		String x, oid, s = "";
		Vector rdns;
		SequenceEncoder av;
		
		for (int i = 0; i < v.size(); i++)
		{
			rdns = ((DnComponent)v.get(i)).attributes;
			
			for (int j = 0; j < rdns.size(); j++)
			{
				av = (SequenceEncoder)rdns.get(j);
				oid = av.inner.oid;
				
				if (av.outer.tag == 30)
					x = ByteUtil2.decode(av.outer.content, "UTF-16BE");
				else
					x = ByteUtil2.toText(av.outer.content);
				if (x.indexOf(",") >= 0 && !x.startsWith("\"") && !x.endsWith("\""))
					x = "\"" + x + "\"";
				if (KeyUtil.oidName(oid) != null)
					oid = KeyUtil.oidName(oid);
				s += (s.length() > 0 ? ", " : "") + oid + "=" + x;
			}
		}
		
		return s;
	}

	/**
	 * Returns the first OID whose label equals aName exactly, case included. An unknown name, such
	 * as a dotted OID, comes back unchanged, so parseDn accepts raw OIDs as attribute names.
	 */
	private static String oidForName(String aName)
	{
		ValueHolder cur = ArrayUtil.keys(oidNames);
		
		while (cur.isPresent())
		{
			String x = (String)cur.getValue();
			
			if (aName.equals((String)ArrayUtil.get(oidNames, x)))
				return x;
		}
		
		return aName;
	}
	
	// IA5String for e-mail and domain component attributes, PrintableString otherwise.
	private static int stringTagFor(String aOid)
	{
		if (aOid.equals("1.2.840.113549.1.9.1") || aOid.equals("0.9.2342.19200300.100.1.25") ||
				aOid.equals("0.9.2342.19200300.100.1.3") || aOid.equals("1.2.840.113549.1.9.2"))
			return 22;
		else
			return 19;
	}
	
	/**
	 * Formats the time in GMT with a two-digit and a four-digit year and picks by the year, taken
	 * as the first four characters of the long form: below 2050 the 13-character yyMMddHHmmss'Z'
	 * form, otherwise the 15-character form.
	 */
	public static String formatUtcTime(Date aTime)
	{
		DateFormat f = new SimpleDateFormat("yyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		String shortTime = f.format(aTime) + "Z";
		f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		String longTime = f.format(aTime) + "Z";
		
		if (longTime.substring(0, 4).compareTo("2050") < 0)
			return shortTime;
		else
			return longTime;
	}
	
	//-----------------------------------------------------------------------------
	// Methods for converting keys to key beans.
	//-----------------------------------------------------------------------------

	public static Object toKeyBean(CertificateWrapper aKey)
	{
		// RSA only; the private key is included when the wrapper has one.
		return rsaKeyPairFrom(aKey, false);
	}
	
	/**
	 * aNoPrivate skips reading the private key. The public key is dropped when the wrapper has no
	 * public-key PEM and the private key when hasPrivateKey is false; with both dropped,
	 * toRsaKeyBean returns null. The casts throw ClassCastException when the wrapper holds a
	 * non-RSA key.
	 */
	public static Object rsaKeyPairFrom(CertificateWrapper aKey, boolean aNoPrivate)
	{
		RSAPrivateKey priv = aNoPrivate ? null : (RSAPrivateKey)aKey.getPrivateKey();
		RSAPublicKey pub = (RSAPublicKey)aKey.getPublicKey();
		
		if (aKey.getPublicKeyPem().length() <= 0)
			pub = null;
		if (!aKey.hasPrivateKey())
			priv = null;

		return toRsaKeyBean(priv, pub);
	}
	
	/**
	 * Public fields are copied first and private ones after, so the private key's modulus is kept
	 * when both are given. Only an RSAPrivateCrtKey supplies the public exponent and CRT values
	 * from the private side. BigInteger.toByteArray keeps a sign byte, so a modulus of exactly
	 * 2048 bits is stored as 257 bytes until padRsaParams trims it.
	 */
	public static Object toRsaKeyBean(RSAPrivateKey aPriv, RSAPublicKey aPub)
	{
		if (aPriv == null && aPub == null)
			return null;
		else
		{
			EncryptedKeyParts k = new EncryptedKeyParts();
			
			if (aPub != null)
			{
				k.modulus = toBytes(aPub.getModulus());
				k.publicExponent = toBytes(aPub.getPublicExponent());
			}
			if (aPriv != null)
			{
				k.modulus = toBytes(aPriv.getModulus());
				k.privateExponent = toBytes(aPriv.getPrivateExponent());
				
				if (aPriv instanceof RSAPrivateCrtKey)
				{
					RSAPrivateCrtKey crt = (RSAPrivateCrtKey)aPriv;

					k.publicExponent = toBytes(crt.getPublicExponent());
					k.prime1 = toBytes(crt.getPrimeP());
					k.prime2 = toBytes(crt.getPrimeQ());
					k.exponent1 = toBytes(crt.getPrimeExponentP());
					k.exponent2 = toBytes(crt.getPrimeExponentQ());
					k.coefficient = toBytes(crt.getCrtCoefficient());
				}
			}
			return k;
		}
	}
	
	public static Object dsaKeyPairFrom(CertificateWrapper aKey)
	{
		DSAPrivateKey priv = (DSAPrivateKey)aKey.getPrivateKey();
		DSAPublicKey pub = (DSAPublicKey)aKey.getPublicKey();
		
		if (aKey.getPublicKeyPem().length() <= 0)
			pub = null;
		if (!aKey.hasPrivateKey())
			priv = null;

		return toDsaKeyBean(priv, pub);
	}
	
	/**
	 * y comes from the public key and x from the private key; p, q and g come from the private
	 * key's parameters when present, else from the public key's. j is left unset.
	 */
	public static Object toDsaKeyBean(DSAPrivateKey aPriv, DSAPublicKey aPub)
	{
		if (aPriv == null && aPub == null)
			return null;
		else
		{
			DsaParams k = new DsaParams();
			DSAParams p = null;
			
			if (aPub != null)
			{
				k.y = toBytes(aPub.getY());
				p = aPub.getParams();
			}
			if (aPriv != null)
			{
				k.x = toBytes(aPriv.getX());
				p = aPriv.getParams();
			}
			if (p != null)
			{
				k.p = toBytes(p.getP());
				k.g = toBytes(p.getG());
				k.q = toBytes(p.getQ());
			}
			
			return k;
		}
	}

	public static Object ecKeyPairFrom(CertificateWrapper aKey)
	{
		ECPrivateKey priv = (ECPrivateKey)aKey.getPrivateKey();
		ECPublicKey pub = (ECPublicKey)aKey.getPublicKey();
		
		if (aKey.getPublicKeyPem().length() <= 0)
			pub = null;
		if (!aKey.hasPrivateKey())
			priv = null;

		return toEcKeyBean(priv, pub);
	}
	
	/**
	 * The curve id is taken from the private key's parameters, else the public key's, through
	 * EcKeyMaterial.curveToId. The private scalar and both coordinates are resized with
	 * CurveRegistry.fixLength to the curve's coordinate length, since toByteArray may add a sign
	 * byte or be shorter when the value has leading zeros. A present key whose curve maps to -1
	 * raises CodedException2 280.
	 */
	public static Object toEcKeyBean(ECPrivateKey aPriv, ECPublicKey aPub)
	{
		if (aPriv == null && aPub == null)
			return null;
		else
		{
			EccKeyParams k = new EccKeyParams();
			ECParameterSpec p = null;
			int i = -1;
			
			if (aPriv != null)
			{
				p = aPriv.getParams();
				i = EcKeyMaterial.curveToId(p);
				k.privateValue = CurveRegistry.fixLength(toBytes(aPriv.getS()),
					CurveRegistry.coordinateLength(i));
			}
			if (aPub != null)
			{
				p = aPub.getParams();
				if (i == -1)
					i = EcKeyMaterial.curveToId(p);
				k.publicX = CurveRegistry.fixLength(toBytes(aPub.getW().getAffineX()),
					CurveRegistry.coordinateLength(i));
				k.publicY = CurveRegistry.fixLength(toBytes(aPub.getW().getAffineY()),
					CurveRegistry.coordinateLength(i));
			}
			if (p != null)
			{
				if (i == -1)
					throw new CodedException2(280, "Error decoding key: unsupported EC curve.");
				k.curveId = i;
			}
			
			return k;
		}
	}

	/**
	 * Same steps as the RSA, DSA and EC variants, for EdDsaPrivateKey and EdDsaPublicKey.
	 */
	public static Object edKeyPairFrom(CertificateWrapper aKey)
	{
		EdDsaPrivateKey priv = (EdDsaPrivateKey)aKey.getPrivateKey();
		EdDsaPublicKey pub = (EdDsaPublicKey)aKey.getPublicKey();
		
		if (aKey.getPublicKeyPem().length() <= 0)
			pub = null;
		if (!aKey.hasPrivateKey())
			priv = null;

		return toEdKeyBean(priv, pub);
	}
	
	/**
	 * Stores the private seed, the raw public key bytes and the curve number from the parameters,
	 * the private side's curve taking precedence.
	 */
	public static Object toEdKeyBean(EdDsaPrivateKey aPriv, EdDsaPublicKey aPub)
	{
		if (aPriv == null && aPub == null)
			return null;
		else
		{
			EccKeyParams k = new EccKeyParams();
			EdDSAParameterSpec p = null;
			int i = -1;
			
			if (aPriv != null)
			{
				p = aPriv.getParameters();
				i = p.getCurve();
				k.edPrivate = aPriv.getSeedBytes();
			}
			if (aPub != null)
			{
				p = aPub.getParameters();
				if (i == -1)
					i = p.getCurve();
				k.edPublic = aPub.getRawKey();
			}
			if (p != null)
			{
				if (i == -1)
					throw new CodedException2(280, "Error decoding key: unsupported EdDSA curve.");
				k.curveId = i;
			}
			
			return k;
		}
	}
	
	//-----------------------------------------------------------------------------
	// Methods for padding key bean components.
	//-----------------------------------------------------------------------------

	public static void padDsaParams(DsaParams aParams)
	{
		// Rounds p's length in bits to a multiple of 64, which also absorbs a sign byte: a
		// 129-byte p gives (1032 + 8) / 64 = 16, so 1024 bits, and so does a 128-byte p. y, g and
		// p are resized to size / 8 bytes. q and x get 160 bits below 2048, 224 below 3072 and 256
		// otherwise, e.g. 20 bytes for a 1024-bit p. Null y, g, q or x stay null; p must be set.
		int size = ((aParams.p.length * 8 + 8) / 64) * 64;
		
	    aParams.y = leftPad(size / 8, aParams.y);
	    aParams.g = leftPad(size / 8, aParams.g);
	    aParams.p = leftPad(size / 8, aParams.p);
	    
	    if (size < 2048)
	    	size = 160;
	    else if (size < 3072)
	    	size = 224;
	    else
	    	size = 256;
	    
	    aParams.q = leftPad(size / 8, aParams.q);
	    aParams.x = leftPad(size / 8, aParams.x);
	}
	
	/**
	 * Works out the modulus size in whole 8-byte steps: a remainder under 4 bytes rounds down, 4
	 * or more rounds up. Example: a 257-byte modulus, sign byte included, gives 256 bytes, 2048
	 * bits. The modulus and private exponent are resized to the full size and the primes, CRT
	 * exponents and coefficient to half of it, 128 bytes here. Without a modulus nothing changes.
	 */
	public static void padRsaParams(EncryptedKeyParts aParams)
	{
		if (aParams.modulus == null)
			return;
			
		int size = aParams.modulus.length;
	    
	    size -= (size % 8);
	    size += (aParams.modulus.length % 8 < 4) ? 0 : 8;
	    size *= 8;
	    
	    aParams.modulus = leftPad(size / 8, aParams.modulus);
	    aParams.privateExponent = leftPad(size / 8, aParams.privateExponent);
 		aParams.prime1 = leftPad(size / 16, aParams.prime1);
	    aParams.prime2 = leftPad(size / 16, aParams.prime2);
	    aParams.exponent2 = leftPad(size / 16, aParams.exponent2);
	    aParams.coefficient = leftPad(size / 16, aParams.coefficient);
	    aParams.exponent1 = leftPad(size / 16, aParams.exponent1);
	}
	
	/**
	 * Fits the array to aSize bytes at its right-hand end: shorter input gains leading zeros,
	 * longer input loses its leading bytes, and equal input is returned as the same array. With
	 * aSize 4, {9} becomes {0, 0, 0, 9} and {0, 1, 2, 3, 4} becomes {1, 2, 3, 4}. Null stays null.
	 */
	public static byte[] leftPad(int aSize, byte[] aBytes)
	{
		if (aBytes == null)
			return null;
		
		int diff = aSize - aBytes.length;
				
		if (diff != 0)
		{
			byte[] b = new byte[aBytes.length + diff];
			
			if (diff > 0)
				System.arraycopy(aBytes, 0, b, diff, aBytes.length);
			else
				System.arraycopy(aBytes, -diff, b, 0, b.length);
			return b;
		}
		
		return aBytes;
	}
	
	//-----------------------------------------------------------------------------
	// Methods for key conversion.
	//-----------------------------------------------------------------------------

	public static String keyToXml(CertificateWrapper aKey, boolean aFull)
	{
		// Key type 1 is exported with rsaToXml and type 2 with dsaToXml; a null key, any other
		// type or a wrapper yielding no bean gives "".
		Object k1;
		
		if (aKey == null)
			return "";
		
		if (aKey.getKeyType() == 1)
		{
			k1 = toKeyBean(aKey);
			
			if (k1 == null)
				return "";
			else
				return rsaToXml((EncryptedKeyParts)k1, aFull);
		}
		else if (aKey.getKeyType() == 2)
		{
			k1 = dsaKeyPairFrom(aKey);
			
			if (k1 == null)
				return "";
			else
				return dsaToXml((DsaParams)k1, aFull);
		}
		else
			return "";
	}
	
	public static String rsaToXml(EncryptedKeyParts aKey, boolean aFull)
	{
		StringBuffer b = new StringBuffer();
		
		// Pads the bean in place, so the caller's bean is left padded too and every number has the
		// fixed width worked out in padRsaParams.
		padRsaParams(aKey);
		b.append("<RSAKeyValue>");		
		appendXmlElement(b, "Modulus", aKey.modulus);
		appendXmlElement(b, "Exponent", aKey.publicExponent);
		
		// Without aFull only modulus and exponent are written; the private parts follow in P, Q,
		// DP, DQ, InverseQ, D order.
		if (aFull)
		{
			appendXmlElement(b, "P", aKey.prime1);
			appendXmlElement(b, "Q", aKey.prime2);
			appendXmlElement(b, "DP", aKey.exponent1);
			appendXmlElement(b, "DQ", aKey.exponent2);
			appendXmlElement(b, "InverseQ", aKey.coefficient);
			appendXmlElement(b, "D", aKey.privateExponent);
		}
		
		b.append("</RSAKeyValue>");
		return b.toString();
	}
	
	public static String dsaToXml(DsaParams aKey, boolean aFull)
	{
		// Pads in place like rsaToXml. J is written only when the bean's j field is filled, which
		// toDsaKeyBean never does.
		padDsaParams(aKey);
		StringBuffer b = new StringBuffer();
		
		b.append("<DSAKeyValue>");
		appendXmlElement(b, "P", aKey.p);
		appendXmlElement(b, "Q", aKey.q);
		appendXmlElement(b, "G", aKey.g);
		appendXmlElement(b, "Y", aKey.y);
		appendXmlElement(b, "J", aKey.j);
		
		if (aFull)
			appendXmlElement(b, "X", aKey.x);
		
		b.append("</DSAKeyValue>");
		return b.toString();
	}

	private static void appendXmlElement(StringBuffer aSb, String aTag, byte[] aValue)
	{
		// A null or empty value writes no element at all, so missing key parts vanish from the XML
		// instead of appearing empty.
		if (aValue != null && aValue.length > 0)
		{
			aSb.append("<" + aTag + ">");
			aSb.append(ByteUtil2.toAscii(ByteUtil2.toBase64(aValue, false)));
			aSb.append("</" + aTag + ">");
		}
	}

	/**
	 * Keeps BigInteger's two's-complement form, sign byte included.
	 */
	private static byte[] toBytes(BigInteger aValue)
	{
		if (aValue == null)
			return null;
		else
			return aValue.toByteArray();
	}
	
	//-----------------------------------------------------------------------------
	// Methods for instantiating key stores.
	//-----------------------------------------------------------------------------

	public static KeyStore openKeyStore(int aFormat, String aProvider)
	{
		String s = "jks";
		KeyStore k;
				
		// Formats 2 and 3 select "pkcs12"; every other value, including 4 and 5, keeps "jks". A
		// non-empty provider name is passed to KeyStore.getInstance. The store comes back
		// unloaded, so load must be called on it before use; any lookup failure becomes
		// CodedException2 271.
		switch (aFormat)
		{
			case 2:
			case 3:
				s = "pkcs12";
				break;
				
			case 4:
			case 5:
				s = "jks";
				break;
		}
		
		try
		{
			if (aProvider != null && aProvider.length() > 0)
				k = KeyStore.getInstance(s, aProvider);
			else
				k = KeyStore.getInstance(s);
		}
		catch (Exception xx)
		{
			throw new CodedException2(271, "Cannot open certificate store: " + CodedException2.messageOf(xx));
		}

		return k;
	}
	
	//-----------------------------------------------------------------------------
	// Methods for reading files.
	//-----------------------------------------------------------------------------
	
	public static byte[] readFileBytes(String aPath)
	{
		// Failure to open raises 303; failure to read or a file shorter than expected raises 305.
		// The buffer is sized from File.length when called, and the loop stops when read returns 0
		// or less. An empty file gives an empty array, since read asks for 0 bytes and returns 0.
		// The stream is closed whether reading succeeds or not.
		FileInputStream s = null;
		
		try
		{
			s = new FileInputStream(aPath);
		}
		catch (IOException xx)
		{
			throw new CodedException2(303,
				"Could not open file (" + aPath + ").");
		}
		
		byte[] b = new byte[(int)new File(aPath).length()];
		int i = 0, j = 0;

		try
		{
			while ((i = s.read(b, j, b.length - j)) > 0 && j < b.length)
				j += i;
		}
		catch (IOException xx)
		{
			throw new CodedException2(305,
				"Could not read file contents (" + aPath + ").");
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (IOException xx) {}
		}

		if (j < b.length)
			throw new CodedException2(305,
				"Could not read file contents: reached unexpected EOF (" + aPath + ").");
		
		return b;
	}

	//-----------------------------------------------------------------------------
	// Methods for hashing.
	//-----------------------------------------------------------------------------
	
	public static String digestToString(String aName, byte[] aData)
	{
		// Null or empty data gives "". A failing hash lookup or digest is swallowed, leaving d at
		// its default, which is then grouped by 8 and formatted.
		if (aData == null || aData.length == 0)
			return "";
		
		byte[] d = SecurityConfig.emptyBytes;
		
		try
		{
			d = HashAlgorithm.forName(aName).digest(aData);
		}
		catch (Exception xx) {}

		return ByteUtil2.toText(ByteUtil2.groupBytes(8, d, 0, d.length));
	}
	
	//-----------------------------------------------------------------------------
	// Methods for decoding PEM data.
	//-----------------------------------------------------------------------------

	protected static byte[] decodePemBody(byte[] aPem)
	{
		// Looks for the first PEM block anywhere in the text; its group 9 body goes through
		// ByteUtil2.fromText and ensurePositive. Input without a PEM block is returned as given,
		// so callers can pass PEM or binary.
		LineReader m = PEM_PATTERN.matcher(ByteUtil2.toAscii(aPem));
		byte[] r = null;
		String s = "";
		
		if (m.find())
		{
			s = m.group(9);
			r = ByteUtil2.fromText(s);
			return ensurePositive(r);
		}
		else
			return aPem;
	}
	
	/**
	 * Prepends one zero byte when ByteUtil2.isPositive returns false.
	 */
	public static byte[] ensurePositive(byte[] aValue)
	{
		if (!ByteUtil2.isPositive(aValue))
			aValue = ByteUtil2.prependZeros(1, aValue);
		return aValue;
	}
	
	//-----------------------------------------------------------------------------
	// Methods for PEM data decryption.
	//-----------------------------------------------------------------------------

	// Decrypts the data with a key derived from the password.
	public static byte[] encryptPemData(byte[] aData, String aPassword, String aAlgorithm, byte[] aSeed, boolean aNoisy)
	{
		// No PRF, zero iterations and no separate IV, so encryptPemDataFull takes its IV from the
		// seed or, when aNoisy, from its own 8-byte array.
		return encryptPemDataFull(aData, aPassword, aAlgorithm, aSeed, aNoisy, null, 0, null);
	}
	
	// Decrypts the data with a key derived from the password.
	public static byte[] encryptPemDataFull(byte[] aData, String aPassword, String aAlgorithm, byte[] aSeed, boolean aNoisy,
		String aPrf, int aIterations, byte[] aIv)
	{
		// KeyDeriver2 gets the password as salt and at most the first 8 seed bytes as secret,
		// fills a key of the length the algorithm needs, and the cipher from
		// BinaryCodec.getSymmetricCipher runs as a decryptor. Any failure in derivation or
		// decryption becomes CodedException2 271.
		BlockCipher2 c = null;
		KeyDeriver2 g;
		String m = null;
		byte[] k = null, s = null;
		int z = 0;
		
		// Null or "none", in any case, means the data is not encrypted and is returned as is.
		if (aAlgorithm == null || aAlgorithm.equalsIgnoreCase("none"))
			return aData;
		
		// The three 3DES names match case-sensitively and need a 24-byte key; "AES-128-CBC"
		// matches in any case and needs 16 bytes; other names raise 271.
		if (aAlgorithm.equals("DES-EDE3-CBC") || aAlgorithm.equals("3des-cbc") || aAlgorithm.equals("DES-EDE3-CFB"))
		{
			m = "3des";
			z = 24;
		}
		else if (aAlgorithm.equalsIgnoreCase("AES-128-CBC"))
		{
			m = "aes";
			z = 16;
		}
		else
			throw new CodedException2(271,
				"Cannot open certificate store: unknown algorithm identifer \"" + aAlgorithm + "\".");
		k = new byte[z];
		
		if (aNoisy)
			s = new byte[8];

		try
		{
			c = BinaryCodec.getSymmetricCipher(m);
		}
		catch (Exception xx)
		{
			throw new CodedException2(271, CodedException2.messageOf(xx));
		}
		
		// Names ending in "CFB" get mode 4, all others mode 1; padding mode 1 here differs from
		// the 2 used by decryptPemData.
		BinaryCodec.setMode(c, aAlgorithm.endsWith("CFB") ? 4 : 1);
		BinaryCodec.setPadding(c, 1);
		
		try
		{
			g = new KeyDeriver2();
			if (aPrf != null)
				g.setAlgorithm(aPrf);
			g.setSalt(aPassword);
			
			// Only the first 8 seed bytes feed the derivation; a longer seed, such as a 16-byte
			// AES IV, still serves whole as the IV below.
			if (aSeed == null || aSeed.length <= 8)
				g.setSecret(aSeed);
			else
				g.setSecret(ByteUtil2.slice(aSeed, 0, 8));
			
			g.deriveInto(aIterations, k, null, aNoisy);
			
			// When aNoisy, the separate 8-byte array s replaces the seed as IV; a non-empty aIv
			// overrides both.
			aSeed = aNoisy ? s : aSeed;
			if (aIv != null && aIv.length > 0)
				aSeed = aIv;
			return c.createDecryptor(k, aSeed).process(aData, 0, aData.length);
		}
		catch (Exception xx)
		{
			throw new CodedException2(271, "Cannot open certificate store: could not decrypt data (" +
				CodedException2.messageOf(xx) + ").");
		}
	}

	/**
	 * An empty algorithm makes decryptPemData choose 3DES, and with no aIv the seed serves as both
	 * derivation secret and IV; wrapPemEncrypted calls this with a random 8-byte seed.
	 */
	public static byte[] encryptPemWithDes(byte[] aData, String aPassword, byte[] aSeed)
	{
		return decryptPemData(aData, aPassword, "", aSeed, null, 0, null);
	}
	
	//-----------------------------------------------------------------------------
	// Methods for PEM data encryption.
	//-----------------------------------------------------------------------------

	// Encrypts the data with a key derived from the password; an empty algorithm means 3DES.
	public static byte[] decryptPemData(byte[] aData, String aPassword, String aAlgorithm, byte[] aSeed, 
		String aPrf, int aIterations, byte[] aIv)
	{
		// Uses the same key derivation as encryptPemDataFull, with noisy mode always off and
		// padding mode 2, and runs the cipher as an encryptor. The IV is aIv when it has bytes,
		// otherwise the seed. encryptPkcs8Pbes2 passes an "hmacsha1" PRF, 2048 iterations and its
		// own IV; encryptPemWithDes passes none of these.
		BlockCipher2 c = null;
		KeyDeriver2 g;
		String m = null;
		byte[] k = null;
		int z = 0;
		
		// The names match those of encryptPemDataFull, and an empty name also chooses 3DES; "none"
		// is not accepted and raises 271.
		if (ByteUtil2.isEmpty(aAlgorithm) || aAlgorithm.equals("DES-EDE3-CBC") || aAlgorithm.equals("3des-cbc") ||
				aAlgorithm.equals("DES-EDE3-CFB"))
		{
			m = "3des";
			z = 24;
		}
		else if (aAlgorithm.equalsIgnoreCase("AES-128-CBC"))
		{
			m = "aes";
			z = 16;
		}
		else
			throw new CodedException2(271,
				"Cannot open certificate store: unknown algorithm identifer \"" + aAlgorithm + "\".");
		k = new byte[z];
		
		try
		{
			c = BinaryCodec.getSymmetricCipher(m);
		}
		catch (Exception xx)
		{
			throw new CodedException2(271, CodedException2.messageOf(xx));
		}
		
		BinaryCodec.setMode(c, aAlgorithm.endsWith("CFB") ? 4 : 1);
		BinaryCodec.setPadding(c, 2);
		
		try
		{
			g = new KeyDeriver2();
			if (aPrf != null)
				g.setAlgorithm(aPrf);
			g.setSalt(aPassword);
			if (aSeed == null || aSeed.length <= 8)
				g.setSecret(aSeed);
			else
				g.setSecret(ByteUtil2.slice(aSeed, 0, 8));
			g.deriveInto(aIterations, k, null, false);
			return c.createEncryptor(k, (aIv == null || aIv.length <= 0) ? aSeed : aIv).process(aData, 0, aData.length);
		}
		catch (Exception xx)
		{
			throw new CodedException2(271, "Could not encrypt data (" + CodedException2.messageOf(xx) + ").");
		}
	}

	//-----------------------------------------------------------------------------
	// Methods for PEM export.
	//-----------------------------------------------------------------------------

	public static byte[] wrapPemEncrypted(byte[] aData, String aHeader, String aPassword)
	{
		// A fresh random 8-byte seed drives key derivation and serves as IV, and is written into
		// the DEK-Info header beside the DES-EDE3-CBC name, so the header carries what is needed
		// to derive the same key and IV again.
		byte[] s = BinaryCodec.randomBytes(8);
		
		return ByteUtil2.wrapLines(encryptPemWithDes(aData, aPassword, s), aHeader, 5, 64,
			"Proc-Type: 4,ENCRYPTED\r\n" + "DEK-Info: DES-EDE3-CBC," + ByteUtil2.toAscii(ByteUtil2.encodeFixed(8, s, true)) + "\r\n\r\n");
	}
	
	//-----------------------------------------------------------------------------
	// Methods for AES-256-CBC decryption.
	//-----------------------------------------------------------------------------

	public static byte[] decryptAesPkcs8(byte[] aData, String aPassword, String aAlgorithm)
	{
		BlockCipher2 c;
		
		// Only "aes256-cbc" in any case, null or "none" are accepted, the same values
		// PUTTY_KEY_PATTERN allows in its encryption group.
		if (aAlgorithm == null || aAlgorithm.equalsIgnoreCase("none"))
			return aData;
		if (!aAlgorithm.toLowerCase().equals("aes256-cbc"))
			throw new CodedException2(271,
				"Cannot open certificate store: unknown algorithm identifer \"" + aAlgorithm.toLowerCase() + "\".");
	
		try
		{
			c = BinaryCodec.getSymmetricCipher("aes");
		}
		catch (Exception xx)
		{
			throw new CodedException2(271, CodedException2.messageOf(xx));
		}
		
		// Mode 1 is set; padding is left at the cipher's default.
		BinaryCodec.setMode(c, 1);
		
		try
		{
			// 32-byte key from SHA1(counter || password) for counters 0 and 1
		    byte[] salt = ByteUtil2.toBytesLatin(aPassword);
		    byte[] k = new byte[32];

		    HashAlgorithm d = BinaryCodec.getCipher("SHA1");
		    d.digestRange(new byte[] { 0, 0, 0, 0 }, 0, 4, k, 0);
		    d.digestRange(salt, 0, salt.length);
		    ArrayUtil.copyRange(BinaryCodec.getNonce(d), 0, k, 0, 20);
		    // reset starts the second digest afresh for counter 1; only 12 of its 20 bytes are
		    // needed to complete 32.
		    d.reset();
		    d.digestRange(new byte[] { 0, 0, 0, 1 }, 0, 4, k, 20);
		    d.digestRange(salt, 0, salt.length);
		    ArrayUtil.copyRange(BinaryCodec.getNonce(d), 0, k, 20, 12);

		    // The cipher runs as a decryptor with a new 16-byte array as IV.
		    return c.createDecryptor(k, new byte[16]).process(aData, 0, aData.length);
		}
		catch (Exception xx)
		{
			throw new CodedException2(271, "Cannot open certificate store: could not decrypt data (" +
				CodedException2.messageOf(xx) + ").");
		}
	}
	
	//-----------------------------------------------------------------------------
	// Methods for building certificate structure.
	//-----------------------------------------------------------------------------

	private static RecordEncoder rsaKeyToSpki(EncryptedKeyParts aKey)
	{
		// A version-0 RsaKeySequence holding all eight RSA numbers is encoded and set as the
		// trailer of a RecordEncoder carrying version 0 and the RSA algorithm OID. positiveBytes
		// reads the first byte of each field, so every field must be non-null and non-empty.
		// createCertificate encrypts the result into the key bag.
		RsaKeySequence k1 = new RsaKeySequence();
		
		k1.version.value = 0;
		k1.modulus.value = positiveBytes(aKey.modulus);
		k1.publicExponent.value = positiveBytes(aKey.publicExponent);
		k1.privateExponent.value = positiveBytes(aKey.privateExponent);
		k1.prime1.value = positiveBytes(aKey.prime1);
		k1.prime2.value = positiveBytes(aKey.prime2);
		k1.exponent1.value = positiveBytes(aKey.exponent1);
		k1.exponent2.value = positiveBytes(aKey.exponent2);
		k1.coefficient.value = positiveBytes(aKey.coefficient);		
		k1.otherPrimeInfos.present = false;
		
		RecordEncoder k2 = new RecordEncoder();
		
		k2.header.number = 0;
		k2.body.algorithm.oid = "1.2.840.113549.1.1.1";
		k2.trailer.value = k1.getEncoded();
		k2.padding.setPresent(true);
		
		return k2;
	}
	
	/**
	 * p, q and g go into the algorithm parameters and x alone, as an INTEGER, becomes the key
	 * body; y is not stored. encryptPrivateKeyPem uses this for DSA keys as well.
	 */
	private static RecordEncoder dsaKeyToSpki(DsaParams aKey)
	{
		DsaParamsSequence k1 = new DsaParamsSequence();
		
		k1.g.content = positiveBytes(aKey.g);
		k1.p.content = positiveBytes(aKey.p);
		k1.q.content = positiveBytes(aKey.q);

		DerFieldB k11 = new DerFieldB();
		
		k11.value = positiveBytes(aKey.x);
		
		RecordEncoder k2 = new RecordEncoder();
		
		k2.header.number = 0;
		k2.body.algorithm.oid = "1.2.840.10040.4.1";
		k2.body.parameters = k1;
		k2.trailer.value = k11.getEncoded();
		k2.padding.setPresent(true);
		
		return k2;
	}
	
	/**
	 * Generates an RSA key pair of aBits bits, or a DSA pair when the issuer's key algorithm or
	 * aProperties.getVersion() is "DSA", and packs it. The private key is encrypted under the OID
	 * ending 12.1.3, which pkcs12Cipher maps to a 192-bit key for TripleDesCbc. The certificate
	 * from buildCertificateStructure and the issuer's chain are encrypted under the OID ending
	 * 12.1.6, a 40-bit key for RC2. An HMAC-SHA1 with a random 20-byte salt covers both. The key
	 * bag and the leaf certificate bag share the same attribute object as, so both carry the same
	 * two attributes.
	 */
	public static byte[] createCertificate(String aName, int aSerial, String aPassword, int aBefore, int aAfter,
		CertificateWrapper aIssuer, CommandOptions aProperties, Vector aExtensions, int aBits, String aHash) throws Exception
	{
		String s = "1.2.840.113549.1.1.1";
		String t = signatureOidFor(aHash);
		EncryptedKeyParts k;
		DsaParams k11;
		Object l = null;
		RecordEncoder l1 = null;
		
		if (aIssuer != null && aIssuer.getKeyAlgorithm().equals("DSA"))
		{
			s = "1.2.840.10040.4.1";
			t = "1.2.840.10040.4.3";
		}
		else if (aProperties != null && aProperties.getVersion().equals("DSA"))
		{
			s = "1.2.840.10040.4.1";
			t = "1.2.840.10040.4.3";
		}

		// The bean from processAsymmetric is kept in l for the certificate, and its private-key
		// structure in l1 for the key bag.
		if (s.equals("1.2.840.113549.1.1.1"))
		{
			AsymmetricAlgorithm s1 = BinaryCodec.getAsymmetricCipher("RSA");
			
			BinaryCodec.setKeyBits(s1, aBits);
			k = (EncryptedKeyParts)BinaryCodec.processAsymmetric(s1, true);
			l1 = rsaKeyToSpki(k);
			l = k;
		}
		else if (s.equals("1.2.840.10040.4.1"))
		{
			AsymmetricAlgorithm s1 = BinaryCodec.getAsymmetricCipher("DSA");
			
			BinaryCodec.setKeyBits(s1, aBits);
			k11 = (DsaParams)BinaryCodec.processAsymmetric(s1, true);
			l1 = dsaKeyToSpki(k11);
			l = k11;
		}
		
		// Create EncryptedPrivateKeyInfo structure from RecordEncoder.
		
		PbeParams sp = new PbeParams();
		byte[] salt = BinaryCodec.randomBytes(8);
		String sOid = "1.2.840.113549.1.12.1.3";
		// Written into sp and used for the key bag; sp is reused for the certificate bag, so both
		// use 2000.
		int iterations = 2000;
		
		BinaryCodec.fillRandom(salt);
		sp.salt.data = salt;
		sp.iterations.value = iterations;
		
		ShroudedKeyBag se = new ShroudedKeyBag();
		
		se.algorithm.tagDecoder.oid = sOid;
		se.algorithm.contentDecoder = sp;
		se.encryptedData.data = pkcs12Cipher(l1.encode(), sOid, sp.salt.data, sp.iterations.value, aPassword);

		// Create first CertBag attribute structure containing short key id.
		
		DefaultWrapper as = new DefaultWrapper();
		
		as.first.oid = "1.2.840.113549.1.9.21";
		
		ByteArrayPacket ae = new ByteArrayPacket();
		
		ae.data = ByteUtil2.toBytes(0x01000000);
		as.second.add(ae);

		// Create second CertBag attribute structure containing name.
		
		DefaultWrapper as1 = new DefaultWrapper();
		
		as1.first.oid = "1.2.840.113549.1.9.20";
		
		String nm = "";
		Random r = new Random();
		
		// The friendly name is 18 random decimal digits, each from nextInt(9) and so between 0 and
		// 8, later encoded as UTF-16BE under tag 30.
		for (int i = 0; i < 18; i++)
		{
			nm += r.nextInt(9);
		}
		
		ByteFilter2 ae1;
		
		ae1 = new ByteFilter2();
		ae1.setTag(30);
		ae1.content = ByteUtil2.encodeText(nm, "UTF-16BE");
		as1.second.add(ae1);
		
		// Create EncryptedSafeBag structure containing CertBag.
		
		ContentInfoCodec i = new ContentInfoCodec();
		
		i.parser.oid = "1.2.840.113549.1.12.10.1.2";
		i.contentDecoder.inner = se;
		i.verifier.add(as);
		i.verifier.add(as1);
		
		// Create SafeBags structure containing EncryptedSafeBag.
		
		KeyStreamGenerator b = new KeyStreamGenerator();
		
		b.add(i);
		
		// Create first frame anchor structure containing SafeBags.
		
		ByteArrayPacket xx = new ByteArrayPacket();
		
		xx.data = b.getEncoded();

		EnvelopedDataParser c = new EnvelopedDataParser();
		
		c.encoder.oid = "1.2.840.113549.1.7.1";
		c.contentParser.inner = xx;
		
		// Create TbsCertificate structure.
		
		SequenceCodec bs = buildCertificateStructure(l, aName, aSerial, aBefore, aAfter, aIssuer, aExtensions, aHash);
		
		// Create CertBag structure containing Certificate.
		
		ByteArrayPacket cc = new ByteArrayPacket();
		
		cc.data = bs.getEncoded();

		// Create framed CertBag structure.
		
		b = new KeyStreamGenerator();
		addCertificateBag(b, as, cc);
		
		// Create CertBag structure containing certificate chain.
		
		if (aIssuer != null)
		{
			CertificateWrapper[] ca = aIssuer.getChain();
			
			for (int j = 0; j < ca.length; j++)
			{
				cc = new ByteArrayPacket();
				cc.data = ca[j].getRawCertificate();
				addCertificateBag(b, null, cc);
			}
		}

		// Create EncryptedSafeBag structure containing second CertBag.
		
		BinaryCodec.fillRandom(salt);
		sp.salt.data = salt;
		
		DigestedDataContent ad = new DigestedDataContent();
		
		ad.version.value = 0;
		ad.contentInfo.oid.oid = "1.2.840.113549.1.7.1";
		ad.contentInfo.content.tagDecoder.oid = "1.2.840.113549.1.12.1.6";
		ad.contentInfo.content.contentDecoder = sp;
		ad.contentInfo.encryptedContent.data = pkcs12Cipher(b.getEncoded(), "1.2.840.113549.1.12.1.6",
			sp.salt.data, sp.iterations.value, aPassword);
			
		// Create second frame anchor structure containing second EncryptedData structure.
				
		EnvelopedDataParser c1 = new EnvelopedDataParser();
		
		c1.encoder.oid = "1.2.840.113549.1.7.6";
		c1.contentParser.inner = ad;
		
		// Create AuthenticatedSafe structure containing frame anchors.
		
		ContentInfosSequence as3 = new ContentInfosSequence();
		
		as3.add(c);
		as3.add(c1);
		
		// Create framed MacData structure.
		
		CompositeEncoder a = new CompositeEncoder();

		a.headerEncoder.headerCodec.tagDecoder.oid = "1.3.14.3.2.26";
		a.headerEncoder.headerCodec.contentDecoder.setPresent(false);
		// A fresh 20-byte salt for the MAC key, stored in the MacData beside the SHA1 algorithm
		// OID.
		byte[] a1 = new byte[20];
		BinaryCodec.fillRandom(a1);
		a.bodyEncoder.data = a1;

		// Compute MacData value.
		
		a.headerEncoder.bodyCodec.data = computeMacValue(as3.getEncoded(), a1, aPassword);
		a.optionalEncoder.setPresent(false);
		
		// Create framed PFX structure.
		
		ByteFilter k1 = new ByteFilter();
		
		// Outer version 3.
		k1.nameParser.value = 3;
		k1.valueParser.info.oid = "1.2.840.113549.1.7.1";
		k1.valueParser.handlers.inner = new ByteArrayPacket(as3.getEncoded());
		k1.bomDetector = a;
		
		return k1.getEncoded();
	}

	/**
	 * Chooses key and signature OIDs from the bean: DsaParams and EccKeyParams replace the RSA
	 * default, with curve ids 3 and 4 using the EdDSA OIDs for both. It fills the to-be-signed
	 * part (firstStage) with version, serial, issuer and subject names, validity, public key and
	 * optional extensions, then signs its encoding with the issuer's key, or with the new key when
	 * aIssuer is null, and stores the signature in thirdStage.
	 */
	public static SequenceCodec buildCertificateStructure(Object aKey, String aName, int aSerial, int aBefore, int aAfter,
		CertificateWrapper aIssuer, Vector aExtensions, String aHash) throws CryptoException
	{
		String hOid = "1.2.840.113549.1.1.1";
		String sOid = signatureOidFor(aHash);
		byte[] b = null;

		if (aKey instanceof DsaParams)
		{
			hOid = "1.2.840.10040.4.1";
			sOid = "1.2.840.10040.4.3";
		}
		else if (aKey instanceof EccKeyParams)
		{
			if (((EccKeyParams)aKey).curveId == 3)
			{
				hOid = "1.3.101.112";
				sOid = "1.3.101.112";
			}
			else if (((EccKeyParams)aKey).curveId == 4)
			{
				hOid = "1.3.101.113";
				sOid = "1.3.101.113";
			}
			else
			{
				hOid = "1.2.840.10045.2.1";
				sOid = "1.2.840.10045.4.3.2";
			}
		}
		
		ValueDecoder i = new ValueDecoder();
		// Value 2 is the encoding of X.509 version 3.
		i.value = 2;
		
		SequenceCodec bs = new SequenceCodec();
			
		bs.firstStage.optionalReader.inner = i;
		// The serial's bytes are read as unsigned, so even a negative int gives a positive serial,
		// with a sign byte added where needed.
		bs.firstStage.statusReader.value = new BigInteger(1, ByteUtil2.toBytes(aSerial)).toByteArray();

		// A self-signed certificate names its own subject as issuer; otherwise the issuer's name
		// is copied.
		if (aIssuer == null)
			bs.firstStage.elementReader.name = parseDn(aName);
		else
			bs.firstStage.elementReader.name = parseDn(aIssuer.getName());
	
		Calendar c = Calendar.getInstance();
		
		// Validity is relative to now and cumulative: notBefore is now plus aBefore days and
		// notAfter is notBefore plus aAfter days. Example: aBefore -1 and aAfter 365 run from one
		// day ago to 364 days ahead.
		c.add(Calendar.DATE, aBefore);
		Date sa1 = c.getTime();
		
		c.add(Calendar.DATE, aAfter);
		Date sa2 = c.getTime();

 		bs.firstStage.pairReader.firstItem.value = formatUtcTime(sa1);
		bs.firstStage.pairReader.secondItem.value = formatUtcTime(sa2);
		bs.firstStage.elementReader2.name = parseDn(aName);
		
		// Add public key structure.
		
		PairEncoder spk;
		
		if (hOid.equals("1.2.840.113549.1.1.1"))
		{
			EncryptedKeyParts fk = (EncryptedKeyParts)aKey;
			
			// Padded in place so the modulus has a fixed width; the caller's bean changes too.
			padRsaParams(fk);
			aKey = fk;
			
			spk = new PairEncoder();
			spk.rightEncoder.value = fk.publicExponent;
			spk.leftEncoder.value = fk.modulus;
			b = spk.getEncoded();
			
			// A leading zero byte is prepended as the BIT STRING unused-bits count; the same is
			// done for every key type and for the signature.
			byte[] bx = new byte[b.length + 1];
			
			System.arraycopy(b, 0, bx, 1, b.length);
			bs.firstStage.publicKeyReader.algorithm.tagDecoder.oid = "1.2.840.113549.1.1.1";
			bs.firstStage.publicKeyReader.keyBits.data = bx;
			bs.firstStage.publicKeyReader.publicKey = spk;
			bs.firstStage.lengthDecoder.tagDecoder.oid = sOid;
		}
		else if (hOid.equals("1.2.840.10040.4.1"))
		{
			DsaParams fk = (DsaParams)aKey;
			
			padDsaParams(fk);
			aKey = fk;

			ChainedCipher fk1 = new ChainedCipher();
			
			fk1.thirdStage.value = fk.g;
			fk1.firstStage.value = fk.p;
			fk1.secondStage.value = fk.q;

			DerFieldB pk = new DerFieldB();
			
			pk.value = fk.y;
			b = pk.getEncoded();
			
			byte[] bx = new byte[b.length + 1];
			
			System.arraycopy(b, 0, bx, 1, b.length);
			bs.firstStage.publicKeyReader.algorithm.tagDecoder.oid = "1.2.840.10040.4.1";
			bs.firstStage.publicKeyReader.keyBits.data = bx;
			bs.firstStage.publicKeyReader.publicKey = pk;
			bs.firstStage.publicKeyReader.algorithm.contentDecoder = fk1;
			bs.firstStage.lengthDecoder.tagDecoder.oid = sOid;
		}
		else if (hOid.equals("1.2.840.10045.2.1"))
		{
			EccKeyParams fk = (EccKeyParams)aKey;
			
			// Both public coordinates are required; the point is encoded uncompressed for the
			// curve, and the signature OID is replaced by the ECDSA one matching the curve id.
			if (fk.publicX == null || fk.publicY == null)
				throw new CodedException2("No EC public key.");

			byte[] d = EcKeyMaterial.encodeUncompressedPoint(fk.publicX, fk.publicY, fk.curveId);
			ByteArrayPayload w = new ByteArrayPayload(d);

			byte[] bx = new byte[d.length + 1];
			
			System.arraycopy(d, 0, bx, 1, d.length);
			bs.firstStage.publicKeyReader.algorithm.tagDecoder.oid = "1.2.840.10045.2.1";
			bs.firstStage.publicKeyReader.keyBits.data = bx;
			bs.firstStage.publicKeyReader.publicKey = w;
			
			OidDecoder oo = new OidDecoder();
			
			oo.oid = CurveRegistry.oidForCurve(fk.curveId);
			sOid = ecdsaOidForCurve(fk.curveId);
			bs.firstStage.publicKeyReader.algorithm.contentDecoder = oo;
			bs.firstStage.lengthDecoder.tagDecoder.oid = sOid;
		}
		else if (hOid.equals("1.3.101.112") || hOid.equals("1.3.101.113"))
		{
			EccKeyParams fk = (EccKeyParams)aKey;
			
			// Both the seed and the public key are required, whether or not an issuer signs.
			if (fk.edPublic == null || fk.edPrivate == null)
				throw new CodedException2("No EdDSA public key.");

			ByteArrayPayload w = new ByteArrayPayload(fk.edPublic);

			byte[] bx = new byte[fk.edPublic.length + 1];
			
			System.arraycopy(fk.edPublic, 0, bx, 1, fk.edPublic.length);
			bs.firstStage.publicKeyReader.algorithm.tagDecoder.oid = hOid.equals("1.3.101.112") ? "1.3.101.112" : "1.3.101.113";
			bs.firstStage.publicKeyReader.keyBits.data = bx;
			bs.firstStage.publicKeyReader.publicKey = w;
			
			OidDecoder oo = new OidDecoder();
			
			oo.oid = CurveRegistry.oidForCurve(fk.curveId);
			bs.firstStage.publicKeyReader.algorithm.contentDecoder = oo;
			bs.firstStage.lengthDecoder.tagDecoder.oid = sOid;
		}

		// Each BinaryValue2 gives the extension OID (getName) and value (getData); isEncoded()
		// true marks it critical with a BOOLEAN of 0xFF, otherwise that field is left out.
		if (aExtensions != null && aExtensions.size() > 0)
		{
			bs.firstStage.thirdFlagField.present = true;

			ExtensionsList se = new ExtensionsList();
			
			// Add extensions.
			
			for (int k = 0; k < aExtensions.size(); k++)
			{
				BinaryValue2 ax = (BinaryValue2)aExtensions.get(k);
				String s1 = ax.getName();
			    DefaultBooleanSequence asn = new DefaultBooleanSequence();
			    
				asn.m_version.oid = s1;
				asn.m_signValue.data = ax.getData();
				
				// Add critical option if specified.
				
				if (ax.isEncoded())
				{
			    	asn.m_default.present = true;
				    asn.m_default.content = new byte[] { (byte)255 };
				}
				else
					asn.m_default.present = false;
				
				se.add(asn);
			}
			
			bs.firstStage.thirdFlagField.content = se.getEncoded();
		}
			
		byte[] s;
		
		if (aIssuer != null)
		{
			// Issuer key type 1 signs with RSA using the hash named by sOid. Type 2 signs with DSA
			// over SHA1 and splits the raw signature into equal halves, r and s, for a
			// TwoFieldSequence. Types 3 and 4 are refused, and any other type stores the public
			// key encoding b in place of a signature.
			if (aIssuer.getKeyType() == 1)
			{
				bs.secondStage.tagDecoder.oid = sOid;
				s = BinaryCodec.signData((EncryptedKeyParts)toKeyBean(aIssuer), bs.firstStage.getEncoded(), pkcs1HashName(sOid));
			}
			else if (aIssuer.getKeyType() == 2)
			{
				bs.secondStage.tagDecoder.oid = sOid;

				byte[] bx = BinaryCodec.signData((DsaParams)dsaKeyPairFrom(aIssuer), bs.firstStage.getEncoded(), "SHA1");
				TwoFieldSequence dsig = new TwoFieldSequence();

				dsig.first.value = ByteUtil2.slice(bx, 0, bx.length / 2);
				dsig.second.value = ByteUtil2.slice(bx, bx.length / 2, bx.length / 2);
				s = dsig.getEncoded();
			}
			else if (aIssuer.getKeyType() == 3)
			{
				throw new CodedException2("Issue EC certificate is not supported.");
			}
			else if (aIssuer.getKeyType() == 4)
			{
				throw new CodedException2("Issue EdDSA certificate is not supported.");
			}
			else
				s = b;
		}
		else
		{
			// Self-signed path, chosen by the new key's OID. DSA and ECDSA signatures are split in
			// half into r and s as above; EdDSA signs the whole encoding with a null hash and
			// marks the signature algorithm parameters absent.
			if (hOid.equals("1.2.840.113549.1.1.1"))
			{
				bs.secondStage.tagDecoder.oid = sOid;
				s = BinaryCodec.signData((EncryptedKeyParts)aKey, bs.firstStage.getEncoded(), pkcs1HashName(sOid));
			}
			else if (hOid.equals("1.2.840.10040.4.1"))
			{
				bs.secondStage.tagDecoder.oid = sOid;

				byte[] bx = BinaryCodec.signData((DsaParams)aKey, bs.firstStage.getEncoded(), "SHA1");
				TwoFieldSequence dsig = new TwoFieldSequence();

				dsig.first.value = ByteUtil2.slice(bx, 0, bx.length / 2);
				dsig.second.value = ByteUtil2.slice(bx, bx.length / 2, bx.length / 2);
				s = dsig.getEncoded();
			}
			else if (hOid.equals("1.2.840.10045.2.1"))
			{
				bs.secondStage.tagDecoder.oid = sOid;

				byte[] bx = BinaryCodec.signData((EccKeyParams)aKey, bs.firstStage.getEncoded(), ecHashName(sOid));
				TwoFieldSequence dsig = new TwoFieldSequence();

				dsig.first.value = ByteUtil2.slice(bx, 0, bx.length / 2);
				dsig.second.value = ByteUtil2.slice(bx, bx.length / 2, bx.length / 2);
				s = dsig.getEncoded();
			}
			else if (hOid.equals("1.3.101.112") || hOid.equals("1.3.101.113"))
			{
				bs.secondStage.tagDecoder.oid = sOid;
				bs.secondStage.contentDecoder.setPresent(false);
				s = BinaryCodec.signData((EccKeyParams)aKey, bs.firstStage.getEncoded(), null);
			}
			else
				s = b;
		}

		// The signature is stored behind a zero unused-bits byte as the BIT STRING content.
		byte[] bx = new byte[s.length + 1];
			
		System.arraycopy(s, 0, bx, 1, s.length);
		bs.thirdStage.data = bx;

		return bs;
	}
	
	//-----------------------------------------------------------------------------
	// Methods for certificate verification.
	//-----------------------------------------------------------------------------

	public static boolean verifySignature(byte[] aData, byte[] aKeyData) throws CryptoException
	{
		// aData is a DER certificate and aKeyData the verifying key in any form CertificateWrapper
		// accepts.
		CertificateChoice2 sg = new CertificateChoice2();
		
		sg.decode(aData);
		return verifySignatureWith(sg.certificate, new CertificateWrapper(aKeyData));
	}
	
	/**
	 * Checks thirdStage against the encoded firstStage according to the key type. RSA passes the
	 * stored bit-string bytes as they are, with the hash taken from the signature OID; DSA decodes
	 * r and s from offset 1 and concatenates them; EC and EdDSA drop the first byte. Other key
	 * types give false.
	 */
	public static boolean verifySignatureWith(SequenceCodec aCertificate, CertificateWrapper aKey) throws CryptoException
	{
		if (aKey.getKeyType() == 1)
			return BinaryCodec.verifySignature((EncryptedKeyParts)toKeyBean(aKey), aCertificate.thirdStage.data,
				aCertificate.firstStage.getEncoded(), pkcs1HashName(aCertificate.secondStage.tagDecoder.oid));
		else if (aKey.getKeyType() == 2)
		{
			DsaParams k = (DsaParams)dsaKeyPairFrom(aKey);
			TwoFieldSequence dsig = new TwoFieldSequence();
			byte[] b;

			dsig.decodeFrom(aCertificate.thirdStage.data, 1);
			b = new byte[dsig.first.value.length + dsig.second.value.length];
			System.arraycopy(dsig.first.value, 0, b, 0, dsig.first.value.length);
			System.arraycopy(dsig.second.value, 0, b, dsig.first.value.length, dsig.second.value.length);

			return BinaryCodec.verifySignature(k, b, aCertificate.firstStage.getEncoded(), "SHA1");
		}
		else if (aKey.getKeyType() == 3)
			return BinaryCodec.verifySignature((EccKeyParams)ecKeyPairFrom(aKey),
				new ByteBuilder(aCertificate.thirdStage.data, 1, aCertificate.thirdStage.data.length - 1).toByteArray(),
				aCertificate.firstStage.getEncoded(), ecHashName(aCertificate.secondStage.tagDecoder.oid));
		else if (aKey.getKeyType() == 4)
			return BinaryCodec.verifySignature((EccKeyParams)edKeyPairFrom(aKey),
				new ByteBuilder(aCertificate.thirdStage.data, 1, aCertificate.thirdStage.data.length - 1).toByteArray(),
				aCertificate.firstStage.getEncoded(), null);
		else
			return false;
	}

	/**
	 * Maps the RSA signature OIDs that signatureOidFor produces back to hash names, also accepting
	 * 1.3.14.3.2.29 as SHA1; the names are the ones BinaryCodec passes to getCipher. Anything else
	 * raises CryptoException.
	 */
	private static String pkcs1HashName(String aOid) throws CryptoException
	{
		if (aOid.equals("1.2.840.113549.1.1.2"))
			return "MD2";
		else if (aOid.equals("1.2.840.113549.1.1.4"))
			return "MD5";
		else if (aOid.equals("1.2.840.113549.1.1.5") || aOid.equals("1.3.14.3.2.29"))
			return "SHA1";
		else if (aOid.equals("1.2.840.113549.1.1.11"))
			return "SHA256";
		else if (aOid.equals("1.2.840.113549.1.1.12"))
			return "SHA384";
		else if (aOid.equals("1.2.840.113549.1.1.13"))
			return "SHA512";
		else if (aOid.equals("1.2.840.113549.1.1.14"))
			return "SHA224";
		else
			throw new CryptoException("Unsupported hash.");
	}
	
	/**
	 * Same role for ECDSA signature OIDs; the three that ecdsaOidForCurve produces map to SHA256,
	 * SHA384 and SHA512.
	 */
	private static String ecHashName(String aOid) throws CryptoException
	{
		if (aOid.equals("1.2.840.10045.4.1"))
			return "SHA1";
		else if (aOid.equals("1.2.840.10045.4.3.2"))
			return "SHA256";
		else if (aOid.equals("1.2.840.10045.4.3.3"))
			return "SHA384";
		else if (aOid.equals("1.2.840.10045.4.3.4"))
			return "SHA512";
		else if (aOid.equals("1.2.840.10045.4.3.1"))
			return "SHA224";
		else
			throw new CryptoException("Unsupported hash.");
	}

	/**
	 * Curve ids 0, 1 and 2 get the signature OIDs that ecHashName reads as SHA256, SHA384 and
	 * SHA512; other ids raise CryptoException.
	 */
	private static String ecdsaOidForCurve(int aId) throws CryptoException
	{
		if (aId == 0)
			return "1.2.840.10045.4.3.2";
		else if (aId == 1)
			return "1.2.840.10045.4.3.3";
		else if (aId == 2)
			return "1.2.840.10045.4.3.4";
		else
			throw new CryptoException("Unsupported curve.");
	}
	
	/**
	 * Null or empty means the SHA1 RSA signature OID. Otherwise the upper-cased name is searched
	 * for MD2, MD5, SHA1, SHA256, SHA384, SHA512 and SHA224, with or without a dash after SHA,
	 * first hit winning. Example: "sha-256" becomes "SHA-256" and returns 1.2.840.113549.1.1.11. A
	 * name with no hit is returned as is, so an OID passes straight through.
	 */
	public static String signatureOidFor(String aHash)
	{
		if (aHash == null || aHash.length() <= 0)
			return "1.2.840.113549.1.1.5";
		
		String s = aHash.toUpperCase();
		
		if (s.indexOf("MD2") >= 0)
			return "1.2.840.113549.1.1.2";
		else if (s.indexOf("MD5") >= 0)
			return "1.2.840.113549.1.1.4";
		else if (s.indexOf("SHA1") >= 0 || s.indexOf("SHA-1") >= 0)
			return "1.2.840.113549.1.1.5";
		else if (s.indexOf("SHA256") >= 0 || s.indexOf("SHA-256") >= 0)
			return "1.2.840.113549.1.1.11";
		else if (s.indexOf("SHA384") >= 0 || s.indexOf("SHA-384") >= 0)
			return "1.2.840.113549.1.1.12";
		else if (s.indexOf("SHA512") >= 0 || s.indexOf("SHA-512") >= 0)
			return "1.2.840.113549.1.1.13";
		else if (s.indexOf("SHA224") >= 0 || s.indexOf("SHA-224") >= 0)
			return "1.2.840.113549.1.1.14";
		else
			return aHash;
	}
	
	//-----------------------------------------------------------------------------
	// Methods for encryption and decryption of PKCS 12 data.
	//-----------------------------------------------------------------------------

	private static byte[] pkcs12Cipher(byte[] aData, String aOid, byte[] aSalt, int aIterations, String aPassword)
	{
		// The OID sets the key length: endings 12.1.1, 12.1.4 and 12.1.5 give 128 bits, 12.1.3
		// gives 192, and 12.1.2, 12.1.6 or an unknown OID give 40. KeyDerivation with SHA1 yields
		// a key (id 1) of bits / 8 bytes, 24 for 12.1.3, and an 8-byte IV (id 2). RC4 without IV
		// serves 12.1.1 and 12.1.2, TripleDesCbc 12.1.3 and 12.1.4, RC2 with the effective bit
		// count 12.1.5 and 12.1.6; an unknown OID returns an empty result. Any exception inside
		// becomes CodedException2 271 with the password message.
		int bits = 40;
		
		if (aOid.equals("1.2.840.113549.1.12.1.1"))
			bits = 128;
		else if (aOid.equals("1.2.840.113549.1.12.1.2"))
			bits = 40;
		else if (aOid.equals("1.2.840.113549.1.12.1.3"))
			bits = 192;
		else if (aOid.equals("1.2.840.113549.1.12.1.4"))
			bits = 128;
		else if (aOid.equals("1.2.840.113549.1.12.1.5"))
			bits = 128;
		else if (aOid.equals("1.2.840.113549.1.12.1.6"))
			bits = 40;
		
		KeyDerivation g = new KeyDerivation();
		
		g.setSalt(aSalt);
		g.setHashAlgorithm("SHA1");
		g.setPassphrase(aPassword);
		
		try
		{
			byte[] k = g.deriveKeyId1(aIterations, bits / 8);
			byte[] iv = g.deriveKeyId2(aIterations, 8);

			if (aOid.equals("1.2.840.113549.1.12.1.1") || aOid.equals("1.2.840.113549.1.12.1.2"))
			{
				if (SecurityConfig.fipsCompliant)
					throw new CodedException2(271, "Cannot open certificate store: RC4 is not supported in FIPS compliance mode.");
				else
					return Rc4Cipher3.encrypt(aData, k);
			}
			else if (aOid.equals("1.2.840.113549.1.12.1.3") || aOid.equals("1.2.840.113549.1.12.1.4"))
				return TripleDesCbc.encrypt(aData, k, iv);
			else if (aOid.equals("1.2.840.113549.1.12.1.5") || aOid.equals("1.2.840.113549.1.12.1.6"))
			{
				if (SecurityConfig.fipsCompliant)
					throw new CodedException2(271, "Cannot open certificate store: RC2 is not supported in FIPS compliance mode.");
				else
					return Rc2Cipher2.rc2Encrypt(aData, k, iv, bits);
			}
			else
				return SecurityConfig.emptyBytes;
		}
		catch (Exception xx)
		{
			throw new CodedException2(271,
				"Cannot open certificate store: The specified password is not correct.");
		}
	}
	
	//-----------------------------------------------------------------------------
	// Methods for interactions between ASN.1 structures.
	//-----------------------------------------------------------------------------

	// Prepends a zero byte when the high bit is set so the integer stays positive.
	private static byte[] positiveBytes(byte[] aBytes)
	{
		byte[] d;
		
		// aBytes[0] is read first, so null or empty input throws; a first byte below 0x80 returns
		// the array itself.
		if ((aBytes[0] & 0xff) >= 128)
		{
			d = new byte[aBytes.length + 1];
			System.arraycopy(aBytes, 0, d, 1, aBytes.length);
			return d;
		}
		else
			return aBytes;
	}

	/**
	 * Wraps one DER certificate in a certificate bag with type OID 1.2.840.113549.1.9.22.1 and
	 * appends it. Attributes are attached only when given; createCertificate passes them for the
	 * leaf only.
	 */
	private static void addCertificateBag(KeyStreamGenerator aCerts, DefaultWrapper aAttributes, ByteArrayPacket aData)
	{
		EnvelopedDataParser _cc = new EnvelopedDataParser();
		
		_cc.encoder.oid = "1.2.840.113549.1.9.22.1";
		_cc.contentParser.inner = aData;
		
		ContentInfoCodec i = new ContentInfoCodec();
		
		i.parser.oid = "1.2.840.113549.1.12.10.1.3";
		i.contentDecoder.inner = _cc;
		
		if (aAttributes != null)
			i.verifier.add(aAttributes);
		aCerts.add(i);
	}
	
	/**
	 * The MAC key is 20 bytes derived with key id 3, SHA1 and a single iteration, and HMACSHA1
	 * with that key runs over the data. Any failure becomes CodedException2 222.
	 */
	private static byte[] computeMacValue(byte[] aData, byte[] aSalt, String aPassword)
	{
		byte[] k;
		KeyDerivation g = new KeyDerivation();
		
		g.setSalt(aSalt);
		g.setHashAlgorithm("SHA1");
		g.setPassphrase(aPassword);
		
		try
		{
			k = g.deriveKeyId3(1, 20);
			
			BinaryValue4 ms = BinaryCodec.getMac("HMACSHA1");

			BinaryCodec.setMacKey(ms, k);
			return ms.computeMac(aData);
		}
		catch (Exception xx)
		{
			throw new CodedException2(222, "The specified password is not correct.");
		}
	}

	//-----------------------------------------------------------------------------
	// Methods for distinguished name normalization.
	//-----------------------------------------------------------------------------

	// Reads the next token of a DN: a delimiter, a quoted value or plain text.
	private static String readPublicKeyOid(ByteBuffer2 aByteUtil2)
	{
		ByteBuffer2 val = new ByteBuffer2();

		// Consumes the token from the buffer after trimming leading whitespace. Returns null when
		// nothing is left, or when a quoted token has no closing quote, in which case the rest of
		// the buffer stays in place. A backslash skips the character after it, so escaped quotes,
		// commas and equals signs stay inside the token. Quoted tokens keep their quotes, and
		// plain tokens stop before the delimiter, keeping any trailing spaces.
		aByteUtil2.trimStart();
		if(aByteUtil2.size() == 0)
		{
			// nothing left, so return null
			return null;
		}
			
		if(aByteUtil2.byteAt(0) == '=' || aByteUtil2.byteAt(0) == ',')
		{
			// this is a short cut for the delimiters
			val.append(aByteUtil2);
			val.crop(0, 1);
			aByteUtil2.removeFirst(1);
			return val.toText();
		}

		if(aByteUtil2.byteAt(0) == '"')
		{
			// this part deals with quotes and skips over the quotes
			for(int i = 1; i < aByteUtil2.size(); i ++)
			{
				if(aByteUtil2.byteAt(i) == '\\') //Backslash
				{
					i++;
				}
				else
				{
					if(aByteUtil2.byteAt(i) == '"')
					{
						// found the quote
						val.append(aByteUtil2);
						val.crop(0, i + 1);
						aByteUtil2.removeFirst(i + 1);
						return val.toText();
					}
				}
			}
			// could not find the close quote, an error condition
			return null;
		}

		// found normal data handle in this section
		for(int i = 0; i < aByteUtil2.size(); i ++)
		{
			if(aByteUtil2.byteAt(i) == '\\') //Backslash
			{
				i++;
			}
			else
			{
				if(aByteUtil2.byteAt(i) == ',' || aByteUtil2.byteAt(i) == '=')
				{
					// found the delimiter
					val.append(aByteUtil2);
					val.crop(0, i);
					aByteUtil2.removeFirst(i);
					return val.toText();
				}
			}
		}

		// in case there is no delimiter at the end of the data, 
		// return what we got
		val.append(aByteUtil2);
		aByteUtil2.clear();
		return val.toText();
	}

	/**
	 * Produces a canonical form for comparing names: tag=value pairs are split out, S becomes ST,
	 * the pairs are sorted by tag then value and joined with "," and no spaces. Example: "O=Org,
	 * CN=Host, S=Area" becomes "CN=Host,O=Org,ST=Area". A malformed sequence or any exception
	 * returns the input unchanged.
	 */
	public static String normalizeDn(String aDN)
	{
		// place to hold the DN to return
		String retDN = "";

		try
		{
			Vector tags = new Vector();
			Vector vals = new Vector();

			ByteBuffer2 byteUtil2 = new ByteBuffer2();
			byteUtil2.setText(aDN);

			// loop over all data
			while(byteUtil2.size() > 0)
			{
				String tmp1, tmp2, tmp3;

				// get the tag
				tmp1 = readPublicKeyOid(byteUtil2);

				// the tag must be followed by '='
				if(!"=".equals(readPublicKeyOid(byteUtil2)))
				{
					return aDN;
				}

				// get the value
				tmp2 = readPublicKeyOid(byteUtil2);
				
				// store the values for later use
				tags.add(tmp1);
				vals.add(tmp2);

				//get the next string
				tmp3 = readPublicKeyOid(byteUtil2);
				
				// there is no more data, so break the loop
				if(tmp3 == null && byteUtil2.size() == 0)
				{
					break;
				}
				
				if(!",".equals(tmp3))
				{
					// something is incorrect, return the original
					return aDN;
				}
			}

			// replace S with ST
			for(int i = 0; i < tags.size(); i++)
			{
				if("S".equals(tags.get(i)))
				{
					tags.setElementAt("ST", i);
				}
			}

			// sort the pairs by tag, then by value
			for(int i = 0; i < tags.size(); i++)
			{
				// Bubble sort: each pass carries the smallest remaining pair down to index i, and
				// equal pairs are never swapped.
				for(int j = tags.size() - 1; j > i; j--)
				{
					// get the current tags and vals
					String tag1 = (String)tags.get(j - 1);
					String tag2 = (String)tags.get(j);
					String val1 = (String)vals.get(j - 1);
					String val2 = (String)vals.get(j);

					// if the lex order is wrong, then swap the order
					if(tag1.compareTo(tag2) > 0 ||
						(tag1.compareTo(tag2) == 0 && val1.compareTo(val2) > 0))
					{
						tags.setElementAt(tag2, j - 1);
						vals.setElementAt(val2, j - 1);
						tags.setElementAt(tag1, j);
						vals.setElementAt(val1, j);
					}
				}
			}

			// build the return string again
			for(int i = 0; i < tags.size(); i++)
			{
				// add comma on if this is not the first one
				if(retDN.length() > 0)
				{
					retDN = retDN + ",";
				}
				retDN = retDN + tags.get(i) + "=" + vals.get(i);
			}
			return retDN;
		}
		catch (Exception xx)
		{
			//catch any other problems by returning original DN
			retDN = aDN;
		}

		return retDN;
	}
	
	//-----------------------------------------------------------------------------
	// Methods for obtaining X509 certificate objects.
	//-----------------------------------------------------------------------------
	
	public static X509Certificate parseX509(byte[] aData)
	{
		// Null or empty input raises 280 before the factory runs; decoding uses the platform
		// "X.509" CertificateFactory, and any failure is rewrapped as 280 with its message.
		if (aData == null || aData.length == 0)
			throw new CodedException2(280, "The certificate could not be decoded: certificate data is empty.");
		
		InputStream in = new ByteArrayInputStream(aData);
		
		try
		{
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		catch (Exception xx)
		{
			throw new CodedException2(280, "The certificate could not be decoded: " + CodedException2.messageOf(xx));
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException xx) {}
		}
	}

	//-----------------------------------------------------------------------------
	// Methods for certificate analysis.
	//-----------------------------------------------------------------------------

	public static String signatureAlgorithmName(String aOid)
	{
		if (aOid.equals("1.3.14.3.2.29")) return "sha1RSA";
		if (aOid.equals("1.2.840.113549.1.1.5")) return "RSA_SHA1RSA";
		if (aOid.equals("1.2.840.10040.4.3")) return "DATA_STRUCTURE";
		if (aOid.equals("1.2.840.113549.1.1.4")) return "RSA_MD5";
		if (aOid.equals("1.2.840.10045.4.1")) return "ECDSA_SHA1";
		if (aOid.equals("1.2.840.10045.4.3.1")) return "ECDSA_SHA224";
		if (aOid.equals("1.2.840.10045.4.3.2")) return "ECDSA_SHA256";
		if (aOid.equals("1.2.840.10045.4.3.3")) return "ECDSA_SHA384";
		if (aOid.equals("1.2.840.10045.4.3.4")) return "ECDSA_SHA512";
		if (aOid.equals("1.3.101.112")) return "Ed25519";
		if (aOid.equals("1.3.101.113")) return "Ed448";
		
		return oidToName(aOid);
	}
	
	public static String oidToName(String aOid)
	{
		// The first matching line wins; an unknown OID is returned unchanged.
		if (aOid.equals("1.2.840.113549")) return "RSA";
		if (aOid.equals("1.2.840.113549.1")) return "PKCS";
		if (aOid.equals("1.2.840.113549.2")) return "RSA_HASH";
		if (aOid.equals("1.2.840.113549.3")) return "RSA_ENCRYPT";
		if (aOid.equals("1.2.840.113549.1.1")) return "PKCS_1";
		if (aOid.equals("1.2.840.113549.1.2")) return "PKCS_2";
		if (aOid.equals("1.2.840.113549.1.3")) return "PKCS_3";
		if (aOid.equals("1.2.840.113549.1.4")) return "PKCS_4";
		if (aOid.equals("1.2.840.113549.1.5")) return "PKCS_5";
		if (aOid.equals("1.2.840.113549.1.6")) return "PKCS_6";
		if (aOid.equals("1.2.840.113549.1.7")) return "PKCS_7";
		if (aOid.equals("1.2.840.113549.1.8")) return "PKCS_8";
		if (aOid.equals("1.2.840.113549.1.9")) return "PKCS_9";
		if (aOid.equals("1.2.840.113549.1.10")) return "PKCS_10";
		if (aOid.equals("1.2.840.113549.1.12")) return "PKCS_12";
		if (aOid.equals("1.2.840.113549.1.1.2")) return "RSA_MD2";
		if (aOid.equals("1.2.840.113549.1.1.3")) return "RSA_MD4";
		if (aOid.equals("1.2.840.113549.1.1.4")) return "RSA_MD5";
		if (aOid.equals("1.2.840.113549.1.1.1")) return "RSA_RSA";
		if (aOid.equals("1.2.840.113549.1.1.2")) return "RSA_MD2RSA";
		if (aOid.equals("1.2.840.113549.1.1.3")) return "RSA_MD4RSA";
		if (aOid.equals("1.2.840.113549.1.1.4")) return "RSA_MD5RSA";
		if (aOid.equals("1.2.840.113549.1.1.5")) return "RSA_SHA1RSA";
		if (aOid.equals("1.2.840.113549.1.1.6")) return "RSA_SETOAEP_RSA";
		if (aOid.equals("1.2.840.113549.1.1.11")) return "RSA_SHA256RSA";
		if (aOid.equals("1.2.840.113549.1.1.12")) return "RSA_SHA384RSA";
		if (aOid.equals("1.2.840.113549.1.1.13")) return "RSA_SHA512RSA";
		if (aOid.equals("1.2.840.113549.1.1.14")) return "RSA_SHA224RSA";
		if (aOid.equals("1.2.840.113549.1.3.1")) return "RSA_DH";
		if (aOid.equals("1.2.840.113549.1.7.1")) return "RSA_data";
		if (aOid.equals("1.2.840.113549.1.7.2")) return "RSA_signedData";
		if (aOid.equals("1.2.840.113549.1.7.3")) return "RSA_envelopedData";
		if (aOid.equals("1.2.840.113549.1.7.4")) return "RSA_signEnvData";
		if (aOid.equals("1.2.840.113549.1.7.5")) return "RSA_digestedData";
		if (aOid.equals("1.2.840.113549.1.7.5")) return "RSA_hashedData";
		if (aOid.equals("1.2.840.113549.1.7.6")) return "RSA_encryptedData";
		if (aOid.equals("1.2.840.113549.1.9.1")) return "RSA_emailAddr";
		if (aOid.equals("1.2.840.113549.1.9.2")) return "RSA_unstructName";
		if (aOid.equals("1.2.840.113549.1.9.3")) return "RSA_contentType";
		if (aOid.equals("1.2.840.113549.1.9.4")) return "RSA_messageDigest";
		if (aOid.equals("1.2.840.113549.1.9.5")) return "RSA_signingTime";
		if (aOid.equals("1.2.840.113549.1.9.6")) return "RSA_counterSign";
		if (aOid.equals("1.2.840.113549.1.9.7")) return "RSA_challengePwd";
		if (aOid.equals("1.2.840.113549.1.9.8")) return "RSA_unstructAddr";
		if (aOid.equals("1.2.840.113549.1.9.9")) return "RSA_extCertAttrs";
		if (aOid.equals("1.2.840.113549.1.9.15")) return "RSA_SMIMECapabilities";
		if (aOid.equals("1.2.840.113549.1.9.15.1")) return "RSA_preferSignedData";
		if (aOid.equals("1.2.840.113549.3.2")) return "RSA_RC2CBC";
		if (aOid.equals("1.2.840.113549.3.4")) return "RSA_RC4";
		if (aOid.equals("1.2.840.113549.3.7")) return "RSA_DES_EDE3_CBC";
		if (aOid.equals("1.2.840.113549.3.9")) return "RSA_RC5_CBCPad";
		if (aOid.equals("1.2.840.10046")) return "ANSI_x942";
		if (aOid.equals("1.2.840.10046.2.1")) return "ANSI_x942_DH";
		if (aOid.equals("1.2.840.10040")) return "X957";
		if (aOid.equals("1.2.840.10040.4.1")) return "X957_DSA";
		if (aOid.equals("1.2.840.10040.4.3")) return "DATA_STRUCTURE";
		if (aOid.equals("2.16.840.1.101.3.4.3.2")) return "dsa-with-sha256";
		if (aOid.equals("2.5")) return "DS";
		if (aOid.equals("2.5.8")) return "DSALG";
		if (aOid.equals("2.5.8.1")) return "DSALG_CRPT";
		if (aOid.equals("2.5.8.2")) return "DSALG_HASH";
		if (aOid.equals("2.5.8.3")) return "DSALG_SIGN";
		if (aOid.equals("2.5.8.1.1")) return "DSALG_RSA";
		if (aOid.equals("1.3.14")) return "OIW";
		if (aOid.equals("1.3.14.3.2")) return "OIWSEC";
		if (aOid.equals("1.3.14.3.2.2")) return "OIWSEC_md4RSA";
		if (aOid.equals("1.3.14.3.2.3")) return "OIWSEC_md5RSA";
		if (aOid.equals("1.3.14.3.2.4")) return "OIWSEC_md4RSA2";
		if (aOid.equals("1.3.14.3.2.6")) return "OIWSEC_desECB";
		if (aOid.equals("1.3.14.3.2.7")) return "OIWSEC_desCBC";
		if (aOid.equals("1.3.14.3.2.8")) return "OIWSEC_desOFB";
		if (aOid.equals("1.3.14.3.2.9")) return "OIWSEC_desCFB";
		if (aOid.equals("1.3.14.3.2.10")) return "OIWSEC_desMAC";
		if (aOid.equals("1.3.14.3.2.11")) return "OIWSEC_rsaSign";
		if (aOid.equals("1.3.14.3.2.12")) return "OIWSEC_dsa";
		if (aOid.equals("1.3.14.3.2.13")) return "OIWSEC_shaDSA";
		if (aOid.equals("1.3.14.3.2.14")) return "OIWSEC_mdc2RSA";
		if (aOid.equals("1.3.14.3.2.15")) return "OIWSEC_shaRSA";
		if (aOid.equals("1.3.14.3.2.16")) return "OIWSEC_dhCommMod";
		if (aOid.equals("1.3.14.3.2.17")) return "OIWSEC_desEDE";
		if (aOid.equals("1.3.14.3.2.18")) return "OIWSEC_sha";
		if (aOid.equals("1.3.14.3.2.19")) return "OIWSEC_mdc2";
		if (aOid.equals("1.3.14.3.2.20")) return "OIWSEC_dsaComm";
		if (aOid.equals("1.3.14.3.2.21")) return "OIWSEC_dsaCommSHA";
		if (aOid.equals("1.3.14.3.2.22")) return "OIWSEC_rsaXchg";
		if (aOid.equals("1.3.14.3.2.23")) return "OIWSEC_keyHashSeal";
		if (aOid.equals("1.3.14.3.2.24")) return "OIWSEC_md2RSASign";
		if (aOid.equals("1.3.14.3.2.25")) return "OIWSEC_md5RSASign";
		if (aOid.equals("1.3.14.3.2.26")) return "OIWSEC_sha1";
		if (aOid.equals("1.3.14.3.2.27")) return "OIWSEC_dsaSHA1";
		if (aOid.equals("1.3.14.3.2.28")) return "OIWSEC_dsaCommSHA1";
		if (aOid.equals("1.3.14.3.2.29")) return "OIWSEC_sha1RSASign";
		if (aOid.equals("1.3.14.7.2")) return "OIWDIR";
		if (aOid.equals("1.3.14.7.2.1")) return "OIWDIR_CRPT";
		if (aOid.equals("1.3.14.7.2.2")) return "OIWDIR_HASH";
		if (aOid.equals("1.3.14.7.2.3")) return "OIWDIR_SIGN";
		if (aOid.equals("1.3.14.7.2.2.1")) return "OIWDIR_md2";
		if (aOid.equals("1.3.14.7.2.3.1")) return "OIWDIR_md2RSA";
		if (aOid.equals("2.16.840.1.101.2.1")) return "INFOSEC";
		if (aOid.equals("2.16.840.1.101.2.1.1.1")) return "INFOSEC_sdnsSignature";
		if (aOid.equals("2.16.840.1.101.2.1.1.2")) return "INFOSEC_mosaicSignature";
		if (aOid.equals("2.16.840.1.101.2.1.1.3")) return "INFOSEC_sdnsConfidentiality";
		if (aOid.equals("2.16.840.1.101.2.1.1.4")) return "INFOSEC_mosaicConfidentiality";
		if (aOid.equals("2.16.840.1.101.2.1.1.5")) return "INFOSEC_sdnsIntegrity";
		if (aOid.equals("2.16.840.1.101.2.1.1.6")) return "INFOSEC_mosaicIntegrity";
		if (aOid.equals("2.16.840.1.101.2.1.1.7")) return "INFOSEC_sdnsTokenProtection";
		if (aOid.equals("2.16.840.1.101.2.1.1.8")) return "INFOSEC_mosaicTokenProtection";
		if (aOid.equals("2.16.840.1.101.2.1.1.9")) return "INFOSEC_sdnsKeyManagement";
		if (aOid.equals("2.16.840.1.101.2.1.1.10")) return "INFOSEC_mosaicKeyManagement";
		if (aOid.equals("2.16.840.1.101.2.1.1.11")) return "INFOSEC_sdnsKMandSig";
		if (aOid.equals("2.16.840.1.101.2.1.1.12")) return "INFOSEC_mosaicKMandSig";
		if (aOid.equals("2.16.840.1.101.2.1.1.13")) return "INFOSEC_SuiteASignature";
		if (aOid.equals("2.16.840.1.101.2.1.1.14")) return "INFOSEC_SuiteAConfidentiality";
		if (aOid.equals("2.16.840.1.101.2.1.1.15")) return "INFOSEC_SuiteAIntegrity";
		if (aOid.equals("2.16.840.1.101.2.1.1.16")) return "INFOSEC_SuiteATokenProtection";
		if (aOid.equals("2.16.840.1.101.2.1.1.17")) return "INFOSEC_SuiteAKeyManagement";
		if (aOid.equals("2.16.840.1.101.2.1.1.18")) return "INFOSEC_SuiteAKMandSig";
		if (aOid.equals("2.16.840.1.101.2.1.1.19")) return "INFOSEC_mosaicUpdatedSig";
		if (aOid.equals("2.16.840.1.101.2.1.1.20")) return "INFOSEC_mosaicKMandUpdSig";
		if (aOid.equals("2.16.840.1.101.2.1.1.21")) return "INFOSEC_mosaicUpdatedInteg";
		return aOid;
	}
	
	//-----------------------------------------------------------------------------
	// Methods for DER and PEM key encoding.
	//-----------------------------------------------------------------------------

	public static String rsaKeyToPem(EncryptedKeyParts aKey)
	{
		// PEM text of rsaKeyToDer.
		return ByteUtil2.toText(rsaKeyToDer(aKey, true));
	}
	
	/**
	 * Writes a DER SEQUENCE of whichever RSA numbers are set, in the order modulus, public
	 * exponent, private exponent, primes, CRT exponents, coefficient. A private key (private
	 * exponent, or both primes) gets a leading version INTEGER 0 and the "RSA PRIVATE KEY" label;
	 * otherwise neither, and "RSA PUBLIC KEY". Null or empty fields are skipped, so a public bean
	 * yields SEQUENCE { modulus, exponent }. With aPem false the raw DER is returned.
	 */
	public static byte[] rsaKeyToDer(EncryptedKeyParts aKey, boolean aPem)
	{
		ByteWriter3 asn = new ByteWriter3();
		
		asn.setSequenceTag();
		boolean priv = (aKey.privateExponent != null && aKey.privateExponent.length > 0) ||
			(aKey.prime1 != null && aKey.prime1.length > 0 && aKey.prime2 != null && aKey.prime2.length > 0);

		if (priv)
			asn.writeInteger(0);
			
		if (aKey.modulus != null && aKey.modulus.length > 0)
			asn.writeIntegerBytes(aKey.modulus);
		if (aKey.publicExponent != null && aKey.publicExponent.length > 0)
			asn.writeIntegerBytes(aKey.publicExponent);
		if (aKey.privateExponent != null && aKey.privateExponent.length > 0)
			asn.writeIntegerBytes(aKey.privateExponent);
		if (aKey.prime1 != null && aKey.prime1.length > 0)
			asn.writeIntegerBytes(aKey.prime1);
		if (aKey.prime2 != null && aKey.prime2.length > 0)
			asn.writeIntegerBytes(aKey.prime2);
		if (aKey.exponent1 != null && aKey.exponent1.length > 0)
			asn.writeIntegerBytes(aKey.exponent1);
		if (aKey.exponent2 != null && aKey.exponent2.length > 0)
			asn.writeIntegerBytes(aKey.exponent2);
		if (aKey.coefficient != null && aKey.coefficient.length > 0)
			asn.writeIntegerBytes(aKey.coefficient);
		
		if (aPem)
			return ByteUtil2.wrapPem(asn.getEncoded(), "RSA " + (priv ? "PRIVATE" : "PUBLIC") + " KEY");
		else
			return asn.getEncoded();
	}
	
	public static String dsaKeyToPem(DsaParams aKey)
	{
		return ByteUtil2.toText(dsaKeyToDer(aKey, true));
	}
	
	/**
	 * Same scheme for DSA: version 0 only when x is set, then p, q, g, y and x as present, under a
	 * "DSA PRIVATE KEY" or "DSA PUBLIC KEY" label.
	 */
	public static byte[] dsaKeyToDer(DsaParams aKey, boolean aPem)
	{
		ByteWriter3 asn = new ByteWriter3();
		
		asn.setSequenceTag();

		boolean priv = aKey.x != null && aKey.x.length > 0;
		
		if (priv)
			asn.writeInteger(0);
		
		if (aKey.p != null && aKey.p.length > 0)
			asn.writeIntegerBytes(aKey.p);
		if (aKey.q != null && aKey.q.length > 0)
			asn.writeIntegerBytes(aKey.q);
		if (aKey.g != null && aKey.g.length > 0)
			asn.writeIntegerBytes(aKey.g);
		if (aKey.y != null && aKey.y.length > 0)
			asn.writeIntegerBytes(aKey.y);
		if (aKey.x != null && aKey.x.length > 0)
			asn.writeIntegerBytes(aKey.x);
		
		if (aPem)
			return ByteUtil2.wrapPem(asn.getEncoded(), "DSA " + (priv ? "PRIVATE" : "PUBLIC") + " KEY");
		else
			return asn.getEncoded();
	}

	/**
	 * Wraps the PKCS#1 encoding from rsaKeyToDer. A private key gives SEQUENCE { 0,
	 * AlgorithmIdentifier { RSA OID, NULL }, OCTET STRING (tag 4) } under "PRIVATE KEY"; a public
	 * key gives SEQUENCE { AlgorithmIdentifier, BIT STRING (tag 3) } under "PUBLIC KEY". The
	 * private test is the same as in rsaKeyToDer, so both agree on which form the inner bytes
	 * take.
	 */
	public static String rsaKeyToSpkiPem(EncryptedKeyParts aKey)
	{
		ByteWriter3 asn = new ByteWriter3();

		asn.setSequenceTag();
		boolean priv = (aKey.privateExponent != null && aKey.privateExponent.length > 0) ||
			(aKey.prime1 != null && aKey.prime1.length > 0 && aKey.prime2 != null && aKey.prime2.length > 0);
		byte[] b = rsaKeyToDer(aKey, false);
			
		if (priv)
			asn.writeInteger(0);

		ByteWriter3 aid = new ByteWriter3();

		aid.setSequenceTag();
		aid.writeOid("1.2.840.113549.1.1.1");
		aid.writeNull();
		
		asn.writeElement(aid);
			
		if (priv)
			asn.writeBytes(b, 4);
		else
			asn.writeBitString(b, 3);
		
		return ByteUtil2.toText(ByteUtil2.wrapPem(asn.getEncoded(), priv ? "PRIVATE KEY" : "PUBLIC KEY"));
	}

	/**
	 * When x is set, it writes a private key structure: version 0, the DSA algorithm identifier
	 * with p, q and g as parameters, and x as an INTEGER inside an OCTET STRING. Otherwise y goes
	 * as an INTEGER inside a BIT STRING under "PUBLIC KEY".
	 */
	public static String dsaPublicKeyToPem(DsaParams aKey)
	{
		ByteWriter3 asn = new ByteWriter3();

		asn.setSequenceTag();
		boolean priv = aKey.x != null && aKey.x.length > 0;
		
		if (priv)
			asn.writeInteger(0);

		ByteWriter3 aid = new ByteWriter3();

		aid.setSequenceTag();
		aid.writeOid("1.2.840.10040.4.1");

		ByteWriter3 aid1 = new ByteWriter3();
		
		aid1.setSequenceTag();
		aid1.writeIntegerBytes(aKey.p);
		aid1.writeIntegerBytes(aKey.q);
		aid1.writeIntegerBytes(aKey.g);
		aid.writeElement(aid1);
		
		asn.writeElement(aid);
			
		if (priv)
		{
			ByteWriter3 asn1 = new ByteWriter3();

			asn1.writeIntegerBytes(aKey.x);
			asn.writeBytes(asn1.getEncoded(), 4);
		}
		else
		{
			ByteWriter3 asn1 = new ByteWriter3();

			asn1.writeIntegerBytes(aKey.y);
			asn.writeBitString(asn1.getEncoded(), 3);
		}
		
		return ByteUtil2.toText(ByteUtil2.wrapPem(asn.getEncoded(), priv ? "PRIVATE KEY" : "PUBLIC KEY"));
	}
	
	//-----------------------------------------------------------------------------
	// Methods for subject alternative names.
	//-----------------------------------------------------------------------------

	public static ExtensionList2 parseSubjectAltNames(String aInstance)
	{
		// Splits on "," and requires each piece to be "type:value" with a non-empty type, else
		// throws "Bad format". The type is lower-cased and matched by prefix: email 1, dns 2, uri
		// 6, ip 7, rid 8, stored as the context-specific tag 0x80 | type; dirname, othername and
		// everything else throw. Example: "dns:a,ip:b" gives tags 0x82 and 0x87. The value after
		// the first colon is kept as is.
		ExtensionList2 v = new ExtensionList2();
		String[] pieces = ByteUtil2.splitOn(aInstance, ",");
		String s, item, value;
		int i = 0, type = 0;
		int factor = 0x80;
		
		for (int j = 0; j < pieces.length; j++)
		{
			value = null;
			s = pieces[j];

			i = s.indexOf(':');
			if (i > 0 && i < s.length())
			{
				item = s.substring(0, i).toLowerCase();
				value = s.substring(i + 1);
			}
			else
				throw new CodedException2("Bad format in SubjectAltNames");
			
			Extension e = new Extension();

			e.value = value;
			if (item.startsWith("email"))
				type = 1;
			else if (item.startsWith("uri"))
				type = 6;
			else if (item.startsWith("dns"))
				type = 2;
			else if (item.startsWith("rid"))
				type = 8;
			else if (item.startsWith("ip"))
				type = 7;
			else if (item.startsWith("dirname"))
			{
				type = 4;
				throw new CodedException2(item + " not supported.");
			}
			else if (item.startsWith("othername"))
				throw new CodedException2(item + " not supported.");
			else
				throw new CodedException2(item + " not supported.");
			e.setTag(factor | type);
			v.add(e);
		}
		
		return v;
	}

	/**
	 * Input starting with the OCTET STRING tag 0x04 is unwrapped first. Entries without a value
	 * are skipped, and the rest are joined by "," with the prefixes parseSubjectAltNames reads;
	 * type 0 gets no prefix and unknown types throw. aData must hold at least one byte.
	 */
	public static String subjectAltNamesToString(byte[] aData)
	{
		if (aData[0] == 0x04)
		{
			ByteArrayPacket bap = new ByteArrayPacket();
			
			bap.decode(aData);
			aData = bap.value;
		}

		ExtensionList2 v = new ExtensionList2();
		
		v.decode(aData);
		
		String s = "";
		Extension a;

		for (int i = 0; i < v.size(); i++)
		{
			a = (Extension)v.get(i);
			
			if (a.value == null)
				continue;
			
			if (s.length() > 0)
				s += ",";
			
			switch (a.type)
			{
				case 0: break;
				case 1: s += "email:"; break;
				case 2: s += "dns:"; break;
				case 4: s += "dirname:"; break;
				case 6: s += "uri:"; break;
				case 7: s += "ip:"; break;
				case 8: s += "rid:";	break;
				default: throw new CodedException2("SubjectAltName type is not supported.");
			}
			
			s += a.value;
		}

		return s;
	}
	
	//-----------------------------------------------------------------------------
	// Methods for public key information.
	//-----------------------------------------------------------------------------

	public static int rsaModulusBits(byte[] aModulus)
	{
		// Reads the bytes as a signed integer and rounds its bit length up to whole bytes.
		// Example: a 257-byte modulus with a leading zero and 2048 significant bits gives 2048,
		// and one with 2047 bits also gives (2047 + 7) / 8 * 8 = 2048. With a first byte of 0x80
		// or more the value is negative, and bitLength then measures the two's-complement form.
		return ((new BigInteger(aModulus).bitLength() + 7) / 8) * 8;
	}
	
	/**
	 * Applies that rounding to the modulus for RSA and to y or the encoded point for DSA and EC;
	 * other key classes give 0.
	 */
	public static int publicKeyBits(PublicKeyInfo aKey)
	{
		ByteFilter2 k = aKey.publicKey;
		
		if (k instanceof PairEncoder)
			return rsaModulusBits(((PairEncoder)k).leftEncoder.value);
		else if (k instanceof DerFieldB)
			return rsaModulusBits(((DerFieldB)k).value);
		else if (k instanceof ByteArrayPayload)
			return rsaModulusBits(((ByteArrayPayload)k).data);
		else
			return 0;
	}
	
	public static String publicKeyAlgorithmName(PublicKeyInfo aKey)
	{
		String s = aKey.algorithm.tagDecoder.oid;
		
		if (s.equals("1.2.840.113549.1.1.1"))
			return "RSA";
		else if (s.equals("1.2.840.10040.4.1"))
			return "DSA";
		else if (s.equals("1.2.840.10045.2.1"))
			return "ECC";
		else if (s.equals("1.3.101.112") || s.equals("1.3.101.113"))
			return "EdDSA";
		else
			return "";
	}

	/**
	 * Rebuilds a JCA public key from the decoded structure. RSA and DSA numbers are read as
	 * unsigned and passed through KeyFactory, DSA re-decoding p, q and g from the algorithm
	 * parameters. For point keys the curve OID picks the path: curve index 3 or 4 builds an
	 * EdPublicKey3, any other an EcPublicKey from the decoded point. Every failure in a branch,
	 * and an unknown key class, raises CodedException2 280.
	 */
	public static PublicKey toPublicKey(PublicKeyInfo aKey)
	{
		PublicKey k = null;
		ByteFilter2 ak = aKey.publicKey;
		
		if (ak instanceof PairEncoder)
		{
			try
			{
				KeyFactory kf = KeyFactory.getInstance("RSA");
				BigInteger mod = new BigInteger(1, ((PairEncoder)ak).leftEncoder.value);
				BigInteger ex = new BigInteger(1, ((PairEncoder)ak).rightEncoder.value);
				RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, ex);
				
				k = kf.generatePublic(keySpec);
			}
			catch (Exception xx)
			{
				throw new CodedException2(280, "Could not validate key data.");
			}
		}
		else if (ak instanceof DerFieldB)
		{
			try
			{				
				ChainedCipher fk1 = new ChainedCipher();

				fk1.decode(aKey.algorithm.contentDecoder.getEncoded());
				
				BigInteger y = new BigInteger(1, ((DerFieldB)ak).value);
				BigInteger p = new BigInteger(1, fk1.firstStage.value);
				BigInteger q = new BigInteger(1, fk1.secondStage.value);
				BigInteger g = new BigInteger(1, fk1.thirdStage.value);
				
				DSAPublicKeySpec ks = new DSAPublicKeySpec(y, p, q, g);
				KeyFactory keyFactory = KeyFactory.getInstance("DSA");

				k = keyFactory.generatePublic(ks);
			}
			catch (Exception xx)
			{
				throw new CodedException2(280, "Could not validate key data.");
			}
		}
		else if (ak instanceof ByteArrayPayload)
		{
			try
			{				
				String oid = ((OidDecoder)aKey.algorithm.contentDecoder).oid;
				int id = CurveRegistry.curveIndexFromOid(oid);
				
				if (id != 3 && id != 4)
				{
					ECParameterSpec params = EcKeyMaterial.curveSpecFromName(oid);
					ECPoint point = EcKeyMaterial.decodePoint(ak.data, oid);
				
					k = new EcPublicKey(point, params, oid);
				}
				else
				{
					EdDSAParameterSpec keySpec = new EdDSAParameterSpec(id);
					
					k = new EdPublicKey3(ak.data, keySpec);
				}
			}
			catch (Exception xx)
			{
				throw new CodedException2(280, "Could not validate key data.");
			}
		}
		else
			throw new CodedException2(280, "Unrecognized public key format.");
		return k;
	}
	
	/**
	 * RSA and DSA encodings are wrapped as PEM under "RSA PUBLIC KEY" or "DSA PUBLIC KEY"; any
	 * other algorithm's raw encoding goes through toText without a PEM frame. parseCsr passes the
	 * result to CertificateWrapper.
	 */
	public static String publicKeyToPem(PublicKeyInfo aKey)
	{
		byte[] b = aKey.getEncoded();
		String oid = aKey.algorithm.tagDecoder.oid;
		
		if (oid.equals("1.2.840.113549.1.1.1"))
			b = ByteUtil2.wrapPem(b, "RSA PUBLIC KEY");
		else if (oid.equals("1.2.840.10040.4.1"))
			b = ByteUtil2.wrapPem(b, "DSA PUBLIC KEY");
		return ByteUtil2.toText(b);
	}

	/**
	 * Collects the extensions of every extension-request attribute. Its first value is read as a
	 * sequence whose elements are taken in turn until readSubElementAt throws; element 0 of each
	 * is the OID and element 1 the value. The critical flag is always cleared.
	 */
	public static ExtensionsList parseAttributes(AttributeValueSet aAttributes)
	{
		ExtensionsList v = new ExtensionsList();
		
		for (int i = 0; i < aAttributes.size(); i++)
		{
			CompositeValueCodec a = (CompositeValueCodec)aAttributes.get(i);
			
			// extension request attribute
			if (a.first.oid.equals("1.2.840.113549.1.9.14"))
			{
				ByteFilter2 a1 = a.second.get(0);
				ByteWriter3 r = new ByteWriter3(a1.value);
				int i1 = 0;
				ByteWriter3 r1;
				
				while (true)
				{
					try
					{
						r1 = r.readSubElementAt(i1);
					}
					catch (Exception xx)
					{
						break;
					}
					
					String oid1 = r1.readOidStringAt(0);
					ByteWriter3 r11 = r1.readSubElementAt(1);
					DefaultBooleanSequence e = new DefaultBooleanSequence();
					
					e.m_version.oid = oid1;
					e.m_signValue.data = r11.data;
					e.m_default.present = false;
					v.add(e);
					i1++;
				}
			}
		}
		
		return v;
	}
	
	/**
	 * Each extension becomes a BinaryValue2 of OID, encoded value and a flag that is true only
	 * when the BOOLEAN is present and its first byte nonzero.
	 */
	public static Vector toKeyValues(ExtensionsList aExtensions)
	{
		Vector v = new Vector();
		
		for (int i = 0; i < aExtensions.size(); i++)
		{
			DefaultBooleanSequence e = (DefaultBooleanSequence)aExtensions.get(i);
			
			v.add(new BinaryValue2(e.m_version.oid, e.m_signValue.getEncoded(),
				e.m_default.isPresent() && e.m_default.value[0] != 0));
		}
		
		return v;
	}

	//-----------------------------------------------------------------------------
	// Methods for file manipulation.
	//-----------------------------------------------------------------------------

	public static byte[] readFile(String aPath)
	{
		// A missing file returns an empty array instead of failing; read errors raise 305 naming
		// the file. Data is read in 64 KiB chunks until read returns 0 or less, so unlike
		// readFileBytes the size need not be known beforehand.
		File f = new File(aPath);
		
		if (!f.exists())
			return SecurityConfig.emptyBytes;
		else
		{
			ByteBuilder b = new ByteBuilder();
			byte[] b1 = new byte[65536];
			int i = 0;
			FileInputStream in = null;

			try
			{
				in = new FileInputStream(f);
				
				while ((i = in.read(b1)) > 0)
				{
					b.append(b1, 0, i);
				}
				
				in.close();
			}
			catch (Exception xx)
			{
				throw new CodedException2(305, "Could not read file (" + f.getName() + ").");
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception xx)
					{
						
					}
				}
			}
			
			return b.toByteArray();
		}
	}

	//-----------------------------------------------------------------------------
	// Methods for CSR parsing.
	//-----------------------------------------------------------------------------

	public static CertificateWrapper parseCsr(String aStringCsr, String[] aResultHolder)
	{				
		// aStringCsr is first tried as a file path, and an existing file replaces it with its
		// ASCII content. PEM armour for "NEW CERTIFICATE REQUEST" or "CERTIFICATE REQUEST" is cut
		// out and its body base64-decoded after line breaks are removed; text without armour goes
		// through ByteUtil2.fromText. Decoding or signature failure raises CodedException2 code 0.
		byte[] bCsr;
		if (new File(aStringCsr).exists())
		{

			try
			{
				aStringCsr = ByteUtil2.toAscii(readFile(aStringCsr));
			}
			catch (Exception xx)
			{
				throw new CodedException2(303, "Failed to open CSR file."
									+ "(error: " + CodedException2.messageOf(xx) + ")");
			}
		}
		
		String beginStr = "-----BEGIN NEW CERTIFICATE REQUEST-----";
		String endStr = "-----END NEW CERTIFICATE REQUEST-----";
		String beginStr2 = "-----BEGIN CERTIFICATE REQUEST-----";
		String endStr2 = "-----END CERTIFICATE REQUEST-----";

		if (aStringCsr.contains(beginStr))
		{
			// The END marker must come after the BEGIN marker, or code 0 is raised before
			// decoding.
			int _begin = aStringCsr.indexOf(beginStr) + beginStr.length();
			int _end = aStringCsr.indexOf(endStr);
			if (_end < _begin)
				throw new CodedException2(0, "Cannot find \"" + endStr + "\" in the CSR string.");
			String csrSubStr = aStringCsr.substring(_begin, _end).trim().replace("\r", "").replace("\n", "");
			bCsr = ByteUtil2.decodeBase64(csrSubStr);
		}
		else if (aStringCsr.contains(beginStr2))
		{
			int _begin = aStringCsr.indexOf(beginStr2) + beginStr2.length();
			int _end = aStringCsr.indexOf(endStr2);			
			if (_end < _begin)
				throw new CodedException2(0, "Cannot find \"" + endStr2 + "\" in the CSR string.");			
			String csrSubStr = aStringCsr.substring(_begin, _end).trim().replace("\r", "").replace("\n", "");
			bCsr = ByteUtil2.decodeBase64(csrSubStr);
		}
		else
		{
			bCsr = ByteUtil2.fromText(aStringCsr);
		}
		
		CertificateRequest certReq = new CertificateRequest();
		byte[] bSignature;

		try
		{
			certReq.decode(bCsr);			
		}
		catch (Exception xx)
		{
			throw new CodedException2(0, "Failed to parse CSR ASN.1 data." + "(error: " + CodedException2.messageOf(xx) + ")");
		}
		
		try
		{
			// The signed bytes are the prefix of the request's first element up to the position
			// that skipTo(1) reaches.
			byte[] csrInfo = new ByteWriter3(bCsr).readBytesAt(0);
			ByteWriter3 blockReader = new ByteWriter3(csrInfo);
			blockReader.skipTo(1);
			int reqInfoSign = blockReader.getPosition();
			bSignature = ByteUtil2.slice(csrInfo, 0, reqInfoSign);
			// extractPublicKeyParams handles RSA and DSA only, so other keys end in the
			// verification error. The signature loses one leading zero byte, the bit string's
			// unused-bits count, and hashNameForSignatureOid picks the hash.
			if (!BinaryCodec.verifySignature(extractPublicKeyParams(certReq.info.publicKey),
					BinaryCodec.stripLeadingZero(certReq.signature.value), bSignature,
					hashNameForSignatureOid(certReq.algorithm.tagDecoder.oid)))
				throw new Exception("Verify Failed.");
		}
		catch (Exception xx)
		{
			throw new CodedException2(0, "Failed to verify CSR signature." + "(error: " + CodedException2.messageOf(xx) + ")");
		}

		CertificateWrapper cw;

		// The wrapper is built from the request's public key PEM, and its entry is filled from the
		// request: version as comment, signature algorithm label, subject DN and requested
		// extensions.
		cw = new CertificateWrapper(ByteUtil2.fromText(publicKeyToPem(certReq.info.publicKey)));
		cw.getEntry().setEnabled(true);
		cw.getEntry().setComment("" + certReq.info.version.number);
		cw.getEntry().setSignatureAlgorithm(signatureAlgorithmName(certReq.algorithm.tagDecoder.oid));
		cw.getEntry().setVendor(dnToString(certReq.info.subject.name)); // subject name
		cw.getEntry().setEntries(toKeyValues(parseAttributes(certReq.info.attributes))); // CSR attributes
		// When a holder is given, element 0 receives a text dump; placeholders {0} to {5} are
		// replaced from the wrapper and the request, and the key, attributes and signature are
		// printed as colon-separated hex.
		if (aResultHolder != null && aResultHolder.length > 0)
		{
			String dumpTmp = formatPublicKeyDump(certReq.info.publicKey, "                ", 16, "\n");
			String dumpTmp2 = formatHex(certReq.info.attributes.value, "            ", ":", false, 16, "\n");
			String dumpTmp3 = formatHex(certReq.signature.value, "         ", ":", false, 16, "\n");
			aResultHolder[0] = ("Certificate Request:\n    Data:\n        Version: {0} (0x{1})\n        Subject: {2}\n"
									+ "        Subject Public Key Info:\n            Public Key Algorithm: {3}\n"
									+ "                Public-Key: ({4} bit)\n" + dumpTmp
									+ "        Attributes:\n" + dumpTmp2 + "    Signature Algorithm: {5}\n" + dumpTmp3)
								.replace("{0}", cw.getSignatureHashName())
								.replace("{1}", ByteUtil2.intToHex(certReq.info.version.number))
								.replace("{2}", cw.getName())
								.replace("{3}", cw.getKeyAlgorithm() + " (" + certReq.info.publicKey.algorithm.tagDecoder.oid + ")")
								.replace("{4}", cw.getKeySize() + "")
								.replace("{5}", cw.getSerialNumber() + " (" + certReq.algorithm.tagDecoder.oid + ")");
		}
		return cw;
	}
	
	/**
	 * Writes each byte as two hex digits followed by aMiddle; aStart opens every line of
	 * aLineLength bytes, aEnd separates lines only when more bytes follow and always closes the
	 * output. Example: {0xAB, 0x01} with "  ", ":", lower case, 16 and "\n" gives "  ab:01:\n". An
	 * empty source yields just aEnd, and aLineLength 0 throws ArithmeticException.
	 */
	public static String formatHex(byte[] aSource, String aStart, String aMiddle, boolean aUpperCase, int aLineLength, String aEnd)
	{
		StringBuilder aSb = new StringBuilder();
		int i = 0;

		char[] CHARS_UPPER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] CHARS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		char[] array;

		if (aUpperCase)
			array = CHARS_UPPER;
		else
			array = CHARS_LOWER;

		while (i < aSource.length)
		{
			if (i % aLineLength == 0)
				aSb.append(aStart);
			aSb.append(array[(aSource[i] & 240) >> 4]);
			aSb.append(array[aSource[i] & 15]);
			aSb.append(aMiddle);
			i++;

			if (i % aLineLength == 0)
				if (i < aSource.length)
				{
					aSb.append(aEnd);
				}
		}
		aSb.append(aEnd);
		return aSb.toString();
	}

	/**
	 * RSA prints the modulus in hex and the exponent in decimal and hex, DSA prints y, P, Q and G,
	 * and any other key its raw data. A failure inside the RSA or DSA branch appends an "Error!!!"
	 * line instead of throwing. The last branch uses 16 bytes per line and "\n" whatever
	 * aLineLength and aEnd are.
	 */
	public static String formatPublicKeyDump(PublicKeyInfo aKey, String aStart, int aLineLength, String aEnd)
	{
		StringBuilder aSb = new StringBuilder();
		ByteFilter2 ak = aKey.publicKey;
		if (ak instanceof PairEncoder)
		{
			try
			{
				aSb.append(aStart + "Modulus:\n");
				aSb.append(formatHex(((PairEncoder) ak).leftEncoder.value, aStart + "    ", ":", false, aLineLength, aEnd));
				aSb.append(aStart + "Exponent: ");
				BigInteger ex = new BigInteger(1, ((PairEncoder) ak).rightEncoder.value);				
				aSb.append(ex.intValue() + " (0x");
				aSb.append(ByteUtil2.intToHex(ex.intValue()));
				aSb.append(")\n");
			}
			catch (Exception xx)
			{
				aSb.append(aStart + "Error!!!");
			}
		}
		else if (ak instanceof DerFieldB)
		{
			try
			{
				ChainedCipher fk1 = new ChainedCipher();
				fk1.decode(aKey.algorithm.contentDecoder.getEncoded());
				aSb.append(aStart + "pub:\n");
				aSb.append(formatHex(((DerFieldB) ak).value, aStart + "    ", ":", false, aLineLength, aEnd));
				aSb.append(aStart + "P:\n");
				aSb.append(formatHex(fk1.firstStage.value, aStart + "    ", ":", false, aLineLength, aEnd));
				aSb.append(aStart + "Q:\n");
				aSb.append(formatHex(fk1.secondStage.value, aStart + "    ", ":", false, aLineLength, aEnd));
				aSb.append(aStart + "G:\n");
				aSb.append(formatHex(fk1.thirdStage.value, aStart + "    ", ":", false, aLineLength, aEnd));
			}
			catch (Exception xx)
			{
				aSb.append(aStart + "Error!!!");
			}
		}
		else
		{
			aSb.append(aStart + "Data:\n");
			aSb.append(formatHex(ak.data, aStart + "    ", ":", false, 16, "\n"));
		}
		return aSb.toString();
	}

	//-----------------------------------------------------------------------------
	// Methods for loading and parsing keys and certificates.
	//-----------------------------------------------------------------------------

	public static Object extractPublicKeyParams(PublicKeyInfo aKey)
	{
		// Builds the key bean BinaryCodec.verifySignature takes: EncryptedKeyParts with modulus
		// and exponent for RSA, DsaParams with y, p, q and g for DSA; anything else raises code 0.
		ByteFilter2 ak = aKey.publicKey;
		if (ak instanceof PairEncoder)
		{
			try
			{
				EncryptedKeyParts k = new EncryptedKeyParts();
				k.modulus = ((PairEncoder) ak).leftEncoder.value;
				k.publicExponent = ((PairEncoder) ak).rightEncoder.value;			
				return k;
			}
			catch (Exception e)
			{				
				throw new CodedException2(0, "Failed to parse RSA public key.");
			}
		}
		else if (ak instanceof DerFieldB)
		{
			try
			{
				ChainedCipher fk1 = new ChainedCipher();
				fk1.decode(aKey.algorithm.contentDecoder.getEncoded());
				DsaParams k = new DsaParams();
				k.y = ((DerFieldB) ak).value;
				k.p = fk1.firstStage.value;
				k.q = fk1.secondStage.value;
				k.g = fk1.thirdStage.value;
				return k;
			}
			catch (Exception e)
			{				
				throw new CodedException2(0, "Failed to parse DSA public key.");
			}
		}
		else
		{
			throw new CodedException2(0, "Failed to parse public key.");
		}		
	}
	
	/**
	 * Covers only the DSA and RSA signature OIDs listed; any other OID, MD5 and ECDSA ones
	 * included, raises CodedException2 code 0, so parseCsr cannot verify such requests.
	 */
	public static String hashNameForSignatureOid(String aOid)
	{
		if(aOid.equals("1.2.840.10040.4.3"))   //dsaWithSha1
			return("SHA1");
		if(aOid.equals("2.16.840.1.101.3.4.3.2"))   //dsaWithSha256
			return("SHA256");
		if(aOid.equals("1.2.840.113549.1.1.5"))   //sha1withRSA
			return("SHA1");
		if(aOid.equals("1.2.840.113549.1.1.11"))   //sha256WithRSAEncryption 
			return("SHA256");
		if(aOid.equals("1.2.840.113549.1.1.12"))   //sha384WithRSAEncryption  
			return("SHA384");
		if(aOid.equals("1.2.840.113549.1.1.13"))   //sha512WithRSAEncryption 
			return("SHA512");
		throw new CodedException2(0, "Unknown signature Hash algorithm: " + aOid + ".");
	}
	
	/**
	 * Builds the encrypted private key structure: a key-derivation OID whose parameters hold the
	 * PBKDF OID with an 8-byte random salt and 2048 iterations, and the cipher OID with a random
	 * 8-byte IV, followed by the ciphertext as an OCTET STRING. The ciphertext comes from
	 * decryptPemData with "DES-EDE3-CBC", the "hmacsha1" PRF and the same salt, iteration count
	 * and IV, so the written parameters match those used.
	 */
	public static byte[] encryptPkcs8Pbes2(String aPassword, byte[] aData)
	{
		String paramKdfOid = "1.2.840.113549.1.5.13";
		String paramPbkdfOid = "1.2.840.113549.1.5.12";
		String paramCipherOid = "1.2.840.113549.3.7";
		byte[] salt = BinaryCodec.randomBytes(8);
		// 2^11 iterations
		int paramIterations = 2048;
		byte[] paramIv = BinaryCodec.randomBytes(8);
		
		ByteWriter3 pbkdfParameters = new ByteWriter3();
		pbkdfParameters.writeOctetString(salt);
		pbkdfParameters.writeInteger(paramIterations);
		pbkdfParameters.setSequenceTag();
		
		ByteWriter3 pbkdfId = new ByteWriter3();
		pbkdfId.writeOid(paramPbkdfOid);
		pbkdfId.writeElement(pbkdfParameters);
		pbkdfId.setSequenceTag();
		
		ByteWriter3 kdfParameters = new ByteWriter3();
		kdfParameters.writeElement(pbkdfId);
		
		ByteWriter3 cipherParameters = new ByteWriter3();		
		cipherParameters.writeOid(paramCipherOid);
		cipherParameters.writeOctetString(paramIv);
		cipherParameters.setSequenceTag();
		kdfParameters.writeElement(cipherParameters);
		kdfParameters.setSequenceTag();
		
		ByteWriter3 kdf = new ByteWriter3();
		kdf.writeOid(paramKdfOid);
		kdf.writeElement(kdfParameters);
		kdf.setSequenceTag();
		
		ByteWriter3 info = new ByteWriter3();
		info.writeElement(kdf);
		info.writeOctetString(decryptPemData(aData, aPassword, "DES-EDE3-CBC", salt, "hmacsha1", paramIterations, paramIv));
		info.setSequenceTag();
		return info.getEncoded();
	}

	/**
	 * Keys whose text contains "RSA" are parsed as PKCS#1 RSA PEM, all others as DSA. The numbers
	 * are copied into a bean and written back as PEM; with a non-empty password the DER is taken
	 * out again and wrapped by wrapPemEncrypted, giving PEM with a DES-EDE3-CBC DEK-Info header.
	 */
	public static String convertPrivateKey(String aKey, String aPassword)
	{
		byte[] tmp, b;
		String s0;
		String aOldFormat;
		if (aKey.contains("RSA"))
		{
			aOldFormat = "RSA PRIVATE KEY";
			b = ByteUtil2.fromText(aKey);
			b = ByteUtil2.unwrapPem(b, aOldFormat);

			RsaKeyParser k = new RsaKeyParser(b, "");
			EncryptedKeyParts k1 = new EncryptedKeyParts();
			
			k1.publicExponent = k.publicExponent == null ? null : k.publicExponent.toByteArray();
			k1.modulus = k.modulus == null ? null : k.modulus.toByteArray();
			k1.privateExponent = k.privateExponent == null ? null : k.privateExponent.toByteArray();
			k1.exponent1 = k.primeExponentP == null ? null : k.primeExponentP.toByteArray();
			k1.exponent2 = k.primeExponentQ == null ? null : k.primeExponentQ.toByteArray();
			k1.prime1 = k.primeP == null ? null : k.primeP.toByteArray();
			k1.prime2 = k.primeQ == null ? null : k.primeQ.toByteArray();
			k1.coefficient = k.crtCoefficient == null ? null : k.crtCoefficient.toByteArray();	
			if(ByteUtil2.isEmpty(aPassword))
				return rsaKeyToPem(k1);
			
			tmp = ByteUtil2.fromText(rsaKeyToPem(k1));
			tmp = ByteUtil2.unwrapPem(tmp, aOldFormat);
			tmp = wrapPemEncrypted(tmp, aOldFormat, aPassword);
		}
		else
		{
			aOldFormat = "DSA PRIVATE KEY";
			b = ByteUtil2.fromText(aKey);
			b = ByteUtil2.unwrapPem(b, aOldFormat);

			DsaKeyParser k = new DsaKeyParser(b, "");
			DsaParams k1 = new DsaParams();
			
			k1.p = k.p == null ? null : k.p.toByteArray();
			k1.q = k.q == null ? null : k.q.toByteArray();
			k1.g = k.g == null ? null : k.g.toByteArray();
			k1.x = k.x == null ? null : k.x.toByteArray();
			k1.y = k.y == null ? null : k.y.toByteArray();
			if(ByteUtil2.isEmpty(aPassword))
				return dsaKeyToPem(k1);
			tmp = ByteUtil2.fromText(dsaKeyToPem(k1));
			tmp = ByteUtil2.unwrapPem(tmp, aOldFormat);
			tmp = wrapPemEncrypted(tmp, aOldFormat, aPassword);
		}
		s0 = ByteUtil2.toAscii(tmp);		
		return s0;
	}
	
	/**
	 * Converts RSA or DSA private key PEM to PKCS#8: without a password as "PRIVATE KEY",
	 * otherwise through encryptPkcs8Pbes2 as "ENCRYPTED PRIVATE KEY". DSA keys are parsed and
	 * rebuilt through dsaKeyToSpki, which stores x but not y.
	 */
	public static String encryptPrivateKeyPem(String aKey, String aPassword)
	{
		byte[] tmp, b;
		String s0, aOldFormat;
		if (aKey.contains("RSA"))
		{
			aOldFormat = "RSA PRIVATE KEY";
			b = ByteUtil2.fromText(aKey);
			b = ByteUtil2.unwrapPem(b, aOldFormat);
			// The PKCS#1 structure goes into a PrivateKeyInfo as it is.
			RecordEncoder k2 = new RecordEncoder();
			k2.header.number = 0;
			k2.body.algorithm.oid = "1.2.840.113549.1.1.1";
			k2.trailer.value = b;
			k2.padding.setPresent(true);
			b = k2.encode();
		}
		else
		{
			aOldFormat = "DSA PRIVATE KEY";
			b = ByteUtil2.fromText(aKey);
			b = ByteUtil2.unwrapPem(b, aOldFormat);
			DsaPrivateKeyParser k = new DsaPrivateKeyParser(b, "");
			DsaParams k1 = new DsaParams();
			// The parser's prime p is read from its p2 field.
			k1.p = k.p2.toByteArray();
			k1.q = k.q.toByteArray();
			k1.g = k.g.toByteArray();
			k1.x = k.x.toByteArray();
			b = dsaKeyToSpki(k1).encode();
		}
		if(ByteUtil2.isEmpty(aPassword))
		{
			aOldFormat = "PRIVATE KEY";
			tmp = ByteUtil2.wrapPem(b, aOldFormat);
			return ByteUtil2.toAscii(tmp);
		}
		aOldFormat = "ENCRYPTED PRIVATE KEY";
		tmp = encryptPkcs8Pbes2(aPassword, b);
		tmp = ByteUtil2.wrapPem(tmp, aOldFormat);
		s0 = ByteUtil2.toAscii(tmp);		
		return s0;
	}
}
