/*
 * Static helpers for X.509 certificates and key material. They turn JCA keys into the library's
 * key holders (RsaKey3, DsaKey3, CryptoParams) and write those holders out as XML, PKCS#1, DSA
 * DER, PKCS#8 and PEM, and they encrypt or decrypt PEM and PuTTY private-key bodies. createPkcs12
 * generates a key and hands it to createCertificate, which builds and signs a certificate; it then
 * wraps the key and the certificate in a password-protected PKCS#12 structure, and the
 * verifyCertificate forms check such signatures. Distinguished names move between text and
 * RdnSequence through parseDn and formatDn, using the shared OID_NAMES table that the static block
 * fills once at class load. parseCsr reads a certificate request, verifies its signature and
 * copies its fields into a CertificateRecord, and most failures surface as PgpException with a
 * numeric code.
 */
package LanneTro;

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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

class CertUtil
{

    /**
     * Bit masks for the key usage flags in the first byte of a key usage value, highest bit first.
     * Entry i here pairs with entry i of KEY_USAGE_NAMES, so both arrays must keep the same length
     * and order.
     */
    public static final int[] KEY_USAGE_BITS = { 0x80, 0x40, 0x20, 0x10, 0x8,
	    0x4, 0x2, 0x1 };

    /**
     * Display names that line up by index with KEY_USAGE_BITS: for example, mask 0x4 at index 5 is
     * shown as Certificate Signing.
     */
    public static final String[] KEY_USAGE_NAMES = { "Digital Signatures",
	    "Key Authentication", "Key Encryption", "Data Encryption",
	    "Key Agreement", "Certificate Signing", "Key Signing",
	    "Encryption Only" };

    /**
     * Matches a whole PEM block. Group 2 captures the four or five dashes, and \2 forces the same
     * run on every marker. Group 3 is the label: an optional algorithm word plus PRIVATE or PUBLIC
     * KEY, or CERTIFICATE. Group 8 holds any Name: value header lines with backslash
     * continuations, group 9 the base64 body, and group 10 the END line, whose label must repeat
     * group 3. unwrapPem reads group 9.
     */
    public static PatternMatcher PEM_PATTERN = new PatternMatcher(
	    "((-{4,5})[ \\t]?BEGIN ((((?:(.+) )?(PRIVATE|PUBLIC)) KEY)|CERTIFICATE)[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:[\\r\\n|\\r|\\n]*)((?:[a-zA-Z0-9+/]+={0,2}(?:[\\r\\n|\\r|\\n]+))+)(\\2[ \\t]?END \\3[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)",
	    6);

    /**
     * Matches one PEM header line: group 1 is the name up to the colon, and group 2 is the value,
     * which may continue over lines that end in a backslash.
     */
    public static PatternMatcher HEADER_PATTERN = new PatternMatcher(
	    "([^: \\t\\r\\n]+)[ \\t]*:((?:[^\\\\\\r\\n]*(?:[ \\t]*\\\\(?:\\r\\n|\\r|\\n))*)+)(?:\\r\\n|\\r|\\n)",
	    6);

    /**
     * Matches a one-line SSH public key. Group 1 is the key type (ssh-rsa, ssh-dsa, ssh-dss,
     * ssh-ed25519, or ecdsa-sha2-nistp with 256, 384 or 521), group 6 the base64 blob and group 7
     * the optional comment after a space.
     */
    public static PatternMatcher SSH_PUBLIC_KEY_PATTERN = new PatternMatcher(
	    "((ssh-(rsa|dsa|dss|ed25519))|(ecdsa-sha2-nistp(256|384|521))) ([a-zA-Z0-9+/]+={0,2})(?: (.*))?",
	    6);

    /**
     * Matches a PuTTY key file of format 1 or 2 field by field, in this fixed order: key type,
     * Encryption (aes256-cbc or none), Comment, the Public-Lines count and its base64 lines, the
     * Private-Lines count and its base64 lines, and Private-MAC in letters and digits. A file
     * whose fields come in another order does not match.
     */
    public static PatternMatcher PUTTY_KEY_PATTERN = new PatternMatcher(
	    "PuTTY-User-Key-File-(1|2):[ \\t]*((ssh-(rsa|dsa|dss|ed25519))|(ecdsa-sha2-nistp(256|384|521)))[ \\t]*(?:[\\r\\n|\\r|\\n]*)Encryption:[ \\t]*(aes256-cbc|none)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Comment:[ \\t]*(.*)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Public-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-MAC:[ \\t]*([a-zA-Z0-9]+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)",
	    6);

    /**
     * Maps dotted OIDs to short DN attribute names. formatDn reads it forward and lookupOid reads
     * it in reverse, so each short name must stay unique or the reverse lookup returns whichever
     * OID iteration reaches first.
     */
    protected static Hashtable OID_NAMES = new Hashtable();

    public static int flags = 0;

    /**
     * Runs once at class load, so the table is complete before any DN is parsed or formatted.
     */
    static
    {
	ArrayUtil2.put(OID_NAMES, "1.2.840.113549.1.9.1", "E");
	ArrayUtil2.put(OID_NAMES, "2.5.4.3", "CN");
	ArrayUtil2.put(OID_NAMES, "2.5.4.6", "C");
	ArrayUtil2.put(OID_NAMES, "2.5.4.7", "L");
	// S is the short name used here for this attribute; normalizeDn later rewrites S as ST.
	ArrayUtil2.put(OID_NAMES, "2.5.4.8", "S");
	ArrayUtil2.put(OID_NAMES, "2.5.4.9", "STREET");
	ArrayUtil2.put(OID_NAMES, "2.5.4.10", "O");
	ArrayUtil2.put(OID_NAMES, "2.5.4.11", "OU");
	ArrayUtil2.put(OID_NAMES, "2.5.4.12", "T");
	ArrayUtil2.put(OID_NAMES, "2.5.4.17", "PostalCode");
	ArrayUtil2.put(OID_NAMES, "2.5.4.4", "SN");
	ArrayUtil2.put(OID_NAMES, "2.5.4.42", "G");
	ArrayUtil2.put(OID_NAMES, "2.5.4.43", "I");
    }


    /**
     * Parses an ASN.1 time string. Tag 24 (GeneralizedTime) tries each four-digit-year pattern in
     * turn, with or without a trailing Z and fractional seconds. Any other tag is read as a
     * two-digit-year time in which years below 50 become 20xx: 300102030405Z becomes
     * 20300102030405Z, while 990102030405Z is passed on unchanged.
     */
    public static Date parseAsn1Date(int tag, String s)
    {

	if (tag==24)
	    return DateHelper.parseWithFormats(
		    s,
		    new String[] { "yyyyMMddHH", "yyyyMMddHHmm",
			    "yyyyMMddHHmmss", "yyyyMMddHHmmss.SSS",
			    "yyyyMMddHH'Z'", "yyyyMMddHHmm'Z'",
			    "yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss.SS'Z'",
			    "yyyyMMddHHmmss.SSS'Z'" }, true);

	// The string needs at least two characters here; a shorter one makes substring throw.
	if (ByteUtils.parseInt(s.substring(0, 2)) < 50)
	    s = "20" + s;

	return DateHelper.parseDate(s);
    }

    /**
     * Returns the short name for a DN OID, or null when the table has none.
     */
    public static String getOidName(String oid)
    {
	return (String) ArrayUtil2.get(OID_NAMES, oid);
    }

    /**
     * Splits a DN such as CN=Foo, O="A,B" into one single-attribute RDN per name=value pair, in
     * input order. Spaces are dropped from names but kept in values, double quotes stay in the
     * value, and commas inside quotes do not end a pair. An unquoted comma or the last character
     * closes a pair. A trailing name with no '=' adds nothing, and an empty DN yields an empty
     * sequence.
     */
    public static RdnSequence parseDn(String dn)
    {
	RdnSequence seq = new RdnSequence();

	StringBuffer sn = new StringBuffer();
	StringBuffer sc = new StringBuffer();

	// readingSn chooses which buffer gets the next character, inQuotes matters only while a value
	// is read, and foundPair marks a completed pair.
	boolean readingSn = true, inQuotes = false, foundPair = false;
	for (int i = 0; i < dn.length(); i++)
	{
	    char c = dn.charAt(i);
	    if (readingSn)
	    {
		if (c == '=')
		    readingSn = false;
		else if (c == ' ')
		{
		}
		else
		    sn.append(c);
	    }
	    else
	    {
		if (inQuotes)
		{
		    if (c == '"')
		    {
			inQuotes = false;
			sc.append(c);
		    }
		    else
			sc.append(c);
		}
		else
		{
		    if (c == '"')
		    {
			inQuotes = true;
			sc.append(c);
		    }
		    else if (c == ',')
		    {
			readingSn = true;
			foundPair = true;
		    }
		    else
			sc.append(c);

		}

		// The final character closes the pair even without a comma, so the last attribute is kept.
		// This check sits in the value branch, so input that ends inside a name adds no attribute.
		if (i == (dn.length() - 1))
		    foundPair = true;

		if (foundPair)
		{
		    Attribute32 attr = new Attribute32();

		    // Short names are turned back into dotted OIDs; unknown names, including dotted OIDs
		    // typed directly, are kept as they are.
		    String oid = lookupOid(sn.toString());
		    attr.key.oid = oid;
		    // The string tag is chosen from the OID, and the value is stored as the bytes of the
		    // text, with any quotes included.
		    attr.value.expectedTag = valueTagFor(oid);
		    attr.value.content = ByteUtils.stringToBytes(sc.toString());

		    Attribute2 rdn = new Attribute2();
		    rdn.addChild(attr);

		    seq.addChild(rdn);

		    foundPair = false;
		    sn = new StringBuffer();
		    sc = new StringBuffer();
		}
	    }
	}

	return seq;
    }

    /**
     * Renders each RDN in sequence order as name=value, joined by ", ". Known OIDs use their short
     * names from OID_NAMES and others keep the dotted OID. Attributes of a multi-valued RDN are
     * joined the same way, so their grouping is lost. A value with a comma is quoted unless it
     * already starts or ends with a quote, which lets parseDn read the text back.
     */
    public static String formatDn(RdnSequence seq)
    {
	Vector rdns = seq.children;

	String dn = "";
	for (int i = 0; i < rdns.size(); i++)
	{
	    Vector attrs = ((Attribute2) rdns.get(i)).children;
	    for (int j = 0; j < attrs.size(); j++)
	    {
		Attribute32 attr = (Attribute32) attrs.get(j);
		String rs = attr.key.oid;

		String vs = "";
		// Tag 30 (BMPString) holds two-byte big-endian characters, so it is decoded as UTF-16BE;
		// every other tag goes through bytesToString.
		if (attr.value.expectedTag == 30)
		    vs = ByteUtils.decodeBytes(attr.value.content, "UTF-16BE");
		else
		    vs = ByteUtils.bytesToString(attr.value.content);

		if (vs.indexOf(",") >= 0 && !vs.startsWith("\"")
			&& !vs.endsWith("\""))
		    vs = "\"" + vs + "\"";

		if (getOidName(rs) != null)
		    rs = getOidName(rs);

		dn += (dn.length() > 0 ? ", " : "") + rs + "=" + vs;
	    }
	}

	return dn;
    }

    /**
     * Reverse lookup over OID_NAMES: returns the OID whose short name equals rdn exactly, case
     * included, or rdn itself when none does.
     */
    private static String lookupOid(String rdn)
    {
	KeyIterator oids = ArrayUtil2.keys(OID_NAMES);
	while (oids.hasNext())
	{
	    String oid = (String) oids.next();
	    if (rdn.equals((String) ArrayUtil2.get(OID_NAMES, oid)))
		return oid;
	}

	return rdn;
    }

    /**
     * The four listed OIDs get tag 22 (IA5String), the first of them being the E attribute of
     * OID_NAMES; every other attribute is encoded with tag 19 (PrintableString).
     */
    private static int valueTagFor(String oid)
    {
	if (oid.equals("1.2.840.113549.1.9.1")
		|| oid.equals("0.9.2342.19200300.100.1.25")
		|| oid.equals("0.9.2342.19200300.100.1.3")
		|| oid.equals("1.2.840.113549.1.9.2"))
	    return 22 ;

	return 19 ;
    }

    /**
     * Dates before 2050 use the 13-character two-digit-year form and later dates the 15-character
     * four-digit-year form, both in GMT with a trailing Z. A 2030 date gives 300102030405Z and a
     * 2051 date gives 20510102030405Z. Both strings are built first, and the four-digit year picks
     * between them.
     */
    public static String formatAsn1Time(Date date)
    {
	SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
	f.setTimeZone(TimeZone.getTimeZone("GMT"));
	String dt = f.format(date) + "Z";

	f = new SimpleDateFormat("yyyyMMddHHmmss");
	f.setTimeZone(TimeZone.getTimeZone("GMT"));
	String dt20 = f.format(date) + "Z";

	// For years 1000 to 9999 the first four characters are the year, so a string comparison orders
	// them like numbers.
	if (dt20.substring(0, 4).compareTo("2050") < 0)
	    return dt;

	return dt20;
    }

    /**
     * Reads both the public and the private part of cert into an RsaKey3, or returns null when
     * cert has neither.
     */
    public static Object toRsaKeyHolder(CertificateRecord cert)
    {
	return toRsaKeyHolder(cert, false );
    }

    /**
     * Casts the certificate's keys to the RSA interfaces, so cert must hold an RSA key. A true
     * privateKey leaves the private part out. The public key is dropped when the raw public
     * encoding is empty, and the private key when hasPrivateKey is false.
     */
    public static Object toRsaKeyHolder(CertificateRecord cert, boolean privateKey)
    {
	RSAPrivateKey rsa = (privateKey ? null
		: (RSAPrivateKey) cert.getPrivateKey());

	RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();

	if (cert.getPublicKeyEncodedRaw().length() <= 0)
	    pub = null;

	if (!cert.hasPrivateKey())
	    rsa = null;

	return toRsaKeyHolder(rsa, pub);
    }

    /**
     * Copies the key numbers into an RsaKey3 as two's-complement byte arrays, which may carry a
     * leading zero byte; normalizeRsaKey later trims or pads them. The private key is applied
     * after the public one, so its modulus wins. A CRT private key also supplies the public
     * exponent and the five CRT values, while a plain private key leaves those fields null.
     */
    public static Object toRsaKeyHolder(RSAPrivateKey rsa, RSAPublicKey pub)
    {
	if (rsa == null && pub == null)
	    return null;

	RsaKey3 k = new RsaKey3();

	if (pub != null)
	{
	    k.modulus = bigIntegerBytes(pub.getModulus());
	    k.publicExponent = bigIntegerBytes(pub.getPublicExponent());
	}

	if (rsa != null)
	{
	    k.modulus = bigIntegerBytes(rsa.getModulus());
	    k.privateExponent = bigIntegerBytes(rsa.getPrivateExponent());

	    if (rsa instanceof RSAPrivateCrtKey)
	    {
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa;

		k.publicExponent = bigIntegerBytes(crt.getPublicExponent());

		k.primeP = bigIntegerBytes(crt.getPrimeP());
		k.primeQ = bigIntegerBytes(crt.getPrimeQ());
		k.exponentP = bigIntegerBytes(crt.getPrimeExponentP());
		k.exponentQ = bigIntegerBytes(crt.getPrimeExponentQ());
		k.coefficient = bigIntegerBytes(crt.getCrtCoefficient());
	    }
	}

	return k;
    }

    /**
     * DSA counterpart of toRsaKeyHolder: the same filtering on an empty public encoding and on
     * hasPrivateKey, with no option to drop the private part.
     */
    public static Object toDsaKeyHolder(CertificateRecord cert)
    {
	DSAPrivateKey DSA = (DSAPrivateKey) cert.getPrivateKey();

	DSAPublicKey pub = (DSAPublicKey) cert.getPublicKey();

	if (cert.getPublicKeyEncodedRaw().length() <= 0)
	    pub = null;

	if (!cert.hasPrivateKey())
	    DSA = null;

	return toDsaKeyHolder(DSA, pub);
    }

    /**
     * Fills y from the public key and x from the private key. p, q and g come from the private key
     * when it is present, otherwise from the public key, and stay null when neither key has
     * parameters.
     */
    public static Object toDsaKeyHolder(DSAPrivateKey dsa, DSAPublicKey dsaPub)
    {
	if (dsa == null && dsaPub == null)
	    return null;

	DsaKey3 k = new DsaKey3();

	DSAParams params = null;
	if (dsaPub != null)
	{
	    k.publicValue = bigIntegerBytes(dsaPub.getY());

	    params = dsaPub.getParams();
	}

	if (dsa != null)
	{
	    k.privateValue = bigIntegerBytes(dsa.getX());

	    params = dsa.getParams();
	}

	if (params != null)
	{
	    k.p = bigIntegerBytes(params.getP());
	    k.g = bigIntegerBytes(params.getG());
	    k.q = bigIntegerBytes(params.getQ());
	}

	return k;
    }
    
    /**
     * EC counterpart of toRsaKeyHolder; verifyCertificate passes the returned CryptoParams to
     * CryptoUtils3.verify for key type 3.
     */
    public static Object toEcKeyHolder(CertificateRecord cert)
    {
	ECPrivateKey ecpriv = (ECPrivateKey) cert.getPrivateKey();

	ECPublicKey ecpub = (ECPublicKey) cert
		.getPublicKey();

	if (cert.getPublicKeyEncodedRaw().length() <= 0)
	    ecpub = null;

	if (!cert.hasPrivateKey())
	    ecpriv = null;

	return toEcKeyHolder(ecpriv, ecpub);
    }
    
    /**
     * Puts an EC key into the fields of CryptoParams: salt gets the private scalar S, iv and tag
     * get the affine X and Y of the public point, and iterations gets the curve id from
     * EcKeyBase.curveId. Each value is brought to the curve's field length by EcEngine.padTo,
     * because BigInteger bytes can be shorter or one sign byte longer. The curve id comes from the
     * private key first. An unknown curve (-1) with parameters present raises error 280.
     */
    public static Object toEcKeyHolder (ECPrivateKey ecPriv, ECPublicKey ecPub)
    {
	if (ecPriv == null && ecPub == null)
	    return null;

	CryptoParams k = new CryptoParams();

	ECParameterSpec params = null;
	int curveSize = -1;
	
	if (ecPriv != null)
	{
	    params = ecPriv.getParams();
	    curveSize = EcKeyBase.curveId(params);
	    

	    k.salt = EcEngine.padTo(bigIntegerBytes(ecPriv.getS()), EcEngine.fieldLength(curveSize));
	}

	if (ecPub != null)
	{
	    params = ecPub.getParams();
	    
	    if( curveSize == -1 )
		curveSize = EcKeyBase.curveId(params);
	    
	    ECPoint pt = ecPub.getW();
	    k.iv = EcEngine.padTo(bigIntegerBytes(pt.getAffineX()), EcEngine.fieldLength(curveSize));
	    k.tag = EcEngine.padTo(bigIntegerBytes(pt.getAffineY()), EcEngine.fieldLength(curveSize));
	}

	if( params != null )
	{
	    if( curveSize == -1 )
		throw new PgpException( 280,  "Error decoding key: unsupported EC curve." );
	    
	    k.iterations = curveSize;
	}
	return k;
    }

    public static Object toEdKeyHolder(CertificateRecord cert)
    {
	EdDsaPrivateKey4 edPriv = (EdDsaPrivateKey4) cert.getPrivateKey();

	EdDsaPublicKey3 edPub = (EdDsaPublicKey3) cert.getPublicKey();

	if (cert.getPublicKeyEncodedRaw().length() <= 0)
	    edPub = null;

	if (!cert.hasPrivateKey())
	    edPriv = null;

	return toEdKeyHolder(edPriv, edPub);
    }
    
    /**
     * EdDSA counterpart: data holds the private key bytes, key holds the encoded public key, and
     * iterations holds the curve id, taken from the private key first. createCertificate reads
     * iterations 3 and 4 as the two EdDSA algorithm OIDs.
     */
    public static Object toEdKeyHolder(EdDsaPrivateKey4 privateKey, EdDsaPublicKey3 publicKey)
    {
	if (privateKey == null && publicKey == null)
	    return null;

	CryptoParams k = new CryptoParams();

	EdCurveParameterSpec params = null;
	int curveSize = -1;

	if (privateKey != null)
	{
	    params = privateKey.getParameters();
	    curveSize = params.getCurve();
	    k.data = privateKey.getKeyBytes();
	}

	if (publicKey != null)
	{
	    params = publicKey.getParams();
	    if(curveSize == -1)
		curveSize = params.getCurve();
	    k.key = publicKey.getEncoded2();
	}

	if (params != null)
	{
	    if (curveSize == -1)
		throw new PgpException(280,
			"Error decoding key: unsupported EdDSA curve.");

	    k.iterations = curveSize;
	}
	return k;
    }

    /**
     * Pads the DSA numbers in place to widths derived from p. keySize takes p's bit length plus 8
     * and rounds it down to a multiple of 64: a 129-byte p with a sign byte gives (1032+8)/64*64 =
     * 1024. y, g and p become keySize/8 bytes. q and x become 160 bits below 2048, 224 bits below
     * 3072, and 256 bits otherwise.
     */
    public static void normalizeDsaKey(DsaKey3 k)
    {
	int keySize = ((k.p.length * 8) + 8)
		/ 64
		* 64 ;

	k.publicValue = padLeft(keySize / 8, k.publicValue);
	k.g = padLeft(keySize / 8, k.g);
	k.p = padLeft(keySize / 8, k.p);
	int authSize;
	if (keySize < 2048)
	    authSize = 160;
	else if (keySize < 3072)
	    authSize = 224;
	else
	    authSize = 256;
	k.q = padLeft(authSize / 8, k.q);
	k.privateValue = padLeft(authSize / 8, k.privateValue);
    }

    /**
     * Pads or trims the RSA numbers in place to widths derived from the modulus. A null modulus
     * leaves the key untouched, and null fields stay null.
     */
    public static void normalizeRsaKey(RsaKey3 k)
    {
	if (k.modulus == null)
	    return;

	// round the modulus length to a whole number of 8-byte blocks
	int fullBlocks = (k.modulus.length - (k.modulus.length % 8));
	// A remainder of 4 or more bytes rounds up to the next 8-byte block. A 257-byte modulus with
	// its sign byte gives 256 bytes (2048 bits), and a 255-byte one gives 248 + 8 = 256. padLeft
	// then cuts the sign byte or adds leading zeros.
	int rem = k.modulus.length % 8;
	fullBlocks += (rem >= 4 ? 8 : 0);
	int keySize = fullBlocks * 8;
	k.modulus = padLeft(keySize / 8, k.modulus);

	// The private exponent takes the full modulus width. The primes, CRT exponents and coefficient
	// take half of it, which is 128 bytes for a 2048-bit key.
	k.privateExponent = padLeft(keySize / 8, k.privateExponent);
	k.primeP = padLeft(keySize / 16, k.primeP);
	k.primeQ = padLeft(keySize / 16, k.primeQ);
	k.exponentQ = padLeft(keySize / 16, k.exponentQ);
	k.coefficient = padLeft(keySize / 16, k.coefficient);
	k.exponentP = padLeft(keySize / 16, k.exponentP);
    }

    /**
     * Returns data right-aligned in size bytes: shorter input gets leading zeros, longer input
     * loses leading bytes, and input of the right size comes back as the same array. For size 4,
     * {1,2,3} becomes {0,1,2,3} and {9,1,2,3,4} becomes {1,2,3,4}. A null input returns null.
     */
    public static byte[] padLeft(int size, byte[] data)
    {
	if (data == null)
	    return null;

	int diff = size - data.length;
	if (diff == 0)
	    return data;

	byte[] res = new byte[data.length + diff];
	if (diff > 0)
	    System.arraycopy(data, 0, res, diff, data.length);
	else
	    System.arraycopy(data, -diff, res, 0, res.length);
	return res;
    }

    /**
     * Returns the key of cert as XML through rsaToXml for key type 1 (RSA) or dsaToXml for type 2
     * (DSA). It returns an empty string for a null cert, a cert with no usable key, or any other
     * key type.
     */
    public static String keyToXml(CertificateRecord cert, boolean includePriv)
    {
	if (cert == null)
	    return "";

	if (cert.getKeyType() == 1)
	{
	    RsaKey3 k = (RsaKey3) toRsaKeyHolder(cert);
	    if (k == null)
		return "";

	    return rsaToXml(k, includePriv);
	}
	else if (cert.getKeyType() == 2)
	{
	    DsaKey3 k = (DsaKey3) toDsaKeyHolder(cert);
	    if (k == null)
		return "";

	    return dsaToXml(k, includePriv);
	}

	return "";
    }

    /**
     * Builds an <RSAKeyValue> document of base64 values. normalizeRsaKey runs first and rewrites
     * the fields of k in place, so the caller sees the padded arrays afterwards. Only Modulus and
     * Exponent are written unless includePriv is set, and any null or empty field is skipped.
     */
    public static String rsaToXml(
	    RsaKey3 k, boolean includePriv)
    {
	StringBuffer xml = new StringBuffer();
	normalizeRsaKey(k);


	xml.append("<RSAKeyValue>");
	appendXmlElement(xml, "Modulus", k.modulus);
	appendXmlElement(xml, "Exponent", k.publicExponent);
	if (includePriv)
	{
	    appendXmlElement(xml, "P", k.primeP);
	    appendXmlElement(xml, "Q", k.primeQ);
	    appendXmlElement(xml, "DP", k.exponentP);
	    appendXmlElement(xml, "DQ", k.exponentQ);
	    appendXmlElement(xml, "InverseQ", k.coefficient);
	    appendXmlElement(xml, "D", k.privateExponent);
	}
	xml.append("</RSAKeyValue>");

	return xml.toString();
    }

    /**
     * Builds a <DSAKeyValue> document after normalizing k in place. X appears only with
     * includePriv, and null fields, such as an unset J, are left out.
     */
    public static String dsaToXml(DsaKey3 k, boolean includePriv)
    {
	normalizeDsaKey(k);

	StringBuffer xml = new StringBuffer();

	xml.append("<DSAKeyValue>");
	appendXmlElement(xml, "P", k.p);
	appendXmlElement(xml, "Q", k.q);
	appendXmlElement(xml, "G", k.g);
	appendXmlElement(xml, "Y", k.publicValue);
	appendXmlElement(xml, "J", k.j);

	if (includePriv)
	    appendXmlElement(xml, "X", k.privateValue);

	xml.append("</DSAKeyValue>");

	return xml.toString();
    }

    /**
     * Appends <element>base64</element>, or nothing when data is null or empty.
     */
    private static void appendXmlElement(
	    StringBuffer xml, String element, byte[] data)
    {
	if (data == null || data.length <= 0)
	    return;

	xml.append("<" + element + ">");

	xml.append(ByteUtils.asString(ByteUtils.base64Encode(data, false)));

	xml.append("</" + element + ">");
    }

    /**
     * Two's-complement bytes of bi, with a leading zero byte whenever the top bit of the magnitude
     * is set; null stays null.
     */
    private static byte[] bigIntegerBytes(BigInteger bi)
    {
	if (bi == null)
	    return null;

	return bi.toByteArray();
    }

    /**
     * Maps format codes 2 and 3 to a PKCS12 store and every other code to JKS. It asks the named
     * provider, or uses the default lookup when provider is null or empty. The store is created
     * but not loaded, and any lookup failure is rethrown as PgpException 271.
     */
    public static KeyStore openKeyStore(int format, String provider)
    {
	String type = "jks";

	switch (format)
	{
	case 2:
	case 3:

	    type = "pkcs12";
	    break;
	case 4:
	case 5:
	    type = "jks";
	    break;
	}

	try
	{
	    if (provider != null && provider.length() > 0)
		return KeyStore.getInstance(type, provider);

	    return KeyStore.getInstance(type);
	}
	catch (Exception e)
	{
	    String msg = "Cannot open certificate store: "
		    + PgpException.messageOf(e);
	    throw new PgpException(271, msg);
	}
    }

    /**
     * Reads a whole file into an array sized from File.length. A failure to open gives error 303.
     * A read failure, or a file that ends before the array is full, gives 305. Bytes beyond the
     * length taken at the start are not read.
     */
    public static byte[] readFileBytes(String fileName)
    {
	FileInputStream fis = null;
	try
	{
	    fis = new FileInputStream(fileName);
	}
	catch (IOException e)
	{
	    String msg = "Could not open file (" + fileName + ").";
	    throw new PgpException(303, msg);
	}

	File f = new File(fileName);
	byte[] contents = new byte[(int) f.length()];
	int index = 0, read = 0;
	try
	{
	    // read returns 0 once the requested length reaches 0, so the loop also stops when the
	    // buffer is full.
	    while ((read = fis.read(contents, index, contents.length - index)) > 0
		    && index < contents.length)
		index += read;
	}
	catch (IOException e)
	{
	    throw new PgpException(305,
		    "Could not read file contents (" + fileName + ").");
	}
	finally
	{
	    try
	    {
		fis.close();
	    }
	    catch (IOException e)
	    {
	    }
	}

	if (index < contents.length)
	    throw new PgpException(305,
		    "Could not read file contents: reached unexpected EOF ("
			    + fileName + ").");

	return contents;
    }

    /**
     * Digests input with the named algorithm and returns the ByteUtils.encodeRange output of the
     * hash as text. Null or empty input returns an empty string. A digest failure is swallowed and
     * leaves hash empty, so the result is the encoding of zero bytes rather than an exception.
     */
    public static String digestToHex(String digestName, byte[] input)
    {
	if (input == null || input.length == 0)
	    return "";

	byte[] hash = SecurityConfig.EMPTY_BYTES;
	try
	{
	    hash = CryptoUtils3.digest(digestName, input);
	}
	catch (Exception e)
	{
	}

	String hex = ByteUtils.bytesToString(ByteUtils.encodeRange(8, hash, 0, hash.length));

	return hex;
    }

    /**
     * Takes group 9, the base64 body, from the first PEM block in data and passes it through
     * ensurePrefixByte. Data without a PEM block is returned unchanged, so binary input passes
     * straight through.
     */
    protected static byte[] unwrapPem(byte[] data)
    {
	PatternMatch f = PEM_PATTERN.match(ByteUtils
		.asString(data));
	if (!f.found())
	    return data;


	byte[] key = ByteUtils.asBytes(f.group(
		9));

	key = ensurePrefixByte(key);

	return key;
    }

    /**
     * Returns key unchanged when ByteUtils.isBinary accepts it; otherwise returns the result of
     * ByteUtils.decode with mode 1.
     */
    public static byte[] ensurePrefixByte(byte[] key)
    {
	if (!ByteUtils.isBinary(key))
	    key = ByteUtils.decode(1, key);

	return key;
    }

    /**
     * Shorthand for the full form, passing a null hash name, 0 iterations and no separate initial
     * value.
     */
    public static byte[] decryptPem(
	    byte[] secretInput, String password, String pemEncryptionKeyAlgo,
	    byte[] engineIPassword, boolean learnedSalt )
    {
	return decryptPem(secretInput, password, pemEncryptionKeyAlgo, engineIPassword, learnedSalt, null, 0, null);
    }
    
    /**
     * Decrypts a PEM private-key body; null or none returns the input unchanged. The three
     * triple-DES names select a 24-byte key, AES-128-CBC (any case) a 16-byte key, and other names
     * raise error 271. PbkdfGenerator derives the key from the password, salted with at most the
     * first 8 bytes of engineIPassword. The same value is the IV unless learnedSalt or a non-empty
     * initialValue replaces it. For a 16-byte AES IV, that means 8 bytes of salt and all 16 as the
     * IV.
     */
    public static byte[] decryptPem(
	    byte[] secretInput, String password, String pemEncryptionKeyAlgo,
	    byte[] engineIPassword, boolean learnedSalt, String hashName, int iterations, byte[]initialValue )
    {
	if (pemEncryptionKeyAlgo == null || pemEncryptionKeyAlgo.equalsIgnoreCase("none"))
	    return secretInput;

	String engineName = null;
	byte[] salt = null;
	int keySize = 0;
	if (pemEncryptionKeyAlgo.equals("DES-EDE3-CBC")
		|| pemEncryptionKeyAlgo.equals("3des-cbc")
		|| pemEncryptionKeyAlgo.equals("DES-EDE3-CFB"))
	{
	    engineName = "3des";
	    keySize = 24;
	}
	else if (pemEncryptionKeyAlgo.equalsIgnoreCase("AES-128-CBC"))
	{
	    engineName = "aes";
	    keySize = 16;
	}
	else
	{
	    String msg = "Cannot open certificate store: unknown algorithm identifer \""
		    + pemEncryptionKeyAlgo + "\".";
	    throw new PgpException(271, msg);
	}

	byte[] se = new byte[keySize];

	if (learnedSalt)
	    salt = new byte[8];

	SymmetricAlgorithm engine;
	try
	{
	    engine = CryptoUtils3.getSymmetricCipher(engineName);
	}
	catch (Exception e)
	{
	    throw new PgpException(271, PgpException.messageOf(e));
	}

	int featureFlag = 1, cipherMode = 1 ;
	// Only names ending in upper-case CFB switch the mode value from 1 to 4; every other accepted
	// name keeps mode 1.
	if (pemEncryptionKeyAlgo.endsWith("CFB"))
	    featureFlag = 4;

	engine.setMode(featureFlag);
	engine.setPadding(cipherMode);

	try
	{
	    PbkdfGenerator iterationCount = new PbkdfGenerator();

	    if( hashName != null )
		iterationCount.setAlgorithm(hashName);

	    iterationCount.setPassword(ByteUtils.toBytes(password));
	    // A salt longer than 8 bytes is cut to its first 8; shorter or null values are passed on
	    // unchanged.
	    if( engineIPassword != null && engineIPassword.length > 8 )
		iterationCount.setSalt(ByteUtils.copyRange(
			engineIPassword, 0, 8));
	    else 
		iterationCount.setSalt(engineIPassword);

	    iterationCount.generateInto(iterations, se, null, learnedSalt);

	    byte[] iv = (learnedSalt ? salt : engineIPassword);
	    
	    // A non-empty initialValue overrides the IV chosen above, which lets a caller use a salt
	    // and an IV that differ.
	    if( initialValue != null && initialValue.length > 0 )
		iv = initialValue;

	    secretInput = engine.createDecryptor(se, iv).transform(secretInput, 0,
		    secretInput.length);
	}
	catch (Exception e)
	{
	    // Any failure in key derivation or decryption is reported as error 271, carrying the
	    // cause's message.
	    String msg = "Cannot open certificate store: could not decrypt data ("
		    + PgpException.messageOf(e) + ").";
	    throw new PgpException(271, msg);
	}
	
	return secretInput;
	
    }
    
    /**
     * Encrypts with the default algorithm: the empty name selects triple DES, and ivAndSalt serves
     * as both salt and IV.
     */
    public static byte[] encryptPem(
	    byte[] rawInput, String password,
	    byte[] ivAndSalt)
    {
	return encryptPem(rawInput, password, "", ivAndSalt, null, 0, null);
    }

    /**
     * Encrypting side of decryptPem, with the same algorithm table except that an empty name also
     * means triple DES. The salt is the first 8 bytes of ivAndSalt, and the IV is ivAndSalt itself
     * unless initialValue is non-empty. Padding value 2 is used here where decryption uses 1.
     * Salt, IV, hash and iteration count must match those later given to decryptPem, or the data
     * cannot be recovered.
     */
    public static byte[] encryptPem(
	    byte[] secretInput, String password, String pemEncryptionKeyAlgo,
	    byte[] ivAndSalt, String hashName, int iterations, byte[]initialValue )
    {
	String engineName = null;
	int keySize = 0;
	if (ByteUtils.isEmpty(pemEncryptionKeyAlgo)
		|| pemEncryptionKeyAlgo.equals("DES-EDE3-CBC")
		|| pemEncryptionKeyAlgo.equals("3des-cbc")
		|| pemEncryptionKeyAlgo.equals("DES-EDE3-CFB"))
	{
	    engineName = "3des";
	    keySize = 24;
	}
	else if (pemEncryptionKeyAlgo.equalsIgnoreCase("AES-128-CBC"))
	{
	    engineName = "aes";
	    keySize = 16;
	}
	else
	{
	    String msg = "Cannot open certificate store: unknown algorithm identifer \""
		    + pemEncryptionKeyAlgo + "\".";
	    throw new PgpException(271, msg);
	}

	byte[] se = new byte[keySize];

	SymmetricAlgorithm engine;
	try
	{
	    engine = CryptoUtils3.getSymmetricCipher(engineName);
	}
	catch (Exception e)
	{
	    throw new PgpException(271, PgpException.messageOf(e));
	}

	int featureFlag = 1, cipherMode = 2 ;
	if (pemEncryptionKeyAlgo.endsWith("CFB"))
	    featureFlag = 4;

	engine.setMode(featureFlag);
	engine.setPadding(cipherMode);

	try
	{
	    PbkdfGenerator iterationCount = new PbkdfGenerator();

	    if( hashName != null )
		iterationCount.setAlgorithm(hashName);

	    iterationCount.setPassword(ByteUtils.toBytes(password));
	    if( ivAndSalt != null && ivAndSalt.length > 8 )
		iterationCount.setSalt(ByteUtils.copyRange(
			ivAndSalt, 0, 8));
	    else 
		iterationCount.setSalt(ivAndSalt);

	    iterationCount.generateInto(iterations, se, null, false);

	    byte[] iv = ivAndSalt;
	    
	    if( initialValue != null && initialValue.length > 0 )
		iv = initialValue;

	    return engine.createEncryptor(se, iv).transform(secretInput, 0,
		    secretInput.length);
	}
	catch (Exception e)
	{
	    String msg = "Could not encrypt data ("
		    + PgpException.messageOf(e) + ").";
	    throw new PgpException(271, msg);
	}
    }
    
    /**
     * Encrypts a DER private key with triple DES under a fresh random 8-byte IV that also serves
     * as the salt. It returns PEM text whose Proc-Type and DEK-Info headers name the cipher and
     * carry the encoded IV, from which decryptPem can rebuild the same key given the password.
     */
    public static byte[] encryptPemWithHeader(
	    byte[] secretInput, String label,
	    String password)
    {
	byte[] iv = CryptoUtils3.randomBytes(8);

	byte[] encrypted = encryptPem(
		secretInput, password, iv);

	return ByteUtils
		.toPemWithHeaders(encrypted,
			label,
			5,
			64,
			"Proc-Type: 4,ENCRYPTED\r\n"
			        + "DEK-Info: DES-EDE3-CBC,"
				+ ByteUtils.asString(    ByteUtils.encode( 8, iv, true ) ) +
			                "\r\n\r\n");
    }

    /**
     * Decrypts the private section of a PuTTY key; null or none returns the input, and only
     * aes256-cbc (any case) is accepted. Bytes 0 to 19 of the 32-byte AES key are SHA-1 over a
     * 4-byte counter 0 followed by the passphrase. Bytes 20 to 31 are the first 12 bytes of SHA-1
     * over counter 1 and the passphrase. The IV is 16 zero bytes.
     */
    public static byte[] decryptPuttyKey(
	    byte[] secretInput, String password,
	    String pemEncryptionKeyAlgo)
    {
	String msg;

	if (pemEncryptionKeyAlgo == null || pemEncryptionKeyAlgo.equalsIgnoreCase("none"))
	    return secretInput;

	pemEncryptionKeyAlgo = pemEncryptionKeyAlgo.toLowerCase();
	
	if (!pemEncryptionKeyAlgo.equals("aes256-cbc"))
	{
	    msg = "Cannot open certificate store: unknown algorithm identifer \""
		    + pemEncryptionKeyAlgo + "\".";
	    throw new PgpException(271, msg);
	}

	SymmetricAlgorithm engine;
	try
	{
	    engine = CryptoUtils3.getSymmetricCipher("aes");
	}
	catch (Exception e)
	{
	    throw new PgpException(271, PgpException.messageOf(e));
	}

	// Mode value 1 is the same one decryptPem uses for its CBC names.
	engine.setMode(1);

	try
	{
	    byte[] pd = ByteUtils.toBytes(password);

	    byte[] se = new byte[32];

	    // 32-byte key: SHA-1 of a 4-byte counter and the passphrase, for counters 0 and 1
	    Digest md = CryptoUtils3.getDigest("SHA1");

	    md.process(new byte[] { 0, 0, 0, 0 }, 0, 4, se, 0);
	    
	    md.update(pd, 0, pd.length);
	    ArrayUtil2
		    .copy(CryptoUtils3.getDigestValue(md), 0, se, 0,
			    20);
	    // Resets the digest so the second block starts from a fresh state.
	    md.reset();

	    md.process(new byte[] { 0, 0, 0, 1 }, 0, 4, se, 20);
	    md.update(pd, 0, pd.length);
	    ArrayUtil2.copy(CryptoUtils3.getDigestValue(md), 0, se, 20, 12);


	    secretInput = engine.createDecryptor(se, new byte[16]).transform(secretInput, 0,
		    secretInput.length);
	}
	catch (Exception e)
	{
	    msg = "Cannot open certificate store: could not decrypt data ("
		    + PgpException.messageOf(e) + ").";
	    throw new PgpException(271, msg);
	}

	return secretInput;
    }

    /**
     * Despite the name, builds a private-key info: a version-0 PKCS#1 RSA private key sequence is
     * encoded into the privateKey field under the RSA algorithm OID. padIfHighBit reads the first
     * byte of every field, so all fields of k must be non-null and non-empty, and a key without
     * CRT values cannot be used here.
     */
    private static RSAKeyEncoder buildRsaPublicKeyInfo(RsaKey3 k)
    {
	RsaKeySequence pk = new RsaKeySequence();
	pk.version.value = 0;
	pk.modulus.content = padIfHighBit(k.modulus);
	pk.publicExponent.content = padIfHighBit(k.publicExponent);
	pk.privateExponent.content = padIfHighBit(k.privateExponent);
	pk.prime1.content = padIfHighBit(k.primeP);
	pk.prime2.content = padIfHighBit(k.primeQ);
	pk.exponent1.content = padIfHighBit(k.exponentP);
	pk.exponent2.content = padIfHighBit(k.exponentQ);
	pk.coefficient.content = padIfHighBit(k.coefficient);
	// No extra primes are recorded, so the sequence has the two-prime form.
	pk.otherPrimeInfos.present = false;

	RSAKeyEncoder pki = new RSAKeyEncoder();
	pki.version.value = 0;
	pki.algorithm.algorithmOid.oid = "1.2.840.113549.1.1.1";
	pki.privateKey.value = pk.encode();
	pki.parameters.present = true;

	return pki;
    }

    /**
     * Builds the DSA form of the same private-key info: p, q and g go into the algorithm
     * parameters, and x goes into the privateKey field as an integer. y is not stored.
     */
    private static RSAKeyEncoder buildDsaPublicKeyInfo(DsaKey3 k)
    {
	DsaParamsSequence dp = new DsaParamsSequence();
	dp.g.content = padIfHighBit(k.g);
	dp.p.content = padIfHighBit(k.p);
	dp.q.content = padIfHighBit(k.q);


	DefaultWriter dx = new DefaultWriter();
	dx.content = padIfHighBit(k.privateValue);

	RSAKeyEncoder pki = new RSAKeyEncoder();
	pki.version.value = 0;
	pki.algorithm.algorithmOid.oid = "1.2.840.10040.4.1";
	pki.algorithm.parameters = dp;
	pki.privateKey.value = dx.encode();
	pki.parameters.present = true;

	return pki;
    }

    // builds a PKCS#12 file holding a newly generated key and its certificate
    public static byte[] createPkcs12(String subject, int serialNumber, String password,
	    int startDays, int validDays, CertificateRecord issuer, KeyCertificate2 issuerKey,
	    Vector extensions, int keySize, String hashAlgorithm) throws Exception
    {
	// The key algorithm follows the issuer: a DSA issuer certificate or DSA issuer key makes the
	// new key DSA, and anything else makes it RSA.
	String keyOid = "1.2.840.113549.1.1.1";
	String signatureOid = getSignatureOid(hashAlgorithm);
	if (issuer != null && issuer.getKeyAlgorithm().equals("DSA"))
	{
	    keyOid = "1.2.840.10040.4.1";
	    signatureOid = "1.2.840.10040.4.3";
	}
	else if (issuerKey != null && issuerKey.getKeyAlgorithm().equals("DSA"))
	{
	    keyOid = "1.2.840.10040.4.1";
	    signatureOid = "1.2.840.10040.4.3";
	}

	Object keyHolder = null;
	RSAKeyEncoder keyInfo = null;
	// Generates a fresh key of keySize bits and builds its private-key info. The holder is kept so
	// that createCertificate can sign with it when there is no issuer.
	if (keyOid.equals("1.2.840.113549.1.1.1"))
	{
	    CursorBase generator = CryptoUtils3.getAsymmetric("RSA");
	    CryptoUtils3.setPrimeBits(generator, keySize);
	    RsaKey3 rsa = (RsaKey3) CryptoUtils3.getKeyParams(generator, true);
	    keyInfo = buildRsaPublicKeyInfo(rsa);
	    keyHolder = rsa;
	}
	else if (keyOid.equals("1.2.840.10040.4.1"))
	{
	    CursorBase generator = CryptoUtils3.getAsymmetric("DSA");
	    CryptoUtils3.setPrimeBits(generator, keySize);
	    DsaKey3 dsa = (DsaKey3) CryptoUtils3.getKeyParams(generator, true);
	    keyInfo = buildDsaPublicKeyInfo(dsa);
	    keyHolder = dsa;
	}

	// Key bag encryption uses an 8-byte random salt, 2000 iterations, and the OID that
	// pkcs12Encrypt maps to a 192-bit triple-DES key.
	Pkcs12PbeParams pbeParams = new Pkcs12PbeParams();
	byte[] salt = CryptoUtils3.randomBytes(8);
	CryptoUtils3.fillRandom(salt);
	pbeParams.salt.value = salt;
	pbeParams.iterations.value = 2000;

	ShroudedKeyInfo shroudedKey = new ShroudedKeyInfo();
	shroudedKey.encryptionAlgorithm.algorithmOid.oid = "1.2.840.113549.1.12.1.3";
	shroudedKey.encryptionAlgorithm.parameters = pbeParams;
	shroudedKey.encryptedData.value = pkcs12Encrypt(keyInfo.encode(), "1.2.840.113549.1.12.1.3",
		pbeParams.salt.value, pbeParams.iterations.value, password);

	// The same fixed local key id goes on the key bag and on the certificate bag, so a reader can
	// pair the key with its certificate; chain certificates get none.
	BagAttribute localKeyId = new BagAttribute();
	localKeyId.attrType.oid = "1.2.840.113549.1.9.21";
	OctetStringField keyId = new OctetStringField();
	keyId.value = ByteUtils.intToBytes(16777216);
	localKeyId.attrValues.add(keyId);

	BagAttribute friendlyName = new BagAttribute();
	friendlyName.attrType.oid = "1.2.840.113549.1.9.20";
	// The friendly name is 18 random digits, each from 0 to 8 because nextInt(9) excludes 9,
	// stored as a BMPString (tag 30) in UTF-16BE.
	String name = "";
	Random random = new Random();
	for (int i = 0; i < 18; i++)
	    name = name + random.nextInt(9);

	Asn1Object2 nameValue = new Asn1Object2();
	nameValue.setTag(30);
	nameValue.content = ByteUtils.encodeString(name, "UTF-16BE");
	friendlyName.attrValues.add(nameValue);

	SafeContentsItem keyBag = new SafeContentsItem();
	keyBag.bagId.oid = "1.2.840.113549.1.12.10.1.2";
	keyBag.bagValue.next = shroudedKey;
	keyBag.bagAttributes.add(localKeyId);
	keyBag.bagAttributes.add(friendlyName);

	SafeContents keyContents = new SafeContents();
	keyContents.add(keyBag);

	// The key contents are encoded here, before the salt array is refilled below. pbeParams and
	// its salt array are shared with the certificate encryption, so encoding later would record
	// the new salt for the key bag.
	OctetStringField keyData = new OctetStringField();
	keyData.value = keyContents.encode();

	Pkcs7ContentInfo keyContentInfo = new Pkcs7ContentInfo();
	keyContentInfo.contentType.oid = "1.2.840.113549.1.7.1";
	keyContentInfo.content.next = keyData;

	// The certificate is signed by the issuer when one is given, otherwise by the new key itself.
	CertificateData cert = createCertificate(keyHolder, subject, serialNumber, startDays,
		validDays, issuer, extensions, hashAlgorithm);
	OctetStringField certValue = new OctetStringField();
	certValue.value = cert.encode();

	SafeContents certContents = new SafeContents();
	addCertBag(certContents, localKeyId, certValue);

	// Each certificate in the issuer's chain goes into its own bag, without a local key id, in the
	// same contents, which are encrypted as a whole below.
	if (issuer != null)
	{
	    CertificateRecord[] chain = issuer.getChain();
	    for (int i = 0; i < chain.length; i++)
	    {
		OctetStringField chainValue = new OctetStringField();
		chainValue.value = chain[i].getEncoded();
		addCertBag(certContents, null, chainValue);
	    }
	}

	// Refills the shared salt array for the certificate contents; these parameters, with the same
	// iteration count, go into the encrypted-data header.
	CryptoUtils3.fillRandom(salt);
	pbeParams.salt.value = salt;

	EncryptedDataStructure encryptedData = new EncryptedDataStructure();
	encryptedData.version.value = 0;
	encryptedData.encryptedContentInfo.contentType.oid = "1.2.840.113549.1.7.1";
	// This OID maps to the 40-bit RC2 case in pkcs12Encrypt, so createPkcs12 fails in
	// FIPS-compliant mode.
	encryptedData.encryptedContentInfo.contentEncryptionAlgorithm.algorithmOid.oid = "1.2.840.113549.1.12.1.6";
	encryptedData.encryptedContentInfo.contentEncryptionAlgorithm.parameters = pbeParams;
	encryptedData.encryptedContentInfo.encryptedContent.value = pkcs12Encrypt(certContents.encode(),
		"1.2.840.113549.1.12.1.6", pbeParams.salt.value, pbeParams.iterations.value, password);

	Pkcs7ContentInfo certContentInfo = new Pkcs7ContentInfo();
	certContentInfo.contentType.oid = "1.2.840.113549.1.7.6";
	certContentInfo.content.next = encryptedData;

	// The authenticated safe holds the plain key-bag content and the encrypted certificate
	// content, in that order.
	AuthenticatedSafe authSafe = new AuthenticatedSafe();
	authSafe.add(keyContentInfo);
	authSafe.add(certContentInfo);

	// The MAC uses SHA-1 and a 20-byte random salt. The iteration count is omitted, which readers
	// take as 1, the same single iteration computeMac uses to derive its key.
	MacDataStructure macData = new MacDataStructure();
	macData.digestInfo.digestAlgorithm.algorithmOid.oid = "1.3.14.3.2.26";
	macData.digestInfo.digestAlgorithm.parameters.setPresent(false);
	byte[] macSalt = new byte[20];
	CryptoUtils3.fillRandom(macSalt);
	macData.macSalt.value = macSalt;
	macData.digestInfo.digest.value = computeMac(authSafe.encode(), macSalt, password);
	macData.iterations.setPresent(false);

	// Version 3 PFX. authSafe is encoded a second time here, which reproduces the bytes the MAC
	// covers as long as nothing in it changed in between.
	PfxStructure pfx = new PfxStructure();
	pfx.version.value = 3;
	pfx.authSafe.contentType.oid = "1.2.840.113549.1.7.1";
	pfx.authSafe.content.next = new OctetStringField(authSafe.encode());
	pfx.macData = macData;
	return pfx.encode();
    }

    public static CertificateData createCertificate(Object key, String subject, int serialNumber,
	    int startDays, int validDays, CertificateRecord issuer, Vector extensions, String hashAlgorithm)
	    throws CryptoException2
    {
	// The key algorithm follows the holder class. DsaKey3 means DSA. A CryptoParams with
	// iterations 3 or 4 means one of the two EdDSA OIDs, which also serve as signature OIDs, and
	// any other CryptoParams means ECDSA. Everything else is treated as RSA, with the signature
	// OID taken from hashAlgorithm.
	String keyOid = "1.2.840.113549.1.1.1";
	String signatureOid = getSignatureOid(hashAlgorithm);
	if (key instanceof DsaKey3)
	{
	    keyOid = "1.2.840.10040.4.1";
	    signatureOid = "1.2.840.10040.4.3";
	}
	else if (key instanceof CryptoParams)
	{
	    if (((CryptoParams) key).iterations == 3)
	    {
		keyOid = "1.3.101.112";
		signatureOid = "1.3.101.112";
	    }
	    else if (((CryptoParams) key).iterations == 4)
	    {
		keyOid = "1.3.101.113";
		signatureOid = "1.3.101.113";
	    }
	    else
	    {
		keyOid = "1.2.840.10045.2.1";
		signatureOid = "1.2.840.10045.4.3.2";
	    }
	}

	// Version value 2 marks a version-3 certificate, which the extensions field needs.
	AsnIntegerValue version = new AsnIntegerValue();
	version.value = 2;

	CertificateData cert = new CertificateData();
	cert.tbsCertificate.version.next = version;
	// The int's bytes are read as unsigned and re-encoded, so a serial whose top bit is set gains
	// a leading zero byte instead of turning negative.
	cert.tbsCertificate.serialNumber.content = new BigInteger(1, ByteUtils.intToBytes(serialNumber)).toByteArray();

	// A self-signed certificate uses the subject as issuer; otherwise the issuer's alias text is
	// parsed as the issuer DN.
	if (issuer == null)
	    cert.tbsCertificate.issuer = parseDn(subject);
	else
	    cert.tbsCertificate.issuer = parseDn(issuer.getCertAlias());

	// notBefore is today shifted by startDays, and notAfter is validDays after that. For example,
	// startDays -1 and validDays 365 give yesterday to 364 days from today. Both use the current
	// local time of day, which formatAsn1Time then renders in GMT.
	Calendar calendar = Calendar.getInstance();
	calendar.add(Calendar.DATE, startDays);
	Date notBefore = calendar.getTime();
	calendar.add(Calendar.DATE, validDays);
	Date notAfter = calendar.getTime();
	cert.tbsCertificate.validity.notBefore.value = formatAsn1Time(notBefore);
	cert.tbsCertificate.validity.notAfter.value = formatAsn1Time(notAfter);
	cert.tbsCertificate.subject = parseDn(subject);

	byte[] encoded = null;
	if (keyOid.equals("1.2.840.113549.1.1.1"))
	{
	    // normalizeRsaKey pads the caller's holder in place before its fields are used.
	    RsaKey3 rsa = (RsaKey3) key;
	    normalizeRsaKey(rsa);
	    key = rsa;
	    RsaPublicKeySequence publicKey = new RsaPublicKeySequence();
	    publicKey.publicExponent.content = rsa.publicExponent;
	    publicKey.modulus.content = rsa.modulus;
	    encoded = publicKey.encode();
	    // A bit string's content starts with the count of its unused bits; the extra leading zero
	    // byte says there are none.
	    byte[] bits = new byte[encoded.length + 1];
	    System.arraycopy(encoded, 0, bits, 1, encoded.length);
	    cert.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithmOid.oid = "1.2.840.113549.1.1.1";
	    cert.tbsCertificate.subjectPublicKeyInfo.dsa.content = bits;
	    cert.tbsCertificate.subjectPublicKeyInfo.keyImpl = publicKey;
	    cert.tbsCertificate.signatureAlgorithm.algorithmOid.oid = signatureOid;
	}
	else if (keyOid.equals("1.2.840.10040.4.1"))
	{
	    DsaKey3 dsa = (DsaKey3) key;
	    // normalizeDsaKey also rewrites the caller's holder in place.
	    normalizeDsaKey(dsa);
	    key = dsa;
	    DsaParamsSequence dp = new DsaParamsSequence();
	    dp.g.content = dsa.g;
	    dp.p.content = dsa.p;
	    dp.q.content = dsa.q;
	    DefaultWriter publicKey = new DefaultWriter();
	    publicKey.content = dsa.publicValue;
	    encoded = publicKey.encode();
	    byte[] bits = new byte[encoded.length + 1];
	    System.arraycopy(encoded, 0, bits, 1, encoded.length);
	    cert.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithmOid.oid = "1.2.840.10040.4.1";
	    cert.tbsCertificate.subjectPublicKeyInfo.dsa.content = bits;
	    cert.tbsCertificate.subjectPublicKeyInfo.keyImpl = publicKey;
	    cert.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters = dp;
	    cert.tbsCertificate.signatureAlgorithm.algorithmOid.oid = signatureOid;
	}
	else if (keyOid.equals("1.2.840.10045.2.1"))
	{
	    CryptoParams ec = (CryptoParams) key;
	    // ECDSA needs the public point: iv and tag hold X and Y as toEcKeyHolder fills them.
	    // iterations holds the curve id, which also picks the signature OID through
	    // ecdsaSignatureOidFor.
	    if (ec.iv == null || ec.tag == null)
		throw new PgpException("No EC public key.");

	    byte[] point = EcKeyBase.encodePoint(ec.iv, ec.tag, ec.iterations);
	    EcPublicKeyLoader publicKey = new EcPublicKeyLoader(point);
	    byte[] bits = new byte[point.length + 1];
	    System.arraycopy(point, 0, bits, 1, point.length);
	    cert.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithmOid.oid = "1.2.840.10045.2.1";
	    cert.tbsCertificate.subjectPublicKeyInfo.dsa.content = bits;
	    cert.tbsCertificate.subjectPublicKeyInfo.keyImpl = publicKey;
	    ObjectIdentifierType curve = new ObjectIdentifierType();
	    curve.oid = EcEngine.curveOidFor(ec.iterations);
	    signatureOid = ecdsaSignatureOidFor(ec.iterations);
	    cert.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters = curve;
	    cert.tbsCertificate.signatureAlgorithm.algorithmOid.oid = signatureOid;
	}
	else if (keyOid.equals("1.3.101.112") || keyOid.equals("1.3.101.113"))
	{
	    CryptoParams ed = (CryptoParams) key;
	    // Both the public key (key) and the private bytes (data) must be present for the EdDSA
	    // branch.
	    if (ed.key == null || ed.data == null)
		throw new PgpException("No EdDSA public key.");

	    EcPublicKeyLoader publicKey = new EcPublicKeyLoader(ed.key);
	    byte[] bits = new byte[ed.key.length + 1];
	    System.arraycopy(ed.key, 0, bits, 1, ed.key.length);
	    cert.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithmOid.oid = keyOid.equals("1.3.101.112") ? "1.3.101.112" : "1.3.101.113";
	    cert.tbsCertificate.subjectPublicKeyInfo.dsa.content = bits;
	    cert.tbsCertificate.subjectPublicKeyInfo.keyImpl = publicKey;
	    ObjectIdentifierType curve = new ObjectIdentifierType();
	    curve.oid = EcEngine.curveOidFor(ed.iterations);
	    cert.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters = curve;
	    cert.tbsCertificate.signatureAlgorithm.algorithmOid.oid = signatureOid;
	}

	// Each extension becomes a CompositeBlock carrying its OID and value. The critical flag is
	// written as a boolean with content FF only when it is set and is omitted otherwise, since DER
	// leaves out a default false.
	if (extensions != null && extensions.size() > 0)
	{
	    cert.tbsCertificate.extensions.present = true;
	    ExtensionListType ext = new ExtensionListType();
	    for (int i = 0; i < extensions.size(); i++)
	    {
		CertExtension info = (CertExtension) extensions.get(i);
		String oid = info.getOid();
		CompositeBlock cv = new CompositeBlock();
		cv.algorithm.oid = oid;
		cv.content.value = info.getValue();
		if (info.isCritical())
		{
		    cv.parameters.present = true;
		    cv.parameters.content = new byte[] { -1 };
		}
		else
		    cv.parameters.present = false;

		ext.addChild(cv);
	    }
	    cert.tbsCertificate.extensions.content = ext.encode();
	}

	// With an issuer, the issuer's key signs the to-be-signed encoding. RSA uses the hash for
	// signatureOid. DSA always uses SHA1, and its r||s result is split in half and re-encoded as a
	// sequence of two integers. EC (3) and EdDSA (4) issuers are refused.
	if (issuer != null)
	{
	    if (issuer.getKeyType() == 1)
	    {
		cert.signatureAlgorithm.algorithmOid.oid = signatureOid;
		encoded = CryptoUtils3.sign((RsaKey3) toRsaKeyHolder(issuer), cert.tbsCertificate.encode(), rsaHashFor(signatureOid));
	    }
	    else if (issuer.getKeyType() == 2)
	    {
		cert.signatureAlgorithm.algorithmOid.oid = signatureOid;
		byte[] rs = CryptoUtils3.sign((DsaKey3) toDsaKeyHolder(issuer), cert.tbsCertificate.encode(), "SHA1");
		DsaSignatureValue sig = new DsaSignatureValue();
		sig.r.content = ByteUtils.copyRange(rs, 0, rs.length / 2);
		sig.s.content = ByteUtils.copyRange(rs, rs.length / 2, rs.length / 2);
		encoded = sig.encode();
	    }
	    else
	    {
		if (issuer.getKeyType() == 3)
		    throw new PgpException("Issue EC certificate is not supported.");
		if (issuer.getKeyType() == 4)
		    throw new PgpException("Issue EdDSA certificate is not supported.");
	    }
	}
	else if (keyOid.equals("1.2.840.113549.1.1.1"))
	{
	    // The self-signed cases sign with the new key in the same way for each algorithm; ECDSA
	    // splits r||s like DSA, and EdDSA passes no hash name.
	    cert.signatureAlgorithm.algorithmOid.oid = signatureOid;
	    encoded = CryptoUtils3.sign((RsaKey3) key, cert.tbsCertificate.encode(), rsaHashFor(signatureOid));
	}
	else if (keyOid.equals("1.2.840.10040.4.1"))
	{
	    cert.signatureAlgorithm.algorithmOid.oid = signatureOid;
	    byte[] rs = CryptoUtils3.sign((DsaKey3) key, cert.tbsCertificate.encode(), "SHA1");
	    DsaSignatureValue sig = new DsaSignatureValue();
	    sig.r.content = ByteUtils.copyRange(rs, 0, rs.length / 2);
	    sig.s.content = ByteUtils.copyRange(rs, rs.length / 2, rs.length / 2);
	    encoded = sig.encode();
	}
	else if (keyOid.equals("1.2.840.10045.2.1"))
	{
	    cert.signatureAlgorithm.algorithmOid.oid = signatureOid;
	    byte[] rs = CryptoUtils3.sign((CryptoParams) key, cert.tbsCertificate.encode(), ecdsaHashFor(signatureOid));
	    DsaSignatureValue sig = new DsaSignatureValue();
	    sig.r.content = ByteUtils.copyRange(rs, 0, rs.length / 2);
	    sig.s.content = ByteUtils.copyRange(rs, rs.length / 2, rs.length / 2);
	    encoded = sig.encode();
	}
	else if (keyOid.equals("1.3.101.112") || keyOid.equals("1.3.101.113"))
	{
	    cert.signatureAlgorithm.algorithmOid.oid = signatureOid;
	    cert.signatureAlgorithm.parameters.setPresent(false);
	    encoded = CryptoUtils3.sign((CryptoParams) key, cert.tbsCertificate.encode(), null);
	}

	// bit string with no unused bits
	byte[] signatureBits = new byte[encoded.length + 1];
	System.arraycopy(encoded, 0, signatureBits, 1, encoded.length);
	cert.signature.content = signatureBits;
	return cert;
    }

    /**
     * Checks cert's signature against the public key of an issuer record, by key type: 1 is RSA
     * with the hash from the signature OID, 2 DSA with SHA1, 3 ECDSA and 4 EdDSA. Any other type
     * returns false.
     */
    public static boolean verifyCertificate(CertificateData cert, CertificateRecord issuer) throws CryptoException2
    {
	if (issuer.getKeyType() == 1)
	    return CryptoUtils3.verify((RsaKey3) toRsaKeyHolder(issuer), cert.signature.content,
		    cert.tbsCertificate.encode(), rsaHashFor(cert.signatureAlgorithm.algorithmOid.oid));

	if (issuer.getKeyType() == 2)
	{
	    DsaKey3 dsa = (DsaKey3) toDsaKeyHolder(issuer);
	    DsaSignatureValue sig = new DsaSignatureValue();
	    // Decoding starts at offset 1 to skip the bit string's unused-bits byte. r and s are then
	    // joined back into the r||s form that createCertificate split.
	    sig.decodeFrom(cert.signature.content, 1);
	    byte[] rs = new byte[sig.r.content.length + sig.s.content.length];
	    System.arraycopy(sig.r.content, 0, rs, 0, sig.r.content.length);
	    System.arraycopy(sig.s.content, 0, rs, sig.r.content.length, sig.s.content.length);
	    return CryptoUtils3.verify(dsa, rs, cert.tbsCertificate.encode(), "SHA1");
	}

	// For EC and EdDSA, the unused-bits byte is stripped by copying everything after it.
	if (issuer.getKeyType() == 3)
	    return CryptoUtils3.verify((CryptoParams) toEcKeyHolder(issuer),
		    new ByteArrayBuilder(cert.signature.content, 1, cert.signature.content.length - 1).toByteArray(),
		    cert.tbsCertificate.encode(), ecdsaHashFor(cert.signatureAlgorithm.algorithmOid.oid));

	if (issuer.getKeyType() == 4)
	    return CryptoUtils3.verify((CryptoParams) toEdKeyHolder(issuer),
		    new ByteArrayBuilder(cert.signature.content, 1, cert.signature.content.length - 1).toByteArray(),
		    cert.tbsCertificate.encode(), null);

	return false;
    }

    /**
     * Verifies the signature of cert with the public key of issuer, as the CertificateRecord form
     * does.
     */
    public static boolean verifyCertificate(CertificateData cert, KeyCertificate issuer) throws CryptoException2
    {
	// Delegates with only the issuer's key type and public key.
	return verifyCertificate(cert, issuer.getKeyType(), issuer.getPublicKey());
    }

    /**
     * Verifies the signature of cert with the public key of issuer. A check that cannot be made
     * is reported as a QueryException.
     */
    public static boolean verifyCertificate(CertificateData cert, KeyCertificate2 issuer)
    {
	try
	{
	    // The checked CryptoException2 is rethrown as an unchecked QueryException.
	    return verifyCertificate(cert, issuer.getKeyType(), issuer.getPublicKey());
	}
	catch (CryptoException2 e)
	{
	    throw new QueryException(e.getMessage());
	}
    }

    /**
     * Same checks as the CertificateRecord form, but built from a bare PublicKey: null is passed
     * for the private key, so the holders carry only the public part.
     */
    private static boolean verifyCertificate(CertificateData cert, int keyType, PublicKey pub) throws CryptoException2
    {
	if (keyType == 1)
	    return CryptoUtils3.verify((RsaKey3) toRsaKeyHolder(null, (RSAPublicKey) pub), cert.signature.content,
		    cert.tbsCertificate.encode(), rsaHashFor(cert.signatureAlgorithm.algorithmOid.oid));

	if (keyType == 2)
	{
	    DsaKey3 dsa = (DsaKey3) toDsaKeyHolder(null, (DSAPublicKey) pub);
	    DsaSignatureValue sig = new DsaSignatureValue();
	    sig.decodeFrom(cert.signature.content, 1);
	    byte[] rs = new byte[sig.r.content.length + sig.s.content.length];
	    System.arraycopy(sig.r.content, 0, rs, 0, sig.r.content.length);
	    System.arraycopy(sig.s.content, 0, rs, sig.r.content.length, sig.s.content.length);
	    return CryptoUtils3.verify(dsa, rs, cert.tbsCertificate.encode(), "SHA1");
	}

	if (keyType == 3)
	    return CryptoUtils3.verify((CryptoParams) toEcKeyHolder(null, (ECPublicKey) pub),
		    new ByteArrayBuilder(cert.signature.content, 1, cert.signature.content.length - 1).toByteArray(),
		    cert.tbsCertificate.encode(), ecdsaHashFor(cert.signatureAlgorithm.algorithmOid.oid));

	if (keyType == 4)
	{
	    // The certificate objects hold their EdDSA public keys in either of the two key classes.
	    Object edKey = (pub instanceof EdDsaPublicKey6) ? CryptoUtils.toEdKeyStruct(null, (EdDsaPublicKey6) pub)
		    : toEdKeyHolder(null, (EdDsaPublicKey3) pub);
	    return CryptoUtils3.verify((CryptoParams) edKey,
		    new ByteArrayBuilder(cert.signature.content, 1, cert.signature.content.length - 1).toByteArray(),
		    cert.tbsCertificate.encode(), null);
	}

	return false;
    }

    /**
     * Maps an RSA signature OID to the hash name CryptoUtils3 expects. Both the PKCS#1 and the OIW
     * SHA1-RSA OIDs mean SHA1, and unknown OIDs throw.
     */
    private static String rsaHashFor(String signatureOid) throws CryptoException2
    {
	if (signatureOid.equals("1.2.840.113549.1.1.2"))
	    return "MD2";
	if (signatureOid.equals("1.2.840.113549.1.1.4"))
	    return "MD5";
	if (signatureOid.equals("1.2.840.113549.1.1.5") || signatureOid.equals("1.3.14.3.2.29"))
	    return "SHA1";
	if (signatureOid.equals("1.2.840.113549.1.1.11"))
	    return "SHA256";
	if (signatureOid.equals("1.2.840.113549.1.1.12"))
	    return "SHA384";
	if (signatureOid.equals("1.2.840.113549.1.1.13"))
	    return "SHA512";
	if (signatureOid.equals("1.2.840.113549.1.1.14"))
	    return "SHA224";

	throw new CryptoException2("Unsupported hash.");
    }

    /**
     * Maps an ECDSA signature OID to its hash name; unknown OIDs throw.
     */
    private static String ecdsaHashFor(String signatureOid) throws CryptoException2
    {
	if (signatureOid.equals("1.2.840.10045.4.1"))
	    return "SHA1";
	if (signatureOid.equals("1.2.840.10045.4.3.2"))
	    return "SHA256";
	if (signatureOid.equals("1.2.840.10045.4.3.3"))
	    return "SHA384";
	if (signatureOid.equals("1.2.840.10045.4.3.4"))
	    return "SHA512";
	if (signatureOid.equals("1.2.840.10045.4.3.1"))
	    return "SHA224";

	throw new CryptoException2("Unsupported hash.");
    }

    /**
     * Curve ids 0, 1 and 2 pick the ECDSA signature OIDs that ecdsaHashFor maps to SHA256, SHA384
     * and SHA512; any other id throws.
     */
    private static String ecdsaSignatureOidFor(int curve) throws CryptoException2
    {
	if (curve == 0)
	    return "1.2.840.10045.4.3.2";
	if (curve == 1)
	    return "1.2.840.10045.4.3.3";
	if (curve == 2)
	    return "1.2.840.10045.4.3.4";

	throw new CryptoException2("Unsupported curve.");
    }

    /**
     * Maps a hash name to an RSA signature OID by substring match on the upper-cased name, and the
     * first match wins, so sha256WithRSA gives the SHA256 OID. Null or empty means SHA1. An
     * unrecognized name is returned unchanged, which lets a caller pass an OID directly.
     */
    public static String getSignatureOid(String hashName)
    {
	if (hashName == null || hashName.length() <= 0)
	    return "1.2.840.113549.1.1.5";

	String upper = hashName.toUpperCase();
	if (upper.indexOf("MD2") >= 0)
	    return "1.2.840.113549.1.1.2";
	if (upper.indexOf("MD5") >= 0)
	    return "1.2.840.113549.1.1.4";
	if (upper.indexOf("SHA1") >= 0 || upper.indexOf("SHA-1") >= 0)
	    return "1.2.840.113549.1.1.5";
	if (upper.indexOf("SHA256") >= 0 || upper.indexOf("SHA-256") >= 0)
	    return "1.2.840.113549.1.1.11";
	if (upper.indexOf("SHA384") >= 0 || upper.indexOf("SHA-384") >= 0)
	    return "1.2.840.113549.1.1.12";
	if (upper.indexOf("SHA512") >= 0 || upper.indexOf("SHA-512") >= 0)
	    return "1.2.840.113549.1.1.13";
	if (upper.indexOf("SHA224") >= 0 || upper.indexOf("SHA-224") >= 0)
	    return "1.2.840.113549.1.1.14";

	return hashName;
    }

    // password-based encryption with the PKCS#12 key derivation
    private static byte[] pkcs12Encrypt(byte[] data, String algorithmOid, byte[] salt, int iterations, String password)
    {
	// Key length in bits for each PKCS#12 PBE OID, with 40 bits when the OID is not listed.
	// Suffixes .1 and .2 select RC4, .3 and .4 triple DES, and .5 and .6 RC2. Any other OID
	// returns an empty array after derivation.
	int keyBits = 40;
	if (algorithmOid.equals("1.2.840.113549.1.12.1.1"))
	    keyBits = 128;
	else if (algorithmOid.equals("1.2.840.113549.1.12.1.2"))
	    keyBits = 40;
	else if (algorithmOid.equals("1.2.840.113549.1.12.1.3"))
	    keyBits = 192;
	else if (algorithmOid.equals("1.2.840.113549.1.12.1.4"))
	    keyBits = 128;
	else if (algorithmOid.equals("1.2.840.113549.1.12.1.5"))
	    keyBits = 128;
	else if (algorithmOid.equals("1.2.840.113549.1.12.1.6"))
	    keyBits = 40;

	// Key and IV come from the same salted SHA-1 derivation with two different patterns. The IV is
	// 8 bytes for every cipher, and the RC4 call takes no IV.
	KeyDeriver2 generator = new KeyDeriver2();
	generator.setSalt(salt);
	generator.setAlgorithm("SHA1");
	generator.setPassword(password);

	try
	{
	    byte[] key = generator.deriveKeyPattern1(iterations, keyBits / 8);
	    byte[] iv = generator.deriveKeyPattern2(iterations, 8);

	    if (algorithmOid.equals("1.2.840.113549.1.12.1.1") || algorithmOid.equals("1.2.840.113549.1.12.1.2"))
	    {
		// RC4 and RC2 are refused in FIPS-compliant mode, leaving only triple DES.
		if (SecurityConfig.useFipsCompliant)
		    throw new PgpException(271, "Cannot open certificate store: RC4 is not supported in FIPS compliance mode.");

		return Rc4Cipher2.encrypt(data, key);
	    }

	    if (algorithmOid.equals("1.2.840.113549.1.12.1.3") || algorithmOid.equals("1.2.840.113549.1.12.1.4"))
		return DesEncryption.encrypt3Des(data, key, iv);

	    if (algorithmOid.equals("1.2.840.113549.1.12.1.5") || algorithmOid.equals("1.2.840.113549.1.12.1.6"))
	    {
		if (SecurityConfig.useFipsCompliant)
		    throw new PgpException(271, "Cannot open certificate store: RC2 is not supported in FIPS compliance mode.");

		return Rc2Cipher2.encrypt(data, key, iv, keyBits);
	    }

	    return SecurityConfig.EMPTY_BYTES;
	}
	catch (Exception e)
	{
	    // Any failure, including the FIPS refusals above, is reported with the same wrong-password
	    // message.
	    throw new PgpException(271, "Cannot open certificate store: The specified password is not correct.");
	}
    }

    // prepends a zero byte so that the value stays a positive ASN.1 integer
    private static byte[] padIfHighBit(byte[] data)
    {
	// data must be non-empty. For example, {0x80, 0x01} becomes {0x00, 0x80, 0x01}, while {0x7F}
	// is returned as the same array.
	if ((data[0] & 0xff) >= 128)
	{
	    byte[] res = new byte[data.length + 1];
	    System.arraycopy(data, 0, res, 1, data.length);
	    return res;
	}

	return data;
    }

    /**
     * Wraps a DER certificate in a certBag of the X.509 type and then in a safe bag, adding the
     * local key id attribute only when one is given.
     */
    private static void addCertBag(SafeContents contents, BagAttribute localKeyId, OctetStringField cert)
    {
	CertBagStructure certBag = new CertBagStructure();
	certBag.certId.oid = "1.2.840.113549.1.9.22.1";
	certBag.certValue.next = cert;

	SafeContentsItem bag = new SafeContentsItem();
	bag.bagId.oid = "1.2.840.113549.1.12.10.1.3";
	bag.bagValue.next = certBag;
	if (localKeyId != null)
	    bag.bagAttributes.add(localKeyId);

	contents.add(bag);
    }

    private static byte[] computeMac(byte[] data, byte[] salt, String password)
    {
	// Derives a 20-byte MAC key with one iteration and the third derivation pattern, then computes
	// HMAC-SHA1 over data. Any failure is reported as a wrong password, with error 222.
	KeyDeriver2 generator = new KeyDeriver2();
	generator.setSalt(salt);
	generator.setAlgorithm("SHA1");
	generator.setPassword(password);

	try
	{
	    byte[] macKey = generator.deriveKeyPattern3(1, 20);
	    ByteArrayHolder mac = CryptoUtils3.getSignatureHolder("HMACSHA1");
	    CryptoUtils3.setSeed(mac, macKey);
	    return mac.compute(data);
	}
	catch (Exception e)
	{
	    throw new PgpException(222, "The specified password is not correct.");
	}
    }

    // takes the next name, value, '=' or ',' from the front of a DN
    private static String nextDnToken(MutableString text)
    {
	MutableString token = new MutableString();
	// Trims surrounding whitespace first, so tokens never start with a blank. Returns null on
	// empty input or an unterminated quote.
	text.trim();

	if (text.length() == 0)
	    return null;

	// '=' and ',' come back as one-character tokens; names and values run until the next unescaped
	// '=' or ','.
	if (text.charAt(0) != '=' && text.charAt(0) != ',')
	{
	    if (text.charAt(0) == '"')
	    {
		// A quoted token runs to the next unescaped quote and keeps both quotes. A backslash skips
		// the following character, so an escaped quote does not end the token.
		for (int i = 1; i < text.length(); i++)
		{
		    if (text.charAt(i) == '\\')
			i++;
		    else if (text.charAt(i) == '"')
		    {
			token.assign(text);
			token.keepRange(0, i + 1);
			text.removeFirst(i + 1);
			return token.getText();
		    }
		}

		return null;
	    }

	    // An unquoted token takes everything before the next unescaped '=' or ','. For
	    // CN=Foo,O=Bar, successive calls yield CN, =, Foo, the comma, O, = and Bar.
	    for (int i = 0; i < text.length(); i++)
	    {
		if (text.charAt(i) == '\\')
		    i++;
		else if (text.charAt(i) == ',' || text.charAt(i) == '=')
		{
		    token.assign(text);
		    token.keepRange(0, i);
		    text.removeFirst(i);
		    return token.getText();
		}
	    }

	    // When no delimiter is left, the rest of the text is the token.
	    token.assign(text);
	    text.clear();
	    return token.getText();
	}

	token.assign(text);
	token.keepRange(0, 1);
	text.removeFirst(1);
	return token.getText();
    }

    /**
     * Builds a canonical form of a DN for comparison. Pairs are read with nextDnToken, S is
     * renamed ST, and the pairs are sorted by name and then by value and joined with commas and no
     * spaces. For example, O=Acme, CN=Bob, S=WA becomes CN=Bob,O=Acme,ST=WA. Any syntax the loop
     * does not expect, and any exception, return dn unchanged.
     */
    public static String normalizeDn(String dn)
    {
	String result = "";
	try
	{
	    Vector names = new Vector();
	    Vector values = new Vector();
	    MutableString text = new MutableString();
	    text.setText(dn);

	    while (text.length() > 0)
	    {
		String name = nextDnToken(text);
		if (!"=".equals(nextDnToken(text)))
		    return dn;

		String value = nextDnToken(text);
		names.add(name);
		values.add(value);

		String separator = nextDnToken(text);
		// A missing separator at the very end ends the loop normally; anything other than a comma
		// after a value means the DN is not in the expected form.
		if (separator == null && text.length() == 0)
		    break;

		if (!",".equals(separator))
		    return dn;
	    }

	    for (int i = 0; i < names.size(); i++)
	    {
		if ("S".equals(names.get(i)))
		    names.setElementAt("ST", i);
	    }

	    // sort by name, then by value
	    for (int i = 0; i < names.size(); i++)
	    {
		// Bubble sort from the end that compares names and then values as Java strings, so the
		// order is case-sensitive.
		for (int j = names.size() - 1; j > i; j--)
		{
		    String prevName = (String) names.get(j - 1);
		    String curName = (String) names.get(j);
		    String prevValue = (String) values.get(j - 1);
		    String curValue = (String) values.get(j);
		    if (prevName.compareTo(curName) > 0
			    || prevName.compareTo(curName) == 0 && prevValue.compareTo(curValue) > 0)
		    {
			names.setElementAt(curName, j - 1);
			values.setElementAt(curValue, j - 1);
			names.setElementAt(prevName, j);
			values.setElementAt(prevValue, j);
		    }
		}
	    }

	    for (int i = 0; i < names.size(); i++)
	    {
		if (result.length() > 0)
		    result = result + ",";

		result = result + names.get(i) + "=" + values.get(i);
	    }

	    return result;
	}
	catch (Exception e)
	{
	    result = dn;
	}

	return result;
    }

    /**
     * Parses DER or PEM certificate data with the platform X.509 CertificateFactory. Null or empty
     * data and parse errors both raise error 280.
     */
    public static X509Certificate decodeCertificate(byte[] data)
    {
	if (data != null && data.length != 0)
	{
	    InputStream stream = new ByteArrayInputStream(data);
	    try
	    {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(stream);
	    }
	    catch (Exception e)
	    {
		String msg = "The certificate could not be decoded: " + PgpException.messageOf(e);
		throw new PgpException(280, msg);
	    }
	    finally
	    {
		try
		{
		    if (stream != null)
			stream.close();
		}
		catch (IOException e)
		{
		}
	    }
	}

	throw new PgpException(280, "The certificate could not be decoded: certificate data is empty.");
    }

    /**
     * Display name for a signature OID from the short list below; otherwise getOidNameFor, which
     * returns the OID itself when it is unknown.
     */
    public static String getSignatureName(String oid)
    {
	if (oid.equals("1.3.14.3.2.29"))
	    return "sha1RSA";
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

	return getOidNameFor(oid);
    }

    /**
     * Display-name lookup whose checks run top to bottom, so an OID listed twice always gets its
     * first name (1.2.840.113549.1.1.4 returns RSA_MD5). Unknown OIDs come back unchanged.
     */
    public static String getOidNameFor(String oid)
    {
	if (oid.equals("1.2.840.113549"))
	    return "RSA";
	if (oid.equals("1.2.840.113549.1"))
	    return "PKCS";
	if (oid.equals("1.2.840.113549.2"))
	    return "RSA_HASH";
	if (oid.equals("1.2.840.113549.3"))
	    return "RSA_ENCRYPT";
	if (oid.equals("1.2.840.113549.1.1"))
	    return "PKCS_1";
	if (oid.equals("1.2.840.113549.1.2"))
	    return "PKCS_2";
	if (oid.equals("1.2.840.113549.1.3"))
	    return "PKCS_3";
	if (oid.equals("1.2.840.113549.1.4"))
	    return "PKCS_4";
	if (oid.equals("1.2.840.113549.1.5"))
	    return "PKCS_5";
	if (oid.equals("1.2.840.113549.1.6"))
	    return "PKCS_6";
	if (oid.equals("1.2.840.113549.1.7"))
	    return "PKCS_7";
	if (oid.equals("1.2.840.113549.1.8"))
	    return "PKCS_8";
	if (oid.equals("1.2.840.113549.1.9"))
	    return "PKCS_9";
	if (oid.equals("1.2.840.113549.1.10"))
	    return "PKCS_10";
	if (oid.equals("1.2.840.113549.1.12"))
	    return "PKCS_12";
	if (oid.equals("1.2.840.113549.1.1.2"))
	    return "RSA_MD2";
	if (oid.equals("1.2.840.113549.1.1.3"))
	    return "RSA_MD4";
	if (oid.equals("1.2.840.113549.1.1.4"))
	    return "RSA_MD5";
	if (oid.equals("1.2.840.113549.1.1.1"))
	    return "RSA_RSA";
	if (oid.equals("1.2.840.113549.1.1.2"))
	    return "RSA_MD2RSA";
	if (oid.equals("1.2.840.113549.1.1.3"))
	    return "RSA_MD4RSA";
	if (oid.equals("1.2.840.113549.1.1.4"))
	    return "RSA_MD5RSA";
	if (oid.equals("1.2.840.113549.1.1.5"))
	    return "RSA_SHA1RSA";
	if (oid.equals("1.2.840.113549.1.1.6"))
	    return "RSA_SETOAEP_RSA";
	if (oid.equals("1.2.840.113549.1.1.11"))
	    return "RSA_SHA256RSA";
	if (oid.equals("1.2.840.113549.1.1.12"))
	    return "RSA_SHA384RSA";
	if (oid.equals("1.2.840.113549.1.1.13"))
	    return "RSA_SHA512RSA";
	if (oid.equals("1.2.840.113549.1.1.14"))
	    return "RSA_SHA224RSA";
	if (oid.equals("1.2.840.113549.1.3.1"))
	    return "RSA_DH";
	if (oid.equals("1.2.840.113549.1.7.1"))
	    return "RSA_data";
	if (oid.equals("1.2.840.113549.1.7.2"))
	    return "RSA_signedData";
	if (oid.equals("1.2.840.113549.1.7.3"))
	    return "RSA_envelopedData";
	if (oid.equals("1.2.840.113549.1.7.4"))
	    return "RSA_signEnvData";
	if (oid.equals("1.2.840.113549.1.7.5"))
	    return "RSA_digestedData";
	if (oid.equals("1.2.840.113549.1.7.5"))
	    return "RSA_hashedData";
	if (oid.equals("1.2.840.113549.1.7.6"))
	    return "RSA_encryptedData";
	if (oid.equals("1.2.840.113549.1.9.1"))
	    return "RSA_emailAddr";
	if (oid.equals("1.2.840.113549.1.9.2"))
	    return "RSA_unstructName";
	if (oid.equals("1.2.840.113549.1.9.3"))
	    return "RSA_contentType";
	if (oid.equals("1.2.840.113549.1.9.4"))
	    return "RSA_messageDigest";
	if (oid.equals("1.2.840.113549.1.9.5"))
	    return "RSA_signingTime";
	if (oid.equals("1.2.840.113549.1.9.6"))
	    return "RSA_counterSign";
	if (oid.equals("1.2.840.113549.1.9.7"))
	    return "RSA_challengePwd";
	if (oid.equals("1.2.840.113549.1.9.8"))
	    return "RSA_unstructAddr";
	if (oid.equals("1.2.840.113549.1.9.9"))
	    return "RSA_extCertAttrs";
	if (oid.equals("1.2.840.113549.1.9.15"))
	    return "RSA_SMIMECapabilities";
	if (oid.equals("1.2.840.113549.1.9.15.1"))
	    return "RSA_preferSignedData";
	if (oid.equals("1.2.840.113549.3.2"))
	    return "RSA_RC2CBC";
	if (oid.equals("1.2.840.113549.3.4"))
	    return "RSA_RC4";
	if (oid.equals("1.2.840.113549.3.7"))
	    return "RSA_DES_EDE3_CBC";
	if (oid.equals("1.2.840.113549.3.9"))
	    return "RSA_RC5_CBCPad";
	if (oid.equals("1.2.840.10046"))
	    return "ANSI_x942";
	if (oid.equals("1.2.840.10046.2.1"))
	    return "ANSI_x942_DH";
	if (oid.equals("1.2.840.10040"))
	    return "X957";
	if (oid.equals("1.2.840.10040.4.1"))
	    return "X957_DSA";
	if (oid.equals("1.2.840.10040.4.3"))
	    return "DATA_STRUCTURE";
	if (oid.equals("2.16.840.1.101.3.4.3.2"))
	    return "dsa-with-sha256";
	if (oid.equals("2.5"))
	    return "DS";
	if (oid.equals("2.5.8"))
	    return "DSALG";
	if (oid.equals("2.5.8.1"))
	    return "DSALG_CRPT";
	if (oid.equals("2.5.8.2"))
	    return "DSALG_HASH";
	if (oid.equals("2.5.8.3"))
	    return "DSALG_SIGN";
	if (oid.equals("2.5.8.1.1"))
	    return "DSALG_RSA";
	if (oid.equals("1.3.14"))
	    return "OIW";
	if (oid.equals("1.3.14.3.2"))
	    return "OIWSEC";
	if (oid.equals("1.3.14.3.2.2"))
	    return "OIWSEC_md4RSA";
	if (oid.equals("1.3.14.3.2.3"))
	    return "OIWSEC_md5RSA";
	if (oid.equals("1.3.14.3.2.4"))
	    return "OIWSEC_md4RSA2";
	if (oid.equals("1.3.14.3.2.6"))
	    return "OIWSEC_desECB";
	if (oid.equals("1.3.14.3.2.7"))
	    return "OIWSEC_desCBC";
	if (oid.equals("1.3.14.3.2.8"))
	    return "OIWSEC_desOFB";
	if (oid.equals("1.3.14.3.2.9"))
	    return "OIWSEC_desCFB";
	if (oid.equals("1.3.14.3.2.10"))
	    return "OIWSEC_desMAC";
	if (oid.equals("1.3.14.3.2.11"))
	    return "OIWSEC_rsaSign";
	if (oid.equals("1.3.14.3.2.12"))
	    return "OIWSEC_dsa";
	if (oid.equals("1.3.14.3.2.13"))
	    return "OIWSEC_shaDSA";
	if (oid.equals("1.3.14.3.2.14"))
	    return "OIWSEC_mdc2RSA";
	if (oid.equals("1.3.14.3.2.15"))
	    return "OIWSEC_shaRSA";
	if (oid.equals("1.3.14.3.2.16"))
	    return "OIWSEC_dhCommMod";
	if (oid.equals("1.3.14.3.2.17"))
	    return "OIWSEC_desEDE";
	if (oid.equals("1.3.14.3.2.18"))
	    return "OIWSEC_sha";
	if (oid.equals("1.3.14.3.2.19"))
	    return "OIWSEC_mdc2";
	if (oid.equals("1.3.14.3.2.20"))
	    return "OIWSEC_dsaComm";
	if (oid.equals("1.3.14.3.2.21"))
	    return "OIWSEC_dsaCommSHA";
	if (oid.equals("1.3.14.3.2.22"))
	    return "OIWSEC_rsaXchg";
	if (oid.equals("1.3.14.3.2.23"))
	    return "OIWSEC_keyHashSeal";
	if (oid.equals("1.3.14.3.2.24"))
	    return "OIWSEC_md2RSASign";
	if (oid.equals("1.3.14.3.2.25"))
	    return "OIWSEC_md5RSASign";
	if (oid.equals("1.3.14.3.2.26"))
	    return "OIWSEC_sha1";
	if (oid.equals("1.3.14.3.2.27"))
	    return "OIWSEC_dsaSHA1";
	if (oid.equals("1.3.14.3.2.28"))
	    return "OIWSEC_dsaCommSHA1";
	if (oid.equals("1.3.14.3.2.29"))
	    return "OIWSEC_sha1RSASign";
	if (oid.equals("1.3.14.7.2"))
	    return "OIWDIR";
	if (oid.equals("1.3.14.7.2.1"))
	    return "OIWDIR_CRPT";
	if (oid.equals("1.3.14.7.2.2"))
	    return "OIWDIR_HASH";
	if (oid.equals("1.3.14.7.2.3"))
	    return "OIWDIR_SIGN";
	if (oid.equals("1.3.14.7.2.2.1"))
	    return "OIWDIR_md2";
	if (oid.equals("1.3.14.7.2.3.1"))
	    return "OIWDIR_md2RSA";
	if (oid.equals("2.16.840.1.101.2.1"))
	    return "INFOSEC";
	if (oid.equals("2.16.840.1.101.2.1.1.1"))
	    return "INFOSEC_sdnsSignature";
	if (oid.equals("2.16.840.1.101.2.1.1.2"))
	    return "INFOSEC_mosaicSignature";
	if (oid.equals("2.16.840.1.101.2.1.1.3"))
	    return "INFOSEC_sdnsConfidentiality";
	if (oid.equals("2.16.840.1.101.2.1.1.4"))
	    return "INFOSEC_mosaicConfidentiality";
	if (oid.equals("2.16.840.1.101.2.1.1.5"))
	    return "INFOSEC_sdnsIntegrity";
	if (oid.equals("2.16.840.1.101.2.1.1.6"))
	    return "INFOSEC_mosaicIntegrity";
	if (oid.equals("2.16.840.1.101.2.1.1.7"))
	    return "INFOSEC_sdnsTokenProtection";
	if (oid.equals("2.16.840.1.101.2.1.1.8"))
	    return "INFOSEC_mosaicTokenProtection";
	if (oid.equals("2.16.840.1.101.2.1.1.9"))
	    return "INFOSEC_sdnsKeyManagement";
	if (oid.equals("2.16.840.1.101.2.1.1.10"))
	    return "INFOSEC_mosaicKeyManagement";
	if (oid.equals("2.16.840.1.101.2.1.1.11"))
	    return "INFOSEC_sdnsKMandSig";
	if (oid.equals("2.16.840.1.101.2.1.1.12"))
	    return "INFOSEC_mosaicKMandSig";
	if (oid.equals("2.16.840.1.101.2.1.1.13"))
	    return "INFOSEC_SuiteASignature";
	if (oid.equals("2.16.840.1.101.2.1.1.14"))
	    return "INFOSEC_SuiteAConfidentiality";
	if (oid.equals("2.16.840.1.101.2.1.1.15"))
	    return "INFOSEC_SuiteAIntegrity";
	if (oid.equals("2.16.840.1.101.2.1.1.16"))
	    return "INFOSEC_SuiteATokenProtection";
	if (oid.equals("2.16.840.1.101.2.1.1.17"))
	    return "INFOSEC_SuiteAKeyManagement";
	if (oid.equals("2.16.840.1.101.2.1.1.18"))
	    return "INFOSEC_SuiteAKMandSig";
	if (oid.equals("2.16.840.1.101.2.1.1.19"))
	    return "INFOSEC_mosaicUpdatedSig";
	if (oid.equals("2.16.840.1.101.2.1.1.20"))
	    return "INFOSEC_mosaicKMandUpdSig";
	if (oid.equals("2.16.840.1.101.2.1.1.21"))
	    return "INFOSEC_mosaicUpdatedInteg";

	return oid;
    }

    /**
     * PEM text of k in PKCS#1 form, with the label chosen by toDerRsa.
     */
    public static String toPemRsa(RsaKey3 k)
    {
	return ByteUtils.bytesToString(toDerRsa(k, true));
    }

    /**
     * Writes k as a DER sequence of integers in PKCS#1 order. Version 0 comes first for private
     * keys only, then modulus, public exponent, private exponent, the two primes, the two CRT
     * exponents and the coefficient, each skipped when null or empty. A key counts as private when
     * it has a private exponent or both primes; a public key yields only modulus and exponent.
     */
    public static byte[] toDerRsa(RsaKey3 k, boolean withHeader)
    {
	AsnCodec w = new AsnCodec();
	w.setSequenceTag();

	boolean _private = (k.privateExponent != null && k.privateExponent.length > 0)
		|| (k.primeP != null && k.primeP.length > 0 && k.primeQ != null && k.primeQ.length > 0);

	if (_private)
	    w.writeInteger(0);

	if (k.modulus != null && k.modulus.length > 0 )
	    w.writeUnsignedInteger(k.modulus);
	
	if (k.publicExponent != null && k.publicExponent.length > 0)
	    w.writeUnsignedInteger(k.publicExponent);
	
	if (k.privateExponent != null && k.privateExponent.length > 0)
	    w.writeUnsignedInteger(k.privateExponent);
	
	if (k.primeP != null && k.primeP.length > 0)
	    w.writeUnsignedInteger(k.primeP);
	
	if (k.primeQ != null && k.primeQ.length > 0)
	    w.writeUnsignedInteger(k.primeQ);
	
	if (k.exponentP != null && k.exponentP.length > 0)
	    w.writeUnsignedInteger(k.exponentP);
	
	if (k.exponentQ != null && k.exponentQ.length > 0)
	    w.writeUnsignedInteger(k.exponentQ);
	
	if (k.coefficient != null && k.coefficient.length > 0)
	    w.writeUnsignedInteger(k.coefficient);

	// The PEM label follows the same private test: RSA PRIVATE KEY or RSA PUBLIC KEY.
	if (withHeader)
	    return ByteUtils.toPem(
		    w.toByteArray(),
		    "RSA " + (_private ? "PRIVATE" : "PUBLIC") + " KEY");
	else
	    return w.toByteArray();
    }

    public static String toPemDsa(DsaKey3 k)
    {
	return ByteUtils.bytesToString(toDerDsa(k, true));
    }

    /**
     * DSA counterpart: version 0 when x is present, then p, q, g, y and x, each skipped when
     * missing. The label is DSA PRIVATE KEY or DSA PUBLIC KEY.
     */
    public static byte[] toDerDsa(DsaKey3 k, boolean withHeader)
    {
	AsnCodec w = new AsnCodec();
	w.setSequenceTag();

	boolean _private = (k.privateValue != null && k.privateValue.length > 0);

	if (_private)
	    w.writeInteger(0);

	if (k.p != null && k.p.length > 0)
	    w.writeUnsignedInteger(k.p);
	
	if (k.q != null && k.q.length > 0)
	    w.writeUnsignedInteger(k.q);
	
	if (k.g != null && k.g.length > 0)
	    w.writeUnsignedInteger(k.g);

	if (k.publicValue != null && k.publicValue.length > 0)
	    w.writeUnsignedInteger(k.publicValue);

	if (k.privateValue != null && k.privateValue.length > 0)
	    w.writeUnsignedInteger(k.privateValue);

	if (withHeader)
	    return ByteUtils.toPem(
		    w.toByteArray(),
		    "DSA " + (_private ? "PRIVATE" : "PUBLIC") + " KEY");
	else
	    return w.toByteArray();
    }

    /**
     * Wraps k in the generic key container. A private key gets version 0, an algorithm sequence of
     * the RSA OID and NULL, and its PKCS#1 encoding in an OCTET STRING (tag 4). A public key gets
     * the algorithm sequence and its PKCS#1 public encoding as a BIT STRING (tag 3). The PEM label
     * is PRIVATE KEY or PUBLIC KEY.
     */
    public static String toPkcs8Rsa(RsaKey3 k)
    {
	AsnCodec w = new AsnCodec();
	w.setSequenceTag();

	boolean _private = (k.privateExponent != null && k.privateExponent.length > 0)
		|| (k.primeP != null && k.primeP.length > 0 && k.primeQ != null && k.primeQ.length > 0);

	byte[] rsaPrk = toDerRsa(k, false);

	if (_private)
	    w.writeInteger(0);

	AsnCodec ww = new AsnCodec();
	ww.setSequenceTag();
	ww.writeOid("1.2.840.113549.1.1.1");
	ww.writeNull();
	w.writeChild(ww);

	if (_private)
	    w.writeTagged(
		    rsaPrk,
		    0x04 );
	else
	    w.writeNonNegative(rsaPrk, 0x03 );

	return ByteUtils.bytesToString(ByteUtils.toPem( w.toByteArray(), _private ? "PRIVATE KEY" : "PUBLIC KEY"));
    }

    /**
     * DSA counterpart of toPkcs8Rsa: the algorithm sequence carries the DSA OID with p, q and g as
     * parameters, which must all be set. A private key puts x in an OCTET STRING, and a public key
     * puts y in a BIT STRING.
     */
    public static String toPkcs8Dsa(DsaKey3 k)
    {
	AsnCodec w = new AsnCodec();
	w.setSequenceTag();

	boolean _private = (k.privateValue != null && k.privateValue.length > 0);

	if (_private)
	    w.writeInteger(0);

	AsnCodec ww = new AsnCodec();
	ww.setSequenceTag();
	ww.writeOid("1.2.840.10040.4.1");

	AsnCodec dsaPrk = new AsnCodec();
	dsaPrk.setSequenceTag();
	dsaPrk.writeUnsignedInteger(k.p);
	dsaPrk.writeUnsignedInteger(k.q);
	dsaPrk.writeUnsignedInteger(k.g);

	ww.writeChild(dsaPrk);

	w.writeChild(ww);

	if (_private)
	{
	    dsaPrk = new AsnCodec();
	    dsaPrk.writeUnsignedInteger(k.privateValue);

	    w.writeTagged(
		    dsaPrk.toByteArray(),
		    0x04 );
	}
	else
	{
	    dsaPrk = new AsnCodec();
	    dsaPrk.writeUnsignedInteger(k.publicValue);

	    w.writeNonNegative(dsaPrk.toByteArray(), 0x03);
	}

	return ByteUtils.bytesToString(ByteUtils.toPem( w.toByteArray(), _private ? "PRIVATE KEY" : "PUBLIC KEY"));
    }

    /**
     * Parses comma-separated type:value entries into GeneralNames. The type is matched by prefix,
     * ignoring case: email, uri, dns, rid and ip map to tags 1, 6, 2, 8 and 7. dirname, othername
     * and unknown types throw. For example, email:ops,dns:node gives two names tagged 0x81 and
     * 0x82.
     */
    public static PrimeInfoSequence parseSubjectAltNames(String text)
    {
	PrimeInfoSequence names = new PrimeInfoSequence();

	String[] altNames = ByteUtils.split(text, ",");

	for (int i = 0; i < altNames.length; i++)
	{
	    String context = altNames[i];

	    int pos = context.indexOf(':');

	    // pos <= 0 covers both a missing colon (-1) and an empty type. Values cannot contain
	    // commas, because the split happens first.
	    if (pos <= 0 || pos >= context.length())
		throw new PgpException("Bad format in SubjectAltNames");

	    String ctx = context.substring(0, pos).toLowerCase();
	    String data = context.substring(pos + 1);

	    int tag = 0;

	    GeneralName name = new GeneralName();
	    name.text = data;

	    if (ctx.startsWith("email"))
		tag = 1;
	    else if (ctx.startsWith("uri"))
		tag = 6;
	    else if (ctx.startsWith("dns"))
		tag = 2;
	    else if (ctx.startsWith("rid"))
		tag = 8;
	    else if (ctx.startsWith("ip"))
		tag = 7;
	    else if (ctx.startsWith("dirname"))
	    {
		tag = 4;
		throw new PgpException(ctx + " not supported.");

	    }
	    else if (ctx.startsWith("othername"))
		throw new PgpException(ctx + " not supported.");
	    else
		throw new PgpException(ctx + " not supported.");

	    // context-specific tag for the GeneralName choice
	    name.setTag(tag | 0x80);

	    names.addElement(name);
	}

	return names;
    }

    /**
     * Inverse of parseSubjectAltNames: returns type:value entries joined by commas. Input that
     * starts with 0x04 is first unwrapped from its OCTET STRING. Names without text are skipped,
     * tag 0 gets no prefix, and a tag with no case here throws.
     */
    public static String formatSubjectAltNames(
	    byte[] value)
    {
	if (value[0] == 0x04)
	{
	    OctetStringField os = new OctetStringField();
	    os.decode(value);

	    value = os.value;
	}

	PrimeInfoSequence gn = new PrimeInfoSequence();
	gn.decode(value);

	String an = "";
	for (int i = 0; i < gn.size(); i++)
	{
	    GeneralName e = (GeneralName) gn.get(i);
	    if (e.text == null)
		continue;

	    if (an.length() > 0)
		an += ",";

	    switch (e.nameTag)
	    {
	    case 0:
		break;
	    case 1:
		an += "email:";
		break;
	    case 2:
		an += "dns:";
		break;
	    case 4:
		an += "dirname:";
		break;
	    case 6:
		an += "uri:";
		break;
	    case 7:
		an += "ip:";
		break;
	    case 8:
		an += "rid:";
		break;
	    default:
		throw new PgpException("SubjectAltName type is not supported.");

	    }

	    an += ((GeneralName) gn.get(i)).text;
	}

	return an;
    }

    /**
     * Bit length of d read as a signed number, rounded up to whole bytes. A 257-byte modulus with
     * a leading zero has bitLength 2048 and stays 2048, and a bitLength of 2047 becomes 2048.
     */
    public static int bitLengthOf(byte[] d)
    {
	BigInteger bi = new BigInteger(d);

	int numBits = bi.bitLength(), trailingZeros = numBits % 8;
	numBits += (trailingZeros > 0 ? 8 - trailingZeros : 0);

	return numBits;
    }

    /**
     * Key size in bits: the modulus for RSA, y for DSA, and the raw point or key content for EC
     * and EdDSA. Any other key object gives 0.
     */
    public static int keySizeOf(PublicKeyParser k)
    {
	Asn1Object2 key = k.keyImpl;

	if (key instanceof RsaPublicKeySequence)
	    return bitLengthOf(((RsaPublicKeySequence) key).modulus.content);
	if (key instanceof DefaultWriter)
	    return bitLengthOf(((DefaultWriter) key).content);
	if (key instanceof EcPublicKeyLoader)
	    return bitLengthOf(((EcPublicKeyLoader) key).content);

	return 0;
    }

    /**
     * Short algorithm name for the key's algorithm OID, or an empty string when the OID is
     * unknown.
     */
    public static String keyTypeOf(PublicKeyParser k)
    {
	String oid = k.algorithm.algorithmOid.oid;

	if (oid.equals("1.2.840.113549.1.1.1"))
	    return "RSA";
	if (oid.equals("1.2.840.10040.4.1"))
	    return "DSA";
	if (oid.equals("1.2.840.10045.2.1"))
	    return "ECC";
	if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113"))
	    return "EdDSA";

	return "";
    }

    /**
     * Builds a JCA PublicKey from a parsed public key info. RSA uses modulus and exponent, and DSA
     * uses y with the decoded p, q and g. For EcPublicKeyLoader content, a curve id of 3 or 4 from
     * the parameter OID gives an EdDSA key and any other id an EC key. Any failure becomes error
     * 280, and other key objects are rejected.
     */
    public static PublicKey toJavaPublicKey(PublicKeyParser k)
    {
	PublicKey jpub = null;

	Asn1Object2 key = k.keyImpl;

	if (key instanceof RsaPublicKeySequence)
	{
	    try
	    {
		KeyFactory b = KeyFactory.getInstance("RSA");

		BigInteger modulus = new BigInteger(1,
			((RsaPublicKeySequence) key).modulus.content);
		BigInteger exp = new BigInteger(1,
			((RsaPublicKeySequence) key).publicExponent.content);

		jpub = b.generatePublic(new RSAPublicKeySpec(modulus,
			exp));
	    }
	    catch (Exception e)
	    {
		throw new PgpException(280,
			"Could not validate key data.");
	    }
	}
	else if (key instanceof DefaultWriter)
	{
	    try
	    {
		DsaParamsSequence vp = new DsaParamsSequence();
		vp.decode(k.algorithm.parameters.encode());

		BigInteger y = new BigInteger(1, ((DefaultWriter) key).content);
		BigInteger p = new BigInteger(1, vp.p.content);
		BigInteger q = new BigInteger(1, vp.q.content);
		BigInteger g = new BigInteger(1, vp.g.content);

		DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);
		KeyFactory b = KeyFactory.getInstance("DSA");
		jpub = b.generatePublic(spec);
	    }
	    catch (Exception e)
	    {
		throw new PgpException(280,
			"Could not validate key data.");
	    }
	}
	else if (key instanceof EcPublicKeyLoader)
	{
	    try
	    {
		String curveOid = ((ObjectIdentifierType) k.algorithm.parameters).oid;
		int curveSize = EcEngine.curveIdFor(curveOid);

		if (curveSize != 3 && curveSize != 4)
		{
		    ECParameterSpec spec = EcKeyBase
			    .lookupCurveSpec(curveOid);

		    ECPoint pt = EcKeyBase.decodePoint(key.content,
			    curveOid);
		    jpub = new EcPublicKeyWrapper(pt, spec, curveOid);
		}
		else
		{
		    EdCurveParameterSpec edParams = new EdCurveParameterSpec(curveSize);
		    jpub = new EdPublicKey(key.content, edParams);
		}
	    }
	    catch (Exception e)
	    {
		throw new PgpException(280,
			"Could not validate key data.");
	    }
	}
	else
	{
	    throw new PgpException(280,
		    "Unrecognized public key format.");
	}

	return jpub;
    }

    /**
     * Encodes the whole public key info. RSA and DSA keys are wrapped in PEM labelled RSA PUBLIC
     * KEY or DSA PUBLIC KEY; other types return the DER bytes converted directly to a string.
     */
    public static String keyToPemText(PublicKeyParser k)
    {
	byte[] epki = k.encode();

	String oid = k.algorithm.algorithmOid.oid;

	if (oid.equals("1.2.840.113549.1.1.1"))
	{
	    epki = ByteUtils.toPem(
		    epki, "RSA PUBLIC KEY");
	}
	else if (oid.equals("1.2.840.10040.4.1"))
	{
	    epki = ByteUtils.toPem(
		    epki, "DSA PUBLIC KEY");
	}

	return ByteUtils.bytesToString(epki);
    }

    /**
     * Collects extensions from CSR attributes, reading only attributes with the PKCS#9 extension
     * request OID. Each extension inside is taken as its OID at position 0 and its value at
     * position 1, with no critical flag. Reading stops at the first subtree index that throws,
     * which is how the end of the list is found.
     */
    public static ExtensionListType parseExtensions(
	    BitCodec bags)
    {
	ExtensionListType ext = new ExtensionListType();

	for (int i = 0; i < bags.size(); i++)
	{
	    SafeBag bag = (SafeBag) bags.get(i);
	    if (!bag.key.oid.equals("1.2.840.113549.1.9.14"))
		continue;

	    Asn1Object2 xtt = bag.value.get(0);
	    AsnCodec xt = new AsnCodec(xtt.content);

	    AsnCodec xte = null;
	    for (int x = 0; true; x++)
	    {
		try
		{
		    xte = xt.readSubtree(x);
		}
		catch (Exception e)
		{
		    break;
		}

		String oid = xte.readOidStringAt(0);

		AsnCodec xct = xte.readSubtree(1);

		CompositeBlock cv = new CompositeBlock();
		cv.algorithm.oid = oid;

		cv.content.value = xct.data;
		cv.parameters.present = false;

		ext.addChild(cv);
	    }
	}

	return ext;
    }

    /**
     * Turns a parsed extension list into CertExtension objects. An extension counts as critical
     * when its flag is present and the flag's first byte is non-zero.
     */
    public static Vector toExtensionVector(ExtensionListType xtl)
    {
	Vector ev = new Vector();

	for (int i = 0; i < xtl.getChildCount(); i++)
	{
	    CompositeBlock cv = (CompositeBlock) xtl.getChild(i);
	    ev.add(new CertExtension(cv.algorithm.oid, cv.content.encode(), cv.parameters.isPresent() && cv.parameters.content[0] != 0));
	}

	return ev;
    }

    /**
     * Reads a file in 64 KiB chunks. A missing file gives an empty array, and any read error gives
     * error 305, naming the file but not its path.
     */
    public static byte[] readFileOrEmpty(String fn)
    {
	File f = new File(fn);
	if (!f.exists())
	    return SecurityConfig.EMPTY_BYTES;

	ByteArrayBuilder so = new ByteArrayBuilder();

	byte[] buffer = new byte[65536];
	FileInputStream fis = null;
	int read = 0;
	try
	{
	    fis = new FileInputStream(f);
	    while ((read = fis.read(buffer)) > 0)
		so.append(buffer, 0, read);

	    fis.close();
	}
	catch (Exception e)
	{
	    throw new PgpException(305,
		    "Could not read file (" + f.getName() + ").");
	} finally
	{
	    if (fis != null)
		try
		{
		    fis.close();
		}
		catch (Exception e)
		{
		}
	}

	return so.toByteArray();
    }

    /**
     * Parses a PKCS#10 request given either as a path to an existing file or as the request text
     * itself. The base64 body between NEW CERTIFICATE REQUEST or CERTIFICATE REQUEST markers is
     * decoded, and text without either marker is taken as raw DER bytes. The signature is checked
     * against the request's own key before a CertificateRecord is built. When extract is supplied,
     * extract[0] receives a readable dump.
     */
    public static CertificateRecord parseCsr(String csr, String[] extract)
    {
	String csrData = null;

	File f = new File(csr);
	if (f.exists())
	{
	    try
	    {
		csrData = ByteUtils.asString(readFileOrEmpty(csr));
	    }
	    catch( Exception e )
	    {
		throw new PgpException(303, "Failed to open CSR file.(error: " + PgpException.messageOf( e ) + ")" );
	    }
	}
	else
	    csrData = csr;

	String newCertBegin = "-----BEGIN NEW CERTIFICATE REQUEST-----", newCertEnd = "-----END NEW CERTIFICATE REQUEST-----";
	String certBegin = "-----BEGIN CERTIFICATE REQUEST-----", certEnd = "-----END CERTIFICATE REQUEST-----";
	byte[] csrDer = null;
	
	// The NEW form is tested first; its marker does not contain the plain one, so the two cases
	// never overlap.
	if( csrData.contains(newCertBegin) )
	{
	    int begin = csrData.indexOf(newCertBegin);
	    begin += newCertBegin.length();
	    
	    int end = csrData.indexOf(newCertEnd);
	    // indexOf gives -1 when the END marker is missing, which is below begin and raises the
	    // error.
	    if( end < begin )
		throw new PgpException( 0, "Cannot find \"" + newCertEnd + "\" in the CSR string.");

	    String b64 = csrData.substring(begin, end).trim();
	    b64 = b64.replace( "\r", "" ).replace( "\n",  "" );
	    csrDer = ByteUtils.base64Decode( b64 );
	}
	else if( csrData.contains( certBegin ))
	{
	    int begin = csrData.indexOf(certBegin);
	    begin += certBegin.length();
	    
	    int end = csrData.indexOf(certEnd);
	    if( end < begin )
		throw new PgpException( 0, "Cannot find \"" + certEnd + "\" in the CSR string.");

	    String b64 = csrData.substring(begin, end).trim();
	    b64 = b64.replace( "\r", "" ).replace( "\n",  "" );
	    csrDer = ByteUtils.base64Decode( b64 );
	}
	else
	{
	    csrDer = ByteUtils.asBytes(csrData);
	}
	
	ChaChaEngine req = new ChaChaEngine();
	try
	{
	    req.decode(csrDer);
	}
	catch( Exception e )
	{
	    throw new PgpException( 0, "Failed to parse CSR ASN.1 data.(error: " + PgpException.messageOf( e ) + ")" );
	}
	
	try
	{
	    // the signed part is the request info sequence, up to the start of its second element
	    byte[] reqInfoBytes = new AsnCodec(csrDer).readBytesAt( 0 );
	    AsnCodec offsetReader = new AsnCodec( reqInfoBytes );
	    offsetReader.seekTo( 1 );
	    
	    byte[] requestInfo = ByteUtils.copyRange( reqInfoBytes, 0, offsetReader.getPosition() ); 
	    // toKeyObject accepts only RSA and DSA keys, so requests with other key types fail
	    // verification here.
	    Object publicKey = toKeyObject( req.info.subjectPublicKey ); 
	    // The signature bit string content is passed through stripLeadingZero before verification.
	    byte[] signature = CryptoUtils3.stripLeadingZero( req.signature.content );
	    
	    String signOid = req.signatureAlgorithm.algorithmOid.oid;
	    
	    // signatureHashFor throws on an unknown OID, and that is also reported as a verification
	    // failure.
	    if( !CryptoUtils3.verify(publicKey, signature, requestInfo, signatureHashFor(signOid)) )
		throw new Exception( "Verify Failed." );
	}
	catch( Exception e )
	{
	    throw new PgpException(0, "Failed to verify CSR signature.(error: " + PgpException.messageOf( e ) + ")" );
	}

	// The record is built from the PEM text of the request's public key, and its serial number is
	// set to the request version as text.
	CertificateRecord cert = new CertificateRecord( ByteUtils.asBytes( keyToPemText( req.info.subjectPublicKey ) ) );
	cert.setEditable(true);
	cert.getEntry().setSerialNumber( "" + req.info.version.value );
	cert.getEntry().setSignatureAlgorithm(getSignatureName(req.signatureAlgorithm.algorithmOid.oid));
	cert.getEntry().setSubject(formatDn(req.info.subject));
	cert.getEntry().setExtensions(toExtensionVector(parseExtensions(req.info.attributes)));
	
	// The placeholders {0} to {5} are filled after the template is built, from the record's
	// version, alias, key algorithm, key size and key encoding, together with the two OIDs.
	if( extract != null && extract.length > 0 )
	{
	    String formattedText = "Certificate Request:\n" + 
		    "    Data:\n" + 
		    "        Version: {0} (0x{1})\n" + 
		    "        Subject: {2}\n" + 
		    "        Subject Public Key Info:\n" + 
		    "            Public Key Algorithm: {3}\n" + 
		    "                Public-Key: ({4} bit)\n"
		    + formatKeyDetails(
			req.info.subjectPublicKey,
	    		"                ", 16, "\n") +
		    "        Attributes:\n"
		    + formatHexBlock(
			    req.info.attributes.content, "            ", ":",
			    false, 16, "\n") +
		    "    Signature Algorithm: {5}\n"
		    + formatHexBlock(
			    req.signature.content, "         ", ":", false, 16, "\n");
	    
	    formattedText = formattedText.replace("{0}", cert.getVersion());
	    formattedText = formattedText.replace("{1}", ByteUtils.toHexString( req.info.version.value ));
	    formattedText = formattedText.replace("{2}", cert.getCertAlias());
	    formattedText = formattedText.replace("{3}", cert.getKeyAlgorithm() + " (" + req.info.subjectPublicKey.algorithm.algorithmOid.oid + ")"  );
	    formattedText = formattedText.replace("{4}", cert.getKeySize() + "");
	    formattedText = formattedText.replace("{5}", cert.getKeyEncoding() + " (" + req.signatureAlgorithm.algorithmOid.oid + ")");
	    
	    extract[0] = formattedText;
	}
	
	return cert;
    }
    
    /**
     * Hex dump in which every byte is written as two digits followed by delim. prefix starts each
     * line, and lineSeparator goes between lines and once at the end. For bytes 0A FF 01, a prefix
     * of two spaces, delim ':', 2 per line and a newline, the result is '  0a:ff:\n  01:\n'. Empty
     * data yields just lineSeparator, and maxItemsPerLine must be positive.
     */
    public static String formatHexBlock(byte[] data, String prefix, String delim, boolean upperCase, int maxItemsPerLine, String lineSeparator)
    {
	StringBuilder out = new StringBuilder();
	int itemCount = 0;
	
	char [] hex = upperCase
		? new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' }
		: new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        while( itemCount < data.length )
        {
	    if( itemCount % maxItemsPerLine == 0 )
		out.append(prefix);

            out.append(hex[(data[itemCount] & 0xf0) >> 4]);
            out.append(hex[data[itemCount] & 0xf]);
            out.append(delim);

            itemCount++;

	    if( itemCount % maxItemsPerLine == 0 && itemCount < data.length )
		out.append(lineSeparator);
        }

        out.append(lineSeparator);
        return out.toString();
    }
    
    /**
     * Text dump of a public key. RSA shows the modulus in hex and the exponent in decimal and hex,
     * and DSA shows y, P, Q and G. Other keys get a raw hex block that always uses 16 per line and
     * a newline, whatever the arguments. A failure inside a branch appends Error!!! instead of
     * throwing.
     */
    public static String formatKeyDetails(PublicKeyParser k, String prefix, int maxItemsPerLine, String lineSeparator)
    {
	StringBuilder out = new StringBuilder();
	Asn1Object2 key = k.keyImpl;

	if (key instanceof RsaPublicKeySequence)
	{
	    try
	    {
		out.append( prefix + "Modulus:" + '\n' );
		
		StringBuilder buff = new StringBuilder();
		buff.append(prefix + "    ");
		out.append( formatHexBlock(((RsaPublicKeySequence) key).modulus.content, buff.toString(), ":", false, maxItemsPerLine, lineSeparator) );
		
		out.append(prefix + "Exponent: ");

		BigInteger exp = new BigInteger(1,
			((RsaPublicKeySequence) key).publicExponent.content);
		// intValue keeps only the low 32 bits, which is enough for common exponents such as 65537.
		out.append( exp.intValue() + " (0x" );
		
		out.append(ByteUtils.toHexString( exp.intValue() ));
		out.append(  ")" + '\n' );
	    }
	    catch (Exception e)
	    {
		out.append(prefix + "Error!!!");
	    }
	}
	else if (key instanceof DefaultWriter)
	{
	    try
	    {
		DsaParamsSequence vp = new DsaParamsSequence();
		vp.decode(k.algorithm.parameters.encode());
		
		StringBuilder buff = new StringBuilder();
		
		out.append(prefix + "pub:" + '\n');
		
		buff.setLength(0);
		buff.append(prefix + "    ");
		
		out.append( formatHexBlock(((DefaultWriter) key).content, buff.toString(), ":", false, maxItemsPerLine, lineSeparator) );
		
		out.append(prefix + "P:" + '\n');

		buff.setLength(0);
		buff.append(prefix + "    ");
		
		out.append( formatHexBlock(vp.p.content, buff.toString(), ":", false, maxItemsPerLine, lineSeparator) );
		
		out.append(prefix + "Q:" + '\n');
		out.append( formatHexBlock(vp.q.content, buff.toString(), ":", false, maxItemsPerLine, lineSeparator) );

		out.append(prefix + "G:" + '\n');
		out.append( formatHexBlock(vp.g.content, buff.toString(), ":", false, maxItemsPerLine, lineSeparator) );
	    }
	    catch (Exception e)
	    {
		out.append(prefix + "Error!!!");
	    }
	}
	else
	{
	    out.append(prefix + "Data:" + '\n');
	    out.append( formatHexBlock(key.content, prefix + "    ", ":", false, 16, "\n") );
	}

	return out.toString();
    }
    
    /**
     * Converts a parsed public key to the holder that CryptoUtils3.verify takes. Only RSA and DSA
     * are handled; anything else throws error 0.
     */
    public static Object toKeyObject(PublicKeyParser k)
    {
	Asn1Object2 key = k.keyImpl;

	if (key instanceof RsaPublicKeySequence)
	{
	    try
	    {
		RsaKey3 rsapub = new RsaKey3();
		rsapub.modulus = ((RsaPublicKeySequence) key).modulus.content;
		rsapub.publicExponent = ((RsaPublicKeySequence) key).publicExponent.content;

		return rsapub;
	    }
	    catch (Exception e)
	    {
		throw new PgpException(0, "Failed to parse RSA public key.");
	    }
	}
	else if (key instanceof DefaultWriter)
	{
	    try
	    {
		DsaParamsSequence vp = new DsaParamsSequence();
		vp.decode(k.algorithm.parameters.encode());
		
		DsaKey3 dsapub = new DsaKey3();
		dsapub.publicValue = ((DefaultWriter) key).content;
		dsapub.p = vp.p.content;
		dsapub.q = vp.q.content;
		dsapub.g = vp.g.content;

		return dsapub;
	    }
	    catch (Exception e)
	    {
		throw new PgpException(0, "Failed to parse DSA public key.");
	    }
	}
	else
	{
	    throw new PgpException(0, "Failed to parse public key.");
	}
    }
    
    /**
     * Hash name for the signature OIDs a CSR may carry: DSA with SHA1 or SHA256, and RSA with
     * SHA1, SHA256, SHA384 or SHA512. Other OIDs throw.
     */
    public static String signatureHashFor(String signOid)
    {
	if( signOid.equals("1.2.840.10040.4.3") )
	    return "SHA1";
	if( signOid.equals("2.16.840.1.101.3.4.3.2") )
	    return "SHA256";
	else if( signOid.equals("1.2.840.113549.1.1.5") )
	    return "SHA1";
	else if( signOid.equals("1.2.840.113549.1.1.11") )
	    return "SHA256";
	else if( signOid.equals("1.2.840.113549.1.1.12") )
	    return "SHA384";
	else if( signOid.equals("1.2.840.113549.1.1.13") )
	    return "SHA512";
	
	throw new PgpException(0, "Unknown signature Hash algorithm: " + signOid + "." );
    }
    
    /**
     * Wraps blobData in an encrypted PKCS#8 structure. Its algorithm sequence names PBKDF2_OID and
     * holds two parts: the PBKDF2_ALGORITHM OID with an 8-byte salt and 2048 iterations, and the
     * cipher OID with an 8-byte IV. The ciphertext follows as an OCTET STRING. The same salt,
     * count and IV are passed to encryptPem, so the header matches the data. The key is derived
     * with HMAC-SHA1, the default when no PRF is named.
     */
    public static byte[] encryptPkcs8Rsa( String password, byte[] blobData )
    {
	int PBKDF_COUNT = 2048;
	String PBKDF2_OID = "1.2.840.113549.1.5.13";
	String PBKDF2_ALGORITHM = "1.2.840.113549.1.5.12";
	String cipher = "1.2.840.113549.3.7";

	byte [] salt = CryptoUtils3.randomBytes(8);
	byte [] iv = CryptoUtils3.randomBytes(8);
	
	AsnCodec saltSequence = new AsnCodec();
	saltSequence.writeOctetString(salt);
	saltSequence.writeInteger(PBKDF_COUNT);
	saltSequence.setSequenceTag();
	
	AsnCodec pbkdf2Parameters = new AsnCodec();
	pbkdf2Parameters.writeOid(PBKDF2_ALGORITHM);
	pbkdf2Parameters.writeChild(saltSequence);
	pbkdf2Parameters.setSequenceTag();
	
	AsnCodec pbkdf2ParamsContainer = new AsnCodec();
	pbkdf2ParamsContainer.writeChild(pbkdf2Parameters);
	
	AsnCodec algorithmSequence = new AsnCodec();
	algorithmSequence.writeOid(cipher);
	algorithmSequence.writeOctetString(iv);
	algorithmSequence.setSequenceTag();
	
	pbkdf2ParamsContainer.writeChild(algorithmSequence);
	pbkdf2ParamsContainer.setSequenceTag();
	
	AsnCodec keySequence = new AsnCodec();
	keySequence.writeOid(PBKDF2_OID);
	keySequence.writeChild(pbkdf2ParamsContainer);
	keySequence.setSequenceTag();
	
	
	AsnCodec pkcs8 = new AsnCodec();
	pkcs8.writeChild(keySequence);
	pkcs8.writeOctetString(encryptPem(blobData, password, "DES-EDE3-CBC", salt,"hmacsha1", PBKDF_COUNT, iv ));
	pkcs8.setSequenceTag();
	
	return pkcs8.toByteArray();
    }

    /**
     * Re-encodes a PEM private key: text containing RSA is read as an RSA PRIVATE KEY block, and
     * anything else as DSA PRIVATE KEY. Without a password, the PKCS#1 or DSA PEM is returned
     * unencrypted. With one, the DER is encrypted by encryptPemWithHeader using triple DES and PEM
     * headers.
     */
    public static String decodeRsaPrivate( String text, String password )
    {
	PemRsaPrivateKey2 rpk = null;
	DsaPrivateKeyDecoder dpk = null;
	
	byte[] der = null;
	
	if( text.contains( "RSA" ) )
	{
	    der = ByteUtils.fromPem(ByteUtils.asBytes( text ), "RSA PRIVATE KEY");
	    rpk = new PemRsaPrivateKey2(der, "");
	    
	    RsaKey3 rsa = new RsaKey3();
	    
	    // Each number is copied as two's-complement bytes, or null when absent, so toDerRsa skips
	    // the missing parts.
	    rsa.publicExponent = rpk.publicExponent == null ? null : rpk.publicExponent.toByteArray();
	    rsa.modulus = rpk.modulus == null ? null : rpk.modulus.toByteArray();
	    rsa.privateExponent = rpk.privateExponent == null ? null : rpk.privateExponent.toByteArray();
	    rsa.exponentP = rpk.exponent1 == null ? null : rpk.exponent1.toByteArray();
	    rsa.exponentQ = rpk.exponent2 == null ? null : rpk.exponent2.toByteArray();
	    rsa.primeP = rpk.prime1 == null ? null : rpk.prime1.toByteArray();
	    rsa.primeQ = rpk.prime2 == null ? null : rpk.prime2.toByteArray();
	    rsa.coefficient = rpk.coefficient == null ? null : rpk.coefficient.toByteArray();
	    
	    if( ByteUtils.isEmpty( password ))
		return toPemRsa( rsa );
	    
	    // The key is turned into PEM and straight back into DER, so that exactly the toDerRsa
	    // encoding is what gets encrypted.
	    byte[]encryptedSecret = encryptPemWithHeader( ByteUtils.fromPem(ByteUtils.asBytes(toPemRsa(rsa)),"RSA PRIVATE KEY"), "RSA PRIVATE KEY", password );
	    
	    return ByteUtils.asString(encryptedSecret);
	}
	else
	{
	    der = ByteUtils.fromPem(ByteUtils.asBytes( text ), "DSA PRIVATE KEY");
	    dpk = new DsaPrivateKeyDecoder( der, "" );
	    
	    DsaKey3 dsa = new DsaKey3();
	    dsa.p = dpk.prime == null ? null : dpk.prime.toByteArray();
	    dsa.q = dpk.subprime == null ? null : dpk.subprime.toByteArray();
	    dsa.g = dpk.generator == null ? null : dpk.generator.toByteArray();
	    dsa.privateValue = dpk.privateValue == null ? null : dpk.privateValue.toByteArray();
	    dsa.publicValue = dpk.publicValue == null ? null : dpk.publicValue.toByteArray();
	    
	    if( ByteUtils.isEmpty( password ))
		return toPemDsa( dsa );
	    
	    byte [] enc = encryptPemWithHeader( ByteUtils.fromPem(ByteUtils.asBytes( toPemDsa(dsa)), "DSA PRIVATE KEY"), "DSA PRIVATE KEY", password );
	    return ByteUtils.asString( enc );
	}
    }
    
    /**
     * Produces a private-key info from PKCS#1 or DSA DER. RSA DER is embedded unchanged under the
     * RSA OID. DSA DER is parsed and rebuilt by buildDsaPublicKeyInfo, which needs p, q, g and x.
     */
    private static byte[] toPrivateKeyInfo( boolean rsa, byte[] der )
    {
	if( rsa )
	{
	    // The PKCS#1 structure goes into a PrivateKeyInfo as it is.
	    RSAKeyEncoder pki = new RSAKeyEncoder();
	    pki.version.value = 0;
	    pki.algorithm.algorithmOid.oid = "1.2.840.113549.1.1.1";
	    pki.privateKey.value = der;
	    pki.parameters.present = true;
	    return pki.encode();
	}
	DsaKeyParser dpk = new DsaKeyParser( der, "" );
	DsaKey3 dsa = new DsaKey3();
	dsa.p = dpk.prime.toByteArray();
	dsa.q = dpk.subprimeQ.toByteArray();
	dsa.g = dpk.generator.toByteArray();
	dsa.privateValue = dpk.privateValue.toByteArray();
	return buildDsaPublicKeyInfo( dsa ).encode();
    }
    
    /**
     * Converts a PKCS#1 or DSA PEM private key to PKCS#8, choosing RSA or DSA by whether the text
     * contains RSA. An empty password gives an unencrypted PRIVATE KEY; otherwise encryptPkcs8Rsa
     * encrypts it under the ENCRYPTED PRIVATE KEY label.
     */
    public static String encryptPrivateKeyPem( String text, String password )
    {
	byte[] der = null;
	
	if( text.contains( "RSA" ) )
	    der = ByteUtils.fromPem(ByteUtils.asBytes( text ), "RSA PRIVATE KEY");
	else
	    der = ByteUtils.fromPem(ByteUtils.asBytes( text ), "DSA PRIVATE KEY");
	der = toPrivateKeyInfo( text.contains( "RSA" ), der );
	
	if( ByteUtils.isEmpty(password) )
	    return ByteUtils.asString( ByteUtils.toPem( der, "PRIVATE KEY" )) ;

	return ByteUtils.asString( ByteUtils.toPem( encryptPkcs8Rsa(password, der), "ENCRYPTED PRIVATE KEY" )) ;
    }
}
