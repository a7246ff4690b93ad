/*
 * Holds a static registry of cipher suite descriptions, and per instance the cipher, MAC and IV
 * state used to encrypt, decrypt and MAC data under one suite. During class initialization an
 * id-to-name table is built, then each suite constant registers itself in byId and allSuites.
 * listIds and select filter that registry by name pattern, version, export flag and certificate,
 * and forId hands out an initialized copy. On that copy, the caller installs keys through
 * setKeyAndIv, setMacKey or setAeadParams before calling encrypt, decrypt or computeMac. The
 * static methods pHash, prf, hmac and buildPacket derive keyed bytes from a MAC code alone.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * copy() runs initialize on the instance it returns, but the registration constructors do not, so
 * registry entries keep cipher and macTransform null until something initializes them.
 */
public class CipherSuite2 {
    /**
     * Static fields initialize in textual order, so byId, allSuites and namesById must stay above
     * the suite constants. Each constant's constructor writes into byId and allSuites, and those
     * would still be null if they were declared later.
     */
    private static Hashtable byId = new Hashtable();
    /**
     * Keeps registration order. listIds, idOf and byName scan it front to back, so this order
     * becomes listIds output for wildcard patterns and decides which entry a name lookup returns
     * first. Ids with any bit set in 0x00FF0000 are left out of it.
     */
    private static Vector allSuites = new Vector();
    /**
     * Filled once by buildNameTable during class initialization and read only by nameOf; it names
     * many ids that have no registered suite.
     */
    private static Hashtable namesById = buildNameTable();

    /**
     * Registered suite name. byName compares it exactly, idOf compares it through
     * ByteUtil.sameText, and matchesName upper-cases it and searches for it inside the argument.
     */
    private String name;
    /**
     * Wire id; also the key in byId and the value that listIds, idOf and getId hand back.
     */
    private int id;
    /**
     * Numeric key-exchange code read by getKeyExchangeName and the isAnonymous, isSignedKex,
     * isFixedDh, isExport and isEc predicates. Code 0, used by ids 0x1301 to 0x1303, matches none
     * of them.
     */
    private int keyExchange;
    /**
     * MAC code. Codes 1 to 4 select a transform in createTransform, codes 1 to 5 have a name in
     * getHashName, and code 1 alone selects the MD5 pad arrays.
     */
    private int macAlgorithm;
    /**
     * Returned by getCipherFactor only for version 0x0303 or a version isTls13Version accepts. The
     * registrations pass 2 for every SHA384 row and 1 for the others.
     */
    private int keyFactor;
    /**
     * Stored from the constructor's keyLen argument and only returned by getFinishedLength. The
     * registrations pass 0 for ids 0x1301 to 0x1303 and 12 for the rest.
     */
    private int finishedLength;

    /**
     * Algorithm name handed to CryptoUtil.createCipher in initialize; getIvSize also compares it
     * with "DES".
     */
    private String cipherName;
    /**
     * Key length in bytes. The constructor divides its keyBytes argument by 8, so 256 becomes 32
     * and 40 becomes 5, and copy multiplies by 8 again when rebuilding.
     */
    private int keySize;
    /**
     * Created by initialize through createMacTransform. It is null before that, and also for MAC
     * codes outside 1 to 4; computeMac dereferences it directly.
     */
    private DigestBase2 macTransform;
    /**
     * The array last passed to setMacKey, kept by reference and assigned only after
     * CryptoUtil.setMacKey returns without throwing.
     */
    private byte[] macKey;
    /**
     * Cipher object from CryptoUtil.createCipher. Its runtime type decides isAead and isStream,
     * and getBlockSize, getKeyData, setKeyAndIv and the transform getters all dereference it.
     */
    private CalendarDate cipher;
    /**
     * Created lazily from cipher on the first getEncryptor call and reused afterwards, so the
     * setup done by setAeadParams's encryptor branch carries into later encrypt calls.
     */
    private BlockTransform2 encryptor;
    /**
     * Created lazily on the first getDecryptor call and reused, so setAeadParams's decryptor
     * branch and decrypt work on the same object.
     */
    private BlockTransform2 decryptor;
    /**
     * Held only for callers through setIv and getIv; nothing in this class passes it to the
     * cipher.
     */
    private byte[] iv;
    /**
     * Lowest version the suite is offered for. listIds drops suites whose value exceeds the
     * requested version, and select takes suites whose value is exactly 0x0304 for any certificate
     * when tls13 is set.
     */
    private int minVersion;

    /**
     * 48 bytes of one repeated value, returned by getInnerPad when macAlgorithm is 1.
     */
    public static final byte[] INNER_PAD_MD5 = {
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36
    };
    /**
     * 40 bytes of the same value, returned by getInnerPad for every MAC code other than 1.
     */
    public static final byte[] INNER_PAD_SHA = {
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
        (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36
    };
    /**
     * 48-byte counterpart of INNER_PAD_MD5 filled with a different repeated value, returned by
     * getOuterPad when macAlgorithm is 1.
     */
    public static final byte[] OUTER_PAD_MD5 = {
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C
    };
    /**
     * 40-byte outer array returned by getOuterPad for every MAC code other than 1.
     */
    public static final byte[] OUTER_PAD_SHA = {
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
        (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C
    };

    // Each registered instance adds itself to byId and allSuites.
    static CipherSuite2 TLS_AES_128_GCM_SHA256 = new CipherSuite2("TLS_AES_128_GCM_SHA256", 0x1301, 0, 3, "AES-GCM", 128, 1, 0, 0x0304, true);
    /**
     * The constructor arguments are, in order: name, wire id, key-exchange code, MAC code, cipher
     * name, key size in bits, key factor, keyLen, minimum version and register flag. This row
     * differs from the one above in key size, MAC code 4 and key factor 2, the pattern every
     * SHA384 row follows.
     */
    static CipherSuite2 TLS_AES_256_GCM_SHA384 = new CipherSuite2("TLS_AES_256_GCM_SHA384", 0x1302, 0, 4, "AES-GCM", 256, 2, 0, 0x0304, true);
    /**
     * Ids 0x1301 to 0x1303 get 12 from getRecordIvLength without consulting the block size.
     * Key-exchange code 0 means select accepts them only through its tls13 branch, and only when a
     * certificate is present.
     */
    static CipherSuite2 TLS_CHACHA20_POLY1305_SHA256 = new CipherSuite2("TLS_CHACHA20_POLY1305_SHA256", 0x1303, 0, 3, "CHACHA20-POLY1305", 256, 1, 0, 0x0304, true);
    /**
     * Rows that give 0x0303 as their minimum are removed by listIds when the requested version is
     * lower, for example 0x0302.
     */
    static CipherSuite2 TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuite2("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006B, 7, 3, "AES", 256, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 = new CipherSuite2("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 0x006A, 5, 3, "AES", 256, 1, 12, 0x0303, true);
    /**
     * Rows with eight arguments take minimum version 0x0300 and register set to true from the
     * shorter constructors.
     */
    static CipherSuite2 TLS_DHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite2("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, 7, 2, "AES", 256, 1, 12);
    static CipherSuite2 TLS_DHE_DSS_WITH_AES_256_CBC_SHA = new CipherSuite2("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038, 5, 2, "AES", 256, 1, 12);
    static CipherSuite2 TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite2("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067, 7, 3, "AES", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 = new CipherSuite2("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 0x0040, 5, 3, "AES", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite2("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, 7, 2, "AES", 128, 1, 12);
    static CipherSuite2 TLS_DHE_DSS_WITH_AES_128_CBC_SHA = new CipherSuite2("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032, 5, 2, "AES", 128, 1, 12);
    /**
     * 3DES rows pass 192 bits, which the constructor turns into a keySize of 24.
     */
    static CipherSuite2 TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite2("TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 0x0016, 7, 2, "3DES", 192, 1, 12);
    static CipherSuite2 TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA = new CipherSuite2("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 0x0013, 5, 2, "3DES", 192, 1, 12);
    /**
     * DES rows pass 64 bits for a keySize of 8; the EXPORT rows below pass 40 and get a keySize of
     * 5.
     */
    static CipherSuite2 TLS_DHE_RSA_WITH_DES_CBC_SHA = new CipherSuite2("TLS_DHE_RSA_WITH_DES_CBC_SHA", 0x0015, 7, 2, "DES", 64, 1, 12);
    static CipherSuite2 TLS_DHE_DSS_WITH_DES_CBC_SHA = new CipherSuite2("TLS_DHE_DSS_WITH_DES_CBC_SHA", 0x0012, 5, 2, "DES", 64, 1, 12);
    /**
     * Key-exchange code 6 makes this suite both isExport and isFixedDh, so select can offer it for
     * a key type 2 certificate only when allowExport is set.
     */
    static CipherSuite2 TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite2("TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 0x0011, 6, 2, "DES", 40, 1, 12);
    /**
     * Code 8 is in both isExport and isSignedKex, so it pairs with key type 1 certificates only
     * when export suites are allowed.
     */
    static CipherSuite2 TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite2("TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0014, 8, 2, "DES", 40, 1, 12);
    static CipherSuite2 TLS_RSA_WITH_AES_256_CBC_SHA256 = new CipherSuite2("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D, 1, 3, "AES", 256, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DH_ANON_WITH_AES_256_CBC_SHA256 = new CipherSuite2("TLS_DH_ANON_WITH_AES_256_CBC_SHA256", 0x006D, 9, 3, "AES", 256, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_RSA_WITH_AES_256_CBC_SHA = new CipherSuite2("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, 1, 2, "AES", 256, 1, 12);
    static CipherSuite2 TLS_DH_ANON_WITH_AES_256_CBC_SHA = new CipherSuite2("TLS_DH_ANON_WITH_AES_256_CBC_SHA", 0x003A, 9, 2, "AES", 256, 1, 12);
    static CipherSuite2 TLS_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite2("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C, 1, 3, "AES", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DH_ANON_WITH_AES_128_CBC_SHA256 = new CipherSuite2("TLS_DH_ANON_WITH_AES_128_CBC_SHA256", 0x006C, 9, 3, "AES", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_RSA_WITH_AES_128_CBC_SHA = new CipherSuite2("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, 1, 2, "AES", 128, 1, 12);
    static CipherSuite2 TLS_DH_ANON_WITH_AES_128_CBC_SHA = new CipherSuite2("TLS_DH_ANON_WITH_AES_128_CBC_SHA", 0x0034, 9, 2, "AES", 128, 1, 12);
    static CipherSuite2 TLS_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite2("TLS_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A, 1, 2, "3DES", 192, 1, 12);
    static CipherSuite2 TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuite2("TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA", 0x001B, 9, 2, "3DES", 192, 1, 12);
    static CipherSuite2 TLS_RSA_WITH_DES_CBC_SHA = new CipherSuite2("TLS_RSA_WITH_DES_CBC_SHA", 0x0009, 1, 2, "DES", 64, 1, 12);
    static CipherSuite2 TLS_DH_ANON_WITH_DES_CBC_SHA = new CipherSuite2("TLS_DH_ANON_WITH_DES_CBC_SHA", 0x001A, 9, 2, "DES", 64, 1, 12);
    /**
     * Code 2 is in both isExport and isSignedKex. getIvSize returns 8 here because the cipher name
     * is exactly "DES".
     */
    static CipherSuite2 TLS_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite2("TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0008, 2, 2, "DES", 40, 1, 12);
    /**
     * The registered name spells the key exchange as lower-case "anon", unlike the field name.
     * byName matches it only with that exact spelling, while matchesName upper-cases it before
     * searching.
     */
    static CipherSuite2 TLS_DH_ANON_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite2("TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 0x0019, 10, 2, "DES", 40, 1, 12);
    /**
     * MAC code 1 makes getHashName return "MD5" and makes getInnerPad and getOuterPad return the
     * 48-byte arrays.
     */
    static CipherSuite2 TLS_RSA_WITH_RC4_128_MD5 = new CipherSuite2("TLS_RSA_WITH_RC4_128_MD5", 0x0004, 1, 1, "RC4", 128, 1, 12);
    static CipherSuite2 TLS_RSA_WITH_RC4_128_SHA = new CipherSuite2("TLS_RSA_WITH_RC4_128_SHA", 0x0005, 1, 2, "RC4", 128, 1, 12);
    static CipherSuite2 TLS_DH_ANON_WITH_RC4_128_MD5 = new CipherSuite2("TLS_DH_anon_WITH_RC4_128_MD5", 0x0018, 9, 1, "RC4", 128, 1, 12);
    /**
     * If createCipher returns an AeadAlgorithm for "AES-GCM", isAead is true for this row.
     * initialize then skips mode and padding setup, and encrypt and decrypt append the final
     * transform output.
     */
    static CipherSuite2 TLS_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C, 1, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009D, 1, 4, "AES-GCM", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009E, 7, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009F, 7, 4, "AES-GCM", 256, 2, 12, 0x0303, true);
    /**
     * Key-exchange code 4 falls in the "DH" group of getKeyExchangeName and in isSignedKex, but
     * not in isFixedDh.
     */
    static CipherSuite2 TLS_DH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_DH_RSA_WITH_AES_128_GCM_SHA256", 0x00A0, 4, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_DH_RSA_WITH_AES_256_GCM_SHA384", 0x00A1, 4, 4, "AES-GCM", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 0x00A2, 5, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 0x00A3, 5, 4, "AES-GCM", 256, 2, 12, 0x0303, true);
    /**
     * Code 3 is in isFixedDh but in neither isSignedKex nor isExport, so select pairs it with key
     * type 2 certificates.
     */
    static CipherSuite2 TLS_DH_DSS_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_DH_DSS_WITH_AES_128_GCM_SHA256", 0x00A4, 3, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DH_DSS_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_DH_DSS_WITH_AES_256_GCM_SHA384", 0x00A5, 3, 4, "AES-GCM", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_DH_ANON_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 0x00A6, 9, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_DH_ANON_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 0x00A7, 9, 4, "AES-GCM", 256, 2, 12, 0x0303, true);
    /**
     * ECC rows start at minimum version 0x0301. Code 0x0d counts as ECDH, so for a key type 3
     * certificate select also needs an offered group equal to the certificate's curve index.
     */
    static CipherSuite2 TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite2("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 0xC003, 13, 2, "3DES", 192, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuite2("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 0xC004, 13, 2, "AES", 128, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuite2("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 0xC005, 13, 2, "AES", 256, 1, 12, 0x0301, true);
    /**
     * Code 0x0b is ECDHE but not in isSignedKex, so select accepts it for a key type 3 certificate
     * once any offered group is a NIST curve.
     */
    static CipherSuite2 TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite2("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 0xC008, 11, 2, "3DES", 192, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA = new CipherSuite2("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xC009, 11, 2, "AES", 128, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA = new CipherSuite2("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xC00A, 11, 2, "AES", 256, 1, 12, 0x0301, true);
    /**
     * Code 0x0e is ECDH and also in isSignedKex. It can therefore be chosen for a key type 1
     * certificate, and for key type 3 when the curve matches.
     */
    static CipherSuite2 TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite2("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 0xC00D, 14, 2, "3DES", 192, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDH_RSA_WITH_AES_128_CBC_SHA = new CipherSuite2("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 0xC00E, 14, 2, "AES", 128, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDH_RSA_WITH_AES_256_CBC_SHA = new CipherSuite2("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 0xC00F, 14, 2, "AES", 256, 1, 12, 0x0301, true);
    /**
     * Code 0x0c is ECDHE and signed. The key type 3 branch of select rejects exactly that
     * combination, which leaves key type 1 certificates as its match.
     */
    static CipherSuite2 TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite2("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 0xC012, 12, 2, "3DES", 192, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite2("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013, 12, 2, "AES", 128, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite2("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xC014, 12, 2, "AES", 256, 1, 12, 0x0301, true);
    /**
     * Code 0x0f is ECDH and anonymous, so select takes it without a certificate unless
     * requireCertificate is set.
     */
    static CipherSuite2 TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA = new CipherSuite2("TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA", 0xC017, 15, 2, "3DES", 192, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDH_ANON_WITH_AES_128_CBC_SHA = new CipherSuite2("TLS_ECDH_ANON_WITH_AES_128_CBC_SHA", 0xC018, 15, 2, "AES", 128, 1, 12, 0x0301, true);
    static CipherSuite2 TLS_ECDH_ANON_WITH_AES_256_CBC_SHA = new CipherSuite2("TLS_ECDH_ANON_WITH_AES_256_CBC_SHA", 0xC019, 15, 2, "AES", 256, 1, 12, 0x0301, true);
    /**
     * SHA256 rows use MAC code 3 and minimum version 0x0303.
     */
    static CipherSuite2 TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuite2("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xC023, 11, 3, "AES", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuite2("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xC024, 11, 4, "AES", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 = new CipherSuite2("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 0xC025, 13, 3, "AES", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 = new CipherSuite2("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 0xC026, 13, 4, "AES", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite2("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xC027, 12, 3, "AES", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuite2("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xC028, 12, 4, "AES", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 = new CipherSuite2("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 0xC029, 14, 3, "AES", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 = new CipherSuite2("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 0xC02A, 14, 4, "AES", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B, 11, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C, 11, 4, "AES-GCM", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02D, 13, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02E, 13, 4, "AES-GCM", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F, 12, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xC030, 12, 4, "AES-GCM", 256, 2, 12, 0x0303, true);
    static CipherSuite2 TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 = new CipherSuite2("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 0xC031, 14, 3, "AES-GCM", 128, 1, 12, 0x0303, true);
    /**
     * Every id in these rows fits in 16 bits, so each one lands in allSuites as well as byId.
     */
    static CipherSuite2 TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 = new CipherSuite2("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", 0xC032, 14, 4, "AES-GCM", 256, 2, 12, 0x0303, true);

    /**
     * Gives a display name for any wire id, registered or not. The table strings already carry the
     * hex id, so 0x0005 gives "TLS_RSA_WITH_RC4_128_SHA (0x0005)".
     */
    static String nameOf(int id) {
        String suiteName;
        // The id is boxed to match the Integer keys that buildNameTable stored.
        suiteName = (String) SystemHelper.mapGet(namesById, new Integer(id));
        // When ByteUtil.isEmpty reports no name, the fallback prints the id in decimal, so 0x1306
        // becomes "Unknown (4870)".
        if (ByteUtil.isEmpty(suiteName)) {
            suiteName = "Unknown (" + id + ")";
        }
        return suiteName;
    }

    /**
     * Fills a fresh table that maps Integer ids to printable names. It runs during the static
     * initialization of namesById, before any suite constant is built. It covers far more ids than
     * are registered, including ids from 0x010080 to 0x0700C0 that the constructor would keep out
     * of allSuites.
     */
    static Hashtable buildNameTable() {
        Hashtable hashtable;
        hashtable = new Hashtable();
        // Keys are boxed Integers so that the boxed lookup in nameOf finds them.
        SystemHelper.mapPut(hashtable, new Integer(0x0001), "TLS_RSA_WITH_NULL_MD5 (0x0001)");
        SystemHelper.mapPut(hashtable, new Integer(0x0002), "TLS_RSA_WITH_NULL_SHA (0x0002)");
        SystemHelper.mapPut(hashtable, new Integer(0x0003), "TLS_RSA_EXPORT_WITH_RC4_40_MD5 (0x0003)");
        SystemHelper.mapPut(hashtable, new Integer(0x0004), "TLS_RSA_WITH_RC4_128_MD5 (0x0004)");
        SystemHelper.mapPut(hashtable, new Integer(0x0005), "TLS_RSA_WITH_RC4_128_SHA (0x0005)");
        SystemHelper.mapPut(hashtable, new Integer(0x0006), "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5 (0x0006)");
        SystemHelper.mapPut(hashtable, new Integer(0x0007), "TLS_RSA_WITH_IDEA_CBC_SHA (0x0007)");
        SystemHelper.mapPut(hashtable, new Integer(0x0008), "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0008)");
        SystemHelper.mapPut(hashtable, new Integer(0x0009), "TLS_RSA_WITH_DES_CBC_SHA (0x0009)");
        SystemHelper.mapPut(hashtable, new Integer(0x000A), "TLS_RSA_WITH_3DES_EDE_CBC_SHA (0x000a)");
        SystemHelper.mapPut(hashtable, new Integer(0x000B), "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA (0x000b)");
        SystemHelper.mapPut(hashtable, new Integer(0x000C), "TLS_DH_DSS_WITH_DES_CBC_SHA (0x000c)");
        SystemHelper.mapPut(hashtable, new Integer(0x000D), "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA (0x000d)");
        SystemHelper.mapPut(hashtable, new Integer(0x000E), "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA (0x000e)");
        SystemHelper.mapPut(hashtable, new Integer(0x000F), "TLS_DH_RSA_WITH_DES_CBC_SHA (0x000f)");
        SystemHelper.mapPut(hashtable, new Integer(0x0010), "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA (0x0010)");
        SystemHelper.mapPut(hashtable, new Integer(0x0011), "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA (0x0011)");
        SystemHelper.mapPut(hashtable, new Integer(0x0012), "TLS_DHE_DSS_WITH_DES_CBC_SHA (0x0012)");
        SystemHelper.mapPut(hashtable, new Integer(0x0013), "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA (0x0013)");
        SystemHelper.mapPut(hashtable, new Integer(0x0014), "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0014)");
        SystemHelper.mapPut(hashtable, new Integer(0x0015), "TLS_DHE_RSA_WITH_DES_CBC_SHA (0x0015)");
        SystemHelper.mapPut(hashtable, new Integer(0x0016), "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA (0x0016)");
        SystemHelper.mapPut(hashtable, new Integer(0x0017), "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 (0x0017)");
        SystemHelper.mapPut(hashtable, new Integer(0x0018), "TLS_DH_anon_WITH_RC4_128_MD5 (0x0018)");
        SystemHelper.mapPut(hashtable, new Integer(0x0019), "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA (0x0019)");
        SystemHelper.mapPut(hashtable, new Integer(0x001A), "TLS_DH_anon_WITH_DES_CBC_SHA (0x001a)");
        SystemHelper.mapPut(hashtable, new Integer(0x001B), "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA (0x001b)");
        SystemHelper.mapPut(hashtable, new Integer(0x001C), "SSL_FORTEZZA_KEA_WITH_NULL_SHA (0x001c)");
        SystemHelper.mapPut(hashtable, new Integer(0x001D), "SSL_FORTEZZA_KEA_WITH_FORTEZZA_CBC_SHA (0x001d)");
        SystemHelper.mapPut(hashtable, new Integer(0x001E), "TLS_KRB5_WITH_DES_CBC_SHA (0x001e)");
        SystemHelper.mapPut(hashtable, new Integer(0x001F), "TLS_KRB5_WITH_3DES_EDE_CBC_SHA (0x001f)");
        SystemHelper.mapPut(hashtable, new Integer(0x0020), "TLS_KRB5_WITH_RC4_128_SHA (0x0020)");
        SystemHelper.mapPut(hashtable, new Integer(0x0021), "TLS_KRB5_WITH_IDEA_CBC_SHA (0x0021)");
        SystemHelper.mapPut(hashtable, new Integer(0x0022), "TLS_KRB5_WITH_DES_CBC_MD5 (0x0022)");
        SystemHelper.mapPut(hashtable, new Integer(0x0023), "TLS_KRB5_WITH_3DES_EDE_CBC_MD5 (0x0023)");
        SystemHelper.mapPut(hashtable, new Integer(0x0024), "TLS_KRB5_WITH_RC4_128_MD5 (0x0024)");
        SystemHelper.mapPut(hashtable, new Integer(0x0025), "TLS_KRB5_WITH_IDEA_CBC_MD5 (0x0025)");
        SystemHelper.mapPut(hashtable, new Integer(0x0026), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA (0x0026)");
        SystemHelper.mapPut(hashtable, new Integer(0x0027), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA (0x0027)");
        SystemHelper.mapPut(hashtable, new Integer(0x0028), "TLS_KRB5_EXPORT_WITH_RC4_40_SHA (0x0028)");
        SystemHelper.mapPut(hashtable, new Integer(0x0029), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5 (0x0029)");
        SystemHelper.mapPut(hashtable, new Integer(0x002A), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5 (0x002a)");
        SystemHelper.mapPut(hashtable, new Integer(0x002B), "TLS_KRB5_EXPORT_WITH_RC4_40_MD5 (0x002b)");
        SystemHelper.mapPut(hashtable, new Integer(0x002C), "TLS_PSK_WITH_NULL_SHA (0x002c)");
        SystemHelper.mapPut(hashtable, new Integer(0x002D), "TLS_DHE_PSK_WITH_NULL_SHA (0x002d)");
        SystemHelper.mapPut(hashtable, new Integer(0x002E), "TLS_RSA_PSK_WITH_NULL_SHA (0x002e)");
        SystemHelper.mapPut(hashtable, new Integer(0x002F), "TLS_RSA_WITH_AES_128_CBC_SHA (0x002f)");
        SystemHelper.mapPut(hashtable, new Integer(0x0030), "TLS_DH_DSS_WITH_AES_128_CBC_SHA (0x0030)");
        SystemHelper.mapPut(hashtable, new Integer(0x0031), "TLS_DH_RSA_WITH_AES_128_CBC_SHA (0x0031)");
        SystemHelper.mapPut(hashtable, new Integer(0x0032), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA (0x0032)");
        SystemHelper.mapPut(hashtable, new Integer(0x0033), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA (0x0033)");
        SystemHelper.mapPut(hashtable, new Integer(0x0034), "TLS_DH_anon_WITH_AES_128_CBC_SHA (0x0034)");
        SystemHelper.mapPut(hashtable, new Integer(0x0035), "TLS_RSA_WITH_AES_256_CBC_SHA (0x0035)");
        SystemHelper.mapPut(hashtable, new Integer(0x0036), "TLS_DH_DSS_WITH_AES_256_CBC_SHA (0x0036)");
        SystemHelper.mapPut(hashtable, new Integer(0x0037), "TLS_DH_RSA_WITH_AES_256_CBC_SHA (0x0037)");
        SystemHelper.mapPut(hashtable, new Integer(0x0038), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA (0x0038)");
        SystemHelper.mapPut(hashtable, new Integer(0x0039), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA (0x0039)");
        SystemHelper.mapPut(hashtable, new Integer(0x003A), "TLS_DH_anon_WITH_AES_256_CBC_SHA (0x003a)");
        SystemHelper.mapPut(hashtable, new Integer(0x003B), "TLS_RSA_WITH_NULL_SHA256 (0x003b)");
        SystemHelper.mapPut(hashtable, new Integer(0x003C), "TLS_RSA_WITH_AES_128_CBC_SHA256 (0x003c)");
        SystemHelper.mapPut(hashtable, new Integer(0x003D), "TLS_RSA_WITH_AES_256_CBC_SHA256 (0x003d)");
        SystemHelper.mapPut(hashtable, new Integer(0x003E), "TLS_DH_DSS_WITH_AES_128_CBC_SHA256 (0x003e)");
        SystemHelper.mapPut(hashtable, new Integer(0x003F), "TLS_DH_RSA_WITH_AES_128_CBC_SHA256 (0x003f)");
        SystemHelper.mapPut(hashtable, new Integer(0x0040), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 (0x0040)");
        SystemHelper.mapPut(hashtable, new Integer(0x0041), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0041)");
        SystemHelper.mapPut(hashtable, new Integer(0x0042), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0042)");
        SystemHelper.mapPut(hashtable, new Integer(0x0043), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0043)");
        SystemHelper.mapPut(hashtable, new Integer(0x0044), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0044)");
        SystemHelper.mapPut(hashtable, new Integer(0x0045), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0045)");
        SystemHelper.mapPut(hashtable, new Integer(0x0046), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA (0x0046)");
        SystemHelper.mapPut(hashtable, new Integer(0x0060), "TLS_RSA_EXPORT1024_WITH_RC4_56_MD5 (0x0060)");
        SystemHelper.mapPut(hashtable, new Integer(0x0061), "TLS_RSA_EXPORT1024_WITH_RC2_CBC_56_MD5 (0x0061)");
        SystemHelper.mapPut(hashtable, new Integer(0x0062), "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA (0x0062)");
        SystemHelper.mapPut(hashtable, new Integer(0x0063), "TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA (0x0063)");
        SystemHelper.mapPut(hashtable, new Integer(0x0064), "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA (0x0064)");
        SystemHelper.mapPut(hashtable, new Integer(0x0065), "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA (0x0065)");
        SystemHelper.mapPut(hashtable, new Integer(0x0066), "TLS_DHE_DSS_WITH_RC4_128_SHA (0x0066)");
        SystemHelper.mapPut(hashtable, new Integer(0x0067), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 (0x0067)");
        SystemHelper.mapPut(hashtable, new Integer(0x0068), "TLS_DH_DSS_WITH_AES_256_CBC_SHA256 (0x0068)");
        SystemHelper.mapPut(hashtable, new Integer(0x0069), "TLS_DH_RSA_WITH_AES_256_CBC_SHA256 (0x0069)");
        SystemHelper.mapPut(hashtable, new Integer(0x006A), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 (0x006a)");
        SystemHelper.mapPut(hashtable, new Integer(0x006B), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 (0x006b)");
        SystemHelper.mapPut(hashtable, new Integer(0x006C), "TLS_DH_anon_WITH_AES_128_CBC_SHA256 (0x006c)");
        SystemHelper.mapPut(hashtable, new Integer(0x006D), "TLS_DH_anon_WITH_AES_256_CBC_SHA256 (0x006d)");
        SystemHelper.mapPut(hashtable, new Integer(0x0080), "TLS_GOSTR341094_WITH_28147_CNT_IMIT (0x0080)");
        SystemHelper.mapPut(hashtable, new Integer(0x0081), "TLS_GOSTR341001_WITH_28147_CNT_IMIT (0x0081)");
        SystemHelper.mapPut(hashtable, new Integer(0x0082), "TLS_GOSTR341094_WITH_NULL_GOSTR3411 (0x0082)");
        SystemHelper.mapPut(hashtable, new Integer(0x0083), "TLS_GOSTR341001_WITH_NULL_GOSTR3411 (0x0083)");
        SystemHelper.mapPut(hashtable, new Integer(0x0084), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0084)");
        SystemHelper.mapPut(hashtable, new Integer(0x0085), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0085)");
        SystemHelper.mapPut(hashtable, new Integer(0x0086), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0086)");
        SystemHelper.mapPut(hashtable, new Integer(0x0087), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0087)");
        SystemHelper.mapPut(hashtable, new Integer(0x0088), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0088)");
        SystemHelper.mapPut(hashtable, new Integer(0x0089), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA (0x0089)");
        SystemHelper.mapPut(hashtable, new Integer(0x008A), "TLS_PSK_WITH_RC4_128_SHA (0x008a)");
        SystemHelper.mapPut(hashtable, new Integer(0x008B), "TLS_PSK_WITH_3DES_EDE_CBC_SHA (0x008b)");
        SystemHelper.mapPut(hashtable, new Integer(0x008C), "TLS_PSK_WITH_AES_128_CBC_SHA (0x008c)");
        SystemHelper.mapPut(hashtable, new Integer(0x008D), "TLS_PSK_WITH_AES_256_CBC_SHA (0x008d)");
        SystemHelper.mapPut(hashtable, new Integer(0x008E), "TLS_DHE_PSK_WITH_RC4_128_SHA (0x008e)");
        SystemHelper.mapPut(hashtable, new Integer(0x008F), "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA (0x008f)");
        SystemHelper.mapPut(hashtable, new Integer(0x0090), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA (0x0090)");
        SystemHelper.mapPut(hashtable, new Integer(0x0091), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA (0x0091)");
        SystemHelper.mapPut(hashtable, new Integer(0x0092), "TLS_RSA_PSK_WITH_RC4_128_SHA (0x0092)");
        SystemHelper.mapPut(hashtable, new Integer(0x0093), "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA (0x0093)");
        SystemHelper.mapPut(hashtable, new Integer(0x0094), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA (0x0094)");
        SystemHelper.mapPut(hashtable, new Integer(0x0095), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA (0x0095)");
        SystemHelper.mapPut(hashtable, new Integer(0x0096), "TLS_RSA_WITH_SEED_CBC_SHA (0x0096)");
        SystemHelper.mapPut(hashtable, new Integer(0x0097), "TLS_DH_DSS_WITH_SEED_CBC_SHA (0x0097)");
        SystemHelper.mapPut(hashtable, new Integer(0x0098), "TLS_DH_RSA_WITH_SEED_CBC_SHA (0x0098)");
        SystemHelper.mapPut(hashtable, new Integer(0x0099), "TLS_DHE_DSS_WITH_SEED_CBC_SHA (0x0099)");
        SystemHelper.mapPut(hashtable, new Integer(0x009A), "TLS_DHE_RSA_WITH_SEED_CBC_SHA (0x009a)");
        SystemHelper.mapPut(hashtable, new Integer(0x009B), "TLS_DH_anon_WITH_SEED_CBC_SHA (0x009b)");
        SystemHelper.mapPut(hashtable, new Integer(0x009C), "TLS_RSA_WITH_AES_128_GCM_SHA256 (0x009c)");
        SystemHelper.mapPut(hashtable, new Integer(0x009D), "TLS_RSA_WITH_AES_256_GCM_SHA384 (0x009d)");
        SystemHelper.mapPut(hashtable, new Integer(0x009E), "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 (0x009e)");
        SystemHelper.mapPut(hashtable, new Integer(0x009F), "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 (0x009f)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A0), "TLS_DH_RSA_WITH_AES_128_GCM_SHA256 (0x00a0)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A1), "TLS_DH_RSA_WITH_AES_256_GCM_SHA384 (0x00a1)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A2), "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 (0x00a2)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A3), "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 (0x00a3)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A4), "TLS_DH_DSS_WITH_AES_128_GCM_SHA256 (0x00a4)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A5), "TLS_DH_DSS_WITH_AES_256_GCM_SHA384 (0x00a5)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A6), "TLS_DH_anon_WITH_AES_128_GCM_SHA256 (0x00a6)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A7), "TLS_DH_anon_WITH_AES_256_GCM_SHA384 (0x00a7)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A8), "TLS_PSK_WITH_AES_128_GCM_SHA256 (0x00a8)");
        SystemHelper.mapPut(hashtable, new Integer(0x00A9), "TLS_PSK_WITH_AES_256_GCM_SHA384 (0x00a9)");
        SystemHelper.mapPut(hashtable, new Integer(0x00AA), "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256 (0x00aa)");
        SystemHelper.mapPut(hashtable, new Integer(0x00AB), "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384 (0x00ab)");
        SystemHelper.mapPut(hashtable, new Integer(0x00AC), "TLS_RSA_PSK_WITH_AES_128_GCM_SHA256 (0x00ac)");
        SystemHelper.mapPut(hashtable, new Integer(0x00AD), "TLS_RSA_PSK_WITH_AES_256_GCM_SHA384 (0x00ad)");
        SystemHelper.mapPut(hashtable, new Integer(0x00AE), "TLS_PSK_WITH_AES_128_CBC_SHA256 (0x00ae)");
        SystemHelper.mapPut(hashtable, new Integer(0x00AF), "TLS_PSK_WITH_AES_256_CBC_SHA384 (0x00af)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B0), "TLS_PSK_WITH_NULL_SHA256 (0x00b0)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B1), "TLS_PSK_WITH_NULL_SHA384 (0x00b1)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B2), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA256 (0x00b2)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B3), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA384 (0x00b3)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B4), "TLS_DHE_PSK_WITH_NULL_SHA256 (0x00b4)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B5), "TLS_DHE_PSK_WITH_NULL_SHA384 (0x00b5)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B6), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA256 (0x00b6)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B7), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA384 (0x00b7)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B8), "TLS_RSA_PSK_WITH_NULL_SHA256 (0x00b8)");
        SystemHelper.mapPut(hashtable, new Integer(0x00B9), "TLS_RSA_PSK_WITH_NULL_SHA384 (0x00b9)");
        SystemHelper.mapPut(hashtable, new Integer(0x00BA), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00ba)");
        SystemHelper.mapPut(hashtable, new Integer(0x00BB), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bb)");
        SystemHelper.mapPut(hashtable, new Integer(0x00BC), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00bc)");
        SystemHelper.mapPut(hashtable, new Integer(0x00BD), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bd)");
        SystemHelper.mapPut(hashtable, new Integer(0x00BE), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00be)");
        SystemHelper.mapPut(hashtable, new Integer(0x00BF), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256 (0x00bf)");
        SystemHelper.mapPut(hashtable, new Integer(0x00C0), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c0)");
        SystemHelper.mapPut(hashtable, new Integer(0x00C1), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c1)");
        SystemHelper.mapPut(hashtable, new Integer(0x00C2), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c2)");
        SystemHelper.mapPut(hashtable, new Integer(0x00C3), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c3)");
        SystemHelper.mapPut(hashtable, new Integer(0x00C4), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c4)");
        SystemHelper.mapPut(hashtable, new Integer(0x00C5), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256 (0x00c5)");
        SystemHelper.mapPut(hashtable, new Integer(0xC001), "TLS_ECDH_ECDSA_WITH_NULL_SHA (0xc001)");
        SystemHelper.mapPut(hashtable, new Integer(0xC002), "TLS_ECDH_ECDSA_WITH_RC4_128_SHA (0xc002)");
        SystemHelper.mapPut(hashtable, new Integer(0xC003), "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc003)");
        SystemHelper.mapPut(hashtable, new Integer(0xC004), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA (0xc004)");
        SystemHelper.mapPut(hashtable, new Integer(0xC005), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA (0xc005)");
        SystemHelper.mapPut(hashtable, new Integer(0xC006), "TLS_ECDHE_ECDSA_WITH_NULL_SHA (0xc006)");
        SystemHelper.mapPut(hashtable, new Integer(0xC007), "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA (0xc007)");
        SystemHelper.mapPut(hashtable, new Integer(0xC008), "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc008)");
        SystemHelper.mapPut(hashtable, new Integer(0xC009), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA (0xc009)");
        SystemHelper.mapPut(hashtable, new Integer(0xC00A), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA (0xc00a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC00B), "TLS_ECDH_RSA_WITH_NULL_SHA (0xc00b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC00C), "TLS_ECDH_RSA_WITH_RC4_128_SHA (0xc00c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC00D), "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA (0xc00d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC00E), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA (0xc00e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC00F), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA (0xc00f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC010), "TLS_ECDHE_RSA_WITH_NULL_SHA (0xc010)");
        SystemHelper.mapPut(hashtable, new Integer(0xC011), "TLS_ECDHE_RSA_WITH_RC4_128_SHA (0xc011)");
        SystemHelper.mapPut(hashtable, new Integer(0xC012), "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA (0xc012)");
        SystemHelper.mapPut(hashtable, new Integer(0xC013), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA (0xc013)");
        SystemHelper.mapPut(hashtable, new Integer(0xC014), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (0xc014)");
        SystemHelper.mapPut(hashtable, new Integer(0xC015), "TLS_ECDH_anon_WITH_NULL_SHA (0xc015)");
        SystemHelper.mapPut(hashtable, new Integer(0xC016), "TLS_ECDH_anon_WITH_RC4_128_SHA (0xc016)");
        SystemHelper.mapPut(hashtable, new Integer(0xC017), "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA (0xc017)");
        SystemHelper.mapPut(hashtable, new Integer(0xC018), "TLS_ECDH_anon_WITH_AES_128_CBC_SHA (0xc018)");
        SystemHelper.mapPut(hashtable, new Integer(0xC019), "TLS_ECDH_anon_WITH_AES_256_CBC_SHA (0xc019)");
        SystemHelper.mapPut(hashtable, new Integer(0xC01A), "TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA (0xc01a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC01B), "TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA (0xc01b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC01C), "TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA (0xc01c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC01D), "TLS_SRP_SHA_WITH_AES_128_CBC_SHA (0xc01d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC01E), "TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA (0xc01e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC01F), "TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA (0xc01f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC020), "TLS_SRP_SHA_WITH_AES_256_CBC_SHA (0xc020)");
        SystemHelper.mapPut(hashtable, new Integer(0xC021), "TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA (0xc021)");
        SystemHelper.mapPut(hashtable, new Integer(0xC022), "TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA (0xc022)");
        SystemHelper.mapPut(hashtable, new Integer(0xC023), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 (0xc023)");
        SystemHelper.mapPut(hashtable, new Integer(0xC024), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 (0xc024)");
        SystemHelper.mapPut(hashtable, new Integer(0xC025), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 (0xc025)");
        SystemHelper.mapPut(hashtable, new Integer(0xC026), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 (0xc026)");
        SystemHelper.mapPut(hashtable, new Integer(0xC027), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 (0xc027)");
        SystemHelper.mapPut(hashtable, new Integer(0xC028), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 (0xc028)");
        SystemHelper.mapPut(hashtable, new Integer(0xC029), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 (0xc029)");
        SystemHelper.mapPut(hashtable, new Integer(0xC02A), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 (0xc02a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC02B), "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC02C), "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC02D), "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC02E), "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC02F), "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (0xc02f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC030), "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 (0xc030)");
        SystemHelper.mapPut(hashtable, new Integer(0xC031), "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 (0xc031)");
        SystemHelper.mapPut(hashtable, new Integer(0xC032), "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 (0xc032)");
        SystemHelper.mapPut(hashtable, new Integer(0xC033), "TLS_ECDHE_PSK_WITH_RC4_128_SHA (0xc033)");
        SystemHelper.mapPut(hashtable, new Integer(0xC034), "TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA (0xc034)");
        SystemHelper.mapPut(hashtable, new Integer(0xC035), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA (0xc035)");
        SystemHelper.mapPut(hashtable, new Integer(0xC036), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA (0xc036)");
        SystemHelper.mapPut(hashtable, new Integer(0xC037), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256 (0xc037)");
        SystemHelper.mapPut(hashtable, new Integer(0xC038), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384 (0xc038)");
        SystemHelper.mapPut(hashtable, new Integer(0xC039), "TLS_ECDHE_PSK_WITH_NULL_SHA (0xc039)");
        SystemHelper.mapPut(hashtable, new Integer(0xC03A), "TLS_ECDHE_PSK_WITH_NULL_SHA256 (0xc03a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC03B), "TLS_ECDHE_PSK_WITH_NULL_SHA384 (0xc03b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC03C), "TLS_RSA_WITH_ARIA_128_CBC_SHA256 (0xc03c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC03D), "TLS_RSA_WITH_ARIA_256_CBC_SHA384 (0xc03d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC03E), "TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256 (0xc03e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC03F), "TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384 (0xc03f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC040), "TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc040)");
        SystemHelper.mapPut(hashtable, new Integer(0xC041), "TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc041)");
        SystemHelper.mapPut(hashtable, new Integer(0xC042), "TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256 (0xc042)");
        SystemHelper.mapPut(hashtable, new Integer(0xC043), "TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384 (0xc043)");
        SystemHelper.mapPut(hashtable, new Integer(0xC044), "TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc044)");
        SystemHelper.mapPut(hashtable, new Integer(0xC045), "TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc045)");
        SystemHelper.mapPut(hashtable, new Integer(0xC046), "TLS_DH_anon_WITH_ARIA_128_CBC_SHA256 (0xc046)");
        SystemHelper.mapPut(hashtable, new Integer(0xC047), "TLS_DH_anon_WITH_ARIA_256_CBC_SHA384 (0xc047)");
        SystemHelper.mapPut(hashtable, new Integer(0xC048), "TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc048)");
        SystemHelper.mapPut(hashtable, new Integer(0xC049), "TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc049)");
        SystemHelper.mapPut(hashtable, new Integer(0xC04A), "TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc04a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC04B), "TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc04b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC04C), "TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC04D), "TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC04E), "TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC04F), "TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC050), "TLS_RSA_WITH_ARIA_128_GCM_SHA256 (0xc050)");
        SystemHelper.mapPut(hashtable, new Integer(0xC051), "TLS_RSA_WITH_ARIA_256_GCM_SHA384 (0xc051)");
        SystemHelper.mapPut(hashtable, new Integer(0xC052), "TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc052)");
        SystemHelper.mapPut(hashtable, new Integer(0xC053), "TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc053)");
        SystemHelper.mapPut(hashtable, new Integer(0xC054), "TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc054)");
        SystemHelper.mapPut(hashtable, new Integer(0xC055), "TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc055)");
        SystemHelper.mapPut(hashtable, new Integer(0xC056), "TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256 (0xc056)");
        SystemHelper.mapPut(hashtable, new Integer(0xC057), "TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384 (0xc057)");
        SystemHelper.mapPut(hashtable, new Integer(0xC058), "TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256 (0xc058)");
        SystemHelper.mapPut(hashtable, new Integer(0xC059), "TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384 (0xc059)");
        SystemHelper.mapPut(hashtable, new Integer(0xC05A), "TLS_DH_anon_WITH_ARIA_128_GCM_SHA256 (0xc05a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC05B), "TLS_DH_anon_WITH_ARIA_256_GCM_SHA384 (0xc05b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC05C), "TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC05D), "TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC05E), "TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC05F), "TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC060), "TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc060)");
        SystemHelper.mapPut(hashtable, new Integer(0xC061), "TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc061)");
        SystemHelper.mapPut(hashtable, new Integer(0xC062), "TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc062)");
        SystemHelper.mapPut(hashtable, new Integer(0xC063), "TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc063)");
        SystemHelper.mapPut(hashtable, new Integer(0xC064), "TLS_PSK_WITH_ARIA_128_CBC_SHA256 (0xc064)");
        SystemHelper.mapPut(hashtable, new Integer(0xC065), "TLS_PSK_WITH_ARIA_256_CBC_SHA384 (0xc065)");
        SystemHelper.mapPut(hashtable, new Integer(0xC066), "TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc066)");
        SystemHelper.mapPut(hashtable, new Integer(0xC067), "TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc067)");
        SystemHelper.mapPut(hashtable, new Integer(0xC068), "TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256 (0xc068)");
        SystemHelper.mapPut(hashtable, new Integer(0xC069), "TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384 (0xc069)");
        SystemHelper.mapPut(hashtable, new Integer(0xC06A), "TLS_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC06B), "TLS_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC06C), "TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC06D), "TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC06E), "TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC06F), "TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC070), "TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc070)");
        SystemHelper.mapPut(hashtable, new Integer(0xC071), "TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc071)");
        SystemHelper.mapPut(hashtable, new Integer(0xC072), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc072)");
        SystemHelper.mapPut(hashtable, new Integer(0xC073), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc073)");
        SystemHelper.mapPut(hashtable, new Integer(0xC074), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc074)");
        SystemHelper.mapPut(hashtable, new Integer(0xC075), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc075)");
        SystemHelper.mapPut(hashtable, new Integer(0xC076), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc076)");
        SystemHelper.mapPut(hashtable, new Integer(0xC077), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc077)");
        SystemHelper.mapPut(hashtable, new Integer(0xC078), "TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc078)");
        SystemHelper.mapPut(hashtable, new Integer(0xC079), "TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc079)");
        SystemHelper.mapPut(hashtable, new Integer(0xC07A), "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC07B), "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC07C), "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC07D), "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC07E), "TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC07F), "TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC080), "TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc080)");
        SystemHelper.mapPut(hashtable, new Integer(0xC081), "TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc081)");
        SystemHelper.mapPut(hashtable, new Integer(0xC082), "TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc082)");
        SystemHelper.mapPut(hashtable, new Integer(0xC083), "TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc083)");
        SystemHelper.mapPut(hashtable, new Integer(0xC084), "TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256 (0xc084)");
        SystemHelper.mapPut(hashtable, new Integer(0xC085), "TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384 (0xc085)");
        SystemHelper.mapPut(hashtable, new Integer(0xC086), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc086)");
        SystemHelper.mapPut(hashtable, new Integer(0xC087), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc087)");
        SystemHelper.mapPut(hashtable, new Integer(0xC088), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc088)");
        SystemHelper.mapPut(hashtable, new Integer(0xC089), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc089)");
        SystemHelper.mapPut(hashtable, new Integer(0xC08A), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC08B), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC08C), "TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC08D), "TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC08E), "TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc08e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC08F), "TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc08f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC090), "TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc090)");
        SystemHelper.mapPut(hashtable, new Integer(0xC091), "TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc091)");
        SystemHelper.mapPut(hashtable, new Integer(0xC092), "TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc092)");
        SystemHelper.mapPut(hashtable, new Integer(0xC093), "TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc093)");
        SystemHelper.mapPut(hashtable, new Integer(0xC094), "TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc094)");
        SystemHelper.mapPut(hashtable, new Integer(0xC095), "TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc095)");
        SystemHelper.mapPut(hashtable, new Integer(0xC096), "TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc096)");
        SystemHelper.mapPut(hashtable, new Integer(0xC097), "TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc097)");
        SystemHelper.mapPut(hashtable, new Integer(0xC098), "TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc098)");
        SystemHelper.mapPut(hashtable, new Integer(0xC099), "TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc099)");
        SystemHelper.mapPut(hashtable, new Integer(0xC09A), "TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc09a)");
        SystemHelper.mapPut(hashtable, new Integer(0xC09B), "TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc09b)");
        SystemHelper.mapPut(hashtable, new Integer(0xC09C), "TLS_RSA_WITH_AES_128_CCM (0xc09c)");
        SystemHelper.mapPut(hashtable, new Integer(0xC09D), "TLS_RSA_WITH_AES_256_CCM (0xc09d)");
        SystemHelper.mapPut(hashtable, new Integer(0xC09E), "TLS_DHE_RSA_WITH_AES_128_CCM (0xc09e)");
        SystemHelper.mapPut(hashtable, new Integer(0xC09F), "TLS_DHE_RSA_WITH_AES_256_CCM (0xc09f)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A0), "TLS_RSA_WITH_AES_128_CCM_8 (0xc0a0)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A1), "TLS_RSA_WITH_AES_256_CCM_8 (0xc0a1)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A2), "TLS_DHE_RSA_WITH_AES_128_CCM_8 (0xc0a2)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A3), "TLS_DHE_RSA_WITH_AES_256_CCM_8 (0xc0a3)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A4), "TLS_PSK_WITH_AES_128_CCM (0xc0a4)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A5), "TLS_PSK_WITH_AES_256_CCM (0xc0a5)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A6), "TLS_DHE_PSK_WITH_AES_128_CCM (0xc0a6)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A7), "TLS_DHE_PSK_WITH_AES_256_CCM (0xc0a7)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A8), "TLS_PSK_WITH_AES_128_CCM_8 (0xc0a8)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0A9), "TLS_PSK_WITH_AES_256_CCM_8 (0xc0a9)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0AA), "TLS_PSK_DHE_WITH_AES_128_CCM_8 (0xc0aa)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0AB), "TLS_PSK_DHE_WITH_AES_256_CCM_8 (0xc0ab)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0AC), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM (0xc0ac)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0AD), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM (0xc0ad)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0AE), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8 (0xc0ae)");
        SystemHelper.mapPut(hashtable, new Integer(0xC0AF), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8 (0xc0af)");
        SystemHelper.mapPut(hashtable, new Integer(0xCC13), "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc13)");
        SystemHelper.mapPut(hashtable, new Integer(0xCC14), "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc14)");
        SystemHelper.mapPut(hashtable, new Integer(0xCC15), "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc15)");
        SystemHelper.mapPut(hashtable, new Integer(0xFEFE), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xfefe)");
        SystemHelper.mapPut(hashtable, new Integer(0xFEFF), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xfeff)");
        SystemHelper.mapPut(hashtable, new Integer(0xFFE0), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xffe0)");
        SystemHelper.mapPut(hashtable, new Integer(0xFFE1), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xffe1)");
        // These ids have bits set above 0xFFFF, so they would fail the allSuites test in the
        // constructor if registered; nameOf still names them.
        SystemHelper.mapPut(hashtable, new Integer(0x010080), "SSL2_RC4_128_WITH_MD5 (0x010080)");
        SystemHelper.mapPut(hashtable, new Integer(0x020080), "SSL2_RC4_128_EXPORT40_WITH_MD5 (0x020080)");
        SystemHelper.mapPut(hashtable, new Integer(0x030080), "SSL2_RC2_128_CBC_WITH_MD5 (0x030080)");
        SystemHelper.mapPut(hashtable, new Integer(0x040080), "SSL2_RC2_128_CBC_EXPORT40_WITH_MD5 (0x040080)");
        SystemHelper.mapPut(hashtable, new Integer(0x050080), "SSL2_IDEA_128_CBC_WITH_MD5 (0x050080)");
        SystemHelper.mapPut(hashtable, new Integer(0x060040), "SSL2_DES_64_CBC_WITH_MD5 (0x060040)");
        SystemHelper.mapPut(hashtable, new Integer(0x0700C0), "SSL2_DES_192_EDE3_CBC_WITH_MD5 (0x0700c0)");
        // The last five entries are ids 0x1301 to 0x1305; only the first three are registered as
        // suites above.
        SystemHelper.mapPut(hashtable, new Integer(0x1301), "TLS_AES_128_GCM_SHA256 (0x1301)");
        SystemHelper.mapPut(hashtable, new Integer(0x1302), "TLS_AES_256_GCM_SHA384 (0x1302)");
        SystemHelper.mapPut(hashtable, new Integer(0x1303), "TLS_CHACHA20_POLY1305_SHA256 (0x1303)");
        SystemHelper.mapPut(hashtable, new Integer(0x1304), "TLS_AES_256_GCM_SHA384 (0x1304)");
        SystemHelper.mapPut(hashtable, new Integer(0x1305), "TLS_AES_128_GCM_SHA256 (0x1305)");
        return hashtable;
    }

    /**
     * Shortest form. It registers the suite with minimum version 0x0300 by delegating through the
     * nine-argument constructor.
     */
    public CipherSuite2(String suiteName, int suiteId, int keyType, int hashCode,
            String cipherName, int keyBytes, int keyFactor, int keyLen) {
        this(suiteName, suiteId, keyType, hashCode, cipherName, keyBytes, keyFactor, keyLen, true);
    }

    /**
     * Lets callers such as copy build an unregistered instance; the minimum version is fixed at
     * 0x0300 here.
     */
    public CipherSuite2(String suiteName, int suiteId, int keyType, int hashCode,
            String cipherName, int keyBytes, int keyFactor, int keyLen, boolean register) {
        this(suiteName, suiteId, keyType, hashCode, cipherName, keyBytes, keyFactor, keyLen, 0x0300, register);
    }

    /**
     * Full constructor. It stores the descriptor fields without creating any crypto objects, then
     * registers the instance if asked. register is true for every static row and false when called
     * from copy.
     */
    public CipherSuite2(String suiteName, int suiteId, int keyType, int hashCode,
            String cipherName, int keyBytes, int keyFactor, int keyLen, int minVer, boolean register) {
        name = suiteName;
        id = suiteId;
        keyExchange = keyType;
        macAlgorithm = hashCode;
        this.keyFactor = keyFactor;
        finishedLength = keyLen;
        this.cipherName = cipherName;
        // Integer division, so a bit count not divisible by 8 is rounded down.
        keySize = keyBytes / 8;
        minVersion = minVer;
        if (register) {
            // Every registered id goes into byId, which select and forId read.
            SystemHelper.mapPut(byId, new Integer(suiteId), this);
            // Only ids whose bits 16 to 23 are all zero join allSuites. An id such as 0x010080
            // could be found through byId but would not be listed by listIds or found by idOf or
            // byName.
            if ((suiteId & 0x00FF0000) == 0) {
                allSuites.add(this);
            }
        }
    }

    /**
     * Must run before any method that touches cipher or macTransform: getBlockSize,
     * getRecordIvLength for most ids, the transform getters, setKeyAndIv and computeMac. copy
     * calls it, so instances from forId arrive ready.
     */
    public void initialize() throws Exception {
        cipher = CryptoUtil.createCipher(cipherName);
        // A null cipher means the name is unsupported. The exception stops initialization before
        // macTransform is created.
        if (cipher == null) {
            throw new CryptoException3("Cipher Algorithm '" + cipherName + "' not supported");
        } else if (!isAead()) {
            CryptoUtil.setMode(cipher, 1);
            CryptoUtil.setPadding(cipher, 1);
        }
        // Created last, so a failure above leaves macTransform null.
        macTransform = createMacTransform();
    }

    public String getCipherName() {
        return cipherName;
    }

    /**
     * Converts the transform's bit count to bytes, so 160 bits gives 20. It depends on initialize
     * having set macTransform.
     */
    public int getMacLength() {
        return CryptoUtil.getMacBits(macTransform) / 8;
    }

    /**
     * Delegates to the cipher, so it throws NullPointerException before initialize.
     */
    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    public int getKeySize() {
        return keySize;
    }

    /**
     * Export suites get a fixed size by cipher name: "DES" gives 8 and anything else 16. Other
     * suites reuse keySize, so a 256-bit AES row yields 32.
     */
    public int getIvSize() {
        if (isExport()) {
            return cipherName.equals("DES") ? 8 : 16;
        } else {
            return getKeySize();
        }
    }

    /**
     * Ids 0x1301 to 0x1303 return 12 without touching the cipher. Every other id divides the
     * cipher's block size by 8, which requires initialize.
     */
    public int getRecordIvLength() {
        if (id == 0x1301 || id == 0x1302 || id == 0x1303) {
            return 12;
        } else {
            return getBlockSize() / 8;
        }
    }

    public int getKeyExchange() {
        return keyExchange;
    }

    /**
     * Groups key-exchange codes under four labels. Codes not listed, including 0 used by ids
     * 0x1301 to 0x1303, give null, so callers must handle null.
     */
    public String getKeyExchangeName() {
        switch (getKeyExchange()) {
            case 1:
            case 2:
                return "RSA";
            case 3:
            case 4:
            case 0x0d:
            case 0x0e:
                return "DH";
            case 5:
            case 6:
            case 7:
            case 8:
            case 0x0b:
            case 0x0c:
                return "DH Ephemeral";
            case 9:
            case 0x0a:
            case 0x0f:
                return "DH Anonymous";
            default:
                return null;
        }
    }

    /**
     * The IV is installed only when a non-empty array is given, so null or a zero-length array
     * keeps whatever IV the cipher already holds. The key is set after it in either case.
     */
    public void setKeyAndIv(byte[] keyData, byte[] ivData) throws CryptoException3 {
        if (ivData != null && ivData.length > 0) {
            CryptoUtil.setIv(cipher, ivData);
        }
        CryptoUtil.setKey(cipher, keyData);
    }

    /**
     * Reads the current key back out of the cipher through CryptoUtil; requires initialize.
     */
    public byte[] getKeyData() throws CryptoException3 {
        return CryptoUtil.getKey(cipher);
    }

    /**
     * If CryptoUtil.setMacKey throws, macKey keeps its previous value because the assignment comes
     * afterwards.
     */
    public void setMacKey(byte[] keyData) throws CryptoException3 {
        CryptoUtil.setMacKey(macTransform, keyData);
        macKey = keyData;
    }

    /**
     * Stores the reference only; encrypt, decrypt and setKeyAndIv do not read this field.
     */
    public void setIv(byte[] ivData) {
        iv = ivData;
    }

    public byte[] getIv() {
        return iv;
    }

    /**
     * 16 for any AEAD cipher and 0 otherwise; it does not consult getRecordIvLength or the suite
     * id.
     */
    public int getExplicitIvLength() {
        return isAead() ? 16 : 0;
    }

    public byte[] getMacKey() {
        return macKey;
    }

    /**
     * True when the cipher object is a BlockCipherFactory2. Before initialize, cipher is null and
     * instanceof yields false.
     */
    public boolean isStream() {
        return cipher instanceof BlockCipherFactory2;
    }

    /**
     * True when the cipher is an AeadAlgorithm, and false before initialize because cipher is
     * still null. initialize, setAeadParams, encrypt and decrypt all branch on this.
     */
    public boolean isAead() {
        return cipher instanceof AeadAlgorithm;
    }

    /**
     * Created on first use and cached for the life of the instance, so every encrypt call and the
     * encryptor branch of setAeadParams share one object.
     */
    public BlockTransform2 getEncryptor() throws CryptoException3 {
        if (encryptor == null) {
            encryptor = cipher.createEncryptor();
        }
        return encryptor;
    }

    /**
     * Created on first use and cached, so decrypt and the decryptor branch of setAeadParams share
     * one object.
     */
    public BlockTransform2 getDecryptor() throws CryptoException3 {
        if (decryptor == null) {
            decryptor = cipher.createDecryptor();
        }
        return decryptor;
    }

    /**
     * Only MAC code 1 selects the 48-byte array; every other code, unknown ones included, gets the
     * 40-byte array.
     */
    public byte[] getInnerPad() {
        if (macAlgorithm == 1) {
            return INNER_PAD_MD5;
        }
        return INNER_PAD_SHA;
    }
    /**
     * Mirrors getInnerPad, returning the outer arrays by the same rule.
     */
    public byte[] getOuterPad() {
        if (macAlgorithm == 1) {
            return OUTER_PAD_MD5;
        }
        return OUTER_PAD_SHA;
    }

    /**
     * Names codes 1 to 5, while createTransform builds transforms only for 1 to 4. Any other code
     * returns null.
     */
    public String getHashName() {
        switch (macAlgorithm) {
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

    public int getMacAlgorithm() {
        return macAlgorithm;
    }

    /**
     * Runs the transform created by initialize over the whole input in one call.
     */
    public byte[] computeMac(byte[] data) throws CryptoException3 {
        return macTransform.compute(data);
    }

    /**
     * Does nothing for non-AEAD suites. A non-empty aad selects the decryptor and passes aad
     * through; otherwise the encryptor is set up without it. Both branches cast the cached
     * transform, so a transform of another class raises ClassCastException.
     */
    public void setAeadParams(byte[] nonce, byte[] key, byte[] aad) throws Exception {
        if (!isAead()) {
            return;
        } else if (aad != null && aad.length > 0) {
            ((BlockCipherMode5) getDecryptor()).initialize(nonce, key, aad, 128);
        } else {
            ((BlockCipherBase) getEncryptor()).init(nonce, key, 128);
        }
    }

    /**
     * Transforms data in place: result starts as the same array, so the caller's buffer is
     * overwritten and, for non-AEAD ciphers, returned as is. For AEAD ciphers, TlsUtil.concat
     * appends the transform's final output and the bytes from its BinaryPayload view.
     */
    public byte[] encrypt(byte[] data) throws Exception {
        BlockTransform2 transform;
        transform = getEncryptor();
        // Input and output are the same array, so the transform writes into the caller's buffer.
        byte[] result = data;
        transform.transform(data, 0, data.length, result, 0);
        // The final output is fetched with an empty input from CryptoBase.EMPTY_BYTES. The cast
        // requires the AEAD encryptor to also be a BinaryPayload.
        if (isAead()) {
            result = TlsUtil.concat(result, transform.doFinal(CryptoBase.EMPTY_BYTES, 0, 0),
                    ((BinaryPayload) transform).getBytes());
        }
        return result;
    }

    /**
     * Decrypts in place like encrypt. For AEAD only the doFinal output is appended, and no extra
     * payload bytes are fetched.
     */
    public byte[] decrypt(byte[] data) throws Exception {
        BlockTransform2 transform;
        transform = getDecryptor();
        byte[] result = data;
        transform.transform(data, 0, data.length, result, 0);
        if (isAead()) {
            result = TlsUtil.append(result, transform.doFinal(CryptoBase.EMPTY_BYTES, 0, 0));
        }
        return result;
    }

    public int getId() {
        return id;
    }

    /**
     * Codes 9, 10 and 15 (0x0f). select accepts these without a certificate unless
     * requireCertificate is set.
     */
    public boolean isAnonymous() {
        return keyExchange == 9 || keyExchange == 10 || keyExchange == 15;
    }

    /**
     * Codes 1, 2, 4, 7, 8, 0x0c and 0x0e. select pairs these with certificates whose key type is
     * 1.
     */
    public boolean isSignedKex() {
        return keyExchange == 1 || keyExchange == 2 || keyExchange == 4 || keyExchange == 7 || keyExchange == 8
                || keyExchange == 0x0e || keyExchange == 0x0c;
    }

    /**
     * Codes 3, 5 and 6, which select pairs with key type 2 certificates.
     */
    public boolean isFixedDh() {
        return keyExchange == 3 || keyExchange == 5 || keyExchange == 6;
    }

    /**
     * Codes 2, 6, 8 and 10. listIds and select drop these unless their export flag is set, and
     * getIvSize sizes them by cipher name.
     */
    public boolean isExport() {
        return keyExchange == 2 || keyExchange == 8 || keyExchange == 6 || keyExchange == 10;
    }

    /**
     * True for codes 0x0b to 0x0f, the union of the two predicates below.
     */
    public boolean isEcc() {
        return isEcdheKex() || isEcdhKex();
    }

    /**
     * Codes 0x0d, 0x0e and 0x0f. For a key type 3 certificate, select also requires the
     * certificate's curve among the offered groups for these.
     */
    public boolean isEcdhKex() {
        return keyExchange == 0x0d || keyExchange == 0x0e || keyExchange == 0x0f;
    }

    /**
     * Codes 0x0b and 0x0c.
     */
    public boolean isEcdheKex() {
        return keyExchange == 0x0b || keyExchange == 0x0c;
    }

    /**
     * The argument must contain this suite's upper-cased name as a substring. A lower-case
     * argument such as "tls_rsa_with_rc4_128_sha" does not match. A pattern naming
     * TLS_RSA_WITH_AES_128_CBC_SHA256 also contains TLS_RSA_WITH_AES_128_CBC_SHA, so it matches
     * both suites. A null argument throws NullPointerException.
     */
    public boolean matchesName(String name) {
        return name.indexOf(this.name.toUpperCase()) >= 0;
    }

    /**
     * Returns keyFactor for 0x0303 and for any version isTls13Version accepts after narrowing to
     * short. Any other version, for example 0x0302, gives 0.
     */
    public int getCipherFactor(int version) {
        if (version == 0x0303 || TlsSecurityParameters.isTls13Version((short) (version & 0xFFFF))) {
            return keyFactor;
        }
        return 0;
    }

    public int getFinishedLength() {
        return finishedLength;
    }

    /**
     * Linear scan of allSuites in registration order using ByteUtil.sameText. It returns the first
     * match's id, or -1 when none matches, so callers must treat -1 as not found. Suites present
     * only in byId cannot be found here.
     */
    public static int idOf(String name) {
        for (int i = 0; i < allSuites.size(); i++) {
            if (ByteUtil.sameText(((CipherSuite2) allSuites.get(i)).name, name)) {
                return ((CipherSuite2) allSuites.get(i)).id;
            }
        }
        return -1;
    }

    /**
     * Produces the wire ids to offer. A namePattern with a '*' anywhere keeps every listed suite.
     * Otherwise the pattern is split on ';' and each piece is resolved by exact name, so the order
     * follows the pattern and unknown names vanish. Export suites are then dropped unless export
     * is true, and the remaining suites are filtered by version.
     */
    public static int[] listIds(String namePattern, int version, boolean export, int mode) {
        Vector matched;
        int i, j;
        CipherSuite2 suite;
        // Starts from a copy, so the removals below do not touch allSuites itself.
        matched = new Vector();
        for (j = 0; j < allSuites.size(); j++) {
            matched.add(allSuites.get(j));
        }
        // Any '*' counts as a wildcard, so "AES*" keeps every suite, not just the AES ones.
        if (namePattern.indexOf("*") == -1) {
            String[] names = ByteUtil.split(namePattern, ";", true);
            // The copied list is replaced rather than filtered: a pattern without '*' selects only
            // what byName finds.
            matched = new Vector();
            for (i = 0; i < names.length; i++) {
            suite = byName(names[i]);
            if (suite != null) {
                matched.add(suite);
            }
            }
        }
        if (!export) {
            Vector<CipherSuite2> filtered = new Vector();
            for (i = 0; i < matched.size(); i++) {
            suite = (CipherSuite2) matched.get(i);
            if (!suite.isExport()) {
                filtered.add(suite);
            }
            }
            matched = filtered;
        }
    // Runs backwards so that removeElementAt does not shift entries not yet visited. With version
    // 0x0303, the rows with minimum 0x0304 are removed. With version 0x0304 and mode 12288,
    // everything below 0x0304 is also removed, leaving ids 0x1301 to 0x1303.
    for (i = matched.size() - 1; i >= 0; i--) {
        suite = (CipherSuite2) matched.get(i);
        if (suite.minVersion > version) {
            matched.removeElementAt(i);
        } else if (mode == 12288 && suite.minVersion < 0x0304) {
            matched.removeElementAt(i);
        }
    }
        int[] ids;
        // Ids come out in the order of matched: registration order for wildcards, pattern order
        // otherwise.
        ids = new int[matched.size()];
        for (i = 0; i < ids.length; i++) {
            ids[i] = ((CipherSuite2) matched.get(i)).id;
        }
        return ids;
    }

    /**
     * Returns a fresh, initialized copy rather than the registry entry, so each caller's keys, IV
     * and transforms stay separate. An unknown id gives null, and exceptions from initialize
     * propagate.
     */
    public static CipherSuite2 forId(int id) throws Exception {
        CipherSuite2 suite;
        suite = (CipherSuite2) SystemHelper.mapGet(byId, new Integer(id));
        if (suite != null) {
            return suite.copy();
        } else {
            return null;
        }
    }

    /**
     * Picks a suite from a peer's offered ids. Iteration follows ids, so the first id that passes
     * the export, name and certificate checks wins, and later candidates are ignored. Unlike
     * forId, it returns the registry instance itself, not an initialized copy.
     */
    public static CipherSuite2 select(int[] ids, CertificateInfo certificateInfo,
            Vector dhParams,
            String namePattern, boolean requireCertificate, boolean allowExport, boolean tls13) throws Exception {
        boolean wildcard;
        Vector candidates;
        int certGroup;
        int i;
        CipherSuite2 suite;
        boolean hasDhEpk;
        KeyMaterial2 dhEpk;
        boolean ecDsaFound;
        Integer group;
        // Without a '*' in namePattern, a suite must pass matchesName, meaning its upper-cased
        // name appears inside the pattern.
        wildcard = namePattern.indexOf("*") >= 0;
        candidates = new Vector();
        // -1 matches no group unless a key type 3 certificate supplies a curve index.
        certGroup = -1;
        if (certificateInfo != null && certificateInfo.getKeyType() == 3) {
            // The public key is cast to KeyMaterial2, and its keyLength is turned into a curve
            // index by EcdhKeyExchange.toCurveIndex.
            dhEpk = (KeyMaterial2) CertUtil2.getPublicKey(certificateInfo);
            certGroup = EcdhKeyExchange.toCurveIndex(dhEpk.keyLength);
        }
        ecDsaFound = false;
        hasDhEpk = false;
        // dhParams holds Integer group ids, and null counts as no groups, which leaves both flags
        // false. ecDsaFound is set when any group passes TlsEngine.isNistCurve, and hasDhEpk when
        // one equals the certificate's curve index.
        for (i = 0; dhParams != null && i < dhParams.size(); i++) {
            group = (Integer) dhParams.get(i);
            if (TlsEngine.isNistCurve(group.intValue())) {
                ecDsaFound = true;
            }
            if (group.intValue() == certGroup) {
                hasDhEpk = true;
            }
        }
        for (i = 0; i < ids.length; i++) {
            // Lookup goes through byId, so offered ids with no registered suite are skipped
            // without error.
            suite = (CipherSuite2) SystemHelper.mapGet(byId, new Integer(ids[i]));
            if (suite != null && (allowExport || !suite.isExport()) &&
                    (wildcard || suite.matchesName(namePattern))) {
                // Anonymous suites need no certificate unless one is required.
                if (suite.isAnonymous() && !requireCertificate) {
                    candidates.add(suite);
                } else if (certificateInfo != null) {
                    // When tls13 is set, suites whose minimum is exactly 0x0304 are taken for any
                    // certificate type, ahead of the key-type checks.
                    if (tls13 && suite.minVersion == 0x0304) {
                        candidates.add(suite);
                    } else if (certificateInfo.getKeyType() == 1 && suite.isSignedKex()) {
                        // Reached for a key type 1 certificate paired with a code from
                        // isSignedKex.
                        candidates.add(suite);
                    } else if (certificateInfo.getKeyType() == 2 && suite.isFixedDh()) {
                        // Reached for a key type 2 certificate paired with a code from isFixedDh.
                        candidates.add(suite);
                    } else if (certificateInfo.getKeyType() == 3 && !suite.isAnonymous() && !(suite.isEcdheKex() && suite.isSignedKex()) && suite.isEcc() && ecDsaFound &&
                            (!suite.isEcdhKex() || hasDhEpk)) {
                        // Reached for key type 3 only when the suite is ECC and not anonymous, is
                        // not the ECDHE-and-signed code 0x0c, some offered group is a NIST curve,
                        // and, for ECDH codes, the certificate's own curve was offered. So code
                        // 0x0d fails when the groups lack certGroup, while code 0x0b passes with
                        // any NIST group.
                        candidates.add(suite);
                    }
                }
            }
        }
        // No candidate yields null, so callers must handle the case where no suite is shared.
        if (candidates.size() > 0) {
            return (CipherSuite2) candidates.get(0);
        }
        return null;
    }

    /**
     * The name followed by the id in hex as formatted by ByteUtil.toHex.
     */
    public String toString() {
        return name + " (0x" + ByteUtil.toHex(id, 2, false) + ")";
    }

    /**
     * Rebuilds the suite unregistered from its stored fields, turning keySize back into bits (32
     * bytes becomes 256). It then initializes the result, so the copy gets its own cipher and MAC
     * objects.
     */
    public CipherSuite2 copy() throws Exception {
        CipherSuite2 copy;
        copy = new CipherSuite2(name, id, keyExchange, macAlgorithm, cipherName, keySize * 8, keyFactor, finishedLength, false);
        copy.initialize();
        return copy;
    }

    /**
     * Builds a new transform for this suite's MAC code; initialize stores the result in
     * macTransform.
     */
    public DigestBase2 createMacTransform() throws Exception {
        return createTransform(macAlgorithm);
    }

    /**
     * Each call allocates a new object, so callers of this method do not share transform state.
     * Codes other than 1 to 4, including 5, give null.
     */
    private static DigestBase2 createTransform(int macAlgorithm) throws Exception {
        switch (macAlgorithm) {
            case 1:
                return new Md5Transform();
            case 2:
                return new Sha1Digest4();
            case 3:
                return new Sha256Mac();
            case 4:
                return new HmacSha384();
            default:
                return null;
        }
    }

    /**
     * Exact, case-sensitive equals against the registered names in allSuites order; returns the
     * first match or null. listIds uses it for patterns without '*'.
     */
    private static CipherSuite2 byName(String name) {
        CipherSuite2 suite;
        int i;
        for (i = 0; i < allSuites.size(); i++) {
            suite = (CipherSuite2) allSuites.get(i);
            if (name.equals(suite.name)) {
                return suite;
            }
        }
        return null;
    }

    /**
     * One-shot keyed MAC on a freshly built transform. An unknown code gives a null transform, and
     * so a NullPointerException at init.
     */
    public static byte[] hmac(int macAlgorithm, byte[] key, byte[] data) throws Exception {
        DigestBase2 transform;
        transform = createTransform(macAlgorithm);
        transform.init(key);
        return transform.compute(data);
    }

    /**
     * Expands key and data into length bytes by chaining MAC outputs. Block i is the MAC over the
     * previous block, then data, then the single counter byte i, and the first previous block is
     * empty. With a 32-byte MAC and length 48, block 1 gives 32 bytes, block 2 brings the total to
     * 64, the loop stops, and the first 48 bytes are returned.
     */
    public static byte[] pHash(int macAlgorithm, byte[] key, byte[] data, int length) {
        byte[] previous;
        byte[] current;
        try {
            DigestBase2 transform = createTransform(macAlgorithm);
            // size bounds the loop. It is length raised to at least one MAC output, so the loop
            // cannot run out before enough bytes exist.
            int size = length;
            if (CryptoUtil.getMacBits(transform) / 8 > size) {
            size = CryptoUtil.getMacBits(transform) / 8;
            }
            // A zero or negative length becomes one MAC output, and size was already raised to
            // match. So length 0 with a 32-byte MAC returns 32 bytes.
            if (length <= 0) {
            length = size;
            }
            ByteBuilder result = new ByteBuilder();
            previous = new byte[0];
            for (int i = 1; i <= size; i++) {
            // A new transform per block keeps each MAC free of state left by the previous
            // computation.
            DigestBase2 t = createTransform(macAlgorithm);
            t.init(key);
            ByteBuilder source = new ByteBuilder(previous);
            source.append(data);
            // The counter is one byte starting at 1. The loop stops once length bytes exist, so
            // the counter wraps only for outputs longer than 255 MAC blocks.
            source.appendByte((byte) (i & 0xFF));
            current = t.compute(source.toArray());
            result.append(current);
            if (result.length() >= length) {
                break;
            }
            // Chaining: the next block's input starts with this block's output.
            previous = current;
            }
            return result.subArray(0, length);
        } catch (Exception e) {
            // Every failure, including those from createTransform or the transforms, is rethrown
            // as SshException. pHash declares no checked exceptions, so that type must be
            // unchecked.
            throw new SshException(e);
        }
    }

    // Encodes the output length, the prefixed label and the context.
   public static byte[] buildPacket(byte[] label, int length, byte[] seed0, byte[] seed1) {
        // Writes, in order: the requested length through writeShort, one writeByte holding the
        // seed1 and label lengths together, seed1, label, one writeByte of seed0's length, and
        // seed0. seed1 therefore comes first, as the prefix of label. prf passes its extra
        // argument as seed1 and its data as seed0.
        ByteBuffer2 seed = new ByteBuffer2();
        seed.writeShort(length);
        // The combined length counts both seed1 and label because they are written back to back as
        // one field.
        seed.writeByte(seed1.length + label.length);
        seed.writeRaw(seed1);
        seed.writeRaw(label);
        seed.writeByte(seed0.length);
        seed.writeRaw(seed0);
    return seed.toByteArray();
    }

    /**
     * Builds the encoded input with buildPacket and expands it with pHash. The same length goes
     * into both, so the encoded length matches the number of bytes returned.
     */
    public static byte[] prf(int macAlgorithm, byte[] key, byte[] label, byte[] data, int length, byte[] extra) {
        return pHash(macAlgorithm, key, buildPacket(label, length, data, extra), length);
    }

    /**
     * The output length defaults to one MAC output of the chosen code, for example 48 bytes when
     * the transform reports 384 bits.
     */
    public static byte[] prfDefault(int macAlgorithm, byte[] key, byte[] label, byte[] data, byte[] extra) throws Exception {
        return prf(macAlgorithm, key, label, data, CryptoUtil.getMacBits(createTransform(macAlgorithm)) / 8, extra);
    }

    /**
     * A range check on the id alone, independent of the registry: 0xC001 to 0xC019 or 0xC023 to
     * 0xC032, since && binds tighter than ||. So 0xC01A returns false and 0xC02B returns true.
     */
    public static boolean isEccSuite(int id) {
        return id >= 0xC001 && id <= 0xC019 || id >= 0xC023 && id <= 0xC032;
    }

    /**
     * Returns at the first ECC id, and an empty vector gives false. Elements must be Integer, or
     * the cast throws ClassCastException.
     */
    public static boolean containsEcc(Vector ids) {
        int i;
        for (i = 0; i < ids.size(); i++) {
            if (isEccSuite(((Integer) ids.get(i)).intValue())) {
                return true;
            }
        }
        return false;
    }
}
