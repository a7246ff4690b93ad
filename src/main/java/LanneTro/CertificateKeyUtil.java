/*
 * Provides static helpers for certificate and key material: parsing and printing distinguished
 * names, ASN.1 times and subject alternative names, copying RSA, DSA, EC and EdDSA keys out of
 * CertificateInfo3 into plain byte-field holders, and writing those holders as XML, PKCS#1-style
 * PEM, PKCS#8 and encrypted PKCS#8. buildCertificate assembles and signs a v3 certificate from
 * such a holder. exportPkcs12 generates a fresh RSA or DSA key, builds its certificate through
 * buildCertificate and packs both into a password-protected PKCS#12 file with a shrouded key bag,
 * an encrypted certificate bag and an HMAC. parseCsr runs the reverse direction: it decodes a PEM
 * or DER certification request, verifies its signature with the embedded key and fills a
 * CertificateInfo3 from it. Shared state is limited to the static tables and compiled patterns set
 * once in the static initializer; the normalize methods, and the XML and certificate builders that
 * call them, rewrite the key holders passed to them in place.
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

/**
 * All members are static, so the class is used without creating instances.
 */
class CertificateKeyUtil {
    /**
     * Display names that line up index for index with keyUsageBits, so keyUsageNames[i] describes
     * the mask keyUsageBits[i]; both arrays hold eight entries and must keep the same length and
     * order.
     */
    public static final String[] keyUsageNames;
    /**
     * Matches a text key file with a version header of 1 or 2, the key type, an Encryption line of
     * aes256-cbc or none, a Comment, then Public-Lines and Private-Lines counts each followed by
     * its Base64 block, and a Private-MAC hex string; decryptPemBlock accepts the same two
     * encryption values.
     */
    public static RegexMatcher2 puttyKeyPattern;
    /**
     * Maps dotted attribute OIDs to short DN labels; oidName reads it forward and oidForName
     * searches it backward, so each label must stay unique for the reverse lookup to return one
     * OID.
     */
    protected static Hashtable oidNames;
    public static int counter;
    /**
     * Single-bit masks from the top bit of a byte downward (128 is bit 7, 1 is bit 0), paired with
     * keyUsageNames by index.
     */
    public static final int[] keyUsageBits;
    /**
     * Captures a PEM block whose END line must repeat the same dash run (group 2) and the same
     * label (group 3) as its BEGIN line; optional "Name: value" header lines with backslash
     * continuation land in group 8 and the Base64 body in group 9, which unwrapPemIfPresent reads.
     */
    public static RegexMatcher2 pemPattern;
    /**
     * Splits one PEM header line into its name (group 1, no colon or whitespace) and its value
     * (group 2), where a trailing backslash carries the value onto the next line.
     */
    public static RegexMatcher2 pemHeaderPattern;
    /**
     * Matches a one-line public key: algorithm name in group 1, the Base64 blob in group 6 and an
     * optional trailing comment in group 7.
     */
    public static RegexMatcher2 sshKeyPattern;

    static {
        keyUsageBits = new int[] {
                128, 64, 32, 16, 8, 4, 2, 1
        };
        keyUsageNames = new String[] {
                "Digital Signatures",
                "Key Authentication",
                "Key Encryption",
                "Data Encryption",
                "Key Agreement",
                "Certificate Signing",
                "Key Signing",
                "Encryption Only"
        };
        pemPattern = new RegexMatcher2("((-{4,5})[ \\t]?BEGIN ((((?:(.+) )?(PRIVATE|PUBLIC)) KEY)|CERTIFICATE)[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:[\\r\\n|\\r|\\n]*)((?:[a-zA-Z0-9+/]+={0,2}(?:[\\r\\n|\\r|\\n]+))+)(\\2[ \\t]?END \\3[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)", 6);
        pemHeaderPattern = new RegexMatcher2("([^: \\t\\r\\n]+)[ \\t]*:((?:[^\\\\\\r\\n]*(?:[ \\t]*\\\\(?:\\r\\n|\\r|\\n))*)+)(?:\\r\\n|\\r|\\n)", 6);
        sshKeyPattern = new RegexMatcher2("((ssh-(rsa|dsa|dss|ed25519))|(ecdsa-sha2-nistp(256|384|521))) ([a-zA-Z0-9+/]+={0,2})(?: (.*))?", 6);
        puttyKeyPattern = new RegexMatcher2("PuTTY-User-Key-File-(1|2):[ \\t]*((ssh-(rsa|dsa|dss|ed25519))|(ecdsa-sha2-nistp(256|384|521)))[ \\t]*(?:[\\r\\n|\\r|\\n]*)Encryption:[ \\t]*(aes256-cbc|none)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Comment:[ \\t]*(.*)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Public-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-MAC:[ \\t]*([a-zA-Z0-9]+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)", 6);
        // These labels are what formatDistinguishedName prints and parseDistinguishedName accepts;
        // state is stored as S, which normalizeDistinguishedName rewrites to ST.
        oidNames = new Hashtable();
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

    /**
     * Turns an ASN.1 time string into a Date, choosing the parser by universal tag: 24 is
     * GeneralizedTime with a four-digit year, and every other tag is handled as UTCTime with a
     * two-digit year.
     */
    public static Date parseDate(int tag, String str) {
        if(tag == 24) {
            // Tries each GeneralizedTime layout in turn, covering hour, minute, second and
            // fractional precision with or without a trailing Z.
            return DateValue.parseDateWithPatterns(
                    str,
                    new String[] {
                            "yyyyMMddHH",
                            "yyyyMMddHHmm",
                            "yyyyMMddHHmmss",
                            "yyyyMMddHHmmss.SSS",
                            "yyyyMMddHH'Z'",
                            "yyyyMMddHHmm'Z'",
                            "yyyyMMddHHmmss'Z'",
                            "yyyyMMddHHmmss.SS'Z'",
                            "yyyyMMddHHmmss.SSS'Z'"
                    }, true);
        } else {
            // Two-digit years below 50 are read as 20xx: a string beginning 49 gets 20 prefixed,
            // while one beginning 99 reaches DateValue.parseDate unchanged; a string shorter than
            // two characters makes substring throw.
            int year = StringUtil3.toInt(str.substring(0, 2));
            if(year < 50) {
                str = "20" + str;
            }

            return DateValue.parseDate(str);
        }
    }

    /**
     * Returns the oidNames label for a dotted OID; formatDistinguishedName checks the result for
     * null before using it, so unknown OIDs print in dotted form.
     */
    public static String oidName(String oid) {
        return (String)ArrayUtil.get(oidNames, oid);
    }

    /**
     * Parses a comma-separated DN such as CN=a, O=b into an RDN sequence in input order, one
     * attribute per RDN set. Characters before the first '=' form the name with spaces dropped;
     * characters after it form the value with spaces kept, and a double quote toggles a mode in
     * which commas belong to the value. Quote characters stay in the value. An empty string yields
     * an empty sequence, and a trailing name with no '=' is never emitted.
     */
    public static RdnSequenceEncoder parseDistinguishedName(String dn) {
        RdnSequenceEncoder seq = new RdnSequenceEncoder();
        StringBuffer name = new StringBuffer();
        StringBuffer value = new StringBuffer();
        boolean addRdn = false;
        boolean quoted = false;
        // True while an attribute name is being read; it flips to false at the first '=' and back
        // to true at each unquoted comma.
        boolean completeName = true;

        for(int idx = 0; idx < dn.length(); ++idx) {
            char ch = dn.charAt(idx);
            if(completeName) {
                // 61 is '='; only the first one switches to value mode, so later ones are kept, as
                // in CN=a=b giving value a=b.
                if(ch == 61) {
                    completeName = false;
                } else if(ch != 32) {
                    name.append(ch);
                }
            } else {
                if(quoted) {
                    // 34 is the double quote; the closing quote ends quoted mode and is itself
                    // kept in the value.
                    if(ch == 34) {
                        quoted = false;
                        value.append(ch);
                    } else {
                        value.append(ch);
                    }
                } else if(ch == 34) {
                    quoted = true;
                    value.append(ch);
                } else if(ch == 44) {
                    completeName = true;
                    addRdn = true;
                } else {
                    value.append(ch);
                }

                // The last character also closes the RDN, so the final pair needs no trailing
                // comma; this check runs only in value mode, so a trailing name without '=' is
                // dropped.
                if(idx == dn.length() - 1) {
                    addRdn = true;
                }

                if(addRdn) {
                    RelativeName rdn = new RelativeName();
                    String oid = oidForName(name.toString());
                    rdn.type.oidString = oid;
                    // The value bytes are tagged IA5String or PrintableString according to
                    // asn1StringTag for this OID.
                    rdn.value.expectedTag = asn1StringTag(oid);
                    rdn.value.content = StringUtil3.encodeValue(value.toString());
                    // Each attribute gets its own RDN set; a '+' is not treated as a separator and
                    // simply stays in the value.
                    RdnSequence3 atv = new RdnSequence3();
                    atv.add(rdn);
                    seq.addChild(atv);
                    addRdn = false;
                    // Fresh buffers keep one RDN's name and value from leaking into the next.
                    name = new StringBuffer();
                    value = new StringBuffer();
                }
            }
        }

        return seq;
    }

    public static String formatDistinguishedName(RdnSequenceEncoder dn) {
        Vector seqs = dn.children;
        String s = "";

        for(int idx = 0; idx < seqs.size(); ++idx) {
            RdnSequence3 seq = (RdnSequence3)seqs.get(idx);
            Vector rdns = seq.children;

            for(int i = 0; i < rdns.size(); ++i) {
                RelativeName atv = (RelativeName)rdns.get(i);
                String oid = atv.type.oidString;
                String value = "";
                if(atv.value.tag == 30) {
                    value = StringUtil3.decode(atv.value.content, "UTF-16BE");
                } else {
                    value = StringUtil3.bytesToString(atv.value.content);
                }

                // A value containing a comma is wrapped in quotes so parseDistinguishedName reads
                // it back as one value, e.g. O=a,b prints as O="a,b"; a value already starting or
                // ending with a quote is left alone.
                if(value.indexOf(",") >= 0 && !value.startsWith("\"") && !value.endsWith("\"")) {
                    value = "\"" + value + "\"";
                }

                if(oidName(oid) != null) {
                    oid = oidName(oid);
                }

                // The separator is added only once s is non-empty, so a single attribute has no
                // leading comma.
                s = s + (s.length() > 0?", ":"") + oid + "=" + value;
            }
        }

        return s;
    }

    /**
     * Reverse lookup of oidNames: walks its keys and returns the first OID whose label equals name
     * exactly, case-sensitively; an unknown name comes back unchanged and is then used as the OID
     * string.
     */
    private static String oidForName(String name) {
        AsyncResult keys = ArrayUtil.keys(oidNames);

        while(keys.isDone()) {
            String oid = (String)keys.getResult();
            if(name.equals((String)ArrayUtil.get(oidNames, oid))) {
                return oid;
            }
        }

        return name;
    }

    private static int asn1StringTag(String oid) {
        return !oid.equals("1.2.840.113549.1.9.1") && !oid.equals("0.9.2342.19200300.100.1.25")?(!oid.equals("0.9.2342.19200300.100.1.3") && !oid.equals("1.2.840.113549.1.9.2")?19:22):22;
    }

    /**
     * Formats a Date in GMT as UTCTime text (yyMMddHHmmssZ, 13 characters) for years before 2050
     * and as GeneralizedTime text (yyyyMMddHHmmssZ, 15 characters) from 2050 on, the split X.509
     * uses for validity times.
     */
    public static String formatAsn1Time(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String shortStr = sdf.format(date) + "Z";
        sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String longStr = sdf.format(date) + "Z";
        // Comparing the four-digit year as text is valid because both sides are fixed-width digit
        // strings.
        return !(longStr.substring(0, 4).compareTo("2050") < 0)?longStr:shortStr;
    }

    /**
     * Same as extractRsaKey(ci, false): the private part is included whenever ci has one.
     */
    public static Object extractRsaKey(CertificateInfo3 ci) {
        return extractRsaKey(ci, false);
    }

    /**
     * Reads ci's RSA key pair into an AttributeBag through buildRsaKey. The casts assume ci holds
     * RSA keys; exportKeyXml and buildCertificate call this only for key type code 1. With
     * excludePrivate set, only the public fields are filled.
     */
    public static Object extractRsaKey(CertificateInfo3 ci, boolean excludePrivate) {
        RSAPrivateKey privKey = null;
        if(!excludePrivate) {
            privKey = (RSAPrivateKey)ci.getPrivateKey();
        }

        RSAPublicKey pubKey = (RSAPublicKey)ci.getPublicKey();
        // An empty encoded public key means ci carries no usable public key, so the public half is
        // dropped even if getPublicKey returned an object.
        if(ci.getPublicKeyEncoded().length() <= 0) {
            pubKey = null;
        }

        // hasPrivateKey overrides whatever getPrivateKey returned, so a false flag always yields a
        // public-only bag.
        if(!ci.hasPrivateKey()) {
            privKey = null;
        }

        return buildRsaKey(privKey, pubKey);
    }

    /**
     * Copies RSA numbers into an AttributeBag as big-endian byte arrays and returns null only when
     * both inputs are null. With both present, the private key's modulus replaces the public one,
     * and a CRT key's public exponent does too. The bytes come from BigInteger.toByteArray, so a
     * 2048-bit modulus arrives as 257 bytes with a leading zero until normalizeRsaKey trims it.
     */
    public static Object buildRsaKey(RSAPrivateKey privKey, RSAPublicKey pubKey) {
        if(privKey == null && pubKey == null) {
            return null;
        } else {
            AttributeBag key = new AttributeBag();
            if(pubKey != null) {
                key.modulus = toUnsignedBytes(pubKey.getModulus());
                key.publicExponent = toUnsignedBytes(pubKey.getPublicExponent());
            }

            if(privKey != null) {
                key.modulus = toUnsignedBytes(privKey.getModulus());
                key.privateExponent = toUnsignedBytes(privKey.getPrivateExponent());
                // Only a CRT key supplies the primes, the CRT exponents and the coefficient; a
                // plain RSAPrivateKey leaves them null and the public exponent comes only from
                // pubKey.
                if(privKey instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey ckey = (RSAPrivateCrtKey)privKey;
                    key.publicExponent = toUnsignedBytes(ckey.getPublicExponent());
                    key.primeP = toUnsignedBytes(ckey.getPrimeP());
                    key.primeQ = toUnsignedBytes(ckey.getPrimeQ());
                    key.primeExponentP = toUnsignedBytes(ckey.getPrimeExponentP());
                    key.primeExponentQ = toUnsignedBytes(ckey.getPrimeExponentQ());
                    key.crtCoefficient = toUnsignedBytes(ckey.getCrtCoefficient());
                }
            }

            return key;
        }
    }

    /**
     * DSA counterpart of extractRsaKey with no option to skip the private half; the casts assume
     * ci holds DSA keys, the key type code 2 case in exportKeyXml and buildCertificate.
     */
    public static Object extractDsaKey(CertificateInfo3 ci) {
        DSAPrivateKey privKey = (DSAPrivateKey)ci.getPrivateKey();
        DSAPublicKey pubKey = (DSAPublicKey)ci.getPublicKey();
        if(ci.getPublicKeyEncoded().length() <= 0) {
            pubKey = null;
        }

        if(!ci.hasPrivateKey()) {
            privKey = null;
        }

        return buildDsaKey(privKey, pubKey);
    }

    /**
     * Builds a DsaKeyData2 with y from the public key, x from the private key, and p, q, g from
     * whichever key is present, the private key's parameters winning when both are. Returns null
     * only when both keys are null.
     */
    public static Object buildDsaKey(DSAPrivateKey privKey, DSAPublicKey pubKey) {
        if(privKey == null && pubKey == null) {
            return null;
        } else {
            DsaKeyData2 key = new DsaKeyData2();
            DSAParams params = null;
            if(pubKey != null) {
                key.y = toUnsignedBytes(pubKey.getY());
                params = pubKey.getParams();
            }

            if(privKey != null) {
                key.x = toUnsignedBytes(privKey.getX());
                params = privKey.getParams();
            }

            // With no parameters p, q and g stay unset; normalizeDsaKey reads p.length, so such a
            // bag must not reach it.
            if(params != null) {
                key.p = toUnsignedBytes(params.getP());
                key.g = toUnsignedBytes(params.getG());
                key.q = toUnsignedBytes(params.getQ());
            }

            return key;
        }
    }

    public static Object extractEcKey(CertificateInfo3 ci) {
        ECPrivateKey privKey = (ECPrivateKey)ci.getPrivateKey();
        ECPublicKey pubKey = (ECPublicKey)ci.getPublicKey();
        if(ci.getPublicKeyEncoded().length() <= 0) {
            pubKey = null;
        }

        if(!ci.hasPrivateKey()) {
            privKey = null;
        }

        return buildEcKey(privKey, pubKey);
    }

    /**
     * Stores an EC key in CryptoParams2: keyA is the private scalar, keyB and keyC the public
     * point's affine x and y, each padded by EcCryptoKey.padToLength to the curve size. The curve
     * id comes from the private key's parameters first and falls back to the public key's.
     */
    public static Object buildEcKey(ECPrivateKey privKey, ECPublicKey pubKey) {
        if(privKey == null && pubKey == null) {
            return null;
        } else {
            CryptoParams2 key = new CryptoParams2();
            ECParameterSpec params = null;
            int curveId = -1;
            if(privKey != null) {
                params = privKey.getParams();
                curveId = EcKeyBase2.curveId(params);
                // toByteArray drops leading zero bytes and may add a sign byte, so the value is
                // fitted to the curve's fixed width here.
                key.keyA = EcCryptoKey.padToLength(toUnsignedBytes(privKey.getS()), EcCryptoKey.curveSizeBits(curveId));
            }

            if(pubKey != null) {
                params = pubKey.getParams();
                if(curveId == -1) {
                    curveId = EcKeyBase2.curveId(params);
                }

                key.keyB = EcCryptoKey.padToLength(toUnsignedBytes(pubKey.getW().getAffineX()), EcCryptoKey.curveSizeBits(curveId));
                key.keyC = EcCryptoKey.padToLength(toUnsignedBytes(pubKey.getW().getAffineY()), EcCryptoKey.curveSizeBits(curveId));
            }

            // A curve EcKeyBase2.curveId cannot identify comes back as -1 and is rejected with
            // error 280.
            if(params != null) {
                if(curveId == -1) {
                    throw new ConfigException(280, "Error decoding key: unsupported EC curve.");
                }

                // length holds the curve id rather than a byte count; buildCertificate,
                // encodePoint and ecCurveSigOid read it that way.
                key.length = curveId;
            }

            return key;
        }
    }

    /**
     * EdDSA counterpart of extractEcKey; the casts assume ci holds EdDSA keys.
     */
    public static Object extractEdKey(CertificateInfo3 ci) {
        EdDsaPrivateKey privKey = (EdDsaPrivateKey)ci.getPrivateKey();
        EdDsaPublicKey pubKey = (EdDsaPublicKey)ci.getPublicKey();
        if(ci.getPublicKeyEncoded().length() <= 0) {
            pubKey = null;
        }

        if(!ci.hasPrivateKey()) {
            privKey = null;
        }

        return buildEdKey(privKey, pubKey);
    }

    public static Object buildEdKey(EdDsaPrivateKey privKey, EdDsaPublicKey pubKey) {
        if(privKey == null && pubKey == null) {
            return null;
        } else {
            CryptoParams2 key = new CryptoParams2();
            EdCurveParameterSpec params = null;
            int curveId = -1;
            if(privKey != null) {
                params = privKey.getParameters();
                curveId = params.getCurve();
                key.tag = privKey.getEncoded();
            }

            if(pubKey != null) {
                // The public point object also supplies parameters; its curve is used only when no
                // private key set curveId.
                params = pubKey.getPoint();
                if(curveId == -1) {
                    curveId = params.getCurve();
                }

                key.iv = pubKey.toBytes();
            }

            if(params != null) {
                if(curveId == -1) {
                    throw new ConfigException(280, "Error decoding key: unsupported EdDSA curve.");
                }

                key.length = curveId;
            }

            return key;
        }
    }

    /**
     * Fits each DSA value in place to a width derived from p. keyStrength adds 8 to p's bit count
     * and rounds down to a multiple of 64: a 1024-bit p stored as 129 bytes with a sign byte gives
     * (1032+8)/64*64 = 1024, and stored as 128 bytes gives (1024+8)/64*64 = 1024. p, g and y are
     * fitted to keyStrength/8 bytes, which drops the sign byte. p must be non-null.
     */
    public static void normalizeDsaKey(DsaKeyData2 dsaKey) {
        int keyStrength = ((dsaKey.p.length * 8) + 8) / 64 * 64;
        dsaKey.y = padBytes(keyStrength / 8, dsaKey.y);
        dsaKey.g = padBytes(keyStrength / 8, dsaKey.g);
        dsaKey.p = padBytes(keyStrength / 8, dsaKey.p);
        // q and x get the subgroup width: 20 bytes below a 2048-bit p, 28 bytes below 3072, and 32
        // bytes otherwise; a 2048-bit p gives 28.
        byte subKeyStrength;
        if(keyStrength < 2048) {
            subKeyStrength = 20;
        } else if(keyStrength < 3072) {
            subKeyStrength = 28;
        } else {
            subKeyStrength = 32;
        }

        dsaKey.q = padBytes(subKeyStrength, dsaKey.q);
        dsaKey.x = padBytes(subKeyStrength, dsaKey.x);
    }

    /**
     * Fits RSA values in place to a width from the modulus length rounded to a multiple of 8
     * bytes, upward when the remainder is 4 or more. A 257-byte modulus gives 257-1+0 = 256 bytes,
     * 2048 bits, so the modulus and private exponent become 256 bytes and the five CRT values 128
     * bytes each. The public exponent is untouched, and a null modulus leaves the bag as is.
     */
    public static void normalizeRsaKey(AttributeBag rsaKey) {
        if(rsaKey.modulus != null) {
            int keyStrength = rsaKey.modulus.length - (rsaKey.modulus.length % 8) + (rsaKey.modulus.length % 8 < 4?0:8);
            keyStrength *= 8;
            rsaKey.modulus = padBytes(keyStrength / 8, rsaKey.modulus);
            rsaKey.privateExponent = padBytes(keyStrength / 8, rsaKey.privateExponent);
            rsaKey.primeP = padBytes(keyStrength / 16, rsaKey.primeP);
            rsaKey.primeQ = padBytes(keyStrength / 16, rsaKey.primeQ);
            rsaKey.primeExponentQ = padBytes(keyStrength / 16, rsaKey.primeExponentQ);
            rsaKey.crtCoefficient = padBytes(keyStrength / 16, rsaKey.crtCoefficient);
            rsaKey.primeExponentP = padBytes(keyStrength / 16, rsaKey.primeExponentP);
        }
    }

    /**
     * Left-pads with zeros or drops leading bytes so data has exactly totalSize bytes, keeping the
     * low-order end: with totalSize 4, {1,2} becomes {0,0,1,2} and {9,1,2,3,4} becomes {1,2,3,4}.
     * Null stays null, and an exact fit returns the same array rather than a copy.
     */
    public static byte[] padBytes(int totalSize, byte[] data) {
        if(data == null) {
            return null;
        } else {
            int padSize = totalSize - data.length;
            if(padSize != 0) {
                byte[] result = new byte[data.length + padSize];
                if(padSize > 0) {
                    System.arraycopy(data, 0, result, padSize, data.length);
                } else {
                    System.arraycopy(data, -padSize, result, 0, result.length);
                }

                return result;
            } else {
                return data;
            }
        }
    }

    /**
     * Key type code 1 takes the RSA path and 2 the DSA path; any other type, a null ci, or a ci
     * with no extractable key yields an empty string. countOnly is passed on and, when true, adds
     * the private fields.
     */
    public static String exportKeyXml(CertificateInfo3 ci, boolean countOnly) {
        String regUser;
        if(ci == null) {
            regUser = "";
        } else {
            Object key;
            if(ci.getKeyTypeCode() == 1) {
                key = extractRsaKey(ci);
                if(key == null) {
                    return "";
                }

                regUser = rsaKeyToXml((AttributeBag)key, countOnly);
            } else if(ci.getKeyTypeCode() == 2) {
                key = extractDsaKey(ci);
                if(key == null) {
                    return "";
                }

                regUser = dsaKeyToXml((DsaKeyData2)key, countOnly);
            } else {
                regUser = "";
            }
        }

        return regUser;
    }

    /**
     * Normalizes the bag in place first, so the caller's arrays are replaced by fitted ones.
     * Modulus and Exponent always come first; with countOnly the private values follow in the
     * order P, Q, DP, DQ, InverseQ, D. Null or empty fields produce no element.
     */
    public static String rsaKeyToXml(AttributeBag rsaKey, boolean countOnly) {
        StringBuffer sb = new StringBuffer();
        normalizeRsaKey(rsaKey);
        sb.append("<RSAKeyValue>");
        appendXmlElement(sb, "Modulus", rsaKey.modulus);
        appendXmlElement(sb, "Exponent", rsaKey.publicExponent);
        if(countOnly) {
            appendXmlElement(sb, "P", rsaKey.primeP);
            appendXmlElement(sb, "Q", rsaKey.primeQ);
            appendXmlElement(sb, "DP", rsaKey.primeExponentP);
            appendXmlElement(sb, "DQ", rsaKey.primeExponentQ);
            appendXmlElement(sb, "InverseQ", rsaKey.crtCoefficient);
            appendXmlElement(sb, "D", rsaKey.privateExponent);
        }

        sb.append("</RSAKeyValue>");
        return sb.toString();
    }

    /**
     * Normalizes in place, then writes P, Q, G, Y and J, and X only when countOnly is true; null
     * or empty fields produce no element.
     */
    public static String dsaKeyToXml(DsaKeyData2 dsaKey, boolean countOnly) {
        normalizeDsaKey(dsaKey);
        StringBuffer sb = new StringBuffer();
        sb.append("<DSAKeyValue>");
        appendXmlElement(sb, "P", dsaKey.p);
        appendXmlElement(sb, "Q", dsaKey.q);
        appendXmlElement(sb, "G", dsaKey.g);
        appendXmlElement(sb, "Y", dsaKey.y);
        appendXmlElement(sb, "J", dsaKey.j);
        if(countOnly) {
            appendXmlElement(sb, "X", dsaKey.x);
        }

        sb.append("</DSAKeyValue>");
        return sb.toString();
    }

    /**
     * Writes name tags around the Base64 text of value, or nothing for a null or empty value, so
     * absent fields simply disappear from the XML.
     */
    private static void appendXmlElement(StringBuffer sb, String name, byte[] value) {
        if(value != null && value.length > 0) {
            sb.append("<" + name + ">");
            sb.append(StringUtil3.bytesToText(StringUtil3.encodeBase64(value, false)));
            sb.append("</" + name + ">");
        }

    }

    /**
     * BigInteger.toByteArray is two's complement, so a value with its top bit set gains a leading
     * zero byte; null passes through as null.
     */
    private static byte[] toUnsignedBytes(BigInteger val) {
        return val == null?null:val.toByteArray();
    }

    /**
     * Maps the format code to a KeyStore type: 2 and 3 give pkcs12, every other code, 4 and 5
     * included, gives jks. The store is only created, not loaded. A non-empty provider name
     * selects that provider, and any failure is rethrown as error 271 with the cause's text.
     */
    public static KeyStore openKeyStore(int formatType, String provider) {
        String storeType = "jks";
        switch(formatType) {
            case 2:
            case 3:
                storeType = "pkcs12";
                break;
            case 4:
            case 5:
                storeType = "jks";
                break;
            default:
                storeType = "jks";
        }

        try {
            return provider != null && provider.length() > 0?KeyStore.getInstance(storeType, provider):KeyStore.getInstance(storeType);
        } catch (Exception e) {
            String errMessage = "Cannot open certificate store: " + ConfigException.describe(e);
            throw new ConfigException(271, errMessage);
        }
    }

    /**
     * Reads a whole file into an array sized from File.length(). An open failure is error 303; a
     * read error, or fewer bytes than that size, is error 305. An empty file yields an empty
     * array.
     */
    public static byte[] readFileOrThrow(String filename) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(filename);
        } catch (IOException e) {
            String msg = "Could not open file (" + filename + ").";
            throw new ConfigException(303, msg);
        }

        File f = new File(filename);
        byte[] data = new byte[(int)f.length()];
        int count = 0;

        try {
            int read;
            // read returns -1 at end of file and 0 only when asked for zero bytes, so the loop
            // stops at EOF or once the array is full.
            while((read = fis.read(data, count, data.length - count)) > 0 && count < data.length) {
                count += read;
            }
        } catch (IOException e) {
            throw new ConfigException(305, "Could not read file contents (" + filename + ").");
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                ;
            }

        }

        if(count < data.length) {
            String msg = "Could not read file contents: reached unexpected EOF (" + filename + ").";
            throw new ConfigException(305, msg);
        } else {
            return data;
        }
    }

    /**
     * Hashes data with the named algorithm and formats the digest through StringUtil3.formatBytes
     * with 8 as its first argument. Null or empty data gives an empty string; an unknown algorithm
     * or hashing failure is swallowed.
     */
    public static String computeDigestString(String alg, byte[] data) {
        if(data != null && data.length != 0) {
            // Starts as the shared empty array so a digest failure still leaves a non-null array
            // to format.
            byte[] hash = CryptoBase2.EMPTY_BYTES;

            try {
                hash = HashAlgorithm.getInstance(alg).digest(data);
            } catch (Exception e) {
                ;
            }

            return StringUtil3.bytesToString(StringUtil3.formatBytes(8, hash, 0, hash.length));
        } else {
            return "";
        }
    }

    /**
     * If the text form of data is a PEM block, returns its body (group 9) passed through
     * toPositiveBytes; otherwise returns data unchanged. Header lines such as Proc-Type in group 8
     * are not used here.
     */
    protected static byte[] unwrapPemIfPresent(byte[] data) {
        PatternMatch match = pemPattern.matcher(StringUtil3.bytesToText(data));
        if(!match.isMatch()) {
            return data;
        } else {
            byte[] pemData = StringUtil3.stringToBytes(match.group(9));
            return toPositiveBytes(pemData);
        }
    }

    /**
     * Returns the array as is when StringUtil3.isBinary accepts it, and otherwise the result of
     * StringUtil3.decodeText with mode 1.
     */
    public static byte[] toPositiveBytes(byte[] array) {
        if(!StringUtil3.isBinary(array)) {
            array = StringUtil3.decodeText(1, array);
        }

        return array;
    }

    /**
     * cipherDataWithIv with the default PRF, 0 iterations and no separate cipher IV.
     */
    public static byte[] cipherData(byte[] buf, String password, String algorithm, byte[] ivData, boolean checkSignature) {
        return cipherDataWithIv(buf, password, algorithm, ivData, checkSignature, null, 0, null);
    }

    /**
     * Decrypts buf with a key derived from password by PbeKeyDeriver. DES-EDE3-CBC, 3des-cbc and
     * DES-EDE3-CFB, matched case-sensitively, give 3DES with a 24-byte key; AES-128-CBC in any
     * case gives AES with a 16-byte key; null or none returns buf untouched; any other name is
     * error 271. Names ending in CFB set cipher mode 4, all others mode 1.
     */
    public static byte[] cipherDataWithIv(byte[] buf, String password, String algorithm, byte[] ivData, boolean checkSignature, String prfOid, int iterations, byte[] opensslIvData) {
        if(algorithm != null && !algorithm.equalsIgnoreCase("none")) {
            byte[] iv = null;
            String blockAlg;
            int keySize;
            if(algorithm.equals("DES-EDE3-CBC") || algorithm.equals("3des-cbc") || algorithm.equals("DES-EDE3-CFB")) {
                blockAlg = "3des";
                keySize = 24;
            } else {
                if(!algorithm.equalsIgnoreCase("AES-128-CBC")) {
                    String errMsg = "Cannot open certificate store: unknown algorithm identifer \"" + algorithm + "\".";
                    throw new ConfigException(271, errMsg);
                }

                blockAlg = "aes";
                keySize = 16;
            }

            byte[] key = new byte[keySize];
            if(checkSignature) {
                iv = new byte[8];
            }

            BlockCipherSpec3 cipher;
            try {
                cipher = CryptoUtils.getSymmetricCipher(blockAlg);
            } catch (Exception e) {
                throw new ConfigException(271, ConfigException.describe(e));
            }

            CryptoUtils.setCipherMode(cipher, algorithm.endsWith("CFB")?4:1);
            CryptoUtils.setCipherFlag(cipher, 1);

            try {
                PbeKeyDeriver ivk = new PbeKeyDeriver();
                // prfOid, when given, selects the PRF for key derivation; otherwise
                // PbeKeyDeriver's default applies.
                if(prfOid != null) {
                    ivk.setAlgorithm(prfOid);
                }

                ivk.setPassword(password);
                // Only the first 8 bytes of ivData serve as salt, so a 16-byte IV still yields an
                // 8-byte salt; shorter or null ivData is passed as is.
                if(ivData != null && ivData.length > 8) {
                    ivk.setSalt(StringUtil3.subArray(ivData, 0, 8));
                } else {
                    ivk.setSalt(ivData);
                }

                ivk.deriveInto(iterations, key, null, checkSignature);
                // The cipher IV is ivData unless checkSignature is set, in which case the 8-byte
                // iv array allocated above is used; a non-empty opensslIvData overrides both.
                byte[] cipherIv = checkSignature?iv:ivData;
                if(opensslIvData != null && opensslIvData.length > 0) {
                    cipherIv = opensslIvData;
                }

                BlockTransform processor = cipher.newDecryptor(key, cipherIv);
                return processor.process(buf, 0, buf.length);
            } catch (Exception e) {
                String errMsg = "Cannot open certificate store: could not decrypt data (" + ConfigException.describe(e) + ").";
                throw new ConfigException(271, errMsg);
            }
        } else {
            return buf;
        }
    }

    /**
     * Encrypting counterpart of cipherDataWithIv. An empty algorithm string selects 3DES with a
     * 24-byte key, as do the three 3DES names; AES-128-CBC in any case selects AES-128; other
     * names are error 271. The salt is the first 8 bytes of iv, and the cipher IV is iv unless
     * opensslIvData is non-empty.
     */
    public static byte[] encryptBytes(byte[] buf, String password, String algorithm, byte[] iv, String prfOid, int iterations, byte[] opensslIvData) {
        String blockAlg;
        int keySize;
        if(!StringUtil3.isEmpty(algorithm) && !algorithm.equals("DES-EDE3-CBC") && !algorithm.equals("3des-cbc") && !algorithm.equals("DES-EDE3-CFB")) {
            if(!algorithm.equalsIgnoreCase("AES-128-CBC")) {
                String errMsg = "Cannot open certificate store: unknown algorithm identifer \"" + algorithm + "\".";
                throw new ConfigException(271, errMsg);
            }

            blockAlg = "aes";
            keySize = 16;
        } else {
            blockAlg = "3des";
            keySize = 24;
        }

        byte[] key = new byte[keySize];

        BlockCipherSpec3 cipher;
        try {
            cipher = CryptoUtils.getSymmetricCipher(blockAlg);
        } catch (Exception e) {
            throw new ConfigException(271, ConfigException.describe(e));
        }

        CryptoUtils.setCipherMode(cipher, algorithm.endsWith("CFB")?4:1);
        CryptoUtils.setCipherFlag(cipher, 2);

        try {
            PbeKeyDeriver ivk = new PbeKeyDeriver();
            if(prfOid != null) {
                ivk.setAlgorithm(prfOid);
            }

            ivk.setPassword(password);
            if(iv != null && iv.length > 8) {
                ivk.setSalt(StringUtil3.subArray(iv, 0, 8));
            } else {
                ivk.setSalt(iv);
            }

            ivk.deriveInto(iterations, key, null, false);
            byte[] cipherIv = iv;
            if(opensslIvData != null && opensslIvData.length > 0) {
                cipherIv = opensslIvData;
            }

            BlockTransform processor = cipher.newEncryptor(key, cipherIv);
            return processor.process(buf, 0, buf.length);
        } catch (Exception e) {
            String errMsg = "Could not encrypt data (" + ConfigException.describe(e) + ").";
            throw new ConfigException(271, errMsg);
        }
    }

    /**
     * Encrypts with 3DES, chosen by the empty algorithm name, using iv as both salt and cipher IV,
     * the default PRF and 0 iterations.
     */
    public static byte[] encryptWithKey(byte[] buf, String encryptionKey, byte[] iv) {
        return encryptBytes(buf, encryptionKey, "", iv, null, 0, null);
    }

    /**
     * Produces an encrypted PEM block: a random 8-byte IV serves as both salt and 3DES IV, its hex
     * form follows DES-EDE3-CBC in the DEK-Info header, and the ciphertext follows a blank line
     * after the Proc-Type and DEK-Info lines. cipherData with algorithm DES-EDE3-CBC, that IV as
     * ivData and checkSignature false mirrors these settings.
     */
    public static byte[] encryptPemBlock(byte[] input, String blockType, String password) {
        String encryptionType = "DES-EDE3-CBC";
        byte[] iv = CryptoUtils.generateRandomBytes(8);
        byte[] encrypted = encryptWithKey(input, password, iv);
        String pemHeader = "Proc-Type: 4,ENCRYPTED\r\nDEK-Info: " + encryptionType + "," + StringUtil3.bytesToText(StringUtil3.toHexBytes(8, iv, true)) + "\r\n\r\n";
        byte[] pemEncoded = StringUtil3.pemEncode(encrypted, blockType, 5, 64, pemHeader);
        return pemEncoded;
    }

    /**
     * Decrypts a private block whose Encryption field is aes256-cbc, compared after lower-casing;
     * null or none returns buf unchanged and any other name is error 271. Failures during key
     * derivation or decryption become error 271 too.
     */
    public static byte[] decryptPemBlock(byte[] buf, String encryptionKey, String algorithm) {
        if(algorithm != null && !algorithm.equalsIgnoreCase("none")) {
            algorithm = algorithm.toLowerCase();
            if(!algorithm.equals("aes256-cbc")) {
                String errMsg = "Cannot open certificate store: unknown algorithm identifer \"" + algorithm + "\".";
                throw new ConfigException(271, errMsg);
            }

            BlockCipherSpec3 decryptor;
            try {
                decryptor = CryptoUtils.getSymmetricCipher("aes");
            } catch (Exception e) {
                throw new ConfigException(271, ConfigException.describe(e));
            }

            CryptoUtils.setCipherMode(decryptor, 1);

            try {
                byte[] passphrase = StringUtil3.passwordBytes(encryptionKey);
                byte[] key = new byte[32];
                // The 32-byte key is SHA1(counter 0 || passphrase) followed by the first 12 bytes of SHA1(counter 1 || passphrase)
                HashAlgorithm digest = CryptoUtils.getDigestEngine("SHA1");
                digest.processInto(new byte[]{0, 0, 0, 0}, 0, 4, key, 0);
                digest.process(passphrase, 0, passphrase.length);
                ArrayUtil.copy(CryptoUtils.getParamBytes(digest), 0, key, 0, 20);
                // reset clears the first hash so the second counter block starts a fresh digest.
                digest.reset();
                digest.processInto(new byte[]{0, 0, 0, 1}, 0, 4, key, 20);
                digest.process(passphrase, 0, passphrase.length);
                ArrayUtil.copy(CryptoUtils.getParamBytes(digest), 0, key, 20, 12);
                // The IV is sixteen zero bytes, so the derived key alone determines the CBC
                // decryption.
                BlockTransform processor = decryptor.newDecryptor(key, new byte[16]);
                return processor.process(buf, 0, buf.length);
            } catch (Exception e) {
                String errMsg = "Cannot open certificate store: could not decrypt data (" + ConfigException.describe(e) + ").";
                throw new ConfigException(271, errMsg);
            }
        } else {
            return buf;
        }
    }

    /**
     * Wraps a full RSA private key in a PKCS#8 PrivateKeyInfo: version 0, algorithm
     * 1.2.840.113549.1.1.1, and the DER of a PKCS#1 RSAPrivateKey (version 0, no other primes) as
     * the private key octets, with an empty attribute set allowed. All eight numbers must be
     * non-null and non-empty, because toPositiveInteger reads each one's first byte.
     */
    private static RecordCodec rsaPrivateKeyInfo(AttributeBag key) {
        RsaKeySequence rsaPrivateKey = new RsaKeySequence();
        rsaPrivateKey.version.value = 0;
        rsaPrivateKey.modulus.content = toPositiveInteger(key.modulus);
        rsaPrivateKey.publicExponent.content = toPositiveInteger(key.publicExponent);
        rsaPrivateKey.privateExponent.content = toPositiveInteger(key.privateExponent);
        rsaPrivateKey.prime1.content = toPositiveInteger(key.primeP);
        rsaPrivateKey.prime2.content = toPositiveInteger(key.primeQ);
        rsaPrivateKey.exponent1.content = toPositiveInteger(key.primeExponentP);
        rsaPrivateKey.exponent2.content = toPositiveInteger(key.primeExponentQ);
        rsaPrivateKey.coefficient.content = toPositiveInteger(key.crtCoefficient);
        rsaPrivateKey.otherPrimeInfos.present = false;
        RecordCodec privateKeyInfo = new RecordCodec();
        privateKeyInfo.reserved.value = 0;
        privateKeyInfo.element.algorithmId.oidString = "1.2.840.113549.1.1.1";
        privateKeyInfo.optional.content = rsaPrivateKey.encode();
        privateKeyInfo.attributes.setAllowEmpty(true);
        return privateKeyInfo;
    }

    /**
     * Wraps a DSA private key in a PKCS#8 PrivateKeyInfo with algorithm 1.2.840.10040.4.1, p, q
     * and g as parameters in n1, n2 and n3 (the mapping toPublicKey and parsePublicKey read back),
     * and x as a single INTEGER for the private key octets. p, q, g and x must be non-empty; y is
     * not stored.
     */
    private static RecordCodec dsaPrivateKeyInfo(DsaKeyData2 key) {
        Asn1Sequence dsaParams = new Asn1Sequence();
        dsaParams.n3.content = toPositiveInteger(key.g);
        dsaParams.n1.content = toPositiveInteger(key.p);
        dsaParams.n2.content = toPositiveInteger(key.q);
        NsRecordWriter dsaPrivateKey = new NsRecordWriter();
        dsaPrivateKey.content = toPositiveInteger(key.x);
        RecordCodec privateKeyInfo = new RecordCodec();
        privateKeyInfo.reserved.value = 0;
        privateKeyInfo.element.algorithmId.oidString = "1.2.840.10040.4.1";
        privateKeyInfo.element.paramsDecoder = dsaParams;
        privateKeyInfo.optional.content = dsaPrivateKey.encode();
        privateKeyInfo.attributes.setAllowEmpty(true);
        return privateKeyInfo;
    }

    /**
     * Creates a new key pair and a certificate for it and returns both as a DER PKCS#12 (PFX)
     * protected by exportPwd. The key type is DSA when the signer signs with DSA or when key's
     * algorithm is DSA, and RSA otherwise; key itself is used only for that choice, and a fresh
     * keyBits-bit pair is generated. days goes to buildCertificate as the serial number, with
     * StartBased and EndBased as day offsets for the validity period.
     */
    public static byte[] exportPkcs12(String subject, int days, String exportPwd, int StartBased, int EndBased, CertificateInfo3 signer, KeyCertificate2 key, Vector extensions, int keyBits, String sigHash) throws Exception {
        String requestName = "";
        String encAlgKey = "1.2.840.113549.1.1.1";
        String encAlgSig = "1.2.840.113549.1.1.1";
        String sigAlg = hashNameToSigOid(sigHash);
        if(signer != null && signer.getSignatureAlgorithm().equals("DSA")) {
            encAlgKey = "1.2.840.10040.4.1";
            encAlgSig = "1.2.840.10040.4.3";
        } else if(key != null && key.getKeyAlgorithm().equals("DSA")) {
            encAlgKey = "1.2.840.10040.4.1";
            encAlgSig = "1.2.840.10040.4.3";
        }

        Object keyData = null;
        RecordCodec keyInfo = null;
        if(encAlgKey.equals("1.2.840.113549.1.1.1")) {
            ConnectionBase engine = CryptoUtils.getAsymmetricEngine("RSA");
            CryptoUtils.setAsymKeySize(engine, keyBits);
            AttributeBag rsaKey = (AttributeBag)CryptoUtils.processAsymmetric(engine, true);
            keyInfo = rsaPrivateKeyInfo(rsaKey);
            keyData = rsaKey;
        } else if(encAlgKey.equals("1.2.840.10040.4.1")) {
            ConnectionBase engine = CryptoUtils.getAsymmetricEngine("DSA");
            CryptoUtils.setAsymKeySize(engine, keyBits);
            DsaKeyData2 dsaKey = (DsaKeyData2)CryptoUtils.processAsymmetric(engine, true);
            keyInfo = dsaPrivateKeyInfo(dsaKey);
            keyData = dsaKey;
        }

        // The key bag is shrouded with PBE OID 1.2.840.113549.1.12.1.3, which pbeDecrypt runs as
        // SHA-1 keyed 3DES with a 192-bit key, using a random 8-byte salt and 2000 iterations.
        Pkcs12PbeParams keysbag_epki1 = new Pkcs12PbeParams();
        byte[] keysbag_epki1_salt = CryptoUtils.generateRandomBytes(8);
        CryptoUtils.fillRandom(keysbag_epki1_salt);
        keysbag_epki1.salt.value = keysbag_epki1_salt;
        keysbag_epki1.iterations.value = 2000;
        ShroudedKeyInfo keysbag_epki1_p8shkb = new ShroudedKeyInfo();
        keysbag_epki1_p8shkb.encryptionAlgorithm.algorithmOid.oid = "1.2.840.113549.1.12.1.3";
        keysbag_epki1_p8shkb.encryptionAlgorithm.parameters = keysbag_epki1;
        byte[] keysbag_epki1_p8shkb_data = keyInfo.encode();
        String keysbag_epki1_p8shkb_data_m = "1.2.840.113549.1.12.1.3";
        // pbeDecrypt calls the encrypt routine for this OID, so the stored value is the encrypted
        // PrivateKeyInfo.
        keysbag_epki1_p8shkb.encryptedData.value = pbeDecrypt(keysbag_epki1_p8shkb_data, keysbag_epki1_p8shkb_data_m, keysbag_epki1.salt.value, keysbag_epki1.iterations.value, exportPwd);
        // The octet-string attribute goes under 1.2.840.113549.1.9.21, the PKCS#9 localKeyId; the
        // same attribute object is attached to the leaf certificate bag below, which is how
        // PKCS#12 readers pair the key with its certificate.
        BagAttribute keysbag_friendlyname = new BagAttribute();
        keysbag_friendlyname.attrType.oid = "1.2.840.113549.1.9.21";
        OctetStringField keysbag_friendlyname_v = new OctetStringField();
        keysbag_friendlyname_v.value = StringUtil3.intToBytes(16777216);
        keysbag_friendlyname.attrValues.add(keysbag_friendlyname_v);
        // Attribute 1.2.840.113549.1.9.20 is the PKCS#9 friendlyName; it receives 18 random digits
        // encoded as a BMPString (tag 30) in UTF-16BE.
        BagAttribute keysbag_localkeyid = new BagAttribute();
        keysbag_localkeyid.attrType.oid = "1.2.840.113549.1.9.20";
        requestName = "";
        Random rand = new Random();

        // nextInt(9) yields 0 to 8, so the digit 9 never appears in the generated name.
        for(int digit = 0; digit < 18; ++digit) {
            requestName = requestName + rand.nextInt(9);
        }

        Asn1Object2 localKeyIdValue = new Asn1Object2();
        localKeyIdValue.setExpectedTag(30);
        localKeyIdValue.content = StringUtil3.encode(requestName, "UTF-16BE");
        keysbag_localkeyid.attrValues.add(localKeyIdValue);
        // Bag type 1.2.840.113549.1.12.10.1.2 marks a PKCS#8 shrouded key bag.
        SafeContentsItem keysbag = new SafeContentsItem();
        keysbag.bagId.oid = "1.2.840.113549.1.12.10.1.2";
        keysbag.bagValue.next = keysbag_epki1_p8shkb;
        keysbag.bagAttributes.add(keysbag_friendlyname);
        keysbag.bagAttributes.add(keysbag_localkeyid);
        SafeContents keysbag_ss1 = new SafeContents();
        keysbag_ss1.add(keysbag);
        OctetStringField keysbag_ss1_data = new OctetStringField();
        keysbag_ss1_data.value = keysbag_ss1.encode();
        // The key SafeContents sits in a plain data ContentInfo (1.2.840.113549.1.7.1); only its
        // key bag is encrypted.
        Pkcs7ContentInfo ci_keysbag = new Pkcs7ContentInfo();
        ci_keysbag.contentType.oid = "1.2.840.113549.1.7.1";
        ci_keysbag.content.next = keysbag_ss1_data;
        // keyData is the generated key holder, so the certificate's public key matches the
        // shrouded private key; with a null signer the certificate is self-signed by keyData.
        CertificateStructure certificate = buildCertificate(keyData, subject, days, StartBased, EndBased, signer, extensions, sigHash);
        OctetStringField certReader = new OctetStringField();
        certReader.value = certificate.encode();
        SafeContents enccertbag_ss1 = new SafeContents();
        // Only the leaf certificate bag carries the localKeyId attribute; chain certificates
        // follow without attributes, in the order getChain returns them.
        addCertBag(enccertbag_ss1, keysbag_friendlyname, certReader);
        if(signer != null) {
            CertificateInfo3[] chain = signer.getChain();

            for (CertificateInfo3 chainCert : chain) {
                OctetStringField chainReader = new OctetStringField();
                chainReader.value = chainCert.getCertificateBytes();
                addCertBag(enccertbag_ss1, null, chainReader);
            }
        }

        // The salt array and the PBE parameter object are shared with the key bag. The key
        // SafeContents was already encoded above, so refilling the array here gives the
        // certificate bag a new salt without changing the key bag's stored bytes; refilling before
        // that encoding would make the key bag declare a salt it was not encrypted with.
        CryptoUtils.fillRandom(keysbag_epki1_salt);
        keysbag_epki1.salt.value = keysbag_epki1_salt;
        EncryptedDataStructure enccertbag_epki11 = new EncryptedDataStructure();
        enccertbag_epki11.version.value = 0;
        enccertbag_epki11.encryptedContentInfo.contentType.oid = "1.2.840.113549.1.7.1";
        // Certificates are encrypted under OID 1.2.840.113549.1.12.1.6, which pbeDecrypt runs as
        // 40-bit RC2 and refuses in FIPS mode, and placed in an EncryptedData ContentInfo
        // (1.2.840.113549.1.7.6).
        enccertbag_epki11.encryptedContentInfo.contentEncryptionAlgorithm.algorithmOid.oid = "1.2.840.113549.1.12.1.6";
        enccertbag_epki11.encryptedContentInfo.contentEncryptionAlgorithm.parameters = keysbag_epki1;
        byte[] enccertbag_epki11_p8shkb2 = enccertbag_ss1.encode();
        String enccertbag_epki11_p8shkb2_data_m = "1.2.840.113549.1.12.1.6";
        enccertbag_epki11.encryptedContentInfo.encryptedContent.value = pbeDecrypt(enccertbag_epki11_p8shkb2, enccertbag_epki11_p8shkb2_data_m, keysbag_epki1.salt.value, keysbag_epki1.iterations.value, exportPwd);
        Pkcs7ContentInfo enccertbag = new Pkcs7ContentInfo();
        enccertbag.contentType.oid = "1.2.840.113549.1.7.6";
        enccertbag.content.next = enccertbag_epki11;
        // The AuthenticatedSafe holds the key ContentInfo followed by the encrypted certificate
        // ContentInfo; the same encoded byte array is MACed and then stored in the PFX, so the MAC
        // covers exactly what is written.
        AuthenticatedSafe p12_ss1 = new AuthenticatedSafe();
        p12_ss1.add(ci_keysbag);
        p12_ss1.add(enccertbag);
        byte[] p12_ss1_data = p12_ss1.encode();
        // HMAC-SHA1 keyed from exportPwd and a fresh 20-byte salt; the iteration count is omitted,
        // and computeHmacSha1 derives with 1 iteration, the PKCS#12 default for an absent count.
        MacDataStructure mac_issp = new MacDataStructure();
        mac_issp.digestInfo.digestAlgorithm.algorithmOid.oid = "1.3.14.3.2.26";
        mac_issp.digestInfo.digestAlgorithm.parameters.setPresent(false);
        byte[] mac_issp_saltdata = new byte[20];
        CryptoUtils.fillRandom(mac_issp_saltdata);
        mac_issp.macSalt.value = mac_issp_saltdata;
        mac_issp.digestInfo.digest.value = computeHmacSha1(p12_ss1_data, mac_issp_saltdata, exportPwd);
        mac_issp.iterations.setPresent(false);
        PfxStructure pfx = new PfxStructure();
        // PFX version 3, with the authenticated safe as data content and the MAC attached.
        pfx.version.value = 3;
        pfx.authSafe.contentType.oid = "1.2.840.113549.1.7.1";
        pfx.authSafe.content.next = new OctetStringField(p12_ss1_data);
        pfx.macData = mac_issp;
        return pfx.encode();
    }

    /**
     * Builds and signs an X.509 v3 certificate for targetKey. The holder type picks the algorithm:
     * DsaKeyData2 is DSA signed with 1.2.840.10040.4.3, CryptoParams2 with length 3 or 4 is EdDSA,
     * any other CryptoParams2 is EC, and anything else is treated as an RSA AttributeBag with the
     * signature OID from hashNameToSigOid(sigHashParam). subject is the subject DN; a signer, when
     * given, supplies the issuer DN from its friendly name and the signing key.
     */
    public static CertificateStructure buildCertificate(Object targetKey, String subject, int serial, int validStart, int validEnd, CertificateInfo3 signer, Vector extensions, String sigHashParam) throws ProcessingException {
        String encAlg = "1.2.840.113549.1.1.1";
        String sigAlg = hashNameToSigOid(sigHashParam);
        if(targetKey instanceof DsaKeyData2) {
            encAlg = "1.2.840.10040.4.1";
            sigAlg = "1.2.840.10040.4.3";
        } else if(targetKey instanceof CryptoParams2) {
            if(((CryptoParams2)targetKey).length == 3) {
                encAlg = "1.3.101.112";
                sigAlg = "1.3.101.112";
            } else if(((CryptoParams2)targetKey).length == 4) {
                encAlg = "1.3.101.113";
                sigAlg = "1.3.101.113";
            } else {
                encAlg = "1.2.840.10045.2.1";
                sigAlg = "1.2.840.10045.4.3.2";
            }
        }

        SignedIntegerPacket t = new SignedIntegerPacket();
        // Version INTEGER 2 encodes X.509 v3.
        t.value = 2;
        CertificateStructure cert = new CertificateStructure();
        cert.tbs.version.inner = t;
        // BigInteger(1, ...) reads intToBytes' output as unsigned, and toByteArray adds a leading
        // zero when the top bit is set, so the serial is always encoded as a non-negative INTEGER.
        cert.tbs.serialNumber.content = (new BigInteger(1, StringUtil3.intToBytes(serial))).toByteArray();
        if(signer != null) {
            cert.tbs.issuer.encoder = parseDistinguishedName(signer.getFriendlyName());
        } else {
            cert.tbs.issuer.encoder = parseDistinguishedName(subject);
        }

        // Calendar field 5 is DAY_OF_MONTH: notBefore is now shifted by validStart days, and
        // notAfter adds validEnd days on top of notBefore, so validStart -1 and validEnd 365 span
        // from one day ago to 364 days from now.
        Calendar calendar = Calendar.getInstance();
        calendar.add(5, validStart);
        Date notBefore = calendar.getTime();
        calendar.add(5, validEnd);
        Date notAfter = calendar.getTime();
        cert.tbs.validity.notBefore.text = formatAsn1Time(notBefore);
        cert.tbs.validity.notAfter.text = formatAsn1Time(notAfter);
        cert.tbs.subject.encoder = parseDistinguishedName(subject);
        byte[] encoded = null;
        // normalizeRsaKey mutates the caller's bag, fitting the modulus before it and the exponent
        // are encoded as the RSAPublicKey SEQUENCE.
        if(encAlg.equals("1.2.840.113549.1.1.1")) {
            AttributeBag rsaKey = (AttributeBag)targetKey;
            normalizeRsaKey(rsaKey);
            targetKey = rsaKey;
            CompositeCodec rsaPublicKey = new CompositeCodec();
            rsaPublicKey.rightCodec.content = rsaKey.publicExponent;
            rsaPublicKey.leftCodec.content = rsaKey.modulus;
            encoded = rsaPublicKey.encode();
            // The leading zero byte is the BIT STRING unused-bits count, so the key DER follows
            // intact from byte 1; the same prefix is used for every key type and for the signature
            // below.
            byte[] bitString = new byte[encoded.length + 1];
            System.arraycopy(encoded, 0, bitString, 1, encoded.length);
            cert.tbs.subjectPublicKeyInfo.algorithm.algorithmId.oidString = "1.2.840.113549.1.1.1";
            cert.tbs.subjectPublicKeyInfo.subjectKey.content = bitString;
            cert.tbs.subjectPublicKeyInfo.keyImpl = rsaPublicKey;
            cert.tbs.signature.algorithmId.oidString = sigAlg;
        } else if(encAlg.equals("1.2.840.10040.4.1")) {
            DsaKeyData2 dsaKey = (DsaKeyData2)targetKey;
            normalizeDsaKey(dsaKey);
            targetKey = dsaKey;
            Asn1Sequence dsaParams = new Asn1Sequence();
            dsaParams.n3.content = dsaKey.g;
            dsaParams.n1.content = dsaKey.p;
            dsaParams.n2.content = dsaKey.q;
            NsRecordWriter nsr = new NsRecordWriter();
            nsr.content = dsaKey.y;
            encoded = nsr.encode();
            byte[] bitString = new byte[encoded.length + 1];
            System.arraycopy(encoded, 0, bitString, 1, encoded.length);
            cert.tbs.subjectPublicKeyInfo.algorithm.algorithmId.oidString = "1.2.840.10040.4.1";
            cert.tbs.subjectPublicKeyInfo.subjectKey.content = bitString;
            cert.tbs.subjectPublicKeyInfo.keyImpl = nsr;
            cert.tbs.subjectPublicKeyInfo.algorithm.paramsDecoder = dsaParams;
            cert.tbs.signature.algorithmId.oidString = sigAlg;
        } else if(encAlg.equals("1.2.840.10045.2.1")) {
            CryptoParams2 ecKey = (CryptoParams2)targetKey;
            if(ecKey.keyB == null || ecKey.keyC == null) {
                throw new ConfigException("No EC public key.");
            }

            byte[] point = EcKeyBase2.encodePoint(ecKey.keyB, ecKey.keyC, ecKey.length);
            FixedBytesMessage ecPublicKey = new FixedBytesMessage(point);
            byte[] bitString = new byte[point.length + 1];
            System.arraycopy(point, 0, bitString, 1, point.length);
            cert.tbs.subjectPublicKeyInfo.algorithm.algorithmId.oidString = "1.2.840.10045.2.1";
            cert.tbs.subjectPublicKeyInfo.subjectKey.content = bitString;
            cert.tbs.subjectPublicKeyInfo.keyImpl = ecPublicKey;
            ObjectIdentifier2 curveOid = new ObjectIdentifier2();
            curveOid.oidString = EcCryptoKey.curveIdToOid(ecKey.length);
            sigAlg = ecCurveSigOid(ecKey.length);
            cert.tbs.subjectPublicKeyInfo.algorithm.paramsDecoder = curveOid;
            cert.tbs.signature.algorithmId.oidString = sigAlg;
        } else if(encAlg.equals("1.3.101.112") || encAlg.equals("1.3.101.113")) {
            CryptoParams2 edKey = (CryptoParams2)targetKey;
            if(edKey.iv == null || edKey.tag == null) {
                throw new ConfigException("No EdDSA public key.");
            }

            FixedBytesMessage edPublicKey = new FixedBytesMessage(edKey.iv);
            byte[] bitString = new byte[edKey.iv.length + 1];
            System.arraycopy(edKey.iv, 0, bitString, 1, edKey.iv.length);
            cert.tbs.subjectPublicKeyInfo.algorithm.algorithmId.oidString = encAlg.equals("1.3.101.112")?"1.3.101.112":"1.3.101.113";
            cert.tbs.subjectPublicKeyInfo.subjectKey.content = bitString;
            cert.tbs.subjectPublicKeyInfo.keyImpl = edPublicKey;
            ObjectIdentifier2 curveOid = new ObjectIdentifier2();
            curveOid.oidString = EcCryptoKey.curveIdToOid(edKey.length);
            cert.tbs.subjectPublicKeyInfo.algorithm.paramsDecoder = curveOid;
            cert.tbs.signature.algorithmId.oidString = sigAlg;
        }

        // Each CertExtension becomes an Extension with its OID and value; a critical one gets the
        // BOOLEAN byte 0xFF (-1), while a non-critical one has its flag field marked not
        // allow-empty and left without content. toAttributeList reads criticality back from those
        // same two properties.
        if(extensions != null && extensions.size() > 0) {
            cert.tbs.extensions.setAllowEmpty(true);
            ExtensionList extensionList = new ExtensionList();

            for(int i = 0; i < extensions.size(); ++i) {
                CertExtension extension = (CertExtension)extensions.get(i);
                String extensionOid = extension.getOid();
                FlaggedSequenceCodec er = new FlaggedSequenceCodec();
                er.header.oidString = extensionOid;
                er.trailer.content = extension.getValue();
                if(extension.isCritical()) {
                    er.flagCodec.setAllowEmpty(true);
                    er.flagCodec.content = new byte[]{-1};
                } else {
                    er.flagCodec.setAllowEmpty(false);
                }

                extensionList.addChild(er);
            }

            cert.tbs.extensions.content = extensionList.encode();
        }

        // With a signer, its key signs the TBS bytes: code 1 uses its RSA key with the hash
        // rsaHashName gives for sigAlg, code 2 its DSA key with SHA1. sigAlg was chosen from
        // targetKey, so for an RSA signer it must be one of the RSA signature OIDs rsaHashName
        // knows, or that call throws ProcessingException.
        if(signer != null) {
            if(signer.getKeyTypeCode() == 1) {
                cert.signatureAlgorithm.algorithmId.oidString = sigAlg;
                encoded = CryptoUtils.signData((AttributeBag)extractRsaKey(signer), cert.tbs.encode(), rsaHashName(sigAlg));
            } else if(signer.getKeyTypeCode() == 2) {
                cert.signatureAlgorithm.algorithmId.oidString = sigAlg;
                // DSA signing through a signer always uses SHA1, whatever sigHashParam asked for.
                byte[] signature = CryptoUtils.signData((DsaKeyData2)extractDsaKey(signer), cert.tbs.encode(), "SHA1");
                DualCodec dsaSignature = new DualCodec();
                // signData's DSA result is r followed by s in equal halves; they are split at
                // length/2 and written as the SEQUENCE of two INTEGERs X.509 uses, so a 40-byte
                // result gives two 20-byte INTEGERs.
                dsaSignature.headCodec.content = StringUtil3.subArray(signature, 0, signature.length / 2);
                dsaSignature.tailCodec.content = StringUtil3.subArray(signature, signature.length / 2, signature.length / 2);
                encoded = dsaSignature.encode();
            } else {
                if(signer.getKeyTypeCode() == 3) {
                    throw new ConfigException("Issue EC certificate is not supported.");
                }

                if(signer.getKeyTypeCode() == 4) {
                    throw new ConfigException("Issue EdDSA certificate is not supported.");
                }
            }
        } else if(encAlg.equals("1.2.840.113549.1.1.1")) {
            cert.signatureAlgorithm.algorithmId.oidString = sigAlg;
            encoded = CryptoUtils.signData((AttributeBag)targetKey, cert.tbs.encode(), rsaHashName(sigAlg));
        } else if(encAlg.equals("1.2.840.10040.4.1")) {
            cert.signatureAlgorithm.algorithmId.oidString = sigAlg;
            byte[] signature = CryptoUtils.signData((DsaKeyData2)targetKey, cert.tbs.encode(), "SHA1");
            DualCodec dsaSignature = new DualCodec();
            dsaSignature.headCodec.content = StringUtil3.subArray(signature, 0, signature.length / 2);
            dsaSignature.tailCodec.content = StringUtil3.subArray(signature, signature.length / 2, signature.length / 2);
            encoded = dsaSignature.encode();
        } else if(encAlg.equals("1.2.840.10045.2.1")) {
            cert.signatureAlgorithm.algorithmId.oidString = sigAlg;
            // ECDSA hashes with the algorithm ecHashName derives from the signature OID and uses
            // the same r and s split as DSA.
            byte[] signature = CryptoUtils.signData((CryptoParams2)targetKey, cert.tbs.encode(), ecHashName(sigAlg));
            DualCodec ecSignature = new DualCodec();
            ecSignature.headCodec.content = StringUtil3.subArray(signature, 0, signature.length / 2);
            ecSignature.tailCodec.content = StringUtil3.subArray(signature, signature.length / 2, signature.length / 2);
            encoded = ecSignature.encode();
        } else if(encAlg.equals("1.3.101.112") || encAlg.equals("1.3.101.113")) {
            cert.signatureAlgorithm.algorithmId.oidString = sigAlg;
            // Ed25519 and Ed448 take no hash name, and their AlgorithmIdentifier is written
            // without parameters.
            cert.signatureAlgorithm.paramsDecoder.setAllowEmpty(false);
            encoded = CryptoUtils.signData((CryptoParams2)targetKey, cert.tbs.encode(), null);
        }

        byte[] signatureBits = new byte[encoded.length + 1];
        System.arraycopy(encoded, 0, signatureBits, 1, encoded.length);
        cert.signature.content = signatureBits;
        return cert;
    }

    /**
     * Checks cert's signature with signer's public key by key type code: 1 RSA, 2 DSA, 3 EC, 4
     * EdDSA, any other code returns false. Every branch skips the first byte of the signature BIT
     * STRING, the unused-bits count. RSA and EC take the hash from cert's own signature OID, DSA
     * always uses SHA1 and EdDSA passes no hash.
     */
    public static boolean verifyCertificateSignature(CertificateStructure cert, CertificateInfo3 signer) throws ProcessingException {
        if (signer.getKeyTypeCode() == 1) {
            return CryptoUtils.verifyData((AttributeBag) extractRsaKey(signer), new ByteArrayBuffer2(cert.signature.content, 1, cert.signature.content.length - 1).toBytes(), cert.tbs.encode(), rsaHashName(cert.signatureAlgorithm.algorithmId.oidString));
        } else if (signer.getKeyTypeCode() == 2) {
            DsaKeyData2 dsaKey = (DsaKeyData2) extractDsaKey(signer);
            DualCodec dsaSignature = new DualCodec();
            // The DSA signature SEQUENCE is decoded from offset 1 and its two INTEGER contents are
            // concatenated back into the r-then-s form verifyData takes, the reverse of the split
            // in buildCertificate.
            dsaSignature.readNext(cert.signature.content, 1);
            byte[] signature = new byte[dsaSignature.headCodec.content.length + dsaSignature.tailCodec.content.length];
            System.arraycopy(dsaSignature.headCodec.content, 0, signature, 0, dsaSignature.headCodec.content.length);
            System.arraycopy(dsaSignature.tailCodec.content, 0, signature, dsaSignature.headCodec.content.length, dsaSignature.tailCodec.content.length);
            return CryptoUtils.verifyData(dsaKey, signature, cert.tbs.encode(), "SHA1");
        } else if (signer.getKeyTypeCode() == 3) {
            return CryptoUtils.verifyData((CryptoParams2) extractEcKey(signer), new ByteArrayBuffer2(cert.signature.content, 1, cert.signature.content.length - 1).toBytes(), cert.tbs.encode(), ecHashName(cert.signatureAlgorithm.algorithmId.oidString));
        } else if (signer.getKeyTypeCode() == 4) {
            return CryptoUtils.verifyData((CryptoParams2) extractEdKey(signer), new ByteArrayBuffer2(cert.signature.content, 1, cert.signature.content.length - 1).toBytes(), cert.tbs.encode(), null);
        } else {
            return false;
        }
    }

    /**
     * Maps RSA signature OIDs to hash names: 1.1.2 MD2, 1.1.4 MD5, 1.1.5 and 1.3.14.3.2.29 SHA1,
     * 1.1.11 SHA256, 1.1.12 SHA384, 1.1.13 SHA512, 1.1.14 SHA224, all under 1.2.840.113549 except
     * the 1.3.14 one; any other OID throws ProcessingException.
     */
    private static String rsaHashName(String sigAlgOid) throws ProcessingException {
        if(sigAlgOid.equals("1.2.840.113549.1.1.2")) {
            return "MD2";
        } else if(sigAlgOid.equals("1.2.840.113549.1.1.4")) {
            return "MD5";
        } else if(!sigAlgOid.equals("1.2.840.113549.1.1.5") && !sigAlgOid.equals("1.3.14.3.2.29")) {
            if(sigAlgOid.equals("1.2.840.113549.1.1.11")) {
                return "SHA256";
            } else if(sigAlgOid.equals("1.2.840.113549.1.1.12")) {
                return "SHA384";
            } else if(sigAlgOid.equals("1.2.840.113549.1.1.13")) {
                return "SHA512";
            } else if(sigAlgOid.equals("1.2.840.113549.1.1.14")) {
                return "SHA224";
            } else {
                throw new ProcessingException("Unsupported hash.");
            }
        } else {
            return "SHA1";
        }
    }

    /**
     * Maps ECDSA signature OIDs under 1.2.840.10045.4 to hash names: 4.1 SHA1, 4.3.1 SHA224, 4.3.2
     * SHA256, 4.3.3 SHA384, 4.3.4 SHA512; any other OID throws ProcessingException.
     */
    private static String ecHashName(String sigAlgOid) throws ProcessingException {
        if(sigAlgOid.equals("1.2.840.10045.4.1")) {
            return "SHA1";
        } else if(sigAlgOid.equals("1.2.840.10045.4.3.2")) {
            return "SHA256";
        } else if(sigAlgOid.equals("1.2.840.10045.4.3.3")) {
            return "SHA384";
        } else if(sigAlgOid.equals("1.2.840.10045.4.3.4")) {
            return "SHA512";
        } else if(sigAlgOid.equals("1.2.840.10045.4.3.1")) {
            return "SHA224";
        } else {
            throw new ProcessingException("Unsupported hash.");
        }
    }

    /**
     * Picks the ECDSA signature OID from the curve id: 0 gives SHA-256, 1 SHA-384 and 2 SHA-512
     * variants; other ids throw ProcessingException, so buildCertificate cannot sign EC keys on
     * other curves.
     */
    private static String ecCurveSigOid(int curveId) throws ProcessingException {
        if(curveId == 0) {
            return "1.2.840.10045.4.3.2";
        } else if(curveId == 1) {
            return "1.2.840.10045.4.3.3";
        } else if(curveId == 2) {
            return "1.2.840.10045.4.3.4";
        } else {
            throw new ProcessingException("Unsupported curve.");
        }
    }

    /**
     * Turns a free-form hash name into an RSA signature OID by case-insensitive substring search
     * in the order MD2, MD5, SHA1 or SHA-1, SHA256 or SHA-256, SHA384 or SHA-384, SHA512 or
     * SHA-512, SHA224 or SHA-224. Example: "sha-256" fails the first three tests and returns
     * 1.2.840.113549.1.1.11. Null or empty gives 1.2.840.113549.1.1.5, and a name matching nothing
     * is returned unchanged.
     */
    public static String hashNameToSigOid(String hashName) {
        if(hashName != null && hashName.length() > 0) {
            String hashNameUpper = hashName.toUpperCase();
            if(hashNameUpper.indexOf("MD2") >= 0) {
                return "1.2.840.113549.1.1.2";
            } else if(hashNameUpper.indexOf("MD5") >= 0) {
                return "1.2.840.113549.1.1.4";
            } else if(hashNameUpper.indexOf("SHA1") < 0 && hashNameUpper.indexOf("SHA-1") < 0) {
                if(hashNameUpper.indexOf("SHA256") < 0 && hashNameUpper.indexOf("SHA-256") < 0) {
                    if(hashNameUpper.indexOf("SHA384") < 0 && hashNameUpper.indexOf("SHA-384") < 0) {
                        if(hashNameUpper.indexOf("SHA512") < 0 && hashNameUpper.indexOf("SHA-512") < 0) {
                            return hashNameUpper.indexOf("SHA224") >= 0 || hashNameUpper.indexOf("SHA-224") >= 0?"1.2.840.113549.1.1.14":hashName;
                        } else {
                            return "1.2.840.113549.1.1.13";
                        }
                    } else {
                        return "1.2.840.113549.1.1.12";
                    }
                } else {
                    return "1.2.840.113549.1.1.11";
                }
            } else {
                return "1.2.840.113549.1.1.5";
            }
        } else {
            return "1.2.840.113549.1.1.5";
        }
    }

    /**
     * Runs a PKCS#12 password-based cipher chosen by OID under 1.2.840.113549.1.12.1: .1 and .2
     * use RC4 with 128- and 40-bit keys, .3 and .4 3DES with 192- and 128-bit keys, .5 and .6 RC2
     * with 128- and 40-bit keys. The key and an 8-byte IV come from KeyDeriver2 with SHA1, pattern
     * 1 for the key and pattern 2 for the IV. The routines called are the encrypting ones, so the
     * result is ciphertext; an unlisted OID returns an empty array.
     */
    private static byte[] pbeDecrypt(byte[] secret, String algorithmOid, byte[] salt, int iterations, String password) {
        int keyBitSize = 40;
        if(algorithmOid.equals("1.2.840.113549.1.12.1.1")) {
            keyBitSize = 128;
        } else if(algorithmOid.equals("1.2.840.113549.1.12.1.2")) {
            keyBitSize = 40;
        } else if(algorithmOid.equals("1.2.840.113549.1.12.1.3")) {
            keyBitSize = 192;
        } else if(algorithmOid.equals("1.2.840.113549.1.12.1.4")) {
            keyBitSize = 128;
        } else if(algorithmOid.equals("1.2.840.113549.1.12.1.5")) {
            keyBitSize = 128;
        } else if(algorithmOid.equals("1.2.840.113549.1.12.1.6")) {
            keyBitSize = 40;
        }

        KeyDeriver2 kdf = new KeyDeriver2();
        kdf.setSalt(salt);
        kdf.setAlgorithm("SHA1");
        kdf.setPassword(password);

        try {
            byte[] key = kdf.deriveKeyPattern1(iterations, keyBitSize / 8);
            byte[] IV = kdf.deriveKeyPattern2(iterations, 8);
            if(!algorithmOid.equals("1.2.840.113549.1.12.1.1") && !algorithmOid.equals("1.2.840.113549.1.12.1.2")) {
                if(!algorithmOid.equals("1.2.840.113549.1.12.1.3") && !algorithmOid.equals("1.2.840.113549.1.12.1.4")) {
                    if(!algorithmOid.equals("1.2.840.113549.1.12.1.5") && !algorithmOid.equals("1.2.840.113549.1.12.1.6")) {
                        return CryptoBase2.EMPTY_BYTES;
                    } else {
                        // RC2 and RC4 are refused with error 271 when CryptoBase2.fipsEnabled is
                        // set; 3DES runs either way.
                        if(CryptoBase2.fipsEnabled) {
                            throw new ConfigException(271, "Cannot open certificate store: RC2 is not supported in FIPS compliance mode.");
                        } else {
                            return Rc2Cipher3.encryptRc2(secret, key, IV, keyBitSize);
                        }
                    }
                } else {
                    return DesEncryption.encrypt3Des(secret, key, IV);
                }
            } else {
                if(CryptoBase2.fipsEnabled) {
                    throw new ConfigException(271, "Cannot open certificate store: RC4 is not supported in FIPS compliance mode.");
                } else {
                    return Rc4Cipher8.encrypt(secret, key);
                }
            }
        } catch (Exception e) {
            throw new ConfigException(271, "Cannot open certificate store: The specified password is not correct.");
        }
    }

    /**
     * Prefixes a zero byte when the first byte's top bit is set, so a DER INTEGER built from the
     * bytes stays positive: {0x80,0x01} becomes {0x00,0x80,0x01} while {0x7F} is unchanged. data
     * must be non-null and non-empty.
     */
    private static byte[] toPositiveInteger(byte[] data) {
        if((data[0] & 0xff) >= 128) {
            byte[] zeroed = new byte[data.length + 1];
            System.arraycopy(data, 0, zeroed, 1, data.length);
            data = zeroed;
        }

        return data;
    }

    /**
     * Appends a certificate bag (1.2.840.113549.1.12.10.1.3) holding an X.509 certificate (type
     * 1.2.840.113549.1.9.22.1) to ssb, with bagattrs as its only attribute when non-null.
     */
    private static void addCertBag(SafeContents ssb, BagAttribute bagattrs, OctetStringField cert) {
        CertBagStructure certBag = new CertBagStructure();
        certBag.certId.oid = "1.2.840.113549.1.9.22.1";
        certBag.certValue.next = cert;
        SafeContentsItem sb = new SafeContentsItem();
        sb.bagId.oid = "1.2.840.113549.1.12.10.1.3";
        sb.bagValue.next = certBag;
        if(bagattrs != null) {
            sb.bagAttributes.add(bagattrs);
        }

        ssb.add(sb);
    }

    /**
     * Derives a 20-byte MAC key from password and salt with KeyDeriver2 (SHA1, pattern 3, 1
     * iteration) and returns HMAC-SHA1 of data under it; any failure is error 222 reported as a
     * wrong password.
     */
    private static byte[] computeHmacSha1(byte[] data, byte[] salt, String password) {
        KeyDeriver2 kdf = new KeyDeriver2();
        kdf.setSalt(salt);
        kdf.setAlgorithm("SHA1");
        kdf.setPassword(password);

        try {
            byte[] macKey = kdf.deriveKeyPattern3(1, 20);
            AbstractBufferedMessage hmac = CryptoUtils.getRandomEngine("HMACSHA1");
            CryptoUtils.setVerifyInput(hmac, macKey);
            return hmac.compute(data);
        } catch (Exception e) {
            throw new ConfigException(222, "The specified password is not correct.");
        }
    }

    /**
     * Removes and returns the next DN token from buf after trimming it: a lone '=' or ',' (61,
     * 44); a quoted string from its opening quote (34) through the closing one, quotes included;
     * or an unquoted run up to the next '=' or ','. A backslash (92) skips the following
     * character, so an escaped quote, comma or equals sign does not end a token, and the backslash
     * stays in the text. Returns null for an empty buffer.
     */
    private static String parseDnToken(TextBuilder buf) {
        TextBuilder sb = new TextBuilder();
        buf.trim();
        if(buf.length() == 0) {
            return null;
        } else if(buf.charAt(0) != 61 && buf.charAt(0) != 44) {
            int i;
            if(buf.charAt(0) == 34) {
                for(i = 1; i < buf.length(); ++i) {
                    if(buf.charAt(i) == 92) {
                        ++i;
                    } else if(buf.charAt(i) == 34) {
                        sb.assign(buf);
                        sb.keepRange(0, i + 1);
                        buf.removeFirst(i + 1);
                        return sb.text();
                    }
                }

                // An unclosed quote returns null without consuming anything, which makes
                // normalizeDistinguishedName stop and return its input.
                return null;
            } else {
                for(i = 0; i < buf.length(); ++i) {
                    if(buf.charAt(i) == 92) {
                        ++i;
                    } else if(buf.charAt(i) == 44 || buf.charAt(i) == 61) {
                        sb.assign(buf);
                        sb.keepRange(0, i);
                        buf.removeFirst(i);
                        return sb.text();
                    }
                }

                // With no separator left, the rest of the buffer is one token, as for the last
                // value of a DN.
                sb.assign(buf);
                buf.clear();
                return sb.text();
            }
        } else {
            sb.assign(buf);
            sb.keepRange(0, 1);
            buf.removeFirst(1);
            return sb.text();
        }
    }

    /**
     * Rewrites a DN into a canonical form for comparison: it parses name=value pairs separated by
     * commas, renames S to ST, sorts the pairs by name and then value with case-sensitive
     * String.compareTo, and joins them with ',' and no spaces. Example: "O=b, CN=a" becomes
     * "CN=a,O=b". Any syntax it cannot follow, or any exception, returns dn unchanged.
     */
    public static String normalizeDistinguishedName(String dn) {
        String r = "";

        try {
            Vector elementNames = new Vector();
            Vector elementValues = new Vector();
            TextBuilder sb = new TextBuilder();
            sb.setText(dn);

            while(sb.length() > 0) {
                String elementName = parseDnToken(sb);
                if(!"=".equals(parseDnToken(sb))) {
                    return dn;
                }

                String elementValue = parseDnToken(sb);
                elementNames.add(elementName);
                elementValues.add(elementValue);
                String nextToken = parseDnToken(sb);
                // A value at the very end leaves no next token and an empty buffer, which ends the
                // loop; a trailing comma is read as ',' and the empty buffer then ends the loop by
                // its own condition.
                if(nextToken == null && sb.length() == 0) {
                    break;
                }

                if(!",".equals(nextToken)) {
                    return dn;
                }
            }

            for(int i = 0; i < elementNames.size(); ++i) {
                if("S".equals(elementNames.get(i))) {
                    elementNames.setElementAt("ST", i);
                }
            }

            // Bubble sort over the two parallel vectors, swapping names and values together so
            // each value stays with its name; duplicate pairs are kept.
            for(int i = 0; i < elementNames.size(); ++i) {
                for(int j = elementNames.size() - 1; j > i; --j) {
                    String name1 = (String)elementNames.get(j - 1);
                    String name2 = (String)elementNames.get(j);
                    String sv1 = (String)elementValues.get(j - 1);
                    String sv2 = (String)elementValues.get(j);
                    if(name1.compareTo(name2) > 0 || name1.compareTo(name2) == 0 && sv1.compareTo(sv2) > 0) {
                        elementNames.setElementAt(name2, j - 1);
                        elementValues.setElementAt(sv2, j - 1);
                        elementNames.setElementAt(name1, j);
                        elementValues.setElementAt(sv1, j);
                    }
                }
            }

            for(int i = 0; i < elementNames.size(); ++i) {
                if(r.length() > 0) {
                    r = r + ",";
                }

                r = r + elementNames.get(i) + "=" + elementValues.get(i);
            }

            return r;
        } catch (Exception e) {
            r = dn;
        }

        return r;
    }

    /**
     * Decodes certificate bytes through the JDK X.509 CertificateFactory, which also accepts
     * PEM-armoured input; null or empty input and any decode failure raise error 280, the latter
     * with the cause's text.
     */
    public static X509Certificate parseX509Certificate(byte[] certArray) {
        if(certArray != null && certArray.length != 0) {
            InputStream is = new ByteArrayInputStream(certArray);

            try {
                return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(is);
            } catch (Exception e) {
                String errMsg = "The certificate could not be decoded: " + ConfigException.describe(e);
                throw new ConfigException(280, errMsg);
            } finally {
                try {
                    if(is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {
                    ;
                }

            }

        } else {
            throw new ConfigException(280, "The certificate could not be decoded: certificate data is empty.");
        }
    }

    /**
     * Gives a display label for a signature algorithm OID, checking RSA, DSA, ECDSA and EdDSA OIDs
     * first and falling back to oidLabel, which returns the OID itself when it is unknown.
     */
    public static String sigAlgorithmLabel(String sigAlg) {
        if (sigAlg.equals("1.3.14.3.2.29")) {
            return "sha1RSA";
        } else if (sigAlg.equals("1.2.840.113549.1.1.5")) {
            return "RSA_SHA1RSA";
        } else if (sigAlg.equals("1.2.840.10040.4.3")) {
            return "DATA_STRUCTURE";
        } else if (sigAlg.equals("1.2.840.113549.1.1.4")) {
            return "RSA_MD5";
        } else if (sigAlg.equals("1.2.840.10045.4.1")) {
            return "ECDSA_SHA1";
        } else if (sigAlg.equals("1.2.840.10045.4.3.1")) {
            return "ECDSA_SHA224";
        } else if (sigAlg.equals("1.2.840.10045.4.3.2")) {
            return "ECDSA_SHA256";
        } else if (sigAlg.equals("1.2.840.10045.4.3.3")) {
            return "ECDSA_SHA384";
        } else if (sigAlg.equals("1.2.840.10045.4.3.4")) {
            return "ECDSA_SHA512";
        } else if (sigAlg.equals("1.3.101.112")) {
            return "Ed25519";
        } else if (sigAlg.equals("1.3.101.113")) {
            return "Ed448";
        } else {
            return oidLabel(sigAlg);
        }
    }

    /**
     * Compares the OID against each known dotted string in turn; the first equal branch supplies
     * the label, and an unlisted OID is returned unchanged.
     */
    public static String oidLabel(String oid) {
        if(oid.equals("1.2.840.113549")) {
            return "RSA";
        } else if(oid.equals("1.2.840.113549.1")) {
            return "PKCS";
        } else if(oid.equals("1.2.840.113549.2")) {
            return "RSA_HASH";
        } else if(oid.equals("1.2.840.113549.3")) {
            return "RSA_ENCRYPT";
        } else if(oid.equals("1.2.840.113549.1.1")) {
            return "PKCS_1";
        } else if(oid.equals("1.2.840.113549.1.2")) {
            return "PKCS_2";
        } else if(oid.equals("1.2.840.113549.1.3")) {
            return "PKCS_3";
        } else if(oid.equals("1.2.840.113549.1.4")) {
            return "PKCS_4";
        } else if(oid.equals("1.2.840.113549.1.5")) {
            return "PKCS_5";
        } else if(oid.equals("1.2.840.113549.1.6")) {
            return "PKCS_6";
        } else if(oid.equals("1.2.840.113549.1.7")) {
            return "PKCS_7";
        } else if(oid.equals("1.2.840.113549.1.8")) {
            return "PKCS_8";
        } else if(oid.equals("1.2.840.113549.1.9")) {
            return "PKCS_9";
        } else if(oid.equals("1.2.840.113549.1.10")) {
            return "PKCS_10";
        } else if(oid.equals("1.2.840.113549.1.12")) {
            return "PKCS_12";
        } else if(oid.equals("1.2.840.113549.1.1.2")) {
            return "RSA_MD2";
        } else if(oid.equals("1.2.840.113549.1.1.3")) {
            return "RSA_MD4";
        } else if(oid.equals("1.2.840.113549.1.1.4")) {
            return "RSA_MD5";
        } else if(oid.equals("1.2.840.113549.1.1.1")) {
            return "RSA_RSA";
        } else if(oid.equals("1.2.840.113549.1.1.2")) {
            return "RSA_MD2RSA";
        } else if(oid.equals("1.2.840.113549.1.1.3")) {
            return "RSA_MD4RSA";
        } else if(oid.equals("1.2.840.113549.1.1.4")) {
            return "RSA_MD5RSA";
        } else if(oid.equals("1.2.840.113549.1.1.5")) {
            return "RSA_SHA1RSA";
        } else if(oid.equals("1.2.840.113549.1.1.6")) {
            return "RSA_SETOAEP_RSA";
        } else if(oid.equals("1.2.840.113549.1.1.11")) {
            return "RSA_SHA256RSA";
        } else if(oid.equals("1.2.840.113549.1.1.12")) {
            return "RSA_SHA384RSA";
        } else if(oid.equals("1.2.840.113549.1.1.13")) {
            return "RSA_SHA512RSA";
        } else if(oid.equals("1.2.840.113549.1.1.14")) {
            return "RSA_SHA224RSA";
        } else if(oid.equals("1.2.840.113549.1.3.1")) {
            return "RSA_DH";
        } else if(oid.equals("1.2.840.113549.1.7.1")) {
            return "RSA_data";
        } else if(oid.equals("1.2.840.113549.1.7.2")) {
            return "RSA_signedData";
        } else if(oid.equals("1.2.840.113549.1.7.3")) {
            return "RSA_envelopedData";
        } else if(oid.equals("1.2.840.113549.1.7.4")) {
            return "RSA_signEnvData";
        } else if(oid.equals("1.2.840.113549.1.7.5")) {
            return "RSA_digestedData";
        } else if(oid.equals("1.2.840.113549.1.7.5")) {
            return "RSA_hashedData";
        } else if(oid.equals("1.2.840.113549.1.7.6")) {
            return "RSA_encryptedData";
        } else if(oid.equals("1.2.840.113549.1.9.1")) {
            return "RSA_emailAddr";
        } else if(oid.equals("1.2.840.113549.1.9.2")) {
            return "RSA_unstructName";
        } else if(oid.equals("1.2.840.113549.1.9.3")) {
            return "RSA_contentType";
        } else if(oid.equals("1.2.840.113549.1.9.4")) {
            return "RSA_messageDigest";
        } else if(oid.equals("1.2.840.113549.1.9.5")) {
            return "RSA_signingTime";
        } else if(oid.equals("1.2.840.113549.1.9.6")) {
            return "RSA_counterSign";
        } else if(oid.equals("1.2.840.113549.1.9.7")) {
            return "RSA_challengePwd";
        } else if(oid.equals("1.2.840.113549.1.9.8")) {
            return "RSA_unstructAddr";
        } else if(oid.equals("1.2.840.113549.1.9.9")) {
            return "RSA_extCertAttrs";
        } else if(oid.equals("1.2.840.113549.1.9.15")) {
            return "RSA_SMIMECapabilities";
        } else if(oid.equals("1.2.840.113549.1.9.15.1")) {
            return "RSA_preferSignedData";
        } else if(oid.equals("1.2.840.113549.3.2")) {
            return "RSA_RC2CBC";
        } else if(oid.equals("1.2.840.113549.3.4")) {
            return "RSA_RC4";
        } else if(oid.equals("1.2.840.113549.3.7")) {
            return "RSA_DES_EDE3_CBC";
        } else if(oid.equals("1.2.840.113549.3.9")) {
            return "RSA_RC5_CBCPad";
        } else if(oid.equals("1.2.840.10046")) {
            return "ANSI_x942";
        } else if(oid.equals("1.2.840.10046.2.1")) {
            return "ANSI_x942_DH";
        } else if(oid.equals("1.2.840.10040")) {
            return "X957";
        } else if(oid.equals("1.2.840.10040.4.1")) {
            return "X957_DSA";
        } else if(oid.equals("1.2.840.10040.4.3")) {
            return "DATA_STRUCTURE";
        } else if(oid.equals("2.16.840.1.101.3.4.3.2")) {
            return "dsa-with-sha256";
        } else if(oid.equals("2.5")) {
            return "DS";
        } else if(oid.equals("2.5.8")) {
            return "DSALG";
        } else if(oid.equals("2.5.8.1")) {
            return "DSALG_CRPT";
        } else if(oid.equals("2.5.8.2")) {
            return "DSALG_HASH";
        } else if(oid.equals("2.5.8.3")) {
            return "DSALG_SIGN";
        } else if(oid.equals("2.5.8.1.1")) {
            return "DSALG_RSA";
        } else if(oid.equals("1.3.14")) {
            return "OIW";
        } else if(oid.equals("1.3.14.3.2")) {
            return "OIWSEC";
        } else if(oid.equals("1.3.14.3.2.2")) {
            return "OIWSEC_md4RSA";
        } else if(oid.equals("1.3.14.3.2.3")) {
            return "OIWSEC_md5RSA";
        } else if(oid.equals("1.3.14.3.2.4")) {
            return "OIWSEC_md4RSA2";
        } else if(oid.equals("1.3.14.3.2.6")) {
            return "OIWSEC_desECB";
        } else if(oid.equals("1.3.14.3.2.7")) {
            return "OIWSEC_desCBC";
        } else if(oid.equals("1.3.14.3.2.8")) {
            return "OIWSEC_desOFB";
        } else if(oid.equals("1.3.14.3.2.9")) {
            return "OIWSEC_desCFB";
        } else if(oid.equals("1.3.14.3.2.10")) {
            return "OIWSEC_desMAC";
        } else if(oid.equals("1.3.14.3.2.11")) {
            return "OIWSEC_rsaSign";
        } else if(oid.equals("1.3.14.3.2.12")) {
            return "OIWSEC_dsa";
        } else if(oid.equals("1.3.14.3.2.13")) {
            return "OIWSEC_shaDSA";
        } else if(oid.equals("1.3.14.3.2.14")) {
            return "OIWSEC_mdc2RSA";
        } else if(oid.equals("1.3.14.3.2.15")) {
            return "OIWSEC_shaRSA";
        } else if(oid.equals("1.3.14.3.2.16")) {
            return "OIWSEC_dhCommMod";
        } else if(oid.equals("1.3.14.3.2.17")) {
            return "OIWSEC_desEDE";
        } else if(oid.equals("1.3.14.3.2.18")) {
            return "OIWSEC_sha";
        } else if(oid.equals("1.3.14.3.2.19")) {
            return "OIWSEC_mdc2";
        } else if(oid.equals("1.3.14.3.2.20")) {
            return "OIWSEC_dsaComm";
        } else if(oid.equals("1.3.14.3.2.21")) {
            return "OIWSEC_dsaCommSHA";
        } else if(oid.equals("1.3.14.3.2.22")) {
            return "OIWSEC_rsaXchg";
        } else if(oid.equals("1.3.14.3.2.23")) {
            return "OIWSEC_keyHashSeal";
        } else if(oid.equals("1.3.14.3.2.24")) {
            return "OIWSEC_md2RSASign";
        } else if(oid.equals("1.3.14.3.2.25")) {
            return "OIWSEC_md5RSASign";
        } else if(oid.equals("1.3.14.3.2.26")) {
            return "OIWSEC_sha1";
        } else if(oid.equals("1.3.14.3.2.27")) {
            return "OIWSEC_dsaSHA1";
        } else if(oid.equals("1.3.14.3.2.28")) {
            return "OIWSEC_dsaCommSHA1";
        } else if(oid.equals("1.3.14.3.2.29")) {
            return "OIWSEC_sha1RSASign";
        } else if(oid.equals("1.3.14.7.2")) {
            return "OIWDIR";
        } else if(oid.equals("1.3.14.7.2.1")) {
            return "OIWDIR_CRPT";
        } else if(oid.equals("1.3.14.7.2.2")) {
            return "OIWDIR_HASH";
        } else if(oid.equals("1.3.14.7.2.3")) {
            return "OIWDIR_SIGN";
        } else if(oid.equals("1.3.14.7.2.2.1")) {
            return "OIWDIR_md2";
        } else if(oid.equals("1.3.14.7.2.3.1")) {
            return "OIWDIR_md2RSA";
        } else if(oid.equals("2.16.840.1.101.2.1")) {
            return "INFOSEC";
        } else if(oid.equals("2.16.840.1.101.2.1.1.1")) {
            return "INFOSEC_sdnsSignature";
        } else if(oid.equals("2.16.840.1.101.2.1.1.2")) {
            return "INFOSEC_mosaicSignature";
        } else if(oid.equals("2.16.840.1.101.2.1.1.3")) {
            return "INFOSEC_sdnsConfidentiality";
        } else if(oid.equals("2.16.840.1.101.2.1.1.4")) {
            return "INFOSEC_mosaicConfidentiality";
        } else if(oid.equals("2.16.840.1.101.2.1.1.5")) {
            return "INFOSEC_sdnsIntegrity";
        } else if(oid.equals("2.16.840.1.101.2.1.1.6")) {
            return "INFOSEC_mosaicIntegrity";
        } else if(oid.equals("2.16.840.1.101.2.1.1.7")) {
            return "INFOSEC_sdnsTokenProtection";
        } else if(oid.equals("2.16.840.1.101.2.1.1.8")) {
            return "INFOSEC_mosaicTokenProtection";
        } else if(oid.equals("2.16.840.1.101.2.1.1.9")) {
            return "INFOSEC_sdnsKeyManagement";
        } else if(oid.equals("2.16.840.1.101.2.1.1.10")) {
            return "INFOSEC_mosaicKeyManagement";
        } else if(oid.equals("2.16.840.1.101.2.1.1.11")) {
            return "INFOSEC_sdnsKMandSig";
        } else if(oid.equals("2.16.840.1.101.2.1.1.12")) {
            return "INFOSEC_mosaicKMandSig";
        } else if(oid.equals("2.16.840.1.101.2.1.1.13")) {
            return "INFOSEC_SuiteASignature";
        } else if(oid.equals("2.16.840.1.101.2.1.1.14")) {
            return "INFOSEC_SuiteAConfidentiality";
        } else if(oid.equals("2.16.840.1.101.2.1.1.15")) {
            return "INFOSEC_SuiteAIntegrity";
        } else if(oid.equals("2.16.840.1.101.2.1.1.16")) {
            return "INFOSEC_SuiteATokenProtection";
        } else if(oid.equals("2.16.840.1.101.2.1.1.17")) {
            return "INFOSEC_SuiteAKeyManagement";
        } else if(oid.equals("2.16.840.1.101.2.1.1.18")) {
            return "INFOSEC_SuiteAKMandSig";
        } else if(oid.equals("2.16.840.1.101.2.1.1.19")) {
            return "INFOSEC_mosaicUpdatedSig";
        } else if(oid.equals("2.16.840.1.101.2.1.1.20")) {
            return "INFOSEC_mosaicKMandUpdSig";
        } else {
            return oid.equals("2.16.840.1.101.2.1.1.21")?"INFOSEC_mosaicUpdatedInteg":oid;
        }
    }

    /**
     * PEM text for an RSA bag via encodeRsaPrivateKey; the label is RSA PRIVATE KEY or RSA PUBLIC
     * KEY depending on which fields are present.
     */
    public static String rsaPrivateKeyPem(AttributeBag key) {
        byte[] encoded = encodeRsaPrivateKey(key, true);
        return StringUtil3.bytesToString(encoded);
    }

    /**
     * Writes the RSA bag as a SEQUENCE in PKCS#1 field order: version 0, modulus, public exponent,
     * private exponent, p, q, dP, dQ and qInv. Null or empty fields are skipped, so a public-only
     * bag yields modulus and exponent under an RSA PUBLIC KEY label. With pemStyle false the raw
     * DER is returned.
     */
    public static byte[] encodeRsaPrivateKey(AttributeBag key, boolean pemStyle) {
        DerWriter3 stream = new DerWriter3();
        stream.setSequenceTag();
        // A bag counts as private when it has a private exponent or both primes; only then is the
        // version 0 written and the PRIVATE label used.
        boolean isPrivateKey = key.privateExponent != null && key.privateExponent.length > 0 || key.primeP != null && key.primeP.length > 0 && key.primeQ != null && key.primeQ.length > 0;
        if(isPrivateKey) {
            stream.writeInteger(0);
        }

        if(key.modulus != null && key.modulus.length > 0) {
            stream.writeBitString(key.modulus);
        }

        if(key.publicExponent != null && key.publicExponent.length > 0) {
            stream.writeBitString(key.publicExponent);
        }

        if(key.privateExponent != null && key.privateExponent.length > 0) {
            stream.writeBitString(key.privateExponent);
        }

        if(key.primeP != null && key.primeP.length > 0) {
            stream.writeBitString(key.primeP);
        }

        if(key.primeQ != null && key.primeQ.length > 0) {
            stream.writeBitString(key.primeQ);
        }

        if(key.primeExponentP != null && key.primeExponentP.length > 0) {
            stream.writeBitString(key.primeExponentP);
        }

        if(key.primeExponentQ != null && key.primeExponentQ.length > 0) {
            stream.writeBitString(key.primeExponentQ);
        }

        if(key.crtCoefficient != null && key.crtCoefficient.length > 0) {
            stream.writeBitString(key.crtCoefficient);
        }

        return pemStyle?StringUtil3.pemWrap(stream.toBytes(), "RSA " + (isPrivateKey?"PRIVATE":"PUBLIC") + " KEY"):stream.toBytes();
    }

    /**
     * PEM text for a DSA bag via encodeDsaPrivateKey, labeled by whether x is present.
     */
    public static String dsaPrivateKeyPem(DsaKeyData2 key) {
        byte[] encoded = encodeDsaPrivateKey(key, true);
        return StringUtil3.bytesToString(encoded);
    }

    /**
     * Writes the DSA bag as a SEQUENCE of version 0 (only when x is present), p, q, g, y and x,
     * skipping null or empty fields, and labels the PEM DSA PRIVATE KEY or DSA PUBLIC KEY by
     * whether x is present.
     */
    public static byte[] encodeDsaPrivateKey(DsaKeyData2 key, boolean pemStyle) {
        DerWriter3 stream = new DerWriter3();
        stream.setSequenceTag();
        boolean isPrivateKey = key.x != null && key.x.length > 0;
        if(isPrivateKey) {
            stream.writeInteger(0);
        }

        if(key.p != null && key.p.length > 0) {
            stream.writeBitString(key.p);
        }

        if(key.q != null && key.q.length > 0) {
            stream.writeBitString(key.q);
        }

        if(key.g != null && key.g.length > 0) {
            stream.writeBitString(key.g);
        }

        if(key.y != null && key.y.length > 0) {
            stream.writeBitString(key.y);
        }

        if(key.x != null && key.x.length > 0) {
            stream.writeBitString(key.x);
        }

        return pemStyle?StringUtil3.pemWrap(stream.toBytes(), "DSA " + (isPrivateKey?"PRIVATE":"PUBLIC") + " KEY"):stream.toBytes();
    }

    /**
     * Builds GeneralNames from text such as "dns:host1,email:user". Each comma-separated item
     * needs a non-empty type before its first colon; the type is lower-cased and matched by
     * prefix, email to [1], dns to [2], uri to [6], ip to [7] and rid to [8], each holding the
     * text after the colon. dirname, othername and unknown types throw ConfigException.
     */
    public static Extensions parseSubjectAltNames(String subjectAltNamesString) {
        Extensions atnl = new Extensions();
        String[] pairs = StringUtil3.split(subjectAltNamesString, ",");

        for(int i = 0; i < pairs.length; ++i) {
            String pair = pairs[i];
            int colonIndex = pair.indexOf(58);
            // No colon (-1) or a colon at index 0 is rejected; the value after the colon may be
            // empty.
            if(colonIndex <= 0 || colonIndex >= pair.length()) {
                throw new ConfigException("Bad format in SubjectAltNames");
            }

            String typeString = pair.substring(0, colonIndex).toLowerCase();
            String value = pair.substring(colonIndex + 1);
            byte identifier = 0;
            ConnectionContext2 cc = new ConnectionContext2();
            cc.value = value;
            BerDecoder element = cc;
            // Prefix matching means "ipaddress" also selects [7] and "emailaddress" selects [1].
            if(typeString.startsWith("email")) {
                identifier = 1;
            } else if(typeString.startsWith("uri")) {
                identifier = 6;
            } else if(typeString.startsWith("dns")) {
                identifier = 2;
            } else if(typeString.startsWith("rid")) {
                identifier = 8;
            } else if(typeString.startsWith("ip")) {
                identifier = 7;
            } else if(typeString.startsWith("dirname")) {
                identifier = 4;
                throw new ConfigException(typeString + " not supported.");
            } else if(typeString.startsWith("othername")) {
                throw new ConfigException(typeString + " not supported.");
            } else {
                throw new ConfigException(typeString + " not supported.");
            }

            // 128 | n sets the context-specific class bit on tag number n, so dns gives 130.
            element.setExpectedTag(128 | identifier);
            atnl.add(element);
        }

        return atnl;
    }

    /**
     * Renders encoded GeneralNames back to the "type:value" text parseSubjectAltNames reads,
     * joined by commas. Input starting with byte 4, the OCTET STRING tag, is unwrapped first as an
     * extension value. Entries with a null value are skipped, type 0 prints without a prefix, and
     * any type outside 0, 1, 2, 4, 6, 7 and 8 throws.
     */
    public static String formatSubjectAltNames(byte[] data) {
        if(data[0] == 4) {
            AuthRequest ssd = new AuthRequest();
            ssd.decode(data);
            data = ssd.content;
        }

        Extensions atnl = new Extensions();
        atnl.decode(data);
        String dbg = "";

        for(int i = 0; i < atnl.size(); ++i) {
            ConnectionContext2 v = (ConnectionContext2)atnl.get(i);
            if(v.value != null) {
                if(dbg.length() > 0) {
                    dbg = dbg + ",";
                }

                switch(v.type) {
                    case 0:
                        break;
                    case 1:
                        dbg = dbg + "email:";
                        break;
                    case 2:
                        dbg = dbg + "dns:";
                        break;
                    case 4:
                        dbg = dbg + "dirname:";
                        break;
                    case 6:
                        dbg = dbg + "uri:";
                        break;
                    case 7:
                        dbg = dbg + "ip:";
                        break;
                    case 8:
                        dbg = dbg + "rid:";
                        break;
                    default:
                        throw new ConfigException("SubjectAltName type is not supported.");
                }

                dbg = dbg + v.value;
            }
        }

        return dbg;
    }

    /**
     * Returns the bit length of the value rounded up to whole bytes: 257 bytes holding a 2048-bit
     * modulus behind a zero byte give 2048, and a 2047-bit value gives (2047+7)/8*8 = 2048.
     */
    public static int keySizeBits(byte[] key) {
        BigInteger keyBig = new BigInteger(key);
        int bitCount = keyBig.bitLength();
        bitCount = (bitCount + 7) / 8 * 8;
        return bitCount;
    }

    /**
     * Measures the main public value: the modulus for RSA, y for DSA and the raw key bytes for EC
     * and EdDSA; any other holder gives 0.
     */
    public static int publicKeyBits(PublicKeyInfo pki) {
        BerDecoder keyData = pki.keyImpl;
        return keyData instanceof CompositeCodec?keySizeBits(((CompositeCodec)keyData).leftCodec.content):(keyData instanceof NsRecordWriter?keySizeBits(((NsRecordWriter)keyData).content):(keyData instanceof FixedBytesMessage?keySizeBits(((FixedBytesMessage)keyData).content):0));
    }

    /**
     * Maps the key algorithm OID to RSA, DSA, ECC or EdDSA (either EdDSA OID), and to an empty
     * string otherwise.
     */
    public static String keyAlgorithmName(PublicKeyInfo pki) {
        String oid = pki.algorithm.algorithmId.oidString;
        if(oid.equals("1.2.840.113549.1.1.1")) {
            return "RSA";
        } else if(oid.equals("1.2.840.10040.4.1")) {
            return "DSA";
        } else if(oid.equals("1.2.840.10045.2.1")) {
            return "ECC";
        } else {
            return oid.equals("1.3.101.112") || oid.equals("1.3.101.113")?"EdDSA":"";
        }
    }

    /**
     * Converts a decoded SubjectPublicKeyInfo into a JCA PublicKey by holder class: RSA through
     * KeyFactory from the unsigned modulus and exponent, DSA through KeyFactory with p, q, g taken
     * from the algorithm parameters, and raw-byte keys as EdDSA for curve ids 3 and 4 or as EC
     * otherwise. Unknown holders and any construction failure raise error 280.
     */
    public static PublicKey toPublicKey(PublicKeyInfo pki) {
        BerDecoder keyData = pki.keyImpl;
        PublicKey pk;
        if(keyData instanceof CompositeCodec) {
            try {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                BigInteger modulus = new BigInteger(1, ((CompositeCodec)keyData).leftCodec.content);
                BigInteger exponent = new BigInteger(1, ((CompositeCodec)keyData).rightCodec.content);
                pk = factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
            } catch (Exception e) {
                throw new ConfigException(280, "Could not validate key data.");
            }
        } else if(keyData instanceof NsRecordWriter) {
            try {
                Asn1Sequence dsaParams = new Asn1Sequence();
                // The parameters are re-encoded and decoded into an Asn1Sequence so p, q and g can
                // be read as n1, n2 and n3.
                dsaParams.decode(pki.algorithm.paramsDecoder.encode());
                BigInteger y = new BigInteger(1, ((NsRecordWriter)keyData).content);
                BigInteger p = new BigInteger(1, dsaParams.n1.content);
                BigInteger q = new BigInteger(1, dsaParams.n2.content);
                BigInteger g = new BigInteger(1, dsaParams.n3.content);
                DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);
                pk = KeyFactory.getInstance("DSA").generatePublic(spec);
            } catch (Exception e) {
                throw new ConfigException(280, "Could not validate key data.");
            }
        } else {
            if(!(keyData instanceof FixedBytesMessage)) {
                throw new ConfigException(280, "Unrecognized public key format.");
            }

            try {
                String curveOid = ((ObjectIdentifier2)pki.algorithm.paramsDecoder).oidString;
                int curveId = EcCryptoKey.curveOidToId(curveOid);
                if(curveId != 3 && curveId != 4) {
                    ECParameterSpec spec = EcKeyBase2.lookupCurve(curveOid);
                    ECPoint point = EcKeyBase2.decodePoint(keyData.content, curveOid);
                    pk = new EcPublicKeyImpl2(point, spec, curveOid);
                } else {
                    EdCurveParameterSpec curve = new EdCurveParameterSpec(curveId);
                    pk = new EdDsaPublicKey2(keyData.content, curve);
                }
            } catch (Exception e) {
                throw new ConfigException(280, "Could not validate key data.");
            }
        }

        return pk;
    }

    /**
     * Encodes the whole SubjectPublicKeyInfo and wraps it as RSA PUBLIC KEY or DSA PUBLIC KEY by
     * algorithm OID; for other algorithms the DER bytes are returned as a string without PEM
     * armour. parseCsr builds its CertificateInfo3 from this text.
     */
    public static String publicKeyPem(PublicKeyInfo pki) {
        byte[] data = pki.encode();
        String alg = pki.algorithm.algorithmId.oidString;
        if(alg.equals("1.2.840.113549.1.1.1")) {
            data = StringUtil3.pemWrap(data, "RSA PUBLIC KEY");
        } else if(alg.equals("1.2.840.10040.4.1")) {
            data = StringUtil3.pemWrap(data, "DSA PUBLIC KEY");
        }

        return StringUtil3.bytesToString(data);
    }

    /**
     * Collects extensions from the extensionRequest attribute (1.2.840.113549.1.9.14) of a CSR's
     * attribute set; other attributes are ignored. For each match, the first value is scanned
     * extension by extension, taking the OID from element 0 and the value from element 1's data,
     * and every entry is marked non-critical.
     */
    public static ExtensionList parseExtensionRequest(SetOfAttributeValues asn1Extensions) {
        ExtensionList extensions = new ExtensionList();

        for(int ec = 0; ec < asn1Extensions.childCount(); ++ec) {
            ChainedCodec fs = (ChainedCodec)asn1Extensions.getChild(ec);
            if(fs.headerCodec.oidString.equals("1.2.840.113549.1.9.14")) {
                BerDecoder extData = fs.bodyCodec.getChild(0);
                DerWriter3 top = new DerWriter3(extData.content);
                // id counts extensions; the loop ends only when readSubtreeAt throws past the last
                // one.
                int id = 0;

                DerWriter3 ext;
                do {
                    try {
                        ext = top.readSubtreeAt(id++);
                    } catch (Exception e) {
                        break;
                    }

                    String oid = ext.readOidStringAt(0);
                    DerWriter3 str = ext.readSubtreeAt(1);
                    FlaggedSequenceCodec fs2 = new FlaggedSequenceCodec();
                    fs2.header.oidString = oid;
                    fs2.trailer.content = str.data;
                    fs2.flagCodec.setAllowEmpty(false);
                    extensions.addChild(fs2);
                } while(true);
            }
        }

        return extensions;
    }

    /**
     * Turns an ExtensionList into CertExtension objects, passing each value's full encoding and
     * reading criticality as a present flag with a non-zero first byte, the encoding
     * buildCertificate writes.
     */
    public static Vector toAttributeList(ExtensionList extensionsList) {
        Vector list = new Vector();

        for(int i = 0; i < extensionsList.childCount(); ++i) {
            FlaggedSequenceCodec fs = (FlaggedSequenceCodec)extensionsList.getChild(i);
            list.add(new CertExtension(fs.header.oidString, fs.trailer.encode(), fs.flagCodec.isAllowEmpty() && fs.flagCodec.content[0] != 0));
        }

        return list;
    }

    /**
     * Reads a file in 65536-byte chunks into a growing buffer; a missing path returns an empty
     * array instead of failing, and a read error is 305 naming only the file name.
     */
    public static byte[] readFileIfExists(String filepath) {
        File file = new File(filepath);
        if (!file.exists()) {
            return CryptoBase2.EMPTY_BYTES;
        } else {
            ByteArrayBuffer2 bab = new ByteArrayBuffer2();
            byte[] buf = new byte[1 << 16];
            int numRead = 0;

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);

                while ((numRead = fis.read(buf)) > 0) {
                    bab.append(buf, 0, numRead);
                }

                fis.close();
            } catch (Exception e) {
                throw new ConfigException(305, "Could not read file (" + file.getName() + ").");
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }

            return bab.toBytes();
        }
    }

    /**
     * Loads and checks a certification request. csrParam is read as a file path when such a file
     * exists, then taken as PEM under the NEW CERTIFICATE REQUEST or CERTIFICATE REQUEST label, or
     * else as raw DER. The signature is verified with the request's own public key; parse and
     * verification failures are ConfigException code 0. The returned CertificateInfo3 is flagged
     * as a request and carries version, signature label, subject and requested extensions; a
     * non-empty dumpOut gets a text dump in slot 0.
     */
    public static CertificateInfo3 parseCsr(String csrParam, String[] dumpOut) {
        CertificateInfo3 result = null;
        String beginNewCert = "-----BEGIN NEW CERTIFICATE REQUEST-----";
        String endNewCert = "-----END NEW CERTIFICATE REQUEST-----";
        String beginCert = "-----BEGIN CERTIFICATE REQUEST-----";
        String endCert = "-----END CERTIFICATE REQUEST-----";
        if (new File(csrParam).exists()) {
            try {
                csrParam = StringUtil3.bytesToText(readFileIfExists(csrParam));
            } catch (Exception e) {
                throw new ConfigException(303, "Failed to open CSR file." + "(error: " + ConfigException.describe(e) + ")");
            }
        }

        byte[] csrData;
        int start;
        int end;
        if (csrParam.contains(beginNewCert)) {
            start = csrParam.indexOf(beginNewCert) + beginNewCert.length();
            end = csrParam.indexOf(endNewCert);
            // end < start also covers a missing END line, because indexOf then returns -1.
            if (end < start) {
                throw new ConfigException(0, "Cannot find \"" + endNewCert + "\" in the CSR string.");
            }

            // Only the ends are trimmed, and CR and LF are then removed from the Base64 body
            // before decoding.
            csrParam = csrParam.substring(start, end).trim();
            csrParam = csrParam.replace("\r", "");
            csrParam = csrParam.replace("\n", "");
            csrData = StringUtil3.decodeBase64(csrParam);
        } else if (csrParam.contains(beginCert)) {
            start = csrParam.indexOf(beginCert) + beginCert.length();
            end = csrParam.indexOf(endCert);
            if (end < start) {
                throw new ConfigException(0, "Cannot find \"" + endCert + "\" in the CSR string.");
            }

            csrParam = csrParam.substring(start, end).trim();
            csrParam = csrParam.replace("\r", "");
            csrParam = csrParam.replace("\n", "");
            csrData = StringUtil3.decodeBase64(csrParam);
        } else {
            // Without PEM markers the text is converted straight to bytes and parsed as DER.
            csrData = StringUtil3.stringToBytes(csrParam);
        }

        SequenceCodec2 csr = new SequenceCodec2();

        try {
            csr.decode(csrData);
        } catch (Exception e) {
            throw new ConfigException(0, "Failed to parse CSR ASN.1 data." + "(error: " + ConfigException.describe(e) + ")");
        }

        try {
            // signedData is the prefix of requestInfo up to where element 1 starts; it is the data
            // the signature is checked over.
            byte[] requestInfo = new DerWriter3(csrData).readContentAt(0);
            DerWriter3 dataStream = new DerWriter3(requestInfo);
            dataStream.seekElement(1);
            byte[] signedData = StringUtil3.subArray(requestInfo, 0, dataStream.getPosition());
            // The signature's leading BIT STRING unused-bits byte is stripped, and parsePublicKey
            // handles only RSA and DSA keys, so EC and EdDSA requests end in the verification
            // error.
            if (!CryptoUtils.verifyData(parsePublicKey(csr.versionCodec.payload), CryptoUtils3.stripLeadingZero(csr.extensionCodec.content), signedData, sigHashName(csr.serialCodec.algorithmId.oidString))) {
                throw new Exception("Verify Failed.");
            }
        } catch (Exception e) {
            throw new ConfigException(0, "Failed to verify CSR signature." + "(error: " + ConfigException.describe(e) + ")");
        }

        result = new CertificateInfo3(StringUtil3.stringToBytes(publicKeyPem(csr.versionCodec.payload)));
        result.getInfo().setRequest(true);
        result.getInfo().setVersion("" + csr.versionCodec.header.value);
        result.getInfo().setSignatureAlgorithm(sigAlgorithmLabel(csr.serialCodec.algorithmId.oidString));
        result.getInfo().setSubject(formatDistinguishedName(csr.versionCodec.metadata.encoder));
        ExtensionList requestedExtensions = parseExtensionRequest(csr.versionCodec.footer);
        result.getInfo().setExtensions(toAttributeList(requestedExtensions));
        // The dump is a template whose {0} to {5} placeholders are filled by plain string
        // replacement from result's getters and the CSR's OIDs.
        if (dumpOut != null && dumpOut.length > 0) {
            String s = "Certificate Request:\n    Data:\n        Version: {0} (0x{1})\n        Subject: {2}\n        Subject Public Key Info:\n            Public Key Algorithm: {3}\n                Public-Key: ({4} bit)\n" + publicKeyDump(csr.versionCodec.payload, "                ", 16, "\n") + "        Attributes:\n" + toHexString(csr.versionCodec.footer.content, "            ", ":", false, 16, "\n") + "    Signature Algorithm: {5}\n" + toHexString(csr.extensionCodec.content, "         ", ":", false, 16, "\n");
            s = s.replace("{0}", result.getSubjectKeyId());
            s = s.replace("{1}", StringUtil3.toHex(csr.versionCodec.header.value));
            s = s.replace("{2}", result.getFriendlyName());
            s = s.replace("{3}", result.getSignatureAlgorithm() + " (" + csr.versionCodec.payload.algorithm.algorithmId.oidString + ")");
            s = s.replace("{4}", result.getVersion() + "");
            s = s.replace("{5}", result.getIssuerDn() + " (" + csr.serialCodec.algorithmId.oidString + ")");
            dumpOut[0] = s;
        }

        return result;
    }

    /**
     * Hex-dumps data with byteSeparator after every byte, starting each line of lineBreakCount
     * bytes with firstLineIndent and ending the output with lineBreak. Example: bytes 0a ff 10, a
     * two-space indent, ":" and a count of 2 give "  0a:ff:", a break, "  10:" and a final break.
     * Empty data gives only lineBreak; lineBreakCount must be positive or the modulo throws.
     */
    public static String toHexString(byte[] data, String firstLineIndent, String byteSeparator, boolean upperCase, int lineBreakCount, String lineBreak) {
        StringBuilder sb = new StringBuilder();
        char[] conv = null;
        int iteration = 0;
        if (upperCase) {
            conv = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        } else {
            conv = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        }

        while (iteration < data.length) {
            if (iteration % lineBreakCount == 0) {
                sb.append(firstLineIndent);
            }

            sb.append(conv[(data[iteration] & 240) >> 4]);
            sb.append(conv[data[iteration] & 15]);
            sb.append(byteSeparator);
            ++iteration;
            // No break is written after the last byte, because the final lineBreak below closes
            // the output.
            if (iteration % lineBreakCount == 0 && iteration < data.length) {
                sb.append(lineBreak);
            }
        }

        sb.append(lineBreak);
        return sb.toString();
    }

    /**
     * Formats a public key for the CSR dump: RSA prints the modulus in hex and the exponent in
     * decimal and hex, DSA prints y, P, Q and G in hex, and any other holder prints its raw
     * content. A formatting error appends Error!!! instead of throwing.
     */
    public static String publicKeyDump(PublicKeyInfo pki, String firstLineIndent, int lineBreakCount, String lineBreak) {
        StringBuilder sb = new StringBuilder();
        BerDecoder keyData = pki.keyImpl;
        if (keyData instanceof CompositeCodec) {
            try {
                sb.append(firstLineIndent + "Modulus:\n");
                sb.append(toHexString(((CompositeCodec) keyData).leftCodec.content, firstLineIndent + "    ", ":", false, lineBreakCount, lineBreak));
                sb.append(firstLineIndent + "Exponent: ");
                BigInteger exponent = new BigInteger(1, ((CompositeCodec) keyData).rightCodec.content);
                // The exponent is printed through intValue, so only exponents that fit in 32 bits
                // print as their real value.
                sb.append(exponent.intValue() + " (0x");
                sb.append(StringUtil3.toHex(exponent.intValue()));
                sb.append(")\n");
            } catch (Exception e) {
                sb.append(firstLineIndent + "Error!!!");
            }
        } else if (keyData instanceof NsRecordWriter) {
            try {
                Asn1Sequence dsaParams = new Asn1Sequence();
                dsaParams.decode(pki.algorithm.paramsDecoder.encode());
                sb.append(firstLineIndent + "pub:\n");
                sb.append(toHexString(((NsRecordWriter) keyData).content, firstLineIndent + "    ", ":", false, lineBreakCount, lineBreak));
                sb.append(firstLineIndent + "P:\n");
                sb.append(toHexString(dsaParams.n1.content, firstLineIndent + "    ", ":", false, lineBreakCount, lineBreak));
                sb.append(firstLineIndent + "Q:\n");
                sb.append(toHexString(dsaParams.n2.content, firstLineIndent + "    ", ":", false, lineBreakCount, lineBreak));
                sb.append(firstLineIndent + "G:\n");
                sb.append(toHexString(dsaParams.n3.content, firstLineIndent + "    ", ":", false, lineBreakCount, lineBreak));
            } catch (Exception e) {
                sb.append(firstLineIndent + "Error!!!");
            }
        } else {
            sb.append(firstLineIndent + "Data:\n");
            // This branch uses a fixed 16 bytes per line and a newline rather than the caller's
            // lineBreakCount and lineBreak.
            sb.append(toHexString(keyData.content, firstLineIndent + "    ", ":", false, 16, "\n"));
        }

        return sb.toString();
    }

    /**
     * Copies an RSA or DSA public key out of a SubjectPublicKeyInfo into an AttributeBag or
     * DsaKeyData2 for CryptoUtils.verifyData; the arrays are assigned by reference from pki, and
     * other key kinds throw code 0.
     */
    public static Object parsePublicKey(PublicKeyInfo pki) {
        BerDecoder keyData = pki.keyImpl;
        Object result;
        if (keyData instanceof CompositeCodec) {
            try {
                AttributeBag rsaBag = new AttributeBag();
                rsaBag.modulus = ((CompositeCodec) keyData).leftCodec.content;
                rsaBag.publicExponent = ((CompositeCodec) keyData).rightCodec.content;
                result = rsaBag;
            } catch (Exception e) {
                throw new ConfigException(0, "Failed to parse RSA public key.");
            }
        } else if (keyData instanceof NsRecordWriter) {
            try {
                Asn1Sequence dsaParams = new Asn1Sequence();
                dsaParams.decode(pki.algorithm.paramsDecoder.encode());
                DsaKeyData2 dsaBag = new DsaKeyData2();
                dsaBag.y = ((NsRecordWriter) keyData).content;
                dsaBag.p = dsaParams.n1.content;
                dsaBag.q = dsaParams.n2.content;
                dsaBag.g = dsaParams.n3.content;
                result = dsaBag;
            } catch (Exception e) {
                throw new ConfigException(0, "Failed to parse DSA public key.");
            }
        } else {
            throw new ConfigException(0, "Failed to parse public key.");
        }

        return result;
    }

    /**
     * Maps the signature OIDs a CSR may carry to a hash name: DSA with SHA-1 or SHA-256, RSA with
     * SHA-1, SHA-256, SHA-384 or SHA-512; any other OID throws code 0.
     */
    public static String sigHashName(String sigAlgOid) {
        if (sigAlgOid.equals("1.2.840.10040.4.3")) {
            return "SHA1";
        } else if (sigAlgOid.equals("2.16.840.1.101.3.4.3.2")) {
            return "SHA256";
        } else if (sigAlgOid.equals("1.2.840.113549.1.1.5")) {
            return "SHA1";
        } else if (sigAlgOid.equals("1.2.840.113549.1.1.11")) {
            return "SHA256";
        } else if (sigAlgOid.equals("1.2.840.113549.1.1.12")) {
            return "SHA384";
        } else if (sigAlgOid.equals("1.2.840.113549.1.1.13")) {
            return "SHA512";
        } else throw new ConfigException(0, "Unknown signature Hash algorithm: " + sigAlgOid + ".");
    }

    /**
     * Encrypts a DER PrivateKeyInfo into an EncryptedPrivateKeyInfo using PBES2
     * (1.2.840.113549.1.5.13) with PBKDF2 (1.2.840.113549.1.5.12) over a random 8-byte salt and
     * 2048 iterations, and 3DES-CBC (1.2.840.113549.3.7) with a random 8-byte IV. The result is a
     * SEQUENCE of the algorithm identifier and the OCTET STRING ciphertext; the identifier holds
     * the PBES2 OID and a SEQUENCE of the PBKDF2 part (OID, then salt and count) and the cipher
     * part (OID, then IV).
     */
    public static byte[] encryptPkcs8Key(String password, byte[] data) {
        int iterations = 2048;
        String pbes2Oid = "1.2.840.113549.1.5.13";
        String pbkdf2Oid = "1.2.840.113549.1.5.12";
        String encOid1 = "1.2.840.113549.3.7";
        byte[] salt = CryptoUtils.generateRandomBytes(8);
        byte[] iv = CryptoUtils.generateRandomBytes(8);
        DerWriter3 saltStream = new DerWriter3();
        saltStream.writeOctetString(salt);
        saltStream.writeInteger(iterations);
        // The PBKDF2 parameters omit key length and PRF, so readers assume HMAC-SHA1, which
        // matches the hmacsha1 PRF passed to encryptBytes below.
        saltStream.setSequenceTag();
        DerWriter3 pbkdf2Stream = new DerWriter3();
        pbkdf2Stream.writeOid(pbkdf2Oid);
        pbkdf2Stream.writeSubtree(saltStream);
        pbkdf2Stream.setSequenceTag();
        DerWriter3 kdfStream = new DerWriter3();
        kdfStream.writeSubtree(pbkdf2Stream);
        DerWriter3 encStream = new DerWriter3();
        encStream.writeOid(encOid1);
        encStream.writeOctetString(iv);
        encStream.setSequenceTag();
        kdfStream.writeSubtree(encStream);
        kdfStream.setSequenceTag();
        DerWriter3 pbesStream = new DerWriter3();
        pbesStream.writeOid(pbes2Oid);
        pbesStream.writeSubtree(kdfStream);
        pbesStream.setSequenceTag();
        DerWriter3 resultStream = new DerWriter3();
        resultStream.writeSubtree(pbesStream);
        // salt drives key derivation and iv goes in as opensslIvData so it becomes the cipher IV;
        // both must equal the values written into the parameters above for the output to decrypt.
        byte[] encryptedData = encryptBytes(data, password, "DES-EDE3-CBC", salt, "hmacsha1", iterations, iv);
        resultStream.writeOctetString(encryptedData);
        resultStream.setSequenceTag();
        return resultStream.toBytes();
    }

    /**
     * Re-encodes a traditional PEM private key, taking RSA when the text contains RSA anywhere and
     * DSA otherwise. The key is decoded into its numbers and rebuilt through rsaPrivateKeyPem or
     * dsaPrivateKeyPem, returned as plain PEM for an empty password or as an encrypted PEM block
     * with Proc-Type and DEK-Info headers when a password is given.
     */
    public static String convertPrivateKeyFormat(String keysrc, String password) {
        RsaKeyDecoder2 rsaKey = null;
        DsaKeyParser dsaKey = null;
        byte[] pemData = null;
        byte[] derData = null;
        String result = "";
        if (keysrc.contains("RSA")) {
            pemData = StringUtil3.stringToBytes(keysrc);
            derData = StringUtil3.pemUnwrap(pemData, "RSA PRIVATE KEY");
            rsaKey = new RsaKeyDecoder2(derData, "");
            AttributeBag attBag = new AttributeBag();
            attBag.publicExponent = rsaKey.publicExponent == null ? null : rsaKey.publicExponent.toByteArray();
            attBag.modulus = rsaKey.modulus == null ? null : rsaKey.modulus.toByteArray();
            attBag.privateExponent = rsaKey.privateExponent == null ? null : rsaKey.privateExponent.toByteArray();
            attBag.primeExponentP = rsaKey.exponent1 == null ? null : rsaKey.exponent1.toByteArray();
            attBag.primeExponentQ = rsaKey.exponent2 == null ? null : rsaKey.exponent2.toByteArray();
            attBag.primeP = rsaKey.prime1 == null ? null : rsaKey.prime1.toByteArray();
            attBag.primeQ = rsaKey.prime2 == null ? null : rsaKey.prime2.toByteArray();
            attBag.crtCoefficient = rsaKey.coefficient == null ? null : rsaKey.coefficient.toByteArray();
            if (StringUtil3.isEmpty(password)) {
                result = rsaPrivateKeyPem(attBag);
            } else {
                // The freshly built PEM is unwrapped again to get its DER, which encryptPemBlock
                // then encrypts with 3DES.
                derData = StringUtil3.pemUnwrap(StringUtil3.stringToBytes(rsaPrivateKeyPem(attBag)), "RSA PRIVATE KEY");
                derData = encryptPemBlock(derData, "RSA PRIVATE KEY", password);
                result = StringUtil3.bytesToText(derData);
            }
        } else {
            pemData = StringUtil3.stringToBytes(keysrc);
            derData = StringUtil3.pemUnwrap(pemData, "DSA PRIVATE KEY");
            dsaKey = new DsaKeyParser(derData, "");
            DsaKeyData2 dsaBag = new DsaKeyData2();
            dsaBag.p = dsaKey.prime == null ? null : dsaKey.prime.toByteArray();
            dsaBag.q = dsaKey.subprimeQ == null ? null : dsaKey.subprimeQ.toByteArray();
            dsaBag.g = dsaKey.generator == null ? null : dsaKey.generator.toByteArray();
            dsaBag.x = dsaKey.privateValue == null ? null : dsaKey.privateValue.toByteArray();
            dsaBag.y = dsaKey.publicValue == null ? null : dsaKey.publicValue.toByteArray();
            if (StringUtil3.isEmpty(password)) {
                result = dsaPrivateKeyPem(dsaBag);
            } else {
                derData = StringUtil3.pemUnwrap(StringUtil3.stringToBytes(dsaPrivateKeyPem(dsaBag)), "DSA PRIVATE KEY");
                derData = encryptPemBlock(derData, "DSA PRIVATE KEY", password);
                result = StringUtil3.bytesToText(derData);
            }
        }

        return result;
    }

    /**
     * Converts a traditional PEM private key to PKCS#8 PEM, taking RSA when the text contains RSA
     * anywhere and DSA otherwise. With an empty password the PrivateKeyInfo is labeled PRIVATE
     * KEY; otherwise encryptPkcs8Key encrypts it and the label is ENCRYPTED PRIVATE KEY.
     */
    public static String encryptPrivateKey(String keysrc, String password) {
        byte[] derData;
        if (keysrc.contains("RSA")) {
            derData = StringUtil3.pemUnwrap(StringUtil3.stringToBytes(keysrc), "RSA PRIVATE KEY");
            // The PKCS#1 structure goes into a PrivateKeyInfo as it is.
            RecordCodec privateKeyInfo = new RecordCodec();
            privateKeyInfo.reserved.value = 0;
            privateKeyInfo.element.algorithmId.oidString = "1.2.840.113549.1.1.1";
            privateKeyInfo.optional.content = derData;
            privateKeyInfo.attributes.setAllowEmpty(true);
            derData = privateKeyInfo.encode();
        } else {
            derData = StringUtil3.pemUnwrap(StringUtil3.stringToBytes(keysrc), "DSA PRIVATE KEY");
            // DSA is re-encoded through dsaPrivateKeyInfo, which stores p, q and g as parameters
            // and x as the key; y is dropped, and all four values must be present in the input.
            DsaKeyParser dsaKey = new DsaKeyParser(derData, "");
            DsaKeyData2 dsaBag = new DsaKeyData2();
            dsaBag.p = dsaKey.prime.toByteArray();
            dsaBag.q = dsaKey.subprimeQ.toByteArray();
            dsaBag.g = dsaKey.generator.toByteArray();
            dsaBag.x = dsaKey.privateValue.toByteArray();
            derData = dsaPrivateKeyInfo(dsaBag).encode();
        }

        if (StringUtil3.isEmpty(password)) {
            byte[] plainPem = StringUtil3.pemWrap(derData, "PRIVATE KEY");
            return StringUtil3.bytesToText(plainPem);
        } else {
            byte[] encryptedPkcs8 = encryptPkcs8Key(password, derData);
            byte[] encryptedPem = StringUtil3.pemWrap(encryptedPkcs8, "ENCRYPTED PRIVATE KEY");
            return StringUtil3.bytesToText(encryptedPem);
        }
    }
}
