/*
 * Describes TLS cipher suites and also holds the working crypto state for one suite on one
 * connection. Each static suite constant registers itself while it is being built: it goes into
 * suitesById by id and, for ids that fit in 16 bits, into the ordered allSuites list. A separate
 * table, namesById, maps many more wire codes to display strings. Callers choose ids with
 * listSuiteIds or selectSuite, then get a private copy through createById; that copy's initCipher
 * builds the cipher and digest engines. The copy is keyed through initialize, setMacKey and
 * prepareNonce, then encrypts, decrypts and computes MACs, reusing one cached encryptor and one
 * cached decryptor. Static helpers hmac, pHash, encodeSeed and tlsPrf derive key material from a
 * secret, using the engine that hashId selects.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

public class TlsCipherSuite {
	
  /**
   * Holds every suite built with add set to true, keyed by its Integer id. createById and both
   * selectSuite overloads look ids up here, so only suites registered in this table can be chosen
   * or turned into working copies.
   */
  private static Hashtable suitesById = new Hashtable();
  /**
   * Holds registered suites whose id has no bits in 0xFF0000, in construction order. For the
   * static constants that is declaration order, so listSuiteIds with "*" puts the three 772 suites
   * first. getIdByName and findByName scan this list linearly.
   */
  private static Vector allSuites = new Vector();

  private String name;
  /**
   * Wire id of the suite, for example 47 for TLS_RSA_WITH_AES_128_CBC_SHA. It is also the key in
   * suitesById and what listSuiteIds returns.
   */
  private int id;
  /**
   * Numeric code read by isExport, isAnonymous, isRsaSuite, isDsaSuite, isEcdhSuite, isEcdheSuite
   * and getKeyExchangeName. The 772 suites use 0, which none of those accept, so these suites
   * count as neither anonymous, export nor tied to a certificate key type.
   */
  private int keyExchange;
  /**
   * Chooses the engine in createHash: 1 is MD5, 2 SHA-1, 3 SHA-256 and 4 SHA-384. It also chooses
   * the pad length in getInnerPad and getOuterPad. getHashName also names 5.
   */
  private int hashId;
  /**
   * getRecordLimit returns this only for protocol 771 or a TLS 1.3 version. The static suites hold
   * 1 or 2.
   */
  private int recordLimit;
  /**
   * Returned unchanged by getVerifyDataLength. It is 12 for every static suite except the three
   * 772 ones, which hold 0.
   */
  private int verifyDataLength;

  private String cipherName;
  /**
   * Key length in bytes, computed as keyBits / 8: 128 gives 16, 192 gives 24 and 40 gives 5.
   * duplicate multiplies it back by 8 to rebuild the copy.
   */
  private int keySizeBytes;
  /**
   * Digest engine that initCipher creates through createDigest. It stays null before initCipher
   * runs, and also when hashId has no case in createHash.
   */
  private AbstractBufferedMessage macEngine;
  /**
   * The last array passed to setMacKey, kept only so getMacKey can return it.
   */
  private byte[] macKey;
  /**
   * Built by initCipher from cipherName. Every method that reads it needs initCipher to have run
   * first, as it already has on copies from createById. The registered templates never get one.
   */
  private BlockCipherSpec3 cipherEngine;
  /**
   * Created on the first getEncryptor call and reused after that. So an IV or nonce set on it by
   * prepareNonce stays in effect for the next encrypt on the same instance.
   */
  private BlockTransform encryptor;
  /**
   * Created once by getDecryptor and reused, like the encryptor. prepareNonce sets its nonce
   * whenever it is given a non-empty aad.
   */
  private BlockTransform decryptor;
  /**
   * Stored by setMacSecret and returned by getMacSecret. No other code here reads it.
   */
  private byte[] macSecret;

  /**
   * Upper protocol bound that listSuiteIds compares against serverVersion. It is 0x300 (768) by
   * default, 769 or 771 where a constant passes it, and 772 for the TLS 1.3 suites. Both
   * selectSuite overloads also test for 772.
   */
  private int protocolVersion;

  /**
   * Pads filled with 0x36 and 0x5C bytes. getInnerPad and getOuterPad return the 48-byte versions
   * only for hashId 1 and the 40-byte versions for every other hash. These are the lengths the SSL
   * 3.0 MAC uses for MD5 and SHA-1.
   */
  public static final byte[] 
	innerPad48= {
		0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
	    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
	    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
	    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
	    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36 },
	
	innerPad40= {
		0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
	    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
	    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
	    0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36 },
	    
    outerPad48= {
    	0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C,
	    0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C,
	    0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C,
	    0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C,
	    0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C },
	    
    outerPad40= {
    	0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C,
	    0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C,
	    0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C,
	    0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C, 0x5C };
	    
      // TLS 1.3
        static TlsCipherSuite
            AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_AES_128_GCM_SHA256", 4865,
                0, 3,"AES-GCM",128, 1, 0, 772, true),

            AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_AES_256_GCM_SHA384", 4866, 
                0, 4,"AES-GCM",256, 2, 0, 772, true),

            CHACHA20_POLY1305_SHA256 = new TlsCipherSuite("TLS_CHACHA20_POLY1305_SHA256", 4867,
                0, 3, "CHACHA20-POLY1305", 256, 1, 0, 772, true),

            // DHE
            DHE_RSA_WITH_AES_256_CBC_SHA256 = new TlsCipherSuite("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 107,
                7, 3, "AES", 256, 1, 12, 771, true),

            DHE_DSS_WITH_AES_256_CBC_SHA256  = new TlsCipherSuite("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 106,
                5, 3,"AES", 256, 1, 12, 771, true),

            DHE_RSA_WITH_AES_256_CBC_SHA  = new TlsCipherSuite("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 57, 
                7, 2, "AES", 256, 1, 12),

            DHE_DSS_WITH_AES_256_CBC_SHA = new TlsCipherSuite("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 56, 
                5, 2, "AES", 256, 1, 12),

            DHE_RSA_WITH_AES_128_CBC_SHA256 = new TlsCipherSuite("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 103,
                7, 3, "AES", 128, 1, 12, 771, true),

            DHE_DSS_WITH_AES_128_CBC_SHA256 = new TlsCipherSuite("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 64, 
                5, 3, "AES", 128, 1, 12, 771, true),

            DHE_RSA_WITH_AES_128_CBC_SHA = new TlsCipherSuite("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 51, 
                7, 2, "AES", 128, 1, 12),

            DHE_DSS_WITH_AES_128_CBC_SHA = new TlsCipherSuite("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 50, 
                5, 2, "AES", 128, 1, 12),

            DHE_RSA_WITH_3DES_EDE_CBC_SHA = new TlsCipherSuite("TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 22, 
                7, 2, "3DES", 192, 1, 12),

            DHE_DSS_WITH_3DES_EDE_CBC_SHA = new TlsCipherSuite("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 19, 
                5, 2, "3DES", 192, 1, 12),

            DHE_RSA_WITH_DES_CBC_SHA = new TlsCipherSuite("TLS_DHE_RSA_WITH_DES_CBC_SHA", 21, 
                7, 2,"DES", 64, 1, 12),

            DHE_DSS_WITH_DES_CBC_SHA = new TlsCipherSuite("TLS_DHE_DSS_WITH_DES_CBC_SHA", 18, 
                5, 2,"DES", 64, 1, 12),

            DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new TlsCipherSuite("TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 
                17, 6, 
                2, "DES", 40, 1, 12),

            DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new TlsCipherSuite("TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 
                20, 8, 
                2,"DES", 40, 1, 12),

            // RSA and anonymous DH
            RSA_WITH_AES_256_CBC_SHA256 = new TlsCipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA256", 61, 
                1, 3,"AES", 256, 1, 12, 771, true),

            DH_ANON_WITH_AES_256_CBC_SHA256 = new TlsCipherSuite("TLS_DH_ANON_WITH_AES_256_CBC_SHA256", 109,
                9, 3,"AES", 256, 1, 12, 771, true),

            RSA_WITH_AES_256_CBC_SHA = new TlsCipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA", 53,
                1, 2,"AES", 256, 1, 12),

            DH_ANON_WITH_AES_256_CBC_SHA = new TlsCipherSuite("TLS_DH_ANON_WITH_AES_256_CBC_SHA", 58, 
                9, 2,"AES", 256, 1, 12),

            RSA_WITH_AES_128_CBC_SHA256 = new TlsCipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA256", 60, 
                1, 3,"AES", 128, 1, 12, 771, true),

            DH_ANON_WITH_AES_128_CBC_SHA256 = new TlsCipherSuite("TLS_DH_ANON_WITH_AES_128_CBC_SHA256", 108,
                9, 3,"AES", 128, 1, 12, 771, true),

            RSA_WITH_AES_128_CBC_SHA = new TlsCipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA", 47,
                1, 2, "AES", 128, 1, 12),

            DH_ANON_WITH_AES_128_CBC_SHA = new TlsCipherSuite("TLS_DH_ANON_WITH_AES_128_CBC_SHA", 52, 
                9, 2,"AES", 128, 1, 12),

            RSA_WITH_3DES_EDE_CBC_SHA = new TlsCipherSuite("TLS_RSA_WITH_3DES_EDE_CBC_SHA", 10, 
                1, 2,"3DES", 192, 1, 12),

            DH_ANON_WITH_3DES_EDE_CBC_SHA = new TlsCipherSuite("TLS_DH_ANON_WITH_3DES_EDE_CBC_SHA", 27, 
                9, 2, "3DES", 192, 1, 12),

            RSA_WITH_DES_CBC_SHA = new TlsCipherSuite("TLS_RSA_WITH_DES_CBC_SHA", 9, 
                1, 2,"DES", 64, 1, 12),

            DH_ANON_WITH_DES_CBC_SHA = new TlsCipherSuite("TLS_DH_ANON_WITH_DES_CBC_SHA", 26,
                9, 2,"DES", 64, 1, 12),

            RSA_EXPORT_WITH_DES40_CBC_SHA = new TlsCipherSuite("TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", 8, 
                2, 2, "DES", 40, 1, 12),

            DH_ANON_EXPORT_WITH_DES40_CBC_SHA = new TlsCipherSuite("TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 25, 
                10, 2, "DES", 40, 1, 12),

            RSA_WITH_RC4_128_MD5 = new TlsCipherSuite("TLS_RSA_WITH_RC4_128_MD5", 4,
                1, 1,"RC4", 128, 1, 12),

            RSA_WITH_RC4_128_SHA = new TlsCipherSuite("TLS_RSA_WITH_RC4_128_SHA", 5, 
                1, 2,"RC4", 128, 1, 12),

            DH_ANON_WITH_RC4_128_MD5 = new TlsCipherSuite("TLS_DH_anon_WITH_RC4_128_MD5",
                24, 9, 1, "RC4", 128, 1, 12),

            // AES-GCM
            RSA_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_RSA_WITH_AES_128_GCM_SHA256",
                156, 1, 
                3,"AES-GCM", 128, 1, 12, 771, true),

            RSA_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_RSA_WITH_AES_256_GCM_SHA384",
                157, 1, 
                4,"AES-GCM", 256, 2, 12, 771, true),

            DHE_RSA_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
                158, 7, 
                3,"AES-GCM", 128, 1, 12, 771, true),

            DHE_RSA_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
                159, 7, 
                4,"AES-GCM", 256, 2, 12, 771, true),

            DH_RSA_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_DH_RSA_WITH_AES_128_GCM_SHA256",
                160, 4, 
                3,"AES-GCM", 128, 1, 12, 771, true),

            DH_RSA_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_DH_RSA_WITH_AES_256_GCM_SHA384",
                161, 4, 
                4,"AES-GCM", 256, 2, 12, 771, true),

            DHE_DSS_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 
                162, 5, 
                3, "AES-GCM", 128, 1, 12, 771, true),

            DHE_DSS_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
                163, 5, 
                4, "AES-GCM",256, 2, 12, 771, true),

            DH_DSS_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_DH_DSS_WITH_AES_128_GCM_SHA256", 
                164, 3, 
                3, "AES-GCM", 128, 1, 12, 771, true),

            DH_DSS_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_DH_DSS_WITH_AES_256_GCM_SHA384",
                165, 3, 
                4, "AES-GCM", 256, 2, 12, 771, true),

            DH_ANON_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 
                166, 9, 3, 
                "AES-GCM", 128, 1, 12, 771, true),

            DH_ANON_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 
                167, 9, 4, 
                "AES-GCM", 256, 2, 12, 771, true),

            // ECDH / ECDHE with ECDSA
            ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA = new TlsCipherSuite("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
                49155, 13, 
                2,"3DES",192, 1, 12, 769, true),

            ECDH_ECDSA_WITH_AES_128_CBC_SHA = new TlsCipherSuite("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
                49156, 13, 
                2,"AES",128, 1, 12, 769, true),

            ECDH_ECDSA_WITH_AES_256_CBC_SHA = new TlsCipherSuite("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
                49157, 13, 
                2, "AES",256, 1, 12, 769, true),

            ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA = new TlsCipherSuite("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                49160, 11, 
                2, "3DES",192, 1, 12, 769, true),

            ECDHE_ECDSA_WITH_AES_128_CBC_SHA = new TlsCipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                49161, 11, 
                2, "AES",128, 1, 12, 769, true),

            ECDHE_ECDSA_WITH_AES_256_CBC_SHA = new TlsCipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                49162, 11, 
                2, "AES",256, 1, 12, 769, true),

            // ECDH / ECDHE with RSA
            ECDH_RSA_WITH_3DES_EDE_CBC_SHA = new TlsCipherSuite("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
                49165, 14, 
                2,"3DES",192, 1, 12, 769, true),

            ECDH_RSA_WITH_AES_128_CBC_SHA = new TlsCipherSuite("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
                49166, 14, 
                2,"AES",128, 1, 12, 769, true),

            ECDH_RSA_WITH_AES_256_CBC_SHA = new TlsCipherSuite("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
                49167, 14, 
                2,"AES",256, 1, 12, 769, true),

            ECDHE_RSA_WITH_3DES_EDE_CBC_SHA = new TlsCipherSuite("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                49170, 12, 
                2, "3DES",192, 1, 12, 769, true),

            ECDHE_RSA_WITH_AES_128_CBC_SHA = new TlsCipherSuite("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                49171, 12, 
                2, "AES",128, 1, 12, 769, true),

            ECDHE_RSA_WITH_AES_256_CBC_SHA = new TlsCipherSuite("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                49172, 12, 
                2, "AES",256, 1, 12, 769, true),

            // anonymous ECDH
            ECDH_ANON_WITH_3DES_EDE_CBC_SHA = new TlsCipherSuite("TLS_ECDH_ANON_WITH_3DES_EDE_CBC_SHA",
                49175, 15, 
                2,"3DES",192, 1, 12, 769, true),

            ECDH_ANON_WITH_AES_128_CBC_SHA = new TlsCipherSuite("TLS_ECDH_ANON_WITH_AES_128_CBC_SHA",
                49176, 15, 
                2,"AES",128, 1, 12, 769, true),

            ECDH_ANON_WITH_AES_256_CBC_SHA = new TlsCipherSuite("TLS_ECDH_ANON_WITH_AES_256_CBC_SHA",
                49177,15,
                 2,"AES",256, 1, 12, 769, true),

            // ECDH / ECDHE with SHA256 / SHA384
            ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = new TlsCipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                49187, 11, 
                3,"AES",128, 1, 12, 771, true),

            ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 = new TlsCipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
                49188, 11, 
                4,"AES",256, 2, 12, 771, true),

            ECDH_ECDSA_WITH_AES_128_CBC_SHA256 = new TlsCipherSuite("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
                49189, 13,
                3,"AES",128, 1, 12, 771, true),

            ECDH_ECDSA_WITH_AES_256_CBC_SHA384 = new TlsCipherSuite("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
                49190, 13, 
                4,"AES",256, 2, 12, 771, true),

            ECDHE_RSA_WITH_AES_128_CBC_SHA256 = new TlsCipherSuite("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                49191, 12, 
                3,"AES",128, 1, 12, 771, true),

            ECDHE_RSA_WITH_AES_256_CBC_SHA384 = new TlsCipherSuite("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                49192, 12, 
                4,"AES",256, 2, 12, 771, true),

            ECDH_RSA_WITH_AES_128_CBC_SHA256 = new TlsCipherSuite("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 
                49193, 14, 
                3,"AES",128, 1, 12, 771, true),

            ECDH_RSA_WITH_AES_256_CBC_SHA384 = new TlsCipherSuite("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 
                49194, 14, 
                4,"AES",256, 2, 12, 771, true),

            // ECDH / ECDHE with AES-GCM
            ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                49195, 11, 
                3,"AES-GCM",128, 1, 12, 771, true),

            ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                49196, 11, 
                4,"AES-GCM",256, 2, 12, 771, true),

            ECDH_ECDSA_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
                49197, 13, 
                3,"AES-GCM",128, 1, 12, 771, true),

            ECDH_ECDSA_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
                49198, 13, 
                4,"AES-GCM",256, 2, 12, 771, true),

            ECDHE_RSA_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                49199, 12, 
                3,"AES-GCM",128, 1, 12, 771, true),

            ECDHE_RSA_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                49200, 12,
                 4,"AES-GCM",256, 2, 12, 771, true),

            ECDH_RSA_WITH_AES_128_GCM_SHA256 = new TlsCipherSuite("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 
                49201, 14, 
                3,"AES-GCM",128, 1, 12, 771, true),

            ECDH_RSA_WITH_AES_256_GCM_SHA384 = new TlsCipherSuite("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
                49202, 14, 
                4,"AES-GCM",256, 2, 12, 771, true);
        
  /**
   * Returns a display name for any wire code, including codes that are not registered as suites.
   * For example, 0x0041 yields its CAMELLIA string from namesById, while 4870, which has no entry,
   * yields "Unknown (4870)". It reads namesById, which is assigned only after every suite
   * constant, so no code run while those constants are being built may call it.
   */
  static String nameOf(int suiteId)
  {
      String name = (String)ArrayUtil.get(namesById, Integer.valueOf(suiteId));
      // The table entries already contain their own hex code, so only this fallback adds the
      // decimal id.
      if (StringUtil3.isEmpty(name))
          name = "Unknown" + " (" + suiteId + ")";
      return name;
  }
  
  /**
   * Assigned during class initialization, after the suite constants and the registries they fill,
   * so suite construction cannot depend on it.
   */
  private static Hashtable namesById = buildNameTable();
  
  /**
   * Fills a new table with one display string per wire code. It covers far more codes than
   * suitesById, so suites this class cannot run still get a readable name in logs. Each string
   * ends with its own code in hex.
   */
  static Hashtable buildNameTable()
    {
        Hashtable table = new Hashtable();

        // Keys are Integer objects compared by value, so the hex literal here and a decimal id
        // from the wire find the same entry.
        ArrayUtil.put(table, Integer.valueOf(0x0001), "TLS_RSA_WITH_NULL_MD5 (0x0001)");
        ArrayUtil.put(table, Integer.valueOf(0x0002), "TLS_RSA_WITH_NULL_SHA (0x0002)");
        ArrayUtil.put(table, Integer.valueOf(0x0003), "TLS_RSA_EXPORT_WITH_RC4_40_MD5 (0x0003)");
        ArrayUtil.put(table, Integer.valueOf(0x0004), "TLS_RSA_WITH_RC4_128_MD5 (0x0004)");
        ArrayUtil.put(table, Integer.valueOf(0x0005), "TLS_RSA_WITH_RC4_128_SHA (0x0005)");

        ArrayUtil.put(table, Integer.valueOf(0x0006), "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5 (0x0006)");
        ArrayUtil.put(table, Integer.valueOf(0x0007), "TLS_RSA_WITH_IDEA_CBC_SHA (0x0007)");
        ArrayUtil.put(table, Integer.valueOf(0x0008), "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0008)");
        ArrayUtil.put(table, Integer.valueOf(0x0009), "TLS_RSA_WITH_DES_CBC_SHA (0x0009)");
        ArrayUtil.put(table, Integer.valueOf(0x000a), "TLS_RSA_WITH_3DES_EDE_CBC_SHA (0x000a)");

        ArrayUtil.put(table, Integer.valueOf(0x000b), "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA (0x000b)");
        ArrayUtil.put(table, Integer.valueOf(0x000c), "TLS_DH_DSS_WITH_DES_CBC_SHA (0x000c)");
        ArrayUtil.put(table, Integer.valueOf(0x000d), "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA (0x000d)");
        ArrayUtil.put(table, Integer.valueOf(0x000e), "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA (0x000e)");
        ArrayUtil.put(table, Integer.valueOf(0x000f), "TLS_DH_RSA_WITH_DES_CBC_SHA (0x000f)");

        ArrayUtil.put(table, Integer.valueOf(0x0010), "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA (0x0010)");
        ArrayUtil.put(table, Integer.valueOf(0x0011), "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA (0x0011)");
        ArrayUtil.put(table, Integer.valueOf(0x0012), "TLS_DHE_DSS_WITH_DES_CBC_SHA (0x0012)");
        ArrayUtil.put(table, Integer.valueOf(0x0013), "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA (0x0013)");
        ArrayUtil.put(table, Integer.valueOf(0x0014), "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA (0x0014)");

        ArrayUtil.put(table, Integer.valueOf(0x0015), "TLS_DHE_RSA_WITH_DES_CBC_SHA (0x0015)");
        ArrayUtil.put(table, Integer.valueOf(0x0016), "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA (0x0016)");
        ArrayUtil.put(table, Integer.valueOf(0x0017), "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 (0x0017)");// 23
        ArrayUtil.put(table, Integer.valueOf(0x0018), "TLS_DH_anon_WITH_RC4_128_MD5 (0x0018)");
        ArrayUtil.put(table, Integer.valueOf(0x0019), "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA (0x0019)");

        ArrayUtil.put(table, Integer.valueOf(0x001a), "TLS_DH_anon_WITH_DES_CBC_SHA (0x001a)");
        ArrayUtil.put(table, Integer.valueOf(0x001b), "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA (0x001b)");
        ArrayUtil.put(table, Integer.valueOf(0x001c), "SSL_FORTEZZA_KEA_WITH_NULL_SHA (0x001c)");
        ArrayUtil.put(table, Integer.valueOf(0x001d), "SSL_FORTEZZA_KEA_WITH_FORTEZZA_CBC_SHA (0x001d)");
        ArrayUtil.put(table, Integer.valueOf(0x001e), "TLS_KRB5_WITH_DES_CBC_SHA (0x001e)");

        ArrayUtil.put(table, Integer.valueOf(0x001f), "TLS_KRB5_WITH_3DES_EDE_CBC_SHA (0x001f)");
        ArrayUtil.put(table, Integer.valueOf(0x0020), "TLS_KRB5_WITH_RC4_128_SHA (0x0020)");
        ArrayUtil.put(table, Integer.valueOf(0x0021), "TLS_KRB5_WITH_IDEA_CBC_SHA (0x0021)");
        ArrayUtil.put(table, Integer.valueOf(0x0022), "TLS_KRB5_WITH_DES_CBC_MD5 (0x0022)");
        ArrayUtil.put(table, Integer.valueOf(0x0023), "TLS_KRB5_WITH_3DES_EDE_CBC_MD5 (0x0023)");// 35

        ArrayUtil.put(table, Integer.valueOf(0x0024), "TLS_KRB5_WITH_RC4_128_MD5 (0x0024)");
        ArrayUtil.put(table, Integer.valueOf(0x0025), "TLS_KRB5_WITH_IDEA_CBC_MD5 (0x0025)");
        ArrayUtil.put(table, Integer.valueOf(0x0026), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA (0x0026)");
        ArrayUtil.put(table, Integer.valueOf(0x0027), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA (0x0027)");
        ArrayUtil.put(table, Integer.valueOf(0x0028), "TLS_KRB5_EXPORT_WITH_RC4_40_SHA (0x0028)");

        ArrayUtil.put(table, Integer.valueOf(0x0029), "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5 (0x0029)");
        ArrayUtil.put(table, Integer.valueOf(0x002a), "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5 (0x002a)");
        ArrayUtil.put(table, Integer.valueOf(0x002b), "TLS_KRB5_EXPORT_WITH_RC4_40_MD5 (0x002b)");
        ArrayUtil.put(table, Integer.valueOf(0x002c), "TLS_PSK_WITH_NULL_SHA (0x002c)");
        ArrayUtil.put(table, Integer.valueOf(0x002d), "TLS_DHE_PSK_WITH_NULL_SHA (0x002d)");

        ArrayUtil.put(table, Integer.valueOf(0x002e), "TLS_RSA_PSK_WITH_NULL_SHA (0x002e)");
        ArrayUtil.put(table, Integer.valueOf(0x002f), "TLS_RSA_WITH_AES_128_CBC_SHA (0x002f)");
        ArrayUtil.put(table, Integer.valueOf(0x0030), "TLS_DH_DSS_WITH_AES_128_CBC_SHA (0x0030)");
        ArrayUtil.put(table, Integer.valueOf(0x0031), "TLS_DH_RSA_WITH_AES_128_CBC_SHA (0x0031)");
        ArrayUtil.put(table, Integer.valueOf(0x0032), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA (0x0032)");

        ArrayUtil.put(table, Integer.valueOf(0x0033), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA (0x0033)");
        ArrayUtil.put(table, Integer.valueOf(0x0034), "TLS_DH_anon_WITH_AES_128_CBC_SHA (0x0034)");
        ArrayUtil.put(table, Integer.valueOf(0x0035), "TLS_RSA_WITH_AES_256_CBC_SHA (0x0035)");
        ArrayUtil.put(table, Integer.valueOf(0x0036), "TLS_DH_DSS_WITH_AES_256_CBC_SHA (0x0036)");
        ArrayUtil.put(table, Integer.valueOf(0x0037), "TLS_DH_RSA_WITH_AES_256_CBC_SHA (0x0037)");

        ArrayUtil.put(table, Integer.valueOf(0x0038), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA (0x0038)");
        ArrayUtil.put(table, Integer.valueOf(0x0039), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA (0x0039)");
        ArrayUtil.put(table, Integer.valueOf(0x003a), "TLS_DH_anon_WITH_AES_256_CBC_SHA (0x003a)");
        ArrayUtil.put(table, Integer.valueOf(0x003b), "TLS_RSA_WITH_NULL_SHA256 (0x003b)");
        ArrayUtil.put(table, Integer.valueOf(0x003c), "TLS_RSA_WITH_AES_128_CBC_SHA256 (0x003c)");

        ArrayUtil.put(table, Integer.valueOf(0x003d), "TLS_RSA_WITH_AES_256_CBC_SHA256 (0x003d)");
        ArrayUtil.put(table, Integer.valueOf(0x003e), "TLS_DH_DSS_WITH_AES_128_CBC_SHA256 (0x003e)");
        ArrayUtil.put(table, Integer.valueOf(0x003f), "TLS_DH_RSA_WITH_AES_128_CBC_SHA256 (0x003f)");
        ArrayUtil.put(table, Integer.valueOf(0x0040), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256 (0x0040)");
        ArrayUtil.put(table, Integer.valueOf(0x0041), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0041)");

        ArrayUtil.put(table, Integer.valueOf(0x0042), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0042)");
        ArrayUtil.put(table, Integer.valueOf(0x0043), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0043)");
        ArrayUtil.put(table, Integer.valueOf(0x0044), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA (0x0044)");
        ArrayUtil.put(table, Integer.valueOf(0x0045), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA (0x0045)");
        ArrayUtil.put(table, Integer.valueOf(0x0046), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA (0x0046)");

        ArrayUtil.put(table, Integer.valueOf(0x0060), "TLS_RSA_EXPORT1024_WITH_RC4_56_MD5 (0x0060)");
        ArrayUtil.put(table, Integer.valueOf(0x0061), "TLS_RSA_EXPORT1024_WITH_RC2_CBC_56_MD5 (0x0061)");
        ArrayUtil.put(table, Integer.valueOf(0x0062), "TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA (0x0062)");
        ArrayUtil.put(table, Integer.valueOf(0x0063), "TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA (0x0063)");
        ArrayUtil.put(table, Integer.valueOf(0x0064), "TLS_RSA_EXPORT1024_WITH_RC4_56_SHA (0x0064)");

        ArrayUtil.put(table, Integer.valueOf(0x0065), "TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA (0x0065)");
        ArrayUtil.put(table, Integer.valueOf(0x0066), "TLS_DHE_DSS_WITH_RC4_128_SHA (0x0066)");
        ArrayUtil.put(table, Integer.valueOf(0x0067), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256 (0x0067)");
        ArrayUtil.put(table, Integer.valueOf(0x0068), "TLS_DH_DSS_WITH_AES_256_CBC_SHA256 (0x0068)");
        ArrayUtil.put(table, Integer.valueOf(0x0069), "TLS_DH_RSA_WITH_AES_256_CBC_SHA256 (0x0069)");

        ArrayUtil.put(table, Integer.valueOf(0x006a), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256 (0x006a)");
        ArrayUtil.put(table, Integer.valueOf(0x006b), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256 (0x006b)");
        ArrayUtil.put(table, Integer.valueOf(0x006c), "TLS_DH_anon_WITH_AES_128_CBC_SHA256 (0x006c)");
        ArrayUtil.put(table, Integer.valueOf(0x006d), "TLS_DH_anon_WITH_AES_256_CBC_SHA256 (0x006d)");
        ArrayUtil.put(table, Integer.valueOf(0x0080), "TLS_GOSTR341094_WITH_28147_CNT_IMIT (0x0080)");// 128

        ArrayUtil.put(table, Integer.valueOf(0x0081), "TLS_GOSTR341001_WITH_28147_CNT_IMIT (0x0081)");
        ArrayUtil.put(table, Integer.valueOf(0x0082), "TLS_GOSTR341094_WITH_NULL_GOSTR3411 (0x0082)");
        ArrayUtil.put(table, Integer.valueOf(0x0083), "TLS_GOSTR341001_WITH_NULL_GOSTR3411 (0x0083)");
        ArrayUtil.put(table, Integer.valueOf(0x0084), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0084)");
        ArrayUtil.put(table, Integer.valueOf(0x0085), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0085)");

        ArrayUtil.put(table, Integer.valueOf(0x0086), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0086)");
        ArrayUtil.put(table, Integer.valueOf(0x0087), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA (0x0087)");
        ArrayUtil.put(table, Integer.valueOf(0x0088), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA (0x0088)");
        ArrayUtil.put(table, Integer.valueOf(0x0089), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA (0x0089)");
        ArrayUtil.put(table, Integer.valueOf(0x008a), "TLS_PSK_WITH_RC4_128_SHA (0x008a)");

        ArrayUtil.put(table, Integer.valueOf(0x008b), "TLS_PSK_WITH_3DES_EDE_CBC_SHA (0x008b)");
        ArrayUtil.put(table, Integer.valueOf(0x008c), "TLS_PSK_WITH_AES_128_CBC_SHA (0x008c)");
        ArrayUtil.put(table, Integer.valueOf(0x008d), "TLS_PSK_WITH_AES_256_CBC_SHA (0x008d)");
        ArrayUtil.put(table, Integer.valueOf(0x008e), "TLS_DHE_PSK_WITH_RC4_128_SHA (0x008e)");
        ArrayUtil.put(table, Integer.valueOf(0x008f), "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA (0x008f)");

        ArrayUtil.put(table, Integer.valueOf(0x0090), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA (0x0090)");
        ArrayUtil.put(table, Integer.valueOf(0x0091), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA (0x0091)");
        ArrayUtil.put(table, Integer.valueOf(0x0092), "TLS_RSA_PSK_WITH_RC4_128_SHA (0x0092)");
        ArrayUtil.put(table, Integer.valueOf(0x0093), "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA (0x0093)");
        ArrayUtil.put(table, Integer.valueOf(0x0094), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA (0x0094)");

        ArrayUtil.put(table, Integer.valueOf(0x0095), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA (0x0095)");
        ArrayUtil.put(table, Integer.valueOf(0x0096), "TLS_RSA_WITH_SEED_CBC_SHA (0x0096)");
        ArrayUtil.put(table, Integer.valueOf(0x0097), "TLS_DH_DSS_WITH_SEED_CBC_SHA (0x0097)");
        ArrayUtil.put(table, Integer.valueOf(0x0098), "TLS_DH_RSA_WITH_SEED_CBC_SHA (0x0098)");
        ArrayUtil.put(table, Integer.valueOf(0x0099), "TLS_DHE_DSS_WITH_SEED_CBC_SHA (0x0099)"); // 153

        ArrayUtil.put(table, Integer.valueOf(0x009a), "TLS_DHE_RSA_WITH_SEED_CBC_SHA (0x009a)");
        ArrayUtil.put(table, Integer.valueOf(0x009b), "TLS_DH_anon_WITH_SEED_CBC_SHA (0x009b)");
        ArrayUtil.put(table, Integer.valueOf(0x009c), "TLS_RSA_WITH_AES_128_GCM_SHA256 (0x009c)");
        ArrayUtil.put(table, Integer.valueOf(0x009d), "TLS_RSA_WITH_AES_256_GCM_SHA384 (0x009d)");
        ArrayUtil.put(table, Integer.valueOf(0x009e), "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 (0x009e)");

        ArrayUtil.put(table, Integer.valueOf(0x009f), "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 (0x009f)");
        ArrayUtil.put(table, Integer.valueOf(0x00a0), "TLS_DH_RSA_WITH_AES_128_GCM_SHA256 (0x00a0)");
        ArrayUtil.put(table, Integer.valueOf(0x00a1), "TLS_DH_RSA_WITH_AES_256_GCM_SHA384 (0x00a1)");
        ArrayUtil.put(table, Integer.valueOf(0x00a2), "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256 (0x00a2)");
        ArrayUtil.put(table, Integer.valueOf(0x00a3), "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384 (0x00a3)");

        ArrayUtil.put(table, Integer.valueOf(0x00a4), "TLS_DH_DSS_WITH_AES_128_GCM_SHA256 (0x00a4)");
        ArrayUtil.put(table, Integer.valueOf(0x00a5), "TLS_DH_DSS_WITH_AES_256_GCM_SHA384 (0x00a5)");
        ArrayUtil.put(table, Integer.valueOf(0x00a6), "TLS_DH_anon_WITH_AES_128_GCM_SHA256 (0x00a6)");
        ArrayUtil.put(table, Integer.valueOf(0x00a7), "TLS_DH_anon_WITH_AES_256_GCM_SHA384 (0x00a7)");
        ArrayUtil.put(table, Integer.valueOf(0x00a8), "TLS_PSK_WITH_AES_128_GCM_SHA256 (0x00a8)");

        ArrayUtil.put(table, Integer.valueOf(0x00a9), "TLS_PSK_WITH_AES_256_GCM_SHA384 (0x00a9)");
        ArrayUtil.put(table, Integer.valueOf(0x00aa), "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256 (0x00aa)");
        ArrayUtil.put(table, Integer.valueOf(0x00ab), "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384 (0x00ab)");
        ArrayUtil.put(table, Integer.valueOf(0x00ac), "TLS_RSA_PSK_WITH_AES_128_GCM_SHA256 (0x00ac)");
        ArrayUtil.put(table, Integer.valueOf(0x00ad), "TLS_RSA_PSK_WITH_AES_256_GCM_SHA384 (0x00ad)");

        ArrayUtil.put(table, Integer.valueOf(0x00ae), "TLS_PSK_WITH_AES_128_CBC_SHA256 (0x00ae)");
        ArrayUtil.put(table, Integer.valueOf(0x00af), "TLS_PSK_WITH_AES_256_CBC_SHA384 (0x00af)");
        ArrayUtil.put(table, Integer.valueOf(0x00b0), "TLS_PSK_WITH_NULL_SHA256 (0x00b0)");
        ArrayUtil.put(table, Integer.valueOf(0x00b1), "TLS_PSK_WITH_NULL_SHA384 (0x00b1)");
        ArrayUtil.put(table, Integer.valueOf(0x00b2), "TLS_DHE_PSK_WITH_AES_128_CBC_SHA256 (0x00b2)");// 178

        ArrayUtil.put(table, Integer.valueOf(0x00b3), "TLS_DHE_PSK_WITH_AES_256_CBC_SHA384 (0x00b3)");
        ArrayUtil.put(table, Integer.valueOf(0x00b4), "TLS_DHE_PSK_WITH_NULL_SHA256 (0x00b4)");
        ArrayUtil.put(table, Integer.valueOf(0x00b5), "TLS_DHE_PSK_WITH_NULL_SHA384 (0x00b5)");
        ArrayUtil.put(table, Integer.valueOf(0x00b6), "TLS_RSA_PSK_WITH_AES_128_CBC_SHA256 (0x00b6)");
        ArrayUtil.put(table, Integer.valueOf(0x00b7), "TLS_RSA_PSK_WITH_AES_256_CBC_SHA384 (0x00b7)");

        ArrayUtil.put(table, Integer.valueOf(0x00b8), "TLS_RSA_PSK_WITH_NULL_SHA256 (0x00b8)");
        ArrayUtil.put(table, Integer.valueOf(0x00b9), "TLS_RSA_PSK_WITH_NULL_SHA384 (0x00b9)");
        ArrayUtil.put(table, Integer.valueOf(0x00ba), "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00ba)");
        ArrayUtil.put(table, Integer.valueOf(0x00bb), "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bb)");
        ArrayUtil.put(table, Integer.valueOf(0x00bc), "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00bc)");
        ArrayUtil.put(table, Integer.valueOf(0x00bd), "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256 (0x00bd)");// 189
        ArrayUtil.put(table, Integer.valueOf(0x00be), "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0x00be)");// 190
        ArrayUtil.put(table, Integer.valueOf(0x00bf), "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256 (0x00bf)");// 191

        ArrayUtil.put(table, Integer.valueOf(0x00c0), "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c0)");// 192
        ArrayUtil.put(table, Integer.valueOf(0x00c1), "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c1)");// 193
        ArrayUtil.put(table, Integer.valueOf(0x00c2), "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c2)");// 194
        ArrayUtil.put(table, Integer.valueOf(0x00c3), "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256 (0x00c3)");// 195
        ArrayUtil.put(table, Integer.valueOf(0x00c4), "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256 (0x00c4)");// 196
        ArrayUtil.put(table, Integer.valueOf(0x00c5), "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256 (0x00c5)"); // 197
        // The ECC range starts here, with codes 0xC001 to 0xC0AF, that is 49153 to 49327.
        // isEcSuiteId treats only two sub-ranges of it as EC suites.
        ArrayUtil.put(table, Integer.valueOf(0xc001), "TLS_ECDH_ECDSA_WITH_NULL_SHA (0xc001)");
        ArrayUtil.put(table, Integer.valueOf(0xc002), "TLS_ECDH_ECDSA_WITH_RC4_128_SHA (0xc002)");
        ArrayUtil.put(table, Integer.valueOf(0xc003), "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc003)");
        ArrayUtil.put(table, Integer.valueOf(0xc004), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA (0xc004)");
        ArrayUtil.put(table, Integer.valueOf(0xc005), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA (0xc005)");
        ArrayUtil.put(table, Integer.valueOf(0xc006), "TLS_ECDHE_ECDSA_WITH_NULL_SHA (0xc006)");
        ArrayUtil.put(table, Integer.valueOf(0xc007), "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA (0xc007)"); // 49159
        ArrayUtil.put(table, Integer.valueOf(0xc008), "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA (0xc008)");
        ArrayUtil.put(table, Integer.valueOf(0xc009), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA (0xc009)");
        ArrayUtil.put(table, Integer.valueOf(0xc00a), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA (0xc00a)");
        ArrayUtil.put(table, Integer.valueOf(0xc00b), "TLS_ECDH_RSA_WITH_NULL_SHA (0xc00b)");
        ArrayUtil.put(table, Integer.valueOf(0xc00c), "TLS_ECDH_RSA_WITH_RC4_128_SHA (0xc00c)"); // 49164
        ArrayUtil.put(table, Integer.valueOf(0xc00d), "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA (0xc00d)");
        ArrayUtil.put(table, Integer.valueOf(0xc00e), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA (0xc00e)");
        ArrayUtil.put(table, Integer.valueOf(0xc00f), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA (0xc00f)");
        ArrayUtil.put(table, Integer.valueOf(0xc010), "TLS_ECDHE_RSA_WITH_NULL_SHA (0xc010)");
        ArrayUtil.put(table, Integer.valueOf(0xc011), "TLS_ECDHE_RSA_WITH_RC4_128_SHA (0xc011)");
        ArrayUtil.put(table, Integer.valueOf(0xc012), "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA (0xc012)"); // 49170
        ArrayUtil.put(table, Integer.valueOf(0xc013), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA (0xc013)");
        ArrayUtil.put(table, Integer.valueOf(0xc014), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (0xc014)");
        ArrayUtil.put(table, Integer.valueOf(0xc015), "TLS_ECDH_anon_WITH_NULL_SHA (0xc015)");
        ArrayUtil.put(table, Integer.valueOf(0xc016), "TLS_ECDH_anon_WITH_RC4_128_SHA (0xc016)");
        ArrayUtil.put(table, Integer.valueOf(0xc017), "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA (0xc017)"); // 49175
        ArrayUtil.put(table, Integer.valueOf(0xc018), "TLS_ECDH_anon_WITH_AES_128_CBC_SHA (0xc018)");
        ArrayUtil.put(table, Integer.valueOf(0xc019), "TLS_ECDH_anon_WITH_AES_256_CBC_SHA (0xc019)");
        ArrayUtil.put(table, Integer.valueOf(0xc01a), "TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA (0xc01a)");
        ArrayUtil.put(table, Integer.valueOf(0xc01b), "TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA (0xc01b)");
        ArrayUtil.put(table, Integer.valueOf(0xc01c), "TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA (0xc01c)"); // 49180
        ArrayUtil.put(table, Integer.valueOf(0xc01d), "TLS_SRP_SHA_WITH_AES_128_CBC_SHA (0xc01d)");
        ArrayUtil.put(table, Integer.valueOf(0xc01e), "TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA (0xc01e)");
        ArrayUtil.put(table, Integer.valueOf(0xc01f), "TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA (0xc01f)");
        ArrayUtil.put(table, Integer.valueOf(0xc020), "TLS_SRP_SHA_WITH_AES_256_CBC_SHA (0xc020)");
        ArrayUtil.put(table, Integer.valueOf(0xc021), "TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA (0xc021)"); // 49185
        ArrayUtil.put(table, Integer.valueOf(0xc022), "TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA (0xc022)");
        ArrayUtil.put(table, Integer.valueOf(0xc023), "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 (0xc023)");
        ArrayUtil.put(table, Integer.valueOf(0xc024), "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 (0xc024)");
        ArrayUtil.put(table, Integer.valueOf(0xc025), "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 (0xc025)");
        ArrayUtil.put(table, Integer.valueOf(0xc026), "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 (0xc026)"); // 49190
        ArrayUtil.put(table, Integer.valueOf(0xc027), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 (0xc027)");
        ArrayUtil.put(table, Integer.valueOf(0xc028), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 (0xc028)");
        ArrayUtil.put(table, Integer.valueOf(0xc029), "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 (0xc029)");
        ArrayUtil.put(table, Integer.valueOf(0xc02a), "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 (0xc02a)");
        ArrayUtil.put(table, Integer.valueOf(0xc02b), "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02b)"); // 49195
        ArrayUtil.put(table, Integer.valueOf(0xc02c), "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02c)");
        ArrayUtil.put(table, Integer.valueOf(0xc02d), "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 (0xc02d)");
        ArrayUtil.put(table, Integer.valueOf(0xc02e), "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 (0xc02e)");
        ArrayUtil.put(table, Integer.valueOf(0xc02f), "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (0xc02f)");
        ArrayUtil.put(table, Integer.valueOf(0xc030), "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 (0xc030)"); // 49200
        ArrayUtil.put(table, Integer.valueOf(0xc031), "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 (0xc031)");
        ArrayUtil.put(table, Integer.valueOf(0xc032), "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 (0xc032)");
        ArrayUtil.put(table, Integer.valueOf(0xc033), "TLS_ECDHE_PSK_WITH_RC4_128_SHA (0xc033)");
        ArrayUtil.put(table, Integer.valueOf(0xc034), "TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA (0xc034)");
        ArrayUtil.put(table, Integer.valueOf(0xc035), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA (0xc035)"); // 49205
        ArrayUtil.put(table, Integer.valueOf(0xc036), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA (0xc036)");
        ArrayUtil.put(table, Integer.valueOf(0xc037), "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256 (0xc037)");
        ArrayUtil.put(table, Integer.valueOf(0xc038), "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384 (0xc038)");
        ArrayUtil.put(table, Integer.valueOf(0xc039), "TLS_ECDHE_PSK_WITH_NULL_SHA (0xc039)");
        ArrayUtil.put(table, Integer.valueOf(0xc03a), "TLS_ECDHE_PSK_WITH_NULL_SHA256 (0xc03a)"); // 49210
        ArrayUtil.put(table, Integer.valueOf(0xc03b), "TLS_ECDHE_PSK_WITH_NULL_SHA384 (0xc03b)");
        ArrayUtil.put(table, Integer.valueOf(0xc03c), "TLS_RSA_WITH_ARIA_128_CBC_SHA256 (0xc03c)");
        ArrayUtil.put(table, Integer.valueOf(0xc03d), "TLS_RSA_WITH_ARIA_256_CBC_SHA384 (0xc03d)");
        ArrayUtil.put(table, Integer.valueOf(0xc03e), "TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256 (0xc03e)");
        ArrayUtil.put(table, Integer.valueOf(0xc03f), "TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384 (0xc03f)"); // 49215
        ArrayUtil.put(table, Integer.valueOf(0xc040), "TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc040)");
        ArrayUtil.put(table, Integer.valueOf(0xc041), "TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc041)");
        ArrayUtil.put(table, Integer.valueOf(0xc042), "TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256 (0xc042)");
        ArrayUtil.put(table, Integer.valueOf(0xc043), "TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384 (0xc043)");
        ArrayUtil.put(table, Integer.valueOf(0xc044), "TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc044)"); // 49220
        ArrayUtil.put(table, Integer.valueOf(0xc045), "TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc045)");
        ArrayUtil.put(table, Integer.valueOf(0xc046), "TLS_DH_anon_WITH_ARIA_128_CBC_SHA256 (0xc046)");
        ArrayUtil.put(table, Integer.valueOf(0xc047), "TLS_DH_anon_WITH_ARIA_256_CBC_SHA384 (0xc047)");
        ArrayUtil.put(table, Integer.valueOf(0xc048), "TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc048)"); // 49224
        ArrayUtil.put(table, Integer.valueOf(0xc049), "TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc049)");
        ArrayUtil.put(table, Integer.valueOf(0xc04a), "TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256 (0xc04a)");
        ArrayUtil.put(table, Integer.valueOf(0xc04b), "TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384 (0xc04b)");
        ArrayUtil.put(table, Integer.valueOf(0xc04c), "TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04c)");
        ArrayUtil.put(table, Integer.valueOf(0xc04d), "TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04d)"); // 49229
        ArrayUtil.put(table, Integer.valueOf(0xc04e), "TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256 (0xc04e)");
        ArrayUtil.put(table, Integer.valueOf(0xc04f), "TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384 (0xc04f)");
        ArrayUtil.put(table, Integer.valueOf(0xc050), "TLS_RSA_WITH_ARIA_128_GCM_SHA256 (0xc050)");
        ArrayUtil.put(table, Integer.valueOf(0xc051), "TLS_RSA_WITH_ARIA_256_GCM_SHA384 (0xc051)");
        ArrayUtil.put(table, Integer.valueOf(0xc052), "TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc052)"); // 49234
        ArrayUtil.put(table, Integer.valueOf(0xc053), "TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc053)");
        ArrayUtil.put(table, Integer.valueOf(0xc054), "TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc054)");
        ArrayUtil.put(table, Integer.valueOf(0xc055), "TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc055)");
        ArrayUtil.put(table, Integer.valueOf(0xc056), "TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256 (0xc056)");
        ArrayUtil.put(table, Integer.valueOf(0xc057), "TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384 (0xc057)"); // 49239
        ArrayUtil.put(table, Integer.valueOf(0xc058), "TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256 (0xc058)");
        ArrayUtil.put(table, Integer.valueOf(0xc059), "TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384 (0xc059)");
        ArrayUtil.put(table, Integer.valueOf(0xc05a), "TLS_DH_anon_WITH_ARIA_128_GCM_SHA256 (0xc05a)");
        ArrayUtil.put(table, Integer.valueOf(0xc05b), "TLS_DH_anon_WITH_ARIA_256_GCM_SHA384 (0xc05b)");
        ArrayUtil.put(table, Integer.valueOf(0xc05c), "TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05c)"); // 49244
        ArrayUtil.put(table, Integer.valueOf(0xc05d), "TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05d)");
        ArrayUtil.put(table, Integer.valueOf(0xc05e), "TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256 (0xc05e)");
        ArrayUtil.put(table, Integer.valueOf(0xc05f), "TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384 (0xc05f)");
        ArrayUtil.put(table, Integer.valueOf(0xc060), "TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256 (0xc060)");
        ArrayUtil.put(table, Integer.valueOf(0xc061), "TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384 (0xc061)"); // 49249
        ArrayUtil.put(table, Integer.valueOf(0xc062), "TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256 (0xc062)");
        ArrayUtil.put(table, Integer.valueOf(0xc063), "TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384 (0xc063)");
        ArrayUtil.put(table, Integer.valueOf(0xc064), "TLS_PSK_WITH_ARIA_128_CBC_SHA256 (0xc064)");
        ArrayUtil.put(table, Integer.valueOf(0xc065), "TLS_PSK_WITH_ARIA_256_CBC_SHA384 (0xc065)");
        ArrayUtil.put(table, Integer.valueOf(0xc066), "TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc066)"); // 49254
        ArrayUtil.put(table, Integer.valueOf(0xc067), "TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc067)");
        ArrayUtil.put(table, Integer.valueOf(0xc068), "TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256 (0xc068)");
        ArrayUtil.put(table, Integer.valueOf(0xc069), "TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384 (0xc069)");
        ArrayUtil.put(table, Integer.valueOf(0xc06a), "TLS_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06a)"); // 49258
        ArrayUtil.put(table, Integer.valueOf(0xc06b), "TLS_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06b)");
        ArrayUtil.put(table, Integer.valueOf(0xc06c), "TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06c)");
        ArrayUtil.put(table, Integer.valueOf(0xc06d), "TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06d)");
        ArrayUtil.put(table, Integer.valueOf(0xc06e), "TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256 (0xc06e)");
        ArrayUtil.put(table, Integer.valueOf(0xc06f), "TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384 (0xc06f)"); // 49263
        ArrayUtil.put(table, Integer.valueOf(0xc070), "TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256 (0xc070)");
        ArrayUtil.put(table, Integer.valueOf(0xc071), "TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384 (0xc071)");
        ArrayUtil.put(table, Integer.valueOf(0xc072), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc072)");
        ArrayUtil.put(table, Integer.valueOf(0xc073), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc073)");
        ArrayUtil.put(table, Integer.valueOf(0xc074), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc074)"); // 49268
        ArrayUtil.put(table, Integer.valueOf(0xc075), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc075)");
        ArrayUtil.put(table, Integer.valueOf(0xc076), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc076)");
        ArrayUtil.put(table, Integer.valueOf(0xc077), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc077)");
        ArrayUtil.put(table, Integer.valueOf(0xc078), "TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256 (0xc078)");
        ArrayUtil.put(table, Integer.valueOf(0xc079), "TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384 (0xc079)");
        ArrayUtil.put(table, Integer.valueOf(0xc07a), "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07a)");
        ArrayUtil.put(table, Integer.valueOf(0xc07b), "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07b)");
        ArrayUtil.put(table, Integer.valueOf(0xc07c), "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07c)"); // 49276
        ArrayUtil.put(table, Integer.valueOf(0xc07d), "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07d)");
        ArrayUtil.put(table, Integer.valueOf(0xc07e), "TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc07e)");
        ArrayUtil.put(table, Integer.valueOf(0xc07f), "TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc07f)");
        ArrayUtil.put(table, Integer.valueOf(0xc080), "TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc080)");
        ArrayUtil.put(table, Integer.valueOf(0xc081), "TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc081)"); // 49281
        ArrayUtil.put(table, Integer.valueOf(0xc082), "TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256 (0xc082)");
        ArrayUtil.put(table, Integer.valueOf(0xc083), "TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384 (0xc083)");
        ArrayUtil.put(table, Integer.valueOf(0xc084), "TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256 (0xc084)");
        ArrayUtil.put(table, Integer.valueOf(0xc085), "TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384 (0xc085)");
        ArrayUtil.put(table, Integer.valueOf(0xc086), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc086)"); // 49286
        ArrayUtil.put(table, Integer.valueOf(0xc087), "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc087)");
        ArrayUtil.put(table, Integer.valueOf(0xc088), "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc088)");
        ArrayUtil.put(table, Integer.valueOf(0xc089), "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc089)");
        ArrayUtil.put(table, Integer.valueOf(0xc08a), "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08a)");
        ArrayUtil.put(table, Integer.valueOf(0xc08b), "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08b)"); // 49291
        ArrayUtil.put(table, Integer.valueOf(0xc08c), "TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256 (0xc08c)");
        ArrayUtil.put(table, Integer.valueOf(0xc08d), "TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384 (0xc08d)");
        ArrayUtil.put(table, Integer.valueOf(0xc08e), "TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc08e)");
        ArrayUtil.put(table, Integer.valueOf(0xc08f), "TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc08f)");
        ArrayUtil.put(table, Integer.valueOf(0xc090), "TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc090)"); // 49296
        ArrayUtil.put(table, Integer.valueOf(0xc091), "TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc091)");
        ArrayUtil.put(table, Integer.valueOf(0xc092), "TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256 (0xc092)");
        ArrayUtil.put(table, Integer.valueOf(0xc093), "TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384 (0xc093)");
        ArrayUtil.put(table, Integer.valueOf(0xc094), "TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc094)");
        ArrayUtil.put(table, Integer.valueOf(0xc095), "TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc095)"); // 49301
        ArrayUtil.put(table, Integer.valueOf(0xc096), "TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc096)");
        ArrayUtil.put(table, Integer.valueOf(0xc097), "TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc097)");
        ArrayUtil.put(table, Integer.valueOf(0xc098), "TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc098)");
        ArrayUtil.put(table, Integer.valueOf(0xc099), "TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc099)");
        ArrayUtil.put(table, Integer.valueOf(0xc09a), "TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256 (0xc09a)"); // 49306
        ArrayUtil.put(table, Integer.valueOf(0xc09b), "TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384 (0xc09b)");
        ArrayUtil.put(table, Integer.valueOf(0xc09c), "TLS_RSA_WITH_AES_128_CCM (0xc09c)");
        ArrayUtil.put(table, Integer.valueOf(0xc09d), "TLS_RSA_WITH_AES_256_CCM (0xc09d)");
        ArrayUtil.put(table, Integer.valueOf(0xc09e), "TLS_DHE_RSA_WITH_AES_128_CCM (0xc09e)");
        ArrayUtil.put(table, Integer.valueOf(0xc09f), "TLS_DHE_RSA_WITH_AES_256_CCM (0xc09f)"); // 49311
        ArrayUtil.put(table, Integer.valueOf(0xc0a0), "TLS_RSA_WITH_AES_128_CCM_8 (0xc0a0)");
        ArrayUtil.put(table, Integer.valueOf(0xc0a1), "TLS_RSA_WITH_AES_256_CCM_8 (0xc0a1)");
        ArrayUtil.put(table, Integer.valueOf(0xc0a2), "TLS_DHE_RSA_WITH_AES_128_CCM_8 (0xc0a2)");
        ArrayUtil.put(table, Integer.valueOf(0xc0a3), "TLS_DHE_RSA_WITH_AES_256_CCM_8 (0xc0a3)");
        ArrayUtil.put(table, Integer.valueOf(0xc0a4), "TLS_PSK_WITH_AES_128_CCM (0xc0a4)"); // 49316
        ArrayUtil.put(table, Integer.valueOf(0xc0a5), "TLS_PSK_WITH_AES_256_CCM (0xc0a5)");
        ArrayUtil.put(table, Integer.valueOf(0xc0a6), "TLS_DHE_PSK_WITH_AES_128_CCM (0xc0a6)");
        ArrayUtil.put(table, Integer.valueOf(0xc0a7), "TLS_DHE_PSK_WITH_AES_256_CCM (0xc0a7)");
        ArrayUtil.put(table, Integer.valueOf(0xc0a8), "TLS_PSK_WITH_AES_128_CCM_8 (0xc0a8)"); // 49320
        ArrayUtil.put(table, Integer.valueOf(0xc0a9), "TLS_PSK_WITH_AES_256_CCM_8 (0xc0a9)");
        ArrayUtil.put(table, Integer.valueOf(0xc0aa), "TLS_PSK_DHE_WITH_AES_128_CCM_8 (0xc0aa)");
        ArrayUtil.put(table, Integer.valueOf(0xc0ab), "TLS_PSK_DHE_WITH_AES_256_CCM_8 (0xc0ab)");
        ArrayUtil.put(table, Integer.valueOf(0xc0ac), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM (0xc0ac)"); // 49324
        ArrayUtil.put(table, Integer.valueOf(0xc0ad), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM (0xc0ad)");
        ArrayUtil.put(table, Integer.valueOf(0xc0ae), "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8 (0xc0ae)");
        ArrayUtil.put(table, Integer.valueOf(0xc0af), "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8 (0xc0af)");
        ArrayUtil.put(table, Integer.valueOf(0xcc13), "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc13)"); // 52243
        ArrayUtil.put(table, Integer.valueOf(0xcc14), "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc14)");
        ArrayUtil.put(table, Integer.valueOf(0xcc15), "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256 (0xcc15)");
        ArrayUtil.put(table, Integer.valueOf(0xfefe), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xfefe)");
        ArrayUtil.put(table, Integer.valueOf(0xfeff), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xfeff)"); // 65279
        ArrayUtil.put(table, Integer.valueOf(0xffe0), "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA (0xffe0)");
        ArrayUtil.put(table, Integer.valueOf(0xffe1), "SSL_RSA_FIPS_WITH_DES_CBC_SHA (0xffe1)");
        // These three-byte codes are wider than 16 bits. Ids of this width are the ones the
        // constructor keeps out of allSuites; here they only get a name.
        ArrayUtil.put(table, Integer.valueOf(0x010080), "SSL2_RC4_128_WITH_MD5 (0x010080)");// 65664
        ArrayUtil.put(table, Integer.valueOf(0x020080), "SSL2_RC4_128_EXPORT40_WITH_MD5 (0x020080)");
        ArrayUtil.put(table, Integer.valueOf(0x030080), "SSL2_RC2_128_CBC_WITH_MD5 (0x030080)");
        ArrayUtil.put(table, Integer.valueOf(0x040080), "SSL2_RC2_128_CBC_EXPORT40_WITH_MD5 (0x040080)");
        ArrayUtil.put(table, Integer.valueOf(0x050080), "SSL2_IDEA_128_CBC_WITH_MD5 (0x050080)");
        ArrayUtil.put(table, Integer.valueOf(0x060040), "SSL2_DES_64_CBC_WITH_MD5 (0x060040)");
        ArrayUtil.put(table, Integer.valueOf(0x0700c0), "SSL2_DES_192_EDE3_CBC_WITH_MD5 (0x0700c0)"); // 458944
        // TLS 1.3
        ArrayUtil.put(table, Integer.valueOf(0x1301), "TLS_AES_128_GCM_SHA256 (0x1301)");
        // 0x1301 to 0x1303 equal 4865 to 4867. These are the ids of the three 772 suite constants,
        // and the ids getIvLength handles as a special case.
        ArrayUtil.put(table, Integer.valueOf(0x1302), "TLS_AES_256_GCM_SHA384 (0x1302)");
        ArrayUtil.put(table, Integer.valueOf(0x1303), "TLS_CHACHA20_POLY1305_SHA256 (0x1303)");
        ArrayUtil.put(table, Integer.valueOf(0x1304), "TLS_AES_256_GCM_SHA384 (0x1304)");
        ArrayUtil.put(table, Integer.valueOf(0x1305), "TLS_AES_128_GCM_SHA256 (0x1305)");

        return table;
    }

    /**
     * Registers the suite with add set to true and protocol 0x300, through the ten-argument form.
     * Most of the DHE, RSA and anonymous CBC and RC4 constants use it.
     */
    public TlsCipherSuite(String name, int id, int keyExchange, int hashId, String cipherName, int keyBits, int recordLimit,
        int verifyDataLength)
    {
        this(name, id, keyExchange, hashId, cipherName, keyBits, recordLimit, verifyDataLength, true);
    }

    /**
     * Sets the protocol to 0x300 (768). duplicate uses this form with add set to false, so copies
     * never enter suitesById or allSuites.
     */
    public TlsCipherSuite(String name, int id, int keyExchange, int hashId, String cipherName, int keyBits, int recordLimit,
        int verifyDataLength, boolean add)
    {
        this(name, id, keyExchange, hashId, cipherName, keyBits, recordLimit, verifyDataLength, 0x300, add);
    }

    /**
     * Stores the parameters and, if add is set, registers the instance. No engines are built here;
     * that is left to initCipher. So a freshly built suite answers only the code-based queries
     * until initCipher runs.
     */
    public TlsCipherSuite(String name, int id, int keyExchange, int hashId, String cipherName, int keyBits, int recordLimit,
        int verifyDataLength, int protoVer, boolean add)
    {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.hashId = hashId;
        this.recordLimit = recordLimit;
        this.verifyDataLength = verifyDataLength;
        this.cipherName = cipherName;
        // Integer division, so a keyBits value that is not a multiple of 8 loses its remainder.
        // Every static constant passes 40, 64, 128, 192 or 256.
        this.keySizeBytes = keyBits / 8;
        this.protocolVersion = protoVer;

        // Registration happens inside the constructor, so each static constant can be found by id
        // as soon as its own initializer finishes.
        if (add) {
            ArrayUtil.put(suitesById, Integer.valueOf(id), this);
            // Only ids that fit in 16 bits enter allSuites. 4865 & 0xFF0000 is 0, so it enters; a
            // code such as 0x010080 gives 0x010000 and stays out of name lookups and listSuiteIds.
            if ((id & 0xFF0000) == 0) {
                allSuites.add(this);
            }
        }
    }

    /**
     * Must run before any call that uses the engines: getBlockSize, getMacLength, isAead,
     * prepareNonce, encrypt, decrypt or computeMac. If cipherName is unknown, it throws
     * ProcessingException before the digest is made, leaving macEngine unset.
     */
    public void initCipher() throws Exception
    {
        this.cipherEngine = CryptoUtils.getSymmetricCipher(cipherName);
        if (cipherEngine == null)
            throw new ProcessingException("Cipher Algorithm '" + cipherName + "'" + " not supported");

        // Mode and flag are set to 1 for every engine that isBlockCipher rejects, meaning any
        // engine that is not an AeadCipher. AeadCipher engines keep their defaults.
        if (!isBlockCipher())
        {
            CryptoUtils.setCipherMode(cipherEngine, 1);
            CryptoUtils.setCipherFlag(cipherEngine, 1);
        }
        // Replaces any earlier digest. If initCipher is called again, the new engine has not
        // received a key set earlier with setMacKey, even though macKey still holds it.
        this.macEngine = createDigest();
    }

    public String getCipherName()
    {
        return cipherName;
    }

    /**
     * Derived from the digest's bit size: a 256-bit engine gives 32 and a 160-bit one gives 20. It
     * needs initCipher to have built macEngine.
     */
    public int getMacLength()
    {
        return CryptoUtils.getMacBits(macEngine) / 8;
    }

    /**
     * Delegates to the engine, so it throws NullPointerException on an instance where initCipher
     * never ran, such as a template in suitesById.
     */
    public int getBlockSize()
    {
        return cipherEngine.getBlockSize();
    }

    public int getKeySize()
    {
        return keySizeBytes;
    }

    /**
     * Export suites get 8 for DES and 16 for anything else. All other suites reuse the key length
     * in bytes, so AES-256 gives 32 and 3DES gives 24.
     */
    public int getFixedIvLength()
    {
        if (isExport())
            return cipherName.equals("DES") ? 8 : 16;
        else
            return getKeySize();
    }

    /**
     * The three 772 suite ids return 12 without touching the engine. Any other id divides the
     * engine's block size by 8, so for those ids initCipher must have run.
     */
    public int getIvLength()
    {
        switch (id) {
        case 4865:
        case 4866:
        case 4867:
            return 12;
        default:
            return getBlockSize() / 8;
        }
    }

    public int getKeyExchange()
    {
        return keyExchange;
    }

    /**
     * Groups the codes by family: 1 and 2 are RSA; 3, 4, 13 and 14 are DH; 5 to 8, 11 and 12 are
     * ephemeral; 9, 10 and 15 are anonymous. Code 0, used by the 772 suites, and any other
     * unlisted code return null.
     */
    public String getKeyExchangeName()
    {
        switch (getKeyExchange()) {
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
        default: return null;
        }
    }

    /**
     * A null or empty iv leaves the engine's earlier value in place, but key is always passed on.
     * It needs initCipher to have built cipherEngine.
     */
    public void initialize(byte[] key, byte[] iv) throws ProcessingException
    {
        // The engines hold the key material through setIv and the IV through setKey.
        if (iv != null && iv.length > 0)
            CryptoUtils.setCipherKey(cipherEngine, iv);
        CryptoUtils.setCipherIv(cipherEngine, key);
    }

    public byte[] getCipherIv() throws ProcessingException
    {
        return CryptoUtils.getCipherOutput(cipherEngine);
    }

    /**
     * Keys the digest that initCipher created, so call it after initCipher. The array is stored by
     * reference for getMacKey, so later changes to the caller's array show through.
     */
    public void setMacKey(byte[] macKey) throws ProcessingException
    {
        CryptoUtils.setVerifyInput(macEngine, macKey);
        this.macKey = macKey;
    }

    public void setMacSecret(byte[] secret)
    {
        macSecret = secret;
    }

    public byte[] getMacSecret()
    {
        return macSecret;
    }

    /**
     * Returns 16 for engines that isBlockCipher accepts and 0 for all others. The same test also
     * decides what prepareNonce, encrypt and decrypt do.
     */
    public int getExplicitIvSize()
    {
        return this.isBlockCipher() ? 16 : 0;
    }

    public byte[] getMacKey()
    {
        return macKey;
    }

    /**
     * Returns false while cipherEngine is null, because instanceof is false for null. So the
     * answer is only meaningful after initCipher.
     */
    public boolean isAead()
    {
        return cipherEngine instanceof AeadCipher;
    }

    public boolean isBlockCipher()
    {
        return cipherEngine instanceof AeadCipher;
    }

    /**
     * Creates the transform once per instance; later calls return the same object. So the state
     * prepareNonce sets on it carries into the following encrypt calls.
     */
    public BlockTransform getEncryptor() throws ProcessingException
    {
        if (encryptor == null)
            encryptor = cipherEngine.createEncryptor();
        return (encryptor);
    }

    /**
     * Cached the same way as the encryptor. prepareNonce casts this object to BlockCipherMode3, so
     * the engine must produce decryptors of that type.
     */
    public BlockTransform getDecryptor() throws ProcessingException
    {
        if (decryptor == null)
            decryptor = cipherEngine.createDecryptor();
        return (decryptor);
    }

    /**
     * hashId 1 selects the 48-byte pad; every other value, SHA-256 and SHA-384 included, gets the
     * 40-byte pad. The arrays are the shared static ones, not copies.
     */
    public byte[] getInnerPad()
    {
        return hashId == 1 ? innerPad48 : innerPad40;
    }

    public byte[] getOuterPad()
    {
        return hashId == 1 ? outerPad48 : outerPad40;
    }

    /**
     * Uses the same codes as createHash plus 5; any other value returns null.
     */
    public String getHashName()
    {
        switch (hashId) {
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
     * Runs the digest keyed by setMacKey over the whole message in a single call. It needs both
     * initCipher and setMacKey to have run first.
     */
    public byte[] computeMac(byte[] msg) throws ProcessingException
    {
        return macEngine.compute(msg);
    }

    /**
     * Does nothing for engines that isBlockCipher rejects. A non-empty aad sends the call to the
     * decryptor, passing 0x80. Otherwise the encryptor gets secret and nonce with 128, the same
     * number written in decimal. The casts throw ClassCastException if the cached transforms are
     * of other types.
     */
    public void prepareNonce(byte[] secret, byte[] nonce, byte[] aad) throws Exception
    {
        if (!isBlockCipher())
            return;

        // The direction is decided by aad alone, not by what the caller intends. A caller setting
        // up encryption must pass null or an empty aad to reach the encryptor.
        if (aad != null && aad.length > 0) {
            // decryptor
            BlockCipherMode3 bcd = (BlockCipherMode3) getDecryptor();
            bcd.setInitVector(secret, nonce, aad, 0x80);
        } else {
            // encryptor
            BlockCipherMode4 bce = (BlockCipherMode4) getEncryptor();
            bce.setIv(secret, nonce, 128);
        }
    }

    /**
     * Works in place: output starts as msg, so processInto overwrites the caller's array. For
     * engines that isBlockCipher rejects, that same array is what gets returned.
     */
    public byte[] encrypt(byte[] msg) throws Exception
    {
        BlockTransform c = this.getEncryptor();
        byte[] output;
        output = msg;

        c.processInto(msg, 0, msg.length, output, 0);
        // For engines that isBlockCipher accepts, a final call with empty input returns whatever
        // the transform still holds. The transform, read as a BinaryValue2, then supplies trailing
        // bytes. The result is a new array laid out as msg, then r2, then tail.
        if (this.isBlockCipher()) {
            byte[] r2 = c.process(CryptoBase2.EMPTY_BYTES, 0, 0);
            BinaryValue2 bv = (BinaryValue2) c;
            byte[] tail = bv.getBytes();
            // combine all three pieces in one
            output = TlsUtils.concat(output, r2, tail);
        }
        return output;
    }

    /**
     * Uses the same in-place step as encrypt, so the caller's input array is overwritten with the
     * decrypted bytes.
     */
    public byte[] decrypt(byte[] msg) throws Exception
    {
        BlockTransform c = getDecryptor();
        byte[] output;
        output = msg;
        c.processInto(msg, 0, msg.length, output, 0);
        // Flushes the transform with empty input and appends what that returns. Unlike encrypt, it
        // reads no trailing bytes from the transform.
        if (isBlockCipher()) {
            byte[] r2 = c.process(CryptoBase2.EMPTY_BYTES, 0, 0);
            // combine both pieces in one
            output = TlsUtils.append(output, r2);
        }
        return output;
    }

    /**
     * appProto 771 (0x0303) returns recordLimit, as does any value that ConnectionState3 calls TLS
     * 1.3 once cut to 16 bits. Every other value, including 769, gives 0.
     */
    public int getRecordLimit(int appProto)
    {
        if (appProto == 771 || ConnectionState3.isTls13Version((short) (appProto & 0xffff)))
            return recordLimit;
        return 0;
    }

    public int getVerifyDataLength()
    {
        return verifyDataLength;
    }

    /**
     * Scans allSuites in order for an exact name and returns -1 when none matches. Names must be
     * written exactly as stored, so "TLS_DH_anon_WITH_RC4_128_MD5" must keep its lower-case part.
     */
    public static int getIdByName(String name)
    {
        int result = 0;

        for (int i = 0; i < allSuites.size(); i++)
            if (StringUtil3.isEqual(((TlsCipherSuite) allSuites.get(i)).name, name))
                return ((TlsCipherSuite) allSuites.get(i)).id;
        return -1;
    }

    /**
     * Builds the list of ids this side offers. A spec containing "*" anywhere means every suite in
     * allSuites. Otherwise spec is a ';'-separated list of exact names, kept in the given order,
     * with unknown names dropped. Export suites are removed unless exportAllowed is set, and then
     * the protocol filtering below runs.
     */
    public static int[] listSuiteIds(String spec, int serverVersion, boolean exportAllowed, int modeFlags)
    {
        boolean all = spec.indexOf("*") >= 0;
        Vector v = new Vector();
        for (int i = 0; i < allSuites.size(); i++)
            v.add(allSuites.get(i));

        if (all == false)
        {
            // Each part goes through findByName, which is case sensitive. A name listed twice
            // appears twice in the result.
            String[] specs = StringUtil3.split(spec, ";", true);
            v = new Vector();
            for (int i = 0; i < specs.length; i++)
            {
                TlsCipherSuite cs = TlsCipherSuite.findByName(specs[i]);
                if (cs != null)
                    v.add(cs);
            }
        }

        // The filter builds a new Vector and keeps only suites for which isExport is false, so the
        // order from the spec is preserved.
        if (!exportAllowed)
        {
            Vector vCopy = v;
            v = new Vector();
            for (int i = 0; i < vCopy.size(); i++)
            {
                TlsCipherSuite cs = (TlsCipherSuite) vCopy.get(i);
                if (cs.isExport() == false)
                    v.add(cs);
            }
        }

        // Walks backwards so that removeElementAt does not shift entries that have not been
        // visited yet. With serverVersion 771, the three 772 suites are dropped, while the 768 and
        // 769 suites stay.
        for (int i = v.size() - 1; i >= 0; i--)
        {
            TlsCipherSuite cs = (TlsCipherSuite) v.get(i);
            if (cs.protocolVersion > serverVersion)
            {
                // drop suites newer than the given version
                v.removeElementAt(i);
            } else {
                // modeFlags 0x3000 keeps only suites at 0x304 (772) or above; any other flag value
                // sets no lower bound. So 0x3000 together with serverVersion 772 leaves exactly
                // the three TLS 1.3 suites.
                if (modeFlags == 0x3000) {
                    if (cs.protocolVersion < 0x304) {
                        v.removeElementAt(i);
                    }
                }
            }
        }

        // Copies out only the ids, so callers must pass an id to createById to get a usable
        // instance.
        int[] arr = new int[v.size()];
        for (int i = 0; i < arr.length; i++)
            arr[i] = ((TlsCipherSuite) v.get(i)).id;

        return arr;
    }

    /**
     * Returns a new copy with its own engines, so callers never share the registered template's
     * cached transforms or keys. An unknown id gives null. The copy's initCipher may throw when
     * the cipher is not supported.
     */
    public static TlsCipherSuite createById(int suiteId) throws Exception
    {
        TlsCipherSuite cs = (TlsCipherSuite) ArrayUtil.get(suitesById, (new Integer(suiteId)));
        if (cs != null)
            cs = cs.duplicate();
        return (cs);
    }

    /**
     * Server-side choice. It walks the client's offered ids in order and returns the first one
     * that passes every test, so the client's preference wins. Unknown ids, export suites without
     * expFlag, and suites failing the name filter are skipped. Anonymous suites are taken only
     * when anonFlag is set.
     */
    public static TlsCipherSuite selectSuite(int[] offeredSuites, CertificateInfo3 matchedCert, Vector serverGroups, String filter,
        boolean anonFlag, boolean expFlag, boolean legacy) throws Exception
    {
        CryptoParams2 params;
        TlsCipherSuite cs;
        int i;

        // Any '*' anywhere in filter turns name filtering off for every offer.
        boolean all = filter.indexOf("*") >= 0;
        Vector v = new Vector();

        boolean ok;
        int serverCurve = -1;
        // Only a certificate with key type code 3 yields a curve. For any other certificate,
        // serverCurve stays -1 and no group can equal it, so serverCurveAvailable stays false.
        if (matchedCert != null && matchedCert.getKeyTypeCode() == 3) {
            params = (CryptoParams2) CertificateKeyUtil.extractEcKey(matchedCert);
            serverCurve = EcdhKeyExchange2.toTlsCurveId(params.length);
        }

        ok = false;
        boolean serverCurveAvailable = false;
        // ok becomes true when any server group is an EC group. serverCurveAvailable becomes true
        // when the certificate's own curve is among them. A null list leaves both false.
        for (i = 0; serverGroups != null && i < serverGroups.size(); i++) {
            int g = ((Integer) serverGroups.get(i)).intValue();
            if (SslEngine.isEcGroup(g))
                ok = true;
            if (g == serverCurve)
                serverCurveAvailable = true;
        }

        for (i = 0; i < offeredSuites.length; i++)
        {
            // The lookup returns the shared template, which has no engines. The chosen suite is
            // returned as that template, so the caller needs createById to get a working copy.
            cs = (TlsCipherSuite) ArrayUtil.get(suitesById, new Integer(offeredSuites[i]));
            if (cs == null)
                continue;
            if (expFlag == false && cs.isExport())
                continue;
            // matchesName tests whether filter contains the upper-cased suite name as a substring.
            // So a filter naming "TLS_RSA_WITH_AES_128_CBC_SHA256" also admits
            // "TLS_RSA_WITH_AES_128_CBC_SHA", which is a prefix of it.
            if (!all && !cs.matchesName(filter))
                continue;

            // Anonymous suites never need a certificate, so they are decided before the null check
            // that follows.
            if (cs.isAnonymous())
            {
                if (anonFlag)
                    v.add(cs);
                continue;
            }

            if (matchedCert == null)
                continue;

            // With legacy set, a 772 suite is taken whatever the certificate's key type. Without
            // legacy, its key-exchange code 0 matches none of the branches below, so it is never
            // chosen.
            if (legacy && cs.protocolVersion == 772)
            {
                v.add(cs);
                continue;
            }

            // Key type code 1 takes the RSA family, which includes ECDHE_RSA and ECDH_RSA, and
            // code 2 takes the DSS family. Code 3 takes EC suites only if some EC group is
            // offered. Fixed ECDH suites (13 and 14) also need the certificate's own curve in that
            // list.
            if (matchedCert.getKeyTypeCode() == 1 && cs.isRsaSuite())
                v.add(cs);
            else if (matchedCert.getKeyTypeCode() == 2 && cs.isDsaSuite())
                v.add(cs);
            else if (matchedCert.getKeyTypeCode() == 3 && cs.isEcSuite())
            {
                if (!ok)
                    continue;
                if (cs.isEcdhSuite() && !serverCurveAvailable)
                    continue;

                v.add(cs);
            }
        }

        // v keeps the offer order, so its first element is the first acceptable offer. Returns
        // null when nothing passes.
        if (v.size() > 0)
            return (TlsCipherSuite) v.get(0);
        return null;
    }

    @Override
    public String toString()
    {
        // Prints the stored name followed by the id in hex inside parentheses, in the same style
        // as the namesById strings.
        return (name + " (0x" + StringUtil3.toHex(id, 2, false) + ")");
    }

    /**
     * Builds an unregistered copy (add false) from the same parameters, turning keySizeBytes back
     * into bits, and creates its engines at once. Keys, the MAC secret and cached transforms are
     * not carried over, so each copy starts clean.
     */
    public TlsCipherSuite duplicate() throws Exception
    {
        TlsCipherSuite result = new TlsCipherSuite(name, id, keyExchange, hashId, cipherName, keySizeBytes * 8, recordLimit,
            verifyDataLength, false);
        result.initCipher();
        return result;
    }

    public AbstractBufferedMessage createDigest() throws Exception
    {
    	// Uses this suite's hashId, so a code with no case in createHash leaves macEngine null
    	// after initCipher.
    	return createHash(hashId);
    }

    /**
     * Maps codes 1 to 4 to digest engines. Any other code, including 5, returns null, so hmac,
     * pHash and tlsPrfDefault need a code from 1 to 4.
     */
    private static AbstractBufferedMessage createHash(int hashId) throws Exception
    {
        switch (hashId) {
        case 1:
            return new MD5Digest();
        case 2:
            return new Sha1Digest5();
        case 3:
            return new HmacSha256();
        case 4:
            return new DigestSha384();
        default:
            return null;
        }
    }

    /**
     * Codes 2, 6, 8 and 10 mark export suites. For example, TLS_RSA_EXPORT_WITH_DES40_CBC_SHA uses
     * code 2 and TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA uses code 6.
     */
    public boolean isExport()
    {
        return keyExchange == 2 || keyExchange == 8 || keyExchange == 6 || keyExchange == 10;
    }

    public boolean isAnonymous()
    {
        // Codes 9 and 10 are anonymous DH, and 15 is anonymous ECDH. Code 10 is also an export
        // code, so such a suite is skipped by selectSuite unless expFlag is set, even when
        // anonFlag is.
        return keyExchange == 9 || keyExchange == 10 || keyExchange == 15;
    }

    /**
     * Looks for an exact, case-sensitive match over allSuites and returns the template, or null. A
     * null name throws NullPointerException because equals is called on it.
     */
    private static TlsCipherSuite findByName(String name)
    {
        for (int i = 0; i < allSuites.size(); i++)
        {
            TlsCipherSuite cs = (TlsCipherSuite) allSuites.get(i);
            if (name.equals(cs.name))
                return cs;
        }

        return null;
    }

    /**
     * Tests whether pattern contains the upper-cased name. So pattern must hold names in upper
     * case: "TLS_DH_ANON_WITH_RC4_128_MD5" matches the suite whose name is written with "anon".
     */
    public boolean matchesName(String pattern)
    {
        return pattern.indexOf(name.toUpperCase()) >= 0;
    }

    /**
     * Codes 3, 5 and 6 are the DSS codes; 6 is the export one. 4 is not here, because it belongs
     * to the RSA family.
     */
    public boolean isDsaSuite()
    {
        switch (getKeyExchange()) {
        case 3:
        case 5:
        case 6:
            return true;
        default:
            return false;
        }
    }

    /**
     * Includes ECDHE_RSA (12) and ECDH_RSA (14). So for a certificate with key type code 1, the
     * first selectSuite takes them without its EC group checks.
     */
    public boolean isRsaSuite()
    {
        switch (getKeyExchange()) {
        case 1:
        case 2:
        case 4:
        case 7:
        case 8:
        case 14:
        case 12:
            return true;
        default:
            return false;
        }
    }

    /**
     * Codes 13 and 14 are fixed ECDH with ECDSA or RSA, and 15 is anonymous ECDH. These are the
     * suites that need the certificate's curve among the offered groups.
     */
    public boolean isEcdhSuite()
    {
        switch (getKeyExchange()) {
        case 13:
        case 14:
        case 15:
            return true;
        default:
            return false;
        }
    }

    public boolean isEcdheSuite()
    {
        switch (getKeyExchange()) {
        case 11:
        case 12:
            return true;
        default:
            return false;
        }
    }

    /**
     * Covers codes 11 to 15. The second selectSuite skips every suite for which this is true.
     */
    public boolean isEcSuite()
    {
        return isEcdheSuite() || isEcdhSuite();
    }

    /**
     * Keys a fresh engine from createHash with setBuffer, then digests msg in one call. hashId
     * must be 1 to 4, because any other code leaves hash null.
     */
    public static byte[] hmac(int hashId, byte[] key, byte[] msg) throws Exception
    {
        AbstractBufferedMessage hash = createHash(hashId);
        hash.setBuffer(key);
        return hash.compute(msg);
    }

    // HMAC-based expansion: T(n) = HMAC(secret, T(n-1) | seed | n)
    public static byte[] pHash(int hashId, byte[] secret, byte[] seed, int length)
    {
        // rounds is the larger of length and the digest size. Each round appends one full digest,
        // so the break ends the loop after ceil(length / digest size) rounds.
        try {
            AbstractBufferedMessage mac = createHash(hashId);
            int rounds = length;
            if (CryptoUtils.getMacBits(mac) / 8 > rounds)
                rounds = CryptoUtils.getMacBits(mac) / 8;
            // A length of zero or less asks for one digest's worth: with 32-byte digests, length 0
            // becomes 32 and exactly one round runs.
            if (length <= 0)
                length = rounds;
            ByteBuilder output = new ByteBuilder();
            byte[] previous = new byte[0];
            // Worked example with SHA-256 and length 48. Round 1 gives 32 bytes; round 2 brings
            // the total to 64, the break fires, and copyRange trims the output to 48.
            for (int counter = 1; counter <= rounds; counter++) {
                AbstractBufferedMessage round = createHash(hashId);
                // A new engine is keyed with secret for each round, so no digest state carries
                // between rounds. The round input is previous, then seed, then the counter byte;
                // previous is empty in round 1.
                round.setBuffer(secret);
                ByteBuilder block = new ByteBuilder(previous);
                block.append(seed);
                block.appendByte((byte) (counter & 0xff));
                byte[] digest = round.compute(block.toByteArray());
                output.append(digest);
                if (output.size() >= length)
                    break;
                previous = digest;
            }
            return output.copyRange(0, length);
        } catch (Exception e) {
            // Checked failures from the engines are wrapped in WrappedException2. The method
            // declares no exceptions, so that wrapper must be unchecked.
            throw new WrappedException2(e);
        }
    }

    // output length, then length-prefixed seed2|label, then length-prefixed seed
    public static byte[] encodeSeed(byte[] label, int length, byte[] seed, byte[] seed2)
    {
        // Example: length 32, a 6-byte seed2, a 7-byte label and a 32-byte seed give 00 20, then
        // 0x0D, then those 13 bytes, then 0x20, then the 32 bytes: 49 bytes in all. Each one-byte
        // prefix assumes its part is at most 255 bytes. The layout matches the TLS 1.3 HkdfLabel.
        PacketBuffer3 writer = new PacketBuffer3();
        writer.writeShort(length);
        writer.writeByte(seed2.length + label.length);
        writer.writeBytes(seed2);
        writer.writeBytes(label);
        writer.writeByte(seed.length);
        writer.writeBytes(seed);
        return writer.toByteArray();
    }

    public static byte[] tlsPrf(int hashId, byte[] secret, byte[] label, byte[] seed, int length, byte[] seed2)
    {
        // Feeds that encoding to pHash as the seed, so the requested length appears both inside
        // the input and as the output size.
        byte[] ls = encodeSeed(label, length, seed, seed2);
        return pHash(hashId, secret, ls, length);
    }

    /**
     * Asks for exactly one digest's worth of output: 32 bytes for hashId 3 and 48 for hashId 4.
     */
    public static byte[] tlsPrfDefault(int hashId, byte[] secret, byte[] label, byte[] seed, byte[] seed2) throws Exception
    {
        AbstractBufferedMessage mac = createHash(hashId);
        int len = CryptoUtils.getMacBits(mac) / 8;
        return tlsPrf(hashId, secret, label, seed, len, seed2);
    }

    /**
     * 0xC02F (49199) falls inside the ranges. 0xC01A (49178, an SRP code) and 0xCC13 (ChaCha) do
     * not.
     */
    public static boolean isEcSuiteId(int suiteId)
    {
        // ECC suite ranges 0xC001-0xC019 and 0xC023-0xC032
        return (suiteId >= 49153 && suiteId <= 49177) || (suiteId >= 49187 && suiteId <= 49202);
    }

    /**
     * Returns true at the first EC id. Each element must be an Integer: the cast throws for other
     * types, and unboxing throws for null.
     */
    public static boolean containsEcSuite(Vector offeredSuites)
    {
        for (int i = 0; i < offeredSuites.size(); i++)
        {
            int suiteId = (Integer) offeredSuites.get(i);
            if (TlsCipherSuite.isEcSuiteId(suiteId))
                return true;
        }
        return false;
    }

    public int getSuiteId()
    {
        return id;
    }

    /**
     * The length of the authentication tag of an AEAD suite, 0 for the others.
     */
    public int getTagLength()
    {
        // Follows isAead, so it is 0 until initCipher has built cipherEngine.
        return isAead() ? 16 : 0;
    }

    public boolean isStream()
    {
        // True only for an engine of type Rc4CipherSpec. It is false before initCipher, because
        // instanceof is false for null.
        return cipherEngine instanceof Rc4CipherSpec;
    }

    /**
     * Picks the first offered suite the local certificate can serve; with no list of named
     * groups, suites of an EC key exchange are left out.
     */
    public static TlsCipherSuite selectSuite(int[] offeredSuites, KeyCertificate2 matchedCert, String filter,
        boolean anonFlag, boolean expFlag, boolean legacy) throws Exception
    {
        // Unlike the other overload, the first acceptable offer is returned at once rather than
        // collected. The certificate's key type comes from getKeyType, and no group list is
        // consulted.
        boolean all = filter.indexOf("*") >= 0;
        for (int i = 0; i < offeredSuites.length; i++)
        {
            // The lookup returns the shared template without engines, so callers need createById
            // for a working copy.
            TlsCipherSuite cs = (TlsCipherSuite) ArrayUtil.get(suitesById, new Integer(offeredSuites[i]));
            if (cs == null)
                continue;
            if (expFlag == false && cs.isExport())
                continue;
            if (!all && !cs.matchesName(filter))
                continue;

            if (cs.isAnonymous())
            {
                if (anonFlag)
                    return cs;
                continue;
            }

            // A suite that is not anonymous needs a certificate; without one, every such offer is
            // skipped.
            if (matchedCert == null)
                continue;

            // With legacy set, a 772 suite wins whatever the certificate's key type. Without
            // legacy, its code 0 fails every later test.
            if (legacy && cs.protocolVersion == 772)
                return cs;

            // Every EC key exchange is skipped here. So a certificate whose key type is neither 1
            // nor 2 can only win through the anonymous or legacy paths.
            if (cs.isEcSuite())
                continue;

            if (matchedCert.getKeyType() == 1 && cs.isRsaSuite())
                return cs;
            else if (matchedCert.getKeyType() == 2 && cs.isDsaSuite())
                return cs;
        }
        // Reached when no offer passes, including when offeredSuites is empty.
        return null;
    }
}
