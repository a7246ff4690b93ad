/*
 * Collects static helpers for certificates and keys. It parses and formats distinguished names and
 * ASN.1 times, and it moves RSA, DSA and EC key material between JCA key objects and the
 * byte-array holders EncryptedKeyParts, DsaParams and EccKeyParams, which it then renders as XML
 * or PEM. createPkcs12 generates a key pair and calls buildTbsCertificate to issue and sign a
 * certificate. It password-encrypts the key and certificate bags through pbeEncrypt and seals the
 * result with computeMacBytes. Further helpers decrypt and encrypt PEM, PKCS#8 and AES-256 data,
 * parse and verify CSRs, and map OIDs to names. The static OID_NAMES table, filled once by the
 * static initializer, is the state the DN helpers share.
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
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Every member is static, so callers use the class directly and no instance state exists.
 */
public class CertUtil
{
	public static final int CODE_0 = 0x00;
	public static final int CODE_1 = 0x01;
	public static final int CODE_2 = 0x02;
	public static final int CODE_3 = 0x03;
	public static final int CODE_4 = 0x04;
	public static final int CODE_5 = 0x05;
	public static final int CODE_6 = 0x06;
	public static final int CODE_7 = 0x07;
	public static final int CODE_8 = 0x08;
	public static final int CODE_9 = 0x09;
	public static final int CODE_10 = 0x0A;
	public static final int CODE_11 = 0x0B;
	public static final int CODE_12 = 0x0C;
	public static final int CODE_13 = 0x0D;
	public static final int CODE_14 = 0x0E;
	public static final int CODE_15 = 0x0F;
	public static final int CODE_16 = 0x10;
	public static final int CODE_17 = 0x11;
	public static final int CODE_18 = 0x12;
	public static final int CODE_MINUS_1 = -1;
	public static final int MODE_1 = 0x00;
	public static final int MODE_2 = 0x01;
	public static final int MODE_3 = 0x02;
	public static final int MODE_4 = 0x03;
	public static final int MODE_5 = 255;
	public static final int MODE_6 = 0x00;
	public static final int MODE_7 = 0x01;
	/**
	 * KEY_USAGE_BITS and KEY_USAGE_NAMES are parallel arrays: index n pairs a mask within the
	 * first key-usage byte with its label, so 0x80, the high bit, goes with "Digital Signatures"
	 * and 0x01 with "Encryption Only". Both must keep the same length and order.
	 */
	public static final int[] KEY_USAGE_BITS = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
	public static final String[] KEY_USAGE_NAMES = {"Digital Signatures", "Key Authentication", "Key Encryption", "Data Encryption", "Key Agreement", "Certificate Signing", "Key Signing", "Encryption Only"};
	public static final int ITEM_0 = 0x00;
	public static final int ITEM_1 = 0x01;
	public static final int ITEM_2 = 0x02;
	public static final int ITEM_3 = 0x03;
	public static final int ITEM_4 = 0x04;
	public static final int ITEM_5 = 0x05;
	public static final int ITEM_6 = 0x06;
	public static final int ITEM_7 = 0x07;
	public static final int ITEM_8 = 0x08;
	public static final int ITEM_9 = 0x09;
	public static final int ITEM_10 = 0x0A;
	/**
	 * LINE_BREAK and the fragments after it are the pieces spelled out inline in the four large
	 * pattern strings; editing a fragment alone does not change those strings or the compiled
	 * patterns.
	 */
	public static final String LINE_BREAK = "(?:\\r\\n|\\r|\\n)";
	public static final String OPTIONAL_LINE_BREAKS = "(?:[\\r\\n|\\r|\\n]*)";
	public static final String LINE_BREAKS = "(?:[\\r\\n|\\r|\\n]+)";
	public static final String WHITESPACE = "[ \\t]";
	public static final String BASE64_LINE = "[a-zA-Z0-9+/]+={0,2}";
	/**
	 * Group 2 captures the dash run and group 3 the label (key type or CERTIFICATE); both are
	 * reused by backreference, so the END line must repeat the same dashes and label. Group 8
	 * holds the "Name: value" header lines, with backslash continuations, and group 9 holds the
	 * base64 body lines.
	 */
	public static final String PEM_BLOCK_REGEX = "((-{4,5})[ \\t]?BEGIN ((((?:(.+) )?(PRIVATE|PUBLIC)) KEY)|CERTIFICATE)[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:[\\r\\n|\\r|\\n]*)((?:[a-zA-Z0-9+/]+={0,2}(?:[\\r\\n|\\r|\\n]+))+)(\\2[ \\t]?END \\3[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)";
	/**
	 * Group 1 is the header name and group 2 its value; a value line ending in a backslash
	 * continues onto the next line.
	 */
	public static final String HEADER_LINE_REGEX = "([^: \\t\\r\\n]+)[ \\t]*:((?:[^\\\\\\r\\n]*(?:[ \\t]*\\\\(?:\\r\\n|\\r|\\n))*)+)(?:\\r\\n|\\r|\\n)";
	/**
	 * Group 1 is the key algorithm (ssh-rsa, ssh-dsa, ssh-dss or an ecdsa-sha2-nistp name), group
	 * 6 the base64 key blob and group 7 the optional trailing comment.
	 */
	public static final String SSH_KEY_REGEX = "((ssh-(rsa|dsa|dss))|(ecdsa-sha2-nistp(256|384|521))) ([a-zA-Z0-9+/]+={0,2})(?: (.*))?";
	/**
	 * Groups in order: file version, key algorithm, encryption ("aes256-cbc" or "none"), comment,
	 * public line count, public base64, private line count, private base64 and the MAC text.
	 */
	public static final String PUTTY_KEY_REGEX = "PuTTY-User-Key-File-(1|2):[ \\t]*ssh-(rsa|dss)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Encryption:[ \\t]*(aes256-cbc|none)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Comment:[ \\t]*(.*)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Public-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-MAC:[ \\t]*([a-zA-Z0-9]+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)";
	public static final int OPTION_1 = 0x01;
	public static final int OPTION_2 = 0x02;
	public static final int OPTION_3 = 0x03;
	public static final int OPTION_4 = 0x04;
	public static final int OPTION_5 = 0x05;
	public static final int OPTION_6 = 0x06;
	public static final int OPTION_7 = 0x07;
	public static final int OPTION_8 = 0x08;
	public static final int OPTION_9 = 0x09;
	/**
	 * Compiled with RegexUtil option 6 from a repeated copy of PEM_BLOCK_REGEX's text, so the two
	 * strings must be edited together; extractPemPayload reads group 9 of its matches.
	 */
	public static RegexUtil PEM_PATTERN = new RegexUtil("((-{4,5})[ \\t]?BEGIN ((((?:(.+) )?(PRIVATE|PUBLIC)) KEY)|CERTIFICATE)[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:[\\r\\n|\\r|\\n]*)((?:[a-zA-Z0-9+/]+={0,2}(?:[\\r\\n|\\r|\\n]+))+)(\\2[ \\t]?END \\3[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)", 6);
	/**
	 * Compiled copy of HEADER_LINE_REGEX; same rule as PEM_PATTERN, so keep the text identical.
	 */
	public static RegexUtil HEADER_PATTERN = new RegexUtil("([^: \\t\\r\\n]+)[ \\t]*:((?:[^\\\\\\r\\n]*(?:[ \\t]*\\\\(?:\\r\\n|\\r|\\n))*)+)(?:\\r\\n|\\r|\\n)", 6);
	/**
	 * Compiled copy of SSH_KEY_REGEX.
	 */
	public static RegexUtil SSH_KEY_PATTERN = new RegexUtil("((ssh-(rsa|dsa|dss))|(ecdsa-sha2-nistp(256|384|521))) ([a-zA-Z0-9+/]+={0,2})(?: (.*))?", 6);
	/**
	 * Compiled copy of PUTTY_KEY_REGEX; decryptAes256 handles the one cipher its Encryption group
	 * can name.
	 */
	public static RegexUtil PUTTY_KEY_PATTERN = new RegexUtil("PuTTY-User-Key-File-(1|2):[ \\t]*ssh-(rsa|dss)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Encryption:[ \\t]*(aes256-cbc|none)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Comment:[ \\t]*(.*)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Public-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-MAC:[ \\t]*([a-zA-Z0-9]+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)", 6);
	/**
	 * Maps dotted OID strings to the short attribute names used in DN text. formatDn reads it
	 * forward through getOidName and parseDn reads it backward through nameToOid, so each short
	 * name should appear only once.
	 */
	protected static Hashtable OID_NAMES = new Hashtable();
	public static int loadCount = 0;
	/**
	 * Semicolon-separated list of CA bundle file paths, in the order given.
	 */
	public static final String CA_BUNDLE_PATHS = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
	static 
	{
		ThreadUtil.put(OID_NAMES, "1.2.840.113549.1.9.1", "E");
		ThreadUtil.put(OID_NAMES, "2.5.4.3", "CN");
		ThreadUtil.put(OID_NAMES, "2.5.4.6", "C");
		ThreadUtil.put(OID_NAMES, "2.5.4.7", "L");
		ThreadUtil.put(OID_NAMES, "2.5.4.8", "S");
		ThreadUtil.put(OID_NAMES, "2.5.4.9", "STREET");
		ThreadUtil.put(OID_NAMES, "2.5.4.10", "O");
		ThreadUtil.put(OID_NAMES, "2.5.4.11", "OU");
		ThreadUtil.put(OID_NAMES, "2.5.4.12", "T");
		ThreadUtil.put(OID_NAMES, "2.5.4.17", "PostalCode");
		ThreadUtil.put(OID_NAMES, "2.5.4.4", "SN");
		ThreadUtil.put(OID_NAMES, "2.5.4.42", "G");
		ThreadUtil.put(OID_NAMES, "2.5.4.43", "I");
	}
	
	/**
	 * Turns an ASN.1 time string into a Date. parseCode 24 is the GeneralizedTime tag: its
	 * four-digit year is tried against each listed pattern, with or without minutes, seconds,
	 * fractions and a trailing Z. Any other code is treated as UTCTime with a two-digit year. A
	 * year below 50 gets "20" prepended, so "491231235959Z" becomes "20491231235959Z" before
	 * DateTime2.parseDefault; years 50 to 99 are passed on unchanged.
	 */
	public static Date parseDate(int parseCode, String date)
	{
		if (parseCode == 24)
			return DateTime2.parseWithAnyFormat(date, new String[]
			{
				"yyyyMMddHH", "yyyyMMddHHmm", "yyyyMMddHHmmss", "yyyyMMddHHmmss.SSS", "yyyyMMddHH'Z'", "yyyyMMddHHmm'Z'", "yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss.SS'Z'", "yyyyMMddHHmmss.SSS'Z'"
			}, true);
		if (ByteUtil.parseInt(date.substring(0, 2)) < 50)
			date = "20" + date;
		return DateTime2.parseDefault(date);
	}
	
	/**
	 * Returns the short name for a dotted OID, or null when OID_NAMES has no entry; formatDn falls
	 * back to the dotted form in that case.
	 */
	public static String getOidName(String oid)
	{
		return (String)ThreadUtil.get(OID_NAMES, oid);
	}
	
	/**
	 * Splits DN text such as CN=Bob, O="X, Y" into an RdnSequence3 with one single-attribute RDN
	 * per comma-separated pair, in input order. flag marks reading the attribute name (spaces
	 * dropped, ends at '='). flag1 marks being inside double quotes, where commas are kept and the
	 * quote marks are dropped. flag2 requests emitting the pair. That input yields CN with "Bob"
	 * and O with "X, Y"; spaces inside values are kept.
	 */
	public static RdnSequence3 parseDn(String dn)
	{
		RdnSequence3 RdnSequence3 = new RdnSequence3();
		StringBuffer stringbuffer = new StringBuffer();
		StringBuffer stringbuffer1 = new StringBuffer();
		boolean flag = true;
		boolean flag1 = false;
		boolean flag2 = false;
		for (int i = 0; i < dn.length(); i++)
		{
			char c = dn.charAt(i);
			// In the name phase, characters up to '=' build the attribute name. The continue skips
			// the end-of-input check, so a DN ending in the name phase, such as "CN=Bob,O", emits
			// nothing for the trailing name.
			if (flag)
			{
				if (c == '=')
					flag = false;
				else
				if (c != ' ')
					stringbuffer.append(c);
				continue;
			}
			if (flag1)
			{
				// Inside quotes every character except the closing quote is taken literally,
				// commas included.
				if (c == '"')
					flag1 = false;
				else
					stringbuffer1.append(c);
			} else
			if (c == '"')
				flag1 = true;
			else
			if (c == ',')
			{
				flag = true;
				flag2 = true;
			} else
			{
				stringbuffer1.append(c);
			}
			// The final character also closes the current pair, so the last value needs no
			// trailing comma.
			if (i == dn.length() - 1)
				flag2 = true;
			// Emits the pair. nameToOid turns a short name into its OID; unknown names pass
			// through as the OID string. stringTagFor picks the string type, and
			// ByteUtil.stringToBytes supplies the value bytes. Both buffers are then reset for the
			// next pair.
			if (flag2)
			{
				RelativeDistinguishedName RelativeDistinguishedName = new RelativeDistinguishedName();
				String s = nameToOid(stringbuffer.toString());
				RelativeDistinguishedName.attrType.oid = s;
				RelativeDistinguishedName.attrValue.expectedTag = stringTagFor(s);
				RelativeDistinguishedName.attrValue.content = ByteUtil.stringToBytes(stringbuffer1.toString());
				RdnSequence RdnEntry = new RdnSequence();
				RdnEntry.addChild(RelativeDistinguishedName);
				RdnSequence3.addChild(RdnEntry);
				flag2 = false;
				stringbuffer = new StringBuffer();
				stringbuffer1 = new StringBuffer();
			}
		}
		
		return RdnSequence3;
	}
	
	/**
	 * Reverse of parseDn. It walks every RDN and every attribute in it and decodes each value: tag
	 * 30 (BMPString) as UTF-16BE, anything else through ByteUtil.textString. Known OIDs are
	 * swapped for their short names and the pairs are joined with ", ". A multi-valued RDN is
	 * flattened into the same comma list.
	 */
	public static String formatDn(RdnSequence3 RdnSequence3)
	{
		Vector vector = RdnSequence3.children;
		String s = "";
		for (int i = 0; i < vector.size(); i++)
		{
			Vector vector1 = ((RdnSequence)vector.get(i)).children;
			for (int j = 0; j < vector1.size(); j++)
			{
				RelativeDistinguishedName RelativeDistinguishedName = (RelativeDistinguishedName)vector1.get(j);
				String s1 = RelativeDistinguishedName.attrType.oid;
				String s2 = "";
				if (RelativeDistinguishedName.attrValue.expectedTag == 30)
					s2 = ByteUtil.decodeString(RelativeDistinguishedName.attrValue.content, "UTF-16BE");
				else
					s2 = ByteUtil.textString(RelativeDistinguishedName.attrValue.content);
				// Quoting values that contain a comma lets parseDn read the output back into the
				// same pairs.
				if (s2.indexOf(",") >= 0)
					s2 = "\"" + s2 + "\"";
				if (getOidName(s1) != null)
					s1 = getOidName(s1);
				s += (s.length() <= 0 ? "" : ", ") + s1 + "=" + s2;
			}
			
		}
		
		return s;
	}
	
	/**
	 * Reverse lookup by linear scan of OID_NAMES. It returns the first key whose name equals the
	 * argument, or the argument itself, so a dotted OID written in DN text survives unchanged.
	 */
	private static String nameToOid(String name)
	{
		Source source = ThreadUtil.keys(OID_NAMES);
		while (source.hasNext()) 
		{
			String s = (String)source.next();
			if (name.equals((String)ThreadUtil.get(OID_NAMES, s)))
				return s;
		}
		return name;
	}
	
	/**
	 * Chooses the ASN.1 string tag for a DN value: 22 (IA5String) for the e-mail OID and the three
	 * other listed OIDs, 19 (PrintableString) for everything else. formatDn special-cases only tag
	 * 30, so it decodes both of these tags the same way.
	 */
	private static int stringTagFor(String oid)
	{
		if (oid.equals("1.2.840.113549.1.9.1") || oid.equals("0.9.2342.19200300.100.1.25") || oid.equals("0.9.2342.19200300.100.1.3") || oid.equals("1.2.840.113549.1.9.2"))
			return 22;
		else
			return 19;
	}
	
	/**
	 * Encodes a Date in GMT as an X.509 validity string: two-digit-year UTCTime for years before
	 * 2050, four-digit GeneralizedTime from 2050 on, both ending in Z. For example, 2030-01-02
	 * 03:04:05 GMT gives "300102030405Z" and the same moment in 2051 gives "20510102030405Z". The
	 * year test compares the four-digit year as a string.
	 */
	public static String formatTime(Date dt)
	{
		DateFormat dateformat = new SimpleDateFormat("yyMMddHHmmss");
		dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String s = dateformat.format(dt) + "Z";
		dateformat = new SimpleDateFormat("yyyyMMddHHmmss");
		dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String s1 = dateformat.format(dt) + "Z";
		if (s1.substring(0, 4).compareTo("2050") < 0)
			return s;
		else
			return s1;
	}
	
	/**
	 * Pulls RSA keys out of CertInfo and drops each half the wrapper reports as absent: the public
	 * key when getPublicKeyPem is empty, the private key when hasPrivateKey is false. The casts
	 * run first, so the wrapper's keys must be RSA types or null. The result is null when both
	 * halves are dropped.
	 */
	public static Object extractRsaKeys(CertificateWrapper CertInfo)
	{
		RSAPrivateKey rsaprivatekey = (RSAPrivateKey)CertInfo.getPrivateKey();
		RSAPublicKey rsapublickey = (RSAPublicKey)CertInfo.getPublicKey();
		if (CertInfo.getPublicKeyPem().length() <= 0)
			rsapublickey = null;
		if (!CertInfo.hasPrivateKey())
			rsaprivatekey = null;
		return toRsaKeyParams(rsaprivatekey, rsapublickey);
	}
	
	/**
	 * Copies RSA key numbers into an EncryptedKeyParts as BigInteger byte arrays, which may carry
	 * a leading zero sign byte. Private-key values are written after the public ones, so the
	 * private modulus wins when both keys are given. A CRT key also supplies the public exponent
	 * and the five CRT values. Returns null if both keys are null.
	 */
	public static Object toRsaKeyParams(RSAPrivateKey privateKey, RSAPublicKey publicKey)
	{
		if (privateKey == null && publicKey == null)
			return null;
		EncryptedKeyParts EncryptedKeyParts = new EncryptedKeyParts();
		if (publicKey != null)
		{
			EncryptedKeyParts.modulus = bigIntegerToBytes(publicKey.getModulus());
			EncryptedKeyParts.publicExponent = bigIntegerToBytes(publicKey.getPublicExponent());
		}
		if (privateKey != null)
		{
			EncryptedKeyParts.modulus = bigIntegerToBytes(privateKey.getModulus());
			EncryptedKeyParts.privateExponent = bigIntegerToBytes(privateKey.getPrivateExponent());
			if (privateKey instanceof RSAPrivateCrtKey)
			{
				RSAPrivateCrtKey rsaprivatecrtkey = (RSAPrivateCrtKey)privateKey;
				EncryptedKeyParts.publicExponent = bigIntegerToBytes(rsaprivatecrtkey.getPublicExponent());
				EncryptedKeyParts.prime1 = bigIntegerToBytes(rsaprivatecrtkey.getPrimeP());
				EncryptedKeyParts.prime2 = bigIntegerToBytes(rsaprivatecrtkey.getPrimeQ());
				EncryptedKeyParts.exponent1 = bigIntegerToBytes(rsaprivatecrtkey.getPrimeExponentP());
				EncryptedKeyParts.exponent2 = bigIntegerToBytes(rsaprivatecrtkey.getPrimeExponentQ());
				EncryptedKeyParts.coefficient = bigIntegerToBytes(rsaprivatecrtkey.getCrtCoefficient());
			}
		}
		return EncryptedKeyParts;
	}
	
	/**
	 * Same filtering as extractRsaKeys, applied to DSA key types.
	 */
	public static Object extractDsaKeys(CertificateWrapper CertInfo)
	{
		DSAPrivateKey dsaprivatekey = (DSAPrivateKey)CertInfo.getPrivateKey();
		DSAPublicKey dsapublickey = (DSAPublicKey)CertInfo.getPublicKey();
		if (CertInfo.getPublicKeyPem().length() <= 0)
			dsapublickey = null;
		if (!CertInfo.hasPrivateKey())
			dsaprivatekey = null;
		return toDsaParams(dsaprivatekey, dsapublickey);
	}
	
	/**
	 * Fills y from the public key and x from the private key. The domain parameters p, q and g
	 * come from the private key when it is present, because it is read last, and otherwise from
	 * the public key. The holder may end up with only one of x or y.
	 */
	public static Object toDsaParams(DSAPrivateKey privatekey, DSAPublicKey publickey)
	{
		if (privatekey == null && publickey == null)
			return null;
		DsaParams DsaParams = new DsaParams();
		DSAParams params = null;
		if (publickey != null)
		{
			DsaParams.y = bigIntegerToBytes(publickey.getY());
			params = publickey.getParams();
		}
		if (privatekey != null)
		{
			DsaParams.x = bigIntegerToBytes(privatekey.getX());
			params = privatekey.getParams();
		}
		if (params != null)
		{
			DsaParams.p = bigIntegerToBytes(params.getP());
			DsaParams.g = bigIntegerToBytes(params.getG());
			DsaParams.q = bigIntegerToBytes(params.getQ());
		}
		return DsaParams;
	}
	
	/**
	 * Same filtering as extractRsaKeys, applied to EC key types.
	 */
	public static Object extractEcKeys(CertificateWrapper CertInfo)
	{
		ECPrivateKey ecprivatekey = (ECPrivateKey)CertInfo.getPrivateKey();
		ECPublicKey ecpublickey = (ECPublicKey)CertInfo.getPublicKey();
		if (CertInfo.getPublicKeyPem().length() <= 0)
			ecpublickey = null;
		if (!CertInfo.hasPrivateKey())
			ecprivatekey = null;
		return toEcKeyParams(ecprivatekey, ecpublickey);
	}
	
	/**
	 * Stores the private scalar and the public point's affine x and y as byte arrays. Here the
	 * public key is read last, so its curve parameters win. EcKeyBase.encodeCurveParams maps the
	 * parameters to a curveId; -1 means the curve is not one it knows, and error 280 is thrown.
	 */
	public static Object toEcKeyParams(ECPrivateKey privatekey, ECPublicKey publickey)
	{
		if (privatekey == null && publickey == null)
			return null;
		EccKeyParams EccKeyParams = new EccKeyParams();
		ECParameterSpec ecparameterspec = null;
		if (privatekey != null)
		{
			EccKeyParams.privateValue = bigIntegerToBytes(privatekey.getS());
			ecparameterspec = privatekey.getParams();
		}
		if (publickey != null)
		{
			EccKeyParams.publicX = bigIntegerToBytes(publickey.getW().getAffineX());
			EccKeyParams.publicY = bigIntegerToBytes(publickey.getW().getAffineY());
			ecparameterspec = publickey.getParams();
		}
		if (ecparameterspec != null)
		{
			EccKeyParams.curveId = EcKeyBase.encodeCurveParams(ecparameterspec);
			if (EccKeyParams.curveId == -1)
				throw new ErrorUtil(280, "Error decoding key: unsupported EC curve.");
		}
		return EccKeyParams;
	}
	
	/**
	 * Pads or trims DSA values to fixed widths. The bit width is p's byte length plus one byte,
	 * floored to a multiple of 64. A 129-byte p (1024 bits plus a sign byte) gives (1032+8)/64*64
	 * = 1024, so y, g and p become 128 bytes. q and x get 20 bytes below 2048 bits, 28 below 3072
	 * and 32 otherwise. p must be non-null; a null y, g, q or x stays null.
	 */
	public static void normalizeDsaParams(DsaParams DsaParams)
	{
		int i = (DsaParams.p.length * 8 + 8) / 64 * 64;
		DsaParams.y = leftPad(i / 8, DsaParams.y);
		DsaParams.g = leftPad(i / 8, DsaParams.g);
		DsaParams.p = leftPad(i / 8, DsaParams.p);
		int j = 256;
		if (i < 2048)
			j = 160;
		else
		if (i < 3072)
			j = 224;
		DsaParams.q = leftPad(j / 8, DsaParams.q);
		DsaParams.x = leftPad(j / 8, DsaParams.x);
	}
	
	/**
	 * Rounds the modulus byte length to the nearest multiple of 8, with a remainder of 4 or more
	 * rounding up. The modulus and private exponent are set to that width and the five CRT values
	 * to half of it. Example: a 257-byte modulus with a sign byte gives 256 bytes, i = 2048 bits,
	 * and 128-byte primes; a 255-byte modulus rounds up to 256. The public exponent is left as it
	 * is, and a null modulus leaves everything untouched.
	 */
	public static void normalizeRsaParams(EncryptedKeyParts EncryptedKeyParts)
	{
		if (EncryptedKeyParts.modulus == null)
			return;
		int i = EncryptedKeyParts.modulus.length - EncryptedKeyParts.modulus.length % 8;
		i += EncryptedKeyParts.modulus.length % 8 >= 4 ? 8 : 0;
		i *= 8;
		EncryptedKeyParts.modulus = leftPad(i / 8, EncryptedKeyParts.modulus);
		EncryptedKeyParts.privateExponent = leftPad(i / 8, EncryptedKeyParts.privateExponent);
		EncryptedKeyParts.prime1 = leftPad(i / 16, EncryptedKeyParts.prime1);
		EncryptedKeyParts.prime2 = leftPad(i / 16, EncryptedKeyParts.prime2);
		EncryptedKeyParts.exponent2 = leftPad(i / 16, EncryptedKeyParts.exponent2);
		EncryptedKeyParts.coefficient = leftPad(i / 16, EncryptedKeyParts.coefficient);
		EncryptedKeyParts.exponent1 = leftPad(i / 16, EncryptedKeyParts.exponent1);
	}
	
	/**
	 * Returns data at exactly size bytes. Shorter input is left-padded with zeros, longer input
	 * loses its leading bytes, and equal-length input is returned as the same array. Example: size
	 * 4 with {1,2} gives {0,0,1,2}, and size 2 with {0,1,2} gives {1,2}; this is how sign bytes
	 * from toByteArray are removed. Null stays null.
	 */
	public static byte[] leftPad(int size, byte data[])
	{
		if (data == null)
			return null;
		int i = size - data.length;
		if (i != 0)
		{
			byte abyte0[] = new byte[data.length + i];
			if (i > 0)
				System.arraycopy(data, 0, abyte0, i, data.length);
			else
				System.arraycopy(data, -i, abyte0, 0, abyte0.length);
			return abyte0;
		} else
		{
			return data;
		}
	}
	
	/**
	 * Renders CertInfo's key as XML: key type 1 is RSA and type 2 is DSA. Other types, a null
	 * wrapper or a wrapper with neither key yield "". flag requests the private elements.
	 */
	public static String toXmlKey(CertificateWrapper CertInfo, boolean flag)
	{
		if (CertInfo == null)
			return "";
		if (CertInfo.getKeyType() == 1)
		{
			Object rsaKeys = extractRsaKeys(CertInfo);
			if (rsaKeys == null)
				return "";
			else
				return rsaToXml((EncryptedKeyParts)rsaKeys, flag);
		}
		if (CertInfo.getKeyType() == 2)
		{
			Object dsaKeys = extractDsaKeys(CertInfo);
			if (dsaKeys == null)
				return "";
			else
				return dsaToXml((DsaParams)dsaKeys, flag);
		} else
		{
			return "";
		}
	}
	
	/**
	 * Normalizes the holder in place first, so the caller's EncryptedKeyParts keeps the padded
	 * values afterwards. Modulus and Exponent are always attempted; P, Q, DP, DQ, InverseQ and D
	 * are added only when flag is true. A missing value produces no element.
	 */
	public static String rsaToXml(EncryptedKeyParts EncryptedKeyParts, boolean flag)
	{
		StringBuffer stringbuffer = new StringBuffer();
		normalizeRsaParams(EncryptedKeyParts);
		stringbuffer.append("<RSAKeyValue>");
		appendXmlElement(stringbuffer, "Modulus", EncryptedKeyParts.modulus);
		appendXmlElement(stringbuffer, "Exponent", EncryptedKeyParts.publicExponent);
		if (flag)
		{
			appendXmlElement(stringbuffer, "P", EncryptedKeyParts.prime1);
			appendXmlElement(stringbuffer, "Q", EncryptedKeyParts.prime2);
			appendXmlElement(stringbuffer, "DP", EncryptedKeyParts.exponent1);
			appendXmlElement(stringbuffer, "DQ", EncryptedKeyParts.exponent2);
			appendXmlElement(stringbuffer, "InverseQ", EncryptedKeyParts.coefficient);
			appendXmlElement(stringbuffer, "D", EncryptedKeyParts.privateExponent);
		}
		stringbuffer.append("</RSAKeyValue>");
		return stringbuffer.toString();
	}
	
	/**
	 * Also normalizes in place before writing. J is written when the holder has it, and X only
	 * when flag is true, matching the public/private split of rsaToXml.
	 */
	public static String dsaToXml(DsaParams DsaParams, boolean flag)
	{
		normalizeDsaParams(DsaParams);
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<DSAKeyValue>");
		appendXmlElement(stringbuffer, "P", DsaParams.p);
		appendXmlElement(stringbuffer, "Q", DsaParams.q);
		appendXmlElement(stringbuffer, "G", DsaParams.g);
		appendXmlElement(stringbuffer, "Y", DsaParams.y);
		appendXmlElement(stringbuffer, "J", DsaParams.j);
		if (flag)
			appendXmlElement(stringbuffer, "X", DsaParams.x);
		stringbuffer.append("</DSAKeyValue>");
		return stringbuffer.toString();
	}
	
	/**
	 * Writes <name>base64</name> for a non-empty value and nothing for null or empty, so optional
	 * fields simply drop out of the XML.
	 */
	private static void appendXmlElement(StringBuffer stringbuffer, String s, byte value[])
	{
		if (value != null && value.length > 0)
		{
			stringbuffer.append("<" + s + ">");
			stringbuffer.append(ByteUtil.rawString(ByteUtil.base64Encode(value, false)));
			stringbuffer.append("</" + s + ">");
		}
	}
	
	/**
	 * Null-tolerant wrapper over toByteArray. The result is big-endian two's complement, so a
	 * value with its top bit set gains a leading zero byte, which leftPad later trims.
	 */
	private static byte[] bigIntegerToBytes(BigInteger bigInteger)
	{
		if (bigInteger == null)
			return null;
		else
			return bigInteger.toByteArray();
	}
	
	/**
	 * Maps storeFormat to a JCA keystore type: 2 and 3 give "pkcs12", while 4, 5 and any other
	 * value give "jks". A non-empty provider name selects that provider. A failure such as an
	 * unknown type or provider becomes error 271 with the cause's message. KeyStore.getInstance
	 * returns an unloaded store, so callers must call load before use.
	 */
	public static KeyStore openKeyStore(int storeFormat, String provider)
	{
		KeyStore keystore = null;
		String s = "jks";
		switch (storeFormat)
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
			if (provider != null && provider.length() > 0)
				keystore = KeyStore.getInstance(s, provider);
			else
				keystore = KeyStore.getInstance(s);
		}
		catch (Exception e)
		{
			String s1 = "Cannot open certificate store: ";
			s1 = s1 + ErrorUtil.messageOf(e);
			throw new ErrorUtil(271, s1);
		}
		return keystore;
	}
	
	/**
	 * Reads a whole file into an array sized from File.length. The loop advances i by each read
	 * count and stops when read returns 0 or -1 or the array is full. An open failure raises error
	 * 303. An I/O error, or a file that yields fewer bytes than its reported length, raises 305.
	 * The finally block closes the stream in every case.
	 */
	public static byte[] readFileBytes(String filePath)
	{
		FileInputStream fileinputstream = null;
		try
		{
			fileinputstream = new FileInputStream(filePath);
		}
		catch (IOException ioexception)
		{
			String s = "Could not open file (" + filePath + ").";
			throw new ErrorUtil(303, s);
		}
		byte abyte0[] = new byte[(int)(new File(filePath)).length()];
		int i = 0;
		try
		{
			int j;
			for (; (j = fileinputstream.read(abyte0, i, abyte0.length - i)) > 0 && i < abyte0.length; i += j);
		}
		catch (IOException ioexception1)
		{
			throw new ErrorUtil(305, "Could not read file contents (" + filePath + ").");
		}
		finally
		{
			try
			{
				fileinputstream.close();
			}
			catch (IOException ioexception2) { }
		}
		if (i < abyte0.length)
		{
			String s1 = "Could not read file contents: reached unexpected EOF (" + filePath + ").";
			throw new ErrorUtil(305, s1);
		}
		return abyte0;
	}
	
	/**
	 * Hashes data with the named HashAlgorithm and returns the digest as text through
	 * ByteUtil.encodeBytes mode 8. Null or empty data gives "". Any failure, such as an unknown
	 * digest name, is swallowed, and the empty array is encoded instead of raising an error.
	 */
	public static String digestToString(String digestName, byte data[])
	{
		if (data == null || data.length == 0)
			return "";
		byte abyte0[] = ByteDefaults.EMPTY_BYTES;
		try
		{
			abyte0 = HashAlgorithm.getInstance(digestName).digest(data);
		}
		catch (Exception exception) { }
		return ByteUtil.textString(ByteUtil.encodeBytes(8, abyte0, 0, abyte0.length));
	}
	
	/**
	 * If the data contains a PEM block, returns only its base64 body (group 9 of PEM_PATTERN)
	 * passed through ensureLeadingZero, dropping the header lines and the BEGIN/END lines. Data
	 * without a PEM block is returned as given.
	 */
	protected static byte[] extractPemPayload(byte data[])
	{
		RegexMatch PatternMatcher = PEM_PATTERN.match(ByteUtil.rawString(data));
		if (!PatternMatcher.found())
			return data;
		return ensureLeadingZero(ByteUtil.rawBytes(PatternMatcher.group(9)));
	}
	
	/**
	 * Returns binary input unchanged and passes anything ByteUtil.isBinary rejects through
	 * ByteUtil.convert with mode 1; extractPemPayload hands it the base64 body text this way.
	 */
	public static byte[] ensureLeadingZero(byte data[])
	{
		if (!ByteUtil.isBinary(data))
			data = ByteUtil.convert(1, data);
		return data;
	}
	
	/**
	 * Shortcut to decryptPemFull with the default digest, derivation count 0 and no explicit IV
	 * override.
	 */
	public static byte[] decryptPem(byte data[], String password, String enc, byte iv[], boolean requirePart)
	{
		return decryptPemFull(data, password, enc, iv, requirePart, null, 0, null);
	}
	
	/**
	 * Decrypts a password-protected PEM body. enc picks the cipher: the three triple-DES names use
	 * a 24-byte key and AES-128-CBC a 16-byte key. Null or "none" returns data untouched, and any
	 * other name raises error 271. KeyDeriver2 fills the key from the password and at most the
	 * first 8 bytes of iv, using count and hashName. The cipher IV is iv, or the 8-byte part
	 * buffer when requirePart is set; a non-empty opensslIv wins over both.
	 */
	public static byte[] decryptPemFull(byte data[], String password, String enc, byte iv[], boolean requirePart, String hashName, int count, byte opensslIv[])
	{
		if (enc == null || enc.equalsIgnoreCase("none"))
			return data;
		String s = null;
		byte abyte1[] = null;
		int i = 0;
		int k;
		if (enc.equals("DES-EDE3-CBC") || enc.equals("3des-cbc") || enc.equals("DES-EDE3-CFB"))
		{
			s = "3des";
			k = 24;
			// CFB names pass 4 to CipherUtil.setBlockSize and CBC names pass 1; encryptPemFull
			// follows the same rule, so both directions configure the cipher alike.
			i = enc.endsWith("CFB") ? 4 : 1;
		} else
		if (enc.equalsIgnoreCase("AES-128-CBC"))
		{
			s = "aes";
			k = 16;
			i = enc.endsWith("CFB") ? 4 : 1;
		} else
		{
			String s3 = "Cannot open certificate store: unknown algorithm identifer \"" + enc + "\".";
			throw new ErrorUtil(271, s3);
		}
		byte abyte0[] = new byte[k];
		if (requirePart)
			abyte1 = new byte[8];
		BlockCipher2 CipherFactory = null;
		try
		{
			CipherFactory = CipherUtil.createSymmetricCipher(s);
		}
		catch (Exception e)
		{
			throw new ErrorUtil(271, ErrorUtil.messageOf(e));
		}
		CipherUtil.setBlockSize(CipherFactory, i);
		CipherUtil.setRoundCount(CipherFactory, 1);
		try
		{
			KeyDeriver2 KeyDeriver2 = new KeyDeriver2();
			if (hashName != null)
				KeyDeriver2.setAlgorithm(hashName);
			KeyDeriver2.setSalt(password);
			// Only the first 8 bytes of a longer IV feed the derivation. A 16-byte AES IV from a
			// DEK-Info line therefore derives the same key as its 8-byte prefix.
			if (iv != null && iv.length > 8)
			{
				byte abyte2[] = ByteUtil.slice(iv, 0, 8);
				KeyDeriver2.setSecret(abyte2);
			} else
			{
				KeyDeriver2.setSecret(iv);
			}
			KeyDeriver2.deriveInto(count, abyte0, null, requirePart);
			byte abyte3[] = requirePart ? abyte1 : iv;
			if (opensslIv != null && opensslIv.length > 0)
				abyte3 = opensslIv;
			// Any exception from derivation or decryption becomes error 271 carrying the cause's
			// message.
			data = CipherFactory.createDecryptor(abyte0, abyte3).processBytes(data, 0, data.length);
		}
		catch (Exception exception)
		{
			String s4 = "Cannot open certificate store: could not decrypt data (" + ErrorUtil.messageOf(exception) + ").";
			throw new ErrorUtil(271, s4);
		}
		return data;
	}
	
	/**
	 * Encrypts with the default triple-DES choice (empty cipher name), the derivation's default
	 * digest and count 0; iv both seeds the key and serves as the cipher IV.
	 */
	public static byte[] encryptPem(byte data[], String s, byte iv[])
	{
		return encryptPemFull(data, s, "", iv, null, 0, null);
	}
	
	/**
	 * Encryption counterpart of decryptPemFull. s is the password, s1 the cipher name (null or
	 * empty selects triple-DES), s2 an optional digest name and i the derivation count. The key is
	 * derived exactly as on the decrypt side, so data encrypted here decrypts there with the same
	 * password, iv and count. A non-empty opensslIv replaces iv as the cipher IV but not as the
	 * derivation input.
	 */
	public static byte[] encryptPemFull(byte data[], String s, String s1, byte iv[], String s2, int i, byte opensslIv[])
	{
		String s3 = null;
		int j = 0;
		int k;
		if (ByteUtil.isNullOrEmpty(s1) || s1.equals("DES-EDE3-CBC") || s1.equals("3des-cbc") || s1.equals("DES-EDE3-CFB"))
		{
			s3 = "3des";
			k = 24;
		} else
		if (s1.equalsIgnoreCase("AES-128-CBC"))
		{
			s3 = "aes";
			k = 16;
		} else
		{
			String s7 = "Cannot open certificate store: unknown algorithm identifer \"" + s1 + "\".";
			throw new ErrorUtil(271, s7);
		}
		byte abyte0[] = new byte[k];
		BlockCipher2 CipherFactory = null;
		try
		{
			CipherFactory = CipherUtil.createSymmetricCipher(s3);
		}
		catch (Exception e)
		{
			throw new ErrorUtil(271, ErrorUtil.messageOf(e));
		}
		j = s1.endsWith("CFB") ? 4 : 1;
		CipherUtil.setBlockSize(CipherFactory, j);
		CipherUtil.setRoundCount(CipherFactory, 2);
		try
		{
			KeyDeriver2 KeyDeriver2 = new KeyDeriver2();
			if (s2 != null)
				KeyDeriver2.setAlgorithm(s2);
			KeyDeriver2.setSalt(s);
			if (iv != null && iv.length > 8)
			{
				byte abyte2[] = ByteUtil.slice(iv, 0, 8);
				KeyDeriver2.setSecret(abyte2);
			} else
			{
				KeyDeriver2.setSecret(iv);
			}
			KeyDeriver2.deriveInto(i, abyte0, null, false);
			byte abyte3[] = iv;
			if (opensslIv != null && opensslIv.length > 0)
				abyte3 = opensslIv;
			data = CipherFactory.createEncryptor(abyte0, abyte3).processBytes(data, 0, data.length);
		}
		catch (Exception exception)
		{
			String s8 = "Could not encrypt data (" + ErrorUtil.messageOf(exception) + ").";
			throw new ErrorUtil(271, s8);
		}
		return data;
	}
	
	/**
	 * Produces a traditional encrypted PEM block. A fresh random 8-byte IV drives encryptPem with
	 * password s1, and the same IV is written in hex on the DEK-Info line so a reader can
	 * re-derive the key with decryptPem. s is the PEM label, such as "RSA PRIVATE KEY".
	 */
	public static byte[] encryptPemBlock(byte data[], String s, String s1)
	{
		byte abyte0[] = CipherUtil.randomBytes(8);
		data = encryptPem(data, s1, abyte0);
		String s2 = "Proc-Type: 4,ENCRYPTED\r\nDEK-Info: DES-EDE3-CBC," + ByteUtil.rawString(ByteUtil.hexEncode(8, abyte0, true)) + "\r\n\r\n";
		return ByteUtil.toPem(data, s, 5, 64, s2);
	}
	
	/**
	 * Accepts only aes256-cbc, the one cipher PUTTY_KEY_PATTERN's Encryption group can name
	 * besides "none". Null or "none" returns data unchanged, and any other name raises 271. The
	 * two-block SHA-1 derivation below yields the 32-byte key. Decryption uses a newly allocated
	 * 16-byte IV array.
	 */
	public static byte[] decryptAes256(byte data[], String password, String enc)
	{
		if (enc == null || enc.equalsIgnoreCase("none"))
			return data;
		enc = enc.toLowerCase();
		if (!enc.equals("aes256-cbc"))
		{
			String s1 = "Cannot open certificate store: unknown algorithm identifer \"" + enc + "\".";
			throw new ErrorUtil(271, s1);
		}
		BlockCipher2 CipherFactory = null;
		try
		{
			CipherFactory = CipherUtil.createSymmetricCipher("aes");
		}
		catch (Exception e)
		{
			throw new ErrorUtil(271, ErrorUtil.messageOf(e));
		}
		CipherUtil.setBlockSize(CipherFactory, 1);
		try
		{
			byte abyte0[] = ByteUtil.textBytes(password);
			byte abyte1[] = new byte[32];
			// The 32-byte key is SHA-1(0,0,0,0 || password) followed by the first 12 bytes of SHA-1(0,0,0,1 || password)
			Sha1Digest3 Sha1Digest = new Sha1Digest3();
			Sha1Digest.transformBlock(new byte[]
			{
				0, 0, 0, 0
			}, 0, 4, abyte1, 0);
			Sha1Digest.processBytes(abyte0, 0, abyte0.length);
			ThreadUtil.copyBytes(CipherUtil.getKeyBytes(Sha1Digest), 0, abyte1, 0, 20);
			Sha1Digest.reset();
			Sha1Digest.transformBlock(new byte[]
			{
				0, 0, 0, 1
			}, 0, 4, abyte1, 20);
			Sha1Digest.processBytes(abyte0, 0, abyte0.length);
			ThreadUtil.copyBytes(CipherUtil.getKeyBytes(Sha1Digest), 0, abyte1, 20, 12);
			data = CipherFactory.createDecryptor(abyte1, new byte[16]).processBytes(data, 0, data.length);
		}
		catch (Exception exception)
		{
			String s2 = "Cannot open certificate store: could not decrypt data (" + ErrorUtil.messageOf(exception) + ").";
			throw new ErrorUtil(271, s2);
		}
		return data;
	}
	
	/**
	 * Builds a PKCS#8 PrivateKeyInfo under the rsaEncryption OID. Its key is the PKCS#1
	 * RSAPrivateKey sequence: version 0, then the eight key integers, with no other-prime infos.
	 * Every field of EncryptedKeyParts must be non-null and non-empty, because ensurePositive
	 * reads its first byte.
	 */
	private static RecordEncoder buildRsaKeyInfo(EncryptedKeyParts EncryptedKeyParts)
	{
		RsaKeySequence RsaKeySequence = new RsaKeySequence();
		RsaKeySequence.version.value = 0;
		RsaKeySequence.modulus.value = ensurePositive(EncryptedKeyParts.modulus);
		RsaKeySequence.publicExponent.value = ensurePositive(EncryptedKeyParts.publicExponent);
		RsaKeySequence.privateExponent.value = ensurePositive(EncryptedKeyParts.privateExponent);
		RsaKeySequence.prime1.value = ensurePositive(EncryptedKeyParts.prime1);
		RsaKeySequence.prime2.value = ensurePositive(EncryptedKeyParts.prime2);
		RsaKeySequence.exponent1.value = ensurePositive(EncryptedKeyParts.exponent1);
		RsaKeySequence.exponent2.value = ensurePositive(EncryptedKeyParts.exponent2);
		RsaKeySequence.coefficient.value = ensurePositive(EncryptedKeyParts.coefficient);
		RsaKeySequence.otherPrimeInfos.setPresent(false);
		RecordEncoder PrivateKeyInfo = new RecordEncoder();
		PrivateKeyInfo.header.number = 0;
		PrivateKeyInfo.body.algorithm.oid = "1.2.840.113549.1.1.1";
		PrivateKeyInfo.trailer.value = RsaKeySequence.getEncoded();
		PrivateKeyInfo.padding.setPresent(true);
		return PrivateKeyInfo;
	}
	
	/**
	 * Builds a DSA PrivateKeyInfo. p, q and g go into the algorithm parameters, and only x is
	 * stored as the private key content. p, q, g and x must each be non-empty for ensurePositive.
	 */
	private static RecordEncoder buildDsaKeyInfo(DsaParams DsaParams)
	{
		DsaParamsSequence DsaParamsSequence = new DsaParamsSequence();
		DsaParamsSequence.g.content = ensurePositive(DsaParams.g);
		DsaParamsSequence.p.content = ensurePositive(DsaParams.p);
		DsaParamsSequence.q.content = ensurePositive(DsaParams.q);
		Placeholder DerOctetString = new Placeholder();
		DerOctetString.content = ensurePositive(DsaParams.x);
		RecordEncoder PrivateKeyInfo = new RecordEncoder();
		PrivateKeyInfo.header.number = 0;
		PrivateKeyInfo.body.algorithm.oid = "1.2.840.10040.4.1";
		PrivateKeyInfo.body.parameters = DsaParamsSequence;
		PrivateKeyInfo.trailer.value = DerOctetString.encode();
		PrivateKeyInfo.padding.setPresent(true);
		return PrivateKeyInfo;
	}
	
	/**
	 * Converts a traditional private-key DER body to PKCS#8. For RSA the PKCS#1 bytes are embedded
	 * unchanged. For DSA the body is parsed by DsaPrivateKeyParser and rebuilt through
	 * buildDsaKeyInfo, which leaves out y. Any failure becomes error 280.
	 */
	private static byte[] toPrivateKeyInfo(boolean rsa, byte der[])
	{
		try
		{
			if (rsa)
			{
				// The PKCS#1 structure is the PrivateKeyInfo's key as it is.
				RecordEncoder PrivateKeyInfo = new RecordEncoder();
				PrivateKeyInfo.header.number = 0;
				PrivateKeyInfo.body.algorithm.oid = "1.2.840.113549.1.1.1";
				PrivateKeyInfo.trailer.value = der;
				PrivateKeyInfo.padding.setPresent(true);
				return PrivateKeyInfo.encode();
			}
			DsaPrivateKeyParser d = new DsaPrivateKeyParser(der, "");
			DsaParams params = new DsaParams();
			params.p = d.p2.toByteArray();
			params.q = d.q.toByteArray();
			params.g = d.g.toByteArray();
			params.x = d.x.toByteArray();
			return buildDsaKeyInfo(params).encode();
		}
		catch (Exception e)
		{
			throw new ErrorUtil(280, "Error decoding key: " + ErrorUtil.messageOf(e));
		}
	}
	
	/**
	 * Creates a password-protected PKCS#12 file holding a freshly generated key pair and a
	 * certificate for it. CertInfo, when given, acts as the issuer: it signs the new certificate
	 * and its chain is appended. With a null CertInfo the certificate is self-signed. keyPassword
	 * encrypts both the key bag and the certificate bag and keys the MAC, so one password opens
	 * everything. subjectDN, serialNumber, afterDays, beforeDays, extSettings and digestName go to
	 * buildTbsCertificate.
	 */
	public static byte[] createPkcs12(String subjectDN, int serialNumber, String keyPassword, int afterDays, int beforeDays, CertificateWrapper CertInfo, CommandOptions ServiceSettings, Vector extSettings, int keySize, String digestName)
		throws Exception
	{
		String s = "1.2.840.113549.1.1.1";
		String s1 = signatureOidFor(digestName);
		// The key algorithm is read from the issuer wrapper first, then from ServiceSettings. A
		// DSA key forces DSA-with-SHA-1 as the signature OID whatever digestName says.
		if (CertInfo != null && CertInfo.getKeyAlgorithm().equals("DSA"))
		{
			s = "1.2.840.10040.4.1";
			s1 = "1.2.840.10040.4.3";
		} else
		if (ServiceSettings != null && ServiceSettings.getKeyAlgorithm().equals("DSA"))
		{
			s = "1.2.840.10040.4.1";
			s1 = "1.2.840.10040.4.3";
		}
		AsymmetricAlgorithm asymmetricalgorithm = null;
		Object obj = null;
		RecordEncoder PrivateKeyInfo = null;
		if (s.equals("1.2.840.113549.1.1.1"))
		{
			asymmetricalgorithm = new RsaEngine();
			asymmetricalgorithm.setKeySize(keySize);
			// buildRsaKeyInfo needs every CRT field filled, so the generated key must include
			// them.
			EncryptedKeyParts EncryptedKeyParts = ((RsaEngine)asymmetricalgorithm).generateKey(true);
			PrivateKeyInfo = buildRsaKeyInfo(EncryptedKeyParts);
			obj = EncryptedKeyParts;
		} else
		if (s.equals("1.2.840.10040.4.1"))
		{
			asymmetricalgorithm = new DsaSigner2();
			asymmetricalgorithm.setKeySize(keySize);
			DsaParams DsaParams = ((DsaSigner2)asymmetricalgorithm).getParameters(true);
			PrivateKeyInfo = buildDsaKeyInfo(DsaParams);
			obj = DsaParams;
		}
		// Key bag encryption uses 8 random salt bytes and 2000 iterations with the
		// 1.2.840.113549.1.12.1.3 scheme, which pbeEncrypt maps to a 24-byte triple-DES key.
		PbeParams PbeParams = new PbeParams();
		byte abyte0[] = CipherUtil.randomBytes(8);
		CipherUtil.fillRandom(abyte0);
		PbeParams.salt.value = abyte0;
		PbeParams.iterations.value = 2000;
		DerivedValue AlgorithmIdentifier = new DerivedValue();
		AlgorithmIdentifier.encryptionAlgorithm.algorithm.oid = "1.2.840.113549.1.12.1.3";
		AlgorithmIdentifier.encryptionAlgorithm.parameters.decode(PbeParams.getEncoded());
		AlgorithmIdentifier.encryptedData.value = pbeEncrypt(PrivateKeyInfo.encode(), "1.2.840.113549.1.12.1.3", PbeParams.salt.value, PbeParams.iterations.value, keyPassword);
		// The local-key-ID attribute holds ByteUtil.intToBytes(0x1000000) and marks only the key
		// bag. The friendly-name attribute object is added to both the key bag and the leaf
		// certificate bag, which ties them together.
		DefaultHandler AttributeTypeAndValue = new DefaultHandler();
		AttributeTypeAndValue.attrType.oid = "1.2.840.113549.1.9.21";
		ControlFrameBase DerSetOfAny = new ControlFrameBase();
		DerSetOfAny.value = ByteUtil.intToBytes(0x1000000);
		AttributeTypeAndValue.attrValues.add(DerSetOfAny);
		DefaultHandler AttributeTypeAndValue1 = new DefaultHandler();
		AttributeTypeAndValue1.attrType.oid = "1.2.840.113549.1.9.20";
		String s2 = "";
		// The friendly name is 18 random digits from 0 to 8 (nextInt(9) never yields 9), stored as
		// a BMPString in UTF-16BE.
		Random random = new Random();
		for (int i = 0; i < 18; i++)
			s2 += random.nextInt(9);
		AbstractSequence2 DerBmpString = new AbstractSequence2();
		DerBmpString.setTag(30);
		DerBmpString.content = ByteUtil.encodeString(s2, "UTF-16BE");
		AttributeTypeAndValue1.attrValues.add(DerBmpString);
		// The shrouded key bag goes into a plain data ContentInfo without outer encryption,
		// because the key inside is already encrypted.
		CmsContentHandler ASN1Sequence = new CmsContentHandler();
		ASN1Sequence.contentInfo.oid = "1.2.840.113549.1.12.10.1.2";
		ASN1Sequence.digest.child = AlgorithmIdentifier;
		ASN1Sequence.encryption.value.add(AttributeTypeAndValue);
		ASN1Sequence.encryption.value.add(AttributeTypeAndValue1);
		SafeContentsWriter DerSequence = new SafeContentsWriter();
		DerSequence.addChild(ASN1Sequence);
		ControlFrameBase DerOctetString = new ControlFrameBase();
		DerOctetString.value = DerSequence.encode();
		ContentInfoParser2 ContentInfo2 = new ContentInfoParser2();
		ContentInfo2.header.oid = "1.2.840.113549.1.7.1";
		ContentInfo2.content3.child = DerOctetString;
		// The certificate is built after the key so it can take its public key, and when
		// self-signed its signing key, from the generated holder obj.
		PacketFrame TbsCertificate2 = buildTbsCertificate(obj, subjectDN, serialNumber, afterDays, beforeDays, CertInfo, extSettings, digestName);
		EmptyStage ASN1OctetString = new EmptyStage();
		ASN1OctetString.value = TbsCertificate2.encode();
		DerSequence = new SafeContentsWriter();
		addCertBag(DerSequence, AttributeTypeAndValue1, ASN1OctetString);
		// Chain certificates from the issuer wrapper follow the new certificate, each in its own
		// bag without attributes.
		if (CertInfo != null)
		{
			CertificateWrapper aobj[] = CertInfo.getChain();
			for (int j = 0; j < aobj.length; j++)
			{
				ASN1OctetString = new EmptyStage();
				ASN1OctetString.value = aobj[j].getEncoded();
				addCertBag(DerSequence, null, ASN1OctetString);
			}
			
		}
		// The salt array is refilled in place for the certificate bag. The key bag's parameters
		// were encoded earlier and keep the first salt; the iteration count stays 2000.
		CipherUtil.fillRandom(abyte0);
		PbeParams.salt.value = abyte0;
		// Encrypted-data ContentInfo that carries the certificate SafeContents, encrypted under
		// the second salt with the same password and scheme.
		BlockWriter ASN1OctetString1 = new BlockWriter();
		ASN1OctetString1.header.number = 0;
		ASN1OctetString1.trailer.firstElement.oid = "1.2.840.113549.1.7.1";
		ASN1OctetString1.trailer.secondElement.algorithm.oid = "1.2.840.113549.1.12.1.3";
		ASN1OctetString1.trailer.secondElement.parameters.decode(PbeParams.getEncoded());
		ASN1OctetString1.trailer.thirdElement.content = pbeEncrypt(DerSequence.encode(), "1.2.840.113549.1.12.1.3", PbeParams.salt.value, PbeParams.iterations.value, keyPassword);
		ContentInfoParser2 ContentInfo2_1 = new ContentInfoParser2();
		ContentInfo2_1.header.oid = "1.2.840.113549.1.7.6";
		ContentInfo2_1.content3.child = ASN1OctetString1;
		ContentInfoSet DerSequence1 = new ContentInfoSet();
		DerSequence1.addChild(ContentInfo2);
		DerSequence1.addChild(ContentInfo2_1);
		// MAC over the encoded authenticated safe, using SHA-1 and a 20-byte random salt. The
		// iteration field is omitted, which PKCS#12 reads as 1, matching the single iteration
		// computeMacBytes uses.
		OptionalSequence MacData2 = new OptionalSequence();
		MacData2.mac.digestAlgorithm.algorithm.oid = "1.3.14.3.2.26";
		MacData2.mac.digestAlgorithm.parameters.setIncluded(false);
		byte abyte2[] = new byte[20];
		CipherUtil.fillRandom(abyte2);
		MacData2.macSalt.value = abyte2;
		MacData2.mac.digest.value = computeMacBytes(DerSequence1.encode(), abyte2, keyPassword);
		MacData2.iterations.setIncluded(false);
		// Outer PFX, version 3. Its data ContentInfo carries the authenticated-safe encoding the
		// MAC was computed over, so the two encodings of DerSequence1 must produce identical bytes
		// for the MAC to check.
		SoapPacketFilter Pkcs12Contents = new SoapPacketFilter();
		Pkcs12Contents.headerFilter.number = 3;
		Pkcs12Contents.bodyFilter.header.oid = "1.2.840.113549.1.7.1";
		Pkcs12Contents.bodyFilter.content3.child = new ControlFrameBase(DerSequence1.encode());
		Pkcs12Contents.extensionFilter = MacData2;
		return Pkcs12Contents.encode();
	}
	
	/**
	 * Builds and signs a complete X.509 certificate (tbsCertificate, signature algorithm and
	 * signature) for the public key in obj, which is an EncryptedKeyParts, DsaParams or
	 * EccKeyParams. The signature algorithm follows the key type: digestName's RSA OID, DSA with
	 * SHA-1, or an ECDSA OID chosen from the curve. With a null CertInfo the issuer is subjectDN
	 * and obj signs. Otherwise the issuer is CertInfo's subject and CertInfo's key signs. The
	 * signature covers the tbsCertificate encoding, so every field must be set before signing.
	 */
	public static PacketFrame buildTbsCertificate(Object obj, String subjectDN, int serialNumber, int afterDays, int beforeDays, CertificateWrapper CertInfo, Vector extensions, String digestName)
		throws CryptoException3
	{
		String s = "1.2.840.113549.1.1.1";
		String s1 = signatureOidFor(digestName);
		if (obj instanceof DsaParams)
		{
			s = "1.2.840.10040.4.1";
			s1 = "1.2.840.10040.4.3";
		} else
		if (obj instanceof EccKeyParams)
		{
			s = "1.2.840.10045.2.1";
			s1 = "1.2.840.10045.4.3.2";
		}
		DefaultGroup DefaultGroup = new DefaultGroup();
		// A version field value of 2 encodes an X.509 v3 certificate, which the extensions below
		// require.
		DefaultGroup.number = 2;
		PacketFrame TbsCertificate2 = new PacketFrame();
		TbsCertificate2.tbsCertificate.version.child = DefaultGroup;
		// BigInteger(1, ...) reads the int's four bytes as unsigned, so a negative serialNumber
		// still gives a positive serial; toByteArray adds a zero byte when the top bit is set.
		TbsCertificate2.tbsCertificate.serialNumber.value = (new BigInteger(1, ByteUtil.intToBytes(serialNumber))).toByteArray();
		if (CertInfo == null)
			TbsCertificate2.tbsCertificate.issuer.inner = parseDn(subjectDN);
		else
			TbsCertificate2.tbsCertificate.issuer.inner = parseDn(CertInfo.getSubject());
		// Validity starts afterDays from now and ends beforeDays after that start; Calendar field
		// 5 is DAY_OF_MONTH. Example: afterDays -1 and beforeDays 365 give a certificate valid
		// from yesterday for 365 days.
		Calendar calendar = Calendar.getInstance();
		calendar.add(5, afterDays);
		Date date = calendar.getTime();
		calendar.add(5, beforeDays);
		Date date1 = calendar.getTime();
		TbsCertificate2.tbsCertificate.validity.notBefore.timeString = formatTime(date);
		TbsCertificate2.tbsCertificate.validity.notAfter.timeString = formatTime(date1);
		TbsCertificate2.tbsCertificate.subject.inner = parseDn(subjectDN);
		byte abyte0[] = null;
		// The RSA public key is a sequence of modulus then exponent. The BIT STRING value gets one
		// leading zero byte, the unused-bits count, which is why each branch copies into an array
		// one byte longer.
		if (s.equals("1.2.840.113549.1.1.1"))
		{
			EncryptedKeyParts EncryptedKeyParts = (EncryptedKeyParts)obj;
			DerSequence DerSequence = new DerSequence();
			DerSequence.second.content = EncryptedKeyParts.publicExponent;
			DerSequence.first.content = EncryptedKeyParts.modulus;
			abyte0 = DerSequence.encode();
			byte abyte1[] = new byte[abyte0.length + 1];
			System.arraycopy(abyte0, 0, abyte1, 1, abyte0.length);
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.algorithmId.algorithm.oid = "1.2.840.113549.1.1.1";
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.value = abyte1;
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.key = DerSequence;
			TbsCertificate2.tbsCertificate.signatureAlgorithm.algorithm.oid = s1;
		} else
		if (s.equals("1.2.840.10040.4.1"))
		{
			DsaParams dsaParams = (DsaParams)obj;
			DsaParamsSequence dsaParamsSequence = new DsaParamsSequence();
			dsaParamsSequence.g.content = ensurePositive(dsaParams.g);
			dsaParamsSequence.p.content = ensurePositive(dsaParams.p);
			dsaParamsSequence.q.content = ensurePositive(dsaParams.q);
			DhParameters dhParameters = new DhParameters();
			dhParameters.content = ensurePositive(dsaParams.y);
			abyte0 = dhParameters.encode();
			byte abyte2[] = new byte[abyte0.length + 1];
			System.arraycopy(abyte0, 0, abyte2, 1, abyte0.length);
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.algorithmId.algorithm.oid = "1.2.840.10040.4.1";
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.value = abyte2;
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.key = dhParameters;
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.algorithmId.parameters = dsaParamsSequence;
			TbsCertificate2.tbsCertificate.signatureAlgorithm.algorithm.oid = s1;
		} else
		if (s.equals("1.2.840.10045.2.1"))
		{
			// The EC public key needs both coordinates. They are encoded as an uncompressed point
			// for the curve, and the curve OID becomes the parameters. The signature OID is
			// replaced by the one ecSignatureAlgorithm picks for curveId 0, 1 or 2.
			EccKeyParams EccKeyParams = (EccKeyParams)obj;
			if (EccKeyParams.publicX == null || EccKeyParams.publicY == null)
				throw new ErrorUtil("No EC public key.");
			byte abyte3[] = EcKeyBase.encodeUncompressedPoint(EccKeyParams.publicX, EccKeyParams.publicY, EccKeyParams.curveId);
			TrailerBlock EcPoint = new TrailerBlock(abyte3);
			byte abyte4[] = new byte[abyte3.length + 1];
			System.arraycopy(abyte3, 0, abyte4, 1, abyte3.length);
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.algorithmId.algorithm.oid = "1.2.840.10045.2.1";
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.value = abyte4;
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.key = EcPoint;
			ObjectIdentifier ObjectIdentifier = new ObjectIdentifier();
			ObjectIdentifier.oid = EcCurveTable.getOid(EccKeyParams.curveId);
			s1 = ecSignatureAlgorithm(EccKeyParams.curveId);
			TbsCertificate2.tbsCertificate.subjectPublicKeyInfo.algorithmId.parameters = ObjectIdentifier;
			TbsCertificate2.tbsCertificate.signatureAlgorithm.algorithm.oid = s1;
		}
		// Each BinaryValue supplies an extension OID (getText), its value bytes and a critical
		// flag. A flagged extension gets the critical BOOLEAN TRUE as the single byte 0xFF; an
		// unflagged one omits the field. toBinaryValues performs the reverse mapping.
		if (extensions != null && extensions.size() > 0)
		{
			TbsCertificate2.tbsCertificate.extensions.setPresent(true);
			ExtensionSequence Extensions = new ExtensionSequence();
			for (int i = 0; i < extensions.size(); i++)
			{
				BinaryValue BinaryValue2 = (BinaryValue)extensions.get(i);
				String s2 = BinaryValue2.getText();
				ChainedFilter2 Extension2 = new ChainedFilter2();
				Extension2.oid.oid = s2;
				Extension2.recordType.value = BinaryValue2.getBytes();
				if (BinaryValue2.isFlagged())
				{
					Extension2.flagSequence.setPresent(true);
					Extension2.flagSequence.content = new byte[]
					{
						-1
					};
				} else
				{
					Extension2.flagSequence.setPresent(false);
				}
				Extensions.addChild(Extension2);
			}
			
			TbsCertificate2.tbsCertificate.extensions.content = Extensions.encode();
		}
		// Issuer-signed path: CertInfo key type 1 signs with RSA and the digest matched to s1,
		// type 2 signs with DSA, and type 3 (EC) is rejected.
		if (CertInfo != null)
		{
			if (CertInfo.getKeyType() == 1)
			{
				TbsCertificate2.signatureAlgorithm.algorithm.oid = s1;
				EncryptedKeyParts RsaKeyParams1 = (EncryptedKeyParts)extractRsaKeys(CertInfo);
				RsaEngine RsaEngine = new RsaEngine();
				RsaEngine.setKey(RsaKeyParams1);
				abyte0 = RsaEngine.sign(TbsCertificate2.tbsCertificate.encode(), createSignatureDigest(s1));
			} else
			if (CertInfo.getKeyType() == 2)
			{
				TbsCertificate2.signatureAlgorithm.algorithm.oid = s1;
				DsaParams dsaParams2 = (DsaParams)extractDsaKeys(CertInfo);
				DsaSigner2 dsaSigner2 = new DsaSigner2();
				dsaSigner2.setParameters(dsaParams2);
				// DsaSigner2.sign returns r and s as two equal-length halves. They are repacked as
				// the two INTEGERs of a DER sequence, the form a DSA signature takes in X.509.
				byte abyte5[] = dsaSigner2.sign(TbsCertificate2.tbsCertificate.encode());
				DerSequence dsaSignatureSequence = new DerSequence();
				dsaSignatureSequence.first.content = ByteUtil.slice(abyte5, 0, abyte5.length / 2);
				dsaSignatureSequence.second.content = ByteUtil.slice(abyte5, abyte5.length / 2, abyte5.length / 2);
				abyte0 = dsaSignatureSequence.encode();
			} else
			if (CertInfo.getKeyType() == 3)
				throw new ErrorUtil("Issue EC certificate is not supported.");
		} else
		if (s.equals("1.2.840.113549.1.1.1"))
		{
			TbsCertificate2.signatureAlgorithm.algorithm.oid = s1;
			RsaEngine RsaEngine1 = new RsaEngine();
			RsaEngine1.setKey((EncryptedKeyParts)obj);
			abyte0 = RsaEngine1.sign(TbsCertificate2.tbsCertificate.encode(), createSignatureDigest(s1));
		} else
		if (s.equals("1.2.840.10040.4.1"))
		{
			TbsCertificate2.signatureAlgorithm.algorithm.oid = s1;
			DsaSigner2 dsaSigner2_1 = new DsaSigner2();
			dsaSigner2_1.setParameters((DsaParams)obj);
			byte abyte6[] = dsaSigner2_1.sign(TbsCertificate2.tbsCertificate.encode());
			DerSequence dsaSignatureSequence1 = new DerSequence();
			dsaSignatureSequence1.first.content = ByteUtil.slice(abyte6, 0, abyte6.length / 2);
			dsaSignatureSequence1.second.content = ByteUtil.slice(abyte6, abyte6.length / 2, abyte6.length / 2);
			abyte0 = dsaSignatureSequence1.encode();
		} else
		if (s.equals("1.2.840.10045.2.1"))
		{
			TbsCertificate2.signatureAlgorithm.algorithm.oid = s1;
			TableMetadataBase ec = new TableMetadataBase();
			ec.setKey((EccKeyParams)obj);
			// ECDSA hashes with the digest createEcSignatureDigest matches to the signature OID;
			// the r||s result is split and repacked as for DSA.
			byte abyte7[] = ec.signWithHash(TbsCertificate2.tbsCertificate.encode(), createEcSignatureDigest(s1));
			DerSequence ecSignatureSequence = new DerSequence();
			ecSignatureSequence.first.content = ByteUtil.slice(abyte7, 0, abyte7.length / 2);
			ecSignatureSequence.second.content = ByteUtil.slice(abyte7, abyte7.length / 2, abyte7.length / 2);
			abyte0 = ecSignatureSequence.encode();
		}
		// The signature BIT STRING also gets the leading unused-bits byte, which verifySignature
		// skips when it decodes DSA signatures.
		byte abyte8[] = new byte[abyte0.length + 1];
		System.arraycopy(abyte0, 0, abyte8, 1, abyte0.length);
		TbsCertificate2.signature.value = abyte8;
		return TbsCertificate2;
	}
	
	/**
	 * Decodes the DER certificate and checks its signature against the public key of the issuer
	 * certificate, given as bytes; issuer key types other than RSA and DSA give false.
	 */
	public static boolean verifyCertificateSignature(byte certBytes[], byte issuerCertBytes[])
		throws CryptoException3
	{
		ExtendedCertificateChoice ExtendedCertificate2 = new ExtendedCertificateChoice();
		ExtendedCertificate2.decode(certBytes);
		return verifySignature(ExtendedCertificate2.certificate, new CertificateWrapper(issuerCertBytes));
	}
	
	/**
	 * Re-encodes tbsCertificate and checks it against the stored signature. For RSA the digest
	 * comes from the certificate's own signature-algorithm OID. For DSA the r/s sequence is
	 * decoded starting one byte in, past the BIT STRING's unused-bits byte, and r and s are
	 * concatenated for DsaSigner2.verify. Any other key type returns false without checking.
	 */
	public static boolean verifySignature(PacketFrame TbsCertificate2, CertificateWrapper CertInfo)
		throws CryptoException3
	{
		if (CertInfo.getKeyType() == 1)
		{
			EncryptedKeyParts EncryptedKeyParts = (EncryptedKeyParts)extractRsaKeys(CertInfo);
			RsaEngine RsaEngine = new RsaEngine();
			RsaEngine.setKey(EncryptedKeyParts);
			return RsaEngine.verify(TbsCertificate2.tbsCertificate.encode(), createSignatureDigest(TbsCertificate2.signatureAlgorithm.algorithm.oid), TbsCertificate2.signature.value);
		}
		if (CertInfo.getKeyType() == 2)
		{
			DsaParams DsaParams = (DsaParams)extractDsaKeys(CertInfo);
			DsaSigner2 DsaSigner = new DsaSigner2();
			DsaSigner.setParameters(DsaParams);
			DerSequence DsaSignatureSequence = new DerSequence();
			DsaSignatureSequence.decodeFrom(TbsCertificate2.signature.value, 1);
			byte abyte0[] = new byte[DsaSignatureSequence.first.content.length + DsaSignatureSequence.second.content.length];
			System.arraycopy(DsaSignatureSequence.first.content, 0, abyte0, 0, DsaSignatureSequence.first.content.length);
			System.arraycopy(DsaSignatureSequence.second.content, 0, abyte0, DsaSignatureSequence.first.content.length, DsaSignatureSequence.second.content.length);
			return DsaSigner.verify(TbsCertificate2.tbsCertificate.encode(), abyte0);
		} else
		{
			return false;
		}
	}
	
	/**
	 * Maps an RSA signature OID, plus the OIW SHA-1-with-RSA OID 1.3.14.3.2.29, to a fresh digest
	 * object. It covers every OID signatureOidFor returns for a recognized digest name; others
	 * raise ValidationException.
	 */
	private static HashAlgorithm createSignatureDigest(String signatureHashOID)
		throws CryptoException3
	{
		if (signatureHashOID.equals("1.2.840.113549.1.1.2"))
			return new Md2Digest();
		if (signatureHashOID.equals("1.2.840.113549.1.1.4"))
			return new Md5Digest3();
		if (signatureHashOID.equals("1.2.840.113549.1.1.5") || signatureHashOID.equals("1.3.14.3.2.29"))
			return new Sha1Digest3();
		if (signatureHashOID.equals("1.2.840.113549.1.1.11"))
			return new Sha256Digest();
		if (signatureHashOID.equals("1.2.840.113549.1.1.12"))
			return new WideDigest384();
		if (signatureHashOID.equals("1.2.840.113549.1.1.13"))
			return new LongWordDigest();
		if (signatureHashOID.equals("1.2.840.113549.1.1.14"))
			return new Sha224Digest3();
		else
			throw new ValidationException("Unsupported hash.");
	}
	
	/**
	 * Same mapping for ECDSA signature OIDs; despite the parameter's name, the argument is a
	 * signature OID. It uses the same digest classes as createSignatureDigest, and the three OIDs
	 * ecSignatureAlgorithm can return are all covered.
	 */
	private static HashAlgorithm createEcSignatureDigest(String curve)
		throws ValidationException
	{
		if (curve.equals("1.2.840.10045.4.1"))
			return new Sha1Digest3();
		if (curve.equals("1.2.840.10045.4.3.2"))
			return new Sha256Digest();
		if (curve.equals("1.2.840.10045.4.3.3"))
			return new WideDigest384();
		if (curve.equals("1.2.840.10045.4.3.4"))
			return new LongWordDigest();
		if (curve.equals("1.2.840.10045.4.3.1"))
			return new Sha224Digest3();
		else
			throw new ValidationException("Unsupported hash.");
	}
	
	/**
	 * Maps curveId 0, 1 and 2 to ECDSA with SHA-256, SHA-384 and SHA-512; any other id raises
	 * ValidationException, so buildTbsCertificate supports only those three.
	 */
	private static String ecSignatureAlgorithm(int curve)
		throws ValidationException
	{
		if (curve == 0)
			return "1.2.840.10045.4.3.2";
		if (curve == 1)
			return "1.2.840.10045.4.3.3";
		if (curve == 2)
			return "1.2.840.10045.4.3.4";
		else
			throw new ValidationException("Unsupported curve.");
	}
	
	/**
	 * Turns a digest name into an RSA signature OID by case-insensitive substring tests in a fixed
	 * order, so "sha256", "SHA-256" and "RSA-SHA256" all give 1.2.840.113549.1.1.11. Null or empty
	 * means SHA-1. An unmatched name is returned unchanged, which lets callers pass an OID
	 * straight through.
	 */
	public static String signatureOidFor(String digestName)
	{
		if (digestName == null || digestName.length() <= 0)
			return "1.2.840.113549.1.1.5";
		String n = digestName.toUpperCase();
		if (n.indexOf("MD2") >= 0)
			return "1.2.840.113549.1.1.2";
		if (n.indexOf("MD5") >= 0)
			return "1.2.840.113549.1.1.4";
		if (n.indexOf("SHA1") >= 0 || n.indexOf("SHA-1") >= 0)
			return "1.2.840.113549.1.1.5";
		if (n.indexOf("SHA256") >= 0 || n.indexOf("SHA-256") >= 0)
			return "1.2.840.113549.1.1.11";
		if (n.indexOf("SHA384") >= 0 || n.indexOf("SHA-384") >= 0)
			return "1.2.840.113549.1.1.12";
		if (n.indexOf("SHA512") >= 0 || n.indexOf("SHA-512") >= 0)
			return "1.2.840.113549.1.1.13";
		if (n.indexOf("SHA224") >= 0 || n.indexOf("SHA-224") >= 0)
			return "1.2.840.113549.1.1.14";
		else
			return digestName;
	}
	
	/**
	 * Encrypts with a PKCS#12 password-based scheme chosen by OID. Suffixes .1 and .2 use RC4 (128
	 * and 40 bits), .3 and .4 triple-DES (192 and 128 bits), and .5 and .6 RC2 (128 and 40 bits).
	 * KeyDerivation, with SHA-1, the salt, the password and the iteration count, yields a
	 * keyBits/8-byte key (24 bytes for the .3 scheme createPkcs12 uses) and an 8-byte IV. Any
	 * exception is reported as a wrong password, error 271, and an unknown OID returns an empty
	 * array.
	 */
	private static byte[] pbeEncrypt(byte data[], String algorithmOid, byte salt[], int iterations, String password)
	{
		int keyBits = 40;
		if (algorithmOid.equals("1.2.840.113549.1.12.1.1"))
			keyBits = 128;
		else
		if (algorithmOid.equals("1.2.840.113549.1.12.1.2"))
			keyBits = 40;
		else
		if (algorithmOid.equals("1.2.840.113549.1.12.1.3"))
			keyBits = 192;
		else
		if (algorithmOid.equals("1.2.840.113549.1.12.1.4"))
			keyBits = 128;
		else
		if (algorithmOid.equals("1.2.840.113549.1.12.1.5"))
			keyBits = 128;
		else
		if (algorithmOid.equals("1.2.840.113549.1.12.1.6"))
			keyBits = 40;
		KeyDerivation KeyDerivation = new KeyDerivation();
		KeyDerivation.setSalt(salt);
		KeyDerivation.setHashAlgorithm("SHA1");
		KeyDerivation.setPassphrase(password);
		try
		{
			byte key[] = KeyDerivation.deriveKeyId1(iterations, keyBits / 8);
			byte iv[] = KeyDerivation.deriveKeyId2(iterations, 8);
			if (algorithmOid.equals("1.2.840.113549.1.12.1.1") || algorithmOid.equals("1.2.840.113549.1.12.1.2"))
				return Rc4Cipher3.encrypt(data, key);
			if (algorithmOid.equals("1.2.840.113549.1.12.1.3") || algorithmOid.equals("1.2.840.113549.1.12.1.4"))
				return TripleDesCipher.encrypt3Des(data, key, iv);
			if (algorithmOid.equals("1.2.840.113549.1.12.1.5") || algorithmOid.equals("1.2.840.113549.1.12.1.6"))
				return Rc2Cipher.encrypt(data, key, iv, keyBits);
		}
		catch (Exception exception)
		{
			throw new ErrorUtil(271, "Cannot open certificate store: The specified password is not correct.");
		}
		return ByteDefaults.EMPTY_BYTES;
	}
	
	// Prepends a zero byte when the high bit is set so the value encodes as a positive INTEGER
	private static byte[] ensurePositive(byte data[])
	{
		// Reads data[0], so null or empty input throws; every caller must pass at least one byte.
		if ((data[0] & 0xFF) >= 0x80)
		{
			byte padded[] = new byte[data.length + 1];
			System.arraycopy(data, 0, padded, 1, data.length);
			return padded;
		} else
		{
			return data;
		}
	}
	
	/**
	 * Wraps one DER certificate as an X.509 certificate bag and appends it to the SafeContents.
	 * The attribute is attached only when non-null, which lets createPkcs12 put the friendly name
	 * on the leaf certificate alone.
	 */
	private static void addCertBag(SafeContentsWriter DerSequence, DefaultHandler AttributeTypeAndValue, EmptyStage ASN1OctetString)
	{
		ObjectIdentifier4 QueryExecutor = new ObjectIdentifier4();
		QueryExecutor.bagType.value = "1.2.840.113549.1.9.22.1";
		QueryExecutor.bagValue.value = ASN1OctetString;
		CmsContentHandler ASN1Sequence = new CmsContentHandler();
		ASN1Sequence.contentInfo.oid = "1.2.840.113549.1.12.10.1.3";
		ASN1Sequence.digest.child = QueryExecutor;
		if (AttributeTypeAndValue != null)
			ASN1Sequence.encryption.value.add(AttributeTypeAndValue);
		DerSequence.addChild(ASN1Sequence);
	}
	
	/**
	 * Derives a 20-byte MAC key from the password and salt with one SHA-1 iteration through
	 * deriveKeyId3, then runs Sha1Digest2 keyed with it over data. The single iteration must match
	 * the omitted iteration field in createPkcs12's MacData. Failures become error 222.
	 */
	private static byte[] computeMacBytes(byte data[], byte salt[], String password)
	{
		KeyDerivation KeyDerivation = new KeyDerivation();
		KeyDerivation.setSalt(salt);
		KeyDerivation.setHashAlgorithm("SHA1");
		KeyDerivation.setPassphrase(password);
		try
		{
			byte macKey[] = KeyDerivation.deriveKeyId3(1, 20);
			Sha1Digest2 Sha1Digest = new Sha1Digest2(macKey);
			byte mac[] = Sha1Digest.compute(data);
			return mac;
		}
		catch (Exception exception)
		{
			throw new ErrorUtil(222, "The specified password is not correct.");
		}
	}
	
	/**
	 * Consumes one token from the front of s[0], using the one-element array as an in-out string.
	 * After trimming it returns one of three tokens: a lone "=" or ","; a double-quoted run
	 * including its quotes, where a backslash skips the next character; or a plain run up to the
	 * next unescaped ',' or '=', keeping trailing spaces. A null array or null or blank text gives
	 * null. An unclosed quote also gives null and leaves s[0] trimmed but unconsumed. Example: "CN
	 * = Bob,O=X" yields "CN ", "=", "Bob", ",".
	 */
	private static String nextToken(String s[])
	{
		StringBuilder stringbuilder = new StringBuilder();
		if (s == null || s.length <= 0 || s[0] == null)
			return null;
		s[0] = s[0].trim();
		if (s[0].length() == 0)
			return null;
		if (s[0].charAt(0) == '=' || s[0].charAt(0) == ',')
		{
			stringbuilder = new StringBuilder(s[0].substring(0, 1));
			s[0] = s[0].substring(1);
			return stringbuilder.toString();
		}
		if (s[0].charAt(0) == '"')
		{
			for (int i = 1; i < s[0].length(); i++)
				if (s[0].charAt(i) == '\\')
					i++;
				else
				if (s[0].charAt(i) == '"')
				{
					stringbuilder = new StringBuilder(s[0].substring(0, i + 1));
					s[0] = s[0].substring(i + 1);
					return stringbuilder.toString();
				}
			
			return null;
		}
		for (int j = 0; j < s[0].length(); j++)
			if (s[0].charAt(j) == '\\')
				j++;
			else
			if (s[0].charAt(j) == ',' || s[0].charAt(j) == '=')
			{
				stringbuilder = new StringBuilder(s[0].substring(0, j));
				s[0] = s[0].substring(j);
				return stringbuilder.toString();
			}
		
		stringbuilder = new StringBuilder(s[0]);
		s[0] = "";
		return stringbuilder.toString();
	}
	
	/**
	 * Puts a DN into a canonical form for comparison. It parses name=value pairs with nextToken,
	 * renames S to ST, sorts the pairs by name and then value using String.compareTo (uppercase
	 * before lowercase) and joins them with bare commas. Example: "O=X, CN=Bob" becomes
	 * "CN=Bob,O=X". Input it cannot parse, or any exception, returns the input unchanged; quoted
	 * values keep their quotes.
	 */
	public static String normalizeDn(String s)
	{
		try
		{
			String s1 = "";
			Vector vector = new Vector();
			Vector vector1 = new Vector();
			String as[] = new String[1];
			as[0] = s;
			String as1[];
			for (; as[0].length() > 0; as = as1)
			{
				String s2 = nextToken(as);
				as1 = as;
				if (!"=".equals(nextToken(as)))
					return s;
				as = as1;
				String s3 = nextToken(as);
				as1 = as;
				vector.add(s2);
				vector1.add(s3);
				s2 = nextToken(as);
				as1 = as;
				// An absent token after a value, with nothing left, ends the DN normally; anything
				// other than a comma at that point means the input is not a plain pair list.
				if (s2 == null && as1[0].length() == 0)
					break;
				if (!",".equals(s2))
					return s;
			}
			
			// The rename makes DNs that write the state attribute as S or as ST compare equal.
			for (int i = 0; i < vector.size(); i++)
				if ("S".equals(vector.get(i)))
					vector.setElementAt("ST", i);
			
			// Bubble sort: each inner pass walks from the end toward j and carries the smallest
			// remaining pair into slot j. Names and values are swapped together so pairs stay
			// aligned.
			for (int j = 0; j < vector.size(); j++)
			{
				for (int k = vector.size() - 1; k > j; k--)
				{
					String s4 = (String)vector.get(k - 1);
					String s5 = (String)vector.get(k);
					String s7 = (String)vector1.get(k - 1);
					String s9 = (String)vector1.get(k);
					if (s4.compareTo(s5) > 0 || s4.compareTo(s5) == 0 && s7.compareTo(s9) > 0)
					{
						vector.setElementAt(s5, k - 1);
						vector1.setElementAt(s9, k - 1);
						vector.setElementAt(s4, k);
						vector1.setElementAt(s7, k);
					}
				}
				
			}
			
			for (int k1 = 0; k1 < vector.size(); k1++)
			{
				if (s1.length() > 0)
					s1 = s1 + ",";
				s1 = s1 + vector.get(k1) + "=" + vector1.get(k1);
			}
			
			return s1;
		}
		catch (Exception exception) { }
		String s10 = s;
		return s10;
	}
	
	/**
	 * Returns true if s1 contains toMatch either as written or with its comma-separated components
	 * in reverse order. The second form is built by inserting each character at position j. A
	 * comma outside quotes inserts ", " at the front and resets j to 0, and spaces that start a
	 * component are dropped. Example: "CN=Bob,O=X" becomes "O=X, CN=Bob". Commas inside quotes do
	 * not split.
	 */
	public static boolean matchesDn(String toMatch, String s1)
	{
		if (s1.indexOf(toMatch) >= 0)
			return true;
		StringBuffer stringbuffer = new StringBuffer();
		int j = 0;
		boolean flag = false;
		for (int i = 0; i < toMatch.length(); i++)
		{
			char c = toMatch.charAt(i);
			if (j == 0 && c == ' ')
				continue;
			if (!flag && c == ',')
			{
				j = 0;
				stringbuffer.insert(j, ", ");
				continue;
			}
			if (c == '"')
				flag = !flag;
			stringbuffer.insert(j++, c + "");
		}
		
		if (s1.indexOf(stringbuffer.toString()) >= 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Reads the file at path s and decodes it with certificateFromBytes; read failures surface as
	 * 303 or 305 and decoding failures as 280.
	 */
	public static X509Certificate parseCertificate(String s)
	{
		byte abyte0[] = readFileBytes(s);
		return certificateFromBytes(abyte0);
	}
	
	/**
	 * Decodes one certificate with the JCA X.509 CertificateFactory, which accepts DER or PEM
	 * input. Null or empty data and any decoding exception raise error 280; the byte stream is
	 * closed in finally.
	 */
	public static X509Certificate certificateFromBytes(byte certBytes[])
	{
		X509Certificate x509certificate = null;
		if (certBytes == null || certBytes.length == 0)
			throw new ErrorUtil(280, "The certificate could not be decoded: certificate data is empty.");
		InputStream inputstream = new ByteArrayInputStream(certBytes);
		try
		{
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			x509certificate = (X509Certificate)certificateFactory.generateCertificate(inputstream);
		}
		catch (Exception e)
		{
			String s = "The certificate could not be decoded: ";
			s = s + ErrorUtil.messageOf(e);
			throw new ErrorUtil(280, s);
		}
		finally
		{
			try
			{
				if (inputstream != null)
					inputstream.close();
			}
			catch (IOException ioexception) { }
		}
		return x509certificate;
	}
	
	/**
	 * Gives display names for four signature OIDs and falls back to oidToName, which returns the
	 * OID itself when it is unknown; parseCsr uses it for the request's signature algorithm.
	 */
	public static String sigAlgName(String s)
	{
		if (s.equals("1.3.14.3.2.29"))
			return "sha1RSA";
		if (s.equals("1.2.840.113549.1.1.5"))
			return "RSA_SHA1RSA";
		if (s.equals("1.2.840.10040.4.3"))
			return "DATA_STRUCTURE";
		if (s.equals("1.2.840.113549.1.1.4"))
			return "RSA_MD5";
		else
			return oidToName(s);
	}
	
	/**
	 * Linear table of OID display names in which the first matching test wins, so an OID listed
	 * twice, such as 1.2.840.113549.1.1.4, returns its earlier name, RSA_MD5. Unknown OIDs come
	 * back unchanged.
	 */
	public static String oidToName(String s)
	{
		if (s.equals("1.2.840.113549"))
			return "RSA";
		if (s.equals("1.2.840.113549.1"))
			return "PKCS";
		if (s.equals("1.2.840.113549.2"))
			return "RSA_HASH";
		if (s.equals("1.2.840.113549.3"))
			return "RSA_ENCRYPT";
		if (s.equals("1.2.840.113549.1.1"))
			return "PKCS_1";
		if (s.equals("1.2.840.113549.1.2"))
			return "PKCS_2";
		if (s.equals("1.2.840.113549.1.3"))
			return "PKCS_3";
		if (s.equals("1.2.840.113549.1.4"))
			return "PKCS_4";
		if (s.equals("1.2.840.113549.1.5"))
			return "PKCS_5";
		if (s.equals("1.2.840.113549.1.6"))
			return "PKCS_6";
		if (s.equals("1.2.840.113549.1.7"))
			return "PKCS_7";
		if (s.equals("1.2.840.113549.1.8"))
			return "PKCS_8";
		if (s.equals("1.2.840.113549.1.9"))
			return "PKCS_9";
		if (s.equals("1.2.840.113549.1.10"))
			return "PKCS_10";
		if (s.equals("1.2.840.113549.1.12"))
			return "PKCS_12";
		if (s.equals("1.2.840.113549.1.1.2"))
			return "RSA_MD2";
		if (s.equals("1.2.840.113549.1.1.3"))
			return "RSA_MD4";
		if (s.equals("1.2.840.113549.1.1.4"))
			return "RSA_MD5";
		if (s.equals("1.2.840.113549.1.1.1"))
			return "RSA_RSA";
		if (s.equals("1.2.840.113549.1.1.2"))
			return "RSA_MD2RSA";
		if (s.equals("1.2.840.113549.1.1.3"))
			return "RSA_MD4RSA";
		if (s.equals("1.2.840.113549.1.1.4"))
			return "RSA_MD5RSA";
		if (s.equals("1.2.840.113549.1.1.5"))
			return "RSA_SHA1RSA";
		if (s.equals("1.2.840.113549.1.1.6"))
			return "RSA_SETOAEP_RSA";
		if (s.equals("1.2.840.113549.1.1.11"))
			return "RSA_SHA256RSA";
		if (s.equals("1.2.840.113549.1.1.12"))
			return "RSA_SHA384RSA";
		if (s.equals("1.2.840.113549.1.1.13"))
			return "RSA_SHA512RSA";
		if (s.equals("1.2.840.113549.1.1.14"))
			return "RSA_SHA224RSA";
		if (s.equals("1.2.840.113549.1.3.1"))
			return "RSA_DH";
		if (s.equals("1.2.840.113549.1.7.1"))
			return "RSA_data";
		if (s.equals("1.2.840.113549.1.7.2"))
			return "RSA_signedData";
		if (s.equals("1.2.840.113549.1.7.3"))
			return "RSA_envelopedData";
		if (s.equals("1.2.840.113549.1.7.4"))
			return "RSA_signEnvData";
		if (s.equals("1.2.840.113549.1.7.5"))
			return "RSA_digestedData";
		if (s.equals("1.2.840.113549.1.7.5"))
			return "RSA_hashedData";
		if (s.equals("1.2.840.113549.1.7.6"))
			return "RSA_encryptedData";
		if (s.equals("1.2.840.113549.1.9.1"))
			return "RSA_emailAddr";
		if (s.equals("1.2.840.113549.1.9.2"))
			return "RSA_unstructName";
		if (s.equals("1.2.840.113549.1.9.3"))
			return "RSA_contentType";
		if (s.equals("1.2.840.113549.1.9.4"))
			return "RSA_messageDigest";
		if (s.equals("1.2.840.113549.1.9.5"))
			return "RSA_signingTime";
		if (s.equals("1.2.840.113549.1.9.6"))
			return "RSA_counterSign";
		if (s.equals("1.2.840.113549.1.9.7"))
			return "RSA_challengePwd";
		if (s.equals("1.2.840.113549.1.9.8"))
			return "RSA_unstructAddr";
		if (s.equals("1.2.840.113549.1.9.9"))
			return "RSA_extCertAttrs";
		if (s.equals("1.2.840.113549.1.9.15"))
			return "RSA_SMIMECapabilities";
		if (s.equals("1.2.840.113549.1.9.15.1"))
			return "RSA_preferSignedData";
		if (s.equals("1.2.840.113549.3.2"))
			return "RSA_RC2CBC";
		if (s.equals("1.2.840.113549.3.4"))
			return "RSA_RC4";
		if (s.equals("1.2.840.113549.3.7"))
			return "RSA_DES_EDE3_CBC";
		if (s.equals("1.2.840.113549.3.9"))
			return "RSA_RC5_CBCPad";
		if (s.equals("1.2.840.10046"))
			return "ANSI_x942";
		if (s.equals("1.2.840.10046.2.1"))
			return "ANSI_x942_DH";
		if (s.equals("1.2.840.10040"))
			return "X957";
		if (s.equals("1.2.840.10040.4.1"))
			return "X957_DSA";
		if (s.equals("1.2.840.10040.4.3"))
			return "DATA_STRUCTURE";
		if (s.equals("2.16.840.1.101.3.4.3.2"))
			return "dsa-with-sha256";
		if (s.equals("2.5"))
			return "DS";
		if (s.equals("2.5.8"))
			return "DSALG";
		if (s.equals("2.5.8.1"))
			return "DSALG_CRPT";
		if (s.equals("2.5.8.2"))
			return "DSALG_HASH";
		if (s.equals("2.5.8.3"))
			return "DSALG_SIGN";
		if (s.equals("2.5.8.1.1"))
			return "DSALG_RSA";
		if (s.equals("1.3.14"))
			return "OIW";
		if (s.equals("1.3.14.3.2"))
			return "OIWSEC";
		if (s.equals("1.3.14.3.2.2"))
			return "OIWSEC_md4RSA";
		if (s.equals("1.3.14.3.2.3"))
			return "OIWSEC_md5RSA";
		if (s.equals("1.3.14.3.2.4"))
			return "OIWSEC_md4RSA2";
		if (s.equals("1.3.14.3.2.6"))
			return "OIWSEC_desECB";
		if (s.equals("1.3.14.3.2.7"))
			return "OIWSEC_desCBC";
		if (s.equals("1.3.14.3.2.8"))
			return "OIWSEC_desOFB";
		if (s.equals("1.3.14.3.2.9"))
			return "OIWSEC_desCFB";
		if (s.equals("1.3.14.3.2.10"))
			return "OIWSEC_desMAC";
		if (s.equals("1.3.14.3.2.11"))
			return "OIWSEC_rsaSign";
		if (s.equals("1.3.14.3.2.12"))
			return "OIWSEC_dsa";
		if (s.equals("1.3.14.3.2.13"))
			return "OIWSEC_shaDSA";
		if (s.equals("1.3.14.3.2.14"))
			return "OIWSEC_mdc2RSA";
		if (s.equals("1.3.14.3.2.15"))
			return "OIWSEC_shaRSA";
		if (s.equals("1.3.14.3.2.16"))
			return "OIWSEC_dhCommMod";
		if (s.equals("1.3.14.3.2.17"))
			return "OIWSEC_desEDE";
		if (s.equals("1.3.14.3.2.18"))
			return "OIWSEC_sha";
		if (s.equals("1.3.14.3.2.19"))
			return "OIWSEC_mdc2";
		if (s.equals("1.3.14.3.2.20"))
			return "OIWSEC_dsaComm";
		if (s.equals("1.3.14.3.2.21"))
			return "OIWSEC_dsaCommSHA";
		if (s.equals("1.3.14.3.2.22"))
			return "OIWSEC_rsaXchg";
		if (s.equals("1.3.14.3.2.23"))
			return "OIWSEC_keyHashSeal";
		if (s.equals("1.3.14.3.2.24"))
			return "OIWSEC_md2RSASign";
		if (s.equals("1.3.14.3.2.25"))
			return "OIWSEC_md5RSASign";
		if (s.equals("1.3.14.3.2.26"))
			return "OIWSEC_sha1";
		if (s.equals("1.3.14.3.2.27"))
			return "OIWSEC_dsaSHA1";
		if (s.equals("1.3.14.3.2.28"))
			return "OIWSEC_dsaCommSHA1";
		if (s.equals("1.3.14.3.2.29"))
			return "OIWSEC_sha1RSASign";
		if (s.equals("1.3.14.7.2"))
			return "OIWDIR";
		if (s.equals("1.3.14.7.2.1"))
			return "OIWDIR_CRPT";
		if (s.equals("1.3.14.7.2.2"))
			return "OIWDIR_HASH";
		if (s.equals("1.3.14.7.2.3"))
			return "OIWDIR_SIGN";
		if (s.equals("1.3.14.7.2.2.1"))
			return "OIWDIR_md2";
		if (s.equals("1.3.14.7.2.3.1"))
			return "OIWDIR_md2RSA";
		if (s.equals("2.16.840.1.101.2.1"))
			return "INFOSEC";
		if (s.equals("2.16.840.1.101.2.1.1.1"))
			return "INFOSEC_sdnsSignature";
		if (s.equals("2.16.840.1.101.2.1.1.2"))
			return "INFOSEC_mosaicSignature";
		if (s.equals("2.16.840.1.101.2.1.1.3"))
			return "INFOSEC_sdnsConfidentiality";
		if (s.equals("2.16.840.1.101.2.1.1.4"))
			return "INFOSEC_mosaicConfidentiality";
		if (s.equals("2.16.840.1.101.2.1.1.5"))
			return "INFOSEC_sdnsIntegrity";
		if (s.equals("2.16.840.1.101.2.1.1.6"))
			return "INFOSEC_mosaicIntegrity";
		if (s.equals("2.16.840.1.101.2.1.1.7"))
			return "INFOSEC_sdnsTokenProtection";
		if (s.equals("2.16.840.1.101.2.1.1.8"))
			return "INFOSEC_mosaicTokenProtection";
		if (s.equals("2.16.840.1.101.2.1.1.9"))
			return "INFOSEC_sdnsKeyManagement";
		if (s.equals("2.16.840.1.101.2.1.1.10"))
			return "INFOSEC_mosaicKeyManagement";
		if (s.equals("2.16.840.1.101.2.1.1.11"))
			return "INFOSEC_sdnsKMandSig";
		if (s.equals("2.16.840.1.101.2.1.1.12"))
			return "INFOSEC_mosaicKMandSig";
		if (s.equals("2.16.840.1.101.2.1.1.13"))
			return "INFOSEC_SuiteASignature";
		if (s.equals("2.16.840.1.101.2.1.1.14"))
			return "INFOSEC_SuiteAConfidentiality";
		if (s.equals("2.16.840.1.101.2.1.1.15"))
			return "INFOSEC_SuiteAIntegrity";
		if (s.equals("2.16.840.1.101.2.1.1.16"))
			return "INFOSEC_SuiteATokenProtection";
		if (s.equals("2.16.840.1.101.2.1.1.17"))
			return "INFOSEC_SuiteAKeyManagement";
		if (s.equals("2.16.840.1.101.2.1.1.18"))
			return "INFOSEC_SuiteAKMandSig";
		if (s.equals("2.16.840.1.101.2.1.1.19"))
			return "INFOSEC_mosaicUpdatedSig";
		if (s.equals("2.16.840.1.101.2.1.1.20"))
			return "INFOSEC_mosaicKMandUpdSig";
		return !s.equals("2.16.840.1.101.2.1.1.21") ? s : "INFOSEC_mosaicUpdatedInteg";
	}
	
	/**
	 * Writes an EncryptedKeyParts as PKCS#1 PEM. It counts as private when privateExponent is
	 * present or both primes are. A private key gets the integer 0 first as its version and the
	 * label "RSA PRIVATE KEY"; otherwise the label is "RSA PUBLIC KEY". Fields are written in
	 * PKCS#1 order and empty ones are skipped.
	 */
	public static String rsaKeyToPem(EncryptedKeyParts EncryptedKeyParts)
	{
		BerBuffer ASN1Sequence = new BerBuffer();
		ASN1Sequence.writeSequenceStart();
		boolean flag = EncryptedKeyParts.privateExponent != null && EncryptedKeyParts.privateExponent.length > 0 || EncryptedKeyParts.prime1 != null && EncryptedKeyParts.prime1.length > 0 && EncryptedKeyParts.prime2 != null && EncryptedKeyParts.prime2.length > 0;
		if (flag)
			ASN1Sequence.writeTagShort(0);
		if (EncryptedKeyParts.modulus != null && EncryptedKeyParts.modulus.length > 0)
			ASN1Sequence.writeIntegerBytes(EncryptedKeyParts.modulus);
		if (EncryptedKeyParts.publicExponent != null && EncryptedKeyParts.publicExponent.length > 0)
			ASN1Sequence.writeIntegerBytes(EncryptedKeyParts.publicExponent);
		if (EncryptedKeyParts.privateExponent != null && EncryptedKeyParts.privateExponent.length > 0)
			ASN1Sequence.writeIntegerBytes(EncryptedKeyParts.privateExponent);
		if (EncryptedKeyParts.prime1 != null && EncryptedKeyParts.prime1.length > 0)
			ASN1Sequence.writeIntegerBytes(EncryptedKeyParts.prime1);
		if (EncryptedKeyParts.prime2 != null && EncryptedKeyParts.prime2.length > 0)
			ASN1Sequence.writeIntegerBytes(EncryptedKeyParts.prime2);
		if (EncryptedKeyParts.exponent1 != null && EncryptedKeyParts.exponent1.length > 0)
			ASN1Sequence.writeIntegerBytes(EncryptedKeyParts.exponent1);
		if (EncryptedKeyParts.exponent2 != null && EncryptedKeyParts.exponent2.length > 0)
			ASN1Sequence.writeIntegerBytes(EncryptedKeyParts.exponent2);
		if (EncryptedKeyParts.coefficient != null && EncryptedKeyParts.coefficient.length > 0)
			ASN1Sequence.writeIntegerBytes(EncryptedKeyParts.coefficient);
		byte abyte0[] = ByteUtil.pemEncode(ASN1Sequence.toBytes(), "RSA " + (flag ? "PRIVATE" : "PUBLIC") + " KEY");
		String s = ByteUtil.textString(abyte0);
		return s;
	}
	
	/**
	 * Same scheme for DSA. With x present, version 0 comes first and the order is p, q, g, y, x
	 * under "DSA PRIVATE KEY". Without x it is p, q, g, y under "DSA PUBLIC KEY". Absent fields
	 * are skipped.
	 */
	public static String dsaKeyToPem(DsaParams DsaParams)
	{
		BerBuffer ASN1Sequence = new BerBuffer();
		ASN1Sequence.writeSequenceStart();
		boolean flag = DsaParams.x != null && DsaParams.x.length > 0;
		if (flag)
			ASN1Sequence.writeTagShort(0);
		if (DsaParams.p != null && DsaParams.p.length > 0)
			ASN1Sequence.writeIntegerBytes(DsaParams.p);
		if (DsaParams.q != null && DsaParams.q.length > 0)
			ASN1Sequence.writeIntegerBytes(DsaParams.q);
		if (DsaParams.g != null && DsaParams.g.length > 0)
			ASN1Sequence.writeIntegerBytes(DsaParams.g);
		if (DsaParams.y != null && DsaParams.y.length > 0)
			ASN1Sequence.writeIntegerBytes(DsaParams.y);
		if (DsaParams.x != null && DsaParams.x.length > 0)
			ASN1Sequence.writeIntegerBytes(DsaParams.x);
		byte abyte0[] = ByteUtil.pemEncode(ASN1Sequence.toBytes(), "DSA " + (flag ? "PRIVATE" : "PUBLIC") + " KEY");
		String s = ByteUtil.textString(abyte0);
		return s;
	}
	
	/**
	 * Parses comma-separated "type:value" items, such as "dns:host1,dns:host2", into GeneralName
	 * entries. The lower-cased type is matched by prefix and mapped to the context tag of that
	 * GeneralName choice: email 1, dns 2, uri 6, ip 7, rid 8. dirname, othername and unknown types
	 * throw, as does an item with no colon or a colon in first position. The text after the first
	 * colon is kept whole as the value.
	 */
	public static ExtensionsWriter parseAltNames(String s)
	{
		ExtensionsWriter Extensions = new ExtensionsWriter();
		String as[] = ByteUtil.split(s, ",");
		for (int i = 0; i < as.length; i++)
		{
			String s1 = as[i];
			int j = s1.indexOf(':');
			if (j <= 0 || j >= s1.length())
				throw new ErrorUtil("Bad format in SubjectAltNames");
			String s2 = s1.substring(0, j).toLowerCase();
			String s3 = s1.substring(j + 1);
			int k = 0;
			GeneralName generalName = new GeneralName();
			generalName.name = s3;
			AbstractSequence2 decoder = generalName;
			if (s2.startsWith("email"))
				decoder.setTag(1 | 0x80);
			else
			if (s2.startsWith("uri"))
				decoder.setTag(6 | 0x80);
			else
			if (s2.startsWith("dns"))
				decoder.setTag(2 | 0x80);
			else
			if (s2.startsWith("rid"))
				decoder.setTag(8 | 0x80);
			else
			if (s2.startsWith("ip"))
				decoder.setTag(7 | 0x80);
			else
			if (s2.startsWith("dirname"))
				throw new ErrorUtil(s2 + " not supported.");
			else
			if (s2.startsWith("othername"))
				throw new ErrorUtil(s2 + " not supported.");
			else
				throw new ErrorUtil(s2 + " not supported.");
			Extensions.addChild(decoder);
		}
		
		return Extensions;
	}
	
	/**
	 * Reverse of parseAltNames. An outer OCTET STRING, recognized by a first byte of 4, is
	 * unwrapped first; the GeneralNames are then decoded and joined as "type:value" with commas.
	 * Entries without a name are skipped, type 0 gets no prefix, type 4 is shown as dirname, and
	 * any unlisted type throws.
	 */
	public static String altNamesToString(byte data[])
	{
		if (data[0] == 4)
		{
			ControlFrameBase DerOctetString = new ControlFrameBase();
			DerOctetString.decode(data);
			data = DerOctetString.value;
		}
		ExtensionsWriter Extensions = new ExtensionsWriter();
		Extensions.decode(data);
		String s = "";
		for (int i = 0; i < Extensions.childCount(); i++)
		{
			GeneralName generalName = (GeneralName)Extensions.getChild(i);
			if (generalName.name == null)
				continue;
			if (s.length() > 0)
				s = s + ",";
			switch (generalName.type)
			{
			case 0:
				break;

			case 2:
				s = s + "dns:";
				break;

			case 6:
				s = s + "uri:";
				break;

			case 4:
				s = s + "dirname:";
				break;

			case 1:
				s = s + "email:";
				break;

			case 7:
				s = s + "ip:";
				break;

			case 8:
				s = s + "rid:";
				break;

			default:
				throw new ErrorUtil("SubjectAltName type is not supported.");
			}
			s = s + generalName.name;
		}
		
		return s;
	}
	
	/**
	 * Returns the value's bit length rounded up to whole bytes. A 257-byte modulus starting 00 C3
	 * has bitLength 2048 and gives 2048; a 1023-bit value gives (1023+7)/8*8 = 1024.
	 */
	public static int keySizeBits(byte key[])
	{
		BigInteger biginteger = new BigInteger(key);
		int i = biginteger.bitLength();
		i = (i + 7) / 8 * 8;
		return i;
	}
	
	/**
	 * Key size from a SubjectPublicKeyInfo: RSA uses the modulus and DSA uses y. Anything else, EC
	 * included, reports 0.
	 */
	public static int publicKeySize(PublicKeyInfoParser PublicKeyInfo)
	{
		int i = 0;
		AbstractSequence2 DerOctetString = PublicKeyInfo.key;
		if (DerOctetString instanceof DerSequence)
			i = keySizeBits(((DerSequence)DerOctetString).first.content);
		else
		if (DerOctetString instanceof DhParameters)
			i = keySizeBits(((DhParameters)DerOctetString).content);
		else
			i = 0;
		return i;
	}
	
	/**
	 * Maps the algorithm OID to "RSA", "DSA" or "ECC", and anything else to "".
	 */
	public static String publicKeyAlgorithm(PublicKeyInfoParser PublicKeyInfo)
	{
		String s = "";
		String s1 = PublicKeyInfo.algorithmId.algorithm.oid;
		if (s1.equals("1.2.840.113549.1.1.1"))
			s = "RSA";
		else
		if (s1.equals("1.2.840.10040.4.1"))
			s = "DSA";
		else
		if (s1.equals("1.2.840.10045.2.1"))
			s = "ECC";
		else
			s = "";
		return s;
	}
	
	/**
	 * Builds a JCA PublicKey from a parsed SubjectPublicKeyInfo, choosing by the decoded key's
	 * class. A two-integer sequence is RSA (modulus, exponent). A single integer is DSA, with p, q
	 * and g re-decoded from the algorithm parameters. A point is EC, on the curve named by the
	 * parameters OID. Integers are read as unsigned. Any failure becomes error 280, and other key
	 * classes are rejected.
	 */
	public static PublicKey toPublicKey(PublicKeyInfoParser PublicKeyInfo)
	{
		KeyFactory keyFactory = null;
		AbstractSequence2 DerOctetString = PublicKeyInfo.key;
		PublicKey publickey;
		if (DerOctetString instanceof DerSequence)
		{
			try
			{
				keyFactory = KeyFactory.getInstance("RSA");
				BigInteger biginteger = new BigInteger(1, ((DerSequence)DerOctetString).first.content);
				BigInteger biginteger2 = new BigInteger(1, ((DerSequence)DerOctetString).second.content);
				RSAPublicKeySpec rsapublickeyspec2 = new RSAPublicKeySpec(biginteger, biginteger2);
				publickey = keyFactory.generatePublic(rsapublickeyspec2);
			}
			catch (Exception e)
			{
				throw new ErrorUtil(280, "Could not validate key data.");
			}
		} else
		if (DerOctetString instanceof DhParameters)
		{
			try
			{
				DsaParamsSequence DsaParamsSequence = new DsaParamsSequence();
				DsaParamsSequence.decode(PublicKeyInfo.algorithmId.parameters.encode());
				BigInteger biginteger1 = new BigInteger(1, ((DhParameters)DerOctetString).content);
				BigInteger biginteger3 = new BigInteger(1, DsaParamsSequence.p.content);
				BigInteger biginteger4 = new BigInteger(1, DsaParamsSequence.q.content);
				BigInteger biginteger5 = new BigInteger(1, DsaParamsSequence.g.content);
				DSAPublicKeySpec dsapublickeyspec = new DSAPublicKeySpec(biginteger1, biginteger3, biginteger4, biginteger5);
				publickey = KeyFactory.getInstance("DSA").generatePublic(dsapublickeyspec);
			}
			catch (Exception e)
			{
				throw new ErrorUtil(280, "Could not validate key data.");
			}
		} else
		if (DerOctetString instanceof TrailerBlock)
			try
			{
				keyFactory = KeyFactory.getInstance("EC");
				String s = ((ObjectIdentifier)PublicKeyInfo.algorithmId.parameters).oid;
				ECParameterSpec ecparameterspec = EcKeyBase.getCurveSpec(s);
				ECPoint ecpoint = EcKeyBase.decodePoint(DerOctetString.content, s);
				ECPublicKeySpec ecpublickeyspec = new ECPublicKeySpec(ecpoint, ecparameterspec);
				publickey = keyFactory.generatePublic(ecpublickeyspec);
			}
			catch (Exception e)
			{
				throw new ErrorUtil(280, "Could not validate key data.");
			}
		else
			throw new ErrorUtil(280, "Unrecognized public key format.");
		return publickey;
	}
	
	/**
	 * PEM-encodes the whole SubjectPublicKeyInfo under an algorithm-specific label for RSA and
	 * DSA; other algorithms return the DER bytes as text without PEM armor. parseCsr passes the
	 * result to CertificateWrapper.
	 */
	public static String publicKeyPem(PublicKeyInfoParser PublicKeyInfo)
	{
		byte abyte0[] = PublicKeyInfo.encode();
		String s = PublicKeyInfo.algorithmId.algorithm.oid;
		if (s.equals("1.2.840.113549.1.1.1"))
			abyte0 = ByteUtil.pemEncode(abyte0, "RSA PUBLIC KEY");
		else
		if (s.equals("1.2.840.10040.4.1"))
			abyte0 = ByteUtil.pemEncode(abyte0, "DSA PUBLIC KEY");
		return ByteUtil.textString(abyte0);
	}
	
	/**
	 * Collects the extensions a CSR requests. Only attributes with the extensionRequest OID
	 * 1.2.840.113549.1.9.14 are read, and only their first value; other attributes are ignored.
	 */
	public static ExtensionSequence parseAttributes(CsrAttributes SetOfAny)
	{
		ExtensionSequence Extensions = new ExtensionSequence();
		for (int i = 0; i < SetOfAny.size(); i++)
		{
			Attribute2 Attribute = (Attribute2)SetOfAny.get(i);
			if (Attribute.oid.oid.equals("1.2.840.113549.1.9.14"))
			{
				AsnDecoder asn1encodable = Attribute.values.get(0);
				BerBuffer ASN1Sequence = new BerBuffer(asn1encodable.content);
				int j = 0;
				do
				{
					BerBuffer asn1sequence;
					try
					{
						// readTaggedChild throwing is the end-of-list signal for this loop, not an
						// error.
						asn1sequence = ASN1Sequence.readTaggedChild(j);
					}
					catch (Exception e)
					{
						break;
					}
					// Child 0 of each extension holds its OID and child 1 its value. A critical
					// flag in the request is not read, so every extension comes back non-critical.
					String s = asn1sequence.readOidStringWithTag(0);
					BerBuffer asn1sequence1 = asn1sequence.readTaggedChild(1);
					ChainedFilter2 Extension2 = new ChainedFilter2();
					Extension2.oid.oid = s;
					Extension2.recordType.value = asn1sequence1.buffer;
					Extension2.flagSequence.setPresent(false);
					Extensions.addChild(Extension2);
					j++;
				} while (true);
			}
		}
		
		return Extensions;
	}
	
	/**
	 * Turns extensions into BinaryValue items (OID, encoded value, critical flag) for
	 * CertificateWrapper entries. The flag is true only when the field is present and its first
	 * byte is non-zero. buildTbsCertificate reads the same three fields back.
	 */
	public static Vector toBinaryValues(ExtensionSequence Extensions)
	{
		Vector vector = new Vector();
		for (int i = 0; i < Extensions.childCount(); i++)
		{
			ChainedFilter2 Extension2 = (ChainedFilter2)Extensions.getChild(i);
			BinaryValue BinaryValue2 = new BinaryValue(Extension2.oid.oid, Extension2.recordType.encode(), Extension2.flagSequence.isPresent() && Extension2.flagSequence.content[0] != 0);
			vector.add(BinaryValue2);
		}
		
		return vector;
	}
	
	/**
	 * Returns the file's bytes, or an empty array when the path does not exist. It reads in 64 KiB
	 * chunks until read returns 0 or -1, so no length is needed in advance. Any read error becomes
	 * error 305, and the stream is closed in finally.
	 */
	public static byte[] readFileOrEmpty(String filePath)
	{
		FileInputStream fileinputstream = null;
		File file = new File(filePath);
		if (!file.exists())
			return ByteDefaults.EMPTY_BYTES;
		ByteBuilder2 bytebuilder = new ByteBuilder2();
		byte abyte0[] = new byte[0x10000];
		int i = 0;
		try
		{
			fileinputstream = new FileInputStream(file);
			while ((i = fileinputstream.read(abyte0)) > 0) 
				bytebuilder.append(abyte0, 0, i);
			fileinputstream.close();
		}
		catch (Exception e)
		{
			throw new ErrorUtil(305, "Could not read file (" + file.getName() + ").");
		}
		finally
		{
			if (fileinputstream != null)
				try
				{
					fileinputstream.close();
				}
				catch (Exception exception) { }
		}
		return bytebuilder.toByteArray();
	}
	
	/**
	 * Parses and checks a certificate signing request given either as a file path or as its
	 * content, and returns a CertificateWrapper describing it. PEM text is found by the NEW
	 * CERTIFICATE REQUEST or the CERTIFICATE REQUEST markers and base64-decoded. The signature is
	 * verified with the public key inside the request, so a CSR not signed by its own key is
	 * rejected. When output has room, output[0] receives a printable report.
	 */
	public static CertificateWrapper parseCsr(String csruri, String output[])
	{
		byte abyte0[] = null;
		// An existing file path is replaced by the file's contents; any other string is treated as
		// the CSR text itself.
		if ((new File(csruri)).exists())
			try
			{
				csruri = ByteUtil.rawString(readFileOrEmpty(csruri));
			}
			catch (Exception e)
			{
				throw new ErrorUtil(303, "Failed to open CSR file.(error: " + ErrorUtil.messageOf(e) + ")");
			}
		String s1 = "-----BEGIN NEW CERTIFICATE REQUEST-----";
		String s2 = "-----END NEW CERTIFICATE REQUEST-----";
		String s3 = "-----BEGIN CERTIFICATE REQUEST-----";
		String s4 = "-----END CERTIFICATE REQUEST-----";
		String subb = "";
		if (csruri.contains(s1))
		{
			int i = csruri.indexOf(s1) + s1.length();
			int j = csruri.indexOf(s2);
			// indexOf gives -1 for an absent end marker, which is below the body start, so this
			// check catches both an absent and a misplaced END line.
			if (j < i)
				throw new ErrorUtil(0, "Cannot find \"" + s2 + "\" in the CSR string.");
			String s5 = csruri.substring(i, j).trim().replace("\r", "").replace("\n", "");
			abyte0 = ByteUtil.base64Decode(s5);
		} else
		if (csruri.contains(s3))
		{
			int k = csruri.indexOf(s3) + s3.length();
			int l = csruri.indexOf(s4);
			if (l < k)
				throw new ErrorUtil(0, "Cannot find \"" + s4 + "\" in the CSR string.");
			String s6 = csruri.substring(k, l).trim().replace("\r", "").replace("\n", "");
			abyte0 = ByteUtil.base64Decode(s6);
		} else
		{
			// Without markers the string's characters become bytes through ByteUtil.rawBytes, the
			// counterpart of the rawString used when the file was read.
			abyte0 = ByteUtil.rawBytes(csruri);
		}
		TripleSequence CertificationRequest = new TripleSequence();
		try
		{
			CertificationRequest.decode(abyte0);
		}
		catch (Exception e)
		{
			throw new ErrorUtil(0, "Failed to parse CSR ASN.1 data.(error: " + ErrorUtil.messageOf(e) + ")");
		}
		// The signed bytes are taken from the input rather than from a re-encoding.
		// readBytesWithTag(0) takes the outer sequence's content, and skipElements(1) passes its
		// first element, the request info. The position reached is that element's encoded length,
		// so slicing from 0 keeps exactly the request info.
		try
		{
			BerBuffer ASN1Sequence1 = new BerBuffer(abyte0);
			byte abyte1[] = ASN1Sequence1.readBytesWithTag(0);
			BerBuffer ASN1Sequence = new BerBuffer(abyte1);
			ASN1Sequence.skipElements(1);
			int i1 = ASN1Sequence.getPosition();
			byte abyte2[] = ByteUtil.slice(abyte1, 0, i1);
			// The signature value passes through CipherUtil.stripLeadingZero before checking.
			// signatureHashName throws for unlisted algorithms, which surfaces here as a
			// verification failure.
			boolean flag = CipherUtil.verifySignature(parsePublicKey(CertificationRequest.requestInfo.subjectPublicKeyInfo), CipherUtil.stripLeadingZero(CertificationRequest.signature.value), abyte2, signatureHashName(CertificationRequest.signatureAlgorithm.algorithm.oid));
			if (!flag)
				throw new Exception("Verify Failed.");
		}
		catch (Exception e)
		{
			throw new ErrorUtil(0, "Failed to verify CSR signature.(error: " + ErrorUtil.messageOf(e) + ")");
		}
		// The wrapper is built from the request's public key alone; the version, signature
		// algorithm name, subject and requested extensions are then copied into its entry.
		CertificateWrapper CertInfo = new CertificateWrapper(ByteUtil.rawBytes(publicKeyPem(CertificationRequest.requestInfo.subjectPublicKeyInfo)));
		CertInfo.getEntry().setEnabled(true);
		CertInfo.getEntry().setVersion("" + CertificationRequest.requestInfo.version.number);
		CertInfo.getEntry().setSignatureAlgorithm(sigAlgName(CertificationRequest.signatureAlgorithm.algorithm.oid));
		CertInfo.getEntry().setSubject(formatDn(CertificationRequest.requestInfo.subject));
		CertInfo.getEntry().setEntries(toBinaryValues(parseAttributes(CertificationRequest.requestInfo.attributes)));
		if (output != null && output.length > 0)
		{
			// Report template whose {0} to {5} placeholders are filled by the replace chain below:
			// version in decimal and hex, subject, key algorithm with OID, key size, and signature
			// algorithm with OID.
			subb = "Certificate Request:\n    Data:\n        Version: {0} (0x{1})\n        Subject: {2}\n        Subject Public Key Info:\n            Public Key Algorithm: {3}\n                Public-Key: ({4} bit)\n";
			subb += describePublicKey(CertificationRequest.requestInfo.subjectPublicKeyInfo, "                ", 16, "\n") + "        Attributes:\n";
			subb += hexDump(CertificationRequest.requestInfo.attributes.content, "            ", ":", false, 16, "\n") + "    Signature Algorithm: {5}\n";
			subb += hexDump(CertificationRequest.signature.value, "         ", ":", false, 16, "\n");
			subb = subb.replace("{0}", CertInfo.getVersion()).replace("{1}", ByteUtil.toHex(CertificationRequest.requestInfo.version.number)).replace("{2}", CertInfo.getSubject()).replace("{3}", CertInfo.getKeyAlgorithm() + " (" + CertificationRequest.requestInfo.subjectPublicKeyInfo.algorithmId.algorithm.oid + ")").replace("{4}", CertInfo.getKeySize() + "").replace("{5}", CertInfo.getSignatureAlgorithm() + " (" + CertificationRequest.signatureAlgorithm.algorithm.oid + ")");
			output[0] = subb;
		}
		return CertInfo;
	}

	/**
	 * Formats bytes as two-digit hex, each followed by format, with pad at the start of each line.
	 * lineBreak is inserted after every bytesPerLine bytes except after the last byte, and one
	 * lineBreak always ends the text. Example: {0x0A, 0xFF} with pad "  ", format ":" and 16 per
	 * line gives "  0a:ff:" plus lineBreak. Empty data gives only lineBreak; bytesPerLine must be
	 * positive.
	 */
	public static String hexDump(byte data[], String pad, String format, boolean upperCase, int bytesPerLine, String lineBreak) {
		StringBuilder stringbuilder1 = new StringBuilder();
		int i = 0;
		char ac[] = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		if (upperCase)
			ac = (new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'});
		for (; i < data.length; i++) {
			if (i % bytesPerLine == 0)
				stringbuilder1.append(pad);
			// Masking with 240 and 15 takes the high and low nibble from the signed byte, so
			// negative bytes still index the table correctly.
			stringbuilder1.append(ac[(data[i] & 240) >> 4]);
			stringbuilder1.append(ac[data[i] & 15]);
			stringbuilder1.append(format);
			// No break follows the last byte, so the final lineBreak below is never doubled.
			if ((i + 1) % bytesPerLine == 0 && i + 1 < data.length)
				stringbuilder1.append(lineBreak);
		}

		stringbuilder1.append(lineBreak);
		return stringbuilder1.toString();
	}

	/**
	 * Describes a SubjectPublicKeyInfo as text. RSA shows the modulus in hex and the exponent in
	 * decimal and hex. DSA shows pub (y), P, Q and G. Other keys get a raw hex dump that always
	 * uses 16 bytes per line and "\n". A failure inside the RSA or DSA branch appends "Error!!!"
	 * after whatever was already written.
	 */
	public static String describePublicKey(PublicKeyInfoParser PublicKeyInfo, String pad, int bytesPerLine, String lineBreak) {
		StringBuilder stringbuilder1 = new StringBuilder();
		AbstractSequence2 DerOctetString = PublicKeyInfo.key;
		if (DerOctetString instanceof DerSequence) {
			try {
				stringbuilder1.append(pad + "Modulus:\n");
				stringbuilder1.append(hexDump(((DerSequence)DerOctetString).first.content, pad + "    ", ":", false, bytesPerLine, lineBreak));
				stringbuilder1.append(pad + "Exponent: ");
				BigInteger biginteger = new BigInteger(1, ((DerSequence)DerOctetString).second.content);
				stringbuilder1.append(biginteger.intValue() + " (0x");
				stringbuilder1.append(ByteUtil.toHex(biginteger.intValue()));
				stringbuilder1.append(")\n");
			}
			catch (Exception e) {
				stringbuilder1.append(pad + "Error!!!");
			}
		}
		else if (DerOctetString instanceof DhParameters) {
			try {
				DsaParamsSequence DsaParamsSequence = new DsaParamsSequence();
				DsaParamsSequence.decode(PublicKeyInfo.algorithmId.parameters.encode());
				stringbuilder1.append(pad + "pub:\n");
				stringbuilder1.append(hexDump(((DhParameters)DerOctetString).content, pad + "    ", ":", false, bytesPerLine, lineBreak));
				stringbuilder1.append(pad + "P:\n");
				stringbuilder1.append(hexDump(DsaParamsSequence.p.content, pad + "    ", ":", false, bytesPerLine, lineBreak));
				stringbuilder1.append(pad + "Q:\n");
				stringbuilder1.append(hexDump(DsaParamsSequence.q.content, pad + "    ", ":", false, bytesPerLine, lineBreak));
				stringbuilder1.append(pad + "G:\n");
				stringbuilder1.append(hexDump(DsaParamsSequence.g.content, pad + "    ", ":", false, bytesPerLine, lineBreak));
			}
			catch (Exception e) {
				stringbuilder1.append(pad + "Error!!!");
			}
		}
		else {
			stringbuilder1.append(pad + "Data:\n");
			stringbuilder1.append(hexDump(DerOctetString.content, pad + "    ", ":", false, 16, "\n"));
		}

		return stringbuilder1.toString();
	}

	/**
	 * Converts a SubjectPublicKeyInfo into the holder the signing code uses: an EncryptedKeyParts
	 * with modulus and public exponent for RSA, or a DsaParams with y, p, q and g for DSA. Values
	 * are taken as stored, including any sign byte. EC and other keys raise error 0. parseCsr
	 * passes the result to CipherUtil.verifySignature.
	 */
	public static Object parsePublicKey(PublicKeyInfoParser PublicKeyInfo) {
		AbstractSequence2 DerOctetString = PublicKeyInfo.key;
		if (DerOctetString instanceof DerSequence) {
			try {
				EncryptedKeyParts EncryptedKeyParts = new EncryptedKeyParts();
				EncryptedKeyParts.modulus = ((DerSequence)DerOctetString).first.content;
				EncryptedKeyParts.publicExponent = ((DerSequence)DerOctetString).second.content;
				return EncryptedKeyParts;
			}
			catch (Exception e) {
				throw new ErrorUtil(0, "Failed to parse RSA public key.");
			}
		}
		else if (DerOctetString instanceof DhParameters) {
			try {
				DsaParamsSequence DsaParamsSequence = new DsaParamsSequence();
				DsaParamsSequence.decode(PublicKeyInfo.algorithmId.parameters.encode());
				DsaParams DsaParams = new DsaParams();
				DsaParams.y = ((DhParameters)DerOctetString).content;
				DsaParams.p = DsaParamsSequence.p.content;
				DsaParams.q = DsaParamsSequence.q.content;
				DsaParams.g = DsaParamsSequence.g.content;
				return DsaParams;
			}
			catch (Exception e) {
				throw new ErrorUtil(0, "Failed to parse DSA public key.");
			}
		}
		else {
			throw new ErrorUtil(0, "Failed to parse public key.");
		}


	}

	/**
	 * Maps a signature OID to the hash name given to CipherUtil.verifySignature: DSA with SHA-1 or
	 * SHA-256, and RSA with SHA-1, -256, -384 or -512. Any other OID, including the MD5 and
	 * SHA-224 ones, throws error 0.
	 */
	public static String signatureHashName(String signatureAlgorithm) {
	if (signatureAlgorithm.equals("1.2.840.10040.4.3"))
			return "SHA1";
	if (signatureAlgorithm.equals("2.16.840.1.101.3.4.3.2")) {
			return "SHA256";
		}
	if (signatureAlgorithm.equals("1.2.840.113549.1.1.5")) {
			return "SHA1";
		}
	if (signatureAlgorithm.equals("1.2.840.113549.1.1.11"))
			return "SHA256";
	if (signatureAlgorithm.equals("1.2.840.113549.1.1.12"))
			return "SHA384";
	if (signatureAlgorithm.equals("1.2.840.113549.1.1.13"))
			return "SHA512";
		else
			throw new ErrorUtil(0, "Unknown signature Hash algorithm: " + signatureAlgorithm + ".");
	}
	
	/**
	 * Encrypts a DER PrivateKeyInfo as a PKCS#8 EncryptedPrivateKeyInfo using PBES2. Key
	 * derivation is PBKDF2 with a random 8-byte salt and 2048 iterations, and the cipher is
	 * DES-EDE3-CBC with a random 8-byte IV. The buffers nest inside out: salt and count form the
	 * PBKDF2 parameters, which join the PBKDF2 OID; that pair joins the cipher OID and IV; the
	 * result sits under the PBES2 OID. The encrypted OCTET STRING follows. s is the password.
	 */
	public static byte[] encryptPkcs8(String s, byte data[])
	{
		String s1 = "1.2.840.113549.1.5.12";
		String s2 = "1.2.840.113549.3.7";
		String s3 = "1.2.840.113549.1.5.13";
		int i = 2048;
		byte abyte0[] = CipherUtil.randomBytes(8);
		byte abyte1[] = CipherUtil.randomBytes(8);
		BerBuffer ASN1Sequence = new BerBuffer();
		ASN1Sequence.writeOctetString(abyte0);
		ASN1Sequence.writeTagShort(i);
		ASN1Sequence.writeSequenceStart();
		BerBuffer ASN1Sequence1 = new BerBuffer();
		ASN1Sequence1.writeOid(s1);
		ASN1Sequence1.appendBuffer(ASN1Sequence);
		ASN1Sequence1.writeSequenceStart();
		BerBuffer ASN1Sequence2 = new BerBuffer();
		ASN1Sequence2.appendBuffer(ASN1Sequence1);
		ASN1Sequence = new BerBuffer();
		ASN1Sequence.writeOid(s2);
		ASN1Sequence.writeOctetString(abyte1);
		ASN1Sequence.writeSequenceStart();
		ASN1Sequence2.appendBuffer(ASN1Sequence);
		ASN1Sequence2.writeSequenceStart();
		ASN1Sequence1 = new BerBuffer();
		ASN1Sequence1.writeOid(s3);
		ASN1Sequence1.appendBuffer(ASN1Sequence2);
		ASN1Sequence1.writeSequenceStart();
		ASN1Sequence = new BerBuffer();
		ASN1Sequence.appendBuffer(ASN1Sequence1);
		// The salt, count and IV passed here are the same values written into the parameters
		// above, which lets a reader re-derive the key; changing one without the other breaks
		// decryption. "hmacsha1" is passed as the derivation digest name.
		data = encryptPemFull(data, s, "DES-EDE3-CBC", abyte0, "hmacsha1", i, abyte1);
		ASN1Sequence.writeOctetString(data);
		ASN1Sequence.writeSequenceStart();
		return ASN1Sequence.toBytes();
	}
	
	/**
	 * Re-encodes a traditional PEM private key: RSA if the text contains "RSA", DSA otherwise. The
	 * key is parsed and rebuilt through rsaKeyToPem or dsaKeyToPem, taking its numbers from
	 * BigInteger.toByteArray, so they carry sign bytes as DER integers need. With no password s1
	 * the rebuilt PEM is returned. With one, the rebuilt DER is encrypted by encryptPemBlock under
	 * the same label.
	 */
	public static String toPemPrivateKey(String content, String s1)
	{
		byte abyte0[] = null;
		if (content.contains("RSA"))
		{
			abyte0 = ByteUtil.rawBytes(content);
			abyte0 = ByteUtil.pemDecode(abyte0, "RSA PRIVATE KEY");
			RsaKeyParser rsaprivatekey32 = new RsaKeyParser(abyte0, "");
			EncryptedKeyParts EncryptedKeyParts = new EncryptedKeyParts();
			EncryptedKeyParts.publicExponent = rsaprivatekey32.publicExponent != null ? rsaprivatekey32.publicExponent.toByteArray() : null;
			EncryptedKeyParts.modulus = rsaprivatekey32.modulus != null ? rsaprivatekey32.modulus.toByteArray() : null;
			EncryptedKeyParts.privateExponent = rsaprivatekey32.privateExponent != null ? rsaprivatekey32.privateExponent.toByteArray() : null;
			EncryptedKeyParts.exponent1 = rsaprivatekey32.primeExponentP != null ? rsaprivatekey32.primeExponentP.toByteArray() : null;
			EncryptedKeyParts.exponent2 = rsaprivatekey32.primeExponentQ != null ? rsaprivatekey32.primeExponentQ.toByteArray() : null;
			EncryptedKeyParts.prime1 = rsaprivatekey32.primeP != null ? rsaprivatekey32.primeP.toByteArray() : null;
			EncryptedKeyParts.prime2 = rsaprivatekey32.primeQ != null ? rsaprivatekey32.primeQ.toByteArray() : null;
			EncryptedKeyParts.coefficient = rsaprivatekey32.crtCoefficient != null ? rsaprivatekey32.crtCoefficient.toByteArray() : null;
			if (ByteUtil.isNullOrEmpty(s1))
				return rsaKeyToPem(EncryptedKeyParts);
			byte abyte1[] = encryptPemBlock(ByteUtil.pemDecode(ByteUtil.rawBytes(rsaKeyToPem(EncryptedKeyParts)), "RSA PRIVATE KEY"), "RSA PRIVATE KEY", s1);
			return ByteUtil.rawString(abyte1);
		} else
		{
			abyte0 = ByteUtil.rawBytes(content);
			abyte0 = ByteUtil.pemDecode(abyte0, "DSA PRIVATE KEY");
			DsaPrivateKeyParser dsaprivatekey3 = new DsaPrivateKeyParser(abyte0, "");
			DsaParams DsaParams = new DsaParams();
			DsaParams.p = dsaprivatekey3.p2 != null ? dsaprivatekey3.p2.toByteArray() : null;
			DsaParams.q = dsaprivatekey3.q != null ? dsaprivatekey3.q.toByteArray() : null;
			DsaParams.g = dsaprivatekey3.g != null ? dsaprivatekey3.g.toByteArray() : null;
			DsaParams.x = dsaprivatekey3.x != null ? dsaprivatekey3.x.toByteArray() : null;
			DsaParams.y = dsaprivatekey3.y != null ? dsaprivatekey3.y.toByteArray() : null;
			if (ByteUtil.isNullOrEmpty(s1))
				return dsaKeyToPem(DsaParams);
			byte abyte1[] = encryptPemBlock(ByteUtil.pemDecode(ByteUtil.rawBytes(dsaKeyToPem(DsaParams)), "DSA PRIVATE KEY"), "DSA PRIVATE KEY", s1);
			return ByteUtil.rawString(abyte1);
		}
	}
	
	/**
	 * Converts a traditional RSA or DSA private-key PEM to PKCS#8. With an empty s1 it is written
	 * unencrypted under "PRIVATE KEY"; with a password it is encrypted by encryptPkcs8 under
	 * "ENCRYPTED PRIVATE KEY". The RSA/DSA choice again rests on whether the text contains "RSA".
	 */
	public static String toEncryptedPemKey(String content, String s1)
	{
		byte abyte0[] = null;
		if (content.contains("RSA"))
			abyte0 = ByteUtil.pemDecode(ByteUtil.rawBytes(content), "RSA PRIVATE KEY");
		else
			abyte0 = ByteUtil.pemDecode(ByteUtil.rawBytes(content), "DSA PRIVATE KEY");
		abyte0 = toPrivateKeyInfo(content.contains("RSA"), abyte0);
		if (ByteUtil.isNullOrEmpty(s1))
		{
			abyte0 = ByteUtil.pemEncode(abyte0, "PRIVATE KEY");
			return ByteUtil.rawString(abyte0);
		} else
		{
			abyte0 = encryptPkcs8(s1, abyte0);
			abyte0 = ByteUtil.pemEncode(abyte0, "ENCRYPTED PRIVATE KEY");
			return ByteUtil.rawString(abyte0);
		}
	}
}
