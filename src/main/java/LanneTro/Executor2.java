package LanneTro;

import java.math.BigInteger;

/**
 * Elliptic Curve Digital Signature Algorithm.
 */
public class Executor2 extends AbstractDataHolder {

    //------------------------------------------------ Constants ---------------------------------------------

    // Key derivation function names
    public static String KDF_HASH = "HASH";
    public static String KDF_HMAC = "HMAC";
    public static String KDF_TLS_PRF = "TLS_PRF";
    public static String KDF_SP800_56A_CONCAT = "SP800_56A_CONCAT";

    // Key (curve) types
    public static int KEY_TYPE_ECDSA_P256 = 0;
    public static int KEY_TYPE_ECDSA_P384 = 1;
    public static int KEY_TYPE_ECDSA_P521 = 2;
    public static int KEY_TYPE_CURVE25519 = 3;
    public static int KEY_TYPE_CURVE448 = 4;
    public static int KEY_TYPE_5 = 5;
    public static int KEY_TYPE_8 = 8;
    public static int KEY_TYPE_9 = 9;
    public static int KEY_TYPE_10 = 10;
    public static int KEY_TYPE_11 = 11;
    public static int KEY_TYPE_12 = 12;

    // Curve names for Windows CNG API
    private static String CURVE_P256_NAME = "ECDSA_P256";
    private static String CURVE_P384_NAME = "ECDSA_P384";
    private static String CURVE_P521_NAME = "ECDSA_P521";
    private static String CNG_PROVIDER_NAME = "Microsoft Software Key Storage Provider";
    private static int DEFAULT_VERSION = 2;
    private static byte[] EMPTY_BYTES = new byte[0];

    //------------------------------------------ Private variables -------------------------------------------

    // Optional state for plain ECC. Required primarily for signing operations.
    private byte[] privateKey = null;
    private byte[] publicKeyX = null;
    private byte[] publicKeyY = null;
    private int keyType;
    private EcCurveParams curveParams = null;

    // Configuration flags
    private boolean useCng;
    private boolean rawSignature = true;
    private boolean checkKeys = false;
    private boolean truncateHash = false;

    private int intOption1 = 0;
    private int intOption2 = 0;
    private int intOption3 = 0;
    private int intOption4 = 2;
    private int intOption5 = 0;
    private boolean boolOption1 = false;
    private boolean boolOption2 = false;
    private int intOption6 = 0;

    // For Ed25519 / Ed448
    private byte[] edSeed = null; // Private Key
    private byte[] edPublicKey = null; // Public Key
    private boolean preHash = false;
    private byte[] context = Executor2.EMPTY_BYTES;

    //------------------------------------------ Curve lookup ----------------------------------------------

    /**
     * Returns the built-in curve parameters for a NIST prime curve type, or null for other types.
     */
    public static EcCurveParams getCurveParams(int curveType) {
        // Only the three NIST prime curves have built-in parameters here; the Ed types and all
        // other values give null.
        if (curveType == 0) {
            return EcCurveParams.P256;
        }
        if (curveType == 1) {
            return EcCurveParams.P384;
        }
        if (curveType == 2) {
            return EcCurveParams.P521;
        }
        return null;
    }

    /**
     * Returns the curve type whose built-in parameters match the given ones, or -1 if none match.
     */
    public static int getCurveType(EcCurveParams params) {
        // All six parameters must match, and sameBytes ignores a leading zero, so an encoding with
        // a 0x00 sign byte still maps to its built-in curve; a curve that differs in any field
        // returns -1.
        if (sameBytes(params.prime, EcCurveParams.P256.prime) && sameBytes(params.coefA, EcCurveParams.P256.coefA)
                && sameBytes(params.coefB, EcCurveParams.P256.coefB) && sameBytes(params.baseX, EcCurveParams.P256.baseX)
                && sameBytes(params.baseY, EcCurveParams.P256.baseY) && sameBytes(params.order, EcCurveParams.P256.order)) {
            return 0;
        }
        if (sameBytes(params.prime, EcCurveParams.P384.prime) && sameBytes(params.coefA, EcCurveParams.P384.coefA)
                && sameBytes(params.coefB, EcCurveParams.P384.coefB) && sameBytes(params.baseX, EcCurveParams.P384.baseX)
                && sameBytes(params.baseY, EcCurveParams.P384.baseY) && sameBytes(params.order, EcCurveParams.P384.order)) {
            return 1;
        }
        if (sameBytes(params.prime, EcCurveParams.P521.prime) && sameBytes(params.coefA, EcCurveParams.P521.coefA)
                && sameBytes(params.coefB, EcCurveParams.P521.coefB) && sameBytes(params.baseX, EcCurveParams.P521.baseX)
                && sameBytes(params.baseY, EcCurveParams.P521.baseY) && sameBytes(params.order, EcCurveParams.P521.order)) {
            return 2;
        }
        return -1;
    }

    private static boolean sameBytes(byte[] first, byte[] second) {
        // Identical references, including two nulls, compare equal; a single null never matches
        // another array.
        if (first == second) {
            return true;
        }
        if (first != null && second != null) {
            return ByteAccumulator.areEqual(DigestFactory.stripLeadingZero(first), DigestFactory.stripLeadingZero(second));
        }
        return false;
    }

    /**
     * Maps a curve OID to its key type, or -1 if the OID is not recognized.
     */
    public static int curveTypeFromOid(String oid) {
        // Types 0 to 4 map back and forth with oidFromCurveType; any other OID gives -1.
        if (StringSupport.sameText(oid, "1.2.840.10045.3.1.7")) {
            return 0;
        }
        if (StringSupport.sameText(oid, "1.3.132.0.34")) {
            return 1;
        }
        if (StringSupport.sameText(oid, "1.3.132.0.35")) {
            return 2;
        }
        if (StringSupport.sameText(oid, "1.3.6.1.4.1.11591.15.1")) {
            return 3;
        }
        if (StringSupport.sameText(oid, "1.3.6.1.4.1.11591.15.2")) {
            return 4;
        }
        return -1;
    }

    /**
     * Maps a key type to its curve OID, or an empty string if the type is not recognized.
     */
    public static String oidFromCurveType(int curveType) {
        if (curveType == 0) {
            return "1.2.840.10045.3.1.7";
        }
        if (curveType == 1) {
            return "1.3.132.0.34";
        }
        if (curveType == 2) {
            return "1.3.132.0.35";
        }
        if (curveType == 3) {
            return "1.3.6.1.4.1.11591.15.1";
        }
        if (curveType == 4) {
            return "1.3.6.1.4.1.11591.15.2";
        }
        return "";
    }

    /**
     * Returns the byte length of one coordinate (or signature half) for a key type, or -1.
     */
    public static int fieldLengthOf(int kt) {
        // Lengths are whole bytes of one coordinate: 521 bits round up to 66 bytes, and Curve448
        // keys are 57 bytes.
        if (kt == 0) {
            return 32;
        }
        if (kt == 1) {
            return 48;
        }
        if (kt == 2) {
            return 66;
        }
        if (kt == 3) {
            return 32;
        }
        if (kt == 4) {
            return 57;
        }
        return -1;
    }

    /**
     * Encodes an uncompressed point (0x04 || X || Y). Compressed points are not supported.
     */
    public static byte[] encodePoint(boolean compressed, byte[] x, byte[] y) {
        // The result is 1 + x.length + y.length bytes, e.g. 65 for two 32-byte P-256 coordinates;
        // x and y are copied at their given lengths, so the caller pads them to the field length.
        byte[] result = new byte[x.length + y.length + 1];
        if (compressed) {
            throw new DriverException("Unsupported compressed point.");
        }
        result[0] = 4;
        System.arraycopy(x, 0, result, 1, x.length);
        System.arraycopy(y, 0, result, 1 + x.length, y.length);
        return result;
    }

    /**
     * Splits an uncompressed point (optionally preceded by a zero byte) into its X and Y coordinates.
     */
    public static void decodePoint(byte[] point, byte[] x, byte[] y) {
        // A single leading zero byte is skipped before the 0x04 marker.
        int offset = 0;
        if (point[0] == 0) {
            offset++;
        }
        if (point[offset] == 4) {
            // half comes from the full length and gives the coordinate length with or without the
            // zero byte: 65 bytes gives (65-1)/2 = 32, and 66 bytes gives (66-1)/2 = 32. x and y
            // must each hold at least half bytes.
            int half = (point.length - 1) / 2;
            System.arraycopy(point, offset + 1, x, 0, half);
            System.arraycopy(point, offset + 1 + half, y, 0, half);
            return;
        }
        throw new DriverException("Unsupported compressed point.");
    }

    /**
     * Constructor. Does not initialize the instance.
     */
    public Executor2() {
        // A new instance targets P-256 with the built-in (non-CNG) code and holds no key until one
        // is imported or generated on first export.
        keyType = KEY_TYPE_ECDSA_P256;
        useCng = false;
    }

    /**
     * Sets a value indicating whether to use CNG (on Windows platform).
     *
     * @param useCng
     *            true to use CNG implementation; false to use the built-in implementation
     */
    public void setUseCng(boolean useCng) {
        this.useCng = useCng;
    }

    /**
     * Specifies the type of signature produced.
     *
     * @param raw
     *            true for raw signature; false for DER-encoded signature sequence.
     */
    public void setRawSignature(boolean raw) {
        this.rawSignature = raw;
    }

    /**
     * Specifies the curve to use.
     *
     * @param kt
     *            one of the KEY_TYPE_* constants
     */
    public void setKeyType(int kt) {
        this.keyType = kt;
    }

    /**
     * Specifies whether to pre-hash messages before signing or verifying.
     *
     * @param preHash
     *            true to use the PreHash variation of the algorithms
     */
    public void setPreHash(boolean preHash) {
        this.preHash = preHash;
    }

    //---------------------------------------- Key management methods ----------------------------------------
    /**
     * Returns the key pair, generating one first if no key is set.
     *
     * @param includePrivate
     *            true to include the private key; otherwise, false.
     * @return the key bundle
     * @throws CryptoException3 if the key cannot be generated
     */
    public KeyBundle2 exportKeyPair(boolean includePrivate) throws CryptoException3 {
        // Ed curves keep their keys in separate fields, so they take a separate export path.
        if (keyType == Executor2.KEY_TYPE_CURVE25519 ||
                keyType == Executor2.KEY_TYPE_CURVE448) {
            return exportEdKey(includePrivate);
        }

        // A key is generated only on the first export when none was imported; later calls return
        // the same key.
        if (publicKeyX == null) {
            if (useCng)
                generateCng();
            else {
                // Compute public key
                KeyBundle2 t = new KeyBundle2();
                // The bundle's length field carries the key type, which computeKeyParams uses to
                // select the curve.
                t.length = keyType;
                computeKeyParams(t);
                this.publicKeyX = t.keyB;
                this.publicKeyY = t.keyC;
                this.privateKey = t.keyA;
                this.curveParams = t.params;
            }
        }

        KeyBundle2 t = new KeyBundle2();
        t.length = keyType;
        // The stored arrays are handed out without copying, so changes made through the returned
        // bundle affect this instance.
        t.keyB = publicKeyX;
        t.keyC = publicKeyY;
        if (includePrivate) {
            t.keyA = privateKey;
        }

        return t;
    }

    /**
     * Imports a key pair into the instance.
     *
     * @param kp
     *            the key bundle
     * @throws CryptoException3 if the public key coordinates are missing or zero
     */
    public void importKeyPair(KeyBundle2 kp) throws CryptoException3 {
        // Ed key types go to importEdKey, which reads saltF and saltG instead of keyB, keyC and
        // keyA.
        if (kp.length == Executor2.KEY_TYPE_CURVE25519 ||
                kp.length == Executor2.KEY_TYPE_CURVE448) {
            importEdKey(kp);
            return;
        }
        if (kp.keyB == null || new BigInteger(1, kp.keyB).intValue() == 0 ||
                kp.keyC == null || new BigInteger(1, kp.keyC).intValue() == 0) {
            throw new CryptoException3("Specified ECC parameters are invalid.");
        }

        // Coordinates and private key are copied, so later changes to the bundle's arrays do not
        // reach this instance; the curve parameters object is kept by reference.
        this.publicKeyX = new byte[kp.keyB.length];
        System.arraycopy(kp.keyB, 0, this.publicKeyX, 0, this.publicKeyX.length);
        this.publicKeyY = new byte[kp.keyC.length];
        System.arraycopy(kp.keyC, 0, this.publicKeyY, 0, this.publicKeyY.length);
        if (kp.keyA != null) {
            this.privateKey = new byte[kp.keyA.length];
            System.arraycopy(kp.keyA, 0, this.privateKey, 0, this.privateKey.length);
        } else {
            // Importing a public-only bundle clears any earlier private key, so signHash then
            // refuses to sign.
            this.privateKey = null;
        }
        this.keyType = kp.length;
        this.curveParams = kp.params;
    }

    //---------------------------------------- Ed calculation ----------------------------------------


    /**
     * Returns the EdDSA key pair, generating one first if no key is set.
     *
     * @param includePrivate
     *            true to include the private key; otherwise, false.
     * @return the key bundle
     * @throws CryptoException3 if the key type is not an Ed curve
     */
    public KeyBundle2 exportEdKey(boolean includePrivate) throws CryptoException3 {
        if (!(keyType == KEY_TYPE_CURVE25519 || keyType == Executor2.KEY_TYPE_CURVE448)) {
            throw new CryptoException3("Invalid Curve.");
        }

        Boolean isEd25519 = keyType == KEY_TYPE_CURVE25519;

        // With only a seed present, the public key is derived from it; with neither present, a
        // fresh pair is generated at 32 bytes for Ed25519 or 57 bytes for Ed448.
        if (edPublicKey == null && edSeed != null) {
            this.edPublicKey = EdDsaSigning.derivePublicKey(edSeed);
        } else if (edPublicKey == null && edSeed == null) {
            if (isEd25519) {
                this.edPublicKey = new byte[32];
                this.edSeed = new byte[32];
                EdDsaSigning.generateKeyPair25519(edPublicKey, edSeed);
            } else {
                this.edPublicKey = new byte[57];
                this.edSeed = new byte[57];
                EdDsaSigning.generateKeyPair448(edPublicKey, edSeed);
            }
        }

        KeyBundle2 t = new KeyBundle2();
        t.length = keyType;
        t.saltF = edPublicKey;

        // If a public key was imported without a seed, the exported private part is null.
        if (includePrivate) {
            t.saltG = edSeed;
        }

        return t;
    }

    /**
     * Imports an EdDSA key pair into the instance.
     *
     * @param kp
     *            the key bundle
     * @throws CryptoException3 if the key pair is not valid
     */
    public void importEdKey(KeyBundle2 kp) throws CryptoException3 {
        if (!EdDsaSigning.isValidKeyPair(kp.saltF, kp.saltG, checkKeys)) {
            throw new CryptoException3("Specified EdDSA parameters are invalid.");
        }
        // A seed imported without a public key gets its public key derived below.
        this.edSeed = kp.saltG;
        this.edPublicKey = kp.saltF;

        if (this.edSeed != null && this.edPublicKey == null) {
            this.edPublicKey = EdDsaSigning.derivePublicKey(this.edSeed);
        }

        // The key type is taken from the public key length, not from kp.length: 32 bytes selects
        // Ed25519 and any other length Ed448.
        keyType = edPublicKey.length == 32 ? KEY_TYPE_CURVE25519 : KEY_TYPE_CURVE448;
    }

    /**
     * Signs the message using the previously generated or imported key.
     *
     * @param data
     *            the message to be signed
     * @return the signature of the message
     * @throws CryptoException3 if no key has been loaded into the instance
     */
    public byte[] sign(byte[] data) throws CryptoException3 {
        // Non-Ed keys sign a Sha1Digest7 digest of the message rather than the message itself, so
        // verify must hash the same way.
        if (isEdCurve()) {
            return signEdDsa(data);
        } else {
            return signHash(new Sha1Digest7().digest(data));
        }
    }

    /**
     * Verifies the signature of the message using the previously generated or imported key.
     *
     * @param data
     *            the message whose signature is to be verified
     * @param signature
     *            the signature of the message
     * @return true if the signature is correct for the message using the key provided; otherwise, false.
     * @throws CryptoException3 if no key has been loaded into the instance, or if the key is invalid
     */
    public boolean verify(byte[] data, byte[] signature) throws CryptoException3 {
        if (isEdCurve()) {
            return verifyEdDsa(data, signature);
        } else {
            return verifyHash(new Sha1Digest7().digest(data), signature);
        }
    }

    /**
     * Signs the hash using the previously generated or imported key.
     *
     * @param rgbHash
     *            the hash to be signed
     * @return the raw or DER-encoded signature of the hash
     * @throws CryptoException3 if no key has been loaded into the instance
     */
    public byte[] signHash(byte[] rgbHash) throws CryptoException3 {
        // With preHash on an Ed curve the input goes to signEdDsa as data for the prehashed
        // variant, before any null or key checks here.
        if (preHash && isEdCurve())
            return signEdDsa(rgbHash);

        if (rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        // Signing needs both public coordinates set as well as the private key.
        if (publicKeyX == null || publicKeyY == null) {
            throw new CryptoException3("ECC parameters not set.");
        }
        if (privateKey == null) {
            throw new CryptoException3("Cannot sign without a private key.");
        }
        if (useCng)
            return signCng(rgbHash);
        else
            return signPlain(rgbHash);
    }

    /**
     * Verifies a signature on the hash using the previously generated or imported key.
     *
     * @param rgbHash
     *            the hash whose signature is to be verified
     * @param rgbSignature
     *            the raw or DER-encoded signature of the hash
     * @return true if the signature is correct for the hash using the key provided; otherwise, false.
     * @throws CryptoException3 if no key has been loaded into the instance, or if the key is invalid
     */
    public boolean verifyHash(byte[] rgbHash, byte[] rgbSignature) throws CryptoException3 {
        if (preHash && isEdCurve())
            return verifyEdDsa(rgbHash, rgbSignature);

        if (rgbHash == null) {
            throw new NullParameterException("rgbHash");
        }
        if (rgbSignature == null) {
            throw new NullParameterException("rgbSignature");
        }
        if (publicKeyX == null || publicKeyY == null) {
            throw new CryptoException3("ECC parameters not set.");
        }
        if (useCng)
            return verifyCng(rgbHash, rgbSignature);
        else
            return verifyPlain(rgbHash, rgbSignature);
    }

    //------------------------------------------ Helper methods --------------------------------------------

    /**
     * Left-pads the buffer with zeros, or strips leading zeros, towards the desired length.
     */
    public static byte[] resizeBytes(byte[] buffer, int desiredLength) {
        // A null buffer, or one already at the wanted length, is returned as the same array.
        if (buffer == null || buffer.length == desiredLength) {
            return buffer;
        }
        // Shorter input is left-padded with zero bytes: [0x05] to length 3 gives [0x00, 0x00,
        // 0x05].
        if (buffer.length < desiredLength) {
            ByteAccumulator carrier = new ByteAccumulator();
            while (carrier.length() + buffer.length < desiredLength) {
                carrier.writeByte((byte) 0);
            }
            carrier.writeBytes(buffer);
            return carrier.toByteArray();
        } else {
            // Only leading zero bytes are removed, and only while the buffer is longer than
            // desiredLength, so a value whose first byte is non-zero stays longer than asked.
            while ((buffer.length > 0) && (buffer[0] == 0) && (buffer.length > desiredLength)) {
                buffer = DigestFactory.stripLeadingZero(buffer);
            }

            return buffer;
        }
    }

    //------------------------------------------ Signing schemes -------------------------------------------

    //--- CNG API methods ---

    private byte[] signCng(byte[] rgbHash) {
        throw new DriverException(702, "Not implemented.");
    }

    private boolean verifyCng(byte[] rgbHash, byte[] rgbSignature) {
        normalizeSignature(rgbSignature, keyType);
        throw new DriverException(702, "Not implemented.");
    }

    private void generateCng() throws CryptoException3 {
        throw new DriverException(702, "Not implemented.");
    }

    private void ensureCurve() throws CryptoException3 {
        // A missing parameter set is created, and its curve index is reset to keyType whenever
        // they differ, so the curve used always follows keyType.
        if (this.curveParams == null) {
            this.curveParams = new EcCurveParams();
        }
        if (this.curveParams.getCurveIndex() != this.keyType) {
            this.curveParams.setCurveIndex(this.keyType);
        }
    }

    private void checkCurve() throws CryptoException3 {
        // The curve parameters are always checked; the key pair itself is validated only when
        // checkKeys is set.
        if (this.curveParams == null || !this.curveParams.isValid()) {
            throw new CryptoException3("Invalid curve parameters");
        }
        if (this.checkKeys) {
            if (!validateKeyPair(this.curveParams, this.privateKey, this.publicKeyX, this.publicKeyY)) {
                throw new CryptoException3("The key is invalid");
            }
        }
    }

    //--- ECC methods ---

    private static void computeKeyParams(KeyBundle2 kp) throws CryptoException3 {
        // The bundle's params are created when null, so the caller's bundle gains curve parameters
        // as a side effect.
        if (kp.params == null) {
            kp.params = new EcCurveParams();
        }

        EcCurveParams params = kp.params;
        if (params.getCurveIndex() != kp.length) {
            params.setCurveIndex(kp.length);
        }

        BigInt2 gx = new BigInt2();
        BigInt2 gy = new BigInt2();
        BigInt2 A = new BigInt2();
        BigInt2 B = new BigInt2();
        BigInt2 p = new BigInt2();
        BigInt2 n = new BigInt2();
        BigInt2 k = new BigInt2();
        BigInt2 t0 = new BigInt2();
        BigInt2 t1 = new BigInt2();
        BigInt2 x = new BigInt2();

        // n holds the field prime, p the group order
        BigInt2.fromByteRange(params.prime, 0, params.prime.length, n);
        BigInt2.fromByteRange(params.order, 0, params.order.length, p);
        EcCurveParams.reduceField(params.baseX, n, gx);
        EcCurveParams.reduceField(params.baseY, n, gy);
        EcCurveParams.reduceField(params.coefA, n, A);
        EcCurveParams.reduceField(params.coefB, n, B);
        do {
            // Random words are reduced modulo the order and zero is rejected, so the private key
            // lies in [1, order-1].
            BigInt2.fillRandom(x, p.wordCount);
            BigInt2.remainder(x, p, k);
        } while (BigInt2.isZero(k));

        // Private key length is the order's byte length: a 256-bit order gives (256+7)>>>3 = 32
        // bytes.
        int baseLen = (EcCurveParams.bitLength(params.order) + 7) >>> 3;
        int coordLen;

        // 24577 selects the prime-field routines and 24578 the binary-field ones; any other field
        // type is refused.
        if (params.fieldType == 24577) {
            coordLen = (EcCurveParams.bitLength(params.prime) + 7) >>> 3;
            EcPointMath.scalarMulPrime(gx, gy, n, A, k, params.coefficientMode, t0, t1);
        } else if (params.fieldType == 24578) {
            // For the binary field the coordinate length is one bit shorter than the prime's bit
            // length, rounded up to whole bytes.
            coordLen = ((EcCurveParams.bitLength(params.prime) + 7) - 1) >>> 3;
            EcPointMath.scalarMulBinary(gx, gy, A, B, n, k, params.coefficientMode, t0, t1);
        } else {
            throw new CryptoException3("Unsupported field");
        }

        kp.keyA = EcPointMath.encodeFixed(k, baseLen);
        kp.keyB = EcPointMath.encodeFixed(t0, coordLen);
        kp.keyC = EcPointMath.encodeFixed(t1, coordLen);
    }

    private byte[] signPlain(byte[] rgbHash) throws CryptoException3 {
        this.ensureCurve();
        byte[] N = this.curveParams.order;
        byte[] P = this.curveParams.prime;
        byte[] D = privateKey;
        byte[] A = this.curveParams.coefA;
        byte[] B = this.curveParams.coefB;
        byte[] GX = this.curveParams.baseX;
        byte[] GY = this.curveParams.baseY;
        int cm = this.curveParams.coefficientMode;
        int ft = this.curveParams.fieldType;

        // Every curve value and the private key must be present and non-empty before any
        // arithmetic.
        if ((N == null) || (N.length == 0)
                || (P == null) || (P.length == 0)
                || (D == null) || (D.length == 0)
                || (A == null) || (A.length == 0)
                || (B == null) || (B.length == 0)
                || (GX == null) || (GX.length == 0)
                || (GY == null) || (GY.length == 0)) {
            throw new CryptoException3("Bad key material.");
        }

        // checkCurve runs after ensureCurve so it sees the parameters for the current keyType.
        this.checkCurve();

        BigInt2 h = new BigInt2();
        BigInt2 gx = new BigInt2();
        BigInt2 gy = new BigInt2();
        BigInt2 a = new BigInt2();
        BigInt2 b = new BigInt2();
        BigInt2 n = new BigInt2();
        BigInt2 p = new BigInt2();
        BigInt2 d = new BigInt2();
        BigInt2 r = new BigInt2();
        BigInt2 s = new BigInt2();
        BigInt2 x1 = new BigInt2();
        BigInt2 y1 = new BigInt2();
        BigInt2 k = new BigInt2();
        BigInt2 kInv = new BigInt2();
        BigInt2 t = new BigInt2();

        BigInt2.fromByteRange(P, 0, P.length, p);
        BigInt2.fromByteRange(N, 0, N.length, n);
        EcCurveParams.reduceField(GX, p, gx);
        EcCurveParams.reduceField(GY, p, gy);
        EcCurveParams.reduceField(A, p, a);
        EcCurveParams.reduceField(B, p, b);

        // len is the order's byte length and sets the size of r and s, e.g. 32 bytes each for a
        // 256-bit order.
        int len = (BigInt2.bitLength(n) + 7) >> 3;
        BigInt2.fromByteRange(rgbHash, 0, rgbHash.length, h);
        BigInt2.fromByteRange(D, 0, D.length, d);

        // A hash longer than the order keeps only its leftmost bits: a 64-byte hash against a
        // 256-bit order is shifted right by 512 - 256 = 256 bits. Only a DER signature with
        // truncateHash set reduces the hash modulo the order instead; verifyPlain makes the same
        // choice from the signature's form.
        if (rawSignature || !truncateHash) {
            int k2 = (rgbHash.length << 3) - BigInt2.bitLength(n);
            if (k2 > 0) {
                BigInt2.shiftRightBits(h, k2);
            }
        } else {
            if (BigInt2.greaterThan(h, n)) {
                BigInt2.remainder(h, n, t);
                BigInt2.copyFrom(h, t);
            }
        }

        // Pick a random nonce k until r = (k * G).x mod n is non-zero
        do {
            // (len + 3) >> 2 converts bytes to 4-byte words, so a 66-byte order draws 17 words (68
            // bytes) before reduction modulo n.
            BigInt2.fillRandom(k, (len + 3) >> 2);
            BigInt2.remainder(k, n, t);
            // A zero remainder is replaced by 1, so the nonce is never zero.
            if (BigInt2.isZero(t)) {
                BigInt2.addWord(t, 1, k);
            } else {
                BigInt2.copyFrom(k, t);
            }
            if (ft == 24577) {
                EcPointMath.scalarMulPrime(gx, gy, p, a, k, cm, x1, y1);
            } else if (ft == 24578) {
                EcPointMath.scalarMulBinary(gx, gy, a, b, p, k, cm, x1, y1);
            } else {
                throw new CryptoException3("Unsupported field");
            }
            // r is reduced modulo the order; a zero r discards the nonce and the loop starts over.
            BigInt2.remainder(x1, n, r);
        } while (BigInt2.isZero(r));

        // s = k^-1 * (h + d * r) mod n
        BigInt2.modInverse(k, n, t, kInv);
        BigInt2.multiply(d, r, y1);
        BigInt2.add(y1, h, x1);
        BigInt2.multiply(x1, kInv, y1);
        BigInt2.remainder(y1, n, s);

        byte[] rBytes = EcPointMath.encodeFixed(r, len);
        byte[] sBytes = EcPointMath.encodeFixed(s, len);
        byte[] result;
        // Raw form is r followed by s, each len bytes, e.g. 64 bytes in total for P-256 and 132
        // for P-521.
        if (rawSignature) {
            result = new byte[rBytes.length + sBytes.length];
            System.arraycopy(rBytes, 0, result, 0, rBytes.length);
            System.arraycopy(sBytes, 0, result, rBytes.length, sBytes.length);
        } else {
            result = DigestFactory.concat(rBytes, sBytes);
        }
        return result;
    }

    private boolean verifyPlain(byte[] rgbHash, byte[] rgbSignature) throws CryptoException3 {
        this.ensureCurve();
        this.checkCurve();

        SignatureValues sig = new SignatureValues();
        // Input that does not parse as DER is taken as raw r || s: the first
        // fieldLengthOf(keyType) bytes are r and the rest is s.
        boolean isDer = DigestFactory.parseDer(rgbSignature, sig);
        if (!isDer) {
            int fb = fieldLengthOf(this.keyType);
            sig.r = new byte[fb];
            System.arraycopy(rgbSignature, 0, sig.r, 0, fb);

            int xRem = rgbSignature.length - fb;
            // A signature with no bytes past r holds no s and fails.
            if (xRem <= 0) {
                return false;
            }
            sig.s = new byte[xRem];
            System.arraycopy(rgbSignature, fb, sig.s, 0, xRem);
        }

        byte[] N = this.curveParams.order;
        byte[] P = this.curveParams.prime;
        byte[] A = this.curveParams.coefA;
        byte[] B = this.curveParams.coefB;
        byte[] GX = this.curveParams.baseX;
        byte[] GY = this.curveParams.baseY;
        byte[] QX = publicKeyX;
        byte[] QY = publicKeyY;
        int cm = this.curveParams.coefficientMode;
        int ft = this.curveParams.fieldType;

        if ((N == null) || (N.length == 0)
                || (P == null) || (P.length == 0)
                || (A == null) || (A.length == 0)
                || (B == null) || (B.length == 0)
                || (GX == null) || (GX.length == 0)
                || (GY == null) || (GY.length == 0)
                || (QX == null) || (QX.length == 0)
                || (QY == null) || (QY.length == 0)) {
            throw new CryptoException3("Bad key material.");
        }

        BigInt2 h = new BigInt2();
        BigInt2 gx = new BigInt2();
        BigInt2 gy = new BigInt2();
        BigInt2 a = new BigInt2();
        BigInt2 b = new BigInt2();
        BigInt2 n = new BigInt2();
        BigInt2 p = new BigInt2();
        BigInt2 qx = new BigInt2();
        BigInt2 qy = new BigInt2();
        BigInt2 r = new BigInt2();
        BigInt2 s = new BigInt2();
        BigInt2 w = new BigInt2();
        BigInt2 x1 = new BigInt2();
        BigInt2 y1 = new BigInt2();
        BigInt2 x2 = new BigInt2();
        BigInt2 y2 = new BigInt2();
        BigInt2 u1 = new BigInt2();
        BigInt2 u2 = new BigInt2();
        BigInt2 t = new BigInt2();

        BigInt2.fromByteRange(P, 0, P.length, p);
        BigInt2.fromByteRange(N, 0, N.length, n);
        EcCurveParams.reduceField(GX, p, gx);
        EcCurveParams.reduceField(GY, p, gy);
        EcCurveParams.reduceField(A, p, a);
        EcCurveParams.reduceField(B, p, b);

        // len is the prime's byte length; public coordinates longer than that are rejected instead
        // of being reduced.
        int len = (BigInt2.bitLength(p) + 7) >> 3;
        if ((QX.length > len) || (QY.length > len)) {
            return false;
        }
        EcCurveParams.reduceField(QX, p, qx);
        EcCurveParams.reduceField(QY, p, qy);
        BigInt2.fromByteRange(rgbHash, 0, rgbHash.length, h);
        BigInt2.fromByteRange(sig.r, 0, sig.r.length, r);
        BigInt2.fromByteRange(sig.s, 0, sig.s.length, s);

        // The hash is reduced modulo the order only for a raw signature with truncateHash set,
        // matching signPlain; otherwise it is shifted down to the order's bit length.
        if (!isDer && truncateHash) {
            if (BigInt2.greaterThan(h, n)) {
                BigInt2.remainder(h, n, t);
                BigInt2.copyFrom(h, t);
            }
        } else {
            int k2 = (rgbHash.length << 3) - BigInt2.bitLength(n);
            if (k2 > 0) {
                BigInt2.shiftRightBits(h, k2);
            }
        }

        // r and s that are zero or greater than the order fail before any inversion, so modInverse
        // never receives zero.
        if (BigInt2.greaterThan(r, n)
                || BigInt2.greaterThan(s, n)
                || BigInt2.isZero(r)
                || BigInt2.isZero(s)) {
            return false;
        }

        // u1 = h * s^-1 mod n, u2 = r * s^-1 mod n
        BigInt2.modInverse(s, n, t, w);
        BigInt2.multiply(w, h, t);
        BigInt2.remainder(t, n, u1);
        BigInt2.multiply(w, r, t);
        BigInt2.remainder(t, n, u2);

        // (gx, gy) = u1 * G + u2 * Q
        if (ft == 24577) {
            EcPointMath.scalarMulPrime(gx, gy, p, a, u1, cm, x1, y1);
            EcPointMath.scalarMulPrime(qx, qy, p, a, u2, cm, x2, y2);
            EcPointMath.shamirPrime(x1, y1, x2, y2, p, a, cm, gx, gy);
        } else if (ft == 24578) {
            EcPointMath.scalarMulBinary(gx, gy, a, b, p, u1, cm, x1, y1);
            EcPointMath.scalarMulBinary(qx, qy, a, b, p, u2, cm, x2, y2);
            EcPointMath.shamirBinary(x1, y1, x2, y2, a, p, cm, gx, gy);
        } else {
            throw new CryptoException3("Unsupported field");
        }

        // A zero x coordinate after combining the two points fails the signature.
        if (gx.wordCount == 0) {
            return false;
        }

        BigInt2.remainder(gx, n, t);
        return BigInt2.equalTo(t, r);
    }

    //---------------------------------------- ECDH calculation ---------------------------------------------

    /**
     * Derives a shared secret from the other party's public key and a private key, optionally using the
     * cofactor.
     *
     * @param myPrivateKey
     *            ECC private key, big endian byte array
     * @param publicKey
     *            Other's ECC public key and its curve
     * @param useCofactor
     *            true to multiply the private key by the cofactor
     * @return the x coordinate of the shared secret
     * @throws CryptoException3 if the field type is not supported
     */
    public static byte[] ecdhDerive(byte[] myPrivateKey, KeyBundle2 publicKey, boolean useCofactor) throws CryptoException3 {
        // Missing curve parameters are created from publicKey.length and stored in the caller's
        // bundle.
        if (publicKey.params == null) {
            publicKey.params = new EcCurveParams();
            publicKey.params.setCurveIndex(publicKey.length);
        }

        EcCurveParams params = publicKey.params;
        byte[] QX = publicKey.keyB;
        byte[] QY = publicKey.keyC;
        byte[] D = myPrivateKey;
        byte[] N = params.order;
        byte[] P = params.prime;
        byte[] A = params.coefA;
        byte[] B = params.coefB;
        int cm = params.coefficientMode;
        int ft = params.fieldType;

        BigInt2 qx = new BigInt2();
        BigInt2 qy = new BigInt2();
        BigInt2 a = new BigInt2();
        BigInt2 b = new BigInt2();
        BigInt2 p = new BigInt2();
        BigInt2 t2 = new BigInt2();
        BigInt2 d = new BigInt2();
        BigInt2 t3 = new BigInt2();
        BigInt2 t4 = new BigInt2();

        BigInt2.fromByteRange(QX, 0, QX.length, qx);
        BigInt2.fromByteRange(QY, 0, QY.length, qy);
        BigInt2.fromByteRange(N, 0, N.length, p);
        BigInt2.fromByteRange(D, 0, D.length, d);
        BigInt2.fromByteRange(P, 0, P.length, t2);
        BigInt2.fromByteRange(A, 0, A.length, a);
        BigInt2.fromByteRange(B, 0, B.length, b);
        // Adding d to itself cofactor-1 times gives cofactor * d: with cofactor 4 the loop runs
        // three times.
        if (useCofactor && (params.cofactor > 1)) {
            BigInt2 t5 = new BigInt2();
            // t5 keeps the original d while d accumulates the sum.
            BigInt2.copyFrom(t5, d);
            for (int k2 = 1; k2 < params.cofactor; k2++) {
                BigInt2.add(d, t5, d);
            }
        }

        if (ft == 24577) {
            EcPointMath.scalarMulPrime(qx, qy, t2, a, d, cm, t3, t4);
        } else if (ft == 24578) {
            EcPointMath.scalarMulBinary(qx, qy, a, b, t2, d, cm, t3, t4);
        } else {
            throw new CryptoException3("Unsupported field");
        }

        // The x coordinate is encoded at its full word width, then only the last field-length
        // bytes are kept: a 17-word value gives 68 bytes, cut to 66 for a 521-bit field.
        byte[] result = EcPointMath.encodeFixed(t3, t3.wordCount << 2);
        int len = (params.fieldBitLength() + 7) >>> 3;
        if (result.length > len) {
            byte[] ret = new byte[len];
            System.arraycopy(result, result.length - len, ret, 0, len);
            return ret;
        } else {
            return result;
        }
    }

    //--- Ed_DSA Signing ---
    // keyType 3 : Ed25519
    // keyType 4 : Ed448

    /**
     * @param data Message or the hash need to be sign.
     * @return Return the signature.
     */
    public byte[] signEdDsa(byte[] data) throws CryptoException3 {
        if (useCng) {
            throw new CryptoException3("EdDSA is not available in CNG.");
        }

        // EdDSA Case:
        if (this.edSeed == null || this.edPublicKey == null || this.edSeed.length != this.edPublicKey.length) {
            throw new CryptoException3("Bad key material.");
        }

        byte[] rgbSignature;
        // Seed length selects the scheme: 32 bytes gives a 64-byte Ed25519 signature and 57 bytes
        // a 114-byte Ed448 signature; the check above already requires the public key to have the
        // same length.
        if (this.edSeed.length == 32) {
            rgbSignature = new byte[64];
            // preHash takes precedence; otherwise Ed25519 uses the context variant only for a
            // non-empty context.
            if (preHash) {
                EdDsaSigning.signEd25519Prehashed2(data, 0, data.length, Boolean.valueOf(true), context, edPublicKey, edSeed, rgbSignature);
            } else if (context != null && context.length != 0) {
                EdDsaSigning.signEd25519Ctx2(data, 0, data.length, context, edPublicKey, edSeed, rgbSignature);
            } else {
                EdDsaSigning.signEd25519(data, 0, data.length, edPublicKey, edSeed, rgbSignature);
            }
        } else if (this.edSeed.length == 57) {
            rgbSignature = new byte[114];
            if (preHash) {
                EdDsaSigning.signEd448Prehashed2(data, 0, data.length, Boolean.valueOf(true), context, edPublicKey, edSeed, rgbSignature);
            } else  {
                // Ed448 always uses the context variant, with an empty context unless one is set.
                EdDsaSigning.signEd448Ctx2(data, 0, data.length, context, edPublicKey, edSeed, rgbSignature);
            }
        } else {
            throw new CryptoException3("Bad key material.");
        }
        return rgbSignature;
    }

    /**
     * @param data Message or the hash of the message that the signature will be verify.
     * @param rgbSignature The signature need to be verify.
     * @return Return "true" if the signature is valid. Otherwise, return "False"
     */
    public boolean verifyEdDsa(byte[] data, byte[] rgbSignature) throws CryptoException3  {
        if (useCng) {
            throw new CryptoException3("EdDSA is not available in CNG.");
        }

        // Invalid Checking:
        if (this.keyType == KEY_TYPE_CURVE25519) {
            // The public key length must agree with keyType; a mismatch or an unknown type returns
            // false rather than throwing.
            if (this.edPublicKey == null || this.edPublicKey.length != 32)
                return false;
        } else if (this.keyType == Executor2.KEY_TYPE_CURVE448) {
            if (this.edPublicKey == null || this.edPublicKey.length != 57)
                return false;
        } else {
            // Not recognize Curve Type.
            return false;
        }

        // Signature length is fixed per curve, 64 bytes for Ed25519 and 114 for Ed448; any other
        // length fails.
        if (this.edPublicKey.length == 32 ) {
            // EdDSA case:
            if (rgbSignature.length != 64) {
                return false;
            }
            if (preHash) {
                return EdDsaSigning.verifyEd25519Prehashed(data, 0, data.length, Boolean.valueOf(true), context, edPublicKey, rgbSignature);
            } else if (context != null && context.length != 0) {
                return EdDsaSigning.verifyEd25519Ctx(data, 0, data.length, context, edPublicKey, rgbSignature);
            } else {
                return EdDsaSigning.verifyEd25519(data, 0, data.length, edPublicKey, rgbSignature);
            }
        } else if (this.edPublicKey.length == 57) {
            if (rgbSignature.length != 114) {
                return false;
            }
            if (preHash) {
                return EdDsaSigning.verifyEd448Prehashed(data, 0, data.length, Boolean.valueOf(true), context, edPublicKey, rgbSignature);
            } else {
                return EdDsaSigning.verifyEd448Ctx(data, 0, data.length, context, edPublicKey, rgbSignature);
            }
        }
        return false;
    }

    /**
     * @return Return "true" if using Ed curve. Otherwise, return "False".
     */
    private boolean isEdCurve() {
        return (this.keyType == KEY_TYPE_CURVE448) || (this.keyType == KEY_TYPE_CURVE25519);
    }


    //------------------------------------------------- Helpers --------------------------------------------

    /**
     * Converts a DER-encoded signature into the raw r || s form; other input is returned unchanged.
     */
    protected static byte[] normalizeSignature(byte[] rgbSignature, int kt) {
        SignatureValues sdata = new SignatureValues();

        boolean isDer;
        isDer = DigestFactory.parseDer(rgbSignature, sdata);
        // Input that is not DER is returned as the same array, unchanged.
        if (!isDer) {
            return rgbSignature;
        }

        // Each half is padded or trimmed to the field length: for P-256 a 33-byte DER r with a
        // leading zero becomes 32 bytes, and a 31-byte one is padded to 32.
        int part = fieldLengthOf(kt);
        sdata.r = resizeBytes(sdata.r, part);
        sdata.s = resizeBytes(sdata.s, part);

        byte[] x = new byte[sdata.r.length + sdata.s.length];
        System.arraycopy(sdata.r, 0, x, 0, sdata.r.length);
        System.arraycopy(sdata.s, 0, x, sdata.r.length, sdata.s.length);
        return x;
    }

    /**
     * Test validity of the key pair. Any of the key parts may be missing, as long as either the private
     * value or both public coordinates are given.
     *
     * @param params
     *            curve parameters
     * @param d
     *            private key value
     * @param qx
     *            public key X coordinate
     * @param qy
     *            public key Y coordinate
     * @return true if the given public parts are a point on the curve, the private value is below the
     *         order, and both match when both are given
     */
    public static boolean validateKeyPair(EcCurveParams params, byte[] d, byte[] qx, byte[] qy) throws CryptoException3 {
        boolean isKnownGood = false, isValidPublic = false, isValidPrivate = false;
        int qxLength = (((qx == null) ? 0 : qx.length));
        int qyLength = (((qy == null) ? 0 : qy.length));
        int dLength = (((d == null) ? 0 : d.length));

        // At least the private value or both public coordinates are needed.
        if ((dLength == 0) && ((qxLength == 0) || (qyLength == 0))) {
            return false; // not enough for anything
        }

        BigInt2 a = new BigInt2();
        BigInt2 b = new BigInt2();
        BigInt2 t2 = new BigInt2();
        BigInt2 gx = new BigInt2();
        BigInt2 gy = new BigInt2();
        BigInt2 px = new BigInt2();
        BigInt2 t3 = new BigInt2();
        BigInt2 t1 = new BigInt2();
        BigInt2 nd = new BigInt2();
        BigInt2 x = new BigInt2();
        BigInt2 y = new BigInt2();

        BigInt2.fromByteRange(params.prime, 0, params.prime.length, t2);
        BigInt2.fromByteRange(params.order, 0, params.order.length, t1);
        EcCurveParams.reduceField(params.coefA, t2, a);
        EcCurveParams.reduceField(params.coefB, t2, b);
        EcCurveParams.reduceField(params.baseX, t2, gx);
        EcCurveParams.reduceField(params.baseY, t2, gy);
        if (qxLength > 0) {
            EcCurveParams.reduceField(qx, t2, x);
        }
        if (qyLength > 0) {
            EcCurveParams.reduceField(qy, t2, y);
        }
        if (dLength > 0) {
            BigInt2.fromByteRange(d, 0, d.length, nd);
        }

        // Check if public point is valid and satisfies equation
        if ((qxLength > 0) && (qyLength > 0)) {
            boolean ok;
            if (params.fieldType == 24577) {
                // Each public coordinate must give -1 from the coordinate check against the field
                // value before the curve equation is tested.
                ok = ((EcPointMath.checkCoordinatePrime(x, t2, t2) == -1) && (EcPointMath.checkCoordinatePrime(y, t2, t2) == -1));
            } else {
                ok = ((EcPointMath.checkCoordinateBinary(x, t2, t2) == -1) && (EcPointMath.checkCoordinateBinary(y, t2, t2) == -1));
            }
            if (!ok) {
                return false;
            }
            if (params.fieldType == 24577) {
                isKnownGood = EcPointMath.validatePointPrime(x, y, a, b, t2, params.coefficientMode);
            } else {
                isKnownGood = EcPointMath.validatePointBinary(x, y, a, b, t2, params.coefficientMode);
            }
            if (!isKnownGood) {
                return false;
            }
            isValidPublic = true;
        }

        // Check if private value is a valid key
        if (dLength > 0) {
            // The private value must be below the order.
            isKnownGood = BigInt2.greaterThan(t1, nd);
            if (!isKnownGood) {
                return false;
            }
            isValidPrivate = true;
        }

        // If both public and private are defined, validate public from multiplication
        if (isValidPrivate && isValidPublic) {
            // With both parts present, d * G is recomputed and both coordinates must match the
            // given public point exactly.
            if (params.fieldType == 24577) {
                EcPointMath.scalarMulPrime(gx, gy, t2, a, nd, params.coefficientMode, px, t3);
                isKnownGood = ((EcPointMath.checkCoordinatePrime(x, px, t2) == 0) && (EcPointMath.checkCoordinatePrime(y, t3, t2) == 0));
            } else {
                EcPointMath.scalarMulBinary(gx, gy, a, b, t2, nd, params.coefficientMode, px, t3);
                isKnownGood = ((EcPointMath.checkCoordinateBinary(x, px, t2) == 0) && (EcPointMath.checkCoordinateBinary(y, t3, t2) == 0));
            }
        }

        // With only one part given, the result comes from that part's own check.
        return isKnownGood;
    }

    /**
     * @return true if the key bundle holds an Ed25519 or Ed448 key.
     */
    public static boolean isEdKey(KeyBundle2 kp) {
        return kp.length == KEY_TYPE_CURVE448 || kp.length == KEY_TYPE_CURVE25519;
    }

}
