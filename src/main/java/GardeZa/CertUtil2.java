/*
 * Converts keys, certificates, names and times between the JCA types, this project's byte-array
 * key holders, and text or DER forms. Keys usually flow from a SecurityParams through an
 * export*KeyObject method into rsaKeyObject, dsaKeyObject, ecKeyObject or edKeyObject. The
 * resulting holder may then be padded to fixed widths and serialized as XML, PEM, DER or a PKCS#8
 * structure. On top of these, buildCertificate creates a signed X.509 certificate, and buildPkcs12
 * wraps that certificate and a newly generated key into a password-protected PKCS#12 blob;
 * verification and CSR parsing run the reverse path. All methods are static, and the only shared
 * state is the oidNames table, filled once by the static initializer and read by oidName,
 * findOidName and formatDn.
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

class CertUtil2 {
  // Key usage bits and their names.
  public static final int[] keyUsageBits = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
  public static final String[] keyUsageNames =
      {"Digital Signatures", "Key Authentication", "Key Encryption", "Data Encryption",
       "Key Agreement", "Certificate Signing", "Key Signing", "Encryption Only"};

  /**
   * Capture groups: 2 is the run of four or five dashes, which the \2 back-references force the
   * END line to repeat; 3 is the label (for example "RSA PRIVATE KEY" or "CERTIFICATE"); 6 is the
   * optional word before PRIVATE/PUBLIC; 7 is PRIVATE or PUBLIC; 8 holds "Name: value" header
   * lines, which may continue after a backslash; 9 is the base64 body, in which each line must end
   * with a line break; 10 is the END line, which must repeat label \3.
   */
  public static RegexHelper pemPattern = new RegexHelper(
      "((-{4,5})[ \\t]?BEGIN ((((?:(.+) )?(PRIVATE|PUBLIC)) KEY)|CERTIFICATE)[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:[\\r\\n|\\r|\\n]*)((?:[a-zA-Z0-9+/]+={0,2}(?:[\\r\\n|\\r|\\n]+))+)(\\2[ \\t]?END \\3[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)",
      6);
  /**
   * Group 1 is a header name with no colon, blank or line break, and group 2 is its value up to
   * the end of the line, including lines joined by a trailing backslash; for example "DEK-Info:
   * DES-EDE3-CBC,..." yields name "DEK-Info".
   */
  public static RegexHelper pemHeaderPattern =
      new RegexHelper(
          "([^: \\t\\r\\n]+)[ \\t]*:((?:[^\\\\\\r\\n]*(?:[ \\t]*\\\\(?:\\r\\n|\\r|\\n))*)+)(?:\\r\\n|\\r|\\n)",
          6);
  /**
   * Matches a one-line OpenSSH public key. Group 1 is the full type, group 3 is
   * rsa/dsa/dss/ed25519 for the ssh- forms, group 5 is 256/384/521 for the ecdsa forms, group 6 is
   * the base64 blob, and group 7 is the optional comment after one space.
   */
  public static RegexHelper sshPublicKeyPattern =
      new RegexHelper(
          "((ssh-(rsa|dsa|dss|ed25519))|(ecdsa-sha2-nistp(256|384|521))) ([a-zA-Z0-9+/]+={0,2})(?: (.*))?",
          6);
  /**
   * Groups: 1 is the file version (1 or 2), 2 is the key type, 7 is the encryption (aes256-cbc or
   * none, the same two values decryptAes256Payload accepts), 8 is the comment, 9 and 11 are the
   * public and private line counts, 10 and 12 are their base64 bodies, and 13 is the MAC.
   */
  public static RegexHelper puttyKeyPattern =
      new RegexHelper(
          "PuTTY-User-Key-File-(1|2):[ \\t]*((ssh-(rsa|dsa|dss|ed25519))|(ecdsa-sha2-nistp(256|384|521)))[ \\t]*(?:[\\r\\n|\\r|\\n]*)Encryption:[ \\t]*(aes256-cbc|none)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Comment:[ \\t]*(.*)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Public-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-MAC:[ \\t]*([a-zA-Z0-9]+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)",
          6);

  /**
   * Maps dotted OID strings to the short attribute labels used in DN text; formatDn looks labels
   * up by OID, and findOidName searches the values to map a label back to its OID.
   */
  protected static Hashtable oidNames = new Hashtable();
  public static int flags = 0;

  static {
    MapUtil.mapPut(oidNames, "1.2.840.113549.1.9.1", "E");
    MapUtil.mapPut(oidNames, "2.5.4.3", "CN");
    MapUtil.mapPut(oidNames, "2.5.4.6", "C");
    MapUtil.mapPut(oidNames, "2.5.4.7", "L");
    MapUtil.mapPut(oidNames, "2.5.4.8", "S");
    MapUtil.mapPut(oidNames, "2.5.4.9", "STREET");
    MapUtil.mapPut(oidNames, "2.5.4.10", "O");
    MapUtil.mapPut(oidNames, "2.5.4.11", "OU");
    MapUtil.mapPut(oidNames, "2.5.4.12", "T");
    MapUtil.mapPut(oidNames, "2.5.4.17", "PostalCode");
    MapUtil.mapPut(oidNames, "2.5.4.4", "SN");
    MapUtil.mapPut(oidNames, "2.5.4.42", "G");
    MapUtil.mapPut(oidNames, "2.5.4.43", "I");
  }

  public static Date parseTime(int tag, String timeString) {
    // Tag 24 is the ASN.1 GeneralizedTime tag, which has a four-digit year; the formats below run
    // from hour-only to millisecond precision, each with and without a trailing Z.
    if (tag == 24) {
      return DateTime2.parseWithAnyFormat(timeString, new String[] {
          "yyyyMMddHH", // 0
          "yyyyMMddHHmm",
          "yyyyMMddHHmmss",
          "yyyyMMddHHmmss.SSS",
          "yyyyMMddHH'Z'", // 4
          "yyyyMMddHHmm'Z'",
          "yyyyMMddHHmmss'Z'",
          "yyyyMMddHHmmss.SS'Z'", // 7
          "yyyyMMddHHmmss.SSS'Z'" }, true);
    } else {
      // Any other tag is treated as a two-digit-year UTC time. Years 00–49 get a "20" prefix, so
      // "491231235959Z" becomes "20491231235959Z"; "99..." is handed to parseDefault unchanged. A
      // string shorter than two characters makes substring throw.
      int fullYear = StringUtil4.parseInt(timeString.substring(0, 2));
      if (fullYear < 50)
        timeString = "20" + timeString;
      return DateTime2.parseDefault(timeString);
    }
  }

  public static String oidName(String oid) {
    // Returns null for an OID that is not in the table; formatDn checks for that before
    // substituting a label.
    return (String) MapUtil.mapGet(oidNames, oid);
  }

  public static RdnSequenceCodec parseDn(String dn) {
    // Runs a small state machine over the text. In the attribute phase it collects the name and
    // drops every space until '='. In the value phase a double quote toggles quoted mode and is
    // kept in the value, so commas inside quotes stay part of it, while an unquoted comma ends the
    // pair. Each pair becomes its own single-attribute RDN. Spaces in values are kept: "CN = Bob"
    // gives name "CN" and value " Bob".
    RdnSequenceCodec rs = new RdnSequenceCodec();
    StringBuffer sb = new StringBuffer();
    StringBuffer sbv = new StringBuffer();
    boolean parseAttr = true;
    boolean parseString = false;
    boolean add = false;
    for (int ix = 0; ix < dn.length(); ix++) {
      char c = dn.charAt(ix);
      if (parseAttr) {
        // reading attribute
        if (c == '=')
          parseAttr = false;
        else if (c != ' ')
          sb.append(c);
      } else {
        // reading value
        if (parseString) {
          if (c == '"') {
            parseString = false;
            sbv.append(c);
          } else {
            sbv.append(c);
          }
        } else {
          if (c == '"') {
            parseString = true;
            sbv.append(c);
          } else if (c == ',') {
            parseAttr = true;
            add = true;
          } else {
            sbv.append(c);
          }
        }
        // The last character ends the final pair even without a trailing comma. This check sits
        // only in the value branch, so text ending in the attribute phase emits nothing for that
        // part; for example "CN=" stops right after reading '='.
        if (ix == dn.length() - 1)
          add = true;
        if (add) {
          ChainedDecoder av = new ChainedDecoder();
          // Labels unknown to oidNames are stored as given, so "cn" (lower case) does not become
          // 2.5.4.3.
          String type = findOidName(sb.toString());
          av.first.oid = type;
          av.second.expectedTag = dnValueType(type);
          av.second.content = StringUtil4.toBytes(sbv.toString());
          RelativeDistinguishedName2 rdn = new RelativeDistinguishedName2();
          rdn.addChild(av);
          rs.addChild(rdn);
          add = false;
          // Fresh buffers for the next pair; parseAttr was already set back to true by the comma.
          sb = new StringBuffer();
          sbv = new StringBuffer();
        }
      }
    }
    return rs;
  }

  public static String formatDn(RdnSequenceCodec sequence) {
    // Every attribute of every RDN is joined with ", ", so a multi-valued RDN prints the same as
    // several single-valued ones. Tag 30 values (BMPString) are decoded as UTF-16BE and all other
    // tags go through bytesToString.
    Vector rdn = sequence.children;
    String dn = "";
    for (int i = 0; i < rdn.size(); i++) {
      RelativeDistinguishedName2 t = (RelativeDistinguishedName2) rdn.get(i);
      Vector av = t.children;
      for (int j = 0; j < av.size(); j++) {
        ChainedDecoder ad = (ChainedDecoder) av.get(j);
        String tv = ad.first.oid;
        String tval = ad.second.expectedTag == 30 ? StringUtil4.decodeString(ad.second.content, "UTF-16BE")
            : StringUtil4.bytesToString(ad.second.content);
        // Quotes are added only when the value contains a comma and neither end already has a
        // quote; for example A, B becomes "A, B", which parseDn reads back as one value.
        if (tval.indexOf(",") >= 0 && !tval.startsWith("\"") && !tval.endsWith("\""))
          tval = "\"" + tval + "\"";
        // OIDs missing from oidNames are printed in dotted form.
        if (oidName(tv) != null)
          tv = oidName(tv);
        dn += (dn.length() > 0 ? ", " : "") + tv + "=" + tval;
      }
    }
    return dn;
  }

  private static String findOidName(String name) {
    // Linear reverse lookup by value that returns the first match in Hashtable iteration order;
    // the comparison is case-sensitive.
    for (KeyEnumeration ke = MapUtil.keyIterator(oidNames); ke.hasNext();) {
      String oid = (String) ke.next();
      if (name.equals((String) MapUtil.mapGet(oidNames, oid)))
        return oid;
    }
    // If we cannot find it, return as is.
    return name;
  }

  // IA5String (22) for these attributes, PrintableString (19) otherwise.
  private static int dnValueType(String oid) {
    // Any OID not in this list, including a label that findOidName could not resolve, gets tag 19.
    return oid.equals("1.2.840.113549.1.9.1") // PKCS#9 email address
        || oid.equals("0.9.2342.19200300.100.1.25")
        || oid.equals("0.9.2342.19200300.100.1.3")
        || oid.equals("1.2.840.113549.1.9.2")
        ? 22 : 19;
  }

  public static String formatUtcTime(Date date) {
    // The time is formatted in GMT twice. The two-digit-year form is returned for years before
    // 2050 and the four-digit form from 2050 on, which matches the 50 cutoff in parseTime. For
    // example, 2049-06-01 12:00 gives "490601120000Z" and 2050-01-01 00:00 gives
    // "20500101000000Z".
    String sdf1 = "yyMMddHHmmss";
    DateFormat ft1 = new SimpleDateFormat(sdf1);
    ft1.setTimeZone(TimeZone.getTimeZone("GMT"));
    String utc1 = ft1.format(date) + "Z";
    String sdf2 = "yyyyMMddHHmmss";
    DateFormat ft2 = new SimpleDateFormat(sdf2);
    ft2.setTimeZone(TimeZone.getTimeZone("GMT"));
    String utc2 = ft2.format(date) + "Z";
    // Comparing the first four characters as strings works because both sides are four-digit
    // years.
    if (utc2.substring(0, 4).compareTo("2050") < 0)
      return utc1;
    else
      return utc2;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // Key encoding/exporting.

  public static Object exportKeyObject(SecurityParams cert) {
    // Exports both parts: the private key whenever the SecurityParams reports one.
    return exportKeyObject(cert, false);
  }

  public static Object exportKeyObject(SecurityParams cert, boolean exportPublic) {
    // The private key is cast before hasPrivateKey is checked, so with exportPublic false the
    // object returned by getPrivateKey must be an RSAPrivateKey or null.
    RSAPrivateKey key = exportPublic ? null : (RSAPrivateKey) cert.getPrivateKey();
    RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();
    // An empty key text means no public part is exported, even when getPublicKey returns a key.
    if (cert.getKeyText().length() <= 0)
      pub = null;
    if (!cert.hasPrivateKey())
      key = null;
    return rsaKeyObject(key, pub);
  }

  public static Object rsaKeyObject(RSAPrivateKey key, RSAPublicKey pub) {
    // Returns null when neither key is present. Public values are filled first, then private ones
    // overwrite the modulus and, for CRT keys, the public exponent, so the private key wins when
    // both are given. A non-CRT private key leaves the primes, CRT exponents and coefficient null.
    if (key == null && pub == null)
      return null;
    EncryptedKeyParts rkey = new EncryptedKeyParts();
    if (pub != null) {
      rkey.modulus = toUnsignedBytes(pub.getModulus());
      rkey.publicExponent = toUnsignedBytes(pub.getPublicExponent());
    }
    if (key != null) {
      rkey.modulus = toUnsignedBytes(key.getModulus());
      rkey.privateExponent = toUnsignedBytes(key.getPrivateExponent());
      if (key instanceof RSAPrivateCrtKey) {
        RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) key;
        rkey.publicExponent = toUnsignedBytes(crtKey.getPublicExponent());
        rkey.prime1 = toUnsignedBytes(crtKey.getPrimeP());
        rkey.prime2 = toUnsignedBytes(crtKey.getPrimeQ());
        rkey.exponent1 = toUnsignedBytes(crtKey.getPrimeExponentP());
        rkey.exponent2 = toUnsignedBytes(crtKey.getPrimeExponentQ());
        rkey.coefficient = toUnsignedBytes(crtKey.getCrtCoefficient());
      }
    }
    return rkey;
  }

  public static Object exportDsaKeyObject(SecurityParams cert) {
    // Unlike the RSA export there is no public-only switch, so the private key is always read and
    // cast.
    DSAPrivateKey key = (DSAPrivateKey) cert.getPrivateKey();
    DSAPublicKey pub = (DSAPublicKey) cert.getPublicKey();
    if (cert.getKeyText().length() <= 0)
      pub = null;
    if (!cert.hasPrivateKey())
      key = null;
    return dsaKeyObject(key, pub);
  }

  public static Object dsaKeyObject(DSAPrivateKey key, DSAPublicKey pub) {
    // y comes only from the public key and x only from the private key. The domain parameters come
    // from whichever key is processed last, which is the private key when both are given.
    if (key == null && pub == null)
      return null;
    DsaParams dkey = new DsaParams();
    DSAParams params = null;
    if (pub != null) {
      dkey.y = toUnsignedBytes(pub.getY());
      params = pub.getParams();
    }
    if (key != null) {
      dkey.x = toUnsignedBytes(key.getX());
      params = key.getParams();
    }
    // p, g and q stay null when neither key supplied parameters; padDsaKey later reads p.length,
    // so such a holder cannot go through dsaToXml or buildCertificate.
    if (params != null) {
      dkey.p = toUnsignedBytes(params.getP());
      dkey.g = toUnsignedBytes(params.getG());
      dkey.q = toUnsignedBytes(params.getQ());
    }
    return dkey;
  }

  public static Object exportEcKeyObject(SecurityParams cert) {
    ECPrivateKey key = (ECPrivateKey) cert.getPrivateKey();
    ECPublicKey pub = (ECPublicKey) cert.getPublicKey();
    if (cert.getKeyText().length() <= 0)
      pub = null;
    if (!cert.hasPrivateKey())
      key = null;
    return ecKeyObject(key, pub);
  }

  public static Object ecKeyObject(ECPrivateKey key, ECPublicKey pub) {
    // The curve index comes from EcKeyBase.encodeCurveParams, where -1 means not recognized. The
    // private scalar and both public coordinates are trimmed or padded to the curve's coordinate
    // size, so they have fixed width whatever length BigInteger produced.
    if (key == null && pub == null)
      return null;
    EccKeyParams eckey = new EccKeyParams();
    ECParameterSpec param = null;
    int curve = -1;
    if (key != null) {
      param = key.getParams();
      curve = EcKeyBase.encodeCurveParams(param);
      eckey.privateValue =
          EcCurveTable.trimOrPad(toUnsignedBytes(key.getS()), EcCurveTable.getCoordinateSize(curve));
    }
    if (pub != null) {
      param = pub.getParams();
      // The public key's parameters are encoded only when the private key did not already set the
      // curve.
      if (curve == -1)
        curve = EcKeyBase.encodeCurveParams(param);
      eckey.publicX =
          EcCurveTable.trimOrPad(toUnsignedBytes(pub.getW().getAffineX()),
              EcCurveTable.getCoordinateSize(curve));
      eckey.publicY =
          EcCurveTable.trimOrPad(toUnsignedBytes(pub.getW().getAffineY()),
              EcCurveTable.getCoordinateSize(curve));
    }
    // A key that has parameters but an unrecognized curve fails with error 280 rather than
    // returning a holder without a curveId.
    if (param != null) {
      if (curve == -1)
        throw new ErrorUtil(280,
            "Error decoding key: unsupported EC curve.");
      else
        eckey.curveId = curve;
    }
    return eckey;
  }

  public static Object exportEdKeyObject(SecurityParams cert) {
    // Follows the same null rules as the RSA, DSA and EC exports: no key text means no public
    // part, and hasPrivateKey false means no private part.
    EdDsaPrivateKey key = (EdDsaPrivateKey) cert.getPrivateKey();
    EdDsaPublicKey pub = (EdDsaPublicKey) cert.getPublicKey();
    if (cert.getKeyText().length() <= 0)
      pub = null;
    if (!cert.hasPrivateKey())
      key = null;
    return edKeyObject(key, pub);
  }

  public static Object edKeyObject(EdDsaPrivateKey key, EdDsaPublicKey pub) {
    // The private side stores the seed bytes and the public side the raw key bytes. The curve
    // index is taken from the private key when present, otherwise from the public key; -1 with a
    // curve present fails with error 280.
    if (key == null && pub == null)
      return null;
    EccKeyParams eckey = new EccKeyParams();
    EdDSAParameterSpec curve = null;
    int icurve = -1;
    if (key != null) {
      curve = key.getParameters();
      icurve = curve.getCurve();
      eckey.edPrivate = key.getSeedBytes();
    }
    if (pub != null) {
      curve = pub.getParameters();
      if (icurve == -1)
        icurve = curve.getCurve();
      eckey.edPublic = pub.getRawKey();
    }
    if (curve != null) {
      if (icurve == -1)
        throw new ErrorUtil(280,
            "Error decoding key: unsupported EdDSA curve.");
      else
        eckey.curveId = icurve;
    }
    return eckey;
  }

  // DSA key is always extended to 64 bits.
  public static void padDsaKey(DsaParams dkey) {
    // Rounds the bit length of p plus one byte down to a multiple of 64. A 1024-bit p held as 129
    // bytes (with a sign byte) gives (1032+8)/64*64 = 1024, and as 128 bytes gives (1024+8)/64*64
    // = 1024, so both become 128 bytes. p must not be null.
    int game =
        (((dkey.p.length * 8) + 8) / 64) * 64; // next better whole number of 64
    dkey.y = padBytes(game / 8, dkey.y);
    dkey.g = padBytes(game / 8, dkey.g);
    dkey.p = padBytes(game / 8, dkey.p);
    // The size of q follows the size of p. For a 2048-bit p given as 257 bytes, game = 2048, so q
    // and x are padded to 224 bits, which is 28 bytes.
    int qb = 160;
    if (game < 2048)
      qb = 160;
    else if (game < 3072)
      qb = 224;
    else
      qb = 256;
    // x shares q's width; y and g share p's width. padBytes leaves null fields null.
    dkey.q = padBytes(qb / 8, dkey.q);
    dkey.x = padBytes(qb / 8, dkey.x);
  }

  public static void padRsaKey(EncryptedKeyParts rsakey) {
    // A holder without a modulus is left untouched.
    if (rsakey.modulus == null)
      return;
    // Rounds the modulus length to the nearest multiple of 8 bytes and converts to bits. 257 bytes
    // (257 % 8 = 1) rounds down to 256 bytes = 2048 bits, dropping the sign byte; 255 bytes (255 %
    // 8 = 7) rounds up to 256, left-padding one zero.
    int game =
        (rsakey.modulus.length - (rsakey.modulus.length % 8) + (rsakey.modulus.length % 8 < 4
            ? 0 : 8)) * 8;
    rsakey.modulus = padBytes(game / 8, rsakey.modulus);
    rsakey.privateExponent = padBytes(game / 8, rsakey.privateExponent);
    // The CRT values get half the modulus width, 128 bytes for a 2048-bit key. The public exponent
    // is not padded.
    rsakey.prime1 = padBytes(game / 16, rsakey.prime1);
    rsakey.prime2 = padBytes(game / 16, rsakey.prime2);
    rsakey.exponent2 = padBytes(game / 16, rsakey.exponent2);
    rsakey.coefficient = padBytes(game / 16, rsakey.coefficient);
    rsakey.exponent1 = padBytes(game / 16, rsakey.exponent1);
  }

  public static byte[] padBytes(int len, byte[] prm) {
    // Pads or trims to exactly len bytes at the front, as for a big-endian number. Pad 4 on [1,2]
    // gives [0,0,1,2]; trim 2 on [0,0,1,2] drops the leading bytes and keeps [1,2]. Null stays
    // null, and an array already of length len is returned as the same object.
    if (prm == null)
      return null;
    int pad_by = len - prm.length;
    if (pad_by != 0) {
      byte[] result = new byte[prm.length + pad_by];
      if (pad_by > 0)
        System.arraycopy(prm, 0, result, pad_by, prm.length);
      else
        System.arraycopy(prm, -pad_by, result, 0, result.length);
      return result;
    }
    return prm;
  }

  public static String exportKeyXml(SecurityParams cert, boolean exportPrivate) {
    // Only algorithm codes 1 and 2 are exported, as RSA and DSA holders. A null cert, any other
    // code, or a key with neither part yields "".
    if (cert == null)
      return "";
    if (cert.getAlgorithmCode() == 1) {
      Object key = exportKeyObject(cert);
      if (key == null)
        return "";
      return rsaToXml((EncryptedKeyParts) key, exportPrivate);
    } else if (cert.getAlgorithmCode() == 2) {
      Object key = exportDsaKeyObject(cert);
      if (key == null)
        return "";
      return dsaToXml((DsaParams) key, exportPrivate);
    }
    return "";
  }

  public static String rsaToXml(EncryptedKeyParts rsa, boolean exportPrivate) {
    StringBuffer sb = new StringBuffer();
    // padRsaKey changes the caller's EncryptedKeyParts in place, so its fields are fixed width
    // after this call.
    padRsaKey(rsa);
    sb.append("<RSAKeyValue>");
    appendXmlElement(sb, "Modulus", rsa.modulus);
    appendXmlElement(sb, "Exponent", rsa.publicExponent);
    // appendXmlElement skips null or empty fields, so a public-only key written with exportPrivate
    // true still yields just Modulus and Exponent.
    if (exportPrivate) {
      appendXmlElement(sb, "P", rsa.prime1);
      appendXmlElement(sb, "Q", rsa.prime2);
      appendXmlElement(sb, "DP", rsa.exponent1);
      appendXmlElement(sb, "DQ", rsa.exponent2);
      appendXmlElement(sb, "InverseQ", rsa.coefficient);
      appendXmlElement(sb, "D", rsa.privateExponent);
    }
    sb.append("</RSAKeyValue>");
    return sb.toString();
  }

  public static String dsaToXml(DsaParams dsa, boolean exportPrivate) {
    // Padding happens before output so that P, G and Y, and likewise Q and X, share one width
    // each; this requires dsa.p to be non-null.
    padDsaKey(dsa);
    StringBuffer xml = new StringBuffer();
    xml.append("<DSAKeyValue>");
    appendXmlElement(xml, "P", dsa.p);
    appendXmlElement(xml, "Q", dsa.q);
    appendXmlElement(xml, "G", dsa.g);
    appendXmlElement(xml, "Y", dsa.y);
    appendXmlElement(xml, "J", dsa.j);
    if (exportPrivate) {
      appendXmlElement(xml, "X", dsa.x);
    }
    xml.append("</DSAKeyValue>");
    return xml.toString();
  }

  private static void appendXmlElement(StringBuffer sb, String name, byte[] bytes) {
    // Null or empty arrays produce no element at all, rather than an empty one.
    if (bytes != null && bytes.length > 0) {
      sb.append("<" + name + ">");
      sb.append(StringUtil4.toText(StringUtil4.encodeBase64Wrapped(bytes, false)));
      sb.append("</" + name + ">");
    }
  }

  private static byte[] toUnsignedBytes(BigInteger value) {
    // Returns BigInteger's two's-complement bytes, so a positive value whose top bit is set
    // carries a leading 0x00; a 2048-bit modulus becomes 257 bytes until padRsaKey trims it.
    if (value == null)
      return null;
    byte[] b = value.toByteArray();
    return b;
  }

  public static KeyStore openKeyStore(int format, String keyProvider) {
    // Formats 2 and 3 select PKCS#12; 4, 5 and every other value select JKS.
    String type = "jks";
    switch (format) {
      case 2:
      case 3:
        type = "pkcs12";
        break;
      case 4:
      case 5:
        type = "jks";
        break;
      default:
        break;
    }
    try {
      // The provider is used only when its name is non-empty. The store comes back unloaded, as
      // KeyStore.getInstance returns it, so the caller must call load before reading entries.
      return keyProvider != null && keyProvider.length() > 0 ? KeyStore
          .getInstance(type, keyProvider) : KeyStore.getInstance(type);
    } catch (Exception e) {
      // Failures such as an unknown store type or provider are reported as error 271.
      throw new ErrorUtil(271,
          "Cannot open certificate store: " + ErrorUtil.describe(e));
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////
  // Reading files.

  public static byte[] readFileBytes(String path) {
    // Opens the stream first, so a missing path reports error 303 before the length is read. The
    // buffer is sized from File.length cast to int, and a short read reports 305. An empty file
    // reads zero bytes and returns an empty array.
    byte[] data = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(path);
    } catch (IOException ioe) {
      throw new ErrorUtil(303, "Could not open file (" + path
          + ").");
    }
    File file = new File(path);
    data = new byte[(int) file.length()];
    try {
      int offset = 0;
      int bytes;
      // Once the buffer is full, the next call asks for zero bytes, read returns 0 and the loop
      // ends.
      while ((bytes = fis.read(data, offset, data.length - offset)) > 0 && offset < data.length) {
        offset += bytes;
      }
      if (offset < data.length)
        throw new ErrorUtil(305,
            "Could not read file contents: reached unexpected EOF (" + path + ").");
    } catch (IOException ioe) {
      throw new ErrorUtil(305,
          "Could not read file contents (" + path + ").");
    } finally {
      try {
        // Close errors are ignored; the data read so far is already complete or an error has been
        // thrown.
        fis.close();
      } catch (IOException ioe1) {}
    }
    return data;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // PEM.

  // Digests the bytes with the named algorithm.
  public static String decryptToHex(String algorithm, byte[] passPhrase) {
    // A null or empty input returns "" without digesting. A digest failure is swallowed, so the
    // hex of ProviderBase.EMPTY_BYTES is returned instead of an error.
    if (passPhrase == null || passPhrase.length == 0)
      return "";
    byte[] keybytes = ProviderBase.EMPTY_BYTES;
    try {
      byte[] digest = Digest3.createDigest(algorithm).digest(passPhrase);
      keybytes = digest;
    } catch (Exception ex) {}
    return StringUtil4.bytesToString(StringUtil4.toHexRange(8, keybytes, 0, keybytes.length));
  }

  protected static byte[] unwrapPemBytes(byte[] keyBytes) {
    // matches() requires the whole text to fit the pattern, so DER input, or text with extra
    // content after the END line, is returned unchanged instead of decoded.
    String keytext = StringUtil4.toText(keyBytes);
    RegexMatch matcher = pemPattern.matcher(keytext);
    if (matcher.matches()) {
      // Group 9 is the base64 body without its header lines.
      byte[] body = ensureUnsignedEncoding(StringUtil4.decodeBase64(matcher.group(9)));
      return body;
    }
    return keyBytes;
  }

  public static byte[] ensureUnsignedEncoding(byte[] bytes) {
    // Prepends exactly one byte from prependZeros(1, …) unless StringUtil4.hasLeadingZero reports
    // one is already there.
    if (!StringUtil4.hasLeadingZero(bytes))
      bytes = StringUtil4.prependZeros(1, bytes);
    return bytes;
  }

  // Decrypts PEM key data with a key derived from the password.
  public static byte[] decryptPemPayload(byte[] data, String pass, String cipherAlgorithm,
      byte[] key, boolean maintainSalt) {
    // No hash name, zero iterations and no explicit IV, so the IV comes from the salt buffer or
    // the key, depending on maintainSalt.
    return decryptPemPayload(data, pass, cipherAlgorithm, key, maintainSalt, null, 0, null);
  }

  // Decrypts PEM key data with a key derived from the password.
  public static byte[] decryptPemPayload(byte[] data, String pass, String cipherAlgorithm,
      byte[] key, boolean maintainSalt, String hashAlgorithm, int iterations, byte[] passPhrase) {
    // A null cipher name or "none" returns the input array itself, not a copy.
    if (cipherAlgorithm == null || cipherAlgorithm.equalsIgnoreCase("none"))
      return data;
    BlockCipher2 cipher = null;
    byte[] keyBytes = null;
    byte[] saltBytes = null;
    String algorithm = "";
    int size = 0;
    // The three 3DES names are compared case-sensitively and use a 24-byte key; "AES-128-CBC" is
    // compared case-insensitively and uses 16 bytes. Any other name fails with error 271.
    if (cipherAlgorithm.equals("DES-EDE3-CBC")
        || (cipherAlgorithm.equals("3des-cbc"))
        || cipherAlgorithm.equals("DES-EDE3-CFB")) {
      algorithm = "3des";
      size = 24;
    } else if (cipherAlgorithm.equalsIgnoreCase("AES-128-CBC")) {
      algorithm = "aes";
      size = 16;
    } else
      throw new ErrorUtil(271,
          "Cannot open certificate store: " + "unknown algorithm identifer \"" + cipherAlgorithm
              + "\".");
    keyBytes = new byte[size];
    if (maintainSalt)
      saltBytes = new byte[8];
    try {
      cipher = CipherUtil.createSymmetricCipher(algorithm);
    } catch (Exception e) {
      throw new ErrorUtil(271, ErrorUtil
          .describe(e));
    }
    // Of the accepted names, only "DES-EDE3-CFB" ends in "CFB".
    CipherUtil.setBlockSize(cipher, cipherAlgorithm.endsWith("CFB") ? 4 : 1);
    CipherUtil.setRoundCount(cipher, 1);
    try {
      KeyDeriver2 pbes = new KeyDeriver2();
      if (hashAlgorithm != null)
        pbes.setAlgorithm(hashAlgorithm);
      // pass goes to setSalt and the key bytes go to setSecret, trimmed to their first 8 bytes
      // when longer. For a 16-byte value only 8 bytes feed the derivation, while all 16 may still
      // serve as the IV below.
      pbes.setSalt(pass);
      if (key != null && key.length > 8)
        pbes.setSecret(StringUtil4.copyRange(key, 0, 8));
      else
        pbes.setSecret(key);
      pbes.deriveInto(iterations, keyBytes, null, maintainSalt);
      // IV precedence: a non-empty passPhrase first, then the salt buffer when maintainSalt is
      // true, otherwise the key bytes.
      byte[] iv = maintainSalt ? saltBytes : key;
      if (passPhrase != null && passPhrase.length > 0)
        iv = passPhrase;
      BlockTransform2 decryptor = cipher.createDecryptor(keyBytes, iv);
      data = decryptor.processBytes(data, 0, data.length);
    } catch (Exception ex) {
      throw new ErrorUtil(271,
          "Cannot open certificate store: " + "could not decrypt data ("
              + ErrorUtil.describe(ex) + ").");
    }
    return data;
  }

  public static byte[] encryptPemPayload(byte[] data, String pass, byte[] key) {
    // An empty cipher name selects 3DES, and the key bytes double as the IV.
    return encryptPemPayload(data, pass, "", key, null, 0, null);
  }

  public static byte[] encryptPemPayload(byte[] data, String pass, String cipherAlgorithm,
      byte[] key, String hashAlgorithm, int iterations, byte[] passPhrase) {
    BlockCipher2 cipher = null;
    byte[] keyBytes = null;
    byte[] saltBytes = null;
    String algorithm = "";
    int size = 0;
    // Unlike decryption, an empty cipher name is accepted here and defaults to 3DES with a 24-byte
    // key.
    if (StringUtil4.isEmpty(cipherAlgorithm)
        || (cipherAlgorithm.equals("DES-EDE3-CBC"))
        || (cipherAlgorithm.equals("3des-cbc"))
        || cipherAlgorithm.equals("DES-EDE3-CFB")) {
      algorithm = "3des";
      size = 24;
    } else if (cipherAlgorithm.equalsIgnoreCase("AES-128-CBC")) {
      algorithm = "aes";
      size = 16;
    } else
      throw new ErrorUtil(271,
          "Cannot open certificate store: " + "unknown algorithm identifer \"" + cipherAlgorithm
              + "\".");
    keyBytes = new byte[size];
    try {
      cipher = CipherUtil.createSymmetricCipher(algorithm);
    } catch (Exception e) {
      throw new ErrorUtil(271, ErrorUtil
          .describe(e));
    }
    CipherUtil.setBlockSize(cipher, cipherAlgorithm.endsWith("CFB") ? 4 : 1);
    CipherUtil.setRoundCount(cipher, 2);
    try {
      KeyDeriver2 pbes = new KeyDeriver2();
      if (hashAlgorithm != null)
        pbes.setAlgorithm(hashAlgorithm);
      // The same key derivation as in decryptPemPayload, without maintainSalt, so a payload
      // encrypted here decrypts with the same pass, key and IV there.
      pbes.setSalt(pass);
      if (key != null && key.length > 8)
        pbes.setSecret(StringUtil4.copyRange(key, 0, 8));
      else
        pbes.setSecret(key);
      pbes.deriveInto(iterations, keyBytes, null, false);
      // A non-empty passPhrase replaces the key as the IV; encryptPrivateKeyPkcs8 uses this to
      // supply its own random IV.
      byte[] iv = key;
      if (passPhrase != null && passPhrase.length > 0)
        iv = passPhrase;
      BlockTransform2 encryptor = cipher.createEncryptor(keyBytes, iv);
      return encryptor.processBytes(data, 0, data.length);
    } catch (Exception ex) {
      throw new ErrorUtil(271,
          "Could not encrypt data (" + ErrorUtil.describe(ex) + ").");
    }
  }

  public static byte[] encryptPemBlock(byte[] keyBytes, String label, String pass) {
    // Eight random bytes serve as both the key-derivation input and the IV. They are written as
    // hex into the DEK-Info header, so a reader can pass them back to decryptPemPayload.
    byte[] b = CryptoFactory.randomBytes(8);
    byte[] encrypted = encryptPemPayload(keyBytes, pass, b);
    // The headers always name DES-EDE3-CBC, which matches the default cipher chosen by the
    // three-argument encryptPemPayload. The body is wrapped at 64 columns after a blank line that
    // ends the headers.
    byte[] p2 =
        StringUtil4.wrapPem(encrypted, label, 5,
            64, "Proc-Type: 4,ENCRYPTED\r\n" + "DEK-Info: DES-EDE3-CBC,"
                + StringUtil4.toText(StringUtil4.toHex(8, b, true)) + "\r\n\r\n");
    return p2;
  }

  public static byte[] decryptAes256Payload(byte[] data, String password, String algorithm) {
    // Null or "none" returns the data unchanged; the name is lower-cased, so only "aes256-cbc" in
    // any case is accepted.
    if (algorithm != null && !algorithm.equalsIgnoreCase("none")) {
      algorithm = algorithm.toLowerCase();
      BlockCipher2 cipher = null;
      if (algorithm.equals("aes256-cbc")) {
        try {
          cipher = CipherUtil.createSymmetricCipher("aes");
        } catch (Exception e) {
          throw new ErrorUtil(271, ErrorUtil
              .describe(e));
        }
        CipherUtil.setBlockSize(cipher, 1);
      } else
        throw new ErrorUtil(271,
            "Cannot open certificate store: " + "unknown algorithm identifer \"" + algorithm
                + "\".");
      try {
        byte[] pwdbytes = StringUtil4.passwordToBytes(password);
        // Builds a 32-byte key from two SHA-1 blocks. Each block hashes a four-byte counter (0,
        // then 1) followed by the password bytes. The first 20-byte digest fills key[0..19], and
        // the first 12 bytes of the second fill key[20..31].
        byte[] key = new byte[32];
        HashAlgorithm dig = CryptoFactory.createDigest("SHA1");
        dig.updateTo(new byte[] { 0, 0, 0, 0 }, 0, 4, key, 0);
        dig.processBytes(pwdbytes, 0, pwdbytes.length);
        System.arraycopy(CryptoFactory.finishHash(dig), 0, key, 0, 20);
        dig.reset();
        dig.updateTo(new byte[] { 0, 0, 0, 1 }, 0, 4, key, 20);
        dig.processBytes(pwdbytes, 0, pwdbytes.length);
        System.arraycopy(CryptoFactory.finishHash(dig), 0, key, 20, 12);
        BlockTransform2 decryptor = cipher.createDecryptor(key, new byte[16]);
        data = decryptor.processBytes(data, 0, data.length);
      } catch (Exception ex) {
        throw new ErrorUtil(271,
            "Cannot open certificate store: " + "could not decrypt data ("
                + ErrorUtil.describe(ex) + ").");
      }
    }
    return data;
  }

  private static PrivateKeyInfo rsaPrivateKeyInfo(EncryptedKeyParts rsakey) {
    // Every field passes through prependZeroIfNegative, which reads element 0, so all eight RSA
    // values must be non-null and non-empty. The encoded RSA key becomes the private-key content
    // of a version-0 PrivateKeyInfo.
    RsaPrivateKeyAsn1 rsapk = new RsaPrivateKeyAsn1();
    rsapk.version.value = 0;
    rsapk.modulus.value = prependZeroIfNegative(rsakey.modulus);
    rsapk.publicExponent.value = prependZeroIfNegative(rsakey.publicExponent);
    rsapk.privateExponent.value = prependZeroIfNegative(rsakey.privateExponent);
    rsapk.prime1.value = prependZeroIfNegative(rsakey.prime1);
    rsapk.prime2.value = prependZeroIfNegative(rsakey.prime2);
    rsapk.exponent1.value = prependZeroIfNegative(rsakey.exponent1);
    rsapk.exponent2.value = prependZeroIfNegative(rsakey.exponent2);
    rsapk.coefficient.value = prependZeroIfNegative(rsakey.coefficient);
    rsapk.otherPrimes.setStrict(false);
    PrivateKeyInfo rpk = new PrivateKeyInfo();
    rpk.version.value = 0;
    rpk.algorithm.algorithm.oid = "1.2.840.113549.1.1.1";
    rpk.privateKey.content = rsapk.getBytes();
    rpk.attributes.setPresent(true);
    return rpk;
  }

  private static PrivateKeyInfo dsaPrivateKeyInfo(DsaParams dsakey) {
    // The domain parameters go into the algorithm identifier and only x into the private-key
    // content; y is not stored.
    DsaParameters dsasv = new DsaParameters();
    dsasv.g.value = prependZeroIfNegative(dsakey.g);
    dsasv.p.value = prependZeroIfNegative(dsakey.p);
    dsasv.q.value = prependZeroIfNegative(dsakey.q);
    DsaPrivateValue dsapk = new DsaPrivateValue();
    dsapk.value = prependZeroIfNegative(dsakey.x);
    PrivateKeyInfo rpk = new PrivateKeyInfo();
    rpk.version.value = 0;
    rpk.algorithm.algorithm.oid = "1.2.840.10040.4.1";
    rpk.algorithm.parameters = dsasv;
    rpk.privateKey.content = dsapk.getBytes();
    rpk.attributes.setPresent(true);
    return rpk;
  }

  public static byte[] buildPkcs12(String subject, int serialNumber, String password,
      int startDays, int validDays, SecurityParams issuCert, KeyContainer keyContainer,
      Vector extensions, int keySize, String signatureAlgorithm) throws Exception {
    // The key type is DSA when either the issuer or the key container reports "DSA", and RSA
    // otherwise; keyContainer is consulted only for its algorithm name.
    String algo = "1.2.840.113549.1.1.1";
    String sigalgo = signatureAlgorithmOid(signatureAlgorithm);
    if (issuCert != null && issuCert.getKeyAlgorithm().equals("DSA")) {
      algo = "1.2.840.10040.4.1";
      sigalgo = "1.2.840.10040.4.3";
    } else if (keyContainer != null && keyContainer.getKeyAlgorithm().equals("DSA")) {
      algo = "1.2.840.10040.4.1";
      sigalgo = "1.2.840.10040.4.3";
    }
    Object keys = null;
    PrivateKeyInfo privateKeyInfo = null;
    if (algo.equals("1.2.840.113549.1.1.1")) {
      // A new key pair of keySize bits is generated for every call; the same holder is later
      // signed into the certificate so that key and certificate match.
      AsymmetricAlgorithm keyGenerator = BinaryCodec.getAsymmetricCipher("RSA");
      BinaryCodec.setKeyBits(keyGenerator, keySize);
      EncryptedKeyParts rsakey = (EncryptedKeyParts) BinaryCodec.processAsymmetric(keyGenerator, true);
      privateKeyInfo = rsaPrivateKeyInfo(rsakey);
      keys = rsakey;
    } else if (algo.equals("1.2.840.10040.4.1")) {
      AsymmetricAlgorithm keyGenerator = BinaryCodec.getAsymmetricCipher("DSA");
      BinaryCodec.setKeyBits(keyGenerator, keySize);
      DsaParams dsakey = (DsaParams) BinaryCodec.processAsymmetric(keyGenerator, true);
      privateKeyInfo = dsaPrivateKeyInfo(dsakey);
      keys = dsakey;
    }
    SequenceCodec2 pbes = new SequenceCodec2();
    byte[] b = CryptoFactory.randomBytes(8);
    CryptoFactory.fillRandom(b);
    // Salt and iteration count (2000) live in pbes, which the key bag's header references, and
    // pkcs12PbeCipher encrypts with exactly these values.
    pbes.first.content = b;
    pbes.second.value = 2000;
    Pkcs12Info pkcs8sb = new Pkcs12Info();
    pkcs8sb.header.algorithm.oid = "1.2.840.113549.1.12.1.3";
    pkcs8sb.header.parameters = pbes;
    pkcs8sb.body.content =
        pkcs12PbeCipher(privateKeyInfo.getBytes(), "1.2.840.113549.1.12.1.3", pbes.first.content,
            pbes.second.value, password);
    Attribute2 keyId = new Attribute2();
    keyId.oid.oid = "1.2.840.113549.1.9.21";
    TaggedBytes sb = new TaggedBytes();
    // The same keyId attribute object is attached to the key bag and to the first certificate bag,
    // which links the two.
    sb.content = StringUtil4.intToBytes(16777216);
    keyId.values.add(sb);
    Attribute2 alias2 = new Attribute2();
    alias2.oid.oid = "1.2.840.113549.1.9.20";
    String skey = "";
    Random random = new Random();
    // The friendly name is 18 random digits, each 0–8 because of nextInt(9), stored as a UTF-16BE
    // BMPString (tag 30).
    for (int ix = 0; ix < 18; ix++)
      skey += random.nextInt(9);
    AsnDecoder v = new AsnDecoder();
    v.setTagNumber(30);
    v.content = StringUtil4.encodeString(skey, "UTF-16BE");
    alias2.values.add(v);
    ContentInfoCodec2 pkcs8ci = new ContentInfoCodec2();
    pkcs8ci.oidCodec.oid = "1.2.840.113549.1.12.10.1.2";
    pkcs8ci.cipherCodec.delegate = pkcs8sb;
    pkcs8ci.flagCodec.addChild(keyId);
    pkcs8ci.flagCodec.addChild(alias2);
    SafeBagListExtension pkcs8sbs = new SafeBagListExtension();
    pkcs8sbs.addChild(pkcs8ci);
    ChunkFilter pkcs1ein = new ChunkFilter();
    // The key bag list is serialized here, before the salt array b is refilled further down.
    // Serializing it any later would write the second salt into the key bag's parameters.
    pkcs1ein.content = pkcs8sbs.getBytes();
    ContentInfo2 pkcs1ci = new ContentInfo2();
    pkcs1ci.contentType.oid = "1.2.840.113549.1.7.1";
    pkcs1ci.buffer.delegate = pkcs1ein;
    // The certificate is issued for the freshly generated key, with the same subject, validity and
    // extension settings the caller passed.
    CompositeCodec2 certBag = buildCertificate(keys, subject, serialNumber, startDays, validDays,
        issuCert, extensions, signatureAlgorithm);
    TaggedBytes certInErr = new TaggedBytes();
    certInErr.content = certBag.getBytes();
    SafeBagListExtension cercf = new SafeBagListExtension();
    addCertificateBag(cercf, keyId, certInErr);
    if (issuCert != null) {
      SecurityParams[] chain = issuCert.getCertificateChain();
      // Each certificate in the issuer's chain gets its own certificate bag without a key id.
      for (int ix = 0; ix < chain.length; ix++) {
        TaggedBytes certInErr2 = new TaggedBytes();
        certInErr2.content = chain[ix].getEncodedCert();
        addCertificateBag(cercf, null, certInErr2);
      }
    }
    // Refills the same array that pbes.first.content refers to, so the certificate bags are
    // encrypted and described with a fresh salt while the same 2000 iterations are kept.
    CryptoFactory.fillRandom(b);
    pbes.first.content = b;
    Asn1Container cic2c = new Asn1Container();
    cic2c.firstElement.value = 0;
    cic2c.secondElement.adapterElement.oid = "1.2.840.113549.1.7.1";
    cic2c.secondElement.valueElement.algorithm.oid = "1.2.840.113549.1.12.1.6";
    cic2c.secondElement.valueElement.parameters = pbes;
    cic2c.secondElement.chunkElement.content =
        pkcs12PbeCipher(cercf.getBytes(), "1.2.840.113549.1.12.1.6", pbes.first.content,
            pbes.second.value, password);
    ContentInfo2 aecic2 = new ContentInfo2();
    aecic2.contentType.oid = "1.2.840.113549.1.7.6";
    aecic2.buffer.delegate = cic2c;
    // The authenticated safe holds the plain data content with the key bag first, then the
    // encrypted certificate bags.
    ContentInfoSequence ics = new ContentInfoSequence();
    ics.addChild(pkcs1ci);
    ics.addChild(aecic2);
    Pkcs12Mac mac = new Pkcs12Mac();
    mac.digestInfo.header.algorithm.oid = "1.3.14.3.2.26";
    mac.digestInfo.header.parameters.setStrict(false);
    // A 20-byte random MAC salt; computeHmacSha1Mac keys an HMAC-SHA1 over the same ics bytes that
    // are stored as content below.
    byte[] macsalt = new byte[20];
    CryptoFactory.fillRandom(macsalt);
    mac.macSalt.content = macsalt;
    mac.digestInfo.body.content = computeHmacSha1Mac(ics.getBytes(), macsalt, password);
    mac.iterations.setStrict(false);
    SequenceEncoder2 pfx3 = new SequenceEncoder2();
    // PFX version 3, with the authenticated safe wrapped as data content and the MAC block
    // attached.
    pfx3.versionEncoder.value = 3;
    pfx3.serialEncoder.contentType.oid = "1.2.840.113549.1.7.1";
    TaggedBytes a = new TaggedBytes(ics.getBytes());
    pfx3.serialEncoder.buffer.delegate = a;
    pfx3.optionalFlag = mac;
    return pfx3.getBytes();
  }

  public static CompositeCodec2 buildCertificate(Object keyObject, String alias, int serialNumber,
      int startDays, int validDays, SecurityParams issuCert, Vector extensions,
      String signatureAlgorithm) throws CryptoException3 {
    // keyObject can be EncryptedKeyParts, DsaParams, or EccKeyParams.
    String algo = "1.2.840.113549.1.1.1";
    // Key type is decided by the holder's class: DsaParams selects DSA; EccKeyParams selects
    // curveId 3 or 4 for the EdDSA OIDs and anything else for EC; every other object falls to RSA
    // and is cast to EncryptedKeyParts.
    String sigalgo = signatureAlgorithmOid(signatureAlgorithm);
    if (keyObject instanceof DsaParams) {
      algo = "1.2.840.10040.4.1";
      sigalgo = "1.2.840.10040.4.3";
    } else if (keyObject instanceof EccKeyParams) {
      if (((EccKeyParams) keyObject).curveId == 3) {
        algo = "1.3.101.112";
        sigalgo = "1.3.101.112";
      } else if (((EccKeyParams) keyObject).curveId == 4) {
        algo = "1.3.101.113";
        sigalgo = "1.3.101.113";
      } else {
        algo = "1.2.840.10045.2.1";
        sigalgo = "1.2.840.10045.4.3.2";
      }
    }

    IntegerField v = new IntegerField();
    // Version value 2 marks an X.509 v3 certificate, which the extensions block requires.
    v.value = 2;
    CompositeCodec2 cic2 = new CompositeCodec2();
    cic2.tbsCertificate.version.delegate = v;
    // The bytes from intToBytes are read as an unsigned magnitude, so even a negative int yields a
    // positive serial, and toByteArray then adds a 0x00 where the top bit is set.
    cic2.tbsCertificate.serialNumber.content = new BigInteger(1, StringUtil4.intToBytes(serialNumber)).toByteArray();
    // Without an issuer the certificate is self-issued, with issuer and subject both parsed from
    // alias.
    if (issuCert == null)
      cic2.tbsCertificate.issuer = parseDn(alias);
    else
      cic2.tbsCertificate.issuer = parseDn(issuCert.getSubjectDn());
    // Both dates are counted from the current local time. validDays is added to the start date, so
    // startDays -1 and validDays 365 give notBefore = yesterday and notAfter = 364 days from now;
    // formatUtcTime writes them in GMT.
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DATE, startDays);
    Date dbeg = cal.getTime();
    cal.add(Calendar.DATE, validDays);
    Date dend = cal.getTime();
    cic2.tbsCertificate.validity.notBefore.value = formatUtcTime(dbeg);
    cic2.tbsCertificate.validity.notAfter.value = formatUtcTime(dend);
    cic2.tbsCertificate.subject = parseDn(alias);
    byte[] pk = null;

    if (algo.equals("1.2.840.113549.1.1.1")) {
      EncryptedKeyParts rsakey = (EncryptedKeyParts) keyObject;
      // Pads the caller's holder in place, so the same fixed-width values go into the certificate
      // and into the signing below.
      padRsaKey(rsakey);
      keyObject = rsakey;
      TwoPartCodec rpk = new TwoPartCodec();
      rpk.second.value = rsakey.publicExponent;
      rpk.first.value = rsakey.modulus;
      pk = rpk.getBytes();
      // The extra leading zero byte is the BIT STRING unused-bits count. pk keeps the unprefixed
      // bytes and is the fallback signature value when no signing branch runs.
      byte[] b = new byte[pk.length + 1];
      System.arraycopy(pk, 0, b, 1, pk.length);
      cic2.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.oid = "1.2.840.113549.1.1.1";
      cic2.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.value = b;
      cic2.tbsCertificate.subjectPublicKeyInfo.publicKey = rpk;
      cic2.tbsCertificate.signature.algorithm.oid = sigalgo;
    } else if (algo.equals("1.2.840.10040.4.1")) {
      DsaParams dsakey = (DsaParams) keyObject;
      // DSA domain parameters go in the algorithm identifier, and only y is encoded in the key
      // bits.
      padDsaKey(dsakey);
      keyObject = dsakey;
      DsaParameters dsasv = new DsaParameters();
      dsasv.g.value = dsakey.g;
      dsasv.p.value = dsakey.p;
      dsasv.q.value = dsakey.q;
      DsaPublicKey dsapk = new DsaPublicKey();
      dsapk.value = dsakey.y;
      pk = dsapk.getBytes();
      byte[] b = new byte[pk.length + 1];
      System.arraycopy(pk, 0, b, 1, pk.length);
      cic2.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.oid = "1.2.840.10040.4.1";
      cic2.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.value = b;
      cic2.tbsCertificate.subjectPublicKeyInfo.publicKey = dsapk;
      cic2.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters = dsasv;
      cic2.tbsCertificate.signature.algorithm.oid = sigalgo;
    } else if (algo.equals("1.2.840.10045.2.1")) {
      EccKeyParams eckey = (EccKeyParams) keyObject;
      // Only the public point is needed for EC; the key is encoded as an uncompressed point for
      // the curve.
      if (eckey.publicX == null || eckey.publicY == null)
        throw new ErrorUtil("No EC public key.");
      byte[] point = EcKeyBase.encodeUncompressedPoint(eckey.publicX, eckey.publicY, eckey.curveId);
      ByteArrayItem ecpk = new ByteArrayItem(point);
      byte[] b = new byte[point.length + 1];
      System.arraycopy(point, 0, b, 1, point.length);
      cic2.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.oid = "1.2.840.10045.2.1";
      cic2.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.value = b;
      cic2.tbsCertificate.subjectPublicKeyInfo.publicKey = ecpk;
      ObjectIdentifier3 oin = new ObjectIdentifier3();
      oin.oid = EcCurveTable.getOid(eckey.curveId);
      // The signature OID is taken from the curve, so the caller's signatureAlgorithm is ignored
      // for EC keys; curves other than 0–2 throw.
      sigalgo = curveSignatureOid(eckey.curveId);
      cic2.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters = oin;
      cic2.tbsCertificate.signature.algorithm.oid = sigalgo;
    } else if (algo.equals("1.3.101.112")
        || algo.equals("1.3.101.113")) {
      EccKeyParams eckey = (EccKeyParams) keyObject;
      // Both halves are required because a self-signed EdDSA certificate is signed with edPrivate
      // below.
      if (eckey.edPublic == null || eckey.edPrivate == null)
        throw new ErrorUtil("No EdDSA public key.");
      ByteArrayItem ecpk = new ByteArrayItem(eckey.edPublic);
      byte[] b = new byte[eckey.edPublic.length + 1];
      System.arraycopy(eckey.edPublic, 0, b, 1, eckey.edPublic.length);
      cic2.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.oid =
          algo.equals("1.3.101.112") ? "1.3.101.112"
              : "1.3.101.113";
      cic2.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.value = b;
      cic2.tbsCertificate.subjectPublicKeyInfo.publicKey = ecpk;
      ObjectIdentifier3 oin = new ObjectIdentifier3();
      oin.oid = EcCurveTable.getOid(eckey.curveId);
      cic2.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters = oin;
      cic2.tbsCertificate.signature.algorithm.oid = sigalgo;
    }
    // Each CertExtension name is used as the extension OID. Active extensions are marked critical
    // with a single 0xFF byte, the DER encoding of TRUE.
    if (extensions != null && extensions.size() > 0) {
      cic2.tbsCertificate.extensions.setStrict(true);
      ExtensionList3 xl = new ExtensionList3();
      for (int ix = 0; ix < extensions.size(); ix++) {
        CertExtension cei = (CertExtension) extensions.get(ix);
        String oid = cei.getName();
        AttributeEntry cerwar = new AttributeEntry();
        cerwar.oid.oid = oid;
        cerwar.value.content = cei.getData();
        if (cei.getActive()) {
          cerwar.critical.setStrict(true);
          cerwar.critical.content = new byte[] { (byte) 0xff };
        } else
          cerwar.critical.setStrict(false);
        xl.addChild(cerwar);
      }
      cic2.tbsCertificate.extensions.content = xl.getBytes();
    }
    // sigalgo reflects the new key's type, and for RSA issuers hashName must recognize it,
    // otherwise CryptoException3 is thrown.
    byte[] signature = pk;
    if (issuCert != null) {
      if (issuCert.getAlgorithmCode() == 1) {
        cic2.signatureAlgorithm.algorithm.oid = sigalgo;
        signature =
            BinaryCodec.signData((EncryptedKeyParts) exportKeyObject(issuCert), cic2.tbsCertificate.encode().toByteArray(),
                hashName(sigalgo));
      } else if (issuCert.getAlgorithmCode() == 2) {
        cic2.signatureAlgorithm.algorithm.oid = sigalgo;
        // The issuer's DSA signature is split in half: the first half becomes r and the second s,
        // so a 40-byte raw signature becomes two 20-byte integers.
        byte[] sig =
            BinaryCodec.signData((DsaParams) exportDsaKeyObject(issuCert), cic2.tbsCertificate.encode().toByteArray(),
                "SHA1");
        TwoPartCodec dsasv = new TwoPartCodec();
        dsasv.first.value = StringUtil4.copyRange(sig, 0, sig.length / 2);
        dsasv.second.value = StringUtil4.copyRange(sig, sig.length / 2, sig.length / 2);
        signature = dsasv.getBytes();
      } else if (issuCert.getAlgorithmCode() == 3)
        throw new ErrorUtil("Issue EC certificate is not supported.");
      else if (issuCert.getAlgorithmCode() == 4)
        throw new ErrorUtil("Issue EdDSA certificate is not supported.");
    } else {
      // Without an issuer the certificate is signed with its own key, so keyObject must hold
      // private values.
      if (algo.equals("1.2.840.113549.1.1.1")) {
        cic2.signatureAlgorithm.algorithm.oid = sigalgo;
        signature =
            BinaryCodec.signData((EncryptedKeyParts) keyObject, cic2.tbsCertificate.encode().toByteArray(), hashName(sigalgo));
      } else if (algo.equals("1.2.840.10040.4.1")) {
        cic2.signatureAlgorithm.algorithm.oid = sigalgo;
        byte[] sig =
            BinaryCodec.signData((DsaParams) keyObject, cic2.tbsCertificate.encode().toByteArray(), "SHA1");
        TwoPartCodec dsasv = new TwoPartCodec();
        dsasv.first.value = StringUtil4.copyRange(sig, 0, sig.length / 2);
        dsasv.second.value = StringUtil4.copyRange(sig, sig.length / 2, sig.length / 2);
        signature = dsasv.getBytes();
      } else if (algo.equals("1.2.840.10045.2.1")) {
        cic2.signatureAlgorithm.algorithm.oid = sigalgo;
        byte[] ds =
            BinaryCodec.signData((EccKeyParams) keyObject, cic2.tbsCertificate.encode().toByteArray(),
                hashNameEc(sigalgo));
        // The raw ECDSA output is split into r and s halves the same way as DSA.
        TwoPartCodec ecsv = new TwoPartCodec();
        ecsv.first.value = StringUtil4.copyRange(ds, 0, ds.length / 2);
        ecsv.second.value = StringUtil4.copyRange(ds, ds.length / 2, ds.length / 2);
        signature = ecsv.getBytes();
      } else if (algo.equals("1.3.101.112")
          || algo.equals("1.3.101.113")) {
        cic2.signatureAlgorithm.algorithm.oid = sigalgo;
        cic2.signatureAlgorithm.parameters.setStrict(false);
        signature =
            BinaryCodec.signData((EccKeyParams) keyObject, cic2.tbsCertificate.encode().toByteArray(),
                null);
      }
    }
    // Prepends the zero unused-bits byte of the BIT STRING.
    byte[] sigbits = new byte[signature.length + 1];
    System.arraycopy(signature, 0, sigbits, 1, signature.length);
    cic2.signature.value = sigbits;
    return cic2;
  }

  public static boolean verifyCertificate(byte[] certIn, byte[] publicKeyIn)
      throws CryptoException3 {
    // The certificate bytes are decoded, and publicKeyIn is wrapped as a SecurityParams whose key
    // type selects the verification branch.
    ExtendedCertificateOrCertificateParser cic2 = new ExtendedCertificateOrCertificateParser();
    cic2.decode(certIn);
    return verifyCertificateSignature(cic2.sequenceChoice, new SecurityParams(publicKeyIn));
  }

  public static boolean verifyCertificateSignature(CompositeCodec2 cic2,
      SecurityParams issuCert) throws CryptoException3 {
    // Dispatches on the issuer's algorithm code and returns false for codes other than 1–4. The
    // RSA branch passes the stored signature value unchanged, while the others skip its first
    // byte.
    if (issuCert.getAlgorithmCode() == 1)
      return BinaryCodec.verifySignature((EncryptedKeyParts) exportKeyObject(issuCert),
          cic2.signature.value, cic2.tbsCertificate.encode().toByteArray(), hashName(cic2.signatureAlgorithm.algorithm.oid));
    else if (issuCert.getAlgorithmCode() == 2) {
      DsaParams dsakf = (DsaParams) exportDsaKeyObject(issuCert);
      TwoPartCodec dsasv = new TwoPartCodec();
      // Decoding starts at offset 1, past the unused-bits byte, and r and s are concatenated into
      // the raw form verifySignature expects.
      dsasv.decode(cic2.signature.value, 1);
      byte[] b = new byte[dsasv.first.value.length + dsasv.second.value.length];
      System.arraycopy(dsasv.first.value, 0, b, 0, dsasv.first.value.length);
      System.arraycopy(dsasv.second.value, 0, b, dsasv.first.value.length, dsasv.second.value.length);
      return BinaryCodec.verifySignature(dsakf, b, cic2.tbsCertificate.encode().toByteArray(), "SHA1");
    } else if (issuCert.getAlgorithmCode() == 3) {
      EccKeyParams eckf = (EccKeyParams) exportEcKeyObject(issuCert);
      // XmlWriter is used here only to copy bytes 1..end of the signature, dropping the
      // unused-bits byte.
      XmlWriter w = new XmlWriter(cic2.signature.value, 1, cic2.signature.value.length - 1);
      byte[] sigins = w.toByteArray();
      return BinaryCodec.verifySignature(eckf, sigins, cic2.tbsCertificate.encode().toByteArray(),
          hashNameEc(cic2.signatureAlgorithm.algorithm.oid));
    } else if (issuCert.getAlgorithmCode() == 4) {
      EccKeyParams edkf = (EccKeyParams) exportEdKeyObject(issuCert);
      XmlWriter w = new XmlWriter(cic2.signature.value, 1, cic2.signature.value.length - 1);
      byte[] sigins = w.toByteArray();
      return BinaryCodec.verifySignature(edkf, sigins, cic2.tbsCertificate.encode().toByteArray(), null);
    }
    return false;
  }

  private static String hashName(String sigName) throws CryptoException3 {
    // Covers the RSA signature OIDs that signatureAlgorithmOid can return, plus 1.3.14.3.2.29;
    // every other OID throws.
    if (sigName.equals("1.2.840.113549.1.1.2"))
      return "MD2";
    else if (sigName.equals("1.2.840.113549.1.1.4"))
      return "MD5";
    else if (sigName.equals("1.2.840.113549.1.1.5")
        || sigName.equals("1.3.14.3.2.29"))
      return "SHA1";
    else if (sigName.equals("1.2.840.113549.1.1.11"))
      return "SHA256";
    else if (sigName.equals("1.2.840.113549.1.1.12"))
      return "SHA384";
    else if (sigName.equals("1.2.840.113549.1.1.13"))
      return "SHA512";
    else if (sigName.equals("1.2.840.113549.1.1.14"))
      return "SHA224";
    throw new CryptoException3("Unsupported hash.");
  }

  private static String hashNameEc(String sigName) throws CryptoException3 {
    // ECDSA signature OIDs only; the three that curveSignatureOid returns map to SHA256, SHA384
    // and SHA512.
    if (sigName.equals("1.2.840.10045.4.1"))
      return "SHA1";
    else if (sigName.equals("1.2.840.10045.4.3.2"))
      return "SHA256";
    else if (sigName.equals("1.2.840.10045.4.3.3"))
      return "SHA384";
    else if (sigName.equals("1.2.840.10045.4.3.4"))
      return "SHA512";
    else if (sigName.equals("1.2.840.10045.4.3.1"))
      return "SHA224";
    throw new CryptoException3("Unsupported hash.");
  }

  private static String curveSignatureOid(int curveIndex) throws CryptoException3 {
    // Curve indexes 0, 1 and 2 pair with SHA-256, SHA-384 and SHA-512 ECDSA; the EdDSA indexes 3
    // and 4 and every other index throw.
    if (curveIndex == 0)
      return "1.2.840.10045.4.3.2";
    else if (curveIndex == 1)
      return "1.2.840.10045.4.3.3";
    else if (curveIndex == 2)
      return "1.2.840.10045.4.3.4";
    throw new CryptoException3("Unsupported curve.");
  }

  public static String signatureAlgorithmOid(String algorithm) {
    // Null or empty selects SHA-1 with RSA. Otherwise the first substring hit in upper case wins,
    // so "sha256WithRSA" becomes "SHA256WITHRSA" and matches SHA256. Text with no hit, such as a
    // dotted OID, is returned unchanged.
    if (algorithm == null || algorithm.length() <= 0)
      return "1.2.840.113549.1.1.5";
    String upper = algorithm.toUpperCase();
    if (upper.indexOf("MD2") >= 0)
      return "1.2.840.113549.1.1.2";
    else if (upper.indexOf("MD5") >= 0)
      return "1.2.840.113549.1.1.4";
    else if (upper.indexOf("SHA1") >= 0 || upper.indexOf("SHA-1") >= 0)
      return "1.2.840.113549.1.1.5";
    else if (upper.indexOf("SHA256") >= 0 || upper.indexOf("SHA-256") >= 0)
      return "1.2.840.113549.1.1.11";
    else if (upper.indexOf("SHA384") >= 0 || upper.indexOf("SHA-384") >= 0)
      return "1.2.840.113549.1.1.12";
    else if (upper.indexOf("SHA512") >= 0 || upper.indexOf("SHA-512") >= 0)
      return "1.2.840.113549.1.1.13";
    else if (upper.indexOf("SHA224") >= 0 || upper.indexOf("SHA-224") >= 0)
      return "1.2.840.113549.1.1.14";
    return algorithm;
  }

  private static byte[] pkcs12PbeCipher(byte[] data, String oid, byte[] salt, int iterations,
      String secret) {
    // Key sizes in bits follow the PBE OID, and unknown OIDs keep 40. For example, 12.1.3 gives a
    // 24-byte key and 12.1.6 a 5-byte key; the IV is always 8 bytes.
    int size = 40;
    // PKCS#12 PBE algorithms 1.2.840.113549.1.12.1.[1-6]
    if (oid.equals("1.2.840.113549.1.12.1.1"))
      size = 128;
    else if (oid.equals("1.2.840.113549.1.12.1.2"))
      size = 40;
    else if (oid.equals("1.2.840.113549.1.12.1.3"))
      size = 192;
    else if (oid.equals("1.2.840.113549.1.12.1.4"))
      size = 128;
    else if (oid.equals("1.2.840.113549.1.12.1.5"))
      size = 128;
    else if (oid.equals("1.2.840.113549.1.12.1.6"))
      size = 40;
    KeyDerivation pbes = new KeyDerivation();
    pbes.setSalt(salt);
    pbes.setHashAlgorithm("SHA1");
    pbes.setPassphrase(secret);
    try {
      // deriveKeyId1 supplies the key and deriveKeyId2 the IV; computeHmacSha1Mac uses
      // deriveKeyId3 for the MAC key from the same passphrase.
      byte[] key = pbes.deriveKeyId1(iterations, size / 8);
      byte[] iv = pbes.deriveKeyId2(iterations, 8);
      if (oid.equals("1.2.840.113549.1.12.1.1") || oid.equals("1.2.840.113549.1.12.1.2")) {
        // RC4
        if (ProviderBase.useFipsCompliant)
          throw new ErrorUtil(271,
              "Cannot open certificate store: RC4 is not supported in FIPS compliance mode.");
        // RC4 is a stream cipher, so no IV is passed.
        return Rc4Cipher3.encrypt(data, key);
      } else if (oid.equals("1.2.840.113549.1.12.1.3") || oid.equals("1.2.840.113549.1.12.1.4"))
        // Triple DES
        return TripleDesCipher.encrypt3Des(data, key, iv);
      else if (oid.equals("1.2.840.113549.1.12.1.5") || oid.equals("1.2.840.113549.1.12.1.6")) {
        // RC2
        if (ProviderBase.useFipsCompliant)
          throw new ErrorUtil(271,
              "Cannot open certificate store: RC2 is not supported in FIPS compliance mode.");
        // RC2 also receives the bit size as its effective key length.
        return Rc2Cipher2.rc2Encrypt(data, key, iv, size);
      }
      // OIDs outside 12.1.1–12.1.6 encrypt nothing and return an empty array.
      return ProviderBase.EMPTY_BYTES;
    } catch (Exception ex) {
      throw new ErrorUtil(271,
          "Cannot open certificate store: The specified password is not correct.");
    }
  }

  private static byte[] prependZeroIfNegative(byte[] first) {
    // Adds a 0x00 when the top bit is set, so a DER INTEGER stays positive: [0x80,0x01] becomes
    // [0x00,0x80,0x01], while [0x7F] is returned as is. A null or empty array throws.
    if ((first[0] & 0xff) >= 0x80) {
      byte[] p = new byte[first.length + 1];
      System.arraycopy(first, 0, p, 1, first.length);
      return p;
    }
    return first;
  }

  private static void addCertificateBag(SafeBagListExtension cercf, Attribute2 keyId,
      TaggedBytes certInErr) {
    // The certificate bytes are wrapped with a certificate-type OID inside a certificate bag; the
    // key id attribute is attached only when one is given.
    ContentInfo2 cerbv = new ContentInfo2();
    cerbv.contentType.oid = "1.2.840.113549.1.9.22.1";
    cerbv.buffer.delegate = certInErr;
    ContentInfoCodec2 cic2ccf = new ContentInfoCodec2();
    cic2ccf.oidCodec.oid = "1.2.840.113549.1.12.10.1.3";
    cic2ccf.cipherCodec.delegate = cerbv;
    if (keyId != null)
      cic2ccf.flagCodec.addChild(keyId);
    cercf.addChild(cic2ccf);
  }

  private static byte[] computeHmacSha1Mac(byte[] data, byte[] salt, String secret) {
    KeyDerivation pbes = new KeyDerivation();
    pbes.setSalt(salt);
    pbes.setHashAlgorithm("SHA1");
    pbes.setPassphrase(secret);
    try {
      // One iteration and 20 bytes, matching the HMAC-SHA1 output size. Any failure is reported as
      // a wrong password, error 222.
      byte[] key = pbes.deriveKeyId3(1, 20);
      BinaryValue4 hmac = CryptoFactory.getMac("HMACSHA1");
      CryptoFactory.init(hmac, key);
      byte[] result = hmac.digest(data);
      return result;
    } catch (Exception ex) {
      throw new ErrorUtil(222,
          "The specified password is not correct.");
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////
  // DN normalization.
  private static String readDnToken(ByteBuffer2 reader) {
    // Splits DN text into tokens and consumes each token from reader. Leading whitespace is
    // skipped, and null means the input is exhausted. For "CN=Bob, O=X" the tokens are "CN", "=",
    // "Bob", ",", "O", "=", "X", then null.
    ByteBuffer2 buffer = new ByteBuffer2();
    reader.trimStart();
    if (reader.length() == 0)
      return null;
    if (reader.byteAt(0) == '=' || reader.byteAt(0) == ',') {
      // Copies the whole remaining input, then crops the copy to the single delimiter character.
      buffer.append(reader);
      buffer.crop(0, 1);
      reader.removeFirst(1);
      return buffer.getText();
    } else if (reader.byteAt(0) == '"') {
      int ix = 1;
      while (ix < reader.length()) {
        // A backslash skips the next character, so an escaped quote does not end the string; the
        // escapes stay in the returned text.
        if (reader.byteAt(ix) == '\\') {
          ix++;
        } else if (reader.byteAt(ix) == '"') {
          buffer.append(reader);
          buffer.crop(0, ix + 1);
          reader.removeFirst(ix + 1);
          return buffer.getText();
        }
        ix++;
      }
      // An unterminated quote returns null and leaves the reader untouched, which makes
      // normalizeDn give up and return the input.
      return null;
    } else {
      int ix = 0;
      while (ix < reader.length()) {
        if (reader.byteAt(ix) == '\\') {
          ix++;
        } else if (reader.byteAt(ix) == ',' || reader.byteAt(ix) == '=') {
          buffer.append(reader);
          buffer.crop(0, ix);
          reader.removeFirst(ix);
          return buffer.getText();
        }
        ix++;
      }
      // To end.
      buffer.append(reader);
      // An unquoted value that runs to the end takes all remaining text, trailing spaces included.
      reader.clear();
      return buffer.getText();
    }
  }

  public static String normalizeDn(String dn) {
    // Parses name=value pairs, renames S to ST, sorts by name then value, and rejoins them with
    // "," and no spaces. "O=B, CN=A, S=X" becomes "CN=A,O=B,ST=X". Any malformed token sequence
    // returns the input unchanged, and an empty input gives "".
    String result = "";
    try {
      Vector names = new Vector();
      Vector values = new Vector();
      ByteBuffer2 reader = new ByteBuffer2();
      reader.setText(dn);
      while (reader.length() > 0) {
        String name = readDnToken(reader);
        if (!"=".equals(readDnToken(reader)))
          return dn;
        String value = readDnToken(reader);
        names.add(name);
        values.add(value);
        String delim = readDnToken(reader);
        // The end of input right after a value ends the pair list normally.
        if (delim == null && reader.length() == 0)
          break;
        if (!",".equals(delim))
          return dn;
      }
      // Make S to ST.
      for (int ix = 0; ix < names.size(); ix++)
        if ("S".equals(names.get(ix)))
          names.setElementAt("ST", ix);
      // Sort order is name then value.
      for (int ix = 0; ix < names.size(); ix++)
        for (int jx = names.size() - 1; jx > ix; jx--) {
          // Bubble sort that moves the smaller pair toward the front; String.compareTo is
          // case-sensitive, so "cn" sorts after "O".
          String first = (String) names.get(jx - 1);
          String second = (String) names.get(jx);
          String firstV = (String) values.get(jx - 1);
          String secondV = (String) values.get(jx);
          if (first.compareTo(second) > 0 || first.compareTo(second) == 0
              && firstV.compareTo(secondV) > 0) {
            names.setElementAt(second, jx - 1);
            values.setElementAt(secondV, jx - 1);
            names.setElementAt(first, jx);
            values.setElementAt(firstV, jx);
          }
        }
      // Rebuild string.
      for (int ix = 0; ix < names.size(); ix++) {
        if (result.length() > 0)
          result += ",";
        result += names.get(ix) + "=" + values.get(ix);
      }
      return result;
    } catch (Exception ex) {
      // Any exception during parsing or sorting also falls back to the original text.
      result = dn;
    }
    return result;
  }

  // ////////////////////////////////////////////////////////////////////////////////
  // Certificate utils.
  public static X509Certificate decodeCertificate(byte[] certbytes) {
    // Empty or null input fails before the factory is created.
    if (!(certbytes != null && certbytes.length != 0))
      throw new ErrorUtil(280,
          "The certificate could not be decoded: certificate data is empty.");
    InputStream in = new ByteArrayInputStream(certbytes);
    X509Certificate cert;
    try {
      // generateCertificate reads only the first certificate in the stream; any parse failure is
      // reported as error 280 with the cause.
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      cert = (X509Certificate) cf.generateCertificate(in);
    } catch (Exception ex) {
      throw new ErrorUtil(280, "The certificate could not "
          + "be decoded: " + ErrorUtil.describe(ex));
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (IOException ioEx) {
      }
    }

    return cert;
  }

  public static String signatureAlgorithmName(String oid) {
    // Only the OIDs listed here get these names; all others fall back to oidLabel, which returns
    // the OID itself when it knows no label.
    if (oid.equals("1.3.14.3.2.29"))
      return "sha1RSA";
    else if (oid.equals("1.2.840.113549.1.1.5"))
      return "RSA_SHA1RSA";
    else if (oid.equals("1.2.840.10040.4.3"))
      return "DATA_STRUCTURE";
    else if (oid.equals("1.2.840.113549.1.1.4"))
      return "RSA_MD5";
    else if (oid.equals("1.2.840.10045.4.1"))
      return "ECDSA_SHA1";
    else if (oid.equals("1.2.840.10045.4.3.1"))
      return "ECDSA_SHA224";
    else if (oid.equals("1.2.840.10045.4.3.2"))
      return "ECDSA_SHA256";
    else if (oid.equals("1.2.840.10045.4.3.3"))
      return "ECDSA_SHA384";
    else if (oid.equals("1.2.840.10045.4.3.4"))
      return "ECDSA_SHA512";
    else if (oid.equals("1.3.101.112"))
      return "Ed25519";
    else if (oid.equals("1.3.101.113"))
      return "Ed448";
    return oidLabel(oid);
  }

  public static String oidLabel(String oid) {
    // An exact string table where the first matching branch decides the label; an OID that matches
    // nothing is returned unchanged.
    if (oid.equals("1.2.840.113549"))
      return "RSA";
    else if (oid.equals("1.2.840.113549.1"))
      return "PKCS";
    else if (oid.equals("1.2.840.113549.2"))
      return "RSA_HASH";
    else if (oid.equals("1.2.840.113549.3"))
      return "RSA_ENCRYPT";
    else if (oid.equals("1.2.840.113549.1.1"))
      return "PKCS_1";
    else if (oid.equals("1.2.840.113549.1.2"))
      return "PKCS_2";
    else if (oid.equals("1.2.840.113549.1.3"))
      return "PKCS_3";
    else if (oid.equals("1.2.840.113549.1.4"))
      return "PKCS_4";
    else if (oid.equals("1.2.840.113549.1.5"))
      return "PKCS_5";
    else if (oid.equals("1.2.840.113549.1.6"))
      return "PKCS_6";
    else if (oid.equals("1.2.840.113549.1.7"))
      return "PKCS_7";
    else if (oid.equals("1.2.840.113549.1.8"))
      return "PKCS_8";
    else if (oid.equals("1.2.840.113549.1.9"))
      return "PKCS_9";
    else if (oid.equals("1.2.840.113549.1.10"))
      return "PKCS_10";
    else if (oid.equals("1.2.840.113549.1.12"))
      return "PKCS_12";
    else if (oid.equals("1.2.840.113549.1.1.2"))
      return "RSA_MD2";
    else if (oid.equals("1.2.840.113549.1.1.3"))
      return "RSA_MD4";
    else if (oid.equals("1.2.840.113549.1.1.4"))
      return "RSA_MD5";
    else if (oid.equals("1.2.840.113549.1.1.1"))
      return "RSA_RSA";
    else if (oid.equals("1.2.840.113549.1.1.2"))
      return "RSA_MD2RSA";
    else if (oid.equals("1.2.840.113549.1.1.3"))
      return "RSA_MD4RSA";
    else if (oid.equals("1.2.840.113549.1.1.4"))
      return "RSA_MD5RSA";
    else if (oid.equals("1.2.840.113549.1.1.5"))
      return "RSA_SHA1RSA";
    else if (oid.equals("1.2.840.113549.1.1.6"))
      return "RSA_SETOAEP_RSA";
    else if (oid.equals("1.2.840.113549.1.1.11"))
      return "RSA_SHA256RSA";
    else if (oid.equals("1.2.840.113549.1.1.12"))
      return "RSA_SHA384RSA";
    else if (oid.equals("1.2.840.113549.1.1.13"))
      return "RSA_SHA512RSA";
    else if (oid.equals("1.2.840.113549.1.1.14"))
      return "RSA_SHA224RSA";
    else if (oid.equals("1.2.840.113549.1.3.1"))
      return "RSA_DH";
    else if (oid.equals("1.2.840.113549.1.7.1"))
      return "RSA_data";
    else if (oid.equals("1.2.840.113549.1.7.2"))
      return "RSA_signedData";
    else if (oid.equals("1.2.840.113549.1.7.3"))
      return "RSA_envelopedData";
    else if (oid.equals("1.2.840.113549.1.7.4"))
      return "RSA_signEnvData";
    else if (oid.equals("1.2.840.113549.1.7.5"))
      return "RSA_digestedData";
    else if (oid.equals("1.2.840.113549.1.7.5")) // an alias
      return "RSA_hashedData";
    else if (oid.equals("1.2.840.113549.1.7.6"))
      return "RSA_encryptedData";
    else if (oid.equals("1.2.840.113549.1.9.1"))
      return "RSA_emailAddr";
    else if (oid.equals("1.2.840.113549.1.9.2"))
      return "RSA_unstructName";
    else if (oid.equals("1.2.840.113549.1.9.3"))
      return "RSA_contentType";
    else if (oid.equals("1.2.840.113549.1.9.4"))
      return "RSA_messageDigest";
    else if (oid.equals("1.2.840.113549.1.9.5"))
      return "RSA_signingTime";
    else if (oid.equals("1.2.840.113549.1.9.6"))
      return "RSA_counterSign";
    else if (oid.equals("1.2.840.113549.1.9.7"))
      return "RSA_challengePwd";
    else if (oid.equals("1.2.840.113549.1.9.8"))
      return "RSA_unstructAddr";
    else if (oid.equals("1.2.840.113549.1.9.9"))
      return "RSA_extCertAttrs";
    else if (oid.equals("1.2.840.113549.1.9.15"))
      return "RSA_SMIMECapabilities";
    else if (oid.equals("1.2.840.113549.1.9.15.1"))
      return "RSA_preferSignedData";
    else if (oid.equals("1.2.840.113549.3.2"))
      return "RSA_RC2CBC";
    else if (oid.equals("1.2.840.113549.3.4"))
      return "RSA_RC4";
    else if (oid.equals("1.2.840.113549.3.7"))
      return "RSA_DES_EDE3_CBC";
    else if (oid.equals("1.2.840.113549.3.9"))
      return "RSA_RC5_CBCPad";
    else if (oid.equals("1.2.840.10046"))
      return "ANSI_x942";
    else if (oid.equals("1.2.840.10046.2.1"))
      return "ANSI_x942_DH";
    else if (oid.equals("1.2.840.10040"))
      return "X957";
    else if (oid.equals("1.2.840.10040.4.1"))
      return "X957_DSA";
    else if (oid.equals("1.2.840.10040.4.3"))
      return "DATA_STRUCTURE";
    else if (oid.equals("2.16.840.1.101.3.4.3.2"))
      return "dsa-with-sha256";
    else if (oid.equals("2.5"))
      return "DS";
    else if (oid.equals("2.5.8"))
      return "DSALG";
    else if (oid.equals("2.5.8.1"))
      return "DSALG_CRPT";
    else if (oid.equals("2.5.8.2"))
      return "DSALG_HASH";
    else if (oid.equals("2.5.8.3"))
      return "DSALG_SIGN";
    else if (oid.equals("2.5.8.1.1"))
      return "DSALG_RSA";
    else if (oid.equals("1.3.14"))
      return "OIW";
    else if (oid.equals("1.3.14.3.2"))
      return "OIWSEC";
    else if (oid.equals("1.3.14.3.2.2"))
      return "OIWSEC_md4RSA";
    else if (oid.equals("1.3.14.3.2.3"))
      return "OIWSEC_md5RSA";
    else if (oid.equals("1.3.14.3.2.4"))
      return "OIWSEC_md4RSA2";
    else if (oid.equals("1.3.14.3.2.6"))
      return "OIWSEC_desECB";
    else if (oid.equals("1.3.14.3.2.7"))
      return "OIWSEC_desCBC";
    else if (oid.equals("1.3.14.3.2.8"))
      return "OIWSEC_desOFB";
    else if (oid.equals("1.3.14.3.2.9"))
      return "OIWSEC_desCFB";
    else if (oid.equals("1.3.14.3.2.10"))
      return "OIWSEC_desMAC";
    else if (oid.equals("1.3.14.3.2.11"))
      return "OIWSEC_rsaSign";
    else if (oid.equals("1.3.14.3.2.12"))
      return "OIWSEC_dsa";
    else if (oid.equals("1.3.14.3.2.13"))
      return "OIWSEC_shaDSA";
    else if (oid.equals("1.3.14.3.2.14"))
      return "OIWSEC_mdc2RSA";
    else if (oid.equals("1.3.14.3.2.15"))
      return "OIWSEC_shaRSA";
    else if (oid.equals("1.3.14.3.2.16"))
      return "OIWSEC_dhCommMod";
    else if (oid.equals("1.3.14.3.2.17"))
      return "OIWSEC_desEDE";
    else if (oid.equals("1.3.14.3.2.18"))
      return "OIWSEC_sha";
    else if (oid.equals("1.3.14.3.2.19"))
      return "OIWSEC_mdc2";
    else if (oid.equals("1.3.14.3.2.20"))
      return "OIWSEC_dsaComm";
    else if (oid.equals("1.3.14.3.2.21"))
      return "OIWSEC_dsaCommSHA";
    else if (oid.equals("1.3.14.3.2.22"))
      return "OIWSEC_rsaXchg";
    else if (oid.equals("1.3.14.3.2.23"))
      return "OIWSEC_keyHashSeal";
    else if (oid.equals("1.3.14.3.2.24"))
      return "OIWSEC_md2RSASign";
    else if (oid.equals("1.3.14.3.2.25"))
      return "OIWSEC_md5RSASign";
    else if (oid.equals("1.3.14.3.2.26"))
      return "OIWSEC_sha1";
    else if (oid.equals("1.3.14.3.2.27"))
      return "OIWSEC_dsaSHA1";
    else if (oid.equals("1.3.14.3.2.28"))
      return "OIWSEC_dsaCommSHA1";
    else if (oid.equals("1.3.14.3.2.29"))
      return "OIWSEC_sha1RSASign";
    else if (oid.equals("1.3.14.7.2"))
      return "OIWDIR";
    else if (oid.equals("1.3.14.7.2.1"))
      return "OIWDIR_CRPT";
    else if (oid.equals("1.3.14.7.2.2"))
      return "OIWDIR_HASH";
    else if (oid.equals("1.3.14.7.2.3"))
      return "OIWDIR_SIGN";
    else if (oid.equals("1.3.14.7.2.2.1"))
      return "OIWDIR_md2";
    else if (oid.equals("1.3.14.7.2.3.1"))
      return "OIWDIR_md2RSA";
    else if (oid.equals("2.16.840.1.101.2.1"))
      return "INFOSEC";
    else if (oid.equals("2.16.840.1.101.2.1.1.1"))
      return "INFOSEC_sdnsSignature";
    else if (oid.equals("2.16.840.1.101.2.1.1.2"))
      return "INFOSEC_mosaicSignature";
    else if (oid.equals("2.16.840.1.101.2.1.1.3"))
      return "INFOSEC_sdnsConfidentiality";
    else if (oid.equals("2.16.840.1.101.2.1.1.4"))
      return "INFOSEC_mosaicConfidentiality";
    else if (oid.equals("2.16.840.1.101.2.1.1.5"))
      return "INFOSEC_sdnsIntegrity";
    else if (oid.equals("2.16.840.1.101.2.1.1.6"))
      return "INFOSEC_mosaicIntegrity";
    else if (oid.equals("2.16.840.1.101.2.1.1.7"))
      return "INFOSEC_sdnsTokenProtection";
    else if (oid.equals("2.16.840.1.101.2.1.1.8"))
      return "INFOSEC_mosaicTokenProtection";
    else if (oid.equals("2.16.840.1.101.2.1.1.9"))
      return "INFOSEC_sdnsKeyManagement";
    else if (oid.equals("2.16.840.1.101.2.1.1.10"))
      return "INFOSEC_mosaicKeyManagement";
    else if (oid.equals("2.16.840.1.101.2.1.1.11"))
      return "INFOSEC_sdnsKMandSig";
    else if (oid.equals("2.16.840.1.101.2.1.1.12"))
      return "INFOSEC_mosaicKMandSig";
    else if (oid.equals("2.16.840.1.101.2.1.1.13"))
      return "INFOSEC_SuiteASignature";
    else if (oid.equals("2.16.840.1.101.2.1.1.14"))
      return "INFOSEC_SuiteAConfidentiality";
    else if (oid.equals("2.16.840.1.101.2.1.1.15"))
      return "INFOSEC_SuiteAIntegrity";
    else if (oid.equals("2.16.840.1.101.2.1.1.16"))
      return "INFOSEC_SuiteATokenProtection";
    else if (oid.equals("2.16.840.1.101.2.1.1.17"))
      return "INFOSEC_SuiteAKeyManagement";
    else if (oid.equals("2.16.840.1.101.2.1.1.18"))
      return "INFOSEC_SuiteAKMandSig";
    else if (oid.equals("2.16.840.1.101.2.1.1.19"))
      return "INFOSEC_mosaicUpdatedSig";
    else if (oid.equals("2.16.840.1.101.2.1.1.20"))
      return "INFOSEC_mosaicKMandUpdSig";
    else if (oid.equals("2.16.840.1.101.2.1.1.21"))
      return "INFOSEC_mosaicUpdatedInteg";
    return oid;
  }

  // //////////////////////////////////////////////////////////////////////////
  // RSA and DSA public and private keys.

  public static String rsaKeyPem(EncryptedKeyParts key) {
    // PEM text of rsaKeyDer's output, labelled by whether private parts are present.
    return StringUtil4.bytesToString(rsaKeyDer(key, true));
  }

  public static byte[] rsaKeyDer(EncryptedKeyParts key, boolean encodeAsPem) {
    DerBuffer builder = new DerBuffer();
    builder.setSequenceTag();
    // Counts as private if d is present or both primes are. The version 0 integer is written only
    // then, so a public-only holder encodes as SEQUENCE{n, e}.
    boolean hasPrivate =
        key.privateExponent != null && key.privateExponent.length > 0 || key.prime1 != null
            && key.prime1.length > 0 && key.prime2 != null && key.prime2.length > 0;
    if (hasPrivate)
      builder.writeInteger(0); // Version 0 RSA.
    // Fields are written in a fixed order and absent ones are skipped, so a partly filled private
    // holder produces a shorter sequence rather than empty integers.
    if (key.modulus != null && key.modulus.length > 0)
      builder.writeBigInteger(key.modulus); // n
    if (key.publicExponent != null && key.publicExponent.length > 0)
      builder.writeBigInteger(key.publicExponent); // e
    if (key.privateExponent != null && key.privateExponent.length > 0)
      builder.writeBigInteger(key.privateExponent); // d
    if (key.prime1 != null && key.prime1.length > 0)
      builder.writeBigInteger(key.prime1); // p
    if (key.prime2 != null && key.prime2.length > 0)
      builder.writeBigInteger(key.prime2); // q
    if (key.exponent1 != null && key.exponent1.length > 0)
      builder.writeBigInteger(key.exponent1); // dP
    if (key.exponent2 != null && key.exponent2.length > 0)
      builder.writeBigInteger(key.exponent2); // dQ
    if (key.coefficient != null && key.coefficient.length > 0)
      builder.writeBigInteger(key.coefficient); // qInv
    // Ignore other primes.
    if (encodeAsPem)
      return StringUtil4.pemWrap(builder.getEncodedBytes(), "RSA "
          + (hasPrivate ? "PRIVATE" : "PUBLIC") + " KEY");
    else
      return builder.getEncodedBytes();
  }

  public static String dsaKeyPem(DsaParams key) {
    return StringUtil4.bytesToString(dsaKeyDer(key, true));
  }

  public static byte[] dsaKeyDer(DsaParams key, boolean encodeAsPem) {
    // A private key is written as version 0 followed by p, q, g, y, x; a public-only holder gives
    // p, q, g, y without a version.
    DerBuffer builder = new DerBuffer();
    builder.setSequenceTag();
    boolean hasPrivate = key.x != null && key.x.length > 0;
    if (hasPrivate)
      builder.writeInteger(0); // Version 0.
    if (key.p != null && key.p.length > 0)
      builder.writeBigInteger(key.p);
    if (key.q != null && key.q.length > 0)
      builder.writeBigInteger(key.q);
    if (key.g != null && key.g.length > 0)
      builder.writeBigInteger(key.g);
    if (key.y != null && key.y.length > 0)
      builder.writeBigInteger(key.y);
    if (key.x != null && key.x.length > 0)
      builder.writeBigInteger(key.x);
    if (encodeAsPem)
      return StringUtil4.pemWrap(builder.getEncodedBytes(), "DSA "
          + (hasPrivate ? "PRIVATE" : "PUBLIC") + " KEY");
    else
      return builder.getEncodedBytes();
  }

  // //////////////////////////////////////////////////////////////////////////////////
  // SubjectAlternativeName

  public static SubjectAltNames parseSubjectAltNames(String altNames) {
    // Input is comma-separated "type:value" entries. The type is lower-cased and matched by
    // prefix, so "ipAddress:…" counts as ip and "emailAddress:…" as email. A missing colon or an
    // empty type (p <= 0) throws, while an empty value after the colon is kept.
    SubjectAltNames names = new SubjectAltNames();
    String[] anl = StringUtil4.split(altNames, ",");
    for (int ix = 0; ix < anl.length; ix++) {
      String an = anl[ix];
      int p = an.indexOf(':');
      if (p <= 0 || p >= an.length())
        throw new ErrorUtil("Bad format in SubjectAltNames");
      String anm = an.substring(0, p).toLowerCase();
      String anv = an.substring(p + 1);
      int anTag = 0;
      SubjectAltNameExtension nb = new SubjectAltNameExtension();
      nb.text = anv;
      if (anm.startsWith("email"))
        anTag = 1;
      else if (anm.startsWith("uri"))
        anTag = 6;
      else if (anm.startsWith("dns"))
        anTag = 2;
      else if (anm.startsWith("rid"))
        anTag = 8;
      else if (anm.startsWith("ip"))
        anTag = 7;
      else if (anm.startsWith("dirname"))
        throw new ErrorUtil(anm + " not supported.");
      else if (anm.startsWith("othername"))
        throw new ErrorUtil(anm + " not supported.");
      else
        throw new ErrorUtil(anm + " not supported.");

      // Context-specific tag class.
      nb.setTagNumber(anTag | 0x80);
      names.addChild(nb);
    }
    return names;
  }

  public static String formatSubjectAltNames(byte[] encodedValue) {
    // A leading 0x04 means the names arrive inside an OCTET STRING, which is unwrapped once. An
    // empty array throws on encodedValue[0].
    if (encodedValue[0] == 0x04) {
      TaggedBytes oc = new TaggedBytes();
      oc.decode(encodedValue);
      encodedValue = oc.content;
    }
    SubjectAltNames names = new SubjectAltNames();
    names.decode(encodedValue);
    String dns = "";

    // Entries with null text are skipped entirely. Others get a type prefix that
    // parseSubjectAltNames accepts back (except dirname), joined with ",". Type 0 gets no prefix,
    // and types 3, 5 and above 8 throw.
    for (int ix = 0; ix < names.childCount(); ix++) {
      SubjectAltNameExtension nb = (SubjectAltNameExtension) names.getChild(ix);
      if (nb.text != null) {
        if (dns.length() > 0)
          dns += ",";
        // Only the low four bits of the tag are used, so 0x82 and any other class with number 2
        // both print as "dns:".
        switch (nb.expectedTag & 0xF) {
          case 0:
            break;
          case 1:
            dns += "email:";
            break;
          case 2:
            dns += "dns:";
            break;
          case 4:
            dns += "dirname:";
            break;
          case 6:
            dns += "uri:";
            break;
          case 7:
            dns += "ip:";
            break;
          case 8:
            dns += "rid:";
            break;
          default:
            throw new ErrorUtil("SubjectAltName type is not supported.");
        }
        dns += nb.text;
      }
    }

    return dns;
  }

  // //////////////////////////////////////////////////////////////////////////////////
  // Other.

  public static int keySizeBits(byte[] prm) {
    // Reads the bytes as a signed number and rounds its bit length up to a multiple of 8: a
    // 257-byte modulus with a 0x00 sign byte and a 2048-bit value gives 2048, and a 255-bit value
    // gives 256.
    BigInteger b = new BigInteger(prm);
    return (b.bitLength() + 7) / 8 * 8;
  }

  public static int publicKeySize(SubjectPublicKeyInfo spki) {
    // RSA is measured by its modulus, DSA by y and EC/EdDSA by the raw key item; any other key
    // type returns 0.
    int size = 0;
    AsnDecoder pk = spki.publicKey;
    if (pk instanceof TwoPartCodec) {
      size = keySizeBits(((TwoPartCodec) pk).first.value);
    } else if (pk instanceof DsaPublicKey) {
      size = keySizeBits(((DsaPublicKey) pk).value);
    } else if (pk instanceof ByteArrayItem) {
      size = keySizeBits(((ByteArrayItem) pk).value);
    }
    return size;
  }

  public static String publicKeyAlgorithm(SubjectPublicKeyInfo spki) {
    // Returns "" for an algorithm OID not in this list.
    String oid = spki.algorithm.algorithm.oid;
    String answer = "";
    if (oid.equals("1.2.840.113549.1.1.1"))
      answer = "RSA";
    else if (oid.equals("1.2.840.10040.4.1"))
      answer = "DSA";
    else if (oid.equals("1.2.840.10045.2.1"))
      answer = "ECC";
    else if (oid.equals("1.3.101.112")
        || oid.equals("1.3.101.113"))
      answer = "EdDSA";
    return answer;
  }

  public static PublicKey toJavaPublicKey(SubjectPublicKeyInfo spki) {
    // RSA values are read as unsigned magnitudes. DSA parameters are decoded from the algorithm
    // identifier. EC and EdDSA select the curve from the parameter OID, with indexes 3 and 4
    // treated as EdDSA. Every failure becomes error 280.
    PublicKey result = null;
    AsnDecoder pk = spki.publicKey;
    if (pk instanceof TwoPartCodec) {
      try {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        BigInteger n = new BigInteger(1, ((TwoPartCodec) pk).first.value);
        BigInteger e = new BigInteger(1, ((TwoPartCodec) pk).second.value);
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(n, e);
        result = kf.generatePublic(keySpec);
      } catch (Exception ex) {
        throw new ErrorUtil(280,
            "Could not validate key data.");
      }
    } else if (pk instanceof DsaPublicKey) {
      try {
        DsaParameters dsap = new DsaParameters();
        dsap.decode(spki.algorithm.parameters.getBytes());
        BigInteger y = new BigInteger(1, ((DsaPublicKey) pk).value);
        BigInteger p = new BigInteger(1, dsap.p.value);
        BigInteger q = new BigInteger(1, dsap.q.value);
        BigInteger g = new BigInteger(1, dsap.g.value);
        DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y, p, q, g);
        KeyFactory kf = KeyFactory.getInstance("DSA");
        result = kf.generatePublic(keySpec);
      } catch (Exception ex) {
        throw new ErrorUtil(280,
            "Could not validate key data.");
      }
    } else if (pk instanceof ByteArrayItem) {
      try {
        String oid = ((ObjectIdentifier3) spki.algorithm.parameters).oid;
        int curveIndex = EcCurveTable.getCurveIdFromOid(oid);
        if (curveIndex == 3 || curveIndex == 4) {
          EdDSAParameterSpec curve = new EdDSAParameterSpec(curveIndex);
          result = new EdPublicKey3(pk.content, curve);
        } else {
          ECParameterSpec ecspec = EcKeyBase2.getCurveSpec(oid);
          ECPoint point = EcKeyBase.decodePoint(pk.content, oid);
          PublicKeyHolder pub = new PublicKeyHolder(point, ecspec, oid);
          result = pub;
        }
      } catch (Exception ex) {
        throw new ErrorUtil(280,
            "Could not validate key data.");
      }
    } else
      throw new ErrorUtil(280,
          "Unrecognized public key format.");
    return result;
  }

  public static String publicKeyPem(SubjectPublicKeyInfo spki) {
    // The full SubjectPublicKeyInfo bytes are PEM-wrapped for RSA and DSA only; any other
    // algorithm is returned as its raw DER through bytesToString.
    byte[] bytes = spki.getBytes();
    String oid = spki.algorithm.algorithm.oid;
    if (oid.equals("1.2.840.113549.1.1.1"))
      bytes = StringUtil4.pemWrap(bytes, "RSA PUBLIC KEY");
    else if (oid.equals("1.2.840.10040.4.1"))
      bytes = StringUtil4.pemWrap(bytes, "DSA PUBLIC KEY");
    return StringUtil4.bytesToString(bytes);
  }

  // //////////////////////////////////////////////////////////////////////////////////
  // CSR attributes and extensions.

  public static ExtensionList3 parseExtensionAttributes(CsrAttributes cas) {
    // Only the extension-request attribute is read, and only its first value. All other attributes
    // are ignored, and every extension found is stored as non-critical.
    ExtensionList3 extensions = new ExtensionList3();
    for (int ix = 0; ix < cas.size(); ix++) {
      Attribute2 attribute = (Attribute2) cas.get(ix);
      // PKCS#9 extension request
      if (attribute.oid.oid.equals("1.2.840.113549.1.9.14")) {
        AsnDecoder attributeValue = attribute.values.get(0);
        DerBuffer derbuffer = new DerBuffer(attributeValue.content);
        int ix2 = 0;
        // The list has no count, so reading stops at the first index where readContentAt throws.
        while (true) {
          DerBuffer entry;
          try {
            entry = derbuffer.readContentAt(ix2);
          } catch (Exception ex) {
            break;
          }
          // Element 0 of each entry is taken as the OID and element 1 as the value.
          String oid = entry.readOidStringAt(0);
          DerBuffer exbuffer = entry.readContentAt(1);
          AttributeEntry extension = new AttributeEntry();
          extension.oid.oid = oid;
          extension.value.content = exbuffer.data;
          extension.critical.setStrict(false);
          extensions.addChild(extension);
          ix2++;
        }
      }
    }
    return extensions;
  }

  public static Vector toExtensionList(ExtensionList3 extensions) {
    Vector list = new Vector();
    for (int ix = 0; ix < extensions.childCount(); ix++) {
      AttributeEntry ae = (AttributeEntry) extensions.getChild(ix);
      // An extension counts as critical only when the flag is present and its first byte is
      // non-zero.
      list.add(new CertExtension(ae.oid.oid, ae.value.encode().getBytes(), ae.critical.isStrict()
          && ae.critical.content[0] != 0));
    }
    return list;
  }

  // /////////////////////////////////////////////////////////////////////////

  public static byte[] readFileAll(String fileName) {
    // A missing file returns an empty array instead of an error. Reads go in 64 KiB chunks into
    // XmlWriter, used here only as a growing byte sink; failures become error 305.
    File file = new File(fileName);
    if (!file.exists())
      return ProviderBase.EMPTY_BYTES;
    XmlWriter xbuffer = new XmlWriter();
    FileInputStream fileInputStream = null;
    {
      int read = 0;
      byte[] buffer = new byte[64 * 1024];
      try {
        fileInputStream = new FileInputStream(file);
        while ((read = fileInputStream.read(buffer)) > 0) {
          xbuffer.write(buffer, 0, read);
        }
        // Closing again in finally is harmless after this close succeeds, and it covers the path
        // where reading throws.
        fileInputStream.close();
      } catch (Exception ex) {
        throw new ErrorUtil(305, "Could not read file ("
            + file.getName() + ").");
      } finally {
        try {
          if (fileInputStream != null)
            fileInputStream.close();
        } catch (Exception ioe) {}
      }
    }
    return xbuffer.toByteArray();
  }

  // //////////////////////////////////////////////////////////////////////////////////
  // CSR parse and format.

  public static SecurityParams parseCsr(String csrString, String[] aboutReporter) {
    // csrString may be a file path or the request text itself. If a file of that name exists, its
    // contents replace the string, and then the "NEW CERTIFICATE REQUEST" markers, the plain
    // markers or bare base64 are tried in that order.
    File f = new File(csrString);
    if (f.exists()) {
      try {
        csrString = StringUtil4.toText(readFileAll(csrString));
      } catch (Exception ex) {
        throw new ErrorUtil(303, "Failed to open CSR file."
            + "(error: " + ErrorUtil.describe(ex) + ")");
      }
    }
    String b0 = "-----BEGIN NEW CERTIFICATE REQUEST-----";
    String e0 = "-----END NEW CERTIFICATE REQUEST-----";
    String b1 = "-----BEGIN CERTIFICATE REQUEST-----";
    String e1 = "-----END CERTIFICATE REQUEST-----";
    byte[] der = null;
    if (csrString.contains(b0)) {
      int posi0 = csrString.indexOf(b0) + b0.length();
      int posi1 = csrString.indexOf(e0);
      // An END marker missing or placed before the BEGIN marker fails with error 0.
      if (posi1 < posi0)
        throw new ErrorUtil(0, "Cannot find \"" + e0 + "\" in the CSR string.");
      der = StringUtil4.decodeBase64Body(csrString.substring(posi0, posi1).trim()
          .replace("\r", "").replace("\n", ""));
    } else if (csrString.contains(b1)) {
      int posi0 = csrString.indexOf(b1) + b1.length();
      int posi1 = csrString.indexOf(e1);
      if (posi1 < posi0)
        throw new ErrorUtil(0, "Cannot find \"" + e1 + "\" in the CSR string.");
      der = StringUtil4.decodeBase64Body(csrString.substring(posi0, posi1).trim()
          .replace("\r", "").replace("\n", ""));
    } else {
      der = StringUtil4.decodeBase64(csrString);
    }
    // Parse.
    CertificationRequest csr = new CertificationRequest();
    try {
      csr.decode(der);
    } catch (Exception ex) {
      throw new ErrorUtil(0, "Failed to parse CSR ASN.1 data." + "(error: "
          + ErrorUtil.describe(ex) + ")");
    }
    // Verify.
    try {
      // The signed bytes are cut from the received DER, up to the start of element 1, instead of
      // being re-encoded, so the signature is checked over exactly the transmitted request info.
      byte[] csrDer = new DerBuffer(der).readBytesAt(0);
      DerBuffer infoContent = new DerBuffer(csrDer);
      infoContent.seekElement(1);
      int positionAsn1 = infoContent.getPosition();
      byte[] infoDer = StringUtil4.copyRange(csrDer, 0, positionAsn1);
      // Only RSA and DSA keys are decoded here, and hashNameFromOid knows only a few hashes, so
      // other key types or signature algorithms fail as a verification error.
      Object key = decodePublicKeyObject(csr.info.thirdStage);
      byte[] digest = CipherUtil.stripLeadingZero(csr.signature.value);
      if (!CipherUtil.verifySignature(key, digest, infoDer,
          hashNameFromOid(csr.signatureAlgorithm.algorithm.oid)))
        throw new Exception("Verify Failed.");
    } catch (Exception ex) {
      throw new ErrorUtil(0, "Failed to verify CSR signature." + "(error: "
          + ErrorUtil.describe(ex) + ")");
    }
    // The returned SecurityParams is built from the request's public key and made editable, then
    // filled with the version, signature algorithm name, subject and requested extensions.
    SecurityParams cert = new SecurityParams(StringUtil4.decodeBase64(publicKeyPem(csr.info.thirdStage)));
    cert.setEditable(true);
    cert.getCertEntry().setVersion("" + csr.info.firstStage.value);
    cert.getCertEntry().setSignatureAlgorithm(signatureAlgorithmName(csr.signatureAlgorithm.algorithm.oid));
    cert.getCertEntry().setSubject(formatDn(csr.info.secondStage.value));
    cert.getCertEntry().setExtensions(toExtensionList(parseExtensionAttributes(csr.info.fourthStage)));
    if (aboutReporter != null && aboutReporter.length > 0) {
      // The dump is built first with {0}–{5} placeholders and then substituted. This is safe
      // because the hex blocks use only hex digits and colons and cannot contain braces.
      aboutReporter[0] =
          ("Certificate Request:\n"
              + "    Data:\n"
              + "        Version: {0} (0x{1})\n"
              + "        Subject: {2}\n"
              + "        Subject Public Key Info:\n"
              + "            Public Key Algorithm: {3}\n"
              + "                Public-Key: ({4} bit)\n"
              + formatPublicKeyDump(csr.info.thirdStage, "                ", 16, "\n")
              + "        Attributes:\n"
              + formatHex(csr.info.fourthStage.content, "            ", ":", false, 16, "\n")
              + "    Signature Algorithm: {5}\n"
              + formatHex(csr.signature.value, "         ", ":", false, 16, "\n"))
              .replace("{0}", cert.getRequestVersion()).replace("{1}",
                  StringUtil4.intToHex(csr.info.firstStage.value)).replace("{2}", cert.getSubjectDn())
              .replace("{3}", cert.getKeyAlgorithm() + " (" + csr.info.thirdStage.algorithm.algorithm.oid
                  + ")").replace("{4}", cert.getKeySize() + "").replace("{5}",
                  cert.getKeyEncoding() + " (" + csr.signatureAlgorithm.algorithm.oid + ")");
    }
    return cert;
  }

  public static String formatHex(byte[] bytes, String lineStart, String seperator, boolean upper,
      int wrapAt, String eol) {
    // Writes each byte as two hex digits followed by the separator, even after the last byte.
    // lineStart begins every line, and eol goes between lines and once at the end. {0x0A,0xFF}
    // with ":" gives lineStart + "0a:ff:" + eol. An empty array gives just eol, and wrapAt must be
    // positive.
    StringBuilder sb = new StringBuilder();
    int ix = 0;
    char[] hex =
        upper ? new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F' } : new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f' };
    while (ix < bytes.length) {
      if (ix % wrapAt == 0)
        sb.append(lineStart);
      sb.append(hex[(bytes[ix] & 0xf0) >> 4]);
      sb.append(hex[bytes[ix] & 0xf]);
      sb.append(seperator);
      ix++;
      if (ix % wrapAt == 0 && ix < bytes.length)
        sb.append(eol);
    }
    sb.append(eol);
    return sb.toString();
  }

  public static String formatPublicKeyDump(SubjectPublicKeyInfo spki, String lineStart,
      int wrapAt, String eol) {
    StringBuilder sb = new StringBuilder();
    AsnDecoder pk = spki.publicKey;
    // RSA shows the modulus in hex and the exponent in decimal and hex, the exponent through
    // intValue and so limited to its low 32 bits. DSA shows y, P, Q and G. Any other key dumps the
    // raw content with 16 per line and "\n", ignoring wrapAt and eol. A failure adds "Error!!!"
    // without a line ending.
    if (pk instanceof TwoPartCodec) { // RSA
      try {
        sb.append(lineStart + "Modulus:\n");
        sb.append(formatHex(((TwoPartCodec) pk).first.value, lineStart + "    ", ":",
            false, wrapAt, eol));
        sb.append(lineStart + "Exponent: ");
        BigInteger e = new BigInteger(1, ((TwoPartCodec) pk).second.value);
        sb.append(e.intValue() + " (0x");
        sb.append(StringUtil4.intToHex(e.intValue()));
        sb.append(")\n");
      } catch (Exception ex) {
        sb.append(lineStart + "Error!!!");
      }
    } else if (pk instanceof DsaPublicKey) {
      try {
        DsaParameters dsapublic = new DsaParameters();
        dsapublic.decode(spki.algorithm.parameters.getBytes());
        sb.append(lineStart + "pub:\n");
        sb.append(formatHex(((DsaPublicKey) pk).value, lineStart + "    ", ":", false, wrapAt, eol));
        sb.append(lineStart + "P:\n");
        sb.append(formatHex(dsapublic.p.value, lineStart + "    ", ":", false, wrapAt, eol));
        sb.append(lineStart + "Q:\n");
        sb.append(formatHex(dsapublic.q.value, lineStart + "    ", ":", false, wrapAt, eol));
        sb.append(lineStart + "G:\n");
        sb.append(formatHex(dsapublic.g.value, lineStart + "    ", ":", false, wrapAt, eol));
      } catch (Exception ex) {
        sb.append(lineStart + "Error!!!");
      }
    } else {
      sb.append(lineStart + "Data:\n");
      sb.append(formatHex(pk.content, lineStart + "    ", ":", false, 16, "\n"));
    }
    return sb.toString();
  }

  public static Object decodePublicKeyObject(SubjectPublicKeyInfo spki) {
    // Builds a verification holder from a SubjectPublicKeyInfo: RSA gives modulus and exponent,
    // and DSA gives y plus the p, q and g decoded from the algorithm parameters. Any other key
    // type throws error 0.
    Object o = null;
    AsnDecoder pk = spki.publicKey;
    if (pk instanceof TwoPartCodec) {
      // RSA
      EncryptedKeyParts pubKey = null;
      try {
        pubKey = new EncryptedKeyParts();
        pubKey.modulus = ((TwoPartCodec) pk).first.value;
        pubKey.publicExponent = ((TwoPartCodec) pk).second.value;
      } catch (Exception ex) {
        throw new ErrorUtil(0, "Failed to parse RSA public key.");
      }
      o = pubKey;
    } else if (pk instanceof DsaPublicKey) {
      // DSA
      DsaParams pubKey = null;
      try {
        DsaParameters dsapublic = new DsaParameters();
        dsapublic.decode(spki.algorithm.parameters.getBytes());
        pubKey = new DsaParams();
        pubKey.y = ((DsaPublicKey) pk).value;
        pubKey.p = dsapublic.p.value;
        pubKey.q = dsapublic.q.value;
        pubKey.g = dsapublic.g.value;
      } catch (Exception ex) {
        throw new ErrorUtil(0, "Failed to parse DSA public key.");
      }
      o = pubKey;
    } else {
      throw new ErrorUtil(0, "Failed to parse public key.");
    }
    return o;
  }

  public static String hashNameFromOid(String oid) {
    String result = null;
    // Covers DSA with SHA-1 or SHA-256 and RSA with SHA-1/256/384/512; any other OID throws, so
    // parseCsr rejects requests signed with it.
    if (oid.equals("1.2.840.10040.4.3"))
      result = "SHA1";
    else if (oid.equals("2.16.840.1.101.3.4.3.2"))
      result = "SHA256";
    else if (oid.equals("1.2.840.113549.1.1.5"))
      result = "SHA1";
    else if (oid.equals("1.2.840.113549.1.1.11"))
      result = "SHA256";
    else if (oid.equals("1.2.840.113549.1.1.12"))
      result = "SHA384";
    else if (oid.equals("1.2.840.113549.1.1.13"))
      result = "SHA512";
    else {
      throw new ErrorUtil(0, "Unknown signature Hash algorithm: " + oid + ".");
    }
    return result;
  }

  public static byte[] encryptPrivateKeyPkcs8(String pwd, byte[] keyValue) {
    // The PBES2 parameters written below must match what encryptPemPayload is given further down:
    // the same salt, 2048 iterations, hmacsha1 and iv. Otherwise the result could not be decrypted
    // from its own header.
    int keyDerivationIterations = 2048;
    String pbes2Scheme = "1.2.840.113549.1.5.13";
    String keyDerivationScheme = "1.2.840.113549.1.5.12";
    String encryptionScheme = "1.2.840.113549.3.7";
    String hmacAlgorithm = "hmacsha1";
    byte[] salt = CryptoFactory.randomBytes(8);
    byte[] iv = CryptoFactory.randomBytes(8);
    // KeyDerivationAlgorithmIdentifier.
    DerBuffer builderPbe2Params = new DerBuffer();
    builderPbe2Params.writeOctetString(salt);
    builderPbe2Params.writeInteger(keyDerivationIterations);
    builderPbe2Params.setSequenceTag();
    DerBuffer builderPbe2Scheme = new DerBuffer();
    builderPbe2Scheme.writeOidString(keyDerivationScheme);
    builderPbe2Scheme.appendChild(builderPbe2Params);
    builderPbe2Scheme.setSequenceTag();
    DerBuffer builderPbe2 = new DerBuffer();
    builderPbe2.appendChild(builderPbe2Scheme);
    // EncryptionAlgorithmIdentifier.
    DerBuffer builderEs2Scheme = new DerBuffer();
    builderEs2Scheme.writeOidString(encryptionScheme);
    builderEs2Scheme.writeOctetString(iv);
    builderEs2Scheme.setSequenceTag();
    builderPbe2.appendChild(builderEs2Scheme);
    // Complete PBES2
    builderPbe2.setSequenceTag();
    DerBuffer builderEncrypted = new DerBuffer();
    builderEncrypted.writeOidString(pbes2Scheme);
    builderEncrypted.appendChild(builderPbe2);
    builderEncrypted.setSequenceTag();
    DerBuffer builder = new DerBuffer();
    builder.appendChild(builderEncrypted);
    // Encrypt key part.
    byte[] buffer =
        encryptPemPayload(keyValue, pwd, "DES-EDE3-CBC", salt, hmacAlgorithm,
            keyDerivationIterations, iv);
    builder.writeOctetString(buffer);
    builder.setSequenceTag();
    return builder.getEncodedBytes();
  }

  public static String reencryptPrivateKey(String pem, String newIdentifier) {
    // Any "RSA" anywhere in the text selects the RSA path; everything else is treated as a DSA
    // private key.
    byte[] result = null;
    if (pem.contains("RSA")) {
      byte[] der = StringUtil4.unwrapPem(StringUtil4.decodeBase64(pem), "RSA PRIVATE KEY");
      RsaKeyParser rsadecoded = new RsaKeyParser(der, "");
      EncryptedKeyParts rsakey = new EncryptedKeyParts();
      rsakey.publicExponent =
          rsadecoded.publicExponent == null ? null : rsadecoded.publicExponent.toByteArray();
      rsakey.modulus = rsadecoded.modulus == null ? null : rsadecoded.modulus.toByteArray();
      rsakey.privateExponent =
          rsadecoded.privateExponent == null ? null : rsadecoded.privateExponent.toByteArray();
      rsakey.exponent1 = rsadecoded.primeExponentP == null ? null : rsadecoded.primeExponentP.toByteArray();
      rsakey.exponent2 = rsadecoded.primeExponentQ == null ? null : rsadecoded.primeExponentQ.toByteArray();
      rsakey.prime1 = rsadecoded.primeP == null ? null : rsadecoded.primeP.toByteArray();
      rsakey.prime2 = rsadecoded.primeQ == null ? null : rsadecoded.primeQ.toByteArray();
      rsakey.coefficient = rsadecoded.crtCoefficient == null ? null : rsadecoded.crtCoefficient.toByteArray();
      // An empty new password returns the key re-encoded as unencrypted PEM.
      if (StringUtil4.isEmpty(newIdentifier)) {
        return rsaKeyPem(rsakey);
      } else {
        // Re-encodes through rsaKeyPem and unwraps again to obtain plain DER, which
        // encryptPemBlock then wraps under the same label with 3DES and a DEK-Info header.
        byte[] rsaNopass =
            StringUtil4.unwrapPem(StringUtil4.decodeBase64(CertUtil2.rsaKeyPem(rsakey)),
                "RSA PRIVATE KEY");
        result = CertUtil2.encryptPemBlock(rsaNopass, "RSA PRIVATE KEY", newIdentifier);
      }
    } else {
      byte[] der = StringUtil4.unwrapPem(StringUtil4.decodeBase64(pem), "DSA PRIVATE KEY");
      DsaPrivateKeyParser dsadecoded = new DsaPrivateKeyParser(der, "");
      DsaParams dsakey = new DsaParams();
      dsakey.p = dsadecoded.p2 == null ? null : dsadecoded.p2.toByteArray();
      dsakey.q = dsadecoded.q == null ? null : dsadecoded.q.toByteArray();
      dsakey.g = dsadecoded.g == null ? null : dsadecoded.g.toByteArray();
      dsakey.x = dsadecoded.x == null ? null : dsadecoded.x.toByteArray();
      dsakey.y = dsadecoded.y == null ? null : dsadecoded.y.toByteArray();
      if (StringUtil4.isEmpty(newIdentifier)) {
        return dsaKeyPem(dsakey);
      } else {
        byte[] dsaNopass =
            StringUtil4.unwrapPem(StringUtil4.decodeBase64(CertUtil2.dsaKeyPem(dsakey)),
                "DSA PRIVATE KEY");
        result = CertUtil2.encryptPemBlock(dsaNopass, "DSA PRIVATE KEY", newIdentifier);
      }
    }
    return StringUtil4.toText(result);
  }

  private static byte[] pkcs8PrivateKeyInfo(boolean isRsa, byte[] der) {
    // RSA DER is embedded unchanged as the private-key content; DSA is parsed and rebuilt through
    // dsaPrivateKeyInfo, which keeps p, q, g and x and drops y. For DSA all four values must be
    // present.
    if (isRsa) {
      PrivateKeyInfo rpk = new PrivateKeyInfo();
      rpk.version.value = 0;
      rpk.algorithm.algorithm.oid = "1.2.840.113549.1.1.1";
      rpk.privateKey.content = der;
      rpk.attributes.setPresent(true);
      return rpk.getBytes();
    }
    DsaPrivateKeyParser dsadecoded = new DsaPrivateKeyParser(der, "");
    DsaParams dsakey = new DsaParams();
    dsakey.p = dsadecoded.p2.toByteArray();
    dsakey.q = dsadecoded.q.toByteArray();
    dsakey.g = dsadecoded.g.toByteArray();
    dsakey.x = dsadecoded.x.toByteArray();
    return dsaPrivateKeyInfo(dsakey).getBytes();
  }

  public static String encryptPrivateKeyPkcs8(String pem, String newIdentifier) {
    // Picks the label the same way as reencryptPrivateKey, then converts to a PKCS#8
    // PrivateKeyInfo.
    byte[] der = null;
    if (pem.contains("RSA"))
      der = StringUtil4.unwrapPem(StringUtil4.decodeBase64(pem), "RSA PRIVATE KEY");
    else
      der = StringUtil4.unwrapPem(StringUtil4.decodeBase64(pem), "DSA PRIVATE KEY");
    der = pkcs8PrivateKeyInfo(pem.contains("RSA"), der);
    // Without a password the output is plain "PRIVATE KEY" PEM. Otherwise the byte-array overload
    // encrypts it with newIdentifier as the password under "ENCRYPTED PRIVATE KEY".
    if (StringUtil4.isEmpty(newIdentifier)) {
      return StringUtil4.toText(StringUtil4.pemWrap(der, "PRIVATE KEY"));
    } else {
      return StringUtil4.toText(StringUtil4.pemWrap(
          CertUtil2.encryptPrivateKeyPkcs8(newIdentifier, der), "ENCRYPTED PRIVATE KEY"));
    }
  }
}
