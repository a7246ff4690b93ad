/*
 * Holds a registry of TLS cipher suites and, for one suite at a time, the cipher engine, keyed
 * hash and keys that protect records. Each static constant below runs the constructor at class
 * load, and the constructor registers it in suitesById and suitesList. forId hands out an
 * initialized copy, while supportedIds, select and negotiate filter the registry by name policy,
 * protocol version, export status and certificate key type. On a copy, initCipher must run before
 * the engine-dependent calls such as isAead, getEncryptor and encryptRecord, and setKeys or
 * initAead load keys before records pass through encryptRecord or decryptRecord. The static
 * helpers pHash, prf and deriveKeys build key material by chained keyed hashing over a packed
 * seed, and namesById gives display names for ids whether or not a suite is registered.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

public class CipherSuite
{
     /**
      * Registry from Integer id to suite object, filled by the constructor whenever isTLS is true;
      * forId, select and negotiate look suites up here. It sits above the suite constants because
      * Java runs static initializers in textual order, so it is built before the first constant's
      * constructor writes into it.
      */
     private static Hashtable suitesById = new Hashtable();

    /**
     * Registered suites whose ids fit in 16 bits, in the declaration order of the constants below;
     * that order is the default preference order of supportedIds and the search order of idOf and
     * forName. It must be initialized before the constants, because suitesList.add in the
     * constructor would throw NullPointerException on a null Vector.
     */
    private static Vector suitesList = new Vector();
    /**
     * Display names keyed by Integer id, covering far more ids than are registered as suites; only
     * nameFor reads it. buildNames uses neither registry, so its position among the static fields
     * does not matter.
     */
    private static Hashtable namesById = buildNames();

    /**
     * The name as written in the constant, used by matchesName, forName, idOf and toString; some
     * names mix case, such as TLS_DH_anon_WITH_RC4_128_MD5, which matters for the case-sensitive
     * forName.
     */
    private String suiteName;
    private int suiteId;
    /**
     * Key exchange code classified by the is...Keyed methods, isAnonymous, isExport and
     * getKexName. Code 0, carried by the three TLS_AES/CHACHA suites, falls into none of those
     * groups, so getKexName returns null for them and every is... test is false.
     */
    private int keyExchange;
    /**
     * Hash code that picks the keyed-hash class in newBulkCipher, the name in getHashName and the
     * pad arrays in getIpad and getOpad.
     */
    private int hashId;
    /**
     * Value handed back by getIvLengthFor for the versions it accepts; the table uses 1 or 2.
     */
    private int ivLength;
    /**
     * Returned by getVerifyDataLength; the table sets it to 12 or 0, and it has no effect on
     * getAeadTagLength, which is always 16 or 0.
     */
    private int tagLength;
    private String cipherName;
    /**
     * Key length in bytes: the constructor divides the bit count by 8 and copy multiplies it back,
     * so 256 becomes 32 and round-trips to 256.
     */
    private int keyLength;

     /**
      * Keyed hash made by createBulkCipher during initCipher; setEncryptKey keys it, and
      * transformBlock and getCipherKeyLength read it, so all of them need initCipher first.
      */
     private Hmac bulkCipher;
    /**
     * The last key passed to setEncryptKey, stored only after the keyed hash has accepted it.
     */
    private byte[] encryptKey;
    /**
     * Engine from CryptoFactory.createEngine; it is null until initCipher runs, and while it is
     * null isAead and isStreamCipher report false because instanceof is false for null.
     */
    private BlockCipher2 engine;
    /**
     * Transforms cached on first request by getEncryptor and getDecryptor; every later record
     * reuses the same object, and initAead initializes that same cached object.
     */
    private BlockTransform2 encryptor;
    private BlockTransform2 decryptor;
    /**
     * Written by setImplicitIv and also by setMacSecret, and read by getImplicitIv, getMacSecret
     * and getSalt: all five share this one field, so the last write wins.
     */
    private byte[] implicitIv;
    /**
     * Protocol version the suite needs: supportedIds drops suites above maxVersion, and select
     * treats 772 specially under allowSelf. The two shorter constructors set it to 768.
     */
    private int protocolVersion;

    // 0x36 pad, 48 bytes for MD5
     public static final byte[] IPAD_MD5 = {54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54,
            54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54};
    // 0x36 pad, 40 bytes for SHA1
    public static final byte[] IPAD_SHA1 = {54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54,
            54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54, 54};
    // 0x5c pad, 48 bytes for MD5
    public static final byte[] OPAD_MD5 = {92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92,
            92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92};
    // 0x5c pad, 40 bytes for SHA1
    public static final byte[] OPAD_SHA1 = {92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92,
            92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92};

    // Registered cipher suites
    static CipherSuite TLS_AES_128_GCM_SHA256 = new CipherSuite("TLS_AES_128_GCM_SHA256", 4865, 0, 3, "AES-GCM", 128, 1, 0, 772, true);
    /**
     * Arguments in order: name, id, key exchange code, hash code, cipher name, key length in bits,
     * IV length, tag length, protocol version, and the flag that registers the suite. Declaration
     * order here becomes suitesList order, so moving a line changes the default preference order
     * that supportedIds returns.
     */
    static CipherSuite TLS_AES_256_GCM_SHA384 = new CipherSuite("TLS_AES_256_GCM_SHA384", 4866, 0, 4, "AES-GCM", 256, 2, 0, 772, true);
    static CipherSuite TLS_CHACHA20_POLY1305_SHA256 = new CipherSuite("TLS_CHACHA20_POLY1305_SHA256", 4867, 0, 3, "CHACHA20-POLY1305", 256, 1, 0, 772, true);
    static CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 107, 7, 3, "AES", 256, 1, 12, 771, true);
    static CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 = new CipherSuite("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 106, 5, 3, "AES", 256, 1, 12, 771, true);
    /**
     * Constants with eight arguments go through the shortest constructor, which registers them
     * with protocol version 768, the lowest value in this table, so supportedIds keeps them for
     * any maxVersion of at least 768.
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
    static CipherSuite TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 25, 10, 2, "DES", 40, 1, 12);
    static CipherSuite TLS_RSA_WITH_RC4_128_MD5 = new CipherSuite("TLS_RSA_WITH_RC4_128_MD5", 4, 1, 1, "RC4", 128, 1, 12);
    static CipherSuite TLS_RSA_WITH_RC4_128_SHA = new CipherSuite("TLS_RSA_WITH_RC4_128_SHA", 5, 1, 2, "RC4", 128, 1, 12);
    static CipherSuite TLS_DH_anon_WITH_RC4_128_MD5 = new CipherSuite("TLS_DH_anon_WITH_RC4_128_MD5", 24, 9, 1, "RC4", 128, 1, 12);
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
    static CipherSuite TLS_DH_anon_WITH_AES_128_GCM_SHA256 = new CipherSuite("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 166, 9, 3, "AES-GCM", 128, 1, 12, 771, true);
    static CipherSuite TLS_DH_anon_WITH_AES_256_GCM_SHA384 = new CipherSuite("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 167, 9, 4, "AES-GCM", 256, 2, 12, 771, true);
    /**
     * The EC constants carry version 769 in their CBC_SHA forms and 771 in their SHA256/SHA384
     * forms; their key exchange codes 11 to 15 are what isEcKeyed and select's EC branch test.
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
     * Returns a display name for an id; unlike forId it reads only namesById and never touches the
     * suite registry, so it also names ids that have no suite object.
     */
    static String nameFor(int x)
    {
        String y = (String) NetUtils.mapGet(namesById, Integer.valueOf(x));

        // An id with no entry, or whose entry StringUtil4.isEmpty rejects, falls back to a decimal
        // form: nameFor(999) gives "Unknown (999)", while nameFor(47) gives
        // "TLS_RSA_WITH_AES_128_CBC_SHA (0x002f)".
        if (StringUtil4.isEmpty(y)) 
        {
            y = "Unknown (" + x + ")";
        }

        return y;
    }

    /**
     * Builds the id-to-name table once, when namesById is initialized; each key is the plain int
     * id, and each value repeats that id in hex inside parentheses.
     */
    static Hashtable buildNames()
    {
        Hashtable names = new Hashtable();

        // Entries are grouped by family with gaps, for example 71 to 95 and 110 to 127, where no
        // name is stored; nameFor reports ids in those gaps as unknown.
        NetUtils.mapPut(names, Integer.valueOf(1), "TLS_RSA_WITH_NULL_MD5 (0x0001)");
        NetUtils.mapPut(names, Integer.valueOf(2), "TLS_RSA_WITH_NULL_SHA (0x0002)");
        NetUtils.mapPut(names, Integer.valueOf(3), "TLS_RSA_EXPORT_WITH_RC4_40_MD5 (0x0003)");
        NetUtils.mapPut(names, Integer.valueOf(4), "TLS_RSA_WITH_RC4_128_MD5 (0x0004)");
        NetUtils.mapPut(names, Integer.valueOf(5), "TLS_RSA_WITH_RC4_128_SHA (0x0005)");
        NetUtils.mapPut(names, Integer.valueOf(6), "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5 (0x0006)");
        NetUtils.mapPut(names, Integer.valueOf(7), "TLS_RSA_WITH_IDEA_CBC_SHA (0x0007)");
        NetUtils.mapPut(names, Integer.valueOf(8), "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0008)");
        NetUtils.mapPut(names, Integer.valueOf(9), "TLS_RSA_WITH_DES_CBC_SHA (0x0009)");
        NetUtils.mapPut(names, Integer.valueOf(10), "TLS_RSA_WITH_3DES_EDE_CBC_SHA (0x000a)");
        NetUtils.mapPut(names, Integer.valueOf(11), "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA (0x000b)");
        NetUtils.mapPut(names, Integer.valueOf(12), "TLS_DH_DSS_WITH_DES_CBC_SHA (0x000c)");
        NetUtils.mapPut(names, Integer.valueOf(13), "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA (0x000d)");
        NetUtils.mapPut(names, Integer.valueOf(14), "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA (0x000e)");
        NetUtils.mapPut(names, Integer.valueOf(15), "TLS_DH_RSA_WITH_DES_CBC_SHA (0x000f)");
        NetUtils.mapPut(names, Integer.valueOf(16), "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA (0x0010)");
        NetUtils.mapPut(names, Integer.valueOf(17), "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA (0x0011)");
        NetUtils.mapPut(names, Integer.valueOf(18), "TLS_DHE_DSS_WITH_DES_CBC_SHA (0x0012)");
        NetUtils.mapPut(names, Integer.valueOf(19), "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA (0x0013)");
        NetUtils.mapPut(names, Integer.valueOf(20), "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0014)");
        NetUtils.mapPut(names, Integer.valueOf(21), "TLS_DHE_RSA_WITH_DES_CBC_SHA (0x0015)");
        NetUtils.mapPut(names, Integer.valueOf(22), "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA (0x0016)");
        NetUtils.mapPut(names, Integer.valueOf(23), "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 (0x0017)");
        NetUtils.mapPut(names, Integer.valueOf(24), "TLS_DH_anon_WITH_RC4_128_MD5 (0x0018)");
        NetUtils.mapPut(names, Integer.valueOf(25), "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA (0x0019)");
        NetUtils.mapPut(names, Integer.valueOf(26), "TLS_DH_anon_WITH_DES_CBC_SHA (0x001a)");
        NetUtils.mapPut(names, Integer.valueOf(27), "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA (0x001b)");
        NetUtils.mapPut(names, Integer.valueOf(28), "SSL_FORTEZZA_KEA_WITH_NULL_SHA (0x001c)");
        NetUtils.mapPut(names, Integer.valueOf(29), "SSL_FORTEZZA_KEA_WITH_FORTEZZA_CBC_SHA (0x001d)");
        NetUtils.mapPut(names, Integer.valueOf(30), "TLS_KRB5_WITH_DES_CBC_SHA (0x001e)");
        NetUtils.mapPut(names, Integer.valueOf(31), "TLS_KRB5_WITH_3DES_EDE_CBC_SHA (0x001f)");
        NetUtils.mapPut(names, Integer.valueOf(32), "TLS_KRB5_WITH_RC4_128_SHA (0x0020)");
        NetUtils.mapPut(names, Integer.valueOf(33), "TLS_KRB5_WITH_IDEA_CBC_SHA (0x0021)");
        NetUtils.mapPut(names, Integer.valueOf(34), "TLS_KRB5_WITH_DES_CBC_MD5 (0x0022)");
        NetUtils.mapPut(names, Integer.valueOf(35), "TLS_KRB5_WITH_3DES_EDE_CBC_MD5 (0x0023)");
        NetUtils.mapPut(names, Integer.valueOf(36), "TLS_KRB5_WITH_RC4_128_MD5 (0x0024)");
        NetUtils.mapPut(names, Integer.valueOf(37), "TLS_KRB5_WITH_IDEA_CBC_MD5 (0x0025)");
        NetUtils.mapPut(names, Integer.valueOf(38), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA (0x0026)");
        NetUtils.mapPut(names, Integer.valueOf(39), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA (0x0027)");
        NetUtils.mapPut(names, Integer.valueOf(40), "TLS_KRB5_EXPORT_WITH_RC4_40_SHA (0x0028)");
        NetUtils.mapPut(names, Integer.valueOf(41), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5 (0x0029)");
        NetUtils.mapPut(names, Integer.valueOf(42), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5 (0x002a)");
        NetUtils.mapPut(names, Integer.valueOf(43), "TLS_KRB5_EXPORT_WITH_RC4_40_MD5 (0x002b)");

        NetUtils.mapPut(names, Integer.valueOf(44), "TLS_PSK_WITH_NULL_SHA (0x002c)");
        NetUtils.mapPut(names, Integer.valueOf(45), "TLS_DHE_PSK_WITH_NULL_SHA (0x002d)");
        NetUtils.mapPut(names, Integer.valueOf(46), "TLS_RSA_PSK_WITH_NULL_SHA (0x002e)");

        NetUtils.mapPut(names, Integer.valueOf(47), "TLS_RSA_WITH_AES_128_CBC_SHA (0x002f)");
        NetUtils.mapPut(names, Integer.valueOf(48), "TLS_DH_DSS_WITH_AES_128_CBC_SHA (0x0030)");
        NetUtils.mapPut(names, Integer.valueOf(49), "TLS_DH_RSA_WITH_AES_128_CBC_SHA (0x0031)");
        NetUtils.mapPut(names, Integer.valueOf(50), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA (0x0032)");

        NetUtils.mapPut(names, Integer.valueOf(51), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA (0x0033)");
        NetUtils.mapPut(names, Integer.valueOf(52), "TLS_DH_anon_WITH_AES_128_CBC_SHA (0x0034)");
        NetUtils.mapPut(names, Integer.valueOf(53), "TLS_RSA_WITH_AES_256_CBC_SHA (0x0035)");
        NetUtils.mapPut(names, Integer.valueOf(54), "TLS_DH_DSS_WITH_AES_256_CBC_SHA (0x0036)");
        NetUtils.mapPut(names, Integer.valueOf(55), "TLS_DH_RSA_WITH_AES_256_CBC_SHA (0x0037)");
        NetUtils.mapPut(names, Integer.valueOf(56), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA (0x0038)");
        NetUtils.mapPut(names, Integer.valueOf(57), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA (0x0039)");
        NetUtils.mapPut(names, Integer.valueOf(58), "TLS_DH_anon_WITH_AES_256_CBC_SHA (0x003a)");
        NetUtils.mapPut(names, Integer.valueOf(59), "TLS_RSA_WITH_NULL_SHA256 (0x003b)");

        NetUtils.mapPut(names, Integer.valueOf(60), "TLS_RSA_WITH_AES_128_CBC_SHA256 (0x003c)");
        NetUtils.mapPut(names, Integer.valueOf(61), "TLS_RSA_WITH_AES_256_CBC_SHA256 (0x003d)");
        NetUtils.mapPut(names, Integer.valueOf(62), "TLS_DH_DSS_WITH_AES_128_CBC_SHA256 (0x003e)");
        NetUtils.mapPut(names, Integer.valueOf(63), "TLS_DH_RSA_WITH_AES_128_CBC_SHA256 (0x003f)");
        NetUtils.mapPut(names, Integer.valueOf(64), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 (0x0040)");
        NetUtils.mapPut(names, Integer.valueOf(65), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0041)");
        NetUtils.mapPut(names, Integer.valueOf(66), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0042)");
        NetUtils.mapPut(names, Integer.valueOf(67), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0043)");
        NetUtils.mapPut(names, Integer.valueOf(68), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0044)");
        NetUtils.mapPut(names, Integer.valueOf(69), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0045)");
        NetUtils.mapPut(names, Integer.valueOf(70), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA (0x0046)");

        NetUtils.mapPut(names, Integer.valueOf(96), "TLS_RSA_EXPORT1024_WITH_RC4_56_MD5 (0x0060)");
        NetUtils.mapPut(names, Integer.valueOf(97), "TLS_RSA_EXPORT1024_WITH_RC2_CBC_56_MD5 (0x0061)");
        NetUtils.mapPut(names, Integer.valueOf(98), "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA (0x0062)");
        NetUtils.mapPut(names, Integer.valueOf(99), "TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA (0x0063)");
        NetUtils.mapPut(names, Integer.valueOf(100), "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA (0x0064)");
        NetUtils.mapPut(names, Integer.valueOf(101), "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA (0x0065)");
        NetUtils.mapPut(names, Integer.valueOf(102), "TLS_DHE_DSS_WITH_RC4_128_SHA (0x0066)");

        NetUtils.mapPut(names, Integer.valueOf(103), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 (0x0067)");
        NetUtils.mapPut(names, Integer.valueOf(104), "TLS_DH_DSS_WITH_AES_256_CBC_SHA256 (0x0068)");
        NetUtils.mapPut(names, Integer.valueOf(105), "TLS_DH_RSA_WITH_AES_256_CBC_SHA256 (0x0069)");
        NetUtils.mapPut(names, Integer.valueOf(106), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 (0x006a)");
        NetUtils.mapPut(names, Integer.valueOf(107), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 (0x006b)");
        NetUtils.mapPut(names, Integer.valueOf(108), "TLS_DH_anon_WITH_AES_128_CBC_SHA256 (0x006c)");
        NetUtils.mapPut(names, Integer.valueOf(109), "TLS_DH_anon_WITH_AES_256_CBC_SHA256 (0x006d)");

        // GOST
        NetUtils.mapPut(names, Integer.valueOf(128), "TLS_GOSTR341094_WITH_28147_CNT_IMIT (0x0080)");
        NetUtils.mapPut(names, Integer.valueOf(129), "TLS_GOSTR341001_WITH_28147_CNT_IMIT (0x0081)");
        NetUtils.mapPut(names, Integer.valueOf(130), "TLS_GOSTR341094_WITH_NULL_GOSTR3411 (0x0082)");
        NetUtils.mapPut(names, Integer.valueOf(131), "TLS_GOSTR341001_WITH_NULL_GOSTR3411 (0x0083)");

        NetUtils.mapPut(names, Integer.valueOf(132), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0084)");
        NetUtils.mapPut(names, Integer.valueOf(133), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0085)");
        NetUtils.mapPut(names, Integer.valueOf(134), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0086)");
        NetUtils.mapPut(names, Integer.valueOf(135), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0087)");
        NetUtils.mapPut(names, Integer.valueOf(136), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0088)");
        NetUtils.mapPut(names, Integer.valueOf(137), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA (0x0089)");

         // PSK (Pre-Shared Keys)
        NetUtils.mapPut(names, Integer.valueOf(138), "TLS_PSK_WITH_RC4_128_SHA (0x008a)");
        NetUtils.mapPut(names, Integer.valueOf(139), "TLS_PSK_WITH_3DES_EDE_CBC_SHA (0x008b)");
        NetUtils.mapPut(names, Integer.valueOf(140), "TLS_PSK_WITH_AES_128_CBC_SHA (0x008c)");
        NetUtils.mapPut(names, Integer.valueOf(141), "TLS_PSK_WITH_AES_256_CBC_SHA (0x008d)");

        NetUtils.mapPut(names, Integer.valueOf(142), "TLS_DHE_PSK_WITH_RC4_128_SHA (0x008e)");
        NetUtils.mapPut(names, Integer.valueOf(143), "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA (0x008f)");
        NetUtils.mapPut(names, Integer.valueOf(144), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA (0x0090)");
        NetUtils.mapPut(names, Integer.valueOf(145), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA (0x0091)");

        NetUtils.mapPut(names, Integer.valueOf(146), "TLS_RSA_PSK_WITH_RC4_128_SHA (0x0092)");
        NetUtils.mapPut(names, Integer.valueOf(147), "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA (0x0093)");
        NetUtils.mapPut(names, Integer.valueOf(148), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA (0x0094)");
        NetUtils.mapPut(names, Integer.valueOf(149), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA (0x0095)");

         // SEED cipher suites
        NetUtils.mapPut(names, Integer.valueOf(150), "TLS_RSA_WITH_SEED_CBC_SHA (0x0096)");
        NetUtils.mapPut(names, Integer.valueOf(151), "TLS_DH_DSS_WITH_SEED_CBC_SHA (0x0097)");
        NetUtils.mapPut(names, Integer.valueOf(152), "TLS_DH_RSA_WITH_SEED_CBC_SHA (0x0098)");
        NetUtils.mapPut(names, Integer.valueOf(153), "TLS_DHE_DSS_WITH_SEED_CBC_SHA (0x0099)");
        NetUtils.mapPut(names, Integer.valueOf(154), "TLS_DHE_RSA_WITH_SEED_CBC_SHA (0x009a)");
        NetUtils.mapPut(names, Integer.valueOf(155), "TLS_DH_anon_WITH_SEED_CBC_SHA (0x009b)");

         // AES GCM cipher suites
        NetUtils.mapPut(names, Integer.valueOf(156), "TLS_RSA_WITH_AES_128_GCM_SHA256 (0x009c)");
        NetUtils.mapPut(names, Integer.valueOf(157), "TLS_RSA_WITH_AES_256_GCM_SHA384 (0x009d)");
        NetUtils.mapPut(names, Integer.valueOf(158), "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 (0x009e)");
        NetUtils.mapPut(names, Integer.valueOf(159), "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 (0x009f)");
        NetUtils.mapPut(names, Integer.valueOf(160), "TLS_DH_RSA_WITH_AES_128_GCM_SHA256 (0x00a0)");
        NetUtils.mapPut(names, Integer.valueOf(161), "TLS_DH_RSA_WITH_AES_256_GCM_SHA384 (0x00a1)");
        NetUtils.mapPut(names, Integer.valueOf(162), "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 (0x00a2)");
        NetUtils.mapPut(names, Integer.valueOf(163), "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 (0x00a3)");
        NetUtils.mapPut(names, Integer.valueOf(164), "TLS_DH_DSS_WITH_AES_128_GCM_SHA256 (0x00a4)");
        NetUtils.mapPut(names, Integer.valueOf(165), "TLS_DH_DSS_WITH_AES_256_GCM_SHA384 (0x00a5)");
        NetUtils.mapPut(names, Integer.valueOf(166), "TLS_DH_anon_WITH_AES_128_GCM_SHA256 (0x00a6)");
        NetUtils.mapPut(names, Integer.valueOf(167), "TLS_DH_anon_WITH_AES_256_GCM_SHA384 (0x00a7)");

         // PSK with SHA-256/384 and AES GCM cipher suites
        NetUtils.mapPut(names, Integer.valueOf(168), "TLS_PSK_WITH_AES_128_GCM_SHA256 (0x00a8)");
        NetUtils.mapPut(names, Integer.valueOf(169), "TLS_PSK_WITH_AES_256_GCM_SHA384 (0x00a9)");
        NetUtils.mapPut(names, Integer.valueOf(170), "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256 (0x00aa)");
        NetUtils.mapPut(names, Integer.valueOf(171), "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384 (0x00ab)");
        NetUtils.mapPut(names, Integer.valueOf(172), "TLS_RSA_PSK_WITH_AES_128_GCM_SHA256 (0x00ac)");
        NetUtils.mapPut(names, Integer.valueOf(173), "TLS_RSA_PSK_WITH_AES_256_GCM_SHA384 (0x00ad)");

         NetUtils.mapPut(names, Integer.valueOf(174), "TLS_PSK_WITH_AES_128_CBC_SHA256 (0x00ae)");
        NetUtils.mapPut(names, Integer.valueOf(175), "TLS_PSK_WITH_AES_256_CBC_SHA384 (0x00af)");
        NetUtils.mapPut(names, Integer.valueOf(176), "TLS_PSK_WITH_NULL_SHA256 (0x00b0)");
        NetUtils.mapPut(names, Integer.valueOf(177), "TLS_PSK_WITH_NULL_SHA384 (0x00b1)");

        NetUtils.mapPut(names, Integer.valueOf(178), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA256 (0x00b2)");
        NetUtils.mapPut(names, Integer.valueOf(179), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA384 (0x00b3)");
        NetUtils.mapPut(names, Integer.valueOf(180), "TLS_DHE_PSK_WITH_NULL_SHA256 (0x00b4)");
        NetUtils.mapPut(names, Integer.valueOf(181), "TLS_DHE_PSK_WITH_NULL_SHA384 (0x00b5)");

        NetUtils.mapPut(names, Integer.valueOf(182), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA256 (0x00b6)");
        NetUtils.mapPut(names, Integer.valueOf(183), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA384 (0x00b7)");
        NetUtils.mapPut(names, Integer.valueOf(184), "TLS_RSA_PSK_WITH_NULL_SHA256 (0x00b8)");
        NetUtils.mapPut(names, Integer.valueOf(185), "TLS_RSA_PSK_WITH_NULL_SHA384 (0x00b9)");

         // Camellia cipher suites
        NetUtils.mapPut(names, Integer.valueOf(186), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00ba)");
        NetUtils.mapPut(names, Integer.valueOf(187), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bb)");
        NetUtils.mapPut(names, Integer.valueOf(188), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00bc)");
        NetUtils.mapPut(names, Integer.valueOf(189), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bd)");
        NetUtils.mapPut(names, Integer.valueOf(190), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00be)");
        NetUtils.mapPut(names, Integer.valueOf(191), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256 (0x00bf)");

        NetUtils.mapPut(names, Integer.valueOf(192), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c0)");
        NetUtils.mapPut(names, Integer.valueOf(193), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c1)");
        NetUtils.mapPut(names, Integer.valueOf(194), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c2)");
        NetUtils.mapPut(names, Integer.valueOf(195), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c3)");
        NetUtils.mapPut(names, Integer.valueOf(196), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c4)");
        NetUtils.mapPut(names, Integer.valueOf(197), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256 (0x00c5)");

         // ECC
        NetUtils.mapPut(names, Integer.valueOf(49153), "TLS_ECDH_ECDSA_WITH_NULL_SHA (0xc001)");
        NetUtils.mapPut(names, Integer.valueOf(49154), "TLS_ECDH_ECDSA_WITH_RC4_128_SHA (0xc002)");
        NetUtils.mapPut(names, Integer.valueOf(49155), "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc003)");
        NetUtils.mapPut(names, Integer.valueOf(49156), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA (0xc004)");
        NetUtils.mapPut(names, Integer.valueOf(49157), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA (0xc005)");
        NetUtils.mapPut(names, Integer.valueOf(49158), "TLS_ECDHE_ECDSA_WITH_NULL_SHA (0xc006)");
        NetUtils.mapPut(names, Integer.valueOf(49159), "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA (0xc007)");
        NetUtils.mapPut(names, Integer.valueOf(49160), "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc008)");
        NetUtils.mapPut(names, Integer.valueOf(49161), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA (0xc009)");
        NetUtils.mapPut(names, Integer.valueOf(49162), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA (0xc00a)");
        NetUtils.mapPut(names, Integer.valueOf(49163), "TLS_ECDH_RSA_WITH_NULL_SHA (0xc00b)");
        NetUtils.mapPut(names, Integer.valueOf(49164), "TLS_ECDH_RSA_WITH_RC4_128_SHA (0xc00c)");
        NetUtils.mapPut(names, Integer.valueOf(49165), "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA (0xc00d)");
        NetUtils.mapPut(names, Integer.valueOf(49166), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA (0xc00e)");
        NetUtils.mapPut(names, Integer.valueOf(49167), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA (0xc00f)");
        NetUtils.mapPut(names, Integer.valueOf(49168), "TLS_ECDHE_RSA_WITH_NULL_SHA (0xc010)");
        NetUtils.mapPut(names, Integer.valueOf(49169), "TLS_ECDHE_RSA_WITH_RC4_128_SHA (0xc011)");
        NetUtils.mapPut(names, Integer.valueOf(49170), "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA (0xc012)");
        NetUtils.mapPut(names, Integer.valueOf(49171), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA (0xc013)");
        NetUtils.mapPut(names, Integer.valueOf(49172), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (0xc014)");
        NetUtils.mapPut(names, Integer.valueOf(49173), "TLS_ECDH_anon_WITH_NULL_SHA (0xc015)");
        NetUtils.mapPut(names, Integer.valueOf(49174), "TLS_ECDH_anon_WITH_RC4_128_SHA (0xc016)");
        NetUtils.mapPut(names, Integer.valueOf(49175), "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA (0xc017)");
        NetUtils.mapPut(names, Integer.valueOf(49176), "TLS_ECDH_anon_WITH_AES_128_CBC_SHA (0xc018)");
        NetUtils.mapPut(names, Integer.valueOf(49177), "TLS_ECDH_anon_WITH_AES_256_CBC_SHA (0xc019)");

         // SRP
        NetUtils.mapPut(names, Integer.valueOf(49178), "TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA (0xc01a)");
        NetUtils.mapPut(names, Integer.valueOf(49179), "TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA (0xc01b)");
        NetUtils.mapPut(names, Integer.valueOf(49180), "TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA (0xc01c)");
        NetUtils.mapPut(names, Integer.valueOf(49181), "TLS_SRP_SHA_WITH_AES_128_CBC_SHA (0xc01d)");
        NetUtils.mapPut(names, Integer.valueOf(49182), "TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA (0xc01e)");
        NetUtils.mapPut(names, Integer.valueOf(49183), "TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA (0xc01f)");
        NetUtils.mapPut(names, Integer.valueOf(49184), "TLS_SRP_SHA_WITH_AES_256_CBC_SHA (0xc020)");
        NetUtils.mapPut(names, Integer.valueOf(49185), "TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA (0xc021)");
        NetUtils.mapPut(names, Integer.valueOf(49186), "TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA (0xc022)");

         // ECC with SHA-256/384
        NetUtils.mapPut(names, Integer.valueOf(49187), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 (0xc023)");
        NetUtils.mapPut(names, Integer.valueOf(49188), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 (0xc024)");
        NetUtils.mapPut(names, Integer.valueOf(49189), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 (0xc025)");
        NetUtils.mapPut(names, Integer.valueOf(49190), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 (0xc026)");
        NetUtils.mapPut(names, Integer.valueOf(49191), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 (0xc027)");
        NetUtils.mapPut(names, Integer.valueOf(49192), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 (0xc028)");
        NetUtils.mapPut(names, Integer.valueOf(49193), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 (0xc029)");
        NetUtils.mapPut(names, Integer.valueOf(49194), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 (0xc02a)");

        NetUtils.mapPut(names, Integer.valueOf(49195), "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02b)");
        NetUtils.mapPut(names, Integer.valueOf(49196), "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02c)");
        NetUtils.mapPut(names, Integer.valueOf(49197), "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02d)");
        NetUtils.mapPut(names, Integer.valueOf(49198), "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02e)");
        NetUtils.mapPut(names, Integer.valueOf(49199), "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (0xc02f)");
        NetUtils.mapPut(names, Integer.valueOf(49200), "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 (0xc030)");
        NetUtils.mapPut(names, Integer.valueOf(49201), "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 (0xc031)");
        NetUtils.mapPut(names, Integer.valueOf(49202), "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 (0xc032)");

        NetUtils.mapPut(names, Integer.valueOf(49203), "TLS_ECDHE_PSK_WITH_RC4_128_SHA (0xc033)");
        NetUtils.mapPut(names, Integer.valueOf(49204), "TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA (0xc034)");
        NetUtils.mapPut(names, Integer.valueOf(49205), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA (0xc035)");
        NetUtils.mapPut(names, Integer.valueOf(49206), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA (0xc036)");
        NetUtils.mapPut(names, Integer.valueOf(49207), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256 (0xc037)");
        NetUtils.mapPut(names, Integer.valueOf(49208), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384 (0xc038)");
        NetUtils.mapPut(names, Integer.valueOf(49209), "TLS_ECDHE_PSK_WITH_NULL_SHA (0xc039)");
        NetUtils.mapPut(names, Integer.valueOf(49210), "TLS_ECDHE_PSK_WITH_NULL_SHA256 (0xc03a)");
        NetUtils.mapPut(names, Integer.valueOf(49211), "TLS_ECDHE_PSK_WITH_NULL_SHA384 (0xc03b)");

         // ARIA
        NetUtils.mapPut(names, Integer.valueOf(49212), "TLS_RSA_WITH_ARIA_128_CBC_SHA256 (0xc03c)");
        NetUtils.mapPut(names, Integer.valueOf(49213), "TLS_RSA_WITH_ARIA_256_CBC_SHA384 (0xc03d)");
        NetUtils.mapPut(names, Integer.valueOf(49214), "TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256 (0xc03e)");
        NetUtils.mapPut(names, Integer.valueOf(49215), "TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384 (0xc03f)");
        NetUtils.mapPut(names, Integer.valueOf(49216), "TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc040)");
        NetUtils.mapPut(names, Integer.valueOf(49217), "TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc041)");
        NetUtils.mapPut(names, Integer.valueOf(49218), "TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256 (0xc042)");
        NetUtils.mapPut(names, Integer.valueOf(49219), "TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384 (0xc043)");
        NetUtils.mapPut(names, Integer.valueOf(49220), "TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc044)");
        NetUtils.mapPut(names, Integer.valueOf(49221), "TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc045)");
        NetUtils.mapPut(names, Integer.valueOf(49222), "TLS_DH_anon_WITH_ARIA_128_CBC_SHA256 (0xc046)");
        NetUtils.mapPut(names, Integer.valueOf(49223), "TLS_DH_anon_WITH_ARIA_256_CBC_SHA384 (0xc047)");
        NetUtils.mapPut(names, Integer.valueOf(49224), "TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc048)");
        NetUtils.mapPut(names, Integer.valueOf(49225), "TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc049)");
        NetUtils.mapPut(names, Integer.valueOf(49226), "TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc04a)");
        NetUtils.mapPut(names, Integer.valueOf(49227), "TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc04b)");
        NetUtils.mapPut(names, Integer.valueOf(49228), "TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04c)");
        NetUtils.mapPut(names, Integer.valueOf(49229), "TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04d)");
        NetUtils.mapPut(names, Integer.valueOf(49230), "TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04e)");
        NetUtils.mapPut(names, Integer.valueOf(49231), "TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04f)");

        NetUtils.mapPut(names, Integer.valueOf(49232), "TLS_RSA_WITH_ARIA_128_GCM_SHA256 (0xc050)");
        NetUtils.mapPut(names, Integer.valueOf(49233), "TLS_RSA_WITH_ARIA_256_GCM_SHA384 (0xc051)");
        NetUtils.mapPut(names, Integer.valueOf(49234), "TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc052)");
        NetUtils.mapPut(names, Integer.valueOf(49235), "TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc053)");
        NetUtils.mapPut(names, Integer.valueOf(49236), "TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc054)");
        NetUtils.mapPut(names, Integer.valueOf(49237), "TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc055)");
        NetUtils.mapPut(names, Integer.valueOf(49238), "TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256 (0xc056)");
        NetUtils.mapPut(names, Integer.valueOf(49239), "TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384 (0xc057)");
        NetUtils.mapPut(names, Integer.valueOf(49240), "TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256 (0xc058)");
        NetUtils.mapPut(names, Integer.valueOf(49241), "TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384 (0xc059)");
        NetUtils.mapPut(names, Integer.valueOf(49242), "TLS_DH_anon_WITH_ARIA_128_GCM_SHA256 (0xc05a)");
        NetUtils.mapPut(names, Integer.valueOf(49243), "TLS_DH_anon_WITH_ARIA_256_GCM_SHA384 (0xc05b)");
        NetUtils.mapPut(names, Integer.valueOf(49244), "TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05c)");
        NetUtils.mapPut(names, Integer.valueOf(49245), "TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05d)");
        NetUtils.mapPut(names, Integer.valueOf(49246), "TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05e)");
        NetUtils.mapPut(names, Integer.valueOf(49247), "TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05f)");
        NetUtils.mapPut(names, Integer.valueOf(49248), "TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc060)");
        NetUtils.mapPut(names, Integer.valueOf(49249), "TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc061)");
        NetUtils.mapPut(names, Integer.valueOf(49250), "TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc062)");
        NetUtils.mapPut(names, Integer.valueOf(49251), "TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc063)");

        NetUtils.mapPut(names, Integer.valueOf(49252), "TLS_PSK_WITH_ARIA_128_CBC_SHA256 (0xc064)");
        NetUtils.mapPut(names, Integer.valueOf(49253), "TLS_PSK_WITH_ARIA_256_CBC_SHA384 (0xc065)");
        NetUtils.mapPut(names, Integer.valueOf(49254), "TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc066)");
        NetUtils.mapPut(names, Integer.valueOf(49255), "TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc067)");
        NetUtils.mapPut(names, Integer.valueOf(49256), "TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256 (0xc068)");
        NetUtils.mapPut(names, Integer.valueOf(49257), "TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384 (0xc069)");

        NetUtils.mapPut(names, Integer.valueOf(49258), "TLS_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06a)");
        NetUtils.mapPut(names, Integer.valueOf(49259), "TLS_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06b)");
        NetUtils.mapPut(names, Integer.valueOf(49260), "TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06c)");
        NetUtils.mapPut(names, Integer.valueOf(49261), "TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06d)");
        NetUtils.mapPut(names, Integer.valueOf(49262), "TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06e)");
        NetUtils.mapPut(names, Integer.valueOf(49263), "TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06f)");

         NetUtils.mapPut(names, Integer.valueOf(49264), "TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc070)");
        NetUtils.mapPut(names, Integer.valueOf(49265), "TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc071)");

         // Camellia with ECC
        NetUtils.mapPut(names, Integer.valueOf(49266), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc072)");
        NetUtils.mapPut(names, Integer.valueOf(49267), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc073)");
        NetUtils.mapPut(names, Integer.valueOf(49268), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc074)");
        NetUtils.mapPut(names, Integer.valueOf(49269), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc075)");
        NetUtils.mapPut(names, Integer.valueOf(49270), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc076)");
        NetUtils.mapPut(names, Integer.valueOf(49271), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc077)");
        NetUtils.mapPut(names, Integer.valueOf(49272), "TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc078)");
        NetUtils.mapPut(names, Integer.valueOf(49273), "TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc079)");

        NetUtils.mapPut(names, Integer.valueOf(49274), "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07a)");
        NetUtils.mapPut(names, Integer.valueOf(49275), "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07b)");

         NetUtils.mapPut(names, Integer.valueOf(49276), "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07c)");
        NetUtils.mapPut(names, Integer.valueOf(49277), "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07d)");
        NetUtils.mapPut(names, Integer.valueOf(49278), "TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07e)");
        NetUtils.mapPut(names, Integer.valueOf(49279), "TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07f)");
        NetUtils.mapPut(names, Integer.valueOf(49280), "TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc080)");
        NetUtils.mapPut(names, Integer.valueOf(49281), "TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc081)");
        NetUtils.mapPut(names, Integer.valueOf(49282), "TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc082)");
        NetUtils.mapPut(names, Integer.valueOf(49283), "TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc083)");
        NetUtils.mapPut(names, Integer.valueOf(49284), "TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256 (0xc084)");
        NetUtils.mapPut(names, Integer.valueOf(49285), "TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384 (0xc085)");
        NetUtils.mapPut(names, Integer.valueOf(49286), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc086)");
        NetUtils.mapPut(names, Integer.valueOf(49287), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc087)");
        NetUtils.mapPut(names, Integer.valueOf(49288), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc088)");
        NetUtils.mapPut(names, Integer.valueOf(49289), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc089)");
        NetUtils.mapPut(names, Integer.valueOf(49290), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08a)");
        NetUtils.mapPut(names, Integer.valueOf(49291), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08b)");
        NetUtils.mapPut(names, Integer.valueOf(49292), "TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08c)");
        NetUtils.mapPut(names, Integer.valueOf(49293), "TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08d)");

         NetUtils.mapPut(names, Integer.valueOf(49294), "TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc08e)");
        NetUtils.mapPut(names, Integer.valueOf(49295), "TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc08f)");
        NetUtils.mapPut(names, Integer.valueOf(49296), "TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc090)");
        NetUtils.mapPut(names, Integer.valueOf(49297), "TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc091)");
        NetUtils.mapPut(names, Integer.valueOf(49298), "TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc092)");
        NetUtils.mapPut(names, Integer.valueOf(49299), "TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc093)");

        NetUtils.mapPut(names, Integer.valueOf(49300), "TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc094)");
        NetUtils.mapPut(names, Integer.valueOf(49301), "TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc095)");
        NetUtils.mapPut(names, Integer.valueOf(49302), "TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc096)");
        NetUtils.mapPut(names, Integer.valueOf(49303), "TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc097)");
        NetUtils.mapPut(names, Integer.valueOf(49304), "TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc098)");
        NetUtils.mapPut(names, Integer.valueOf(49305), "TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc099)");
        NetUtils.mapPut(names, Integer.valueOf(49306), "TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc09a)");
        NetUtils.mapPut(names, Integer.valueOf(49307), "TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc09b)");

         NetUtils.mapPut(names, Integer.valueOf(49308), "TLS_RSA_WITH_AES_128_CCM (0xc09c)");
        NetUtils.mapPut(names, Integer.valueOf(49309), "TLS_RSA_WITH_AES_256_CCM (0xc09d)");
        NetUtils.mapPut(names, Integer.valueOf(49310), "TLS_DHE_RSA_WITH_AES_128_CCM (0xc09e)");
        NetUtils.mapPut(names, Integer.valueOf(49311), "TLS_DHE_RSA_WITH_AES_256_CCM (0xc09f)");

        NetUtils.mapPut(names, Integer.valueOf(49312), "TLS_RSA_WITH_AES_128_CCM_8 (0xc0a0)");
        NetUtils.mapPut(names, Integer.valueOf(49313), "TLS_RSA_WITH_AES_256_CCM_8 (0xc0a1)");
        NetUtils.mapPut(names, Integer.valueOf(49314), "TLS_DHE_RSA_WITH_AES_128_CCM_8 (0xc0a2)");
        NetUtils.mapPut(names, Integer.valueOf(49315), "TLS_DHE_RSA_WITH_AES_256_CCM_8 (0xc0a3)");

         NetUtils.mapPut(names, Integer.valueOf(49316), "TLS_PSK_WITH_AES_128_CCM (0xc0a4)");
        NetUtils.mapPut(names, Integer.valueOf(49317), "TLS_PSK_WITH_AES_256_CCM (0xc0a5)");
        NetUtils.mapPut(names, Integer.valueOf(49318), "TLS_DHE_PSK_WITH_AES_128_CCM (0xc0a6)");
        NetUtils.mapPut(names, Integer.valueOf(49319), "TLS_DHE_PSK_WITH_AES_256_CCM (0xc0a7)");
        NetUtils.mapPut(names, Integer.valueOf(49320), "TLS_PSK_WITH_AES_128_CCM_8 (0xc0a8)");
        NetUtils.mapPut(names, Integer.valueOf(49321), "TLS_PSK_WITH_AES_256_CCM_8 (0xc0a9)");
        NetUtils.mapPut(names, Integer.valueOf(49322), "TLS_PSK_DHE_WITH_AES_128_CCM_8 (0xc0aa)");
        NetUtils.mapPut(names, Integer.valueOf(49323), "TLS_PSK_DHE_WITH_AES_256_CCM_8 (0xc0ab)");

         NetUtils.mapPut(names, Integer.valueOf(49324), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM (0xc0ac)");
        NetUtils.mapPut(names, Integer.valueOf(49325), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM (0xc0ad)");
        NetUtils.mapPut(names, Integer.valueOf(49326), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8 (0xc0ae)");
        NetUtils.mapPut(names, Integer.valueOf(49327), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8 (0xc0af)");

         NetUtils.mapPut(names, Integer.valueOf(52243), "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc13)");
        NetUtils.mapPut(names, Integer.valueOf(52244), "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc14)");
        NetUtils.mapPut(names, Integer.valueOf(52245), "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc15)");

         // FIPS
        NetUtils.mapPut(names, Integer.valueOf(65278), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xfefe)");
        NetUtils.mapPut(names, Integer.valueOf(65279), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xfeff)");
        NetUtils.mapPut(names, Integer.valueOf(65504), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xffe0)");
        NetUtils.mapPut(names, Integer.valueOf(65505), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xffe1)");

         // SSL 2.0
        NetUtils.mapPut(names, Integer.valueOf(65664), "SSL2_RC4_128_WITH_MD5 (0x010080)");
        // The SSL 2.0 entries use three-byte ids above 0xFFFF, such as 65664; an id of that width,
        // if passed to the constructor, would go into suitesById but be kept out of suitesList by
        // the 16711680 mask test.
        NetUtils.mapPut(names, Integer.valueOf(131200), "SSL2_RC4_128_EXPORT40_WITH_MD5 (0x020080)");
        NetUtils.mapPut(names, Integer.valueOf(196736), "SSL2_RC2_128_CBC_WITH_MD5 (0x030080)");
        NetUtils.mapPut(names, Integer.valueOf(262272), "SSL2_RC2_128_CBC_EXPORT40_WITH_MD5 (0x040080)");
        NetUtils.mapPut(names, Integer.valueOf(327808), "SSL2_IDEA_128_CBC_WITH_MD5 (0x050080)");
        NetUtils.mapPut(names, Integer.valueOf(393280), "SSL2_DES_64_CBC_WITH_MD5 (0x060040)");
        NetUtils.mapPut(names, Integer.valueOf(458944), "SSL2_DES_192_EDE3_CBC_WITH_MD5 (0x0700c0)");

         // TLS 1.3
        NetUtils.mapPut(names, Integer.valueOf(4865), "TLS_AES_128_GCM_SHA256 (0x1301)");
        NetUtils.mapPut(names, Integer.valueOf(4866), "TLS_AES_256_GCM_SHA384 (0x1302)");
        NetUtils.mapPut(names, Integer.valueOf(4867), "TLS_CHACHA20_POLY1305_SHA256 (0x1303)");
        NetUtils.mapPut(names, Integer.valueOf(4868), "TLS_AES_256_GCM_SHA384 (0x1304)");
        NetUtils.mapPut(names, Integer.valueOf(4869), "TLS_AES_128_GCM_SHA256 (0x1305)");

         return names;
    }

    /**
     * Eight-argument form: passes isTLS true, so the suite is registered, and the next constructor
     * supplies protocol version 768.
     */
    public CipherSuite(String suiteName, int suiteId, int keyExchange, int hashId, 
                       String cipherName, int keyLength, int ivLength, int tagLength) 
    {
        this(suiteName, suiteId, keyExchange, hashId, cipherName, keyLength, ivLength, tagLength, true);
    }

    /**
     * Nine-argument form that fixes the protocol version at 768; copy calls it with isTLS false so
     * copies stay out of both registries.
     */
    public CipherSuite(String suiteName, int suiteId, int keyExchange, int hashId, 
                       String cipherName, int keyLength, int ivLength, int tagLength, boolean isTLS) 
    {
        this(suiteName, suiteId, keyExchange, hashId, cipherName, keyLength, ivLength, tagLength, 768, isTLS);
    }

    /**
     * Main constructor: stores the fields, converting keyLength from bits to bytes, and registers
     * this instance when isTLS is set. Registration happens inside the constructor, so each
     * constant is reachable through suitesById as soon as its own static initializer has run.
     */
    public CipherSuite(String suiteName, int suiteId, int keyExchange, int hashId, 
                       String cipherName, int keyLength, int ivLength, int tagLength, int protocolVersion, boolean isTLS) 
    {
        this.suiteName = suiteName;
        this.suiteId = suiteId;
        this.keyExchange = keyExchange;
        this.hashId = hashId;
        this.ivLength = ivLength;

         this.tagLength = tagLength;
        this.cipherName = cipherName;
        // Integer division: 40 bits gives 5 bytes and 192 gives 24; a bit count not divisible by 8
        // would lose its remainder, and copy would then not rebuild the same bit count.
        this.keyLength = keyLength / 8;
        this.protocolVersion = protocolVersion;

         if (isTLS) 
        {
            // Every registered suite is reachable by id here, including any whose id is wider than
            // 16 bits.
            NetUtils.mapPut(suitesById, new Integer(suiteId), this);

             // 16711680 is 0xFF0000, so only ids below 65536 enter the ordered list; every
             // constant in this class qualifies, since the largest id among them is 49202.
             if ((suiteId & 16711680) == 0) 
            {
                suitesList.add(this);
             }
        }
    }

    /**
     * Creates the engine named by cipherName and the keyed hash for hashId; it must run before any
     * method that reads engine or bulkCipher. copy calls it, and so does forId through copy, but
     * constructing a suite does not.
     */
    public void initCipher() throws Exception
    {
        this.engine = CryptoFactory.createEngine(cipherName);

         if (engine == null) 
        {
            // An unknown cipher name fails here, before the mode, padding or keyed hash are set
            // up.
            throw new CryptoException3("Cipher Algorithm '" + cipherName + "' not supported");
        }

         // The AEAD test needs engine to be assigned already, which is why it follows
         // createEngine; only non-AEAD engines get CryptoFactory.setMode and setPadding with the
         // value 1.
         if (!this.isAead()) 
        {
            CryptoFactory.setMode(engine, 1);
            CryptoFactory.setPadding(engine, 1);
        }

         // A hash code without a class in newBulkCipher, such as 5, leaves bulkCipher null here
         // without failing.
         this.bulkCipher = createBulkCipher();
    }

    public String getCipherName()
    {
        return cipherName;
    }

    /**
     * Derives the byte count from the keyed hash rather than the cipher: CryptoFactory.getKeyBits
     * on bulkCipher, divided by 8. It needs initCipher first, and getMacSize returns the same
     * number.
     */
    public int getCipherKeyLength()
    {
        return CryptoFactory.getKeyBits(this.bulkCipher) / 8;
    }

    /**
     * Asks the engine directly, so it needs initCipher; getRecordIvLength divides this value by 8.
     */
    public int getIvBlockLength()
    {
        return engine.getBlockSize();
    }

    /**
     * Returns the stored byte count, for example 16 for a suite built with 128 bits.
     */
    public int getKeyMaterialLength()
    {
        return keyLength;
    }

    /**
     * Gets the key length; export suites use a fixed length (8 for DES, else 16).
     *
      * @return number of bytes
     */
    public int getFixedIvLength()
    {
        // Export status comes from the key exchange code (2, 6, 8 or 10):
        // TLS_RSA_EXPORT_WITH_DES40_CBC_SHA gives 8 because its cipher is DES, any other export
        // cipher gives 16, and a non-export AES-256 suite falls through and gives 32.
        if (this.isExport()) 
        {
            return cipherName.equals("DES") ? 8 : 16;
         }

        return this.getKeyMaterialLength();
    }

    /**
     * Gets the Record IV length for TLS applications.
      *
     * @return number of bytes
     */
    public int getRecordIvLength()
    {
        // The three ids 4865, 4866 and 4867 get 12 regardless of the engine. Any other suite
        // divides the engine's block size by 8, so a block size of 128 gives 16, and the engine
        // must already exist.
        if (suiteId == 4865 || suiteId == 4866 || suiteId == 4867) 
        {
            return 12;
         }

        return this.getIvBlockLength() / 8; // block length
    }

    public int getKeyExchange()
    {
        return keyExchange;
    }

    /**
     * Maps key exchange codes onto four labels: codes 1 and 2 give RSA, 3, 4, 13 and 14 give DH, 5
     * to 8, 11 and 12 give DH Ephemeral, and 9, 10 and 15 give DH Anonymous, the same set
     * isAnonymous uses. Code 0, used by TLS_AES_128_GCM_SHA256, returns null, so callers must
     * handle a null label.
     */
    public String getKexName()
    {
        switch (this.getKeyExchange()) 
        {
            case 1:
            case 2:
                return "RSA";
            case 4:
            case 3:
            case 14:
            case 13:
                return "DH";
            case 5:
            case 8:
            case 6:
            case 7:
            case 11:
            case 12:
                return "DH Ephemeral";
            case 9:
            case 15:
            case 10:
                return "DH Anonymous";
            default:
                return null;
        }
    }

    /**
     * Set keys for Cipher from directly provided byte flows.
      *
     * @param key  the cipher key bytes
     * @param iv   the initial vector bytes
     * @throws CryptoException3 if invalid state
     */
    public void setKeys(byte[] key, byte[] iv) throws CryptoException3
    {
        // A null or empty iv leaves the engine's IV as it was; the key is set in either case,
        // after the IV.
        if (iv != null && iv.length > 0) 
        {
            CryptoFactory.setIv(engine, iv);
        }

         CryptoFactory.setKey(engine, key);
     }

    /**
     * Returns whatever CryptoFactory.exportState reports for the engine; it needs initCipher
     * first.
     */
    public byte[] getCipherState() throws CryptoException3
    {
        return CryptoFactory.exportState(engine);
     }

    /**
     * Set the encrypt key bytes into the Hmac.
      *
     * @param encryptKey  the encryption key bytes
     * @throws CryptoException3 if invalid state
     */
    public void setEncryptKey(byte[] encryptKey) throws CryptoException3
    {
        // The keyed hash is keyed first; if that throws, the field below keeps its previous value,
        // so getEncryptKey does not report a key the hash refused.
        CryptoFactory.setBulkKey(this.bulkCipher, encryptKey);

         this.encryptKey = encryptKey;
     }

    /**
     * Set/Save Implicit IV bytes.
      *
     * @param implicitIv  the implicit/fixed iv bytes
     */
    public void setImplicitIv(byte[] implicitIv)
    {
        // Stores the array reference as given; setMacSecret writes the same field, so whichever of
        // the two runs last wins.
        this.implicitIv = implicitIv;
     }

    public byte[] getImplicitIv() 
    {
        return implicitIv;
    }

    /**
     * Gets the auth tag length for AEAD ciphers only.
      *
     * @return the length of auth tag bytes
     */
    public int getAeadTagLength()
    {
        // Fixed at 16 bytes for any AEAD engine and 0 otherwise; before initCipher it is 0,
        // because isAead is false while engine is null.
        return this.isAead() ? 16 : 0;
    }

    /**
     * Get encrypt key bytes.
      *
     * @return the keying material
     */
    public byte[] getEncryptKey()
    {
        return encryptKey;
     }

    public boolean isStreamCipher() 
    {
        // Depends on the engine's class, so it is false until initCipher has run.
        return engine instanceof StreamCipher3;
    }

    /**
     * Checks whether the selected cipher suite is AEAD Cipher.
      *
     * @return the result
     */
    public boolean isAead()
    {
        // initCipher, initAead, encryptRecord and decryptRecord all branch on this class test.
        return engine instanceof AbstractAeadCipher;
    }

    /**
     * Get Cipher Encryptor instance.
      *
     * @return the enc transform instance
     * @throws CryptoException3 if any
     */
    public BlockTransform2 getEncryptor() throws CryptoException3 
    {
        // Built from the engine on the first call and then cached; calling before initCipher
        // throws NullPointerException because engine is still null.
        if (encryptor == null) 
        {
            encryptor = engine.getEncryptor();
         }

          return encryptor;
     }

    /**
     * Get Cipher Decryptor instance.
      *
     * @return the decrypt transform instance
     * @throws CryptoException3 if any
     */
    public BlockTransform2 getDecryptor() throws CryptoException3 
    {
        // Same lazy caching as getEncryptor but in its own field, so the encrypt and decrypt
        // transforms are cached independently.
        if (decryptor == null) 
        {
            decryptor = engine.getDecryptor();
         }

          return decryptor;
     }

    public byte[] getIpad()
    {
        // Only hash code 1 selects the 48-byte MD5 pad; every other code, SHA256 and SHA384
        // included, gets the 40-byte SHA1 pad. The shared public static array itself is returned,
        // so writing into it changes it for every suite.
        return hashId == 1 ? IPAD_MD5 : IPAD_SHA1;
    }

    public byte[] getOpad()
    {
        return hashId == 1 ? OPAD_MD5 : OPAD_SHA1;
    }

    /**
     * Names hash codes 1 to 5, and any other code gives null; code 5 has a name here but no class
     * in newBulkCipher.
     */
    public String getHashName()
    {
        switch (hashId) 
        {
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

    public int getHashId()
    {
        return hashId;
    }

    /**
     * Just transform a block by invoking Hmac.
      *
     * @param block  the input block
     * @return transformed text block
     * @throws CryptoException3 if any
     */
    public byte[] transformBlock(byte[] block) throws CryptoException3
    {
        // Runs the keyed hash over the block; it needs initCipher, and setEncryptKey beforehand if
        // the result should depend on a key.
        return bulkCipher.transform(block);
    }

    /**
     * Init CipherEngine for AEAD Cipher handling.
      *
     * @param key    the key bytes
     * @param iv     the IV bytes
     * @param aead_data  the additional AEAD data bytes
     * @throws Exception if any
     */
    public void initAead(byte[] key, byte[] iv, byte[] aead_data) throws Exception
    {
        // Non-AEAD suites return silently, so this can be called for any suite; before initCipher
        // it also returns silently, since isAead is false.
        if (!isAead()) 
        {
            return;
        }

         // The AAD argument picks the direction: non-empty AAD sets up the decryptor with key, iv,
         // the AAD and 128, while null or empty AAD sets up the encryptor without AAD. The casts
         // throw ClassCastException if the engine's transforms are not of those types.
         if (aead_data != null && aead_data.length > 0) 
        {
            // decryptor, AAD
            CipherBlockMode rcptor = (CipherBlockMode) getDecryptor();
            rcptor.init(key, iv, aead_data, 128);
         }
        else 
        {
            // AAD null
            ModeEngine encryor = (ModeEngine) getEncryptor();
            // The object initialized here is the cached encryptor, so the next encryptRecord runs
            // with this key and iv.
            encryor.init(key, iv, 128);
        }
    }

    /**
     * Encrypt raw data directly without returned IV.  
     *
     * @param data  the text bytes to encrypt
     * @return the encrypted bytes
     * @throws Exception if any
     */
    public byte[] encryptRecord(byte[] data) throws Exception
    {
        // The same cached transform serves every record, so its state carries over from one record
        // to the next.
        BlockTransform2 encryor = getEncryptor();

        byte[] out;
        // Output and input are the same array, so the caller's plaintext buffer is overwritten
        // with ciphertext, and callers who still need the plaintext must pass a copy. A null data
        // throws NullPointerException at data.length.
        out = data; // in-place encryption
        encryor.process(data, 0, data.length, out, 0);

 
        if (this.isAead()) 
        {
            // For AEAD a new array is returned: the processed bytes, then whatever doFinal gives
            // for an empty input, then the bytes the encryptor exposes through RawKeyBytes. Its
            // length is the sum of the three, e.g. 10 + 16 + n for a 10-byte record and a 16-byte
            // doFinal result; the cast throws ClassCastException if the encryptor is not
            // RawKeyBytes.
            out = TlsConstants.concatAll(out, encryor.doFinal(ProviderBase.EMPTY_BYTES, 0, 0), 
                                       ((RawKeyBytes) encryor).getBytes());
         }

 
         // Non-AEAD suites get back the very array they passed in.
         return out;
     }

    /**
     * Mirror of encryptRecord using the cached decryptor; the input array is overwritten in place.
     */
    public byte[] decryptRecord(byte[] data) throws Exception
    {
        // decrypt
        BlockTransform2 decryptor = getDecryptor();

         byte[] out;
        out = data; // in-place decryption
        decryptor.process(data, 0, data.length, out, 0);

 
        if (this.isAead()) 
        {
            // AEAD output appends doFinal's result to the processed bytes; unlike encryptRecord,
            // nothing from RawKeyBytes is added. An exception from doFinal propagates to the
            // caller.
            out = TlsConstants.concat(out, decryptor.doFinal(ProviderBase.EMPTY_BYTES, 0, 0));
        }

 
        return out;
    }

    public int getId()
    {
        return suiteId;
    }

    public boolean isAnonymous()
    {
        // Codes 9, 10 and 15, the same set getKexName labels DH Anonymous.
        return keyExchange == 9 || keyExchange == 10 || keyExchange == 15;
    }

    public boolean isRsaKeyed()
    {
        // Codes 1, 2, 4, 7, 8, 12 and 14; codes 12 and 14 are also EC codes, so a suite can be
        // both RSA-keyed and EC-keyed, which select's EC branch has to account for.
        return keyExchange == 1 || keyExchange == 2 || keyExchange == 4 || keyExchange == 7 || keyExchange == 8 || keyExchange == 14 || keyExchange == 12;
    }

    public boolean isDhKeyed()
    {
        // Codes 3, 5 and 6; select offers these for certificates of key type 2.
        return keyExchange == 3 || keyExchange == 5 || keyExchange == 6;
     }

    public boolean isExport()
    {
        // Codes 2, 6, 8 and 10; supportedIds and select filter on this, and getFixedIvLength
        // switches to its fixed lengths for it.
        return keyExchange == 2 || keyExchange == 8 || keyExchange == 6 || keyExchange == 10;
     }

    public boolean isEcKeyed()
    {
        // Union of the ECDHE codes 11 and 12 and the ECDH codes 13 to 15; negotiate drops every
        // suite for which this is true.
        return this.isEcdheKeyed() || this.isEcdhKeyed();
    }

    public boolean isEcdhKeyed()
    {
        // Code 15 is also anonymous, so select accepts or rejects it in the anonymous branch
        // before any EC test is reached.
        return keyExchange == 13 || keyExchange == 14 || keyExchange == 15;
    }

    public boolean isEcdheKeyed()
    {
        return keyExchange == 11 || keyExchange == 12;
    }

    /**
     * Looks for the upper-cased suite name inside the policy string, so the policy must itself be
     * upper case for names like TLS_DH_anon_... to match. Being a substring test, a policy listing
     * TLS_RSA_WITH_AES_128_CBC_SHA256 also matches TLS_RSA_WITH_AES_128_CBC_SHA, and a null name
     * throws NullPointerException.
     */
    public boolean matchesName(String name)
    {
        return name.indexOf(suiteName.toUpperCase()) >= 0;
    }

    /**
     * Returns ivLength only for version 771 or for a version that
     * SecurityParameters.isTls13Version accepts after masking to 16 bits; any other version, 769
     * for example, gives 0.
     */
    public int getIvLengthFor(int version)
    {
        // TLS 1.2 or TLS 1.3
        if (version == 771 || SecurityParameters.isTls13Version((short) (version & '\uffff'))) 
        {
            return this.ivLength;
         }

         return 0;
    }

    /**
     * These one-line members forward to the method named in their body with the same arguments, so
     * their behaviour and preconditions are the target's; getMacSize, for example, needs
     * initCipher because getCipherKeyLength reads bulkCipher.
     */
    public int getMacSize() { return getCipherKeyLength(); }
    public int getVerifyDataLength() { return this.tagLength; }
    /**
     * Returns an initialized copy rather than the registered instance, and can throw whatever
     * initCipher throws.
     */
    public static CipherSuite getSuiteById(int suiteId) throws Exception { return forId(suiteId); }
    public void setKey(byte[] key) throws CryptoException3 { setEncryptKey(key); }
    public void initKeys(byte[] key, byte[] iv) throws CryptoException3 { setKeys(key, iv); }
    /**
     * Writes the implicit IV field, so a MAC secret set here is what getImplicitIv and getSalt
     * return afterwards.
     */
    public void setMacSecret(byte[] macSecret) { setImplicitIv(macSecret); }
    public byte[] getMacSecret() { return getImplicitIv(); }
    /**
     * Returns getIvLengthFor's value: ivLength for 771 and for versions isTls13Version accepts,
     * and 0 otherwise.
     */
    public int getCipherTypeFor(int version) { return getIvLengthFor(version); }
    public boolean isExportGrade() { return isExport(); }
    /**
     * 16 for AEAD and 0 otherwise, taken from getAeadTagLength rather than the tagLength field.
     */
    public int getTagSize() { return getAeadTagLength(); }
    public byte[] getSalt() { return getImplicitIv(); }
    public byte[] getKey() { return getEncryptKey(); }
    public boolean isRsa() { return isRsaKeyed(); }
    /**
     * Overwrites data in place, exactly as encryptRecord does.
     */
    public byte[] encrypt(byte[] data) throws Exception { return encryptRecord(data); }
    public byte[] decrypt(byte[] data) throws Exception { return decryptRecord(data); }

    /**
     * Linear search of suitesList, case-insensitive through StringUtil4.equalsIgnoreCase,
     * returning the first matching id or -1; unlike forName it ignores case, so
     * "tls_rsa_with_aes_128_cbc_sha" gives 47. The loop variable named suiteId is a list index,
     * not an id.
     */
    public static int idOf(String suiteName)
    {
        int suiteId;

         for (suiteId = 0; suiteId < suitesList.size(); ++suiteId) 
        {
            if (StringUtil4.equalsIgnoreCase(((CipherSuite) suitesList.get(suiteId)).suiteName, suiteName)) 
            {
                return ((CipherSuite) suitesList.get(suiteId)).suiteId;
             }
        }

 
        return -1;
    }

    /**
     * Builds the ordered array of ids to offer: start from the policy string, optionally drop
     * export suites, then drop suites whose protocol version is above maxVersion, or below 772
     * when mode is 12288. A new array is returned on each call, in suitesList order or in the
     * order of the policy names.
     */
    public static int[] supportedIds(String cipherSuites, int maxVersion, boolean allowExports, int mode)
    {
        Vector ids = new Vector();
        int k;

         for (k = 0; k < suitesList.size(); ++k) 
        {
            // The default is every registered suite in declaration order, and it is kept only when
            // the policy contains an asterisk.
            ids.add((CipherSuite) suitesList.get(k));
        }

         // An asterisk anywhere means all suites with the names ignored, so
         // "*;TLS_RSA_WITH_AES_128_CBC_SHA" yields the whole registry. Without one, the list is
         // rebuilt from the semicolon-separated names in the given order, matched exact-case by
         // forName; unknown names are skipped, and a name given twice is kept twice.
         if (cipherSuites.indexOf("*") == -1) 
        {
            String[] strs = StringUtil4.split(cipherSuites, ";", true);
            ids = new Vector();

             for (k = 0; k < strs.length; ++k) 
            {
                CipherSuite suite = forName(strs[k]);
                if (suite != null) 
                {
                    ids.add(suite);
                }
            }
         }

         // The list is rebuilt into a new Vector rather than removed from in place, which keeps
         // the original order.
         if (!allowExports) 
        {
            Vector orig = ids;
            ids = new Vector();

             for (k = 0; k < orig.size(); ++k) 
            {
                CipherSuite suite = (CipherSuite) orig.get(k);

                if (!suite.isExport()) 
                {
                    ids.add(suite);
                }
            }
         }

        int n;
        // Walks backwards so that removeElementAt does not shift elements not yet visited. Under a
        // "*" policy, maxVersion 771 removes the three 772 suites, while mode 12288 with
        // maxVersion 772 leaves only those three.
        for (n = ids.size() - 1; n >= 0; --n) 
        {
            CipherSuite suite = (CipherSuite) ids.get(n);

             if (suite.protocolVersion > maxVersion) 
            {
                ids.removeElementAt(n);
            }
            else if (mode == 12288 && suite.protocolVersion < 772) 
            {
                ids.removeElementAt(n);
            }
        }

        // An empty result is a zero-length array, not null.
        n = ids.size();
        int[] codes = new int[n];

        for (n = 0; n < codes.length; ++n) 
        {
            codes[n] = ((CipherSuite) ids.get(n)).suiteId;
         }

        return codes;
    }

    /**
     * Looks the id up in suitesById and returns a fresh initialized copy, so callers can key and
     * use it without touching the shared registry entry. An unregistered id gives null, and an
     * unsupported cipher name makes copy throw.
     */
    public static CipherSuite forId(int suiteId) throws Exception
    {
        CipherSuite suite = (CipherSuite) NetUtils.mapGet(suitesById, new Integer(suiteId));
        return suite != null ? suite.copy() : null;
    }

    /**
     * select() - Select the first acceptable one from a set of CipherSuites.
     *
     * @param ids            the cipher suite ids
     * @param cert           the certificate
     * @param namedCurves    the supported named curves
     * @param cipherPolicy   the accepted cipher policy
     * @param allowExport    whether to allow export cipher suites
     * @return the selected cipher suite
     * @throws Exception if any
     */
    public static CipherSuite select(int[] ids, KeyContainer cert, Vector namedCurves, String cipherPolicy, 
                                     boolean allowAnon, boolean allowExport, boolean allowSelf) throws Exception
    {
        // An asterisk anywhere in the policy accepts every name; otherwise a suite must pass
        // matchesName against the whole policy string.
        boolean anyMatcher = cipherPolicy.indexOf("*") >= 0;
        Vector suites = new Vector();
        // Stays -1 for a null certificate or any key type other than 3, which is the type
        // converted through toEcKey to read its curve id.
        int certCurve = -1;

         if (cert != null && cert.getKeyType() == 3)
        {
            certCurve = ((EccKeyParams) KeyCertUtil.toEcKey(cert)).curveId;
         }

        boolean canUseName = false;
        boolean hasCurve = false;

         // One pass over namedCurves sets canUseName if any entry passes
         // HandshakeEngine.isNamedCurve, and hasCurve if any entry equals the certificate's curve;
         // a null entry throws NullPointerException on unboxing.
         if (namedCurves != null) 
        {
            for (int k = 0; k < namedCurves.size(); ++k)
            {
                int nc = (Integer) namedCurves.get(k);

                 if (HandshakeEngine.isNamedCurve(nc)) 
                {
                    canUseName = true;
                }

                 if (nc == certCurve) 
                {
                    hasCurve = true;
                }
            }
         }

         int i;

         // Candidates are tried in the order of ids, so the caller's order decides preference, and
         // unregistered ids are skipped. Only the first accepted suite is returned, and it is the
         // shared registry instance, not an initialized copy as forId gives.
         for (i = 0; i < ids.length; ++i) 
        {
            CipherSuite suite = (CipherSuite) NetUtils.mapGet(suitesById, new Integer(ids[i]));

             if (suite != null && (allowExport || !suite.isExport()) 
                    && (anyMatcher || suite.matchesName(cipherPolicy))) 
            {
                // Anonymous suites are tested before the certificate, so allowAnon alone decides
                // them even when a certificate is present; the certificate branches never see
                // them.
                if (suite.isAnonymous()) 
                {
                    if (allowAnon) 
                    {
                        suites.add(suite);
                    }
                }
                else if (cert != null) 
                {
                    // With allowSelf, a 772 suite is accepted for any non-null certificate,
                    // whatever its key type.
                    if (allowSelf && suite.protocolVersion == 772) 
                    {
                        suites.add(suite);
                    }
                    else if (cert.getKeyType() == 1 && suite.isRsaKeyed()) 
                    {
                        // Key type 1 pairs with isRsaKeyed, which also admits codes 12 and 14, EC
                        // suites, with no check of named curves.
                        suites.add(suite);
                    }
                    else if (cert.getKeyType() == 2 && suite.isDhKeyed()) 
                    {
                        // Key type 2 pairs with codes 3, 5 and 6.
                        suites.add(suite);
                    }
                    else if (cert.getKeyType() == 3 && suite.isEcKeyed() && !(suite.isEcdheKeyed() && suite.isRsaKeyed())
                            && canUseName && (!suite.isEcdhKeyed() || hasCurve)) 
                    {
                        // A type 3 certificate takes EC suites except code 12, which is both ECDHE
                        // and RSA. It needs at least one named curve from the list, and for ECDH
                        // codes 13 and 14 also its own curve among them, while code 11 passes on
                        // canUseName alone. Code 14 is RSA-keyed too but is not excluded, because
                        // the exclusion tests ECDHE only.
                        suites.add(suite);
                    }
                }
            }
        }

         // null when nothing qualified, which includes the case of a null cert with no anonymous
         // suite allowed.
         if (suites.size() > 0) 
        {
            return (CipherSuite) suites.get(0);
         }
        else 
        {
            return null;
        }
     }

    /**
     * negotiate() - Select as the server: as select() with no named curves, leaving out the suites
     * of an EC key exchange, which the server side has no key exchange message for.
     */
    public static CipherSuite negotiate(int[] ids, KeyContainer cert, String cipherPolicy, 
                                        boolean allowAnon, boolean allowExport, boolean allowSelf) throws Exception
    {
        // Unregistered ids are kept too, though select skips them anyway, and order is preserved.
        // For ids {49199, 47} only 47 is kept, since 49199 has EC code 12.
        int[] kept = new int[ids.length];
        int n = 0;

         for (int i = 0; i < ids.length; ++i) 
        {
            CipherSuite suite = (CipherSuite) NetUtils.mapGet(suitesById, new Integer(ids[i]));

             if (suite == null || !suite.isEcKeyed()) 
            {
                kept[n++] = ids[i];
            }
        }

        // Passing null named curves also leaves canUseName false inside select, so its EC branch
        // could not accept anything even without the filtering above.
        return select(java.util.Arrays.copyOf(kept, n), cert, null, cipherPolicy, allowAnon, allowExport, allowSelf);
     }

    @Override
    public String toString() 
    {
        // The name followed by the id in hex inside parentheses, formatted by StringUtil4.toHex.
        return suiteName + " (0x" + StringUtil4.toHex(suiteId, 2, false) + ")";
    }

    /**
     * Rebuilds from the stored fields with isTLS false, so the copy stays out of suitesById and
     * suitesList, and keyLength is multiplied by 8 back to bits. The nine-argument constructor
     * gives the copy protocolVersion 768 whatever the original had, and its keys, implicit IV and
     * cached transforms start as null, with a new engine from initCipher.
     */
    public CipherSuite copy() throws Exception 
    {
        CipherSuite suite = new CipherSuite(suiteName, suiteId, keyExchange, hashId, cipherName, keyLength * 8, ivLength, tagLength, false);
        suite.initCipher();
        return suite;
    }

    /**
     * Picks the keyed-hash class from this suite's hashId.
     */
    public Hmac createBulkCipher() throws Exception
    {
        return newBulkCipher(hashId);
     }

    /**
     * Codes 1 to 4 give new Md5Hmac, Sha1Digest, Sha256Hmac and Sha384Digest objects, a fresh one
     * on each call; any other code, including the 5 that getHashName names, returns null.
     */
    private static Hmac newBulkCipher(int id) throws Exception
    {
        switch (id) 
        {
            case 1:
                return new Md5Hmac();
            case 2:
                return new Sha1Digest();
            case 3:
                return new Sha256Hmac();
            case 4:
                return new Sha384Digest();
            default:
                return null;
        }
     }

    /**
     * Exact, case-sensitive search of suitesList returning the shared instance or null.
     * supportedIds relies on it, so policy names must match each constant's spelling, e.g.
     * TLS_DH_anon_WITH_RC4_128_MD5 but TLS_DH_ANON_WITH_AES_128_CBC_SHA.
     */
    private static CipherSuite forName(String suiteName)
    {
        CipherSuite suite;

         for (int k = 0; k < suitesList.size(); ++k) 
        {
            suite = (CipherSuite) suitesList.get(k);

             if (suiteName.equals(suite.suiteName)) 
            {
                return suite;
             }
        }

 
        return null;
    }

    /**
     * One keyed-hash pass: the hash chosen as in newBulkCipher is keyed with the plainText
     * argument, then applied to the key argument, and the transform result is returned.
     */
    public static byte[] cipherOnce(int id, byte[] plainText, byte[] key) throws Exception 
    {
        Hmac digest = newBulkCipher(id);
        digest.setKey(plainText);
        return digest.transform(key);
    }

    /**
     * Expands secret into a byte string by chained keyed hashing. numBits is compared with
     * result.size() and used as the slice length, so it counts bytes. Any exception, including a
     * NullPointerException from an unmapped hashId, is rethrown wrapped in ApiException.
     */
    public static byte[] pHash(int hashId, byte[] secret, byte[] data, int numBits)
    {
        try 
        {
            Hmac hmac = newBulkCipher(hashId);
            // rounds is the loop cap: the larger of numBits and the byte count from
            // CryptoFactory.getKeyBits, so at least one round runs whenever that byte count is
            // positive.
            int rounds = numBits;

             if (CryptoFactory.getKeyBits(hmac) / 8 > rounds) 
            {
                rounds = CryptoFactory.getKeyBits(hmac) / 8;
            }

             // A zero or negative request becomes one block's worth: if getKeyBits gives 256, then
             // with numBits 0 rounds becomes 32, numBits becomes 32, and the loop stops after the
             // first block.
             if (numBits <= 0) 
            {
                numBits = rounds;
            }

             XmlWriter result = new XmlWriter();
             byte[] p_hash = new byte[0];

             for (int j = 1; j <= rounds; ++j) 
            {
                // A fresh hash object is created and keyed on every round, so nothing carries
                // between rounds except p_hash.
                hmac = newBulkCipher(hashId);
                hmac.setKey(secret);
                // HMAC data: previous block, data, counter
                XmlWriter hmacData = new XmlWriter(p_hash);
                hmacData.write(data);
                // The counter is reduced to one byte, so round 256 uses the byte 0 and round 257
                // repeats the byte 1 of round 1.
                hmacData.writeByte((byte) (j & 255));
                byte[] digest = hmac.transform(hmacData.toByteArray());
                result.write(digest);
                // Stops as soon as there are enough bytes: asking for 48 bytes from 32-byte blocks
                // runs two rounds, producing 64 bytes that slice trims to 48.
                if (result.size() >= numBits) 
                {
                    break;
                }
                p_hash = digest;
            }

             return result.slice(0, numBits);
        }
        catch (Exception ex) 
        {
            throw new ApiException(ex);
        }
    }

    /**
     * Lays out a seed in this order: cipherId written with writeShort, a byte holding
     * labelPad.length + params.length, labelPad, params, a byte holding sizeMask.length, and then
     * sizeMask. A 3-byte labelPad with 10-byte params gives 13 in the first length byte.
     */
    public static byte[] packCipherParams(byte[] params, int cipherId, byte[] sizeMask, byte[] labelPad) 
    {
        int paramLen = labelPad.length + params.length;

         ByteStream stream = new ByteStream();
        stream.writeShort(cipherId);
        stream.writeByte(paramLen);
        stream.writeBytes(labelPad);
        stream.writeBytes(params);
        stream.writeByte(sizeMask.length);
        stream.writeBytes(sizeMask);
        return stream.toByteArray();
    }

    /**
     * Packs the seed with numBits in the cipherId slot, so the requested length is part of the
     * hashed data, then expands l_key over that seed with pHash to numBits bytes.
     */
    public static byte[] prf(int hashId, byte[] l_key, byte[] l_params, byte[] l_sizeMask, 
                             int numBits, byte[] labelPad) 
    {
        // pre-construct the seeding data
        byte[] seedData = packCipherParams(l_params, numBits, l_sizeMask, labelPad);
        return pHash(hashId, l_key, seedData, numBits);
    }

    /**
     * Requests one hash output's worth of bytes: getKeyBits of a fresh hash for hashId, divided by
     * 8. Arguments reach prf by position: clientParams fills l_params, serverParams fills
     * l_sizeMask and sizeMask fills labelPad, so in the packed seed sizeMask comes before
     * clientParams, and serverParams comes last after its own length byte.
     */
    public static byte[] deriveKeys(int hashId, byte[] l_key, byte[] clientParams, byte[] serverParams, byte[] sizeMask) throws Exception
    {
        int num_bits = CryptoFactory.getKeyBits(newBulkCipher(hashId)) / 8;

         return prf(hashId, l_key, clientParams, serverParams, num_bits, sizeMask);
     }

    /**
     * True for 0xc001 to 0xc019 and 0xc023 to 0xc032 as labelled in the name table; the SRP ids
     * between them (49178 to 49186) and ids such as 4865 give false.
     */
    public static boolean isEcCipherId(int suiteId)
    {
        return suiteId >= 49153 && suiteId <= 49177 || suiteId >= 49187 && suiteId <= 49202;
     }

    /**
     * Returns at the first EC id; an empty Vector gives false, and a null element throws
     * NullPointerException on unboxing.
     */
    public static boolean containsEcId(Vector ids)
    {
        for (int k = 0; k < ids.size(); ++k) 
        {
            int sid = (Integer) ids.get(k);

             if (isEcCipherId(sid)) 
            {
                return true;
             }
        }

 
        return false;
    }
}
