/*
 * Keeps a registry of TLS cipher suites and holds the per-connection crypto state for one chosen
 * suite. Static initialization builds each suite once and files it by id in cipherSuitesById;
 * suites whose id has no bits set in positions 16 to 23 also go into the ordered allCipherSuites
 * list. listSuiteIds and select filter that registry, while forId hands out an initialized private
 * copy. On such a copy, init picks the cipher and hash engine. initKeys, setKey and initAeadParams
 * then load key material before encrypt, decrypt and computeMac run through lazily cached
 * transformers. Static helpers derive key bytes by chaining keyed digests (pHash,
 * deriveWithLength, deriveKey) and turn ids into display names from a separate name table.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances come in two kinds: the registered ones built during static initialization, on which
 * nothing here calls init, and the copies made by forId and copy, which init has set up.
 */
public class CipherSuite {
   /**
    * Must stay declared before the suite constants below. Java runs static initializers in text
    * order, and every registering constructor writes into this table and into allCipherSuites.
    * Moving either field below the constants would leave it null during registration and fail
    * class loading.
    */
   private static Hashtable cipherSuitesById = new Hashtable();
   /**
    * Registered suites in declaration order, limited to ids with no bits set in positions 16 to 23
    * (see the constructor). idOf, forName and listSuiteIds scan it linearly, so this order is the
    * order listSuiteIds returns when the selector holds a wildcard.
    */
   private static Vector allCipherSuites = new Vector();
   /**
    * Display names for a much wider set of ids than are registered here, including suites this
    * class cannot run; only nameOf reads it.
    */
   private static Hashtable cipherSuiteNames = buildNameTable();
   /**
    * Matched exactly by forName, through ByteArrays4.textEquals by idOf, and as an upper-cased
    * substring by matchesName. The mixed-case anon names can therefore behave differently in each.
    */
   private String name;
   private int suiteId;
   /**
    * Small integer code for the key exchange, sorted into groups by getKeyExchangeName and by the
    * isAnonymous, is*Auth, isExport and isEc* predicates. The three suites with code 0 fall
    * outside every one of those groups.
    */
   private int keyExchange;
   /**
    * Hash code as read by getHashName: 1 MD5, 2 SHA1, 3 SHA256, 4 SHA384. It also picks the hash
    * engine, and the value 1 selects the MD5 pad arrays.
    */
   private int hashAlgorithm;
   /**
    * Set from the constructor's ver argument: 2 for every registered suite whose hash code is 4,
    * and 1 for the rest. getRecordFlag exposes it only for some protocol versions.
    */
   private int recordFlag;
   /**
    * Set from the ivLength argument: 0 for the three suites with tlsVersion 772 and 12 for all
    * others. Only getFixedLength reads it.
    */
   private int fixedLength;
   /**
    * Key for DigestFactory.cipherFor in init; getIvSize also compares it with "DES".
    */
   private String cipherName;
   /**
    * Key length in bytes, computed as the constructor's keyBits divided by 8 with integer
    * division: 128 gives 16, 192 gives 24, 40 gives 5. copy multiplies it back by 8, which
    * round-trips because every registered keyBits is a multiple of 8.
    */
   private int keyLength;
   /**
    * Hash engine from newHashEngine. It is null until init runs and is keyed only through setKey,
    * so computeMac depends on that order of calls.
    */
   private Hmac engine;
   /**
    * Last key handed to setKey, kept only so getKey can return it.
    */
   private byte[] key;
   /**
    * Cipher chosen by init; its runtime class decides isAead and isStream. Before init those two
    * answer false, because instanceof on null is false, while getBlockSize and the transformer
    * getters fail with a null pointer.
    */
   private AbstractCipherSpec cipherImpl;
   /**
    * Created on first use by getEncryptor and then reused, so every encrypt call on this instance
    * shares one transformer and whatever state it carries.
    */
   private Transformer encryptor;
   /**
    * Created on first use by getDecryptor and kept apart from the encryptor, so decryption state
    * never mixes with encryption state.
    */
   private Transformer decryptor;
   /**
    * Stored and returned exactly as given by setIv and getIv; no other method here reads it.
    */
   private byte[] iv;
   /**
    * Protocol level of the suite. listSuiteIds removes a suite when this exceeds its ms argument,
    * and select compares it with 772. The shorter constructors fill in 768.
    */
   private int tlsVersion;
   /**
    * Each pad array repeats a single byte value. getInnerPad and getOuterPad return the MD5 pair
    * only when hashAlgorithm is 1, and the SHA pair for every other code. Every suite returns
    * these same array objects, so callers must not write into them.
    */
   public static final byte[] INNER_PAD_MD5 = new byte[]{54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54};
   public static final byte[] INNER_PAD_SHA = new byte[]{54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54};
   public static final byte[] OUTER_PAD_MD5 = new byte[]{92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92};
   public static final byte[] OUTER_PAD_SHA = new byte[]{92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92};

   // Supported suites; each constructor call registers itself in the lookup tables.
   static CipherSuite TLS_AES_128_GCM_SHA256 = new CipherSuite("TLS_AES_128_GCM_SHA256", 4865, 0, 3, "AES-GCM", 128, 1, 0, 772, true);
   static CipherSuite TLS_AES_256_GCM_SHA384 = new CipherSuite("TLS_AES_256_GCM_SHA384", 4866, 0, 4, "AES-GCM", 256, 2, 0, 772, true);
   static CipherSuite TLS_CHACHA20_POLY1305_SHA256 = new CipherSuite("TLS_CHACHA20_POLY1305_SHA256", 4867, 0, 3, "CHACHA20-POLY1305", 256, 1, 0, 772, true);
   /**
    * First of the suites built with an explicit tlsVersion of 771; listSuiteIds drops such suites
    * when ms is below 771.
    */
   static CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 107, 7, 3, "AES", 256, 1, 12, 771, true);
   static CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 106, 5, 3, "AES", 256, 1, 12, 771, true);
   /**
    * Eight-argument form, which registers the suite with tlsVersion 768, the lowest value in this
    * list. listSuiteIds' version filter therefore keeps it for any ms of 768 or more, unless ver
    * is 12288.
    */
   static CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 57, 7, 2, "AES", 256, 1, 12);
   static CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 56, 5, 2, "AES", 256, 1, 12);
   static CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 103, 7, 3, "AES", 128, 1, 12, 771, true);
   static CipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 64, 5, 3, "AES", 128, 1, 12, 771, true);
   static CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 51, 7, 2, "AES", 128, 1, 12);
   static CipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 50, 5, 2, "AES", 128, 1, 12);
   static CipherSuite TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 22, 7, 2, "3DES", 192, 1, 12);
   static CipherSuite TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 19, 5, 2, "3DES", 192, 1, 12);
   static CipherSuite TLS_DHE_RSA_WITH_DES_CBC_SHA = new CipherSuite("TLS_DHE_RSA_WITH_DES_CBC_SHA", 21, 7, 2, "DES", 64, 1, 12);
   static CipherSuite TLS_DHE_DSS_WITH_DES_CBC_SHA = new CipherSuite("TLS_DHE_DSS_WITH_DES_CBC_SHA", 18, 5, 2, "DES", 64, 1, 12);
   /**
    * Key-exchange codes 6 and 8 here, and 2 and 10 below, are the export codes, so isExport is
    * true and listSuiteIds drops these unless all is set. keyLength is 40 / 8 = 5 bytes, yet
    * getIvSize still returns 8 for DES.
    */
   static CipherSuite TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 17, 6, 2, "DES", 40, 1, 12);
   static CipherSuite TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 20, 8, 2, "DES", 40, 1, 12);
   static CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA256", 61, 1, 3, "AES", 256, 1, 12, 771, true);
   static CipherSuite TLS_DH_ANON_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_DH_ANON_WITH_AES_256_CBC_SHA256", 109, 9, 3, "AES", 256, 1, 12, 771, true);
   static CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA", 53, 1, 2, "AES", 256, 1, 12);
   static CipherSuite TLS_DH_ANON_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_DH_ANON_WITH_AES_256_CBC_SHA", 58, 9, 2, "AES", 256, 1, 12);
   static CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA256", 60, 1, 3, "AES", 128, 1, 12, 771, true);
   static CipherSuite TLS_DH_ANON_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_DH_ANON_WITH_AES_128_CBC_SHA256", 108, 9, 3, "AES", 128, 1, 12, 771, true);
   static CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA", 47, 1, 2, "AES", 128, 1, 12);
   static CipherSuite TLS_DH_ANON_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_DH_ANON_WITH_AES_128_CBC_SHA", 52, 9, 2, "AES", 128, 1, 12);
   static CipherSuite TLS_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_RSA_WITH_3DES_EDE_CBC_SHA", 10, 1, 2, "3DES", 192, 1, 12);
   static CipherSuite TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA", 27, 9, 2, "3DES", 192, 1, 12);
   static CipherSuite TLS_RSA_WITH_DES_CBC_SHA = new CipherSuite("TLS_RSA_WITH_DES_CBC_SHA", 9, 1, 2, "DES", 64, 1, 12);
   static CipherSuite TLS_DH_ANON_WITH_DES_CBC_SHA = new CipherSuite("TLS_DH_ANON_WITH_DES_CBC_SHA", 26, 9, 2, "DES", 64, 1, 12);
   static CipherSuite TLS_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", 8, 2, 2, "DES", 40, 1, 12);
   /**
    * The registered name uses lower-case "anon", unlike the constant's name. forName therefore
    * needs that exact spelling, while matchesName needs "ANON" in upper case in the selector.
    */
   static CipherSuite TLS_DH_ANON_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 25, 10, 2, "DES", 40, 1, 12);
   /**
    * Hash code 1 is the only code that makes getInnerPad and getOuterPad return the MD5 arrays.
    */
   static CipherSuite TLS_RSA_WITH_RC4_128_MD5 = new CipherSuite("TLS_RSA_WITH_RC4_128_MD5", 4, 1, 1, "RC4", 128, 1, 12);
   static CipherSuite TLS_RSA_WITH_RC4_128_SHA = new CipherSuite("TLS_RSA_WITH_RC4_128_SHA", 5, 1, 2, "RC4", 128, 1, 12);
   static CipherSuite TLS_DH_ANON_WITH_RC4_128_MD5 = new CipherSuite("TLS_DH_anon_WITH_RC4_128_MD5", 24, 9, 1, "RC4", 128, 1, 12);
   /**
    * For these GCM suites, init skips mode and padding setup if DigestFactory.cipherFor returns an
    * AeadCipher2 for "AES-GCM". In that case encrypt also appends the transformer's tag.
    */
   static CipherSuite TLS_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_RSA_WITH_AES_128_GCM_SHA256", 156, 1, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_RSA_WITH_AES_256_GCM_SHA384", 157, 1, 4, "AES-GCM", 256, 2, 12, 771, true);
   static CipherSuite TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 158, 7, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 159, 7, 4, "AES-GCM", 256, 2, 12, 771, true);
   static CipherSuite TLS_DH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DH_RSA_WITH_AES_128_GCM_SHA256", 160, 4, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_DH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DH_RSA_WITH_AES_256_GCM_SHA384", 161, 4, 4, "AES-GCM", 256, 2, 12, 771, true);
   static CipherSuite TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 162, 5, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 163, 5, 4, "AES-GCM", 256, 2, 12, 771, true);
   static CipherSuite TLS_DH_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DH_DSS_WITH_AES_128_GCM_SHA256", 164, 3, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_DH_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DH_DSS_WITH_AES_256_GCM_SHA384", 165, 3, 4, "AES-GCM", 256, 2, 12, 771, true);
   static CipherSuite TLS_DH_ANON_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 166, 9, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_DH_ANON_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 167, 9, 4, "AES-GCM", 256, 2, 12, 771, true);
   /**
    * These elliptic-curve suites carry tlsVersion 769, and their ids fall inside isEccSuiteId's
    * first range.
    */
   static CipherSuite TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 49155, 13, 2, "3DES", 192, 1, 12, 769, true);
   static CipherSuite TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 49156, 13, 2, "AES", 128, 1, 12, 769, true);
   static CipherSuite TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 49157, 13, 2, "AES", 256, 1, 12, 769, true);
   static CipherSuite TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 49160, 11, 2, "3DES", 192, 1, 12, 769, true);
   static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 49161, 11, 2, "AES", 128, 1, 12, 769, true);
   static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 49162, 11, 2, "AES", 256, 1, 12, 769, true);
   static CipherSuite TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 49165, 14, 2, "3DES", 192, 1, 12, 769, true);
   static CipherSuite TLS_ECDH_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 49166, 14, 2, "AES", 128, 1, 12, 769, true);
   static CipherSuite TLS_ECDH_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 49167, 14, 2, "AES", 256, 1, 12, 769, true);
   static CipherSuite TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 49170, 12, 2, "3DES", 192, 1, 12, 769, true);
   static CipherSuite TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 49171, 12, 2, "AES", 128, 1, 12, 769, true);
   static CipherSuite TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 49172, 12, 2, "AES", 256, 1, 12, 769, true);
   static CipherSuite TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuite("TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA", 49175, 15, 2, "3DES", 192, 1, 12, 769, true);
   static CipherSuite TLS_ECDH_ANON_WITH_AES_128_CBC_SHA = new CipherSuite("TLS_ECDH_ANON_WITH_AES_128_CBC_SHA", 49176, 15, 2, "AES", 128, 1, 12, 769, true);
   static CipherSuite TLS_ECDH_ANON_WITH_AES_256_CBC_SHA = new CipherSuite("TLS_ECDH_ANON_WITH_AES_256_CBC_SHA", 49177, 15, 2, "AES", 256, 1, 12, 769, true);
   /**
    * From here on the suites combine elliptic-curve key exchange with tlsVersion 771. The SHA384
    * ones use hash code 4 and record flag 2.
    */
   static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 49187, 11, 3, "AES", 128, 1, 12, 771, true);
   static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 49188, 11, 4, "AES", 256, 2, 12, 771, true);
   static CipherSuite TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 49189, 13, 3, "AES", 128, 1, 12, 771, true);
   static CipherSuite TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 49190, 13, 4, "AES", 256, 2, 12, 771, true);
   static CipherSuite TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 49191, 12, 3, "AES", 128, 1, 12, 771, true);
   static CipherSuite TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 49192, 12, 4, "AES", 256, 2, 12, 771, true);
   static CipherSuite TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 49193, 14, 3, "AES", 128, 1, 12, 771, true);
   static CipherSuite TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuite("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 49194, 14, 4, "AES", 256, 2, 12, 771, true);
   static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 49195, 11, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 49196, 11, 4, "AES-GCM", 256, 2, 12, 771, true);
   static CipherSuite TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 49197, 13, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 49198, 13, 4, "AES-GCM", 256, 2, 12, 771, true);
   static CipherSuite TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 49199, 12, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 49200, 12, 4, "AES-GCM", 256, 2, 12, 771, true);
   static CipherSuite TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 49201, 14, 3, "AES-GCM", 128, 1, 12, 771, true);
   static CipherSuite TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", 49202, 14, 4, "AES-GCM", 256, 2, 12, 771, true);

   /**
    * Registers the suite with tlsVersion 768 by way of the 9-argument form.
    */
   public CipherSuite(String name, int suiteId, int keyExchange, 
       int hashAlgorithm, String cipherName, int keyBits, 
       int ver, int ivLength) {
      this(name,suiteId,keyExchange,hashAlgorithm,cipherName,keyBits,ver,ivLength,true);
   }
   
   /**
    * Same as the full constructor with tlsVersion fixed at 768. copy uses this form with add
    * false, so copies never enter the registry.
    */
   public CipherSuite(String name, int suiteId, int keyExchange, 
       int hashAlgorithm, String cipherName, int keyBits, 
       int ver, int ivLength, boolean add) {
      this(name,suiteId,keyExchange,hashAlgorithm,cipherName,keyBits,ver,ivLength,768,add);
   }

   /**
    * Stores the settings without creating any cipher or hash object, so init must run before any
    * crypto method. With add true, it files the instance by id and may append it to
    * allCipherSuites.
    */
   public CipherSuite(String name, int suiteId, int keyExchange, 
               int hashAlgorithm, String cipherName, int keyBits, 
               int ver, int ivLength, int tlsms, boolean add) {
      this.name = name;
      this.suiteId = suiteId;
      this.keyExchange = keyExchange;
      this.hashAlgorithm = hashAlgorithm;
      this.recordFlag = ver;
      this.fixedLength = ivLength;
      this.cipherName = cipherName;
      this.keyLength = keyBits / 8;
      this.tlsVersion = tlsms;
      if(add) {
         // Filed by id before the list check, so a suite with bits 16 to 23 set could still be
         // found by forId and select. idOf, forName and listSuiteIds would not see it.
         NetworkUtils.mapPut(cipherSuitesById, new Integer(suiteId), this);
         // 16711680 masks bits 16 to 23. For example, 4865 & 16711680 is 0, so that suite is
         // listed, while an id such as 65664 (65536 + 128) gives 65536 and would be left out.
         // Every registered suite here passes.
         if((suiteId & 16711680) == 0) {
            allCipherSuites.add(this);
         }
      }

   }

   /**
    * Resolves the cipher by name, configures it and creates the hash engine; forId and copy call
    * it on each fresh copy. An unknown cipher name throws CryptoException3 and leaves engine
    * unset.
    */
   public void init() throws Exception {
      this.cipherImpl = DigestFactory.cipherFor(this.cipherName);
      if(this.cipherImpl == null) {
         throw new CryptoException3("Cipher Algorithm \'" + this.cipherName + "\' not supported");
      } else {
         // isAead reads cipherImpl's class, so this test only works after the assignment above.
         // AEAD ciphers keep their own mode and padding.
         if(!this.isAead()) {
            DigestFactory.configureMode(this.cipherImpl, 1);
            DigestFactory.configurePadding(this.cipherImpl, 1);
         }

         // Created last, so a cipher failure above leaves engine null.
         this.engine = this.getHashEngine();
      }
   }

   public String getCipherName() {
      return this.cipherName;
   }

   /**
    * Reports the hash engine's output size in bytes, not the cipher key size: an engine reporting
    * 256 bits gives 32. init must have run so that engine exists.
    */
   public int getCipherKeySize() {
      return DigestFactory.getBitLength(this.engine) / 8;
   }

   /**
    * Delegates to the cipher spec and returns whatever unit it reports; getNonceSize divides this
    * value by 8. Requires init.
    */
   public int getBlockSize() {
      return this.cipherImpl.getBlockSize();
   }

   public int getKeyLength() {
      return this.keyLength;
   }

   /**
    * Export suites get a fixed size: 8 for DES and 16 otherwise. All other suites reuse the key
    * length, so 3DES at 192 bits gives 24 and AES-256 gives 32. For the DES40 suites keyLength is
    * 5, but this returns 8.
    */
   public int getIvSize() {
      if(this.isExport()) {
         return this.cipherName.equals("DES")?8:16;
      } else {
         return this.getKeyLength();
      }
   }

   /**
    * The three suites with ids 4865, 4866 and 4867 always use 12. Every other suite divides the
    * cipher's block size by 8, which requires init to have run.
    */
   public int getNonceSize() {
      return this.suiteId != 4865 && this.suiteId != 4866 && this.suiteId != 4867?this.getBlockSize() / 8:12;
   }

   public int getKeyExchangeType() {
      return this.keyExchange;
   }

   /**
    * Sorts the key-exchange code into a label. Code 0, used by the three tlsVersion 772 suites,
    * and any unlisted code return null, so callers must handle null.
    */
   public String getKeyExchangeName() {
      switch(this.getKeyExchangeType()) {
      case 1:
      case 2:
         return "RSA";
      case 3:
      case 4:
      case 13:
      case 14:
         return "DH";
      case 5:
      case 6:
      case 7:
      case 8:
      case 11:
      case 12:
         return "DH Ephemeral";
      case 9:
      case 10:
      case 15:
         return "DH Anonymous";
      default:
         return null;
      }
   }

   /**
    * encKey is applied only when it is non-null and non-empty; otherwise any earlier value stays
    * in place. macKey is passed on every call, null included. Requires init, since cipherImpl must
    * exist.
    */
   public void initKeys(byte[] macKey, byte[] encKey) throws CryptoException3 {
      // The cipher specs' setKeyBytes stores the IV and setIvBytes the key.
      if(encKey != null && encKey.length > 0) {
         DigestFactory.setKeyBytes(this.cipherImpl, encKey);
      }

      DigestFactory.setIvBytes(this.cipherImpl, macKey);
   }

   /**
    * Returns what DigestFactory.getIvBytes reads from the cipher spec; requires init.
    */
   public byte[] getParams() throws CryptoException3 {
      return DigestFactory.getIvBytes(this.cipherImpl);
   }

   /**
    * Keys the hash engine first and only then stores the key, so a failing initKey leaves getKey
    * returning the previous key. Requires init, because engine is null before it.
    */
   public void setKey(byte[] key) throws CryptoException3 {
      DigestFactory.initKey(this.engine, key);
      this.key = key;
   }

   public void setIv(byte[] iv) {
      this.iv = iv;
   }

   public byte[] getIv() {
      return this.iv;
   }

   /**
    * 16 for AEAD ciphers and 0 for the rest; this depends on init through isAead and gives 0
    * before it.
    */
   public int getAeadTagLength() {
      return this.isAead()?16:0;
   }

   public byte[] getKey() {
      return this.key;
   }

   /**
    * True when the cipher spec is a CipherParamSpec. Like isAead, it answers false before init.
    */
   public boolean isStream() {
      return this.cipherImpl instanceof CipherParamSpec;
   }

   public boolean isAead() {
      return this.cipherImpl instanceof AeadCipher2;
   }

   /**
    * Created lazily once per instance and then cached. Only a new copy gets a fresh encryptor.
    * Requires init.
    */
   public Transformer getEncryptor() throws CryptoException3 {
      if(this.encryptor == null) {
         this.encryptor = this.cipherImpl.createEncryptor();
      }

      return this.encryptor;
   }

   /**
    * Same caching as getEncryptor, kept in a separate field.
    */
   public Transformer getDecryptor() throws CryptoException3 {
      if(this.decryptor == null) {
         this.decryptor = this.cipherImpl.createDecryptor();
      }

      return this.decryptor;
   }

   /**
    * Any hash code other than 1, SHA256 and SHA384 suites included, gets the SHA arrays.
    */
   public byte[] getInnerPad() {
      return this.hashAlgorithm == 1?INNER_PAD_MD5:INNER_PAD_SHA;
   }

   public byte[] getOuterPad() {
      return this.hashAlgorithm == 1?OUTER_PAD_MD5:OUTER_PAD_SHA;
   }

   /**
    * Returns null for codes outside 1 to 5; the registered suites use only codes 1 to 4.
    */
   public String getHashName() {
      switch(this.hashAlgorithm) {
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
         return null;
      }
   }

   public int getHashAlgorithm() {
      return this.hashAlgorithm;
   }

   /**
    * Digests input with the hash engine as keyed by setKey, so init and then setKey must come
    * first.
    */
   public byte[] computeMac(byte[] input) throws CryptoException3 {
      return this.engine.digest(input);
   }

   /**
    * Does nothing for non-AEAD suites. Non-empty params set up the decryptor through initAead;
    * null or empty params set up the encryptor instead. One call therefore configures only one
    * direction, and a caller needing both must call twice. Both paths need the cached transformers
    * to be of the cast classes, or a ClassCastException follows.
    */
   public void initAeadParams(byte[] macKey, byte[] encKey, byte[] params) throws Exception {
      if(this.isAead()) {
         if(params != null && params.length > 0) {
            ((BlockCipherMode)this.getDecryptor()).initAead(macKey, encKey, params, 128);
         } else {
            ((BlockCipherBase)this.getEncryptor()).init(macKey, encKey, 128);
         }
      }

   }

   /**
    * Transforms data in place, overwriting the caller's array, and for non-AEAD suites returns
    * that same array. For AEAD suites it then builds a new array from the in-place output, the
    * result of finishing with an empty input, and the tag. The result is longer than the input by
    * that final output plus the tag.
    */
   public byte[] encrypt(byte[] data) throws Exception {
      Transformer encryptor = this.getEncryptor();
      encryptor.update(data, 0, data.length, data, 0);
      if(this.isAead()) {
         // Java evaluates these arguments left to right, so getTag runs only after doFinal has
         // finished the operation.
         data = TlsUtils.concat(data, encryptor.doFinal(EmptyBytes2.EMPTY_BYTES, 0, 0), ((AeadTransform) encryptor).getTag());
      }

      return data;
   }

   /**
    * Mirrors encrypt: the update runs in place, and AEAD suites append the doFinal output but no
    * tag.
    */
   public byte[] decrypt(byte[] data) throws Exception {
      Transformer decryptor = this.getDecryptor();
      decryptor.update(data, 0, data.length, data, 0);
      if(this.isAead()) {
         data = TlsUtils.concat(data, decryptor.doFinal(EmptyBytes2.EMPTY_BYTES, 0, 0));
      }

      return data;
   }

   public int getSuiteId() {
      return this.suiteId;
   }

   /**
    * Codes 9, 10 and 15, the same set getKeyExchangeName labels as anonymous. select checks this
    * before it looks at the certificate.
    */
   public boolean isAnonymous() {
      return this.keyExchange == 9 || this.keyExchange == 10 || this.keyExchange == 15;
   }

   /**
    * Codes 12 and 14 put the elliptic-curve RSA suites in this group. select uses that to keep
    * code 12 (ECDHE with RSA) away from EC certificates.
    */
   public boolean isRsaAuth() {
      return this.keyExchange == 1 || this.keyExchange == 2 || this.keyExchange == 4 || this.keyExchange == 7 || this.keyExchange == 8 || this.keyExchange == 14 || this.keyExchange == 12;
   }

   /**
    * Codes 3, 5 and 6 only. The elliptic-curve codes 11 and 13 are not included, so an EC
    * certificate never matches through this test.
    */
   public boolean isDsaAuth() {
      return this.keyExchange == 3 || this.keyExchange == 5 || this.keyExchange == 6;
   }

   /**
    * Codes 2, 6, 8 and 10. listSuiteIds with all false and select with no_export true both drop
    * these.
    */
   public boolean isExport() {
      return this.keyExchange == 2 || this.keyExchange == 8 || this.keyExchange == 6 || this.keyExchange == 10;
   }

   /**
    * Union of isEcdh (codes 13, 14, 15) and isEcdhe (codes 11, 12).
    */
   public boolean isEcc() {
      return this.isEcdhe() || this.isEcdh();
   }

   public boolean isEcdh() {
      return this.keyExchange == 13 || this.keyExchange == 14 || this.keyExchange == 15;
   }

   public boolean isEcdhe() {
      return this.keyExchange == 11 || this.keyExchange == 12;
   }

   /**
    * Substring test against the upper-cased name, so sel must spell names in upper case, and a
    * shorter name also matches inside a longer one. For example, sel
    * "TLS_RSA_WITH_AES_128_CBC_SHA256" also matches TLS_RSA_WITH_AES_128_CBC_SHA. A null sel
    * throws.
    */
   public boolean matchesName(String sel) {
      return sel.indexOf(this.name.toUpperCase()) >= 0;
   }

   /**
    * Returns the stored flag when ver is 771 or when ConnectionState3.isTls12Variant accepts its
    * low 16 bits, and 0 for every other version.
    */
   public int getRecordFlag(int ver) {
      return ver != 771 && !ConnectionState3.isTls12Variant((short)(ver & '\uffff'))?0:this.recordFlag;
   }

   public int getFixedLength() {
      return this.fixedLength;
   }

   /**
    * Linear scan of allCipherSuites using ByteArrays4.textEquals. Returns the first match's id, or
    * -1 when nothing matches.
    */
   public static int idOf(String n) {
      for(int i = 0; i < allCipherSuites.size(); ++i) {
         if(ByteArrays4.textEquals(((CipherSuite)allCipherSuites.get(i)).name, n)) {
            return ((CipherSuite)allCipherSuites.get(i)).suiteId;
         }
      }

      return -1;
   }

   /**
    * Builds the list of ids offered for a selector. A sel with "*" anywhere means every listed
    * suite in declaration order; otherwise it means the ";"-separated names in their given order.
    * Export suites are then removed unless all is true. After that, suites whose tlsVersion
    * exceeds ms go, and with ver 12288 every suite below 772 goes. Example: ms 771 with ver 0
    * keeps everything except the three 772 suites.
    */
   public static int[] listSuiteIds(String sel, int ms, boolean all, int ver) {
      Vector search = new Vector();

      int i;
      for(i = 0; i < allCipherSuites.size(); ++i) {
         search.add(allCipherSuites.get(i));
      }

      // Without a wildcard the full copy above is discarded. Names are matched exactly and
      // case-sensitively by forName, unknown names are skipped silently, and a name given twice
      // appears twice in the result.
      if(sel.indexOf("*") == -1) {
         String[] list = ByteArrays4.split(sel, ";", true);
         search = new Vector();

         for(i = 0; i < list.length; ++i) {
            CipherSuite result = forName(list[i]);
            if(result != null) {
               search.add(result);
            }
         }
      }

      if(!all) {
         Vector unfiltered = search;
         search = new Vector();

         for(i = 0; i < unfiltered.size(); ++i) {
            CipherSuite candidate = (CipherSuite)unfiltered.get(i);
            if(!candidate.isExport()) {
               search.add(candidate);
            }
         }
      }

      // Walks backwards so removeElementAt only shifts entries already visited; a forward loop
      // would skip the element after each removal.
      for(i = search.size() - 1; i >= 0; --i) {
         CipherSuite candidate = (CipherSuite)search.get(i);
         if(candidate.tlsVersion > ms) {
            search.removeElementAt(i);
         } else if(ver == 12288 && candidate.tlsVersion < 772) {
            search.removeElementAt(i);
         }
      }

      int[] ids = new int[search.size()];

      for(i = 0; i < ids.length; ++i) {
         ids[i] = ((CipherSuite)search.get(i)).suiteId;
      }

      return ids;
   }

   /**
    * Returns a fresh, initialized copy, so callers can key and use it without affecting the
    * registered instance or other copies. Unknown ids give null, and init failures propagate.
    */
   public static CipherSuite forId(int id) throws Exception {
      CipherSuite suite = (CipherSuite)NetworkUtils.mapGet(cipherSuitesById, new Integer(id));
      return suite != null?suite.copy():null;
   }

   /**
    * Walks the offered ids in their given order and returns the first registered suite that passes
    * the filters, or null. Unlike forId, it returns the shared registered instance, not an
    * initialized copy. Anonymous suites need inc_anon. All others need a certificate, plus one of:
    * tls13 with a 772 suite, key type 1 with an RSA suite, key type 2 with a DSS suite, or key
    * type 3 with an elliptic-curve suite.
    */
   public static CipherSuite select(int[] suites, KeyCertificate kc, Vector egs, String sel, boolean inc_anon, boolean no_export, boolean tls13) throws Exception {
      // A "*" anywhere in sel accepts every name; otherwise each suite's name must appear in sel
      // as matchesName tests it.
      boolean introduci = sel.indexOf("*") >= 0;
      Vector possibles = new Vector();
      boolean gotEgroup = false;
      boolean wantEgroup = false;
      int privKeyEgId = -1;
      // For key type 3, the curve of the certificate's key gives the id to look for among the
      // groups in egs.
      if(kc != null && kc.getKeyType() == 3) {
         KeyBundle2 pk = CertUtils.extractEcKey(kc);
         privKeyEgId = EcdhKeyExchange2.toInternalCurveId(pk.length);
      }

      int ii;
      CipherSuite suite;
      // wantEgroup means the list holds at least one elliptic-curve group; gotEgroup means one
      // entry equals the certificate's curve. With egs null both stay false, so no elliptic-curve
      // suite can be chosen for an EC certificate.
      for(ii = 0; egs != null && ii < egs.size(); ++ii) {
         int groupId = ((Integer)egs.get(ii)).intValue();
         if(SslEngine.isEcGroup(groupId)) {
            wantEgroup = true;
         }

         if(groupId == privKeyEgId) {
            gotEgroup = true;
         }
      }

      for(ii = 0; ii < suites.length; ++ii) {
         suite = (CipherSuite)NetworkUtils.mapGet(cipherSuitesById, new Integer(suites[ii]));
         // Ids missing from the registry are skipped, and so are export suites when no_export is
         // set.
         if(suite != null && (!no_export || !suite.isExport())) {
            if(introduci || suite.matchesName(sel)) {
               // Anonymous suites never reach the certificate checks: they are added only when
               // inc_anon is true, whether or not kc is set.
               if(suite.isAnonymous()) {
                  if(inc_anon) {
                     possibles.add(suite);
                  }
               } else if(kc != null) {
                  // Checked before the key type, so with tls13 a 772 suite is accepted for any
                  // certificate. With tls13 false, such a suite (code 0) matches no branch and is
                  // skipped.
                  if(tls13 && suite.tlsVersion == 772) {
                     possibles.add(suite);
                  } else if(kc.getKeyType() == 1 && suite.isRsaAuth()) {
                     possibles.add(suite);
                  } else if(kc.getKeyType() == 2 && suite.isDsaAuth()) {
                     possibles.add(suite);
                  } else if(kc.getKeyType() == 3 && suite.isEcc() && !(suite.isEcdhe() && suite.isRsaAuth()) && wantEgroup && (!suite.isEcdh() || gotEgroup)) {
                     possibles.add(suite);
                  }
               }
            }
         }
      }

      // Only the first candidate is used, so the order of the suites argument decides the choice,
      // not this class's declaration order.
      if(possibles.size() > 0) {
         suite = (CipherSuite)possibles.get(0);
         return suite;
      } else {
         return null;
      }
   }

   @Override
   public String toString() {
      // Name followed by the id in hex, as ByteArrays4.toHex formats it with a width argument of
      // 2.
      return this.name + " (0x" + ByteArrays4.toHex(this.suiteId, 2, false) + ")";
   }

   /**
    * Rebuilds the suite from its stored settings with add false, so the registry is untouched. It
    * then runs init, so the copy has its own cipher, hash engine and transformers. Throws whatever
    * init throws.
    */
   public CipherSuite copy() throws Exception {
      CipherSuite rv = new CipherSuite(this.name, this.suiteId, this.keyExchange, this.hashAlgorithm, this.cipherName, this.keyLength * 8, this.recordFlag, this.fixedLength, false);
      rv.init();
      return rv;
   }

   /**
    * Returns a new, unkeyed engine on every call, so each result is independent.
    */
   public Hmac getHashEngine() throws Exception {
      return newHashEngine(this.hashAlgorithm);
   }

   /**
    * Handles codes 1 to 4 only. Any other code returns null; init then stores null, and
    * encryptOnce fails with a null pointer.
    */
   private static Hmac newHashEngine(int hashAlg) throws Exception {
      switch(hashAlg) {
      case 1:
         return new Md5Digest5();
      case 2:
         return new HmacSha1Key();
      case 3:
         return new Sha256Digest4();
      case 4:
         return new Sha384Digest2();
      default:
         return null;
      }
   }

   /**
    * Exact, case-sensitive String.equals over allCipherSuites, returning the first match or null.
    * A null name throws, since the list is filled during class loading.
    */
   private static CipherSuite forName(String name) {
      for(int i = 0; i < allCipherSuites.size(); ++i) {
         CipherSuite tmp = (CipherSuite)allCipherSuites.get(i);
         if(name.equals(tmp.name)) {
            return tmp;
         }
      }

      return null;
   }

   /**
    * One-shot keyed digest: a fresh engine keyed with key digests data, and nothing is kept
    * between calls.
    */
   public static byte[] encryptOnce(int hashAlg, byte[] key, byte[] data) throws Exception {
      Hmac engine = newHashEngine(hashAlg);
      engine.setBytes(key);
      return engine.digest(data);
   }

   /**
    * Expands secret and seed into desiredLength bytes by chaining keyed digests. Block i is the
    * digest, keyed with secret, of the previous block, the seed and the single byte i; blocks are
    * appended until there are enough. Checked exceptions are wrapped in DriverException, which
    * must be unchecked since the method declares none.
    */
   public static byte[] pHash(int hashAlg, byte[] secret, byte[] seed, int desiredLength) {
      try {
         Hmac e = newHashEngine(hashAlg);
         // rounds only caps the loop and is at least one hash output. Each round adds a whole
         // output, so the break below ends the loop well before the cap.
         int rounds = desiredLength;
         if(DigestFactory.getBitLength(e) / 8 > desiredLength) {
            rounds = DigestFactory.getBitLength(e) / 8;
         }

         // Example: an engine reporting 256 bits with desiredLength 0 gives rounds 32 and
         // desiredLength 32, so one block is produced and returned whole.
         if(desiredLength <= 0) {
            desiredLength = rounds;
         }

         ByteAccumulator b = new ByteAccumulator();
         byte[] prev = new byte[0];

         // Example: with 32-byte outputs and desiredLength 48, round 1 yields 32 bytes and round 2
         // brings the total to 64. The loop then breaks and the first 48 bytes are returned. The
         // counter is masked to one byte, so it would wrap after 255 rounds.
         for(int i = 1; i <= rounds; ++i) {
            // A fresh keyed engine per block keeps one block's digest state out of the next.
            Hmac e2 = newHashEngine(hashAlg);
            e2.setBytes(secret);
            // prev starts empty, so the first block digests just the seed followed by the byte 1.
            ByteAccumulator sec = new ByteAccumulator(prev);
            sec.append(seed);
            sec.appendByte((byte)(i & 255));
            prev = e2.digest(sec.toByteArray());
            b.append(prev);
            if(b.size() >= desiredLength) {
               break;
            }
         }

         // copyRange trims the surplus of the last block, so the result is exactly desiredLength
         // bytes.
         return b.copyRange(0, desiredLength);
      } catch (Exception ex) {
         throw new DriverException(ex);
      }
   }

   /**
    * Layout: a two-byte mulen, one byte holding sl.length + c.length, sl, c, one byte holding
    * lb.length, then lb. Example: mulen 32, a 6-byte sl, a 7-byte c and a 32-byte lb give 2 + 1 +
    * 6 + 7 + 1 + 32 = 49 bytes, with 13 in the first length byte. Each one-byte length field can
    * only carry values up to 255.
    */
   public static byte[] encodeParams(byte[] c, int mulen, byte[] lb, byte[] sl) {
      PacketBuffer ab = new PacketBuffer();
      ab.writeUInt16(mulen);
      ab.writeUInt8(sl.length + c.length);
      ab.writeBytes(sl);
      ab.writeBytes(c);
      ab.writeUInt8(lb.length);
      ab.writeBytes(lb);
      return ab.toByteArray();
   }

   /**
    * The arguments are reordered: label fills the c slot, seed the lb slot written last, and lb
    * the sl slot written first. The encoding is therefore the length, then lb followed by label,
    * then seed. That block becomes the seed for pHash, which returns exactly mulen bytes.
    */
   public static byte[] deriveWithLength(int hashAlg, byte[] mastersec, byte[] label, byte[] seed, int mulen, byte[] lb) {
      byte[] params = encodeParams(label, mulen, seed, lb);
      return pHash(hashAlg, mastersec, params, mulen);
   }

   /**
    * Output length is one hash output, taken from a throwaway engine for hashAlg; that is 32 bytes
    * when the engine reports 256 bits.
    */
   public static byte[] deriveKey(int hashAlg, byte[] mastersec, byte[] label, byte[] seed, byte[] lb) throws Exception {
      return deriveWithLength(hashAlg, mastersec, label, seed, DigestFactory.getBitLength(newHashEngine(hashAlg)) / 8, lb);
   }

   /**
    * The two ranges cover the elliptic-curve suites in the name table, 0xc001 to 0xc019 and 0xc023
    * to 0xc032. The ids 49178 to 49186 between them are excluded.
    */
   public static boolean isEccSuiteId(int id) {
      return id >= 49153 && id <= 49177 || id >= 49187 && id <= 49202;
   }

   /**
    * Returns true as soon as any element is an id inside isEccSuiteId's ranges, and false for an
    * empty vector. Elements must be Integers, or the cast throws.
    */
   public static boolean containsEcc(Vector eids) {
      for(int i = 0; i < eids.size(); ++i) {
         int egid = ((Integer)eids.get(i)).intValue();
         if(isEccSuiteId(egid)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Falls back to "Unknown (id)", with the id in decimal, when ByteArrays4.isEmpty reports the
    * looked-up name empty; nameOf(999) gives "Unknown (999)". Names from the table already carry
    * the hex id, unlike toString, which formats the id itself.
    */
   static String nameOf(int id) {
      String n = (String)NetworkUtils.mapGet(cipherSuiteNames, new Integer(id));
      if(ByteArrays4.isEmpty(n)) {
         n = "Unknown (" + id + ")";
      }

      return n;
   }

   /**
    * Called only by the static field initializer. Keys are Integer ids and values are display
    * strings ending in the hex id. It lists far more ids than are registered as suites, so a name
    * here does not mean the suite can be selected.
    */
   static Hashtable buildNameTable() {
      Hashtable rv = new Hashtable();
      NetworkUtils.mapPut(rv, new Integer(1), "TLS_RSA_WITH_NULL_MD5 (0x0001)");
      NetworkUtils.mapPut(rv, new Integer(2), "TLS_RSA_WITH_NULL_SHA (0x0002)");
      NetworkUtils.mapPut(rv, new Integer(3), "TLS_RSA_EXPORT_WITH_RC4_40_MD5 (0x0003)");
      NetworkUtils.mapPut(rv, new Integer(4), "TLS_RSA_WITH_RC4_128_MD5 (0x0004)");
      NetworkUtils.mapPut(rv, new Integer(5), "TLS_RSA_WITH_RC4_128_SHA (0x0005)");
      NetworkUtils.mapPut(rv, new Integer(6), "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5 (0x0006)");
      NetworkUtils.mapPut(rv, new Integer(7), "TLS_RSA_WITH_IDEA_CBC_SHA (0x0007)");
      NetworkUtils.mapPut(rv, new Integer(8), "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0008)");
      NetworkUtils.mapPut(rv, new Integer(9), "TLS_RSA_WITH_DES_CBC_SHA (0x0009)");
      NetworkUtils.mapPut(rv, new Integer(10), "TLS_RSA_WITH_3DES_EDE_CBC_SHA (0x000a)");
      NetworkUtils.mapPut(rv, new Integer(11), "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA (0x000b)");
      NetworkUtils.mapPut(rv, new Integer(12), "TLS_DH_DSS_WITH_DES_CBC_SHA (0x000c)");
      NetworkUtils.mapPut(rv, new Integer(13), "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA (0x000d)");
      NetworkUtils.mapPut(rv, new Integer(14), "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA (0x000e)");
      NetworkUtils.mapPut(rv, new Integer(15), "TLS_DH_RSA_WITH_DES_CBC_SHA (0x000f)");
      NetworkUtils.mapPut(rv, new Integer(16), "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA (0x0010)");
      NetworkUtils.mapPut(rv, new Integer(17), "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA (0x0011)");
      NetworkUtils.mapPut(rv, new Integer(18), "TLS_DHE_DSS_WITH_DES_CBC_SHA (0x0012)");
      NetworkUtils.mapPut(rv, new Integer(19), "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA (0x0013)");
      NetworkUtils.mapPut(rv, new Integer(20), "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0014)");
      NetworkUtils.mapPut(rv, new Integer(21), "TLS_DHE_RSA_WITH_DES_CBC_SHA (0x0015)");
      NetworkUtils.mapPut(rv, new Integer(22), "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA (0x0016)");
      NetworkUtils.mapPut(rv, new Integer(23), "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 (0x0017)");
      NetworkUtils.mapPut(rv, new Integer(24), "TLS_DH_anon_WITH_RC4_128_MD5 (0x0018)");
      NetworkUtils.mapPut(rv, new Integer(25), "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA (0x0019)");
      NetworkUtils.mapPut(rv, new Integer(26), "TLS_DH_anon_WITH_DES_CBC_SHA (0x001a)");
      NetworkUtils.mapPut(rv, new Integer(27), "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA (0x001b)");
      NetworkUtils.mapPut(rv, new Integer(28), "SSL_FORTEZZA_KEA_WITH_NULL_SHA (0x001c)");
      NetworkUtils.mapPut(rv, new Integer(29), "SSL_FORTEZZA_KEA_WITH_FORTEZZA_CBC_SHA (0x001d)");
      NetworkUtils.mapPut(rv, new Integer(30), "TLS_KRB5_WITH_DES_CBC_SHA (0x001e)");
      NetworkUtils.mapPut(rv, new Integer(31), "TLS_KRB5_WITH_3DES_EDE_CBC_SHA (0x001f)");
      NetworkUtils.mapPut(rv, new Integer(32), "TLS_KRB5_WITH_RC4_128_SHA (0x0020)");
      NetworkUtils.mapPut(rv, new Integer(33), "TLS_KRB5_WITH_IDEA_CBC_SHA (0x0021)");
      NetworkUtils.mapPut(rv, new Integer(34), "TLS_KRB5_WITH_DES_CBC_MD5 (0x0022)");
      NetworkUtils.mapPut(rv, new Integer(35), "TLS_KRB5_WITH_3DES_EDE_CBC_MD5 (0x0023)");
      NetworkUtils.mapPut(rv, new Integer(36), "TLS_KRB5_WITH_RC4_128_MD5 (0x0024)");
      NetworkUtils.mapPut(rv, new Integer(37), "TLS_KRB5_WITH_IDEA_CBC_MD5 (0x0025)");
      NetworkUtils.mapPut(rv, new Integer(38), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA (0x0026)");
      NetworkUtils.mapPut(rv, new Integer(39), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA (0x0027)");
      NetworkUtils.mapPut(rv, new Integer(40), "TLS_KRB5_EXPORT_WITH_RC4_40_SHA (0x0028)");
      NetworkUtils.mapPut(rv, new Integer(41), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5 (0x0029)");
      NetworkUtils.mapPut(rv, new Integer(42), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5 (0x002a)");
      NetworkUtils.mapPut(rv, new Integer(43), "TLS_KRB5_EXPORT_WITH_RC4_40_MD5 (0x002b)");
      NetworkUtils.mapPut(rv, new Integer(44), "TLS_PSK_WITH_NULL_SHA (0x002c)");
      NetworkUtils.mapPut(rv, new Integer(45), "TLS_DHE_PSK_WITH_NULL_SHA (0x002d)");
      NetworkUtils.mapPut(rv, new Integer(46), "TLS_RSA_PSK_WITH_NULL_SHA (0x002e)");
      NetworkUtils.mapPut(rv, new Integer(47), "TLS_RSA_WITH_AES_128_CBC_SHA (0x002f)");
      NetworkUtils.mapPut(rv, new Integer(48), "TLS_DH_DSS_WITH_AES_128_CBC_SHA (0x0030)");
      NetworkUtils.mapPut(rv, new Integer(49), "TLS_DH_RSA_WITH_AES_128_CBC_SHA (0x0031)");
      NetworkUtils.mapPut(rv, new Integer(50), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA (0x0032)");
      NetworkUtils.mapPut(rv, new Integer(51), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA (0x0033)");
      NetworkUtils.mapPut(rv, new Integer(52), "TLS_DH_anon_WITH_AES_128_CBC_SHA (0x0034)");
      NetworkUtils.mapPut(rv, new Integer(53), "TLS_RSA_WITH_AES_256_CBC_SHA (0x0035)");
      NetworkUtils.mapPut(rv, new Integer(54), "TLS_DH_DSS_WITH_AES_256_CBC_SHA (0x0036)");
      NetworkUtils.mapPut(rv, new Integer(55), "TLS_DH_RSA_WITH_AES_256_CBC_SHA (0x0037)");
      NetworkUtils.mapPut(rv, new Integer(56), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA (0x0038)");
      NetworkUtils.mapPut(rv, new Integer(57), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA (0x0039)");
      NetworkUtils.mapPut(rv, new Integer(58), "TLS_DH_anon_WITH_AES_256_CBC_SHA (0x003a)");
      NetworkUtils.mapPut(rv, new Integer(59), "TLS_RSA_WITH_NULL_SHA256 (0x003b)");
      NetworkUtils.mapPut(rv, new Integer(60), "TLS_RSA_WITH_AES_128_CBC_SHA256 (0x003c)");
      NetworkUtils.mapPut(rv, new Integer(61), "TLS_RSA_WITH_AES_256_CBC_SHA256 (0x003d)");
      NetworkUtils.mapPut(rv, new Integer(62), "TLS_DH_DSS_WITH_AES_128_CBC_SHA256 (0x003e)");
      NetworkUtils.mapPut(rv, new Integer(63), "TLS_DH_RSA_WITH_AES_128_CBC_SHA256 (0x003f)");
      NetworkUtils.mapPut(rv, new Integer(64), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 (0x0040)");
      NetworkUtils.mapPut(rv, new Integer(65), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0041)");
      NetworkUtils.mapPut(rv, new Integer(66), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0042)");
      NetworkUtils.mapPut(rv, new Integer(67), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0043)");
      NetworkUtils.mapPut(rv, new Integer(68), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0044)");
      NetworkUtils.mapPut(rv, new Integer(69), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0045)");
      NetworkUtils.mapPut(rv, new Integer(70), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA (0x0046)");
      NetworkUtils.mapPut(rv, new Integer(96), "TLS_RSA_EXPORT1024_WITH_RC4_56_MD5 (0x0060)");
      NetworkUtils.mapPut(rv, new Integer(97), "TLS_RSA_EXPORT1024_WITH_RC2_CBC_56_MD5 (0x0061)");
      NetworkUtils.mapPut(rv, new Integer(98), "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA (0x0062)");
      NetworkUtils.mapPut(rv, new Integer(99), "TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA (0x0063)");
      NetworkUtils.mapPut(rv, new Integer(100), "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA (0x0064)");
      NetworkUtils.mapPut(rv, new Integer(101), "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA (0x0065)");
      NetworkUtils.mapPut(rv, new Integer(102), "TLS_DHE_DSS_WITH_RC4_128_SHA (0x0066)");
      NetworkUtils.mapPut(rv, new Integer(103), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 (0x0067)");
      NetworkUtils.mapPut(rv, new Integer(104), "TLS_DH_DSS_WITH_AES_256_CBC_SHA256 (0x0068)");
      NetworkUtils.mapPut(rv, new Integer(105), "TLS_DH_RSA_WITH_AES_256_CBC_SHA256 (0x0069)");
      NetworkUtils.mapPut(rv, new Integer(106), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 (0x006a)");
      NetworkUtils.mapPut(rv, new Integer(107), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 (0x006b)");
      NetworkUtils.mapPut(rv, new Integer(108), "TLS_DH_anon_WITH_AES_128_CBC_SHA256 (0x006c)");
      NetworkUtils.mapPut(rv, new Integer(109), "TLS_DH_anon_WITH_AES_256_CBC_SHA256 (0x006d)");
      NetworkUtils.mapPut(rv, new Integer(128), "TLS_GOSTR341094_WITH_28147_CNT_IMIT (0x0080)");
      NetworkUtils.mapPut(rv, new Integer(129), "TLS_GOSTR341001_WITH_28147_CNT_IMIT (0x0081)");
      NetworkUtils.mapPut(rv, new Integer(130), "TLS_GOSTR341094_WITH_NULL_GOSTR3411 (0x0082)");
      NetworkUtils.mapPut(rv, new Integer(131), "TLS_GOSTR341001_WITH_NULL_GOSTR3411 (0x0083)");
      NetworkUtils.mapPut(rv, new Integer(132), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0084)");
      NetworkUtils.mapPut(rv, new Integer(133), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0085)");
      NetworkUtils.mapPut(rv, new Integer(134), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0086)");
      NetworkUtils.mapPut(rv, new Integer(135), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0087)");
      NetworkUtils.mapPut(rv, new Integer(136), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0088)");
      NetworkUtils.mapPut(rv, new Integer(137), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA (0x0089)");
      NetworkUtils.mapPut(rv, new Integer(138), "TLS_PSK_WITH_RC4_128_SHA (0x008a)");
      NetworkUtils.mapPut(rv, new Integer(139), "TLS_PSK_WITH_3DES_EDE_CBC_SHA (0x008b)");
      NetworkUtils.mapPut(rv, new Integer(140), "TLS_PSK_WITH_AES_128_CBC_SHA (0x008c)");
      NetworkUtils.mapPut(rv, new Integer(141), "TLS_PSK_WITH_AES_256_CBC_SHA (0x008d)");
      NetworkUtils.mapPut(rv, new Integer(142), "TLS_DHE_PSK_WITH_RC4_128_SHA (0x008e)");
      NetworkUtils.mapPut(rv, new Integer(143), "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA (0x008f)");
      NetworkUtils.mapPut(rv, new Integer(144), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA (0x0090)");
      NetworkUtils.mapPut(rv, new Integer(145), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA (0x0091)");
      NetworkUtils.mapPut(rv, new Integer(146), "TLS_RSA_PSK_WITH_RC4_128_SHA (0x0092)");
      NetworkUtils.mapPut(rv, new Integer(147), "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA (0x0093)");
      NetworkUtils.mapPut(rv, new Integer(148), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA (0x0094)");
      NetworkUtils.mapPut(rv, new Integer(149), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA (0x0095)");
      NetworkUtils.mapPut(rv, new Integer(150), "TLS_RSA_WITH_SEED_CBC_SHA (0x0096)");
      NetworkUtils.mapPut(rv, new Integer(151), "TLS_DH_DSS_WITH_SEED_CBC_SHA (0x0097)");
      NetworkUtils.mapPut(rv, new Integer(152), "TLS_DH_RSA_WITH_SEED_CBC_SHA (0x0098)");
      NetworkUtils.mapPut(rv, new Integer(153), "TLS_DHE_DSS_WITH_SEED_CBC_SHA (0x0099)");
      NetworkUtils.mapPut(rv, new Integer(154), "TLS_DHE_RSA_WITH_SEED_CBC_SHA (0x009a)");
      NetworkUtils.mapPut(rv, new Integer(155), "TLS_DH_anon_WITH_SEED_CBC_SHA (0x009b)");
      NetworkUtils.mapPut(rv, new Integer(156), "TLS_RSA_WITH_AES_128_GCM_SHA256 (0x009c)");
      NetworkUtils.mapPut(rv, new Integer(157), "TLS_RSA_WITH_AES_256_GCM_SHA384 (0x009d)");
      NetworkUtils.mapPut(rv, new Integer(158), "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 (0x009e)");
      NetworkUtils.mapPut(rv, new Integer(159), "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 (0x009f)");
      NetworkUtils.mapPut(rv, new Integer(160), "TLS_DH_RSA_WITH_AES_128_GCM_SHA256 (0x00a0)");
      NetworkUtils.mapPut(rv, new Integer(161), "TLS_DH_RSA_WITH_AES_256_GCM_SHA384 (0x00a1)");
      NetworkUtils.mapPut(rv, new Integer(162), "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 (0x00a2)");
      NetworkUtils.mapPut(rv, new Integer(163), "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 (0x00a3)");
      NetworkUtils.mapPut(rv, new Integer(164), "TLS_DH_DSS_WITH_AES_128_GCM_SHA256 (0x00a4)");
      NetworkUtils.mapPut(rv, new Integer(165), "TLS_DH_DSS_WITH_AES_256_GCM_SHA384 (0x00a5)");
      NetworkUtils.mapPut(rv, new Integer(166), "TLS_DH_anon_WITH_AES_128_GCM_SHA256 (0x00a6)");
      NetworkUtils.mapPut(rv, new Integer(167), "TLS_DH_anon_WITH_AES_256_GCM_SHA384 (0x00a7)");
      NetworkUtils.mapPut(rv, new Integer(168), "TLS_PSK_WITH_AES_128_GCM_SHA256 (0x00a8)");
      NetworkUtils.mapPut(rv, new Integer(169), "TLS_PSK_WITH_AES_256_GCM_SHA384 (0x00a9)");
      NetworkUtils.mapPut(rv, new Integer(170), "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256 (0x00aa)");
      NetworkUtils.mapPut(rv, new Integer(171), "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384 (0x00ab)");
      NetworkUtils.mapPut(rv, new Integer(172), "TLS_RSA_PSK_WITH_AES_128_GCM_SHA256 (0x00ac)");
      NetworkUtils.mapPut(rv, new Integer(173), "TLS_RSA_PSK_WITH_AES_256_GCM_SHA384 (0x00ad)");
      NetworkUtils.mapPut(rv, new Integer(174), "TLS_PSK_WITH_AES_128_CBC_SHA256 (0x00ae)");
      NetworkUtils.mapPut(rv, new Integer(175), "TLS_PSK_WITH_AES_256_CBC_SHA384 (0x00af)");
      NetworkUtils.mapPut(rv, new Integer(176), "TLS_PSK_WITH_NULL_SHA256 (0x00b0)");
      NetworkUtils.mapPut(rv, new Integer(177), "TLS_PSK_WITH_NULL_SHA384 (0x00b1)");
      NetworkUtils.mapPut(rv, new Integer(178), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA256 (0x00b2)");
      NetworkUtils.mapPut(rv, new Integer(179), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA384 (0x00b3)");
      NetworkUtils.mapPut(rv, new Integer(180), "TLS_DHE_PSK_WITH_NULL_SHA256 (0x00b4)");
      NetworkUtils.mapPut(rv, new Integer(181), "TLS_DHE_PSK_WITH_NULL_SHA384 (0x00b5)");
      NetworkUtils.mapPut(rv, new Integer(182), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA256 (0x00b6)");
      NetworkUtils.mapPut(rv, new Integer(183), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA384 (0x00b7)");
      NetworkUtils.mapPut(rv, new Integer(184), "TLS_RSA_PSK_WITH_NULL_SHA256 (0x00b8)");
      NetworkUtils.mapPut(rv, new Integer(185), "TLS_RSA_PSK_WITH_NULL_SHA384 (0x00b9)");
      NetworkUtils.mapPut(rv, new Integer(186), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00ba)");
      NetworkUtils.mapPut(rv, new Integer(187), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bb)");
      NetworkUtils.mapPut(rv, new Integer(188), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00bc)");
      NetworkUtils.mapPut(rv, new Integer(189), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bd)");
      NetworkUtils.mapPut(rv, new Integer(190), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00be)");
      NetworkUtils.mapPut(rv, new Integer(191), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256 (0x00bf)");
      NetworkUtils.mapPut(rv, new Integer(192), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c0)");
      NetworkUtils.mapPut(rv, new Integer(193), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c1)");
      NetworkUtils.mapPut(rv, new Integer(194), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c2)");
      NetworkUtils.mapPut(rv, new Integer(195), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c3)");
      NetworkUtils.mapPut(rv, new Integer(196), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c4)");
      NetworkUtils.mapPut(rv, new Integer(197), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256 (0x00c5)");
      // Ids 49153 to 49177 here, and 49187 to 49202 further down, are the ranges isEccSuiteId
      // accepts.
      NetworkUtils.mapPut(rv, new Integer(49153), "TLS_ECDH_ECDSA_WITH_NULL_SHA (0xc001)");
      NetworkUtils.mapPut(rv, new Integer(49154), "TLS_ECDH_ECDSA_WITH_RC4_128_SHA (0xc002)");
      NetworkUtils.mapPut(rv, new Integer(49155), "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc003)");
      NetworkUtils.mapPut(rv, new Integer(49156), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA (0xc004)");
      NetworkUtils.mapPut(rv, new Integer(49157), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA (0xc005)");
      NetworkUtils.mapPut(rv, new Integer(49158), "TLS_ECDHE_ECDSA_WITH_NULL_SHA (0xc006)");
      NetworkUtils.mapPut(rv, new Integer(49159), "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA (0xc007)");
      NetworkUtils.mapPut(rv, new Integer(49160), "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc008)");
      NetworkUtils.mapPut(rv, new Integer(49161), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA (0xc009)");
      NetworkUtils.mapPut(rv, new Integer(49162), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA (0xc00a)");
      NetworkUtils.mapPut(rv, new Integer(49163), "TLS_ECDH_RSA_WITH_NULL_SHA (0xc00b)");
      NetworkUtils.mapPut(rv, new Integer(49164), "TLS_ECDH_RSA_WITH_RC4_128_SHA (0xc00c)");
      NetworkUtils.mapPut(rv, new Integer(49165), "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA (0xc00d)");
      NetworkUtils.mapPut(rv, new Integer(49166), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA (0xc00e)");
      NetworkUtils.mapPut(rv, new Integer(49167), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA (0xc00f)");
      NetworkUtils.mapPut(rv, new Integer(49168), "TLS_ECDHE_RSA_WITH_NULL_SHA (0xc010)");
      NetworkUtils.mapPut(rv, new Integer(49169), "TLS_ECDHE_RSA_WITH_RC4_128_SHA (0xc011)");
      NetworkUtils.mapPut(rv, new Integer(49170), "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA (0xc012)");
      NetworkUtils.mapPut(rv, new Integer(49171), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA (0xc013)");
      NetworkUtils.mapPut(rv, new Integer(49172), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (0xc014)");
      NetworkUtils.mapPut(rv, new Integer(49173), "TLS_ECDH_anon_WITH_NULL_SHA (0xc015)");
      NetworkUtils.mapPut(rv, new Integer(49174), "TLS_ECDH_anon_WITH_RC4_128_SHA (0xc016)");
      NetworkUtils.mapPut(rv, new Integer(49175), "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA (0xc017)");
      NetworkUtils.mapPut(rv, new Integer(49176), "TLS_ECDH_anon_WITH_AES_128_CBC_SHA (0xc018)");
      NetworkUtils.mapPut(rv, new Integer(49177), "TLS_ECDH_anon_WITH_AES_256_CBC_SHA (0xc019)");
      // These SRP entries sit between the two elliptic-curve ranges, so isEccSuiteId rejects them.
      NetworkUtils.mapPut(rv, new Integer(49178), "TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA (0xc01a)");
      NetworkUtils.mapPut(rv, new Integer(49179), "TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA (0xc01b)");
      NetworkUtils.mapPut(rv, new Integer(49180), "TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA (0xc01c)");
      NetworkUtils.mapPut(rv, new Integer(49181), "TLS_SRP_SHA_WITH_AES_128_CBC_SHA (0xc01d)");
      NetworkUtils.mapPut(rv, new Integer(49182), "TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA (0xc01e)");
      NetworkUtils.mapPut(rv, new Integer(49183), "TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA (0xc01f)");
      NetworkUtils.mapPut(rv, new Integer(49184), "TLS_SRP_SHA_WITH_AES_256_CBC_SHA (0xc020)");
      NetworkUtils.mapPut(rv, new Integer(49185), "TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA (0xc021)");
      NetworkUtils.mapPut(rv, new Integer(49186), "TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA (0xc022)");
      NetworkUtils.mapPut(rv, new Integer(49187), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 (0xc023)");
      NetworkUtils.mapPut(rv, new Integer(49188), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 (0xc024)");
      NetworkUtils.mapPut(rv, new Integer(49189), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 (0xc025)");
      NetworkUtils.mapPut(rv, new Integer(49190), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 (0xc026)");
      NetworkUtils.mapPut(rv, new Integer(49191), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 (0xc027)");
      NetworkUtils.mapPut(rv, new Integer(49192), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 (0xc028)");
      NetworkUtils.mapPut(rv, new Integer(49193), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 (0xc029)");
      NetworkUtils.mapPut(rv, new Integer(49194), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 (0xc02a)");
      NetworkUtils.mapPut(rv, new Integer(49195), "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02b)");
      NetworkUtils.mapPut(rv, new Integer(49196), "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02c)");
      NetworkUtils.mapPut(rv, new Integer(49197), "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02d)");
      NetworkUtils.mapPut(rv, new Integer(49198), "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02e)");
      NetworkUtils.mapPut(rv, new Integer(49199), "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (0xc02f)");
      NetworkUtils.mapPut(rv, new Integer(49200), "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 (0xc030)");
      NetworkUtils.mapPut(rv, new Integer(49201), "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 (0xc031)");
      NetworkUtils.mapPut(rv, new Integer(49202), "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 (0xc032)");
      NetworkUtils.mapPut(rv, new Integer(49203), "TLS_ECDHE_PSK_WITH_RC4_128_SHA (0xc033)");
      NetworkUtils.mapPut(rv, new Integer(49204), "TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA (0xc034)");
      NetworkUtils.mapPut(rv, new Integer(49205), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA (0xc035)");
      NetworkUtils.mapPut(rv, new Integer(49206), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA (0xc036)");
      NetworkUtils.mapPut(rv, new Integer(49207), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256 (0xc037)");
      NetworkUtils.mapPut(rv, new Integer(49208), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384 (0xc038)");
      NetworkUtils.mapPut(rv, new Integer(49209), "TLS_ECDHE_PSK_WITH_NULL_SHA (0xc039)");
      NetworkUtils.mapPut(rv, new Integer(49210), "TLS_ECDHE_PSK_WITH_NULL_SHA256 (0xc03a)");
      NetworkUtils.mapPut(rv, new Integer(49211), "TLS_ECDHE_PSK_WITH_NULL_SHA384 (0xc03b)");
      NetworkUtils.mapPut(rv, new Integer(49212), "TLS_RSA_WITH_ARIA_128_CBC_SHA256 (0xc03c)");
      NetworkUtils.mapPut(rv, new Integer(49213), "TLS_RSA_WITH_ARIA_256_CBC_SHA384 (0xc03d)");
      NetworkUtils.mapPut(rv, new Integer(49214), "TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256 (0xc03e)");
      NetworkUtils.mapPut(rv, new Integer(49215), "TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384 (0xc03f)");
      NetworkUtils.mapPut(rv, new Integer(49216), "TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc040)");
      NetworkUtils.mapPut(rv, new Integer(49217), "TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc041)");
      NetworkUtils.mapPut(rv, new Integer(49218), "TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256 (0xc042)");
      NetworkUtils.mapPut(rv, new Integer(49219), "TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384 (0xc043)");
      NetworkUtils.mapPut(rv, new Integer(49220), "TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc044)");
      NetworkUtils.mapPut(rv, new Integer(49221), "TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc045)");
      NetworkUtils.mapPut(rv, new Integer(49222), "TLS_DH_anon_WITH_ARIA_128_CBC_SHA256 (0xc046)");
      NetworkUtils.mapPut(rv, new Integer(49223), "TLS_DH_anon_WITH_ARIA_256_CBC_SHA384 (0xc047)");
      NetworkUtils.mapPut(rv, new Integer(49224), "TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc048)");
      NetworkUtils.mapPut(rv, new Integer(49225), "TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc049)");
      NetworkUtils.mapPut(rv, new Integer(49226), "TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc04a)");
      NetworkUtils.mapPut(rv, new Integer(49227), "TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc04b)");
      NetworkUtils.mapPut(rv, new Integer(49228), "TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04c)");
      NetworkUtils.mapPut(rv, new Integer(49229), "TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04d)");
      NetworkUtils.mapPut(rv, new Integer(49230), "TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04e)");
      NetworkUtils.mapPut(rv, new Integer(49231), "TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04f)");
      NetworkUtils.mapPut(rv, new Integer(49232), "TLS_RSA_WITH_ARIA_128_GCM_SHA256 (0xc050)");
      NetworkUtils.mapPut(rv, new Integer(49233), "TLS_RSA_WITH_ARIA_256_GCM_SHA384 (0xc051)");
      NetworkUtils.mapPut(rv, new Integer(49234), "TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc052)");
      NetworkUtils.mapPut(rv, new Integer(49235), "TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc053)");
      NetworkUtils.mapPut(rv, new Integer(49236), "TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc054)");
      NetworkUtils.mapPut(rv, new Integer(49237), "TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc055)");
      NetworkUtils.mapPut(rv, new Integer(49238), "TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256 (0xc056)");
      NetworkUtils.mapPut(rv, new Integer(49239), "TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384 (0xc057)");
      NetworkUtils.mapPut(rv, new Integer(49240), "TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256 (0xc058)");
      NetworkUtils.mapPut(rv, new Integer(49241), "TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384 (0xc059)");
      NetworkUtils.mapPut(rv, new Integer(49242), "TLS_DH_anon_WITH_ARIA_128_GCM_SHA256 (0xc05a)");
      NetworkUtils.mapPut(rv, new Integer(49243), "TLS_DH_anon_WITH_ARIA_256_GCM_SHA384 (0xc05b)");
      NetworkUtils.mapPut(rv, new Integer(49244), "TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05c)");
      NetworkUtils.mapPut(rv, new Integer(49245), "TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05d)");
      NetworkUtils.mapPut(rv, new Integer(49246), "TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05e)");
      NetworkUtils.mapPut(rv, new Integer(49247), "TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05f)");
      NetworkUtils.mapPut(rv, new Integer(49248), "TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc060)");
      NetworkUtils.mapPut(rv, new Integer(49249), "TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc061)");
      NetworkUtils.mapPut(rv, new Integer(49250), "TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc062)");
      NetworkUtils.mapPut(rv, new Integer(49251), "TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc063)");
      NetworkUtils.mapPut(rv, new Integer(49252), "TLS_PSK_WITH_ARIA_128_CBC_SHA256 (0xc064)");
      NetworkUtils.mapPut(rv, new Integer(49253), "TLS_PSK_WITH_ARIA_256_CBC_SHA384 (0xc065)");
      NetworkUtils.mapPut(rv, new Integer(49254), "TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc066)");
      NetworkUtils.mapPut(rv, new Integer(49255), "TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc067)");
      NetworkUtils.mapPut(rv, new Integer(49256), "TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256 (0xc068)");
      NetworkUtils.mapPut(rv, new Integer(49257), "TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384 (0xc069)");
      NetworkUtils.mapPut(rv, new Integer(49258), "TLS_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06a)");
      NetworkUtils.mapPut(rv, new Integer(49259), "TLS_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06b)");
      NetworkUtils.mapPut(rv, new Integer(49260), "TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06c)");
      NetworkUtils.mapPut(rv, new Integer(49261), "TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06d)");
      NetworkUtils.mapPut(rv, new Integer(49262), "TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06e)");
      NetworkUtils.mapPut(rv, new Integer(49263), "TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06f)");
      NetworkUtils.mapPut(rv, new Integer(49264), "TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc070)");
      NetworkUtils.mapPut(rv, new Integer(49265), "TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc071)");
      NetworkUtils.mapPut(rv, new Integer(49266), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc072)");
      NetworkUtils.mapPut(rv, new Integer(49267), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc073)");
      NetworkUtils.mapPut(rv, new Integer(49268), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc074)");
      NetworkUtils.mapPut(rv, new Integer(49269), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc075)");
      NetworkUtils.mapPut(rv, new Integer(49270), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc076)");
      NetworkUtils.mapPut(rv, new Integer(49271), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc077)");
      NetworkUtils.mapPut(rv, new Integer(49272), "TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc078)");
      NetworkUtils.mapPut(rv, new Integer(49273), "TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc079)");
      NetworkUtils.mapPut(rv, new Integer(49274), "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07a)");
      NetworkUtils.mapPut(rv, new Integer(49275), "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07b)");
      NetworkUtils.mapPut(rv, new Integer(49276), "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07c)");
      NetworkUtils.mapPut(rv, new Integer(49277), "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07d)");
      NetworkUtils.mapPut(rv, new Integer(49278), "TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07e)");
      NetworkUtils.mapPut(rv, new Integer(49279), "TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07f)");
      NetworkUtils.mapPut(rv, new Integer(49280), "TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc080)");
      NetworkUtils.mapPut(rv, new Integer(49281), "TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc081)");
      NetworkUtils.mapPut(rv, new Integer(49282), "TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc082)");
      NetworkUtils.mapPut(rv, new Integer(49283), "TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc083)");
      NetworkUtils.mapPut(rv, new Integer(49284), "TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256 (0xc084)");
      NetworkUtils.mapPut(rv, new Integer(49285), "TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384 (0xc085)");
      NetworkUtils.mapPut(rv, new Integer(49286), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc086)");
      NetworkUtils.mapPut(rv, new Integer(49287), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc087)");
      NetworkUtils.mapPut(rv, new Integer(49288), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc088)");
      NetworkUtils.mapPut(rv, new Integer(49289), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc089)");
      NetworkUtils.mapPut(rv, new Integer(49290), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08a)");
      NetworkUtils.mapPut(rv, new Integer(49291), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08b)");
      NetworkUtils.mapPut(rv, new Integer(49292), "TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08c)");
      NetworkUtils.mapPut(rv, new Integer(49293), "TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08d)");
      NetworkUtils.mapPut(rv, new Integer(49294), "TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc08e)");
      NetworkUtils.mapPut(rv, new Integer(49295), "TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc08f)");
      NetworkUtils.mapPut(rv, new Integer(49296), "TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc090)");
      NetworkUtils.mapPut(rv, new Integer(49297), "TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc091)");
      NetworkUtils.mapPut(rv, new Integer(49298), "TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc092)");
      NetworkUtils.mapPut(rv, new Integer(49299), "TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc093)");
      NetworkUtils.mapPut(rv, new Integer(49300), "TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc094)");
      NetworkUtils.mapPut(rv, new Integer(49301), "TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc095)");
      NetworkUtils.mapPut(rv, new Integer(49302), "TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc096)");
      NetworkUtils.mapPut(rv, new Integer(49303), "TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc097)");
      NetworkUtils.mapPut(rv, new Integer(49304), "TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc098)");
      NetworkUtils.mapPut(rv, new Integer(49305), "TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc099)");
      NetworkUtils.mapPut(rv, new Integer(49306), "TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc09a)");
      NetworkUtils.mapPut(rv, new Integer(49307), "TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc09b)");
      NetworkUtils.mapPut(rv, new Integer(49308), "TLS_RSA_WITH_AES_128_CCM (0xc09c)");
      NetworkUtils.mapPut(rv, new Integer(49309), "TLS_RSA_WITH_AES_256_CCM (0xc09d)");
      NetworkUtils.mapPut(rv, new Integer(49310), "TLS_DHE_RSA_WITH_AES_128_CCM (0xc09e)");
      NetworkUtils.mapPut(rv, new Integer(49311), "TLS_DHE_RSA_WITH_AES_256_CCM (0xc09f)");
      NetworkUtils.mapPut(rv, new Integer(49312), "TLS_RSA_WITH_AES_128_CCM_8 (0xc0a0)");
      NetworkUtils.mapPut(rv, new Integer(49313), "TLS_RSA_WITH_AES_256_CCM_8 (0xc0a1)");
      NetworkUtils.mapPut(rv, new Integer(49314), "TLS_DHE_RSA_WITH_AES_128_CCM_8 (0xc0a2)");
      NetworkUtils.mapPut(rv, new Integer(49315), "TLS_DHE_RSA_WITH_AES_256_CCM_8 (0xc0a3)");
      NetworkUtils.mapPut(rv, new Integer(49316), "TLS_PSK_WITH_AES_128_CCM (0xc0a4)");
      NetworkUtils.mapPut(rv, new Integer(49317), "TLS_PSK_WITH_AES_256_CCM (0xc0a5)");
      NetworkUtils.mapPut(rv, new Integer(49318), "TLS_DHE_PSK_WITH_AES_128_CCM (0xc0a6)");
      NetworkUtils.mapPut(rv, new Integer(49319), "TLS_DHE_PSK_WITH_AES_256_CCM (0xc0a7)");
      NetworkUtils.mapPut(rv, new Integer(49320), "TLS_PSK_WITH_AES_128_CCM_8 (0xc0a8)");
      NetworkUtils.mapPut(rv, new Integer(49321), "TLS_PSK_WITH_AES_256_CCM_8 (0xc0a9)");
      NetworkUtils.mapPut(rv, new Integer(49322), "TLS_PSK_DHE_WITH_AES_128_CCM_8 (0xc0aa)");
      NetworkUtils.mapPut(rv, new Integer(49323), "TLS_PSK_DHE_WITH_AES_256_CCM_8 (0xc0ab)");
      NetworkUtils.mapPut(rv, new Integer(49324), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM (0xc0ac)");
      NetworkUtils.mapPut(rv, new Integer(49325), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM (0xc0ad)");
      NetworkUtils.mapPut(rv, new Integer(49326), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8 (0xc0ae)");
      NetworkUtils.mapPut(rv, new Integer(49327), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8 (0xc0af)");
      NetworkUtils.mapPut(rv, new Integer(52243), "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc13)");
      NetworkUtils.mapPut(rv, new Integer(52244), "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc14)");
      NetworkUtils.mapPut(rv, new Integer(52245), "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc15)");
      NetworkUtils.mapPut(rv, new Integer(65278), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xfefe)");
      NetworkUtils.mapPut(rv, new Integer(65279), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xfeff)");
      NetworkUtils.mapPut(rv, new Integer(65504), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xffe0)");
      NetworkUtils.mapPut(rv, new Integer(65505), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xffe1)");
      // Ids above 65535 carry three hex bytes in their names. Their bits 16 to 23 are set, so the
      // constructor's check would keep such ids out of allCipherSuites.
      NetworkUtils.mapPut(rv, new Integer(65664), "SSL2_RC4_128_WITH_MD5 (0x010080)");
      NetworkUtils.mapPut(rv, new Integer(131200), "SSL2_RC4_128_EXPORT40_WITH_MD5 (0x020080)");
      NetworkUtils.mapPut(rv, new Integer(196736), "SSL2_RC2_128_CBC_WITH_MD5 (0x030080)");
      NetworkUtils.mapPut(rv, new Integer(262272), "SSL2_RC2_128_CBC_EXPORT40_WITH_MD5 (0x040080)");
      NetworkUtils.mapPut(rv, new Integer(327808), "SSL2_IDEA_128_CBC_WITH_MD5 (0x050080)");
      NetworkUtils.mapPut(rv, new Integer(393280), "SSL2_DES_64_CBC_WITH_MD5 (0x060040)");
      NetworkUtils.mapPut(rv, new Integer(458944), "SSL2_DES_192_EDE3_CBC_WITH_MD5 (0x0700c0)");
      // The first three ids here are the registered suites that getNonceSize and the 772 version
      // checks single out.
      NetworkUtils.mapPut(rv, new Integer(4865), "TLS_AES_128_GCM_SHA256 (0x1301)");
      NetworkUtils.mapPut(rv, new Integer(4866), "TLS_AES_256_GCM_SHA384 (0x1302)");
      NetworkUtils.mapPut(rv, new Integer(4867), "TLS_CHACHA20_POLY1305_SHA256 (0x1303)");
      NetworkUtils.mapPut(rv, new Integer(4868), "TLS_AES_256_GCM_SHA384 (0x1304)");
      NetworkUtils.mapPut(rv, new Integer(4869), "TLS_AES_128_GCM_SHA256 (0x1305)");
      return rv;
   }

}
