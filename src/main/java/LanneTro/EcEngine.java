/*
 * EcEngine holds one elliptic-curve key and uses it for signatures, key agreement and a streamed
 * hybrid encryption scheme. For curve indices 0 to 2 the key lives in publicKeyX, publicKeyY and
 * privateKey, and the ECDSA and ECDH math runs on curveParams. For indices 3 and 4 it lives in
 * publicKeyBytesX and publicKeyBytesY and goes to EdDsaHelper. Encryption makes an ephemeral key
 * pair, runs ECDH against the stored public key, and splits concat-KDF output into a cipher key
 * and an HMAC key. The streaming methods share pendingInput, pendingOutput, blockCipher and
 * macFunction, so each init, update and final sequence must run in order on one instance.
 */
package LanneTro;

import java.math.BigInteger;

public class EcEngine extends ItemOperationBase {
    /**
     * deriveKey picks one of the first three names as keyName, and deriveKeyCng compares it by
     * reference to TLS_PRF_NAME. That comparison holds only because the same constant object is
     * passed along.
     */
    public static String HASH_NAME = "HASH";
    public static String HMAC_NAME = "HMAC";
    public static String TLS_PRF_NAME = "TLS_PRF";
    public static String CONCAT_KDF_NAME = "SP800_56A_CONCAT";

    /**
     * These ids match the range setHashAlgorithm accepts and the digest mapping in initCipher. The
     * hashAlgorithm argument of deriveKey uses createHashAlgorithm's own numbering instead, where
     * 1 is SHA-256 and 7 to 11 are HMACs.
     */
    public static int HASH_SHA1 = 0;
    public static int HASH_SHA224 = 1;
    public static int HASH_SHA256 = 2;
    public static int HASH_SHA384 = 3;
    public static int HASH_SHA512 = 4;

    public static int HMAC_SHA1 = 5;

    public static int TLS_PRF_ID = 8;
    public static int CONCAT_KDF_ID = 9;

    public static int ALG_SHA1_ID = 10;
    public static int ALG_SHA256_ID = 11;
    public static int ALG_SHA384_ID = 12;
    private static String ECDSA_P256_NAME = "ECDSA_P256";
    private static String ECDSA_P384_NAME = "ECDSA_P384";
    private static String ECDSA_P521_NAME = "ECDSA_P521";

    private static String KEY_STORAGE_PROVIDER = "Microsoft Software Key Storage Provider";
    private static int CNG_VERSION = 2;

    /**
     * One shared zero-length array, returned by several methods and used as a default for null
     * inputs, so callers receive the same instance each time.
     */
    private static byte[] EMPTY_BYTES = new byte[0];

    /**
     * These are big-endian unsigned values for curve indices 0 to 2. exportKey and importKey move
     * them through CryptoParams as salt, iv and tag, and Edwards-curve keys never use them.
     */
    private byte[] privateKey = null;
    private byte[] publicKeyX = null;
    private byte[] publicKeyY = null;
    /**
     * A curve index: 0 to 2 resolve through curveByIndex and curveFieldLength, while 3 and 4 are
     * the Edwards curves, with 32-byte and 57-byte keys in exportEdKey.
     */
    private int curveType;
    /**
     * In signHashEcdsa, bigEndian true gives raw r followed by s, and false gives
     * CryptoUtils3.encodeSignature output. It also chooses between truncating the hash and
     * reducing it modulo the order.
     */
    private boolean useCng, bigEndian = true;

    /**
     * Set by key generation or import, or created on demand by ensureCurveParams. It is reloaded
     * whenever its curve index differs from curveType.
     */
    private EcCurveParams curveParams = null;

    // If true, checks that the key pair is valid for the curve.
    private boolean validateKey = false;

    /**
     * When true, the hash is reduced modulo the order instead of having its excess low bits
     * shifted off. signHashEcdsa does this only if bigEndian is false, and verifyHashEcdsa only
     * for raw signatures.
     */
    private boolean prehashed = false;

    /**
     * Selects the concat-KDF digest in initCipher. Any value above 3 falls through to SHA-512
     * there.
     */
    private int hashAlgorithm = 0;
    // 0 = SHA1, 1 = SHA224, 2 = SHA256, 3 = SHA384, 4 = SHA512

    private int hmacAlgorithm = 0;
    // 0 = SHA1, 1 = SHA224, 2 = SHA256, 3 = SHA384, 4 = SHA512, 5 = RIPEMD160

    private int encryptionAlgorithm = 0;
    // 0 = 3DES, 1 = AES128

    private int keySplitOrder = 0;
    // 0 = cipher key first, otherwise MAC key first

    private int ivLength = 2;
    /**
     * This value is passed to concatKdf as kdfVersion. A value of 0 starts the block counter at 0,
     * and any other value starts it at 1.
     */
    private int kdfLength = 0;
    /**
     * Passed to computeSharedSecret as checkpubkey. When it is true and the curve cofactor exceeds
     * 1, the private scalar is multiplied by the cofactor before the point multiplication.
     */
    private boolean includeLengthPrefix = false;
    /**
     * Has two effects. initCipher prepends the encoded ephemeral point to the shared secret before
     * the KDF, and finishMac receives it and appends the 8-byte bit length of macData.
     */
    private boolean useMac = false;
    /**
     * kdfInfo becomes concatKdf's otherInfo, macData is fed to the HMAC after the ciphertext, and
     * ivData replaces the all-zero IV when it is non-empty. All three are kept by reference.
     */
    private byte[] kdfInfo;
    private byte[] macData;
    private byte[] ivData;


    /**
     * Returns the shared standard curve objects for indices 0 to 2. Edwards indices and unknown
     * values return null.
     */
    public static EcCurveParams curveByIndex(int curveIndex) {
        if (curveIndex == 0) {
            return EcCurveParams.P256;
        } else if (curveIndex == 1) {
            return EcCurveParams.P384;
        } else if (curveIndex == 2) {
            return EcCurveParams.P521;
        } else {
            return null;
        }
    }

    /**
     * Each standard curve matches only when all six parameters agree through bytesEqual, so
     * leading-zero padding differences are ignored. Custom parameters and Edwards curves give -1,
     * which checkAgreementKeys treats as a curve mismatch.
     */
    public static int curveIndex(EcCurveParams curve) {
        if (bytesEqual(curve.prime, EcCurveParams.P256.prime) &&
                bytesEqual(curve.coefA, EcCurveParams.P256.coefA) &&
                bytesEqual(curve.coefB, EcCurveParams.P256.coefB) &&
                bytesEqual(curve.baseX, EcCurveParams.P256.baseX) &&
                bytesEqual(curve.baseY, EcCurveParams.P256.baseY) &&
                bytesEqual(curve.order, EcCurveParams.P256.order)
        ) {
            return 0;
        }
        if (bytesEqual(curve.prime, EcCurveParams.P384.prime) &&
                bytesEqual(curve.coefA, EcCurveParams.P384.coefA) &&
                bytesEqual(curve.coefB, EcCurveParams.P384.coefB) &&
                bytesEqual(curve.baseX, EcCurveParams.P384.baseX) &&
                bytesEqual(curve.baseY, EcCurveParams.P384.baseY) &&
                bytesEqual(curve.order, EcCurveParams.P384.order)
        ) {
            return 1;
        }
        if (bytesEqual(curve.prime, EcCurveParams.P521.prime) &&
                bytesEqual(curve.coefA, EcCurveParams.P521.coefA) &&
                bytesEqual(curve.coefB, EcCurveParams.P521.coefB) &&
                bytesEqual(curve.baseX, EcCurveParams.P521.baseX) &&
                bytesEqual(curve.baseY, EcCurveParams.P521.baseY) &&
                bytesEqual(curve.order, EcCurveParams.P521.order)
        ) {
            return 2;
        }
        return -1;
    }

    /**
     * The reference test covers both-null as equal. A single null is unequal. Otherwise both
     * arrays go through CryptoUtils3.stripLeadingZero before comparison, so values that differ
     * only in zeros that call removes compare equal.
     */
    private static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        return ByteArrayBuilder.equals(CryptoUtils3.stripLeadingZero(a),
                CryptoUtils3.stripLeadingZero(b));
    }

    /**
     * This is the inverse of curveOid and uses the same indices. Unrecognised strings return -1.
     */
    public static int curveOidIndex(String oid) {
        if (ByteUtils.stringEquals(oid, "1.2.840.10045.3.1.7")) {
            return 0;
        } else if (ByteUtils.stringEquals(oid, "1.3.132.0.34")) {
            return 1;
        } else if (ByteUtils.stringEquals(oid, "1.3.132.0.35")) {
            return 2;
        } else if (ByteUtils.stringEquals(oid,
                "1.3.6.1.4.1.11591.15.1")) {
            return 3;
        } else if (ByteUtils.stringEquals(oid,
                "1.3.6.1.4.1.11591.15.2")) {
            return 4;
        } else {
            return -1;
        }
    }

    /**
     * Unknown indices return an empty string rather than null.
     */
    public static String curveOid(int curveIndex) {
        if (curveIndex == 0) {
            return "1.2.840.10045.3.1.7";
        } else if (curveIndex == 1) {
            return "1.3.132.0.34";
        } else if (curveIndex == 2) {
            return "1.3.132.0.35";
        } else if (curveIndex == 3) {
            return "1.3.6.1.4.1.11591.15.1";
        } else if (curveIndex == 4) {
            return "1.3.6.1.4.1.11591.15.2";
        } else {
            return "";
        }
    }

    /**
     * Returns bytes per coordinate or scalar: for index 2, (521+7)>>>3 gives 66. Index 4 gives 57,
     * which matches the Edwards key size in exportEdKey. toRawSignature, verifyHashEcdsa and
     * importCngKey rely on it, and -1 marks an unknown index.
     */
    public static int curveFieldLength(int curveIndex) {
        if (curveIndex == 0) {
            return 32;
        } else if (curveIndex == 1) {
            return 48;
        } else if (curveIndex == 2) {
            return 66;
        } else if (curveIndex == 3) {
            return 32;
        } else if (curveIndex == 4) {
            return 57;
        } else {
            return -1;
        }
    }


    // ECC
    public static void decodeUncompressedPoint(byte[] encodedData, byte[] x, byte[] y) {
        // One leading zero byte is skipped before the 0x04 tag is required. Any other tag throws
        // PgpException. The coordinate length comes from the whole array, so a 65-byte input gives
        // (65-1)/2=32 and a 66-byte input with the extra zero gives 65/2=32. The x and y arrays
        // must hold at least that many bytes.
        int index = 0;
        if (encodedData[0] == 0)
            index++;
        if (encodedData[index] != 0x04) {
            throw new PgpException("Unsupported compressed point.");
        }
        int len = (encodedData.length - 1) / 2;
        System.arraycopy(encodedData, index + 1, x, 0, len);
        System.arraycopy(encodedData, index + 1 + len, y, 0, len);
    }

    /**
     * The engine starts on curve index 0 with useCng off. bigEndian is already true from its field
     * initialiser.
     */
    public EcEngine() {
        curveType = 0;
        useCng = false;
    }

    public void setUseCng(boolean enable) {
        useCng = enable;
    }

    public void setBigEndian(boolean enable) {
        bigEndian = enable;
    }

    public void setKdfLength(int length) {
        kdfLength = length;
    }

    /**
     * Accepts 0 to 4, the same ids initCipher maps to SHA-1 through SHA-512. Out-of-range values
     * throw and leave the previous choice in place.
     */
    public void setHashAlgorithm(int algId) throws CryptoException2 {
        if (algId < 0 || algId > 4)
            throw new CryptoException2("Invalid hash algorithm");
        hashAlgorithm = algId;
    }

    /**
     * Accepts 0 to 5. initCipher maps 0 to 4 to HMAC with SHA-1 through SHA-512, and 5 to
     * HMAC-RIPEMD160.
     */
    public void setHmacAlgorithm(int algId) throws CryptoException2 {
        if (algId < 0 || algId > 5)
            throw new CryptoException2("Invalid HMAC algorithm");
        hmacAlgorithm = algId;
    }

    /**
     * Only 0, which initCipher maps to 3DES, or 1, which it maps to AES with a 128-bit key, pass
     * this check.
     */
    public void setEncryptionAlgorithm(int algId) throws CryptoException2 {
        if (algId < 0 || algId > 1)
            throw new CryptoException2("Invalid encryption algorithm");
        encryptionAlgorithm = algId;
    }

    /**
     * Stored by reference. initCipher uses it only when it is non-null and non-empty, and
     * otherwise falls back to a zero IV one block long.
     */
    public void setIv(byte[] ivData) {
        this.ivData = ivData;
    }

    public void setKdfInfo(byte[] kdfInfo) {
        this.kdfInfo = kdfInfo;
    }

    public void setMacData(byte[] macData) {
        this.macData = macData;
    }

    public void setUseMac(boolean useMac) {
        this.useMac = useMac;
    }

    /**
     * No validation is done. Any loaded key stays in place, and the next ECDSA or ECDH call
     * reloads curveParams for the new index through ensureCurveParams.
     */
    public void setCurveType(int curve) {
        curveType = curve;
    }

    public int getCurveType() {
        return curveType;
    }

    /**
     * Affects Edwards curves only. signHash and verifyHash then pass their input straight to
     * EdDSA, and signEdDsa and verifyEdDsa use the prehashed helper variants.
     */
    public void setPrehashMode(boolean prehashMode) {
        this.prehashMode = prehashMode;
    }

    /**
     * Edwards indices are handed to exportEdKey. When no public key is loaded, a new pair is
     * generated first. The returned CryptoParams shares the engine's own arrays rather than
     * copies, so changing them changes the key.
     */
    public CryptoParams exportKey(boolean includePrivate) throws CryptoException2 {
        if (curveType == 3 || curveType == 4)
            return exportEdKey(includePrivate);

        if (publicKeyX == null) {
            if (useCng) {
                generateCngKey();
            } else {
                // Generate a new key pair
                CryptoParams cryptoParams = new CryptoParams();
                // generateKeyPair reads the curve index from iterations, so it must be set before
                // the call.
                cryptoParams.iterations = curveType;
                generateKeyPair(cryptoParams);
                publicKeyX = cryptoParams.iv;
                publicKeyY = cryptoParams.tag;
                privateKey = cryptoParams.salt;
                // Keeping the generated parameters lets later calls to ensureCurveParams skip
                // reloading them.
                curveParams = cryptoParams.parameters;
            }
        }

        CryptoParams cryptoParams = new CryptoParams();
        cryptoParams.iterations = curveType;
        cryptoParams.iv = publicKeyX;
        cryptoParams.tag = publicKeyY;
        // The private scalar goes into salt only on request. A public-only export leaves salt
        // null.
        if (includePrivate) {
            cryptoParams.salt = privateKey;
        }

        return cryptoParams;
    }

    /**
     * Edwards keys are handed to importEdKey. Otherwise X and Y are required, and importKey
     * rejects either one when its low 32 bits are zero, because intValue keeps only those bits.
     * The arrays are copied, so later changes by the caller do not affect the engine.
     */
    public void importKey(CryptoParams cryptoParams) throws CryptoException2 {
        if (cryptoParams.iterations == 3 || cryptoParams.iterations == 4) {
            importEdKey(cryptoParams);
            return;
        }

        if (cryptoParams.iv == null || new BigInteger(1, cryptoParams.iv).intValue() == 0 || cryptoParams.tag == null || new BigInteger(1, (cryptoParams.tag)).intValue() == 0) {
            throw new CryptoException2("Specified ECC parameters are invalid.");
        }

        publicKeyX = new byte[cryptoParams.iv.length];
        System.arraycopy(cryptoParams.iv, 0, publicKeyX, 0, publicKeyX.length);

        publicKeyY = new byte[cryptoParams.tag.length];
        System.arraycopy(cryptoParams.tag, 0, publicKeyY, 0, publicKeyY.length);

        if (cryptoParams.salt != null) {
            privateKey = new byte[cryptoParams.salt.length];
            System.arraycopy(cryptoParams.salt, 0, privateKey, 0, privateKey.length);
        } else {
            // Clearing privateKey here makes a public-only import unable to sign or decrypt, and
            // signHash and initDecryption then fail.
            privateKey = null;
        }

        // Parameters may be null here. ensureCurveParams then builds them from curveType on first
        // use.
        curveType = cryptoParams.iterations;
        curveParams = cryptoParams.parameters;
    }

    /**
     * publicKeyBytesX holds the public key and publicKeyBytesY the private key. A private key
     * alone is enough to derive the public one, and with neither present a fresh pair of 32 or 57
     * bytes is generated. The result uses key and data rather than the iv, tag and salt fields
     * used for Weierstrass keys.
     */
    public CryptoParams exportEdKey(boolean includePrivate) throws CryptoException2 {
        if (curveType != 3 && curveType != 4)
            throw new CryptoException2("Invalid Curve.");

        Boolean useEd25519 = (curveType == 3) ? true : false;

        if (publicKeyBytesX == null && publicKeyBytesY != null) {
            // Derive the public key from the private key
            publicKeyBytesX = EdDsaHelper.derivePublicKey(publicKeyBytesY);
        } else if (publicKeyBytesX == null && publicKeyBytesY == null) {
            // Generate a new key pair
            if (useEd25519) {
                publicKeyBytesX = new byte[32];
                publicKeyBytesY = new byte[32];
                EdDsaHelper.generateKeyPair25519(publicKeyBytesX, publicKeyBytesY);
            } else {
                publicKeyBytesX = new byte[57];
                publicKeyBytesY = new byte[57];
                EdDsaHelper.generateKeyPair448(publicKeyBytesX, publicKeyBytesY);
            }
        }

        CryptoParams res = new CryptoParams();
        res.iterations = curveType;
        res.key = publicKeyBytesX;
        if (includePrivate)
            res.data = publicKeyBytesY;
        return res;
    }

    /**
     * EdDsaHelper.validateKeyPair decides acceptance, with validateKey passed along. The arrays
     * are stored by reference, and the curve is inferred from the public key length: 32 bytes
     * gives index 3 and anything else gives 4.
     */
    public void importEdKey(CryptoParams cryptoParams) throws CryptoException2 {
        // Validate the key pair
        if (!EdDsaHelper.validateKeyPair(cryptoParams.key, cryptoParams.data, validateKey)) {
            throw new CryptoException2("Specified EdDSA parameters are invalid.");
        }
        publicKeyBytesY = cryptoParams.data;
        publicKeyBytesX = cryptoParams.key;

        // Derive the public key from the private key
        if (publicKeyBytesY != null && publicKeyBytesX == null)
            publicKeyBytesX = EdDsaHelper.derivePublicKey(publicKeyBytesY);

        curveType = (publicKeyBytesX.length == 32) ? 3 : 4;
    }

    /**
     * Edwards curves sign the whole message. Other curves always hash it with SHA-1 first, so a
     * different hash needs signHash called directly.
     */
    public byte[] signData(byte[] data) throws CryptoException2 {
        if (isEdDsaCurve()) return signEdDsa(data);
        return signHash(new Sha1Algorithm().computeHash(data));
    }

    public boolean verifyData(byte[] data, byte[] sig) throws CryptoException2 {
        if (isEdDsaCurve()) return verifyEdDsa(data, sig);
        return verifyHash(new Sha1Algorithm().computeHash(data), sig);
    }

    /**
     * The checks run in order: hash, public coordinates, then private key. Only after all three
     * pass does the useCng flag pick the signing path.
     */
    public byte[] signHash(byte[] rgbHash) throws CryptoException2 {
        if (prehashMode && isEdDsaCurve()) return signEdDsa(rgbHash);

        if (rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        if (publicKeyX == null || publicKeyY == null) {
            throw new CryptoException2("ECC parameters not set.");
        }
        if (privateKey == null) {
            throw new CryptoException2("Cannot sign without a private key.");
        }

        if (useCng) return signHashCng(rgbHash); // CNG

        return signHashEcdsa(rgbHash);
    }

    /**
     * Prehash mode on an Edwards curve bypasses the Weierstrass checks. Otherwise a null hash or
     * signature throws rather than returning false.
     */
    public boolean verifyHash(byte[] rgbHash, byte[] rgbSignature) throws CryptoException2 {
        if (prehashMode && isEdDsaCurve()) return verifyEdDsa(rgbHash, rgbSignature);

        // validate the specified signature
        if (rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        if (rgbSignature == null) {
            throw new NullParameterException("rgbSignature");
        }
        if (publicKeyX == null || publicKeyY == null) {
            throw new CryptoException2("ECC parameters not set.");
        }

        if (useCng) {
            return verifyHashCng(rgbHash, rgbSignature);
        }

        return verifyHashEcdsa(rgbHash, rgbSignature);

    }

    // Agreement
    public byte[] deriveKey(CryptoParams otherKey, int hashAlgorithm, byte[] AlgorithmID, byte[] PartyUInfo, byte[] PartyVInfo) throws CryptoException2 {
        if (useCng) {
            String keyName = HASH_NAME;
            if (hashAlgorithm >= 7 && hashAlgorithm <= 11) {
                keyName = HMAC_NAME;
            } else if (hashAlgorithm == 12) {
                keyName = TLS_PRF_NAME;
            }
            return deriveKeyCng(otherKey, keyName, hashAlgorithm, AlgorithmID, PartyUInfo, PartyVInfo); // CNG
        }
        return deriveKeyEcdh(otherKey, hashAlgorithm, AlgorithmID, PartyUInfo, PartyVInfo);
    }

    /**
     * The arguments are concatenated into the fixed info for a SHA-256 counter KDF. TLSSeed and
     * TLSLabel may be null, and the other three must be non-empty.
     */
    public byte[] deriveKeyConcat(CryptoParams otherKey, byte[] AlgorithmID, byte[] PartyUInfo, byte[] PartyVInfo, byte[] TLSSeed, byte[] TLSLabel) throws CryptoException2 {
        if (useCng) {
            return deriveKeyConcatCng(otherKey, AlgorithmID, PartyUInfo, PartyVInfo, TLSSeed, TLSLabel); // CNG
        } else {
            return deriveKeyConcatEcdh(otherKey, AlgorithmID, PartyUInfo, PartyVInfo, TLSSeed, TLSLabel);
        }
    }
    /**
     * Requires our full key pair and the peer's coordinates, with both sides on the same curve
     * index. Peer parameters, when given, must equal that index's standard curve, so custom curves
     * are refused.
     */
    private void checkAgreementKeys(CryptoParams otherKey) throws CryptoException2 {
        if (publicKeyX == null || publicKeyY == null) {
            throw new CryptoException2("ECC parameters not set.");
        }
        if (privateKey == null) {
            throw new CryptoException2("Cannot compute agreement without a private key.");
        }
        if (otherKey == null || otherKey.iv == null || otherKey.tag == null) {
            throw new CryptoException2("ECDH public key not set.");
        }
        if (curveType != otherKey.iterations) {
            throw new CryptoException2("This operation must be performed with the same curve.");
        }
        if (otherKey.parameters != null && curveIndex(otherKey.parameters) != curveType) {
            throw new CryptoException2("This operation must be performed with the same curve.");
        }
    }

    private byte[] deriveKeyCng(CryptoParams otherKey, String keyName, int hashAlgorithm, byte[] AlgorithmID, byte[] PartyUInfo, byte[] PartyVInfo) throws CryptoException2 {
        checkAgreementKeys(otherKey);


        if (keyName == TLS_PRF_NAME) {
            if (AlgorithmID == null || PartyUInfo == null || PartyUInfo.length == 0 || AlgorithmID.length == 0) {
                throw new CryptoException2("TLSSeed and TLSLabel must be set.");
            }
            if (keyName == TLS_PRF_NAME && PartyUInfo.length != 64) {
                throw new CryptoException2("TLSSeed must be 64 bytes long.");
            }
            if (AlgorithmID == null || AlgorithmID.length <= 0) {
                throw new CryptoException2("TLSLabel must be specified.");
            }
        }
        throw new PgpException(702, "Not implemented.");

    }

    private byte[] deriveKeyConcatCng(CryptoParams otherKey, byte[] AlgorithmID, byte[] PartyUInfo, byte[] PartyVInfo, byte[] TLSSeed, byte[] TLSLabel) throws CryptoException2 {
        checkAgreementKeys(otherKey);

        if (AlgorithmID == null || AlgorithmID.length <= 0) {
            throw new CryptoException2("AlgorithmID must be specified.");
        }
        if (PartyUInfo == null || PartyUInfo.length <= 0) {
            throw new CryptoException2("PartyUInfo must be specified.");
        }
        if (PartyVInfo == null || PartyVInfo.length <= 0) {
            throw new CryptoException2("PartyVInfo  must be specified.");
        }

        throw new PgpException(702, "Not implemented.");
    }

    /**
     * The blob layout is an 8-byte header followed by X, Y and, when byte 3 is even, the private
     * scalar, each keysize bytes long. For example, 104 bytes with a private key gives
     * (104-8)/3=32, and 72 bytes without one gives (72-8)/2=32. A size under 32 throws.
     */
    public void importCngKey(byte[] keyData) {
        int keylength, keysize;

        boolean hasPrivate = (keyData[3] % 2 == 0);

        if (hasPrivate)
            keysize = (keyData.length - 8) / 3;
        else
            keysize = (keyData.length - 8) / 2;

        if (keysize < 32)
            throw new PgpException("Invalid CNGKey");

        // Key values follow an 8-byte header
        keylength = 8;
        publicKeyX = new byte[keysize];
        publicKeyY = new byte[keysize];
        System.arraycopy(keyData, keylength, publicKeyX, 0, publicKeyX.length);
        keylength += keysize;

        System.arraycopy(keyData, keylength, publicKeyY, 0, publicKeyY.length);
        keylength += keysize;

        // Without a private part the previous privateKey value is left as it was.
        if (hasPrivate) {
            // Extract private key
            privateKey = new byte[keysize];
            System.arraycopy(keyData, keylength, privateKey, 0, privateKey.length);
        }

        // Picks the curve whose field length equals keysize among indices 0 to 2. A size such as
        // 40 matches none and leaves curveType unchanged.
        for (int id = 0; id <= 2; id++)
            if (curveFieldLength(id) == keysize)
                curveType = id;
    }

    /**
     * Returns the shared empty array when no Weierstrass public key is loaded.
     */
    public byte[] exportCngKey(boolean includekey, boolean includePrivate) {
        byte[] keyData = EMPTY_BYTES;
        if (publicKeyX != null && publicKeyX.length > 0) {
            keyData = buildCngKeyBlob(publicKeyX, publicKeyY, privateKey, includekey, includePrivate);
        }

        return keyData;
    }

    /**
     * Clears both key representations but leaves curveType and curveParams, so a new key can be
     * generated on the same curve.
     */
    public void clearKey() {
        publicKeyX = null;
        publicKeyY = null;
        privateKey = null;
        publicKeyBytesX = null;
        publicKeyBytesY = null;
    }


    /**
     * Shorter input is left-padded with zeros, for example 31 bytes to 32. Longer input loses
     * leading zero bytes one stripLeadingZero call at a time until it fits, for example 33 bytes
     * starting 0x00 becomes 32. A longer array with a non-zero first byte comes back over-length,
     * and null comes back as null.
     */
    public static byte[] adjustLength(byte[] data, int len) {
        if (data == null)
            return data;
        if (data.length == len)
            return data;

        if (data.length < len) {
            ByteArrayBuilder buffer = new ByteArrayBuilder();
            while (buffer.size() + data.length < len)
                buffer.appendByte((byte) 0);
            buffer.appendBytes(data);
            data = buffer.toByteArray();
        } else {
            while (data.length > 0 && data[0] == 0 && data.length > len) {
                data = CryptoUtils3.stripLeadingZero(data);
            }
        }
        return data;
    }

    /**
     * Input that ArrayUtils.parseDerSignature rejects is assumed to be raw already and returned
     * untouched. Parsed r and s are each fitted to the curve field length and concatenated, so a
     * P-256 signature becomes 64 bytes.
     */
    protected static byte[] toRawSignature(byte[] sig, int curveType) {
        SignatureValues derOut = new SignatureValues();
        if (!ArrayUtils.parseDerSignature(sig, derOut)) {
            // Raw
            return sig;
        }
        int keyLength = curveFieldLength(curveType);
        derOut.r = adjustLength(derOut.r, keyLength);
        derOut.s = adjustLength(derOut.s, keyLength);

        sig = new byte[derOut.r.length + derOut.s.length];
        System.arraycopy(derOut.r, 0, sig, 0, derOut.r.length);
        System.arraycopy(derOut.s, 0, sig, derOut.r.length, derOut.s.length);

        return sig;
    }


    private byte[] buildCngKeyBlob(byte[] publicKeyX, byte[] publicKeyY, byte[] privateKey, boolean includeKey, boolean includePrivate) {
        throw new PgpException(702, "Not implemented.");
    }

    private byte[] signHashCng(byte[] data) {
        throw new PgpException(702, "Not implemented.");
    }

    private boolean verifyHashCng(byte[] data, byte[] sig) {
        sig = toRawSignature(sig, curveType); // ECDSA Raw format
        throw new PgpException(702, "Not implemented.");

    }

    private void generateCngKey() throws CryptoException2 {
        throw new PgpException(702, "Not implemented.");
    }

    /**
     * Imported keys can arrive without parameters. This method must therefore run before
     * checkCurveParams or any point arithmetic, which read curveParams directly.
     */
    private void ensureCurveParams() throws CryptoException2 {
        if (curveParams == null) {
            curveParams = new EcCurveParams();
        }
        if (curveParams.getCurveIndex() != curveType) {
            curveParams.setCurve(curveType);
        }
    }

    /**
     * Always checks that the parameters are valid. With validateKey set, it also calls
     * validatePoint with the private key, which requires the scalar to be below the order and the
     * public point to equal scalar times base point.
     */
    private void checkCurveParams() throws CryptoException2 {
        if (curveParams == null || !curveParams.isValid()) {
            throw new CryptoException2("Invalid curve parameters");
        }
        if (validateKey && !validatePoint(curveParams, privateKey, publicKeyX, publicKeyY)) {
            throw new CryptoException2("The key is invalid");
        }
    }

    // ECC Operations
    private static void generateKeyPair(final CryptoParams gk) throws CryptoException2 {
        if (gk.parameters == null) {
            gk.parameters = new EcCurveParams();
        }
        final EcCurveParams ec = gk.parameters;
        if (ec.getCurveIndex() != gk.iterations) {
            ec.setCurve(gk.iterations);
        }
        BigInt2 g0x = new BigInt2();
        BigInt2 g0y = new BigInt2();
        BigInt2 a = new BigInt2();
        BigInt2 b = new BigInt2();
        BigInt2 q = new BigInt2();
        BigInt2 t1 = new BigInt2();
        BigInt2 k2 = new BigInt2();
        BigInt2 sx = new BigInt2();
        BigInt2 sy = new BigInt2();
        BigInt2 k = new BigInt2();
        BigInt2.fromByteRange(ec.prime, 0, ec.prime.length, t1);
        BigInt2.fromByteRange(ec.order, 0, ec.order.length, q);
        EcCurveParams.loadFieldElement(ec.baseX, t1, g0x);
        EcCurveParams.loadFieldElement(ec.baseY, t1, g0y);
        EcCurveParams.loadFieldElement(ec.coefA, t1, a);
        EcCurveParams.loadFieldElement(ec.coefB, t1, b);

        // Pick a random non-zero private key
        while (true) {
            // A random value q.wordCount words long is reduced modulo the order, and the draw
            // repeats while the result is zero, so the scalar always lies in 1 to order-1.
            BigInt2.fillRandom(k, q.wordCount);
            BigInt2.remainder(k, q, k2);
            if (!BigInt2.isZero(k2)) {
                break;
            }
        }
        // btx is the byte length of the order and sizes the private scalar, for example 32 on
        // P-256 and 66 on P-521.
        int btx = (EcCurveParams.bitLength(ec.order) + 7) >>> 3;

        int bllx;
        if (ec.fieldType == 24577) {
            bllx = (EcCurveParams.bitLength(ec.prime) + 7) >>> 3;
            EcPointMath.multiplyPrime(g0x, g0y, t1, a, k2, ec.coefficientMode, sx, sy);

        } else if (ec.fieldType == 24578) {
            // A binary field's reduction polynomial has one more bit than its elements. Using
            // (bitLength+6)>>>3 therefore gives the element byte length, for example a 9-bit
            // modulus gives 1 byte.
            bllx = (((EcCurveParams.bitLength(ec.prime) + 7) - 1) >>> 3);
            EcPointMath.multiplyBinary(g0x, g0y, a, b, t1, k2, ec.coefficientMode, sx, sy);
        } else {
            throw new CryptoException2("Unsupported field");
        }
        gk.salt = EcPointMath.toBytes(k2, btx);
        gk.iv = EcPointMath.toBytes(sx, bllx);
        gk.tag = EcPointMath.toBytes(sy, bllx);
    }

    /**
     * Computes r as the x coordinate of nonce times G, modulo the order, and s as the inverse
     * nonce times (hash + private key times r), modulo the order. In this method d holds the
     * order, k the private scalar and _q the per-signature nonce.
     */
    private byte[] signHashEcdsa(byte[] rgbHash) throws CryptoException2 {
        ensureCurveParams();
        byte[] d = curveParams.order;
        byte[] p = curveParams.prime;
        byte[] k = privateKey;
        byte[] a = curveParams.coefA;
        byte[] b = curveParams.coefB;
        byte[] g0x = curveParams.baseX;
        byte[] g0y = curveParams.baseY;
        int flags = curveParams.coefficientMode;
        int params = curveParams.fieldType;

        if (d == null || d.length == 0 || p == null || p.length == 0 || k == null || k.length == 0
                || a == null || a.length == 0 || b == null || b.length == 0 || g0x == null || g0x.length == 0 || g0y == null || g0y.length == 0) {
            throw new CryptoException2("Bad key material.");
        }
        checkCurveParams();

        BigInt2 _ee = new BigInt2();
        BigInt2 _g0x = new BigInt2();
        BigInt2 _g0y = new BigInt2();
        BigInt2 _a = new BigInt2();
        BigInt2 _b = new BigInt2();
        BigInt2 _d = new BigInt2();
        BigInt2 _p = new BigInt2();
        BigInt2 _k = new BigInt2();
        BigInt2 _r = new BigInt2();
        BigInt2 _s = new BigInt2();
        BigInt2 _kr = new BigInt2();
        BigInt2 _krd = new BigInt2();
        BigInt2 _q = new BigInt2();
        BigInt2 _qinv = new BigInt2();
        BigInt2 t1 = new BigInt2();
        BigInt2.fromByteRange(p, 0, p.length, _p);
        BigInt2.fromByteRange(d, 0, d.length, _d);
        EcCurveParams.loadFieldElement(g0x, _p, _g0x);
        EcCurveParams.loadFieldElement(g0y, _p, _g0y);
        EcCurveParams.loadFieldElement(a, _p, _a);
        EcCurveParams.loadFieldElement(b, _p, _b);
        // This is the byte length of the order, and both r and s are serialised to it. For
        // example, P-256 gives 32 each, so the raw signature is 64 bytes.
        int keyLen = (BigInt2.bitLength(_d) + 0x07) >> 0x03;

        // Load the hash and the private key.
        BigInt2.fromByteRange(rgbHash, 0, rgbHash.length, _ee);
        BigInt2.fromByteRange(k, 0, k.length, _k);
        // Only with bigEndian false and prehashed set is an oversized hash reduced modulo the
        // order. Otherwise the leftmost bits are kept: SHA-512 with a 256-bit order shifts right
        // by 512-256=256 bits, while SHA-1 on that curve gives a negative excess and is left
        // alone.
        if (!bigEndian && prehashed) {
            // Reduce the hash modulo the order.
            if (BigInt2.isGreater(_ee, _d)) {
                BigInt2.remainder(_ee, _d, t1);
                BigInt2.copy(_ee, t1);
            }
        } else {
            // Shift right the excess bits.
            int excess = (rgbHash.length << 0x03) - BigInt2.bitLength(_d);
            if (excess > 0) {
                BigInt2.shiftRight(_ee, excess);
            }


        }
        // The nonce has (keyLen+3)>>2 words, which is 8 for keyLen 32 and 17 for keyLen 66. It is
        // reduced modulo the order, and a zero remainder is bumped by adding one. The loop repeats
        // only when r comes out zero.
        do {
            // Pick a random nonce
            BigInt2.fillRandom(_q, ((keyLen + 3) >> 0x02));

            BigInt2.remainder(_q, _d, t1);
            if (BigInt2.isZero(t1)) {
                BigInt2.addWord(t1, 0x01, _q);
            } else {
                BigInt2.copy(_q, t1);
            }
            if (params == 24577) {
                EcPointMath.multiplyPrime(_g0x, _g0y, _p, _a, _q, flags, _kr, _krd);
            } else if (params == 24578) {
                EcPointMath.multiplyBinary(_g0x, _g0y, _a, _b, _p, _q, flags, _kr, _krd);
            } else {
                throw new CryptoException2("Unsupported field");
            }
            BigInt2.remainder(_kr, _d, _r);
        } while (BigInt2.isZero(_r));
        // The temporaries are reused: _krd becomes private key times r, _kr becomes that plus the
        // hash, and the product with the nonce inverse is reduced only once at the end to give s.
        BigInt2.modInverse(_q, _d, t1, _qinv);
        BigInt2.multiply(_k, _r, _krd);

        BigInt2.add(_krd, _ee, _kr);
        BigInt2.multiply(_kr, _qinv, _krd);
        BigInt2.remainder(_krd, _d, _s);

        byte[] r = EcPointMath.toBytes(_r, keyLen);
        byte[] s = EcPointMath.toBytes(_s, keyLen);

        byte[] sig;

        // Raw output is r followed by s, each keyLen bytes. The other branch delegates framing to
        // CryptoUtils3.encodeSignature.
        if (bigEndian) {
            // IEEE Format
            sig = new byte[r.length + s.length];
            System.arraycopy(r, 0, sig, 0, r.length);
            System.arraycopy(s, 0, sig, r.length, s.length);
        } else {
            sig = CryptoUtils3.encodeSignature(r, s);
        }

        return sig;
    }

    /**
     * Accepts either DER, via ArrayUtils.parseDerSignature, or raw bytes. Raw input is split at
     * the curve field length, so a 64-byte P-256 signature gives 32 bytes of r and 32 of s. When
     * nothing is left for s, the method returns false.
     */
    private boolean verifyHashEcdsa(byte[] rgbHash, byte[] rb) throws CryptoException2 {
        ensureCurveParams();
        checkCurveParams();

        SignatureValues derSig = new SignatureValues();
        boolean isDer = ArrayUtils.parseDerSignature(rb, derSig);
        if (!isDer) {
            int keyLength = curveFieldLength(curveType);
            int sLength;
            derSig.r = new byte[keyLength];
            System.arraycopy(rb, 0, derSig.r, 0, derSig.r.length);
            sLength = rb.length - keyLength;
            if (sLength <= 0)
                return false;
            derSig.s = new byte[sLength];
            System.arraycopy(rb, keyLength, derSig.s, 0, derSig.s.length);
        }

        byte[] d = curveParams.order;
        byte[] p = curveParams.prime;
        byte[] a = curveParams.coefA;
        byte[] b = curveParams.coefB;
        byte[] g0x = curveParams.baseX;
        byte[] g0y = curveParams.baseY;
        byte[] q1x = publicKeyX;
        byte[] q1y = publicKeyY;
        int flags = curveParams.coefficientMode;
        int params = curveParams.fieldType;

        if (d == null || d.length == 0 || p == null || p.length == 0 || a == null || a.length == 0 || b == null || b.length == 0
                || g0x == null || g0x.length == 0 || g0y == null || g0y.length == 0 || q1x == null || q1x.length == 0 || q1y == null || q1y.length == 0) {
            throw new CryptoException2("Bad key material.");
        }


        BigInt2 _ee = new BigInt2();
        BigInt2 _g0x = new BigInt2();
        BigInt2 _g0y = new BigInt2();
        BigInt2 _a = new BigInt2();
        BigInt2 _b = new BigInt2();
        BigInt2 _d = new BigInt2();
        BigInt2 _p = new BigInt2();
        BigInt2 _growx = new BigInt2();
        BigInt2 _growy = new BigInt2();
        BigInt2 _r = new BigInt2();
        BigInt2 _s = new BigInt2();
        BigInt2 _sinv = new BigInt2();
        BigInt2 _rxcurve = new BigInt2();
        BigInt2 _rycurve = new BigInt2();
        BigInt2 _kgrxcurve = new BigInt2();
        BigInt2 _kgrycurve = new BigInt2();
        BigInt2 _krxcurve = new BigInt2();
        BigInt2 _kxcurve2 = new BigInt2();
        BigInt2 _p1 = new BigInt2();

        BigInt2.fromByteRange(p, 0, p.length, _p);
        BigInt2.fromByteRange(d, 0, d.length, _d);
        EcCurveParams.loadFieldElement(g0x, _p, _g0x);
        EcCurveParams.loadFieldElement(g0y, _p, _g0y);
        EcCurveParams.loadFieldElement(a, _p, _a);
        EcCurveParams.loadFieldElement(b, _p, _b);
        // Public coordinates longer than the field byte length, for example over 32 bytes on
        // P-256, are rejected as false without any arithmetic.
        int keyLen = (BigInt2.bitLength(_p) + 0x07) >> 0x03;

        if (q1x.length > keyLen || q1y.length > keyLen) {
            return false;
        }
        EcCurveParams.loadFieldElement(q1x, _p, _growx);
        EcCurveParams.loadFieldElement(q1y, _p, _growy);
        BigInt2.fromByteRange(rgbHash, 0, rgbHash.length, _ee);

        BigInt2.fromByteRange(derSig.r, 0, derSig.r.length, _r);
        BigInt2.fromByteRange(derSig.s, 0, derSig.s.length, _s);

        // The hash is reduced modulo the order only for raw signatures with prehashed set. DER
        // signatures and the default case truncate to the order's bit length, as in signHashEcdsa.
        if (!isDer && prehashed) {
            if (BigInt2.isGreater(_ee, _d)) {
                BigInt2.remainder(_ee, _d, _p1);
                BigInt2.copy(_ee, _p1);
            }
        } else {
            // Shift right the excess bits.
            int excess = (rgbHash.length << 0x03) - BigInt2.bitLength(_d);
            if (excess > 0) {
                BigInt2.shiftRight(_ee, excess);
            }
        }
        // Zero values of r or s, and values greater than the order, fail here before the modular
        // inverse is taken.
        if (BigInt2.isGreater(_r, _d) || BigInt2.isGreater(_s, _d) || BigInt2.isZero(_r) || BigInt2.isZero(_s)) {
            return false;
        }
        // Computes u1 = hash times the inverse of s and u2 = r times the inverse of s, both modulo
        // the order. R = u1 times G plus u2 times Q is written into the _g0x and _g0y copies,
        // which are no longer needed.
        BigInt2.modInverse(_s, _d, _p1, _sinv);
        BigInt2.multiply(_sinv, _ee, _p1);

        BigInt2.remainder(_p1, _d, _krxcurve);
        BigInt2.multiply(_sinv, _r, _p1);
        BigInt2.remainder(_p1, _d, _kxcurve2);

        if (params == 24577) {
            EcPointMath.multiplyPrime(_g0x, _g0y, _p, _a, _krxcurve, flags, _rxcurve, _rycurve);
            EcPointMath.multiplyPrime(_growx, _growy, _p, _a, _kxcurve2, flags, _kgrxcurve, _kgrycurve);
            EcPointMath.addPrime(_rxcurve, _rycurve, _kgrxcurve, _kgrycurve, _p, _a, flags, _g0x, _g0y);
        } else if (params == 24578) {
            EcPointMath.multiplyBinary(_g0x, _g0y, _a, _b, _p, _krxcurve, flags, _rxcurve, _rycurve);
            EcPointMath.multiplyBinary(_growx, _growy, _a, _b, _p, _kxcurve2, flags, _kgrxcurve, _kgrycurve);
            EcPointMath.addBinary(_rxcurve, _rycurve, _kgrxcurve, _kgrycurve, _a, _p, flags, _g0x, _g0y);
        } else {
            throw new CryptoException2("Unsupported field");
        }
        // An x coordinate with no words, meaning zero, fails. Otherwise the signature holds when x
        // modulo the order equals r.
        if (_g0x.wordCount == 0)
            return false;
        BigInt2.remainder(_g0x, _d, _p1);
        return BigInt2.equalTo(_p1, _r);

    }

    /**
     * The TLS argument checks run first, then the curve, key and agreement checks. The peer point
     * is then checked for range and curve membership before any multiplication. The shared secret
     * is the x coordinate of our private key times the peer point.
     */
    private byte[] deriveKeyEcdh(CryptoParams otherCryptoParams, int hashAlgorithm, byte[] AlgorithmID, byte[] PartyUInfo, byte[] PartyVInfo) throws CryptoException2 {
        if (hashAlgorithm == 12) {
            if (AlgorithmID == null || PartyUInfo == null || PartyUInfo.length == 0 || AlgorithmID.length == 0) {
                throw new CryptoException2("TLSSeed and TLSLabel must be set.");
            }
            if (PartyUInfo.length != 64) {
                throw new CryptoException2("TLSSeed must be 64 bytes long.");
            }
            if (AlgorithmID == null || AlgorithmID.length <= 0) {
                throw new CryptoException2("TLSLabel must be specified.");
            }
        }

        ensureCurveParams();
        checkCurveParams();
        checkAgreementKeys(otherCryptoParams);
        if (!validatePoint(curveParams, null, otherCryptoParams.iv, otherCryptoParams.tag)) {
            throw new CryptoException2("ECDH public key is invalid.");
        }
        // -- Create shared key
        byte[] t1 = computeSharedSecret(privateKey, otherCryptoParams, false);
        byte[] S = t1;
        byte[] derivedKey;
        if (hashAlgorithm == 12) {
            derivedKey = tlsPrf(S, AlgorithmID, PartyUInfo, 48);
        } else {
            // Ids outside 1 to 11 fall back to SHA-1 in createHashAlgorithm. The input order is
            // AlgorithmID, then the secret, then PartyUInfo, and both byte arrays must be non-null
            // here.
            Digest hMac = createHashAlgorithm(hashAlgorithm);
            if (hashAlgorithm >= 7 && hashAlgorithm <= 11) {
                ((ByteArrayHolder) hMac).setBytes(PartyVInfo);
            }

            hMac.transformBlock(AlgorithmID, 0, AlgorithmID.length, AlgorithmID, 0);
            hMac.transformBlock(S, 0, S.length, S, 0);
            hMac.transformFinalBlock(PartyUInfo, 0, PartyUInfo.length);
            derivedKey = CryptoUtils3.getDigestValue(hMac);

        }
        return derivedKey; // Bytes of Derived key.

    }

    /**
     * Builds the fixed info as AlgorithmID, PartyUInfo, PartyVInfo, then TLSSeed and TLSLabel if
     * present. For example, lengths 1, 2 and 3 with no TLS parts give 6 bytes. deriveKdf then
     * turns it into a 32-byte SHA-256 output.
     */
    private byte[] deriveKeyConcatEcdh(CryptoParams otherCryptoParams, byte[] AlgorithmID, byte[] PartyUInfo, byte[] PartyVInfo, byte[] TLSSeed, byte[] TLSLabel) throws CryptoException2 {
        ensureCurveParams();
        checkCurveParams();
        checkAgreementKeys(otherCryptoParams);
        if (!validatePoint(curveParams, null, otherCryptoParams.iv, otherCryptoParams.tag)) {
            throw new CryptoException2("ECDH public key is invalid.");
        }

        if (AlgorithmID == null || AlgorithmID.length <= 0) {
            throw new CryptoException2("AlgorithmID must be specified.");
        }
        if (PartyUInfo == null || PartyUInfo.length <= 0) {
            throw new CryptoException2("PartyUInfo must be specified.");
        }
        if (PartyVInfo == null || PartyVInfo.length <= 0) {
            throw new CryptoException2("PartyVInfo  must be specified.");
        }

        // -- Create shared key
        byte[] t1 = computeSharedSecret(privateKey, otherCryptoParams, false);
        byte[] Z = t1;

        int ipinfoLength = AlgorithmID.length + PartyUInfo.length + PartyVInfo.length;

        if (TLSSeed != null) {
            ipinfoLength += TLSSeed.length;
        }
        if (TLSLabel != null) {
            ipinfoLength += TLSLabel.length;
        }

        int l1;
        byte[] fixedInfo = new byte[ipinfoLength];

        l1 = 0;
        System.arraycopy(AlgorithmID, 0, fixedInfo, l1, AlgorithmID.length);
        l1 += AlgorithmID.length;
        System.arraycopy(PartyUInfo, 0, fixedInfo, l1, PartyUInfo.length);
        l1 += PartyUInfo.length;
        System.arraycopy(PartyVInfo, 0, fixedInfo, l1, PartyVInfo.length);
        l1 += PartyVInfo.length;

        if (TLSSeed != null) {
            System.arraycopy(TLSSeed, 0, fixedInfo, l1, TLSSeed.length);
            l1 += TLSSeed.length;
        }
        if (TLSLabel != null) {
            System.arraycopy(TLSLabel, 0, fixedInfo, l1, TLSLabel.length);
        }

        byte[] derivedKey;
        Digest hAlg = CryptoUtils3.getDigest("SHA256");
        derivedKey = deriveKdf(Z, hAlg, 32, fixedInfo);
        return derivedKey;

    }

    /**
     * Each block is the hash of a 4-byte counter, the secret and the seed, with counters from 1 to
     * totalBytes/hashSize and at least one block. With SHA-256 and 32 bytes, that is a single
     * block with counter 1. The counter comes before the secret here, the reverse of concatKdf.
     */
    private static byte[] deriveKdf(byte[] secret, Digest hmac, int totalBytes, byte[] seed) throws CryptoException2 {

        int hashSize = CryptoUtils3.getDigestSize(hmac) / 8;
        int maxLength = totalBytes / hashSize;

        if (maxLength < 1)
            maxLength = 1;

        byte[] resultBytes = new byte[totalBytes];

        if (seed == null)
            seed = EMPTY_BYTES;
        for (int i = 1; i <= maxLength; i++) {

            byte[] i2d = ByteUtils.intToBytes(i, 4);
            hmac.reset();
            hmac.transformBlock(i2d, 0, i2d.length, i2d, 0);
            hmac.transformBlock(secret, 0, secret.length, secret, 0);
            hmac.transformFinalBlock(seed, 0, seed.length);
            byte[] x = CryptoUtils3.getDigestValue(hmac);

            System.arraycopy(x, 0, resultBytes, (i - 1) * hashSize, hashSize);
        }
        return resultBytes;
    }

    /**
     * A non-empty label is placed before the seed. A null or empty label leaves the seed alone,
     * and TlsPrf.compute produces totalBytes from the result.
     */
    private static byte[] tlsPrf(byte[] secret, byte[] label, byte[] seed, int totalBytes) throws CryptoException2 {

        byte[] finseed = seed;
        // Label
        if (label != null && label.length > 0) {
            finseed = new byte[seed.length + label.length];
            System.arraycopy(label, 0, finseed, 0, label.length);
            System.arraycopy(seed, 0, finseed, label.length, seed.length);
        }
        // PHash
        return TlsPrf.compute(secret, finseed, totalBytes);

    }

    /**
     * Multiplies the other key's point by scalar d and returns the x coordinate. When otherKey has
     * no parameters, they are created from its iterations and stored back into otherKey, so the
     * caller's object changes. Its coordinates are read with fromByteRange, without reduction by
     * the prime.
     */
    public static byte[] computeSharedSecret(byte[] d, CryptoParams otherKey, boolean checkpubkey) throws CryptoException2 {

        if (otherKey.parameters == null) {
            otherKey.parameters = new EcCurveParams();
            otherKey.parameters.setCurve(otherKey.iterations);
        }
        final EcCurveParams ec = otherKey.parameters;
        final byte[] gx = otherKey.iv;
        final byte[] gy = otherKey.tag;
        final byte[] k1 = d;
        final byte[] q = ec.order;
        final byte[] p = ec.prime;
        final byte[] a = ec.coefA;
        final byte[] b = ec.coefB;
        final int flags = ec.coefficientMode;
        final int fType = ec.fieldType;

        BigInt2 g0x = new BigInt2();
        BigInt2 g0y = new BigInt2();
        BigInt2 a0 = new BigInt2();
        BigInt2 b0 = new BigInt2();
        BigInt2 q1 = new BigInt2();
        BigInt2 p0 = new BigInt2();
        BigInt2 klr = new BigInt2();
        BigInt2 sx = new BigInt2();
        BigInt2 sy = new BigInt2();

        BigInt2.fromByteRange(gx, 0, gx.length, g0x);
        BigInt2.fromByteRange(gy, 0, gy.length, g0y);
        BigInt2.fromByteRange(q, 0, q.length, q1);
        BigInt2.fromByteRange(k1, 0, k1.length, klr);
        BigInt2.fromByteRange(p, 0, p.length, p0);
        BigInt2.fromByteRange(a, 0, a.length, a0);
        BigInt2.fromByteRange(b, 0, b.length, b0);

        // With a cofactor above 1 the scalar is scaled by repeated addition. For example, a
        // cofactor of 4 turns d into d+d+d+d.
        if (checkpubkey && ec.cofactor > 1) {
            // Scale the private key by repeated addition
            BigInt2 k = new BigInt2();
            BigInt2.copy(k, klr);
            for (int i = 1; i < ec.cofactor; i++) {
                BigInt2.add(klr, k, klr);
            }
        }
        if (fType == 24577) {
            EcPointMath.multiplyPrime(g0x, g0y, p0, a0, klr, flags, sx, sy);
        } else if (fType == 24578) {
            EcPointMath.multiplyBinary(g0x, g0y, a0, b0, p0, klr, flags, sx, sy);
        } else {
            throw new CryptoException2("Unsupported field");
        }
        // x is first written as wordCount times 4 bytes, then cut from the left to the field byte
        // length. On P-521 that is 17 words, or 68 bytes, trimmed to 66. Values already that short
        // or shorter are returned without padding.
        byte[] x = EcPointMath.toBytes(sx, sx.wordCount * 4);
        int ptLen = (ec.getFieldBits() + 7) >>> 3;
        if (x.length > ptLen) {
            byte[] t = new byte[ptLen];
            System.arraycopy(x, x.length - ptLen, t, 0, ptLen);
            x = t;
        }
        return x;
    }

    /**
     * Ids 7 to 11 return MACs that callers key themselves. Every id not listed, negatives
     * included, falls through to SHA-1.
     */
    private static Digest createHashAlgorithm(int algID) throws CryptoException2 {

        switch (algID) {
            case 0:
            default:
                return CryptoUtils3.getDigest("SHA1");
            case 1:
                return CryptoUtils3.getDigest("SHA256");
            case 2:
                return CryptoUtils3.getDigest("SHA384");
            case 3:
                return CryptoUtils3.getDigest("SHA512");
            case 4:
                return CryptoUtils3.getDigest("MD2");
            case 5:
                return CryptoUtils3.getDigest("MD4");
            case 6:
                return CryptoUtils3.getDigest("MD5");
            case 7:
                return CryptoUtils3.getMac("HMACSHA1");
            case 8:
                return CryptoUtils3.getMac("HMACSHA256");
            case 9:
                return CryptoUtils3.getMac("HMACSHA384");
            case 10:
                return CryptoUtils3.getMac("HMACSHA512");
            case 11:
                return CryptoUtils3.getMac("HMACMD5");
        }
    }

    public static boolean isEdDsaKey(CryptoParams cp) {
        return (cp.iterations == 4 || cp.iterations == 3);
    }

    // == Streaming ECC =
    private byte[] pendingOutput;
    BlockTransform2 blockCipher;
    private BaseDigest2 macFunction;
    /**
     * Between calls this holds the plaintext tail shorter than a block when encrypting. When
     * decrypting it holds the held-back ciphertext and MAC bytes.
     */
    private byte[] pendingInput;
    /**
     * This is the expected length of the encoded ephemeral point, set by initDecryption.
     */
    private int publicKeyLength;
    /**
     * For Edwards curves, publicKeyBytesY is the private key and publicKeyBytesX the public key.
     * contextBytes defaults to the shared empty array.
     */
    private byte[] publicKeyBytesY = null;
    private byte[] publicKeyBytesX = null;
    private boolean prehashMode = false;
    private byte[] contextBytes = EcEngine.EMPTY_BYTES;


    /**
     * Needs only the recipient's public key. A fresh ephemeral pair is made on the same curve, and
     * its encoding must be the 0x04, X, Y form that decryptUpdate checks for. The encoded bytes
     * also go to initCipher so that useMac mixes identical bytes on both sides.
     */
    public void initEncryption() throws CryptoException2 {
        if (publicKeyX == null || publicKeyY == null) {
            throw new CryptoException2("ECC key not set.");
        }

        // Generate an ephemeral key pair
        CryptoParams ephemeralKey = new CryptoParams();
        ephemeralKey.iterations = curveType;
        generateKeyPair(ephemeralKey);
        EcCurveParams curveParams = ephemeralKey.parameters;
        pendingOutput = EcCurveParams.encodePoint(ephemeralKey.iv, ephemeralKey.tag, curveParams, false, false);
        CryptoParams otherKey = new CryptoParams();
        otherKey.iv = publicKeyX;
        otherKey.tag = publicKeyY;
        otherKey.iterations = curveType;
        initCipher(ephemeralKey.salt, otherKey, pendingOutput, true);
        pendingInput = null;
    }

    /**
     * The output length is point plus MAC plus data rounded up to the next whole block, with a
     * full extra block when the data is already aligned. With 16-byte blocks, 100 bytes of data
     * take 112 and 32 take 48. Input goes through encryptUpdate in chunks of at most 65536 bytes.
     */
    public byte[] encrypt(byte[] data) throws CryptoException2 {
        int dataOffset = 0;
        int dataWriteOffset = 0;
        int dataLength = data.length;
        initEncryption();
        byte[] dataOut = new byte[pendingOutput.length + CryptoUtils3.getDigestSize(macFunction) / 8 + dataLength + CryptoUtils3.getBlockSize(blockCipher) - (dataLength % CryptoUtils3.getBlockSize(blockCipher))];
        while (dataLength > 0) {
            int chunkLength = Math.min(65536, dataLength);
            byte[] cryptiBlock = encryptUpdate(data, dataOffset, chunkLength);
            System.arraycopy(cryptiBlock, 0, dataOut, dataWriteOffset, cryptiBlock.length);
            dataWriteOffset += cryptiBlock.length;
            dataOffset += chunkLength;
            dataLength -= chunkLength;
        }
        byte[] cryptoData = encryptFinal();
        System.arraycopy(cryptoData, 0, dataOut, dataWriteOffset, cryptoData.length);
        return dataOut;
    }

    /**
     * A one-shot decryption: the whole input goes through one update call, and any final output is
     * appended.
     */
    public byte[] decrypt(byte[] data) throws CryptoException2 {
        initDecryption();
        byte[] b1 = decryptUpdate(data, 0, data.length);
        byte[] b2 = decryptFinal();
        if (b2 == null || b2.length == 0)
            return b1;
        byte[] b0 = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, b0, 0, b1.length);
        System.arraycopy(b2, 0, b0, b1.length, b2.length);
        return b0;
    }

    /**
     * The cipher is initialised lazily. The first call after initialisation emits the pending
     * point before any ciphertext. Whole blocks are encrypted and then MACed, and the remainder is
     * kept; with 16-byte blocks, 40 bytes yield 32 and keep 8, and a following 10 bytes yield 16
     * and keep 2.
     */
    public byte[] encryptUpdate(byte[] data, int offset, int length) throws CryptoException2 {
        if (length == 0) {
            return EMPTY_BYTES;
        }



        boolean hasPending = false;
        if (blockCipher == null && macFunction == null) {
            initEncryption();
        }
        if (pendingOutput != null)
            hasPending = true;
        int blockSize = CryptoUtils3.getBlockSize(blockCipher);
        int pendingSize = (pendingInput == null) ? 0 : pendingInput.length;
        byte[] outputBuffer = hasPending ? (new byte[pendingOutput.length + (length / blockSize) * blockSize])
                : (new byte[((length + pendingSize) / blockSize) * blockSize]);


        int writeOffset = 0;
        if (hasPending) {
            System.arraycopy(pendingOutput, 0, outputBuffer, writeOffset, pendingOutput.length);
            writeOffset += pendingOutput.length;
            pendingOutput = null;
        }
        // Handle encryption
        if (pendingSize > 0) {
            byte[] encBuffer = new byte[pendingSize + length];
            System.arraycopy(pendingInput, 0, encBuffer, 0, pendingSize);
            System.arraycopy(data, offset, encBuffer, pendingSize, length);
            data = encBuffer;
            offset = 0;
            length = data.length;
            pendingInput = null;
        }
        // transformBlock may return fewer bytes than asked, so the loop recomputes the whole-block
        // count from what is left.
        int fragmentCount = length / blockSize;
        int fragmentLength = 0;
        while (fragmentCount > 0) {
            try {
                fragmentLength = blockCipher.transformBlock(data, offset, fragmentCount * blockSize,
                        outputBuffer, writeOffset);
            } catch (Exception e) {
                throw new CryptoException2(e.getMessage());
            }
            macFunction.transformBlock(outputBuffer, writeOffset, fragmentLength, outputBuffer, writeOffset);
            writeOffset += fragmentLength;
            offset += fragmentLength;
            length -= fragmentLength;
            fragmentCount = length / blockSize;
        }
        if (length > 0) {
            pendingInput = new byte[length];
            System.arraycopy(data, offset, pendingInput, 0, pendingInput.length);
        }
        return outputBuffer;
    }

    /**
     * Pads and encrypts the held-back tail, MACs it, and appends the finished MAC. The buffer is
     * one block plus the MAC length, so the tail must fit one padded block. Clearing the cipher
     * and MAC makes a later encryptUpdate start over with a new ephemeral key.
     */
    public byte[] encryptFinal() throws CryptoException2 {
        int blockSize = CryptoUtils3.getBlockSize(blockCipher);
        int pendingSize = (pendingInput == null) ? 0 : pendingInput.length;
        int dataOffset = 0;
        int dataLength = blockSize + CryptoUtils3.getDigestSize(macFunction) / 8;
        byte[] mac, encData;
        byte[] outputBuffer = new byte[dataLength];
        if (pendingInput == null)
            pendingInput = EMPTY_BYTES;
        try {
            encData = blockCipher.transformFinalBlock(pendingInput, 0, pendingSize);
        } catch (Exception e) {
            throw new CryptoException2(e.getMessage());
        }
        System.arraycopy(encData, 0, outputBuffer, dataOffset, encData.length);
        dataOffset += encData.length;
        macFunction.transformBlock(encData, 0, encData.length, encData, 0);
        mac = finishMac(macFunction, macData, useMac);
        System.arraycopy(mac, 0, outputBuffer, dataOffset, mac.length);
        blockCipher = null;
        macFunction = null;
        pendingInput = null;
        return outputBuffer;
    }

    /**
     * Needs our private key. The expected point length is one tag byte plus two coordinates, so
     * P-256 gives 2*32+1=65 and P-521 gives 2*66+1=133. Binary fields use (bits+6)>>3 per
     * coordinate. The cipher is created only after the point has been read.
     */
    public void initDecryption() throws CryptoException2 {
        if (publicKeyX == null || publicKeyY == null || privateKey == null) {
            throw new CryptoException2("ECC key not set.");
        }
        pendingOutput = null;
        ensureCurveParams();
        if (curveParams.fieldType == 24577)
            publicKeyLength = (((EcCurveParams.bitLength(curveParams.prime) + 7) >> 3) << 1) + 1;
        else
            publicKeyLength = (((EcCurveParams.bitLength(curveParams.prime) + 7 - 1) >> 3) << 1) + 1;
    }

    /**
     * Bytes first fill pendingOutput until the full point is present, possibly across calls. The
     * point must then start with 0x04 and lie on the curve, and it keys the cipher through
     * initCipher with our private key. After that, the MAC plus one more block is always held back
     * for decryptFinal.
     */
    public byte[] decryptUpdate(byte[] data, int offset, int length) throws CryptoException2 {
        if (length == 0) {
            return EMPTY_BYTES;
        }
        if (pendingOutput != null && pendingOutput.length >= publicKeyLength) {
            int pendingSize = (pendingInput == null) ? 0 : pendingInput.length;
            if (pendingSize > 0) {
                byte[] decBuffer = new byte[pendingSize + length];
                System.arraycopy(pendingInput, 0, decBuffer, 0, pendingSize);
                System.arraycopy(data, offset, decBuffer, pendingSize, length);
                data = decBuffer;
                offset = 0;
                length = decBuffer.length;
            }
        } else {
            // Extract public key
            int pendingOutputLength = (pendingOutput == null) ? 0 : pendingOutput.length;
            int pubkeyBytesLen = Math.min(length, publicKeyLength - pendingOutputLength);
            byte[] tempBuffer = new byte[pendingOutputLength + pubkeyBytesLen];
            if (pendingOutputLength > 0) {
                System.arraycopy(pendingOutput, 0, tempBuffer, 0, pendingOutputLength);
            }
            System.arraycopy(data, offset, tempBuffer, pendingOutputLength, pubkeyBytesLen);
            offset += pubkeyBytesLen;
            pendingOutput = tempBuffer;
            // Extract pubkey and point
            if (publicKeyLength == pendingOutput.length) {
                if (pendingOutput[0] != 0x04)
                    throw new CryptoException2("Public key not found");
                else {
                    int cryptKeyLen = ((publicKeyLength - 1) >> 1);
                    byte[] pubKeyX = new byte[cryptKeyLen];
                    byte[] pubKeyY = new byte[cryptKeyLen];

                    System.arraycopy(pendingOutput, 1, pubKeyX, 0, cryptKeyLen);
                    System.arraycopy(pendingOutput, 1 + cryptKeyLen, pubKeyY, 0, cryptKeyLen);
                    if (!validatePoint(curveParams, null, pubKeyX, pubKeyY))
                        throw new CryptoException2("Public key is invalid");
                    CryptoParams generatedCryptoParams = new CryptoParams();
                    generatedCryptoParams.iv = pubKeyX;
                    generatedCryptoParams.tag = pubKeyY;
                    generatedCryptoParams.iterations = curveType;
                    initCipher(privateKey, generatedCryptoParams, pendingOutput, false);
                }

            }
            length = length - pubkeyBytesLen;

            if (length <= 0)
                return EMPTY_BYTES;
            pendingInput = new byte[length];
            System.arraycopy(data, offset, pendingInput, 0, length);
            data = pendingInput;
            offset = 0;
        }
        int macBytesLen = CryptoUtils3.getDigestSize(macFunction) / 8;
        byte[] encData = EMPTY_BYTES;
        // For example, with a 20-byte MAC and 8-byte blocks, 100 bytes give a data length of 80,
        // or 10 blocks. Nine blocks, 72 bytes, are MACed and decrypted, and 28 bytes are kept. The
        // MAC covers the ciphertext before decryption.
        if (length > macBytesLen) {
            int dataLength = length - macBytesLen;
            int blockSize = CryptoUtils3.getBlockSize(blockCipher);
            int dataBlockLength = dataLength / blockSize - 1;
            if (dataBlockLength > 0) {


                encData = new byte[dataBlockLength * blockSize];
                int dataOffset = 0;
                macFunction.transformBlock(data, offset, encData.length, data, offset);
                while (dataBlockLength > 0) {
                    int decLen;
                    try {
                        decLen = blockCipher.transformBlock(data, offset, encData.length, encData, dataOffset);
                    } catch (Exception e) {
                        throw new CryptoException2(e.getMessage());
                    }
                    dataOffset += decLen;
                    offset += decLen;
                    length -= decLen;
                    dataLength -= decLen;
                    dataBlockLength = dataLength / blockSize - 1;
                }
            }
        }
        pendingInput = new byte[length];
        System.arraycopy(data, offset, pendingInput, 0, length);
        return encData;
    }

    /**
     * Fails unless the point was fully read and at least one MAC length of bytes is pending. The
     * remaining ciphertext is MACed and compared byte by byte with the trailing MAC. Only a match
     * leads to the final, padded block being decrypted.
     */
    public byte[] decryptFinal() throws CryptoException2 {
        if (macFunction == null) {
            throw new CryptoException2("Invalid cipher.");
        }
        int macBytesLen = CryptoUtils3.getDigestSize(macFunction) / 8;
        if (pendingInput == null || pendingInput.length < macBytesLen) {
            throw new CryptoException2("Invalid cipher.");
        }

        int dataLength = pendingInput.length - macBytesLen;
        byte[] encData = EMPTY_BYTES;
        if (dataLength > 0) {
            macFunction.transformBlock(pendingInput, 0, dataLength, pendingInput, 0);
        }
        byte[] mac = finishMac(macFunction, macData, useMac);
        for (int i = 0; i < mac.length; i++) {
            if (mac[i] != pendingInput[dataLength + i]) {
                throw new CryptoException2("Invalid MAC value");
            }
        }
        if (dataLength > 0) {
            try {
                encData = blockCipher.transformFinalBlock(pendingInput, 0, dataLength);
            } catch (Exception e) {
                throw new CryptoException2(e.getMessage());
            }
        }
        return encData;
    }


    // Create shared key using ECDH and derive the cipher and MAC keys from it
    private void initCipher(byte[] d, CryptoParams otherKey, byte[] otherKeyX, boolean useEncryption) throws CryptoException2
	{
		// Create KDF
		Digest kdfHash;

		// hashAlgorithm values 0 to 3 pick SHA-1, SHA-224, SHA-256 and SHA-384, and every other
		// value falls to SHA-512.
		if (this.hashAlgorithm == 0)
			kdfHash = CryptoUtils3.getDigest("SHA1");
		else if (this.hashAlgorithm == 1)
			kdfHash = CryptoUtils3.getDigest("SHA224");
		else if (this.hashAlgorithm == 2)
			kdfHash = CryptoUtils3.getDigest("SHA256");
		else if (this.hashAlgorithm == 3)
			kdfHash = CryptoUtils3.getDigest("SHA384");
		else
			kdfHash = CryptoUtils3.getDigest("SHA512");

		SymmetricAlgorithm cipher;

		if (this.encryptionAlgorithm == 0) // 3DES
		{
			cipher = CryptoUtils3.getSymmetricCipher("3DES");
			cipher.setMode(1);
			CryptoUtils3.setKeyLength(cipher, 192);
		} else {
			// Reached for any non-zero encryptionAlgorithm. The setter allows only 1, which takes
			// the 128-bit branch.
			cipher = CryptoUtils3.getSymmetricCipher("AES");
			cipher.setMode(1);
			if (encryptionAlgorithm == 1) // 128
				CryptoUtils3.setKeyLength(cipher, 128);
			else if (encryptionAlgorithm == 1) // 192
				CryptoUtils3.setKeyLength(cipher, 192);
			else
				CryptoUtils3.setKeyLength(cipher, 256);
		}

		if (this.hmacAlgorithm == 0) // SHA1
			macFunction = (BaseDigest2) CryptoUtils3.getMac("HMACSHA1");
		else if (this.hmacAlgorithm == 1) // SHA224
			macFunction = (BaseDigest2) CryptoUtils3.getMac("HMACSHA224");
		else if (this.hmacAlgorithm == 2) // SHA256
			macFunction = (BaseDigest2) CryptoUtils3.getMac("HMACSHA256");
		else if (this.hmacAlgorithm == 3) // SHA384
			macFunction = (BaseDigest2) CryptoUtils3.getMac("HMACSHA384");
		else if (this.hmacAlgorithm == 4) // SHA512
			macFunction = (BaseDigest2) CryptoUtils3.getMac("HMACSHA512");
		else
			macFunction = (BaseDigest2) CryptoUtils3.getMac("HMACRIPEMD160");

		macFunction.reset();

		// The KDF produces cipher key length plus HMAC output length bytes. For example, AES-128
		// with HMAC-SHA1 needs 16+20=36 bytes, which is two SHA-1 blocks.
		int macKeyLen = CryptoUtils3.getDigestSize(macFunction) / 8;
		int symKeyLen = cipher.getKeySize() / 8;
		byte[] t1 = computeSharedSecret(d, otherKey, includeLengthPrefix);
		byte[] S = t1;

		// Both sides pass the same encoded ephemeral point, the sender its own encoding and the
		// receiver the bytes it read, so the prefixed secret and the derived keys match.
		if (useMac) {
			byte[] newKey = new byte[otherKeyX.length + S.length];
			System.arraycopy(otherKeyX, 0, newKey, 0, otherKeyX.length);
			System.arraycopy(S, 0, newKey, otherKeyX.length, S.length);
			S = newKey;
		}

		byte[] kek = concatKdf(S, kdfInfo, kdfHash, symKeyLen + macKeyLen, kdfLength);

		byte[] symKey;
		byte[] macKey;

		symKey = new byte[symKeyLen];
		macKey = new byte[macKeyLen];

		// keySplitOrder 0 puts the cipher key first in the KDF output, and any other value puts
		// the HMAC key first.
		if (keySplitOrder == 0) {
			System.arraycopy(kek, 0, symKey, 0, symKeyLen);
			System.arraycopy(kek, symKeyLen, macKey, 0, macKeyLen);
		} else {
			System.arraycopy(kek, 0, macKey, 0, macKeyLen);
			System.arraycopy(kek, macKeyLen, symKey, 0, symKeyLen);
		}

		byte[] iv;
		if (ivData != null && ivData.length > 0)
			iv = ivData;
		else
			iv = new byte[CryptoUtils3.getBlockSize(cipher) / 8];

		CryptoUtils3.setIvLength(cipher, ivLength);

		if (useEncryption) {

			this.blockCipher = cipher.createEncryptor(symKey, iv);
		} else
			this.blockCipher = cipher.createDecryptor(symKey, iv);

		this.macFunction.setKey(macKey);
	}

    /**
     * The two arrays must be the same length. 32-byte keys give a 64-byte Ed25519 signature and
     * 57-byte keys a 114-byte Ed448 signature. Ed25519 without prehash chooses the context variant
     * only for non-empty contextBytes, while Ed448 always receives contextBytes.
     */
    public byte[] signEdDsa(byte[] data) throws CryptoException2 {
		if (useCng)
			throw new CryptoException2("EdDSA is not available in CNG.");
		if (publicKeyBytesY == null || publicKeyBytesX == null || publicKeyBytesY.length != publicKeyBytesX.length)
			throw new CryptoException2("Bad key material.");

		byte[] sig;
		if (publicKeyBytesY.length == 32) {
			sig = new byte[64];
			if (prehashMode)
				EdDsaHelper.sign25519Prehashed(data, 0, data.length, Boolean.valueOf(true), contextBytes, publicKeyBytesX, publicKeyBytesY, sig);
			else
				if (contextBytes == null || contextBytes.length == 0)
					EdDsaHelper.sign25519(data, 0, data.length, publicKeyBytesX, publicKeyBytesY, sig);
				else
					EdDsaHelper.sign25519WithContext(data, 0, data.length, contextBytes, publicKeyBytesX, publicKeyBytesY, sig);
		} else if (publicKeyBytesY.length == 57) {
			sig = new byte[114];
			if (prehashMode)
				EdDsaHelper.sign448Prehashed(data, 0, data.length, Boolean.valueOf(true), contextBytes, publicKeyBytesX, publicKeyBytesY, sig);
			else
				EdDsaHelper.sign448(data, 0, data.length, contextBytes, publicKeyBytesX, publicKeyBytesY, sig);
		} else {
			throw new CryptoException2("Bad key material.");
		}
		return sig;
    }

    /**
     * A key length that does not match curveType, a wrong signature length, or a non-Edwards curve
     * makes the method return false rather than throw. Only the useCng flag throws.
     */
    public boolean verifyEdDsa(byte[] data, byte[] signature) throws CryptoException2 {
        if (useCng)
            throw new CryptoException2("EdDSA is not available in CNG.");
		if (curveType == 3) {
			if (publicKeyBytesX == null || publicKeyBytesX.length != 32) {
				return false;
			}
		}
		else if (curveType == 4) {
			if (publicKeyBytesX == null || publicKeyBytesX.length != 57) {
				return false;
			}
		}
		else {
			return false;
		}

		if (publicKeyBytesX.length == 32) {
			if (signature.length != 64) {
				return false;
			} else {
				if (prehashMode)
					return EdDsaHelper.verify25519Prehashed(data, 0, data.length, Boolean.valueOf(true), contextBytes, publicKeyBytesX, signature);
				else
					if (contextBytes == null || contextBytes.length == 0)
						return EdDsaHelper.verify25519(data, 0, data.length, publicKeyBytesX, signature);
					else
						return EdDsaHelper.verify25519WithContext(data, 0, data.length, contextBytes, publicKeyBytesX, signature);
			}
		} else if (publicKeyBytesX.length == 57) {
			if (signature.length != 114) {
				return false;
			} else {
				if (prehashMode)
					return EdDsaHelper.verify448Prehashed(data, 0, data.length, Boolean.valueOf(true), contextBytes, publicKeyBytesX, signature);
				else
					return EdDsaHelper.verify448(data, 0, data.length, contextBytes, publicKeyBytesX, signature);
			}
		} else {
			return false;
		}
    }



    /////////////////////////////////////////
    // Helper Functions
    /////////////////////////////////////////

    private boolean isEdDsaCurve() {
        return (curveType == 4 || curveType == 3);
    }


    /**
     * pendingData is MACed first. When the flag is set, an 8-byte encoding of its bit length from
     * ByteUtils.longToBytes follows, for example 40 for 5 bytes, or 8 zero bytes when pendingData
     * is null. Callers pass useMac as the flag, not the field of the same name.
     */
    private static byte[] finishMac(BaseDigest2 mac, byte[] pendingData, boolean includeLengthPrefix) throws CryptoException2 {

        if (pendingData != null) {
            mac.transformBlock(pendingData, 0, pendingData.length, pendingData, 0);
        }
        if (includeLengthPrefix) {
            byte[] dataLength;
            if (pendingData != null) {
                long macPaddingContentLength = pendingData.length * 8L;
                dataLength = ByteUtils.longToBytes(macPaddingContentLength, 8);

            } else {
                dataLength = new byte[8];
            }
            mac.transformBlock(dataLength, 0, dataLength.length, dataLength, 0);
        }
        mac.transformFinalBlock(EMPTY_BYTES, 0, 0);
        return CryptoUtils3.getDigestValue(mac);
    }

    // Concat KDF
    private static byte[] concatKdf(byte[] secret, byte[] otherInfo, Digest kdfDigest, int totalBytes, int kdfVersion) throws CryptoException2 {

        int hashSize = CryptoUtils3.getDigestSize(kdfDigest) / 8;
        int k = totalBytes;
        int kLen = (k - 1) / hashSize + 1;
        int counter = 0;
        int bytesLen = 0;
        int kEnd = kLen;
        if (kdfVersion == 0) {
            counter = 0;
            kEnd = kLen - 1;
        } else {
            counter = 1;
        }

        if (otherInfo == null) {
            otherInfo = EMPTY_BYTES;
        }
        byte[] C = new byte[k];
        for (int i = counter; i <= kEnd; i++, bytesLen += hashSize) {
            byte[] i2d = ByteUtils.intToBytes(i, 4);
            kdfDigest.reset();
            kdfDigest.transformBlock(secret, 0, secret.length, secret, 0);
            kdfDigest.transformBlock(i2d, 0, i2d.length, i2d, 0);
            kdfDigest.transformFinalBlock(otherInfo, 0, otherInfo.length);
            byte[] x = CryptoUtils3.getDigestValue(kdfDigest);
            if (i == kEnd) {
                // Last block: copy only the remaining bytes
                System.arraycopy(x, 0, C, bytesLen, k - bytesLen);
            } else {
                System.arraycopy(x, 0, C, bytesLen, hashSize);
            }
        }
        return C;
    }

    /**
     * Needs a private key, or both coordinates, to return anything but false. Coordinates must be
     * below the field modulus and on the curve, and a private key must be below the order. When
     * all three are given, the public point must equal the private key times the base point. ECDH
     * and decryption pass a null private key to check peer points only.
     */
    public static boolean validatePoint(EcCurveParams curve, byte[] privKey, byte[] pubX, byte[] pubY) throws CryptoException2 {
        int xLength = pubX == null ? 0 : pubX.length;
        int yLength = pubY == null ? 0 : pubY.length;
        int privLength = privKey == null ? 0 : privKey.length;
        if (privLength == 0 && (xLength == 0 || yLength == 0)) {
            return false;
        }
        BigInt2 a = new BigInt2();
        BigInt2 b = new BigInt2();
        BigInt2 p = new BigInt2();
        BigInt2 g0x = new BigInt2();
        BigInt2 g0y = new BigInt2();
        BigInt2 qx = new BigInt2();
        BigInt2 qy = new BigInt2();
        BigInt2 order = new BigInt2();
        BigInt2 k = new BigInt2();
        BigInt2 x = new BigInt2();
        BigInt2 y = new BigInt2();
        BigInt2.fromByteRange(curve.prime, 0, curve.prime.length, p);
        BigInt2.fromByteRange(curve.order, 0, curve.order.length, order);
        EcCurveParams.loadFieldElement(curve.coefA, p, a);
        EcCurveParams.loadFieldElement(curve.coefB, p, b);
        EcCurveParams.loadFieldElement(curve.baseX, p, g0x);
        EcCurveParams.loadFieldElement(curve.baseY, p, g0y);
        if (xLength > 0) {
            EcCurveParams.loadFieldElement(pubX, p, x);
        }
        if (yLength > 0) {
            EcCurveParams.loadFieldElement(pubY, p, y);
        }
        if (privLength > 0) {
            BigInt2.fromByteRange(privKey, 0, privKey.length, k);
        }
        boolean valid = false;
        if (xLength > 0 && yLength > 0) {
            // The public point must lie in the field and on the curve
            boolean inRange;
            if (curve.fieldType == 24577) {
                inRange = EcPointMath.comparePrime(x, p, p) == -1 && EcPointMath.comparePrime(y, p, p) == -1;
            } else {
                inRange = EcPointMath.compareBinary(x, p, p) == -1 && EcPointMath.compareBinary(y, p, p) == -1;
            }
            if (!inRange) {
                return false;
            }
            if (curve.fieldType == 24577) {
                valid = EcPointMath.isOnCurvePrime(x, y, a, b, p, curve.coefficientMode);
            } else {
                valid = EcPointMath.isOnCurveBinary(x, y, a, b, p, curve.coefficientMode);
            }
            if (!valid) {
                return false;
            }
        }
        if (privLength > 0) {
            valid = BigInt2.isGreater(order, k);
            if (!valid) {
                return false;
            }
            if (xLength > 0 && yLength > 0) {
                // The public point must equal the private key times the base point
                if (curve.fieldType == 24577) {
                    EcPointMath.multiplyPrime(g0x, g0y, p, a, k, curve.coefficientMode, qx, qy);
                    valid = EcPointMath.comparePrime(x, qx, p) == 0 && EcPointMath.comparePrime(y, qy, p) == 0;
                } else {
                    EcPointMath.multiplyBinary(g0x, g0y, a, b, p, k, curve.coefficientMode, qx, qy);
                    valid = EcPointMath.compareBinary(x, qx, p) == 0 && EcPointMath.compareBinary(y, qy, p) == 0;
                }
            }
        }
        return valid;
    }

    // The names other classes call these members by.

    public static int fieldLength(int curveIndex) { return curveFieldLength(curveIndex); }

    public static String curveOidFor(int curveIndex) { return curveOid(curveIndex); }

    public static int curveIdFor(String oid) { return curveOidIndex(oid); }

    public static byte[] padTo(byte[] data, int len) { return adjustLength(data, len); }

    public static byte[] padToLength(byte[] data, int len) { return adjustLength(data, len); }

    public static boolean isEdwardsCurve(CryptoParams cp) { return isEdDsaKey(cp); }

    /**
     * Sets the useCng flag.
     */
    public void setFlag(boolean enable) { setUseCng(enable); }

    /**
     * Sets kdfLength, which chooses whether the concat-KDF counter starts at 0 or 1.
     */
    public void setKdfType(int kdfType) { setKdfLength(kdfType); }

    public void setIvData(byte[] ivData) { setIv(ivData); }

    public void setPublicKeyParams(CryptoParams cryptoParams) throws CryptoException2 { importKey(cryptoParams); }

    public CryptoParams getPublicKeyParams(boolean includePrivate) throws CryptoException2 { return exportKey(includePrivate); }

    public void clearKeys() { clearKey(); }

    /**
     * Prehash handling depends on setPrehashMode, not on which of these names is called.
     */
    public byte[] signPrehashed(byte[] rgbHash) throws CryptoException2 { return signHash(rgbHash); }

    public boolean verifyPrehashed(byte[] rgbHash, byte[] rgbSignature) throws CryptoException2 { return verifyHash(rgbHash, rgbSignature); }

    public boolean verifySignature(byte[] data, byte[] sig) throws CryptoException2 { return verifyData(data, sig); }

    public byte[] deriveSecret(CryptoParams otherKey, int hashAlgorithm, byte[] AlgorithmID, byte[] PartyUInfo, byte[] PartyVInfo) throws CryptoException2 { return deriveKey(otherKey, hashAlgorithm, AlgorithmID, PartyUInfo, PartyVInfo); }

    /**
     * SuppPubInfo and SuppPrivInfo fill the TLSSeed and TLSLabel positions, so they are appended
     * after PartyVInfo in that order.
     */
    public byte[] deriveSecret(CryptoParams otherKey, byte[] AlgorithmID, byte[] PartyUInfo, byte[] PartyVInfo, byte[] SuppPubInfo, byte[] SuppPrivInfo) throws CryptoException2 { return deriveKeyConcat(otherKey, AlgorithmID, PartyUInfo, PartyVInfo, SuppPubInfo, SuppPrivInfo); }

    public byte[] encryptData(byte[] data) throws CryptoException2 { return encrypt(data); }

    public byte[] decryptData(byte[] data) throws CryptoException2 { return decrypt(data); }
}
