/*
 * Models TLS cipher suites as objects that carry a key-exchange code, MAC code, cipher name, key
 * size and protocol version, and wraps the symmetric cipher and MAC each suite needs. Static
 * initialization runs in declaration order: suitesById and allSuites first, then the display-name
 * table, then the suite constants. Each constant registers itself as it is built, so the two
 * collections must stay declared above the constants, and allSuites keeps declaration order.
 * getSuiteIds filters that list into an id array, and selectSuite picks the first acceptable id
 * from an array by checking it against a certificate and an offered list. getSuiteById returns a
 * private copy on which initCipher has run; the cipher, MAC and IV methods need that state, and
 * each instance creates its encryptor and decryptor once and reuses them. Static helpers compute
 * MACs and expand secrets into length-prefixed keying material without touching any instance.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Within this class initCipher runs only from copy(), so getSuiteById results are ready for the
 * cipher methods, while the registered constants serve as lookup entries for ids, names and the
 * filters.
 */
public class CipherSuites {
	/**
	 * Holds every registered suite, keyed by boxed id. selectSuite reads the registered instances
	 * straight from here, while getSuiteById returns copies of them. Copies pass register false
	 * and are never added.
	 */
	private static Hashtable suitesById = new Hashtable();
	/**
	 * Holds registered suites whose id fits in 16 bits, in the order the constants are declared.
	 * getIdByName, findByName and getSuiteIds scan it front to back, so when the name list holds
	 * an asterisk, this order becomes the order of the getSuiteIds result.
	 */
	private static Vector allSuites = new Vector();
	/**
	 * Filled once by buildNameTable during class initialization and read only by getSuiteName. It
	 * covers far more ids than the registered constants, so having a name here does not mean
	 * getSuiteById can build the suite.
	 */
	private static Hashtable suiteNames = buildNameTable();
	/**
	 * findByName matches this exactly and getIdByName ignores case; containsName looks for its
	 * upper-cased form inside a caller's string.
	 */
	private String suiteName;
	private int suiteId;
	/**
	 * Key-exchange code; getKeyExchangeName and the uses/is predicates below group the codes. The
	 * three suites registered with code 0 satisfy none of those predicates.
	 */
	private int keyExchangeType;
	/**
	 * MAC code: newHash maps 1 to MD5, 2 to SHA1, 3 to SHA256 and 4 to SHA384, while code 5 is
	 * known only to getMacName. Code 1 also selects the 48-byte pads.
	 */
	private int macHash;
	/**
	 * Returned by getCipherTypeFor. Among the constants it is 2 exactly on the suites with MAC
	 * code 4, and 1 on all others.
	 */
	private int cipherType;
	/**
	 * 12 for every constant except the three code-0 suites, which carry 0.
	 */
	private int verifyDataLength;
	private String cipherAlgorithm;
	/**
	 * Key length in bytes, truncated from the bit count: 40 bits gives 5 and 192 gives 24. copy()
	 * multiplies it back by 8.
	 */
	private int keySizeBytes;
	/**
	 * MAC object from createHash, set only by initCipher. setKey, transform and getKeyLength
	 * dereference it, so they need initCipher to have run first.
	 */
	private MacAlgorithm hashFactory;
	/**
	 * The very array last passed to setKey, kept by reference, so later changes the caller makes
	 * to that array show through getIv.
	 */
	private byte[] iv;
	/**
	 * Cipher object created by initCipher. Its runtime type alone decides isAead and
	 * isStreamCipher, and both are false while it is still null.
	 */
	private BlockCipher4 cipherEngine;
	/**
	 * Created by the first getEncryptor call and reused afterwards, so any state the encryptor
	 * holds carries over between encrypt calls on the same instance.
	 */
	private CipherInstance encryptorCache;
	/**
	 * Created lazily and reused in the same way as encryptorCache; decrypt and the iv branch of
	 * initAeadParams use it.
	 */
	private CipherInstance decryptorCache;
	/**
	 * Stored as given by setMacSecret and only handed back by getMacSecret; nothing else here
	 * reads it.
	 */
	private byte[] macSecret;
	/**
	 * getSuiteIds compares this with maxVersion and with 772, and selectSuite compares it with
	 * 772. Constructors that omit it set 768.
	 */
	private int protocolVersion;
	// Inner (0x36) and outer (0x5C) pad bytes: 48 for MD5, 40 for the other MACs
	public static final byte[] md5InnerPad = {54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54,
			54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54};
	/**
	 * getInnerPad returns this 40-byte array for every MAC code other than 1, including 3 and 4.
	 */
	public static final byte[] sha1InnerPad = {54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54,
			54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54};
	public static final byte[] md5OuterPad = {92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92,
			92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92};
	/**
	 * getOuterPad returns this array for every MAC code other than 1. Both pad getters return
	 * these same public static arrays on every call, never a new copy.
	 */
	public static final byte[] sha1OuterPad = {92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92,
			92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92};
	// Known suites; each constructor call registers the suite in the lookup tables
	static CipherSuites TLS_AES_128_GCM_SHA256 = new CipherSuites("TLS_AES_128_GCM_SHA256", 4865, 0, 3, "AES-GCM", 128, 1, 0, 772, true);
	/**
	 * Argument order for the ten-argument form is name, id, key-exchange code, MAC code, cipher
	 * name, key bits, cipher type, verify-data length, protocol version, register flag. Here 256
	 * bits yields keySizeBytes 32.
	 */
	static CipherSuites TLS_AES_256_GCM_SHA384 = new CipherSuites("TLS_AES_256_GCM_SHA384", 4866, 0, 4, "AES-GCM", 256, 2, 0, 772, true);
	static CipherSuites TLS_CHACHA20_POLY1305_SHA256 = new CipherSuites("TLS_CHACHA20_POLY1305_SHA256", 4867, 0, 3, "CHACHA20-POLY1305", 256, 1, 0, 772, true);
	/**
	 * getSuiteIds removes CBC suites registered with 771 whenever maxVersion is below 771, and
	 * also whenever version is 12288.
	 */
	static CipherSuites TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuites("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 107, 7, 3, "AES", 256, 1, 12, 771, true);
	static CipherSuites TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 = new CipherSuites("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 106, 5, 3, "AES", 256, 1, 12, 771, true);
	/**
	 * Eight-argument form: the suite registers and takes protocol 768, so it passes the maxVersion
	 * filter for any maxVersion of at least 768.
	 */
	static CipherSuites TLS_DHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuites("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 57, 7, 2, "AES", 256, 1, 12);
	static CipherSuites TLS_DHE_DSS_WITH_AES_256_CBC_SHA = new CipherSuites("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 56, 5, 2, "AES", 256, 1, 12);
	static CipherSuites TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuites("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 103, 7, 3, "AES", 128, 1, 12, 771, true);
	static CipherSuites TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 = new CipherSuites("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 64, 5, 3, "AES", 128, 1, 12, 771, true);
	static CipherSuites TLS_DHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuites("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 51, 7, 2, "AES", 128, 1, 12);
	static CipherSuites TLS_DHE_DSS_WITH_AES_128_CBC_SHA = new CipherSuites("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 50, 5, 2, "AES", 128, 1, 12);
	static CipherSuites TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuites("TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 22, 7, 2, "3DES", 192, 1, 12);
	static CipherSuites TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA = new CipherSuites("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 19, 5, 2, "3DES", 192, 1, 12);
	static CipherSuites TLS_DHE_RSA_WITH_DES_CBC_SHA = new CipherSuites("TLS_DHE_RSA_WITH_DES_CBC_SHA", 21, 7, 2, "DES", 64, 1, 12);
	static CipherSuites TLS_DHE_DSS_WITH_DES_CBC_SHA = new CipherSuites("TLS_DHE_DSS_WITH_DES_CBC_SHA", 18, 5, 2, "DES", 64, 1, 12);
	/**
	 * Key-exchange code 6 makes this export grade, so both suite filters drop it unless
	 * allowExport is true. Its 40 bits give keySizeBytes 5, while getFixedIvLength returns 8
	 * because the cipher is DES.
	 */
	static CipherSuites TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuites("TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 17, 6, 2, "DES", 40, 1, 12);
	static CipherSuites TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuites("TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 20, 8, 2, "DES", 40, 1, 12);
	static CipherSuites TLS_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuites("TLS_RSA_WITH_AES_256_CBC_SHA256", 61, 1, 3, "AES", 256, 1, 12, 771, true);
	static CipherSuites TLS_DH_ANON_WITH_AES_256_CBC_SHA256 = new CipherSuites("TLS_DH_ANON_WITH_AES_256_CBC_SHA256", 109, 9, 3, "AES", 256, 1, 12, 771, true);
	static CipherSuites TLS_RSA_WITH_AES_256_CBC_SHA = new CipherSuites("TLS_RSA_WITH_AES_256_CBC_SHA", 53, 1, 2, "AES", 256, 1, 12);
	static CipherSuites TLS_DH_ANON_WITH_AES_256_CBC_SHA = new CipherSuites("TLS_DH_ANON_WITH_AES_256_CBC_SHA", 58, 9, 2, "AES", 256, 1, 12);
	static CipherSuites TLS_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuites("TLS_RSA_WITH_AES_128_CBC_SHA256", 60, 1, 3, "AES", 128, 1, 12, 771, true);
	static CipherSuites TLS_DH_ANON_WITH_AES_128_CBC_SHA256 = new CipherSuites("TLS_DH_ANON_WITH_AES_128_CBC_SHA256", 108, 9, 3, "AES", 128, 1, 12, 771, true);
	static CipherSuites TLS_RSA_WITH_AES_128_CBC_SHA = new CipherSuites("TLS_RSA_WITH_AES_128_CBC_SHA", 47, 1, 2, "AES", 128, 1, 12);
	static CipherSuites TLS_DH_ANON_WITH_AES_128_CBC_SHA = new CipherSuites("TLS_DH_ANON_WITH_AES_128_CBC_SHA", 52, 9, 2, "AES", 128, 1, 12);
	static CipherSuites TLS_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuites("TLS_RSA_WITH_3DES_EDE_CBC_SHA", 10, 1, 2, "3DES", 192, 1, 12);
	static CipherSuites TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuites("TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA", 27, 9, 2, "3DES", 192, 1, 12);
	static CipherSuites TLS_RSA_WITH_DES_CBC_SHA = new CipherSuites("TLS_RSA_WITH_DES_CBC_SHA", 9, 1, 2, "DES", 64, 1, 12);
	static CipherSuites TLS_DH_ANON_WITH_DES_CBC_SHA = new CipherSuites("TLS_DH_ANON_WITH_DES_CBC_SHA", 26, 9, 2, "DES", 64, 1, 12);
	static CipherSuites TLS_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuites("TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", 8, 2, 2, "DES", 40, 1, 12);
	/**
	 * The stored name spells anon in lower case, unlike the constant's identifier. findByName
	 * therefore needs that exact spelling, while getIdByName accepts either.
	 */
	static CipherSuites TLS_DH_ANON_EXPORT_WITH_DES40_CBC_SHA = new CipherSuites("TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 25, 10, 2, "DES", 40, 1, 12);
	/**
	 * MAC code 1 is the only code that selects the 48-byte MD5 pads.
	 */
	static CipherSuites TLS_RSA_WITH_RC4_128_MD5 = new CipherSuites("TLS_RSA_WITH_RC4_128_MD5", 4, 1, 1, "RC4", 128, 1, 12);
	static CipherSuites TLS_RSA_WITH_RC4_128_SHA = new CipherSuites("TLS_RSA_WITH_RC4_128_SHA", 5, 1, 2, "RC4", 128, 1, 12);
	static CipherSuites TLS_DH_ANON_WITH_RC4_128_MD5 = new CipherSuites("TLS_DH_anon_WITH_RC4_128_MD5", 24, 9, 1, "RC4", 128, 1, 12);
	static CipherSuites TLS_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_RSA_WITH_AES_128_GCM_SHA256", 156, 1, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_RSA_WITH_AES_256_GCM_SHA384", 157, 1, 4, "AES-GCM", 256, 2, 12, 771, true);
	static CipherSuites TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 158, 7, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 159, 7, 4, "AES-GCM", 256, 2, 12, 771, true);
	static CipherSuites TLS_DH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_DH_RSA_WITH_AES_128_GCM_SHA256", 160, 4, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_DH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_DH_RSA_WITH_AES_256_GCM_SHA384", 161, 4, 4, "AES-GCM", 256, 2, 12, 771, true);
	static CipherSuites TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 162, 5, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 163, 5, 4, "AES-GCM", 256, 2, 12, 771, true);
	static CipherSuites TLS_DH_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_DH_DSS_WITH_AES_128_GCM_SHA256", 164, 3, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_DH_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_DH_DSS_WITH_AES_256_GCM_SHA384", 165, 3, 4, "AES-GCM", 256, 2, 12, 771, true);
	static CipherSuites TLS_DH_ANON_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 166, 9, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_DH_ANON_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 167, 9, 4, "AES-GCM", 256, 2, 12, 771, true);
	/**
	 * The suites registered with 769, from here through the anonymous ECDH ones, use codes 11 to
	 * 15 and pass getSuiteIds for any maxVersion from 769 up.
	 */
	static CipherSuites TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuites("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 49155, 13, 2, "3DES", 192, 1, 12, 769, true);
	static CipherSuites TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuites("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 49156, 13, 2, "AES", 128, 1, 12, 769, true);
	static CipherSuites TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuites("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 49157, 13, 2, "AES", 256, 1, 12, 769, true);
	static CipherSuites TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuites("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 49160, 11, 2, "3DES", 192, 1, 12, 769, true);
	static CipherSuites TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuites("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 49161, 11, 2, "AES", 128, 1, 12, 769, true);
	static CipherSuites TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuites("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 49162, 11, 2, "AES", 256, 1, 12, 769, true);
	static CipherSuites TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuites("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 49165, 14, 2, "3DES", 192, 1, 12, 769, true);
	static CipherSuites TLS_ECDH_RSA_WITH_AES_128_CBC_SHA = new CipherSuites("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 49166, 14, 2, "AES", 128, 1, 12, 769, true);
	static CipherSuites TLS_ECDH_RSA_WITH_AES_256_CBC_SHA = new CipherSuites("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 49167, 14, 2, "AES", 256, 1, 12, 769, true);
	static CipherSuites TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuites("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 49170, 12, 2, "3DES", 192, 1, 12, 769, true);
	static CipherSuites TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuites("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 49171, 12, 2, "AES", 128, 1, 12, 769, true);
	static CipherSuites TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuites("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 49172, 12, 2, "AES", 256, 1, 12, 769, true);
	static CipherSuites TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuites("TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA", 49175, 15, 2, "3DES", 192, 1, 12, 769, true);
	static CipherSuites TLS_ECDH_ANON_WITH_AES_128_CBC_SHA = new CipherSuites("TLS_ECDH_ANON_WITH_AES_128_CBC_SHA", 49176, 15, 2, "AES", 128, 1, 12, 769, true);
	static CipherSuites TLS_ECDH_ANON_WITH_AES_256_CBC_SHA = new CipherSuites("TLS_ECDH_ANON_WITH_AES_256_CBC_SHA", 49177, 15, 2, "AES", 256, 1, 12, 769, true);
	/**
	 * SHA-256 and SHA-384 CBC variants of the same key-exchange codes, registered with 771. The id
	 * 49187 falls in isEcdheSuite's second range.
	 */
	static CipherSuites TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuites("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 49187, 11, 3, "AES", 128, 1, 12, 771, true);
	static CipherSuites TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuites("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 49188, 11, 4, "AES", 256, 2, 12, 771, true);
	static CipherSuites TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuites("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 49189, 13, 3, "AES", 128, 1, 12, 771, true);
	static CipherSuites TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuites("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 49190, 13, 4, "AES", 256, 2, 12, 771, true);
	static CipherSuites TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuites("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 49191, 12, 3, "AES", 128, 1, 12, 771, true);
	static CipherSuites TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuites("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 49192, 12, 4, "AES", 256, 2, 12, 771, true);
	static CipherSuites TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuites("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 49193, 14, 3, "AES", 128, 1, 12, 771, true);
	static CipherSuites TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuites("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 49194, 14, 4, "AES", 256, 2, 12, 771, true);
	static CipherSuites TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 49195, 11, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 49196, 11, 4, "AES-GCM", 256, 2, 12, 771, true);
	static CipherSuites TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 49197, 13, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 49198, 13, 4, "AES-GCM", 256, 2, 12, 771, true);
	static CipherSuites TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 49199, 12, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 49200, 12, 4, "AES-GCM", 256, 2, 12, 771, true);
	static CipherSuites TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuites("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 49201, 14, 3, "AES-GCM", 128, 1, 12, 771, true);
	static CipherSuites TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuites("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", 49202, 14, 4, "AES-GCM", 256, 2, 12, 771, true);

	/**
	 * Returns a display name for any id, including ids with no registered suite: the table entry
	 * when one is present and non-empty, otherwise a placeholder. For example, 4865 gives
	 * TLS_AES_128_GCM_SHA256 (0x1301) and 999 gives Unknown (999).
	 */
	static String getSuiteName(int id) {
		String name = (String) ThreadUtil.get(suiteNames, Integer.valueOf(id));
		if (ByteUtils.isNullOrEmpty(name))
			name = "Unknown (" + id + ")";
		return name;
	}

	/**
	 * Builds the id-to-name table read by getSuiteName; each value repeats its id in hex so the
	 * text can be shown directly. It is called once, from the suiteNames initializer.
	 */
	static Hashtable buildNameTable() {
		Hashtable<Integer, String> result = new Hashtable<Integer, String>();
		ThreadUtil.put(result, Integer.valueOf(1), "TLS_RSA_WITH_NULL_MD5 (0x0001)");
		ThreadUtil.put(result, Integer.valueOf(2), "TLS_RSA_WITH_NULL_SHA (0x0002)");
		ThreadUtil.put(result, Integer.valueOf(3), "TLS_RSA_EXPORT_WITH_RC4_40_MD5 (0x0003)");
		ThreadUtil.put(result, Integer.valueOf(4), "TLS_RSA_WITH_RC4_128_MD5 (0x0004)");
		ThreadUtil.put(result, Integer.valueOf(5), "TLS_RSA_WITH_RC4_128_SHA (0x0005)");
		ThreadUtil.put(result, Integer.valueOf(6), "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5 (0x0006)");
		ThreadUtil.put(result, Integer.valueOf(7), "TLS_RSA_WITH_IDEA_CBC_SHA (0x0007)");
		ThreadUtil.put(result, Integer.valueOf(8), "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0008)");
		ThreadUtil.put(result, Integer.valueOf(9), "TLS_RSA_WITH_DES_CBC_SHA (0x0009)");
		ThreadUtil.put(result, Integer.valueOf(10), "TLS_RSA_WITH_3DES_EDE_CBC_SHA (0x000a)");
		ThreadUtil.put(result, Integer.valueOf(11), "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA (0x000b)");
		ThreadUtil.put(result, Integer.valueOf(12), "TLS_DH_DSS_WITH_DES_CBC_SHA (0x000c)");
		ThreadUtil.put(result, Integer.valueOf(13), "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA (0x000d)");
		ThreadUtil.put(result, Integer.valueOf(14), "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA (0x000e)");
		ThreadUtil.put(result, Integer.valueOf(15), "TLS_DH_RSA_WITH_DES_CBC_SHA (0x000f)");
		ThreadUtil.put(result, Integer.valueOf(16), "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA (0x0010)");
		ThreadUtil.put(result, Integer.valueOf(17), "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA (0x0011)");
		ThreadUtil.put(result, Integer.valueOf(18), "TLS_DHE_DSS_WITH_DES_CBC_SHA (0x0012)");
		ThreadUtil.put(result, Integer.valueOf(19), "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA (0x0013)");
		ThreadUtil.put(result, Integer.valueOf(20), "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0014)");
		ThreadUtil.put(result, Integer.valueOf(21), "TLS_DHE_RSA_WITH_DES_CBC_SHA (0x0015)");
		ThreadUtil.put(result, Integer.valueOf(22), "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA (0x0016)");
		ThreadUtil.put(result, Integer.valueOf(23), "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 (0x0017)");
		ThreadUtil.put(result, Integer.valueOf(24), "TLS_DH_anon_WITH_RC4_128_MD5 (0x0018)");
		ThreadUtil.put(result, Integer.valueOf(25), "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA (0x0019)");
		ThreadUtil.put(result, Integer.valueOf(26), "TLS_DH_anon_WITH_DES_CBC_SHA (0x001a)");
		ThreadUtil.put(result, Integer.valueOf(27), "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA (0x001b)");
		ThreadUtil.put(result, Integer.valueOf(28), "SSL_FORTEZZA_KEA_WITH_NULL_SHA (0x001c)");
		ThreadUtil.put(result, Integer.valueOf(29), "SSL_FORTEZZA_KEA_WITH_FORTEZZA_CBC_SHA (0x001d)");
		ThreadUtil.put(result, Integer.valueOf(30), "TLS_KRB5_WITH_DES_CBC_SHA (0x001e)");
		ThreadUtil.put(result, Integer.valueOf(31), "TLS_KRB5_WITH_3DES_EDE_CBC_SHA (0x001f)");
		ThreadUtil.put(result, Integer.valueOf(32), "TLS_KRB5_WITH_RC4_128_SHA (0x0020)");
		ThreadUtil.put(result, Integer.valueOf(33), "TLS_KRB5_WITH_IDEA_CBC_SHA (0x0021)");
		ThreadUtil.put(result, Integer.valueOf(34), "TLS_KRB5_WITH_DES_CBC_MD5 (0x0022)");
		ThreadUtil.put(result, Integer.valueOf(35), "TLS_KRB5_WITH_3DES_EDE_CBC_MD5 (0x0023)");
		ThreadUtil.put(result, Integer.valueOf(36), "TLS_KRB5_WITH_RC4_128_MD5 (0x0024)");
		ThreadUtil.put(result, Integer.valueOf(37), "TLS_KRB5_WITH_IDEA_CBC_MD5 (0x0025)");
		ThreadUtil.put(result, Integer.valueOf(38), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA (0x0026)");
		ThreadUtil.put(result, Integer.valueOf(39), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA (0x0027)");
		ThreadUtil.put(result, Integer.valueOf(40), "TLS_KRB5_EXPORT_WITH_RC4_40_SHA (0x0028)");
		ThreadUtil.put(result, Integer.valueOf(41), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5 (0x0029)");
		ThreadUtil.put(result, Integer.valueOf(42), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5 (0x002a)");
		ThreadUtil.put(result, Integer.valueOf(43), "TLS_KRB5_EXPORT_WITH_RC4_40_MD5 (0x002b)");
		ThreadUtil.put(result, Integer.valueOf(44), "TLS_PSK_WITH_NULL_SHA (0x002c)");
		ThreadUtil.put(result, Integer.valueOf(45), "TLS_DHE_PSK_WITH_NULL_SHA (0x002d)");
		ThreadUtil.put(result, Integer.valueOf(46), "TLS_RSA_PSK_WITH_NULL_SHA (0x002e)");
		ThreadUtil.put(result, Integer.valueOf(47), "TLS_RSA_WITH_AES_128_CBC_SHA (0x002f)");
		ThreadUtil.put(result, Integer.valueOf(48), "TLS_DH_DSS_WITH_AES_128_CBC_SHA (0x0030)");
		ThreadUtil.put(result, Integer.valueOf(49), "TLS_DH_RSA_WITH_AES_128_CBC_SHA (0x0031)");
		ThreadUtil.put(result, Integer.valueOf(50), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA (0x0032)");
		ThreadUtil.put(result, Integer.valueOf(51), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA (0x0033)");
		ThreadUtil.put(result, Integer.valueOf(52), "TLS_DH_anon_WITH_AES_128_CBC_SHA (0x0034)");
		ThreadUtil.put(result, Integer.valueOf(53), "TLS_RSA_WITH_AES_256_CBC_SHA (0x0035)");
		ThreadUtil.put(result, Integer.valueOf(54), "TLS_DH_DSS_WITH_AES_256_CBC_SHA (0x0036)");
		ThreadUtil.put(result, Integer.valueOf(55), "TLS_DH_RSA_WITH_AES_256_CBC_SHA (0x0037)");
		ThreadUtil.put(result, Integer.valueOf(56), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA (0x0038)");
		ThreadUtil.put(result, Integer.valueOf(57), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA (0x0039)");
		ThreadUtil.put(result, Integer.valueOf(58), "TLS_DH_anon_WITH_AES_256_CBC_SHA (0x003a)");
		ThreadUtil.put(result, Integer.valueOf(59), "TLS_RSA_WITH_NULL_SHA256 (0x003b)");
		ThreadUtil.put(result, Integer.valueOf(60), "TLS_RSA_WITH_AES_128_CBC_SHA256 (0x003c)");
		ThreadUtil.put(result, Integer.valueOf(61), "TLS_RSA_WITH_AES_256_CBC_SHA256 (0x003d)");
		ThreadUtil.put(result, Integer.valueOf(62), "TLS_DH_DSS_WITH_AES_128_CBC_SHA256 (0x003e)");
		ThreadUtil.put(result, Integer.valueOf(63), "TLS_DH_RSA_WITH_AES_128_CBC_SHA256 (0x003f)");
		ThreadUtil.put(result, Integer.valueOf(64), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 (0x0040)");
		ThreadUtil.put(result, Integer.valueOf(65), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0041)");
		ThreadUtil.put(result, Integer.valueOf(66), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0042)");
		ThreadUtil.put(result, Integer.valueOf(67), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0043)");
		ThreadUtil.put(result, Integer.valueOf(68), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0044)");
		ThreadUtil.put(result, Integer.valueOf(69), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0045)");
		ThreadUtil.put(result, Integer.valueOf(70), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA (0x0046)");
		// No entries exist for ids 71 to 95, so getSuiteName reports them with the Unknown
		// placeholder.
		ThreadUtil.put(result, Integer.valueOf(96), "TLS_RSA_EXPORT1024_WITH_RC4_56_MD5 (0x0060)");
		ThreadUtil.put(result, Integer.valueOf(97), "TLS_RSA_EXPORT1024_WITH_RC2_CBC_56_MD5 (0x0061)");
		ThreadUtil.put(result, Integer.valueOf(98), "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA (0x0062)");
		ThreadUtil.put(result, Integer.valueOf(99), "TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA (0x0063)");
		ThreadUtil.put(result, Integer.valueOf(100), "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA (0x0064)");
		ThreadUtil.put(result, Integer.valueOf(101), "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA (0x0065)");
		ThreadUtil.put(result, Integer.valueOf(102), "TLS_DHE_DSS_WITH_RC4_128_SHA (0x0066)");
		ThreadUtil.put(result, Integer.valueOf(103), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 (0x0067)");
		ThreadUtil.put(result, Integer.valueOf(104), "TLS_DH_DSS_WITH_AES_256_CBC_SHA256 (0x0068)");
		ThreadUtil.put(result, Integer.valueOf(105), "TLS_DH_RSA_WITH_AES_256_CBC_SHA256 (0x0069)");
		ThreadUtil.put(result, Integer.valueOf(106), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 (0x006a)");
		ThreadUtil.put(result, Integer.valueOf(107), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 (0x006b)");
		ThreadUtil.put(result, Integer.valueOf(108), "TLS_DH_anon_WITH_AES_128_CBC_SHA256 (0x006c)");
		ThreadUtil.put(result, Integer.valueOf(109), "TLS_DH_anon_WITH_AES_256_CBC_SHA256 (0x006d)");
		ThreadUtil.put(result, Integer.valueOf(128), "TLS_GOSTR341094_WITH_28147_CNT_IMIT (0x0080)");
		ThreadUtil.put(result, Integer.valueOf(129), "TLS_GOSTR341001_WITH_28147_CNT_IMIT (0x0081)");
		ThreadUtil.put(result, Integer.valueOf(130), "TLS_GOSTR341094_WITH_NULL_GOSTR3411 (0x0082)");
		ThreadUtil.put(result, Integer.valueOf(131), "TLS_GOSTR341001_WITH_NULL_GOSTR3411 (0x0083)");
		ThreadUtil.put(result, Integer.valueOf(132), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0084)");
		ThreadUtil.put(result, Integer.valueOf(133), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0085)");
		ThreadUtil.put(result, Integer.valueOf(134), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0086)");
		ThreadUtil.put(result, Integer.valueOf(135), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0087)");
		ThreadUtil.put(result, Integer.valueOf(136), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0088)");
		ThreadUtil.put(result, Integer.valueOf(137), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA (0x0089)");
		ThreadUtil.put(result, Integer.valueOf(138), "TLS_PSK_WITH_RC4_128_SHA (0x008a)");
		ThreadUtil.put(result, Integer.valueOf(139), "TLS_PSK_WITH_3DES_EDE_CBC_SHA (0x008b)");
		ThreadUtil.put(result, Integer.valueOf(140), "TLS_PSK_WITH_AES_128_CBC_SHA (0x008c)");
		ThreadUtil.put(result, Integer.valueOf(141), "TLS_PSK_WITH_AES_256_CBC_SHA (0x008d)");
		ThreadUtil.put(result, Integer.valueOf(142), "TLS_DHE_PSK_WITH_RC4_128_SHA (0x008e)");
		ThreadUtil.put(result, Integer.valueOf(143), "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA (0x008f)");
		ThreadUtil.put(result, Integer.valueOf(144), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA (0x0090)");
		ThreadUtil.put(result, Integer.valueOf(145), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA (0x0091)");
		ThreadUtil.put(result, Integer.valueOf(146), "TLS_RSA_PSK_WITH_RC4_128_SHA (0x0092)");
		ThreadUtil.put(result, Integer.valueOf(147), "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA (0x0093)");
		ThreadUtil.put(result, Integer.valueOf(148), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA (0x0094)");
		ThreadUtil.put(result, Integer.valueOf(149), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA (0x0095)");
		ThreadUtil.put(result, Integer.valueOf(150), "TLS_RSA_WITH_SEED_CBC_SHA (0x0096)");
		ThreadUtil.put(result, Integer.valueOf(151), "TLS_DH_DSS_WITH_SEED_CBC_SHA (0x0097)");
		ThreadUtil.put(result, Integer.valueOf(152), "TLS_DH_RSA_WITH_SEED_CBC_SHA (0x0098)");
		ThreadUtil.put(result, Integer.valueOf(153), "TLS_DHE_DSS_WITH_SEED_CBC_SHA (0x0099)");
		ThreadUtil.put(result, Integer.valueOf(154), "TLS_DHE_RSA_WITH_SEED_CBC_SHA (0x009a)");
		ThreadUtil.put(result, Integer.valueOf(155), "TLS_DH_anon_WITH_SEED_CBC_SHA (0x009b)");
		ThreadUtil.put(result, Integer.valueOf(156), "TLS_RSA_WITH_AES_128_GCM_SHA256 (0x009c)");
		ThreadUtil.put(result, Integer.valueOf(157), "TLS_RSA_WITH_AES_256_GCM_SHA384 (0x009d)");
		ThreadUtil.put(result, Integer.valueOf(158), "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 (0x009e)");
		ThreadUtil.put(result, Integer.valueOf(159), "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 (0x009f)");
		ThreadUtil.put(result, Integer.valueOf(160), "TLS_DH_RSA_WITH_AES_128_GCM_SHA256 (0x00a0)");
		ThreadUtil.put(result, Integer.valueOf(161), "TLS_DH_RSA_WITH_AES_256_GCM_SHA384 (0x00a1)");
		ThreadUtil.put(result, Integer.valueOf(162), "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 (0x00a2)");
		ThreadUtil.put(result, Integer.valueOf(163), "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 (0x00a3)");
		ThreadUtil.put(result, Integer.valueOf(164), "TLS_DH_DSS_WITH_AES_128_GCM_SHA256 (0x00a4)");
		ThreadUtil.put(result, Integer.valueOf(165), "TLS_DH_DSS_WITH_AES_256_GCM_SHA384 (0x00a5)");
		ThreadUtil.put(result, Integer.valueOf(166), "TLS_DH_anon_WITH_AES_128_GCM_SHA256 (0x00a6)");
		ThreadUtil.put(result, Integer.valueOf(167), "TLS_DH_anon_WITH_AES_256_GCM_SHA384 (0x00a7)");
		ThreadUtil.put(result, Integer.valueOf(168), "TLS_PSK_WITH_AES_128_GCM_SHA256 (0x00a8)");
		ThreadUtil.put(result, Integer.valueOf(169), "TLS_PSK_WITH_AES_256_GCM_SHA384 (0x00a9)");
		ThreadUtil.put(result, Integer.valueOf(170), "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256 (0x00aa)");
		ThreadUtil.put(result, Integer.valueOf(171), "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384 (0x00ab)");
		ThreadUtil.put(result, Integer.valueOf(172), "TLS_RSA_PSK_WITH_AES_128_GCM_SHA256 (0x00ac)");
		ThreadUtil.put(result, Integer.valueOf(173), "TLS_RSA_PSK_WITH_AES_256_GCM_SHA384 (0x00ad)");
		ThreadUtil.put(result, Integer.valueOf(174), "TLS_PSK_WITH_AES_128_CBC_SHA256 (0x00ae)");
		ThreadUtil.put(result, Integer.valueOf(175), "TLS_PSK_WITH_AES_256_CBC_SHA384 (0x00af)");
		ThreadUtil.put(result, Integer.valueOf(176), "TLS_PSK_WITH_NULL_SHA256 (0x00b0)");
		ThreadUtil.put(result, Integer.valueOf(177), "TLS_PSK_WITH_NULL_SHA384 (0x00b1)");
		ThreadUtil.put(result, Integer.valueOf(178), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA256 (0x00b2)");
		ThreadUtil.put(result, Integer.valueOf(179), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA384 (0x00b3)");
		ThreadUtil.put(result, Integer.valueOf(180), "TLS_DHE_PSK_WITH_NULL_SHA256 (0x00b4)");
		ThreadUtil.put(result, Integer.valueOf(181), "TLS_DHE_PSK_WITH_NULL_SHA384 (0x00b5)");
		ThreadUtil.put(result, Integer.valueOf(182), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA256 (0x00b6)");
		ThreadUtil.put(result, Integer.valueOf(183), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA384 (0x00b7)");
		ThreadUtil.put(result, Integer.valueOf(184), "TLS_RSA_PSK_WITH_NULL_SHA256 (0x00b8)");
		ThreadUtil.put(result, Integer.valueOf(185), "TLS_RSA_PSK_WITH_NULL_SHA384 (0x00b9)");
		ThreadUtil.put(result, Integer.valueOf(186), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00ba)");
		ThreadUtil.put(result, Integer.valueOf(187), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bb)");
		ThreadUtil.put(result, Integer.valueOf(188), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00bc)");
		ThreadUtil.put(result, Integer.valueOf(189), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bd)");
		ThreadUtil.put(result, Integer.valueOf(190), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00be)");
		ThreadUtil.put(result, Integer.valueOf(191), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256 (0x00bf)");
		ThreadUtil.put(result, Integer.valueOf(192), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c0)");
		ThreadUtil.put(result, Integer.valueOf(193), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c1)");
		ThreadUtil.put(result, Integer.valueOf(194), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c2)");
		ThreadUtil.put(result, Integer.valueOf(195), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c3)");
		ThreadUtil.put(result, Integer.valueOf(196), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c4)");
		ThreadUtil.put(result, Integer.valueOf(197), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256 (0x00c5)");
		// Entries from 49153 (0xc001) upward begin here. The stretches 0xc001 to 0xc019 and 0xc023
		// to 0xc032 are the ranges isEcdheSuite accepts.
		ThreadUtil.put(result, Integer.valueOf(49153), "TLS_ECDH_ECDSA_WITH_NULL_SHA (0xc001)");
		ThreadUtil.put(result, Integer.valueOf(49154), "TLS_ECDH_ECDSA_WITH_RC4_128_SHA (0xc002)");
		ThreadUtil.put(result, Integer.valueOf(49155), "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc003)");
		ThreadUtil.put(result, Integer.valueOf(49156), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA (0xc004)");
		ThreadUtil.put(result, Integer.valueOf(49157), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA (0xc005)");
		ThreadUtil.put(result, Integer.valueOf(49158), "TLS_ECDHE_ECDSA_WITH_NULL_SHA (0xc006)");
		ThreadUtil.put(result, Integer.valueOf(49159), "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA (0xc007)");
		ThreadUtil.put(result, Integer.valueOf(49160), "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc008)");
		ThreadUtil.put(result, Integer.valueOf(49161), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA (0xc009)");
		ThreadUtil.put(result, Integer.valueOf(49162), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA (0xc00a)");
		ThreadUtil.put(result, Integer.valueOf(49163), "TLS_ECDH_RSA_WITH_NULL_SHA (0xc00b)");
		ThreadUtil.put(result, Integer.valueOf(49164), "TLS_ECDH_RSA_WITH_RC4_128_SHA (0xc00c)");
		ThreadUtil.put(result, Integer.valueOf(49165), "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA (0xc00d)");
		ThreadUtil.put(result, Integer.valueOf(49166), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA (0xc00e)");
		ThreadUtil.put(result, Integer.valueOf(49167), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA (0xc00f)");
		ThreadUtil.put(result, Integer.valueOf(49168), "TLS_ECDHE_RSA_WITH_NULL_SHA (0xc010)");
		ThreadUtil.put(result, Integer.valueOf(49169), "TLS_ECDHE_RSA_WITH_RC4_128_SHA (0xc011)");
		ThreadUtil.put(result, Integer.valueOf(49170), "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA (0xc012)");
		ThreadUtil.put(result, Integer.valueOf(49171), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA (0xc013)");
		ThreadUtil.put(result, Integer.valueOf(49172), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (0xc014)");
		ThreadUtil.put(result, Integer.valueOf(49173), "TLS_ECDH_anon_WITH_NULL_SHA (0xc015)");
		ThreadUtil.put(result, Integer.valueOf(49174), "TLS_ECDH_anon_WITH_RC4_128_SHA (0xc016)");
		ThreadUtil.put(result, Integer.valueOf(49175), "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA (0xc017)");
		ThreadUtil.put(result, Integer.valueOf(49176), "TLS_ECDH_anon_WITH_AES_128_CBC_SHA (0xc018)");
		ThreadUtil.put(result, Integer.valueOf(49177), "TLS_ECDH_anon_WITH_AES_256_CBC_SHA (0xc019)");
		ThreadUtil.put(result, Integer.valueOf(49178), "TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA (0xc01a)");
		ThreadUtil.put(result, Integer.valueOf(49179), "TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA (0xc01b)");
		ThreadUtil.put(result, Integer.valueOf(49180), "TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA (0xc01c)");
		ThreadUtil.put(result, Integer.valueOf(49181), "TLS_SRP_SHA_WITH_AES_128_CBC_SHA (0xc01d)");
		ThreadUtil.put(result, Integer.valueOf(49182), "TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA (0xc01e)");
		ThreadUtil.put(result, Integer.valueOf(49183), "TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA (0xc01f)");
		ThreadUtil.put(result, Integer.valueOf(49184), "TLS_SRP_SHA_WITH_AES_256_CBC_SHA (0xc020)");
		ThreadUtil.put(result, Integer.valueOf(49185), "TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA (0xc021)");
		ThreadUtil.put(result, Integer.valueOf(49186), "TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA (0xc022)");
		ThreadUtil.put(result, Integer.valueOf(49187), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 (0xc023)");
		ThreadUtil.put(result, Integer.valueOf(49188), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 (0xc024)");
		ThreadUtil.put(result, Integer.valueOf(49189), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 (0xc025)");
		ThreadUtil.put(result, Integer.valueOf(49190), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 (0xc026)");
		ThreadUtil.put(result, Integer.valueOf(49191), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 (0xc027)");
		ThreadUtil.put(result, Integer.valueOf(49192), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 (0xc028)");
		ThreadUtil.put(result, Integer.valueOf(49193), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 (0xc029)");
		ThreadUtil.put(result, Integer.valueOf(49194), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 (0xc02a)");
		ThreadUtil.put(result, Integer.valueOf(49195), "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02b)");
		ThreadUtil.put(result, Integer.valueOf(49196), "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02c)");
		ThreadUtil.put(result, Integer.valueOf(49197), "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02d)");
		ThreadUtil.put(result, Integer.valueOf(49198), "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02e)");
		ThreadUtil.put(result, Integer.valueOf(49199), "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (0xc02f)");
		ThreadUtil.put(result, Integer.valueOf(49200), "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 (0xc030)");
		ThreadUtil.put(result, Integer.valueOf(49201), "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 (0xc031)");
		ThreadUtil.put(result, Integer.valueOf(49202), "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 (0xc032)");
		ThreadUtil.put(result, Integer.valueOf(49203), "TLS_ECDHE_PSK_WITH_RC4_128_SHA (0xc033)");
		ThreadUtil.put(result, Integer.valueOf(49204), "TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA (0xc034)");
		ThreadUtil.put(result, Integer.valueOf(49205), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA (0xc035)");
		ThreadUtil.put(result, Integer.valueOf(49206), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA (0xc036)");
		ThreadUtil.put(result, Integer.valueOf(49207), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256 (0xc037)");
		ThreadUtil.put(result, Integer.valueOf(49208), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384 (0xc038)");
		ThreadUtil.put(result, Integer.valueOf(49209), "TLS_ECDHE_PSK_WITH_NULL_SHA (0xc039)");
		ThreadUtil.put(result, Integer.valueOf(49210), "TLS_ECDHE_PSK_WITH_NULL_SHA256 (0xc03a)");
		ThreadUtil.put(result, Integer.valueOf(49211), "TLS_ECDHE_PSK_WITH_NULL_SHA384 (0xc03b)");
		ThreadUtil.put(result, Integer.valueOf(49212), "TLS_RSA_WITH_ARIA_128_CBC_SHA256 (0xc03c)");
		ThreadUtil.put(result, Integer.valueOf(49213), "TLS_RSA_WITH_ARIA_256_CBC_SHA384 (0xc03d)");
		ThreadUtil.put(result, Integer.valueOf(49214), "TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256 (0xc03e)");
		ThreadUtil.put(result, Integer.valueOf(49215), "TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384 (0xc03f)");
		ThreadUtil.put(result, Integer.valueOf(49216), "TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc040)");
		ThreadUtil.put(result, Integer.valueOf(49217), "TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc041)");
		ThreadUtil.put(result, Integer.valueOf(49218), "TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256 (0xc042)");
		ThreadUtil.put(result, Integer.valueOf(49219), "TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384 (0xc043)");
		ThreadUtil.put(result, Integer.valueOf(49220), "TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc044)");
		ThreadUtil.put(result, Integer.valueOf(49221), "TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc045)");
		ThreadUtil.put(result, Integer.valueOf(49222), "TLS_DH_anon_WITH_ARIA_128_CBC_SHA256 (0xc046)");
		ThreadUtil.put(result, Integer.valueOf(49223), "TLS_DH_anon_WITH_ARIA_256_CBC_SHA384 (0xc047)");
		ThreadUtil.put(result, Integer.valueOf(49224), "TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc048)");
		ThreadUtil.put(result, Integer.valueOf(49225), "TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc049)");
		ThreadUtil.put(result, Integer.valueOf(49226), "TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc04a)");
		ThreadUtil.put(result, Integer.valueOf(49227), "TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc04b)");
		ThreadUtil.put(result, Integer.valueOf(49228), "TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04c)");
		ThreadUtil.put(result, Integer.valueOf(49229), "TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04d)");
		ThreadUtil.put(result, Integer.valueOf(49230), "TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04e)");
		ThreadUtil.put(result, Integer.valueOf(49231), "TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04f)");
		ThreadUtil.put(result, Integer.valueOf(49232), "TLS_RSA_WITH_ARIA_128_GCM_SHA256 (0xc050)");
		ThreadUtil.put(result, Integer.valueOf(49233), "TLS_RSA_WITH_ARIA_256_GCM_SHA384 (0xc051)");
		ThreadUtil.put(result, Integer.valueOf(49234), "TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc052)");
		ThreadUtil.put(result, Integer.valueOf(49235), "TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc053)");
		ThreadUtil.put(result, Integer.valueOf(49236), "TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc054)");
		ThreadUtil.put(result, Integer.valueOf(49237), "TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc055)");
		ThreadUtil.put(result, Integer.valueOf(49238), "TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256 (0xc056)");
		ThreadUtil.put(result, Integer.valueOf(49239), "TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384 (0xc057)");
		ThreadUtil.put(result, Integer.valueOf(49240), "TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256 (0xc058)");
		ThreadUtil.put(result, Integer.valueOf(49241), "TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384 (0xc059)");
		ThreadUtil.put(result, Integer.valueOf(49242), "TLS_DH_anon_WITH_ARIA_128_GCM_SHA256 (0xc05a)");
		ThreadUtil.put(result, Integer.valueOf(49243), "TLS_DH_anon_WITH_ARIA_256_GCM_SHA384 (0xc05b)");
		ThreadUtil.put(result, Integer.valueOf(49244), "TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05c)");
		ThreadUtil.put(result, Integer.valueOf(49245), "TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05d)");
		ThreadUtil.put(result, Integer.valueOf(49246), "TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05e)");
		ThreadUtil.put(result, Integer.valueOf(49247), "TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05f)");
		ThreadUtil.put(result, Integer.valueOf(49248), "TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc060)");
		ThreadUtil.put(result, Integer.valueOf(49249), "TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc061)");
		ThreadUtil.put(result, Integer.valueOf(49250), "TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc062)");
		ThreadUtil.put(result, Integer.valueOf(49251), "TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc063)");
		ThreadUtil.put(result, Integer.valueOf(49252), "TLS_PSK_WITH_ARIA_128_CBC_SHA256 (0xc064)");
		ThreadUtil.put(result, Integer.valueOf(49253), "TLS_PSK_WITH_ARIA_256_CBC_SHA384 (0xc065)");
		ThreadUtil.put(result, Integer.valueOf(49254), "TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc066)");
		ThreadUtil.put(result, Integer.valueOf(49255), "TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc067)");
		ThreadUtil.put(result, Integer.valueOf(49256), "TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256 (0xc068)");
		ThreadUtil.put(result, Integer.valueOf(49257), "TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384 (0xc069)");
		ThreadUtil.put(result, Integer.valueOf(49258), "TLS_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06a)");
		ThreadUtil.put(result, Integer.valueOf(49259), "TLS_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06b)");
		ThreadUtil.put(result, Integer.valueOf(49260), "TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06c)");
		ThreadUtil.put(result, Integer.valueOf(49261), "TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06d)");
		ThreadUtil.put(result, Integer.valueOf(49262), "TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06e)");
		ThreadUtil.put(result, Integer.valueOf(49263), "TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06f)");
		ThreadUtil.put(result, Integer.valueOf(49264), "TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc070)");
		ThreadUtil.put(result, Integer.valueOf(49265), "TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc071)");
		ThreadUtil.put(result, Integer.valueOf(49266), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc072)");
		ThreadUtil.put(result, Integer.valueOf(49267), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc073)");
		ThreadUtil.put(result, Integer.valueOf(49268), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc074)");
		ThreadUtil.put(result, Integer.valueOf(49269), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc075)");
		ThreadUtil.put(result, Integer.valueOf(49270), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc076)");
		ThreadUtil.put(result, Integer.valueOf(49271), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc077)");
		ThreadUtil.put(result, Integer.valueOf(49272), "TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc078)");
		ThreadUtil.put(result, Integer.valueOf(49273), "TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc079)");
		ThreadUtil.put(result, Integer.valueOf(49274), "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07a)");
		ThreadUtil.put(result, Integer.valueOf(49275), "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07b)");
		ThreadUtil.put(result, Integer.valueOf(49276), "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07c)");
		ThreadUtil.put(result, Integer.valueOf(49277), "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07d)");
		ThreadUtil.put(result, Integer.valueOf(49278), "TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07e)");
		ThreadUtil.put(result, Integer.valueOf(49279), "TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07f)");
		ThreadUtil.put(result, Integer.valueOf(49280), "TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc080)");
		ThreadUtil.put(result, Integer.valueOf(49281), "TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc081)");
		ThreadUtil.put(result, Integer.valueOf(49282), "TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc082)");
		ThreadUtil.put(result, Integer.valueOf(49283), "TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc083)");
		ThreadUtil.put(result, Integer.valueOf(49284), "TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256 (0xc084)");
		ThreadUtil.put(result, Integer.valueOf(49285), "TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384 (0xc085)");
		ThreadUtil.put(result, Integer.valueOf(49286), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc086)");
		ThreadUtil.put(result, Integer.valueOf(49287), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc087)");
		ThreadUtil.put(result, Integer.valueOf(49288), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc088)");
		ThreadUtil.put(result, Integer.valueOf(49289), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc089)");
		ThreadUtil.put(result, Integer.valueOf(49290), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08a)");
		ThreadUtil.put(result, Integer.valueOf(49291), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08b)");
		ThreadUtil.put(result, Integer.valueOf(49292), "TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08c)");
		ThreadUtil.put(result, Integer.valueOf(49293), "TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08d)");
		ThreadUtil.put(result, Integer.valueOf(49294), "TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc08e)");
		ThreadUtil.put(result, Integer.valueOf(49295), "TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc08f)");
		ThreadUtil.put(result, Integer.valueOf(49296), "TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc090)");
		ThreadUtil.put(result, Integer.valueOf(49297), "TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc091)");
		ThreadUtil.put(result, Integer.valueOf(49298), "TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc092)");
		ThreadUtil.put(result, Integer.valueOf(49299), "TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc093)");
		ThreadUtil.put(result, Integer.valueOf(49300), "TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc094)");
		ThreadUtil.put(result, Integer.valueOf(49301), "TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc095)");
		ThreadUtil.put(result, Integer.valueOf(49302), "TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc096)");
		ThreadUtil.put(result, Integer.valueOf(49303), "TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc097)");
		ThreadUtil.put(result, Integer.valueOf(49304), "TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc098)");
		ThreadUtil.put(result, Integer.valueOf(49305), "TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc099)");
		ThreadUtil.put(result, Integer.valueOf(49306), "TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc09a)");
		ThreadUtil.put(result, Integer.valueOf(49307), "TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc09b)");
		ThreadUtil.put(result, Integer.valueOf(49308), "TLS_RSA_WITH_AES_128_CCM (0xc09c)");
		ThreadUtil.put(result, Integer.valueOf(49309), "TLS_RSA_WITH_AES_256_CCM (0xc09d)");
		ThreadUtil.put(result, Integer.valueOf(49310), "TLS_DHE_RSA_WITH_AES_128_CCM (0xc09e)");
		ThreadUtil.put(result, Integer.valueOf(49311), "TLS_DHE_RSA_WITH_AES_256_CCM (0xc09f)");
		ThreadUtil.put(result, Integer.valueOf(49312), "TLS_RSA_WITH_AES_128_CCM_8 (0xc0a0)");
		ThreadUtil.put(result, Integer.valueOf(49313), "TLS_RSA_WITH_AES_256_CCM_8 (0xc0a1)");
		ThreadUtil.put(result, Integer.valueOf(49314), "TLS_DHE_RSA_WITH_AES_128_CCM_8 (0xc0a2)");
		ThreadUtil.put(result, Integer.valueOf(49315), "TLS_DHE_RSA_WITH_AES_256_CCM_8 (0xc0a3)");
		ThreadUtil.put(result, Integer.valueOf(49316), "TLS_PSK_WITH_AES_128_CCM (0xc0a4)");
		ThreadUtil.put(result, Integer.valueOf(49317), "TLS_PSK_WITH_AES_256_CCM (0xc0a5)");
		ThreadUtil.put(result, Integer.valueOf(49318), "TLS_DHE_PSK_WITH_AES_128_CCM (0xc0a6)");
		ThreadUtil.put(result, Integer.valueOf(49319), "TLS_DHE_PSK_WITH_AES_256_CCM (0xc0a7)");
		ThreadUtil.put(result, Integer.valueOf(49320), "TLS_PSK_WITH_AES_128_CCM_8 (0xc0a8)");
		ThreadUtil.put(result, Integer.valueOf(49321), "TLS_PSK_WITH_AES_256_CCM_8 (0xc0a9)");
		ThreadUtil.put(result, Integer.valueOf(49322), "TLS_PSK_DHE_WITH_AES_128_CCM_8 (0xc0aa)");
		ThreadUtil.put(result, Integer.valueOf(49323), "TLS_PSK_DHE_WITH_AES_256_CCM_8 (0xc0ab)");
		ThreadUtil.put(result, Integer.valueOf(49324), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM (0xc0ac)");
		ThreadUtil.put(result, Integer.valueOf(49325), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM (0xc0ad)");
		ThreadUtil.put(result, Integer.valueOf(49326), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8 (0xc0ae)");
		ThreadUtil.put(result, Integer.valueOf(49327), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8 (0xc0af)");
		ThreadUtil.put(result, Integer.valueOf(52243), "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc13)");
		ThreadUtil.put(result, Integer.valueOf(52244), "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc14)");
		ThreadUtil.put(result, Integer.valueOf(52245), "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc15)");
		ThreadUtil.put(result, Integer.valueOf(65278), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xfefe)");
		ThreadUtil.put(result, Integer.valueOf(65279), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xfeff)");
		ThreadUtil.put(result, Integer.valueOf(65504), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xffe0)");
		ThreadUtil.put(result, Integer.valueOf(65505), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xffe1)");
		// These keys exceed 0xFFFF. A suite built with such an id would register in suitesById but
		// not in allSuites, because 65664 & 0xff0000 is 0x10000, not 0.
		ThreadUtil.put(result, Integer.valueOf(65664), "SSL2_RC4_128_WITH_MD5 (0x010080)");
		ThreadUtil.put(result, Integer.valueOf(131200), "SSL2_RC4_128_EXPORT40_WITH_MD5 (0x020080)");
		ThreadUtil.put(result, Integer.valueOf(196736), "SSL2_RC2_128_CBC_WITH_MD5 (0x030080)");
		ThreadUtil.put(result, Integer.valueOf(262272), "SSL2_RC2_128_CBC_EXPORT40_WITH_MD5 (0x040080)");
		ThreadUtil.put(result, Integer.valueOf(327808), "SSL2_IDEA_128_CBC_WITH_MD5 (0x050080)");
		ThreadUtil.put(result, Integer.valueOf(393280), "SSL2_DES_64_CBC_WITH_MD5 (0x060040)");
		ThreadUtil.put(result, Integer.valueOf(458944), "SSL2_DES_192_EDE3_CBC_WITH_MD5 (0x0700c0)");
		// Ids 4865 to 4867 belong to the three code-0 constants, the only ids for which
		// getRecordIvLength returns 12.
		ThreadUtil.put(result, Integer.valueOf(4865), "TLS_AES_128_GCM_SHA256 (0x1301)");
		ThreadUtil.put(result, Integer.valueOf(4866), "TLS_AES_256_GCM_SHA384 (0x1302)");
		ThreadUtil.put(result, Integer.valueOf(4867), "TLS_CHACHA20_POLY1305_SHA256 (0x1303)");
		ThreadUtil.put(result, Integer.valueOf(4868), "TLS_AES_256_GCM_SHA384 (0x1304)");
		ThreadUtil.put(result, Integer.valueOf(4869), "TLS_AES_128_GCM_SHA256 (0x1305)");
		return result;
	}

	/**
	 * Eight-argument form used by most CBC constants. It registers the suite and, through the next
	 * constructor, sets protocol version 768.
	 */
	public CipherSuites(String suiteName, int suiteId, int keyExchangeType, int macHash, String cipherAlgorithm, int keySizeBits, int cipherType, int verifyDataLength) {
		this(suiteName, suiteId, keyExchangeType, macHash, cipherAlgorithm, keySizeBits, cipherType, verifyDataLength, true);
	}
	/**
	 * Fixes the protocol version at 768. copy() uses this form with false, so its result stays out
	 * of both registries.
	 */
	public CipherSuites(String suiteName, int suiteId, int keyExchangeType, int macHash, String cipherAlgorithm, int keySizeBits, int cipherType, int verifyDataLength, boolean bool)
	{this(suiteName, suiteId, keyExchangeType, macHash, cipherAlgorithm, keySizeBits, cipherType, verifyDataLength, 768, bool);}

	/**
	 * Stores only the descriptive fields; the cipher and MAC objects stay null until initCipher.
	 */
	public CipherSuites(String suiteName, int suiteId, int keyExchangeType, int macHash, String cipherAlgorithm, int keySizeBits, int cipherType, int verifyDataLength, int protocolVersion, boolean register) {
		this.suiteName = suiteName;
		this.suiteId = suiteId;
		this.keyExchangeType = keyExchangeType;
		this.macHash = macHash;
		this.cipherType = cipherType;
		this.verifyDataLength = verifyDataLength;
		this.cipherAlgorithm = cipherAlgorithm;
		// Integer division, so a bit count that is not a multiple of 8 loses its remainder.
		keySizeBytes = keySizeBits / 8;
		this.protocolVersion = protocolVersion;
		// Registration at construction is what fills the static tables, so this runs during class
		// initialization for every constant, and suitesById and allSuites must already exist by
		// then.
		if (register) {
			ThreadUtil.put(suitesById, Integer.valueOf(suiteId), this);
			// Only ids whose third byte is zero join allSuites: 0xc02f passes, 0x010080 would not.
			if ((suiteId & 0xff0000) == 0)
				allSuites.add(this);
		}
	}

	/**
	 * Prepares the instance for the cipher and MAC methods. It creates the cipher by name and
	 * throws ConfigException when the name yields no engine. For non-AEAD engines only, it sets
	 * both setMaxLength and setMinLength to 1, then creates the MAC. Calling it again replaces
	 * cipherEngine and hashFactory but leaves the cached encryptor and decryptor in place.
	 */
	public void initCipher() throws Exception
	{cipherEngine=CryptoUtils3.createSymmetricCipher(cipherAlgorithm);if(cipherEngine==null)throw new ConfigException("Cipher Algorithm '"+cipherAlgorithm+"' not supported");if(!isAead()){CryptoUtils3.setMaxLength(cipherEngine,1);CryptoUtils3.setMinLength(cipherEngine,1);}
	hashFactory=createHash();}

	public String getCipherName()
	{return cipherAlgorithm;}

	/**
	 * MAC output size in bytes: getCount on hashFactory divided by 8, so 256 gives 32. Needs
	 * initCipher to have run first.
	 */
	public int getKeyLength()
	{return CryptoUtils3.getCount(hashFactory)/8;}

	/**
	 * Delegates to the engine, so it throws NullPointerException before initCipher.
	 */
	public int getBlockSize()
	{return cipherEngine.getBlockSize();}

	/**
	 * Key length in bytes, for example 16 for the 128-bit suites and 5 for the 40-bit ones.
	 */
	public int getKeySize()
	{return keySizeBytes;}

	/**
	 * Export suites use 8 for DES and 16 for any other cipher. All other suites use the key size,
	 * for example 32 for AES-256 and 24 for 3DES.
	 */
	public int getFixedIvLength()
	{if(isExportGrade()){if(cipherAlgorithm.equals("DES"))return 8;return 16;}
	return getKeySize();}

	/**
	 * The three code-0 ids use 12. Every other suite uses the block size divided by 8, for example
	 * 16 if getBlockSize reports 128; that path needs initCipher.
	 */
	public int getRecordIvLength() {
		if (suiteId == 4865 || suiteId == 4866 || suiteId == 4867)
			return 12;
		return getBlockSize() / 8;
	}

	public int getKeyExchange()
	{return keyExchangeType;}

	/**
	 * Groups codes 1 and 2 as RSA; 5 to 8, 11 and 12 as ephemeral; 3, 4, 13 and 14 as DH; and 9,
	 * 10 and 15 as anonymous. Code 0 and any other value yield null.
	 */
	public String getKeyExchangeName()
	{switch(getKeyExchange()){case 1:case 2:return "RSA";case 5:case 6:case 7:case 8:case 11:case 12:return "DH Ephemeral";case 3:case 4:case 13:case 14:return "DH";case 9:case 10:case 15:return "DH Anonymous";}
	return null;}

	/**
	 * Feeds key2 to the engine first, and only when it is non-empty, then passes key1 through
	 * processBlock. getCipherParams reads the engine's output afterwards.
	 */
	public void initKeys(byte[] key1, byte[] key2) throws ConfigException {
		if (key2 != null && key2.length > 0)
			CryptoUtils3.updateData(cipherEngine, key2);
		CryptoUtils3.processBlock(cipherEngine, key1);
	}

	public byte[] getCipherParams() throws ConfigException
	{return CryptoUtils3.getOutput(cipherEngine);}

	/**
	 * Passes the array to the MAC as key data and keeps the same reference as iv, so getIv returns
	 * exactly this array. Needs initCipher so that hashFactory exists.
	 */
	public void setKey(byte[] iv) throws ConfigException
	{CryptoUtils3.setKeyData(hashFactory,iv);this.iv=iv;}

	public void setMacSecret(byte[] macSecret)
	{this.macSecret=macSecret;}

	public byte[] getMacSecret()
	{return macSecret;}

	/**
	 * Returns 16 for AEAD engines and 0 otherwise; before initCipher, isAead is false, so this
	 * returns 0.
	 */
	public int getExplicitNonceLength()
	{return isAead()?16:0;}

	public byte[] getIv()
	{return iv;}

	/**
	 * Runtime type test on the engine; false before initCipher.
	 */
	public boolean isStreamCipher()
	{return cipherEngine instanceof SymmetricCipherConfig;}

	/**
	 * Decides the AEAD paths in initCipher, initAeadParams, encrypt, decrypt and
	 * getExplicitNonceLength; false before initCipher.
	 */
	public boolean isAead()
	{return cipherEngine instanceof RedisConnection;}

	/**
	 * The first call asks the engine for an encryptor and caches it. Later calls return that same
	 * object, even if initCipher has since replaced the engine.
	 */
	public CipherInstance getEncryptor() throws ConfigException
	{if(encryptorCache==null)encryptorCache=cipherEngine.getEncryptor();
	return encryptorCache;}

	/**
	 * Same caching rule as getEncryptor, applied to the decryptor.
	 */
	public CipherInstance getDecryptor() throws ConfigException
	{if(decryptorCache==null)decryptorCache=cipherEngine.getDecryptor();
	return decryptorCache;}

	/**
	 * MAC code 1 gets the 48-byte pad; every other code, SHA-256 and SHA-384 included, gets the
	 * 40-byte one.
	 */
	public byte[] getInnerPad() {
		if (macHash == 1)
			return md5InnerPad;
		return sha1InnerPad;
	}

	/**
	 * Same rule as getInnerPad, applied to the 0x5C pad.
	 */
	public byte[] getOuterPad() {
		if (macHash == 1)
			return md5OuterPad;
		return sha1OuterPad;
	}

	/**
	 * Gives a name for MAC codes 1 to 5 and null for anything else, such as 0. newHash has no case
	 * for 5.
	 */
	public String getMacName() {
		switch (macHash) {
		case 1:
			return "MD5";
		case 2:
			return "SHA1";
		case 3:
			return "SHA256";
		case 4:
			return "SHA384";
		case 5:
			return "SHA512";
		default:
		}
		return null;
	}

	public int getMacHash()
	{return macHash;}

	/**
	 * Runs a single doFinal over b on the shared hashFactory, using whatever key data setKey
	 * supplied.
	 */
	public byte[] transform(byte[] b) throws ConfigException
	{return hashFactory.doFinal(b);}

	/**
	 * Does nothing for non-AEAD engines. A non-empty iv selects the decryptor, which gets key,
	 * nonce, iv and 128; otherwise the encryptor gets key, nonce and 128. Each branch casts the
	 * cached cipher object to the type that accepts those arguments, so the engine must produce
	 * those types.
	 */
	public void initAeadParams(byte[] key, byte[] nonce, byte[] iv) throws Exception
	{if(isAead()==false)return;if(iv!=null&&iv.length>0)((CipherStream2)getDecryptor()).init(key,nonce,iv,128);else((CipherBase)getEncryptor()).init(key,nonce,128);}

	public byte[] encrypt(byte[] input) throws Exception {
		CipherInstance encryptor = getEncryptor();
		// The input array doubles as the output buffer, so processBytes writes its result into the
		// caller's array. Without AEAD, that same array is returned.
		byte[] output = input;
		encryptor.processBytes(input, 0, input.length, output, 0);
		if (isAead()) {
			// doFinal with a zero length closes the AEAD operation. concatAll then joins the
			// processed data, that doFinal result and the encryptor's getBytes(), in that order.
			byte[] mac = encryptor.doFinal(ByteDefaults.EMPTY_BYTES, 0, 0);
			output = TlsConstants.concatAll(output, mac, ((BytesHolder) encryptor).getBytes());
		}
		return output;
	}

	/**
	 * Mirror of encrypt: it works in place on the input array and, for AEAD engines, appends only
	 * the doFinal result, without the extra bytes that encrypt adds.
	 */
	public byte[] decrypt(byte[] input) throws Exception {
		CipherInstance decryptor = getDecryptor();
		byte[] out = input;
		decryptor.processBytes(input, 0, input.length, out, 0);
		if (isAead()) {
			byte[] mac = decryptor.doFinal(ByteDefaults.EMPTY_BYTES, 0, 0);
			out = TlsConstants.concat(out, mac);
		}
		return out;
	}

	public int getSuiteId()
	{return suiteId;}

	/**
	 * Codes 9, 10 and 15. selectSuite can choose these suites without any certificate when
	 * authentication is not required.
	 */
	public boolean isAnonymous()
	{return keyExchangeType==9||keyExchangeType==10||keyExchangeType==15;}

	/**
	 * Codes 1, 2, 4, 7, 8, 12 and 14. Code 12 is also ephemeral, and selectSuite uses that to keep
	 * such suites away from type-3 certificates.
	 */
	public boolean usesRsaAuth()
	{return keyExchangeType==1||keyExchangeType==2||keyExchangeType==4||keyExchangeType==7||keyExchangeType==8||keyExchangeType==14||keyExchangeType==12;}

	/**
	 * Codes 3, 5 and 6.
	 */
	public boolean usesDssAuth()
	{return keyExchangeType==3||keyExchangeType==5||keyExchangeType==6;}

	/**
	 * True only for codes 11 to 15, the union of the two predicates below; other DH-style codes
	 * such as 5 and 7 return false here.
	 */
	public boolean usesDiffieHellman()
	{return usesEphemeralDh()||usesEcdh();}

	/**
	 * Codes 13, 14 and 15. For type-3 certificates, these also need the certificate's curve among
	 * the offered values.
	 */
	public boolean usesEcdh()
	{return keyExchangeType==13||keyExchangeType==14||keyExchangeType==15;}

	/**
	 * Only codes 11 and 12.
	 */
	public boolean usesEphemeralDh()
	{return keyExchangeType==11||keyExchangeType==12;}

	/**
	 * Codes 2, 6, 8 and 10; getFixedIvLength and both suite filters depend on this.
	 */
	public boolean isExportGrade()
	{return keyExchangeType==2||keyExchangeType==8||keyExchangeType==6||keyExchangeType==10;}

	/**
	 * True when this suite's upper-cased name occurs anywhere in the argument, which is not
	 * upper-cased itself. A list naming TLS_RSA_WITH_AES_128_CBC_SHA256 therefore also matches
	 * TLS_RSA_WITH_AES_128_CBC_SHA. Throws NullPointerException on null.
	 */
	public boolean containsName(String name)
	{return name.indexOf(suiteName.toUpperCase())>=0;}

	/**
	 * For 771, returns the stored type directly. For other versions it returns the type only when
	 * TlsContext.isSupportedVersion accepts the low 16 bits, and 0 otherwise.
	 */
	public int getCipherTypeFor(int version)
	{if(version==771)return cipherType;if(TlsContext.isSupportedVersion((short)(version&65535)))return cipherType;return 0;}

	public int getVerifyDataLength()
	{return verifyDataLength;}

	/**
	 * Case-insensitive name lookup over allSuites in declaration order. The first match wins, and
	 * -1 means no registered 16-bit suite has that name.
	 */
	public static int getIdByName(String name)
	{int index=0;while(index<allSuites.size()){if(ByteUtils.equalsIgnoreCase(((CipherSuites)allSuites.get(index)).suiteName,name))return((CipherSuites)allSuites.get(index)).suiteId;index++;}
	return -1;}

	/**
	 * Builds the id list in four passes: start from all registered suites or only the named ones,
	 * drop export grade unless allowed, drop by protocol version, then unbox the ids. The result
	 * is in declaration order when an asterisk is present and in the requested order otherwise.
	 */
	public static int[] getSuiteIds(String names, int maxVersion, boolean allowExport, int version) {
		// Works on a copy, so the later removals never touch allSuites itself.
		Vector<CipherSuites> vector = new Vector<CipherSuites>();
		int index = 0;
		while (index < allSuites.size()) {
			vector.add((CipherSuites) allSuites.get(index));
			index++;
		}
		// An asterisk anywhere in names keeps the full list and ignores the other names.
		if (names.indexOf("*") == -1) {
			// findByName matches names split on semicolons exactly. Unknown names are skipped, and
			// a name given twice appears twice.
			String[] requested = ByteUtils.split(names, ";", true);
			vector = new Vector<CipherSuites>();
			index = 0;
			while (index < requested.length) {
				CipherSuites cipherSuites = findByName(requested[index]);
				if (cipherSuites != null)
					vector.add(cipherSuites);
				index++;
			}
		}
		// Copying the survivors into a new vector keeps their relative order.
		if (allowExport == false) {
			Vector unfiltered = vector;
			vector = new Vector();
			index = 0;
			while (index < unfiltered.size()) {
				CipherSuites cipherSuites = (CipherSuites) unfiltered.get(index);
				if (cipherSuites.isExportGrade() == false)
					vector.add(cipherSuites);
				index++;
			}
		}
		// Walking backwards means removeElementAt shifts only elements already checked. With
		// maxVersion 771 and version 771, the 772 suites go and the 768, 769 and 771 ones stay.
		// With version 12288, only protocol 772 survives, provided maxVersion is at least 772.
		index = vector.size() - 1;
		while (index >= 0) {
			CipherSuites cipherSuites = (CipherSuites) vector.get(index);
			if (cipherSuites.protocolVersion > maxVersion)
				vector.removeElementAt(index);
			else if (version == 12288 && cipherSuites.protocolVersion < 772)
				vector.removeElementAt(index);
			index--;
		}
		int[] result = new int[vector.size()];
		index = 0;
		while (index < result.length) {
			result[index] = ((CipherSuites) vector.get(index)).suiteId;
			index++;
		}
		return result;
	}

	/**
	 * Hands out a fresh copy with its own cipher and MAC, so per-instance state such as keys, IV
	 * and cached encryptors never lands on the shared registered object. Returns null for
	 * unregistered ids, and the copy carries protocol version 768.
	 */
	public static CipherSuites getSuiteById(int id) throws Exception
	{CipherSuites suite=(CipherSuites)ThreadUtil.get(suitesById,new Integer(id));if(suite!=null)return suite.copy();return null;}

	/**
	 * Scans arr in order and returns the first registered suite that passes the export and name
	 * filters and fits the certificate, or null. The result is the registered instance itself, not
	 * a copy, so its cipher objects have not been set up here. vector holds Integer values that
	 * are tested as curves.
	 */
	public static CipherSuites selectSuite(int[] arr, CertificateWrapper cert, Vector vector, String name, boolean requireAuth, boolean allowExport, boolean tls13) throws Exception {
		boolean matchAll = name.indexOf("*") >= 0;
		Vector candidates = new Vector();
		int certCurveId = -1;
		// For key type 3, the certificate's key length is mapped to a curve id. The id stays -1
		// for other key types or when cert is null.
		if (cert != null && cert.getKeyType() == 3) {
			SecurityParameters2 eccKey = (SecurityParameters2) BaseFunction2.toEcKey(cert);
			certCurveId = EcdhKeyAgreement.mapCurveId(eccKey.keyLength);
		}
		boolean curveSupported = false;
		boolean certCurveOffered = false;
		int index = 0;
		// Sets two flags from the offered list: whether any value is a supported curve, and
		// whether the certificate's own curve is offered. A null list leaves both false.
		while (vector != null && index < vector.size()) {
			int clientSuiteId = ((Integer) vector.get(index)).intValue();
			if (HandshakeEngine2.isSupportedCurve(clientSuiteId))
				curveSupported = true;
			if (clientSuiteId == certCurveId)
				certCurveOffered = true;
			index++;
		}
		index = 0;
		while (index < arr.length) {
			CipherSuites cipherSuites = (CipherSuites) ThreadUtil.get(suitesById, new Integer(arr[index]));
			// Skips suites unknown to suitesById, export suites when they are not allowed, and
			// suites whose name is absent from name unless name holds an asterisk.
			if (cipherSuites != null && (allowExport || cipherSuites.isExportGrade() == false) && (matchAll || cipherSuites.containsName(name))) {
				// Branches are tried in order and at most one adds. Anonymous suites need only
				// requireAuth false. Without a certificate, nothing else qualifies. With tls13
				// set, any 772 suite qualifies whatever the key type. Key type 1 takes RSA-auth
				// codes and type 2 takes DSS codes. Type 3 takes codes 11, 13 and 14 only when
				// some offered value is a supported curve, and 13 or 14 also need the
				// certificate's curve offered; code 12 is shut out as ephemeral RSA.
				if (cipherSuites.isAnonymous() && requireAuth == false)
					candidates.add(cipherSuites);
				else if (cert == null)
					;
				else if (tls13 && cipherSuites.protocolVersion == 772)
					candidates.add(cipherSuites);
				else if (cert.getKeyType() == 1 && cipherSuites.usesRsaAuth())
					candidates.add(cipherSuites);
				else if (cert.getKeyType() == 2 && cipherSuites.usesDssAuth())
					candidates.add(cipherSuites);
				else if (cert.getKeyType() == 3 && !cipherSuites.isAnonymous() && !(cipherSuites.usesEphemeralDh() && cipherSuites.usesRsaAuth()) && cipherSuites.usesDiffieHellman() && curveSupported && (!cipherSuites.usesEcdh() || certCurveOffered))
					candidates.add(cipherSuites);
			}
			index++;
		}
		// The first candidate in arr order wins, so the caller's array order is the preference
		// order.
		if (candidates.size() > 0)
			return (CipherSuites) candidates.get(0);
		return null;
	}
	/**
	 * Suite name followed by the id in hex, as ByteUtils.toHex renders it with width argument 2.
	 */
	@Override
	public String toString() {
		return suiteName + " (0x" + ByteUtils.toHex(suiteId, 2, false) + ")";
	}

	/**
	 * Rebuilds the suite from its descriptive fields through the nine-argument constructor with
	 * register false, so the copy is unregistered and takes protocol version 768. Keys, IV, MAC
	 * secret and cached ciphers are not carried over; initCipher gives the copy fresh engine and
	 * MAC objects.
	 */
	public CipherSuites copy() throws Exception {
		CipherSuites copy = new CipherSuites(suiteName, suiteId, keyExchangeType, macHash, cipherAlgorithm, keySizeBytes * 8,
				cipherType, verifyDataLength, false);
		copy.initCipher();
		return copy;
	}

	/**
	 * MAC object for this suite's code, or null for codes other than 1 to 4.
	 */
	public MacAlgorithm createHash() throws Exception
	{return newHash(macHash);}

	/**
	 * Each call returns a new MAC object, so no two callers share MAC state; codes 0 and 5 give
	 * null.
	 */
	private static MacAlgorithm newHash(int macHash) throws Exception {
		switch (macHash) {
		case 3:
			return new Sha256Mac();
		case 4:
			return new Sha384Mac();
		case 2:
			return new Sha1Mac();
		case 1:
			return new Md5Mac();
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match over allSuites, returning the first hit. getSuiteIds relies on
	 * it, so a name list must spell names as stored, lower-case anon included.
	 */
	private static CipherSuites findByName(String name) {
		int index = 0;
		while (index < allSuites.size()) {
			CipherSuites cipherSuites = (CipherSuites) allSuites.get(index);
			if (name.equals(cipherSuites.suiteName))
				return cipherSuites;
			index++;
		}
		return null;
	}

	/**
	 * One-shot MAC: a fresh object keyed with key, then a single doFinal over data.
	 */
	public static byte[] hmac(int macHash, byte[] key, byte[] data) throws Exception {
		MacAlgorithm hmac = newHash(macHash);
		hmac.init(key);
		return hmac.doFinal(data);
	}

	// Expands the secret by chaining MAC blocks (previous block, seed, counter) up to the requested length
	public static byte[] pHash(int macHash, byte[] secret, byte[] seed, int labelLength) {
		// Any exception raised inside is caught and passed to a new ApiException, which is thrown
		// instead.
		try {
			MacAlgorithm hmac = newHash(macHash);
			// The loop bound is at least one MAC output long and at least the requested length,
			// and a labelLength of zero or less means exactly one MAC output. With a 32-byte MAC,
			// a request of 48 gives bound 48, while a request of 0 gives bound 32 and labelLength
			// 32.
			int expansionLength = labelLength;
			if (CryptoUtils3.getCount(hmac) / 8 > expansionLength)
				expansionLength = CryptoUtils3.getCount(hmac) / 8;
			if (labelLength <= 0)
				labelLength = expansionLength;
			ByteArrayBuilder out = new ByteArrayBuilder();
			byte[] previous = new byte[0];
			int i = 1;
			while (i <= expansionLength) {
				// A fresh MAC keyed with the secret is used for every block, so no state carries
				// between blocks.
				hmac = newHash(macHash);
				hmac.init(secret);
				// Block i is the MAC of the previous block, the seed and the one-byte counter i;
				// the first block uses an empty previous. The counter keeps only the low 8 bits of
				// i.
				ByteArrayBuilder aBytes = new ByteArrayBuilder(previous);
				aBytes.appendBytes2(seed);
				aBytes.appendByte((byte) (i & 0xFF));
				byte[] block = hmac.doFinal(aBytes.toBytes());
				out.appendBytes2(block);
				// Stops once enough bytes are collected. With a 32-byte MAC and length 48, block 1
				// brings 32 bytes and block 2 brings the total to 64, so the loop breaks and the
				// first 48 are returned.
				if (out.size() >= labelLength)
					break;
				previous = block;
				i++;
			}
			// Trims the last block so the result is exactly labelLength bytes.
			return out.subBytes(0, labelLength);
		} catch (Exception e) {
			throw new ApiException(e);
		}
	}

	// Builds a length-prefixed label: 16-bit length, prefix plus label, then the context bytes
	public static byte[] concatenate(byte[] label, int expansionLength, byte[] labelLength, byte[] length) {
		// With expansionLength 16, a 6-byte length array, a 3-byte label and an empty labelLength
		// array, the output is the 16 field, one byte 9, the six and then the three bytes, then a
		// zero byte: 13 bytes if the 16 takes two bytes.
		PacketBuffer output = new PacketBuffer();
		output.writeUInt16(expansionLength);
		// One byte gives the combined size of the length array and label, which are then written
		// in that order.
		output.writeByteInt(length.length + label.length);
		output.writeBytes(length);
		output.writeBytes(label);
		// labelLength is written last with its own one-byte size, so an empty array still adds a
		// zero byte.
		output.writeByteInt(labelLength.length);
		output.writeBytes(labelLength);
		return output.toArray();
	}

	/**
	 * Builds the structure with concatenate and expands it with pHash to expansionLength bytes.
	 * The argument positions cross over: this method's length goes into concatenate's labelLength
	 * slot and ends the structure, while its labelLength goes into concatenate's length slot and
	 * precedes the label.
	 */
	public static byte[] computePrf(int macHash, byte[] secret, byte[] label, byte[] length, int expansionLength, byte[] labelLength) {
		return pHash(macHash, secret, concatenate(label, expansionLength, length, labelLength), expansionLength);
	}

	/**
	 * The output length defaults to one MAC output for the code, for example 32 bytes when
	 * getCount reports 256. As computePrf passes them on, labelLength2 ends up after the label and
	 * labelLength before it.
	 */
	public static byte[] computeDefaultPrf(int macHash, byte[] secret, byte[] label, byte[] labelLength2, byte[] labelLength)
			throws Exception {
		return computePrf(macHash, secret, label, labelLength2, CryptoUtils3.getCount(newHash(macHash)) / 8, labelLength);
	}
	/**
	 * Accepts the inclusive ranges 49153 to 49177 and 49187 to 49202. For example, 49171 (0xc013)
	 * is inside, 49178 (0xc01a) falls in the gap, and 4865 is outside both.
	 */
	public static boolean isEcdheSuite(int id) {
		return (0xc001 <= id && id <= 0xc019) || (0xc023 <= id && id <= 0xc032);
	}

	/**
	 * Elements must be Integer. Returns true at the first id isEcdheSuite accepts, and false for
	 * an empty list.
	 */
	public static boolean containsEcdheSuite(Vector list) {
		int index = 0;
		while (index < list.size()) {
			if (isEcdheSuite(((Integer) list.get(index)).intValue()))
				return true;
			index++;
		}
		return false;
	}
}
