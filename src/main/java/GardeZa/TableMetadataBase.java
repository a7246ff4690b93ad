/*
 * Holds one elliptic-curve key on one of three fixed curves, indexed 0, 1 and 2, and uses it to
 * sign and verify hashes, derive key-agreement secrets and run a streaming ephemeral-key hybrid
 * encryption with a MAC. The key fields qx, qy, d and curve are shared by the signing, agreement
 * and cipher paths: getKey generates them when qx is unset, while setKey and importCngBlob load
 * them. Signing runs signHash into signManaged and verification runs verifyHash into
 * verifyManaged; agreement runs deriveKey or deriveWithInfo through checkPeerKey and
 * deriveSharedSecret into a KDF. Encryption runs exportPrivateBlob (directly or from
 * encryptUpdate), then encryptUpdate calls, then finishEncrypt; decryption runs startDecrypt, then
 * decryptChunk calls, then finishDecrypt, with cipher, mac, pendingHeader and pendingData carried
 * between calls. The algorithm setters only take effect when initCipher builds the cipher and MAC,
 * so they must be called before a stream starts.
 */
package GardeZa;

import java.math.BigInteger;

public class TableMetadataBase extends EccProvider
{

    /**
     * Returned by curveIndex when a parameter set matches none of the three known curves.
     */
    public static final int NOT_FOUND = -1;
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;

    /**
     * The three curve OIDs below are in curve-index order, P256 at 0, P384 at 1 and P521 at 2,
     * which is how curveIndexOfOid and oidOfCurve map them; OID_EC_PUBLIC_KEY takes no part in
     * that mapping.
     */
    public static final String OID_EC_PUBLIC_KEY = "1.2.840.10045.2.1";
    public static final String OID_P256 = "1.2.840.10045.3.1.7";
    public static final String OID_P384 = "1.3.132.0.34";
    public static final String OID_P521 = "1.3.132.0.35";
    /**
     * Mode names deriveKey picks from algorithmId: HMAC for ids 7 to 11, TLS_PRF for 12, HASH for
     * anything else.
     */
    public static String MODE_HASH = "HASH";
    public static String MODE_HMAC = "HMAC";
    public static String MODE_TLS_PRF = "TLS_PRF";
    public static String MODE_CONCAT = "SP800_56A_CONCAT";
    /**
     * These ids are the algorithmId values deriveKey accepts, each matching the case of the same
     * number in algorithmFor: HMAC_SHA256 = 8, for example, yields an HMACSHA256 instance keyed
     * with keyBytes, while TLS_PRF_ALG = 12 is routed to kdfWithSalt instead.
     */
    public static int HASH_SHA1 = 0;
    public static int HASH_SHA256 = 1;
    public static int HASH_SHA384 = 2;
    public static int HASH_SHA512 = 3;
    public static int HASH_MD2 = 4;
    public static int HASH_MD4 = 5;
    public static int HMAC_SHA256 = 8;
    public static int HMAC_SHA384 = 9;
    public static int HMAC_SHA512 = 10;
    public static int HMAC_MD5 = 11;
    public static int TLS_PRF_ALG = 12;

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int FLAG_CLEAR = 0;
    public static final int FLAG_SET = 1;
    public static final int FLAG_ENABLED = 1;
    public static final int FLAG_ACTIVE = 1;
    /**
     * KDF hash codes match the hashAlgorithm branches of initCipher, 0 for SHA1 through 4 for
     * SHA512, and the 0..4 range setHashAlgorithm accepts.
     */
    public static final int KDF_HASH_SHA1 = 0;
    public static final int KDF_HASH_SHA224 = 1;
    public static final int KDF_HASH_SHA256 = 2;
    public static final int KDF_HASH_SHA384 = 3;
    public static final int KDF_HASH_SHA512 = 4;
    /**
     * MAC codes match the hmacAlgorithm branches of initCipher; 5 is the highest value
     * setHmacAlgorithm allows and selects HMACRIPEMD160.
     */
    public static final int MAC_HMAC_SHA1 = 0;
    public static final int MAC_HMAC_SHA224 = 1;
    public static final int MAC_HMAC_SHA256 = 2;
    public static final int MAC_HMAC_SHA384 = 3;
    public static final int MAC_HMAC_SHA512 = 4;
    public static final int MAC_HMAC_RIPEMD160 = 5;
    /**
     * Cipher codes match cipherAlgorithm in initCipher: 0 builds 3DES with a 24-byte key, 1 builds
     * AES with a 16-byte key.
     */
    public static final int CIPHER_3DES = 0;
    public static final int CIPHER_AES = 1;
    /**
     * Key-order codes match kdfOrder in initCipher: 0 takes the cipher key from the front of the
     * derived material and the MAC key after it, 1 takes them the other way round.
     */
    public static final int KEY_ORDER_CIPHER_FIRST = 0;
    public static final int KEY_ORDER_MAC_FIRST = 1;

    /**
     * Maps a curve index to its parameter set; any index outside 0..2 gives null.
     */
    public static CurveParams curveOf(int index)
    {
        if (index == 0)
            return CurveParams.P256;
        if (index == 1)
            return CurveParams.P384;
        if (index == 2)
            return CurveParams.P521;
        return null;
    }

    /**
     * Identifies a parameter set by value, not by reference: prime, both coefficients, both
     * base-point coordinates and the order must all match one known curve, so a copy of P384's
     * fields returns 1. Fields go through bytesEqual, so a leading zero byte on either side does
     * not break a match, and a null field just fails to match; the curve argument itself must not
     * be null.
     */
    public static int curveIndex(CurveParams curve)
    {
        if (bytesEqual(curve.prime, CurveParams.P256.prime)
        && bytesEqual(curve.coeffA, CurveParams.P256.coeffA)
        && bytesEqual(curve.coeffB, CurveParams.P256.coeffB)
        && bytesEqual(curve.baseX, CurveParams.P256.baseX)
        && bytesEqual(curve.baseY, CurveParams.P256.baseY)
        && bytesEqual(curve.order, CurveParams.P256.order))
            return 0;
        if (bytesEqual(curve.prime, CurveParams.P384.prime)
        && bytesEqual(curve.coeffA, CurveParams.P384.coeffA)
        && bytesEqual(curve.coeffB, CurveParams.P384.coeffB)
        && bytesEqual(curve.baseX, CurveParams.P384.baseX)
        && bytesEqual(curve.baseY, CurveParams.P384.baseY)
        && bytesEqual(curve.order, CurveParams.P384.order))
            return 1;
        if (bytesEqual(curve.prime, CurveParams.P521.prime)
        && bytesEqual(curve.coeffA, CurveParams.P521.coeffA)
        && bytesEqual(curve.coeffB, CurveParams.P521.coeffB)
        && bytesEqual(curve.baseX, CurveParams.P521.baseX)
        && bytesEqual(curve.baseY, CurveParams.P521.baseY)
        && bytesEqual(curve.order, CurveParams.P521.order))
            return 2;
        return NOT_FOUND;
    }

    /**
     * The same array, or two nulls, counts as equal and exactly one null as unequal; otherwise the
     * contents are compared after CipherUtil.stripLeadingZero is applied to each side.
     */
    private static boolean bytesEqual(byte[] first, byte[] second)
    {
        if (first == second)
            return true;
        if (first == null || second == null)
            return false;
        return ByteBuilder2.contentEquals(CipherUtil.stripLeadingZero(first),
            CipherUtil.stripLeadingZero(second));
    }

    /**
     * Only the three curve OIDs count as supported; OID_EC_PUBLIC_KEY and any other string give
     * false.
     */
    public static boolean isSupportedOid(String oid)
    {
        return ByteUtil.stringEquals(oid, OID_P256)
            || ByteUtil.stringEquals(oid, OID_P384)
            || ByteUtil.stringEquals(oid, OID_P521);
    }

    /**
     * Inverse of oidOfCurve; an unknown OID gives -1.
     */
    public static int curveIndexOfOid(String oid)
    {
        if (ByteUtil.stringEquals(oid, OID_P256))
            return 0;
        if (ByteUtil.stringEquals(oid, OID_P384))
            return 1;
        if (ByteUtil.stringEquals(oid, OID_P521))
            return 2;
        return -1;
    }

    public static String oidOfCurve(int index)
    {
        if (index == 0)
            return OID_P256;
        if (index == 1)
            return OID_P384;
        if (index == 2)
            return OID_P521;
        return "";
    }

    /**
     * Bytes per coordinate for each curve index, the field size rounded up to whole bytes, e.g.
     * (521 + 7) / 8 = 66 for index 2; unknown indexes give -1.
     */
    public static int coordinateSize(int index)
    {
        if (index == 0)
            return 32;
        if (index == 1)
            return 48;
        if (index == 2)
            return 66;
        return -1;
    }

    /**
     * Builds the uncompressed form 0x04 followed by x then y, so two 32-byte coordinates give 65
     * bytes. Coordinates are copied as given with no padding, so callers size them first, for
     * instance with resizeMagnitude; asking for the compressed form throws ErrorUtil.
     */
    public static byte[] encodePoint(boolean compressed, byte[] x, byte[] y)
    {
        byte[] point = new byte[x.length + y.length + 1];
        if (compressed)
        {
            throw new ErrorUtil("Unsupported compressed point.");
        }
        else
        {
            point[0] = 4;
            System.arraycopy(x, 0, point, 1, x.length);
            System.arraycopy(y, 0, point, 1 + x.length, y.length);
        }
        return point;
    }

    /**
     * Skips one leading zero byte, then requires the 0x04 prefix, and any other prefix throws. The
     * half length is computed from the whole array, (length - 1) / 2, so a 65-byte point gives two
     * 32-byte halves; x and y must each hold at least that many bytes.
     */
    public static void decodePoint(byte[] point, byte[] x, byte[] y)
    {
        int offset = 0;
        if (point[0] == 0)
            offset++;

        if (point[offset] == 4)
        {
            int half = (point.length - 1) / 2;
            System.arraycopy(point, offset + 1, x, 0, half);
            System.arraycopy(point, offset + 1 + half, y, 0, half);
        }
        else
            throw new ErrorUtil("Unsupported compressed point.");
    }

    /**
     * curveIndex selects one of the three curves (0..2); the flags and algorithm codes that follow
     * configure signature output, optional key checking and the cipher, MAC and KDF that
     * initCipher assembles.
     */
    private int curveIndex;
    private boolean nativeMode;
    /**
     * When true, signManaged emits fixed-width r followed by s and truncates an over-long hash by
     * shifting; when false it emits DER.
     */
    private boolean rawFormat;
    private boolean validateKey;
    private int hashAlgorithm;
    private int hmacAlgorithm;
    private int cipherAlgorithm;
    /**
     * Passed to CipherUtil.setRoundCount when initCipher configures the symmetric cipher.
     */
    private int roundCount;
    /**
     * When zero, deriveKeyMaterial numbers its hash blocks from 0 instead of 1.
     */
    private int kdfCounter;
    /**
     * Passed to deriveSharedSecret as fHalf by initCipher, where it multiplies the private scalar
     * by the curve cofactor before the point multiplication.
     */
    private boolean reverseSecret;
    /**
     * One flag with two effects: initCipher prefixes the shared secret with the point header
     * before key derivation, and macFinal appends an 8-byte bit-length block before closing the
     * MAC.
     */
    private boolean appendInfo;
    /**
     * publicX is hashed after the counter in every deriveKeyMaterial block and publicY is the
     * extra data macFinal feeds to the MAC; both are independent of the key coordinates qx and qy.
     */
    private byte[] publicX;
    private byte[] publicY;
    /**
     * When non-empty it becomes the IV in initCipher; otherwise a zero IV is used.
     */
    private byte[] sharedInfo;
    private int kdfOrder;

    /**
     * Defaults: raw signatures, no key validation, SHA1 for the KDF, HMACSHA1, 3DES, two rounds,
     * KDF counter from 0, cipher key first, curve index 0 and the managed arithmetic path.
     */
    public TableMetadataBase()
    {
        rawFormat = true;
        validateKey = false;
        hashAlgorithm = 0;
        hmacAlgorithm = 0;
        cipherAlgorithm = 0;
        roundCount = 2;
        kdfCounter = 0;
        reverseSecret = false;
        appendInfo = false;
        kdfOrder = 0;
        curveIndex = 0;
        nativeMode = false;
    }

    public void setNativeMode(boolean nativeMode)
    {
        this.nativeMode = nativeMode;
    }

    public void setRawFormat(boolean rawFormat)
    {
        this.rawFormat = rawFormat;
    }

    public void setValidateKey(boolean validateKey)
    {
        this.validateKey = validateKey;
    }

    public void setKdfCounter(int kdfCounter)
    {
        this.kdfCounter = kdfCounter;
    }

    public void setReverseSecret(boolean reverseSecret)
    {
        this.reverseSecret = reverseSecret;
    }

    public void setAppendInfo(boolean appendInfo)
    {
        this.appendInfo = appendInfo;
    }

    /**
     * Each algorithm setter rejects codes outside the range its initCipher branches cover and
     * leaves the old value untouched when it throws.
     */
    public void setHashAlgorithm(int hashAlgorithm) throws ValidationException
    {
        if (hashAlgorithm < 0 || hashAlgorithm > 4)
            throw new ValidationException("Invalid hash algorithm");
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setHmacAlgorithm(int hmacAlgorithm) throws ValidationException
    {
        if (hmacAlgorithm < 0 || hmacAlgorithm > 5)
            throw new ValidationException("Invalid HMAC algorithm");
        this.hmacAlgorithm = hmacAlgorithm;
    }

    public void setCipherAlgorithm(int cipherAlgorithm) throws ValidationException
    {
        if (cipherAlgorithm < 0 || cipherAlgorithm > 1)
            throw new ValidationException("Invalid encryption algorithm");
        this.cipherAlgorithm = cipherAlgorithm;
    }

    /**
     * These setters keep the caller's array reference without copying it, so later changes to that
     * array show up in the next key derivation or MAC.
     */
    public void setSharedInfo(byte[] sharedInfo)
    {
        this.sharedInfo = sharedInfo;
    }

    public void setPublicX(byte[] publicX)
    {
        this.publicX = publicX;
    }

    public void setPublicY(byte[] publicY)
    {
        this.publicY = publicY;
    }

    /**
     * Writes the same flag as setAppendInfo, so enabling one enables both of its effects.
     */
    public void setMacEnabled(boolean macEnabled)
    {
        this.appendInfo = macEnabled;
    }

    /**
     * An index outside 0..2 is ignored without error and the previous curve stays; an already
     * loaded key is not cleared.
     */
    public void setCurve(int curveIndex)
    {
        if (curveIndex < 0 || curveIndex > 2)
            return;
        this.curveIndex = curveIndex;
    }

    public int getCurve()
    {
        return curveIndex;
    }

    /**
     * The current key: public coordinates, private value (null for a public-only key) and its
     * parameter set. Signing, verification, agreement and both cipher directions read these
     * fields.
     */
    private byte[] qx;
    private byte[] qy;
    private byte[] d;
    private CurveParams curve;

    /**
     * Creates a key when none is loaded, then returns a new EccKeyParams that shares, not copies,
     * the stored arrays, so changes to them alter this key. The private value is included only
     * when fPrivate is true.
     */
    @Override
    public EccKeyParams getKey(boolean fPrivate) throws ValidationException
    {
        if (qx == null)
        {
            if (nativeMode)
            {
                generateNativeKey();
            }
            else
            {
                // fillCurveParams picks a random scalar on the current curve index and computes
                // its public point; all four results are adopted as the stored key.
                EccKeyParams generated = new EccKeyParams();
                generated.curveId = curveIndex;
                fillCurveParams(generated);
                this.qx = generated.publicX;
                this.qy = generated.publicY;
                this.d = generated.privateValue;
                this.curve = generated.curveParams;
            }
        }
        EccKeyParams result = new EccKeyParams();
        result.curveId = curveIndex;
        result.publicX = qx;
        result.publicY = qy;
        if (fPrivate)
        {
            result.privateValue = d;
        }
        return result;
    }

    /**
     * Accepts the key only when both coordinates are present and BigInteger.intValue of each, the
     * low 32 bits of its unsigned value, is nonzero; otherwise it throws and the old key stays.
     * Coordinates and private value are copied, and a key without a private value clears any
     * earlier one, leaving a verify-only key.
     */
    @Override
    public void setKey(EccKeyParams key) throws ValidationException
    {
        if (key.publicX != null && (new BigInteger(1, key.publicX)).intValue() != 0 && key.publicY != null && (new BigInteger(1, key.publicY)).intValue() != 0)
        {
            this.qx = new byte[key.publicX.length];
            System.arraycopy(key.publicX, 0, this.qx, 0, this.qx.length);
            this.qy = new byte[key.publicY.length];
            System.arraycopy(key.publicY, 0, this.qy, 0, this.qy.length);
            if (key.privateValue != null)
            {
                this.d = new byte[key.privateValue.length];
                System.arraycopy(key.privateValue, 0, this.d, 0, this.d.length);
            }
            else
            {
                this.d = null;
            }
            // Curve index and parameter object are taken from the argument as they are, the
            // parameters by reference; the point is not checked against that curve here.
            this.curveIndex = key.curveId;
            this.curve = key.curveParams;
            return;
        }
        throw new ValidationException("Specified ECC parameters are invalid.");
    }

    /**
     * The hash argument is either an algorithm name or a HashAlgorithm instance, resolved by
     * toDigest before the data is digested and signed.
     */
    public byte[] signWithHash(byte[] data, Object hash) throws CryptoException3
    {
        return signHash(toDigest(hash).digest(data));
    }

    /**
     * signData and verifyData always digest with Sha1Digest3, so they only interoperate with
     * signatures made over that digest.
     */
    public byte[] signData(byte[] data) throws CryptoException3
    {
        return signHash((new Sha1Digest3()).digest(data));
    }

    public boolean verifyData(byte[] data, byte[] signature) throws CryptoException3
    {
        return verifyHash((new Sha1Digest3()).digest(data), signature);
    }

    /**
     * Checks run in this order, each throwing before any arithmetic: null hash, missing public
     * coordinates, then missing private value.
     */
    public byte[] signHash(byte[] hash) throws ValidationException
    {
        if (hash == null)
            throw new NullParameterException("rgbHash");
        if (qx == null || qy == null)
            throw new ValidationException("ECC parameters not set.");
        if (d == null)
            throw new ValidationException("Cannot sign without a private key.");
        if (nativeMode)
            return signNative(hash);
        return signManaged(hash);
    }

    /**
     * Verification needs only the public coordinates; a null hash or signature throws rather than
     * returning false.
     */
    public boolean verifyHash(byte[] hash, byte[] signature) throws ValidationException
    {
        if (hash == null)
            throw new NullParameterException("rgbHash");
        if (signature == null)
            throw new NullParameterException("rgbSignature");
        if (qx == null || qy == null)
            throw new ValidationException("ECC parameters not set.");
        if (nativeMode)
            return verifyNative(hash, signature);
        return verifyManaged(hash, signature);
    }

    /**
     * algorithmId chooses the derivation: 12 is the salted TLS-style mask, 7 to 11 an HMAC keyed
     * with keyBytes, any other value the plain hash algorithmFor returns.
     */
    public byte[] deriveKey(EccKeyParams peer, int algorithmId, byte[] tlsLabel, byte[] tlsSeed, byte[] keyBytes) throws CryptoException3
    {
        if (nativeMode)
        {
            String mode = MODE_HASH;
            if (algorithmId >= 7 && algorithmId <= 11)
                mode = MODE_HMAC;
            else if (algorithmId == 12)
                mode = MODE_TLS_PRF;
            return deriveNative(peer, mode, algorithmId, tlsLabel, tlsSeed, keyBytes);
        }
        return deriveManaged(peer, algorithmId, tlsLabel, tlsSeed, keyBytes);
    }

    /**
     * The five arrays become the fixed info of the KDF, concatenated in parameter order by
     * deriveWithInfoManaged.
     */
    public byte[] deriveWithInfo(EccKeyParams peer, byte[] otherInfoAlgorithmID, byte[] otherInfoUInfo, byte[] otherInfoVInfo, byte[] otherInfoPubInfo, byte[] otherInfoPrivInfo) throws CryptoException3
    {
        if (nativeMode)
        {
            return deriveWithInfoNative(peer, otherInfoAlgorithmID, otherInfoUInfo, otherInfoVInfo, otherInfoPubInfo, otherInfoPrivInfo);
        }
        return deriveWithInfoManaged(peer, otherInfoAlgorithmID, otherInfoUInfo, otherInfoVInfo, otherInfoPubInfo, otherInfoPrivInfo);
    }

    /**
     * Names follow the same id numbering as algorithmFor: ids 7 to 11 give the digest underneath
     * the HMAC, and 12 or any unknown id gives an empty name.
     */
    private static String hashNameOf(int code)
    {
        switch (code)
        {
            case 0:
               return "SHA1";
            case 1:
               return "SHA256";
            case 2:
               return "SHA384";
            case 3:
               return "SHA512";
            case 4:
               return "MD2";
            case 5:
               return "MD4";
            case 6:
               return "MD5";
            case 7:
               return "SHA1";
            case 8:
               return "SHA256";
            case 9:
               return "SHA384";
            case 10:
               return "SHA512";
            case 11:
               return "MD5";
            case 12:
               return "";
            default:
                return "";
        }
    }

    /**
     * Agreement preconditions, checked in this order: own public coordinates, own private value, a
     * peer with both coordinates, then the same curve index. Curves are compared by index only,
     * not by parameters.
     */
    private void checkPeerKey(EccKeyParams peer) throws ValidationException
    {
        if (qx == null || qy == null)
            throw new ValidationException("ECC parameters not set.");
        if (d == null)
            throw new ValidationException("Cannot compute agreement without a private key.");
        if (peer == null || peer.publicX == null || peer.publicY == null)
            throw new ValidationException("ECDH public key not set.");
        if (curveIndex != peer.curveId)
            throw new ValidationException("This operation must be performed with the same curve.");
    }

    private byte[] deriveNative(EccKeyParams peer, String mode, int algorithmId, byte[] tlsLabel, byte[] tlsSeed, byte[] keyBytes) throws ValidationException
    {
        checkPeerKey(peer);
        if ((mode == MODE_TLS_PRF) && (tlsLabel == null || tlsSeed == null || tlsSeed.length == 0 || tlsLabel.length == 0))
            throw new ValidationException("TLSSeed and TLSLabel must be set.");
        if ((mode == MODE_TLS_PRF) && (tlsSeed.length != 64))
            throw new ValidationException("TLSSeed must be 64 bytes long.");
        if ((mode == MODE_TLS_PRF) && (tlsLabel == null || tlsLabel.length <= 0))
            throw new ValidationException("TLSLabel must be specified.");

        throw new ErrorUtil(702, "Not implemented.");
    }

    private byte[] deriveWithInfoNative(EccKeyParams peer, byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo, byte[] suppPrivInfo) throws ValidationException
    {
        checkPeerKey(peer);
        if (algorithmId == null || algorithmId.length <= 0)
            throw new ValidationException("AlgorithmID must be specified.");
        if (partyUInfo == null || partyUInfo.length <= 0)
            throw new ValidationException("PartyUInfo must be specified.");
        if (partyVInfo == null || partyVInfo.length <= 0)
            throw new ValidationException("PartyVInfo  must be specified.");

        throw new ErrorUtil(702, "Not implemented.");
    }

    /**
     * Layout: an 8-byte header, then equal-length X, Y and optionally a third component. When byte
     * 3 is even the body splits into three parts and the third becomes d; when odd it splits into
     * two and only qx and qy are replaced. The curve index is not changed.
     */
    public void importCngBlob(byte[] blob)
    {
        // 8-byte header, then X, Y and, when the blob carries it, the private value
        boolean noPrivate = (blob[3] % 2) == 0;
        // Component length is (length - 8) divided by the part count and must be at least 32; a
        // 104-byte blob with an even byte 3 yields three 32-byte parts, and leftover bytes that
        // don't fill a part are ignored.
        int partSize = 2;
        if (noPrivate)
        {
            partSize = 3;
        }
        int componentLength = (blob.length - 8) / partSize;
        if (componentLength < 32)
            throw new ErrorUtil("Invalid CNGKey");
        qx = new byte[componentLength];
        qy = new byte[componentLength];
        int offset = 8;
        System.arraycopy(blob, offset, qx, 0, qx.length);
        offset += componentLength;
        System.arraycopy(blob, offset, qy, 0, qy.length);
        if (noPrivate)
        {
            d = new byte[componentLength];
            System.arraycopy(blob, offset + componentLength, d, 0, d.length);
        }

    }

    /**
     * With no key loaded the result is the shared empty array rather than an error.
     */
    public byte[] exportBlob(boolean fPrivate, boolean fLittleEndian)
    {
        if (qx == null || qx.length <= 0)
            return EMPTY_BYTES;
        return exportNative(qx, qy, d, fPrivate, fLittleEndian);
    }

    /**
     * Drops the key so the next getKey generates a fresh one; the curve index, algorithm settings
     * and any stream state are kept.
     */
    public void clearKey()
    {
        qx = null;
        qy = null;
        d = null;
    }

    private byte[] exportNative(byte[] qx, byte[] qy, byte[] d, boolean fPrivate, boolean fLittleEndian)
    {
        throw new ErrorUtil(702, "Not implemented.");
    }

    /**
     * Pads or trims a big-endian magnitude toward length. A shorter array gets leading zeros, [01]
     * with length 3 becoming [00 00 01]; a longer one loses leading zero bytes only while still
     * longer, [00 00 AB] with length 2 becoming [00 AB]. Non-zero leading bytes are never removed,
     * so [AB CD EF] with length 2 comes back unchanged, and null comes back as null.
     */
    public static byte[] resizeMagnitude(byte[] field, int length)
    {
        if (field == null)
            return field;
        if (field.length != length)
        {
            if (field.length < length)
            {
                // pad with leading zeros
                ByteBuilder2 padded = new ByteBuilder2();
                while (padded.length() + field.length < length)
                {
                    padded.appendByte((byte) 0);
                }
                padded.appendBytes(field);
                return padded.toByteArray();
            }
            else
            {
                while (field.length > 0 && field[0] == 0)
                {
                    if (field.length > length)
                    {
                        field = CipherUtil.stripLeadingZero(field);
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        return field;
    }

    /**
     * Same result as resizeMagnitude under another name.
     */
    public static byte[] toFixedLength(byte[] field, int length) { return resizeMagnitude(field, length); }

    private String providerAlgorithmName()
    {
        switch (curveIndex)
        {
            case 0:
                return CURVE_NAME_P256;
            case 1:
                return CURVE_NAME_P384;
            case 2:
                return CURVE_NAME_P521;
            default:
                return "";
        }
    }

    private static String PROVIDER_NAME = "Microsoft Software Key Storage Provider";
    private static int DEFAULT_MODE = 2;
    /**
     * Shared zero-length array returned for empty results and substituted for null inputs in the
     * KDF and MAC paths.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private static String CURVE_NAME_P256 = "ECDSA_P256";
    private static String CURVE_NAME_P384 = "ECDSA_P384";
    private static String CURVE_NAME_P521 = "ECDSA_P521";

    private void ignoreMode(int cngMode)
    {
    }

    private void clearState()
    {
    }

    private byte[] signNative(byte[] hash)
    {
        throw new ErrorUtil(702, "Not implemented.");
    }

    private boolean verifyNative(byte[] hash, byte[] signature)
    {
        throw new ErrorUtil(702, "Not implemented.");
    }

    private void generateNativeKey() throws ValidationException
    {
        throw new ErrorUtil(702, "Not implemented.");
    }

    private void prepareState(byte[] qx, byte[] qy, byte[] d, boolean fPrivate, boolean fPublic)
    {
    }

    @Override
    public String getAlgorithmName()
    {
        return "";
    }

    @Override
    public String getKeyFormat()
    {
        return "";
    }

    /**
     * A String is resolved through CipherUtil.createKeyAlgorithm, a HashAlgorithm is used as is,
     * null throws NullParameterException and any other type throws IllegalArgumentException.
     */
    private static HashAlgorithm toDigest(Object halg) throws CryptoException3
    {
        if (halg == null)
            throw new NullParameterException("halg");
        HashAlgorithm hash = null;
        if (halg instanceof String)
        {
            hash = CipherUtil.createKeyAlgorithm((String) halg);
        }
        else if (halg instanceof HashAlgorithm)
        {
            hash = (HashAlgorithm) halg;
        }
        else
            throw new IllegalArgumentException("EC requires a hash.");
        return hash;
    }

    /**
     * Creates the parameter object on first use and re-targets it whenever setCurve has changed
     * the index since; every managed operation calls it before reading curve fields.
     */
    private void ensureCurve() throws ValidationException
    {
        if (curve == null)
            curve = new CurveParams();
        if (curve.getCurveId() != this.curveIndex)
            curve.setCurveId(this.curveIndex);
    }

    /**
     * The parameters must exist and pass isValid. The key is tested against them only when
     * validateKey is set, which costs a scalar multiplication when d and both coordinates are
     * present.
     */
    private void validateCurve() throws ValidationException
    {
        if (curve == null || !(curve.isValid()))
            throw new ValidationException("Invalid curve parameters");
        if (validateKey && !isValidKey(curve, d, qx, qy))
            throw new ValidationException("The key is invalid");
    }

    /**
     * Key generation on the curve named by keyParams.curveId: the locals hold the prime (n), order
     * (u), base point (a, b) and coefficients (d, m), converted to field elements modulo the
     * prime. The results are written back into keyParams.
     */
    private static void fillCurveParams(EccKeyParams keyParams) throws ValidationException
    {
        if (keyParams.curveParams == null)
            keyParams.curveParams = new CurveParams();
        CurveParams curve = keyParams.curveParams;
        if (curve.getCurveId() != keyParams.curveId)
            curve.setCurveId(keyParams.curveId);

        BigNum a = new BigNum();
        BigNum b = new BigNum();
        BigNum m = new BigNum();
        BigNum n = new BigNum();
        BigNum u = new BigNum();
        BigNum d = new BigNum();
        BigNum x = new BigNum();
        BigNum y = new BigNum();
        BigNum w = new BigNum();
        BigNum tm = new BigNum();
        BigNum.fromBytes(curve.prime, 0, curve.prime.length, n);
        BigNum.fromBytes(curve.order, 0, curve.order.length, u);
        CurveParams.toFieldElement(curve.baseX, n, a);
        CurveParams.toFieldElement(curve.baseY, n, b);
        CurveParams.toFieldElement(curve.coeffA, n, d);
        CurveParams.toFieldElement(curve.coeffB, n, m);
        // random private value in [1, order)
        do
        {
            // The random value is sized to the order's word count and reduced with the order into
            // x; the draw repeats while x is zero, so the private scalar is never zero.
            BigNum.setRandom(w, u.wordCount);

            BigNum.divide(w, u, x);
        }
        while (BigNum.isZero(x));

        // fieldType 24577 selects the prime-field multiply and 24578 the binary-field one, and any
        // other value throws; either way the public point is the scalar times the base point,
        // written into y and tm.
        if (curve.fieldType == 24577)
        {
            EcMath.multiplyPrime(a, b, n, d, x, curve.arithmeticMode, y, tm);
        }
        else if (curve.fieldType == 24578)
        {
            EcMath.multiplyBinary(a, b, d, m, n, x, curve.arithmeticMode, y, tm);
        }
        else
        {
            throw new ValidationException("Unsupported field");
        }

        // EcMath.toBytes output is stored directly, without padding to coordinate size.
        keyParams.privateValue = EcMath.toBytes(x);
        keyParams.publicX = EcMath.toBytes(y);
        keyParams.publicY = EcMath.toBytes(tm);

    }

    /**
     * ECDSA signing with the stored private value. Despite their names, local p is the curve order
     * and n the prime, so bnA holds the order and bnD the prime for the rest of the method.
     */
    private byte[] signManaged(byte[] hash) throws ValidationException
    {

        ensureCurve();
        byte[] p = curve.order;
        byte[] n = curve.prime;
        byte[] k = d;
        byte[] a = curve.coeffA;
        byte[] b = curve.coeffB;
        byte[] gx = curve.baseX;
        byte[] gy = curve.baseY;
        int m = curve.arithmeticMode;
        int field = curve.fieldType;
        // Every curve field and the private value must be present and non-empty, otherwise nothing
        // is computed.
        if (p == null || p.length == 0 || n == null || n.length == 0 || k == null
                || k.length == 0 || a == null || a.length == 0
                || b == null || b.length == 0 || gx == null || gx.length == 0 || gy == null
                || gy.length == 0)
            throw new ValidationException("Bad key material.");

        validateCurve();
        BigNum bnZ = new BigNum();
        BigNum bnGx = new BigNum();
        BigNum bnGy = new BigNum();
        BigNum bnM = new BigNum();
        BigNum bnN = new BigNum();
        BigNum bnA = new BigNum();
        BigNum bnD = new BigNum();
        BigNum bnKey = new BigNum();
        BigNum bnR = new BigNum();
        BigNum bnS = new BigNum();
        BigNum bnKx = new BigNum();
        BigNum bnKr = new BigNum();
        BigNum bnKll = new BigNum();
        BigNum bnKinv = new BigNum();
        BigNum bnTm = new BigNum();

        BigNum.fromBytes(n, 0, n.length, bnD);
        BigNum.fromBytes(p, 0, p.length, bnA);

        CurveParams.toFieldElement(gx, bnD, bnGx);
        CurveParams.toFieldElement(gy, bnD, bnGy);
        CurveParams.toFieldElement(a, bnD, bnM);
        CurveParams.toFieldElement(b, bnD, bnN);
        // len is the byte width of each raw signature half, (lowestSetBit of the order + 7) >> 3,
        // so a result of 256 gives 32; it also sizes the random nonce.
        int len = BigNum.lowestSetBit(bnA) + 7 >> 3;

        BigNum.fromBytes(hash, 0, hash.length, bnZ);
        BigNum.fromBytes(k, 0, k.length, bnKey);

        if (!rawFormat)
        {

            if (BigNum.isGreaterThan(bnA, bnZ))
            {
                BigNum.divide(bnZ, bnA, bnTm);
                BigNum.copy(bnZ, bnTm);

            }

        }
        else
        {
            // Raw mode keeps only the leading bits of the hash: when the hash has more bits than
            // the count taken from the order, z is shifted right by the excess. A 64-byte hash
            // against a count of 256 drops 512 - 256 = 256 bits; a hash with fewer bits is used
            // whole.
            int nbits = (hash.length << 3) - BigNum.lowestSetBit(bnA);
            if (nbits > 0)
            {
                BigNum.shiftRight(bnZ, nbits);

            }

        }
        byte[] result;
        // The outer loop is left on its first pass by the break in either encoding branch.
        do
        {

            do
            {

                // Nonce k: (len + 3) >> 2 random words, 8 for len 32, reduced with the order; a
                // zero reduction becomes 1, so k is never zero.
                BigNum.setRandom(bnKll, len + 3 >> 2);

                BigNum.divide(bnKll, bnA, bnTm);

                if (BigNum.isZero(bnTm))
                {
                    BigNum.addWord(bnTm, 1, bnKll);

                }
                else
                {
                    BigNum.copy(bnKll, bnTm);

                }

                // R = k·G through the routine for the field type, and r is R.x reduced with the
                // order; a new nonce is drawn while r is zero.
                if (field == 24577)
                {
                    EcMath.multiplyPrime(bnGx, bnGy, bnD, bnM, bnKll, m, bnKx, bnKr);
                }
                else if (field == 24578)
                {
                    EcMath.multiplyBinary(bnGx, bnGy, bnM, bnN, bnD, bnKll, m, bnKx, bnKr);
                }
                else
                {
                    throw new ValidationException("Unsupported field");
                }

                BigNum.divide(bnKx, bnA, bnR);

            }
            while (BigNum.isZero(bnR));
            // s = k⁻¹·(z + r·d) reduced with the order, built step by step: the inverse into
            // bnKinv, r·d into bnKr, plus z into bnKx, times the inverse back into bnKr. The
            // scratch variables are reused, so reordering these lines changes the result.
            BigNum.modInverse(bnKll, bnA, bnTm, bnKinv);
            BigNum.multiply(bnKey, bnR, bnKr);
            BigNum.add(bnKr, bnZ, bnKx);
            BigNum.multiply(bnKx, bnKinv, bnKr);
            BigNum.divide(bnKr, bnA, bnS);

            byte[] big_r = EcMath.toBytes(bnR);
            byte[] big_s = EcMath.toBytes(bnS);
            // Raw output is r then s, each resized to len, so a 32-byte len always gives 64 bytes
            // and a short value is left-padded with zeros.
            if (rawFormat)
            {
                big_r = resizeMagnitude(big_r, len);
                big_s = resizeMagnitude(big_s, len);
                result = new byte[big_r.length + big_s.length];
                System.arraycopy(big_r, 0, result, 0, big_r.length);
                System.arraycopy(big_s, 0, result, big_r.length, big_s.length);
                break;
            }
            else
            {
                // DER: SEQUENCE { INTEGER r, INTEGER s }
                if (big_r.length > 0 && (big_r[0] & 0x80) != 0)
                    big_r = resizeMagnitude(big_r, big_r.length + 1);
                // An INTEGER whose top bit is set, r above or s here, gains exactly one leading
                // zero byte so it is read as positive.
                if (big_s.length > 0 && (big_s[0] & 0x80) != 0)
                    big_s = resizeMagnitude(big_s, big_s.length + 1);
                // seqLen counts two tag-and-length pairs (4 bytes) plus both integers; above 127
                // the long form 0x81 adds a header byte. r 33 and s 32 bytes give 69 and a 71-byte
                // result starting 30 45, while 67 and 67 give 138 and a 141-byte result starting
                // 30 81 8A.
                int seqLen = big_r.length + big_s.length + 4;
                result = new byte[seqLen + (seqLen > 127 ? 3 : 2)];
                int offset = 0;
                result[offset++] = 48;
                if (seqLen > 127)
                    result[offset++] = (byte) 0x81;
                result[offset++] = (byte) (seqLen & 0xFF);
                result[offset++] = 2;
                result[offset++] = (byte) (big_r.length & 0xFF);

                System.arraycopy(big_r, 0, result, offset, big_r.length);
                offset += big_r.length;
                result[offset++] = 2;
                result[offset++] = (byte) (big_s.length & 0xFF);

                System.arraycopy(big_s, 0, result, offset, big_s.length);
                break;
            }
        }
        while (true);
        return result;

    }

    /**
     * ECDSA verification against the stored public point. The signature format is detected with
     * CipherUtil.isDerSequence rather than taken from rawFormat, and that detection also decides
     * how the hash is reduced.
     */
    private boolean verifyManaged(byte[] hash, byte[] signature) throws ValidationException
    {
        ensureCurve();
        validateCurve();
        boolean isDer = CipherUtil.isDerSequence(signature);
        byte[] big_r;
        byte[] big_s;
        byte[] qx = this.qx;
        byte[] qy = this.qy;
        if (isDer)
        {
            // Fixed offsets: byte 1 is the sequence length, byte 3 r's length, and r starts at 4;
            // the byte after r is skipped as s's tag, then s's length and bytes follow. For 30 44
            // 02 20 r 02 20 s, r is 32 bytes, s's length sits at 4 + 32 + 1 = 37, and 68 = 32 + 32
            // + 4 passes the total check.
            byte resCnt = signature[1];

            int offset = 3;
            big_r = new byte[signature[offset++]];
            System.arraycopy(signature, offset, big_r, 0, big_r.length);
            offset += big_r.length + 1;

            int s_size = (int) signature[offset++];
            if (s_size <= 0)
                return false;
            big_s = new byte[s_size];
            System.arraycopy(signature, offset, big_s, 0, big_s.length);
            if (resCnt != big_s.length + big_r.length + 4)
                return false;

        }
        else
        {
            // A raw signature is split in half, with an odd length giving s the extra byte, so 65
            // bytes yield a 32-byte r and a 33-byte s.
            int half = signature.length / 2;
            big_r = new byte[half];
            System.arraycopy(signature, 0, big_r, 0, half);
            int size = signature.length - half;
            if (size <= 0)
                return false;
            big_s = new byte[size];
            System.arraycopy(signature, half, big_s, 0, size);

        }

        byte[] p = curve.order;
        byte[] n = curve.prime;
        byte[] a = curve.coeffA;
        byte[] b = curve.coeffB;
        byte[] gx = curve.baseX;
        byte[] gy = curve.baseY;
        int m = curve.arithmeticMode;
        int field = curve.fieldType;

        if (p == null || p.length == 0 || n == null || n.length == 0 || a == null
                || a.length == 0 || b == null || b.length == 0 || gx == null || gx.length == 0 || gy == null || gy.length == 0
                || qx == null || qx.length == 0 || qy == null || qy.length == 0)
            throw new ValidationException("Bad key material.");

        BigNum bnZ = new BigNum();
        BigNum bnGx = new BigNum();
        BigNum bnGy = new BigNum();
        BigNum bnM = new BigNum();
        BigNum bnN = new BigNum();
        BigNum bnA = new BigNum();
        BigNum bnD = new BigNum();
        BigNum bnQx = new BigNum();
        BigNum bnQy = new BigNum();
        BigNum bnR = new BigNum();
        BigNum bnS = new BigNum();
        BigNum bnW = new BigNum();
        BigNum bnP1x = new BigNum();
        BigNum bnP1y = new BigNum();
        BigNum bnP2x = new BigNum();
        BigNum bnP2y = new BigNum();
        BigNum bnU1 = new BigNum();
        BigNum bnU2 = new BigNum();
        BigNum bnTm = new BigNum();

        BigNum.fromBytes(n, 0, n.length, bnD);
        BigNum.fromBytes(p, 0, p.length, bnA);
        CurveParams.toFieldElement(gx, bnD, bnGx);
        CurveParams.toFieldElement(gy, bnD, bnGy);
        CurveParams.toFieldElement(a, bnD, bnM);
        CurveParams.toFieldElement(b, bnD, bnN);

        // len comes from the prime here, (lowestSetBit + 7) >> 3; a public coordinate with more
        // bytes than that is rejected before any arithmetic.
        int len = BigNum.lowestSetBit(bnD) + 7 >> 3;
        if (qx.length > len)
            return false;
        if (qy.length > len)
            return false;
        CurveParams.toFieldElement(qx, bnD, bnQx);
        CurveParams.toFieldElement(qy, bnD, bnQy);

        BigNum.fromBytes(hash, 0, hash.length, bnZ);
        BigNum.fromBytes(big_r, 0, big_r.length, bnR);
        BigNum.fromBytes(big_s, 0, big_s.length, bnS);

        // Same hash reduction as signManaged, with the DER branch matching non-raw signing and the
        // other branch matching raw signing.
        if (isDer)
        {

            if (BigNum.isGreaterThan(bnA, bnZ))
            {
                BigNum.divide(bnZ, bnA, bnTm);
                BigNum.copy(bnZ, bnTm);

            }

        }
        else
        {
            int nbits = (hash.length << 3) - BigNum.lowestSetBit(bnA);

            if (nbits > 0)
            {
                BigNum.shiftRight(bnZ, nbits);

            }

        }

        // Rejects r or s when greater than the order, and either when zero.
        if (BigNum.isGreaterThan(bnR, bnA))

            return false;

        if (BigNum.isGreaterThan(bnS, bnA))
            return false;

        if (BigNum.isZero(bnR))
            return false;

        if (BigNum.isZero(bnS))

            return false;

        // w = s⁻¹, then u1 = z·w and u2 = r·w, each reduced with the order; bnTm is scratch
        // between the steps.
        BigNum.modInverse(bnS, bnA, bnTm, bnW);

        BigNum.multiply(bnW, bnZ, bnTm);

        BigNum.divide(bnTm, bnA, bnU1);

        BigNum.multiply(bnW, bnR, bnTm);

        BigNum.divide(bnTm, bnA, bnU2);

        // P = u1·G + u2·Q through the routines for the field type; the sum is written over bnGx
        // and bnGy, whose base-point values are no longer needed.
        if (field == 24577)
        {
            EcMath.multiplyPrime(bnGx, bnGy, bnD, bnM, bnU1, m, bnP1x, bnP1y);
            EcMath.multiplyPrime(bnQx, bnQy, bnD, bnM, bnU2, m, bnP2x, bnP2y);
            EcMath.addPrime(bnP1x, bnP1y, bnP2x, bnP2y, bnD, bnM, m, bnGx, bnGy);
        }
        else if (field == 24578)
        {
            EcMath.multiplyBinary(bnGx, bnGy, bnM, bnN, bnD, bnU1, m, bnP1x, bnP1y);
            EcMath.multiplyBinary(bnQx, bnQy, bnM, bnN, bnD, bnU2, m, bnP2x, bnP2y);
            EcMath.addBinary(bnP1x, bnP1y, bnP2x, bnP2y, bnM, bnD, m, bnGx, bnGy);
        }
        else
        {
            throw new ValidationException("Unsupported field");
        }

        // A sum whose x has no words fails; otherwise the signature holds when P.x reduced with
        // the order equals r.
        if (bnGx.wordCount == 0)
            return false;

        BigNum.divide(bnGx, bnA, bnTm);

        return BigNum.isEqual(bnTm, bnR);

    }

    /**
     * The raw shared secret is computed first, then run through the KDF algorithmId selects; id 8,
     * for example, returns HMACSHA256 keyed with keyBytes over label, then secret, then seed.
     */
    private byte[] deriveManaged(EccKeyParams peer, int algorithmId, byte[] tlsLabel, byte[] tlsSeed, byte[] keyBytes) throws CryptoException3
    {
        ensureCurve();
        validateCurve();
        checkPeerKey(peer);
        byte[] kb = deriveSharedSecret(d, peer, false);

        // The TLS-style path returns a fixed 48 bytes from the secret with the label as prefix and
        // the seed after it; keyBytes plays no part.
        if (algorithmId == 12)
        {
            byte[] result = kdfWithSalt(kb, tlsLabel, tlsSeed, 48);
            return result;
        }

        HashAlgorithm algorithm = algorithmFor(algorithmId);
        if (algorithmId >= 7 && algorithmId <= 11)
            ((BinaryValue4) algorithm).setKey(keyBytes);
        byte[] result = null;
        // A null label or seed counts as empty. Data goes in as label, secret, seed, and
        // processBytes closes the computation before getKeyBytes reads the digest.
        if (tlsLabel == null)
            tlsLabel = EMPTY_BYTES;
        if (tlsSeed == null)
            tlsSeed = EMPTY_BYTES;
        algorithm.transformBlock(tlsLabel, 0, tlsLabel.length, tlsLabel, 0);
        algorithm.transformBlock(kb, 0, kb.length, kb, 0);
        algorithm.processBytes(tlsSeed, 0, tlsSeed.length);
        result = CipherUtil.getKeyBytes(algorithm);
        return result;
    }

    /**
     * Concatenation-style KDF: AlgorithmID, PartyUInfo and PartyVInfo are required and non-empty,
     * while SuppPubInfo and SuppPrivInfo are optional.
     */
    private byte[] deriveWithInfoManaged(EccKeyParams peer, byte[] alg_info, byte[] u_info, byte[] v_info, byte[] pub_info, byte[] priv_info) throws CryptoException3
    {
        ensureCurve();
        validateCurve();
        checkPeerKey(peer);
        if (alg_info == null || alg_info.length <= 0)
            throw new ValidationException("AlgorithmID must be specified.");
        if (u_info == null || u_info.length <= 0)
            throw new ValidationException("PartyUInfo must be specified.");
        if (v_info == null || v_info.length <= 0)
            throw new ValidationException("PartyVInfo  must be specified.");

        byte[] kb = deriveSharedSecret(d, peer, false);

        // Null optional parts add nothing, so 2-, 5- and 5-byte required parts with both optional
        // ones null give 12 bytes of fixed info.
        byte[] ki = new byte[alg_info.length + u_info.length + v_info.length + (pub_info == null ? 0 : pub_info.length) + (priv_info == null ? 0 : priv_info.length)];
        int offset = 0;
        System.arraycopy(alg_info, 0, ki, offset, alg_info.length);
        offset += alg_info.length;
        System.arraycopy(u_info, 0, ki, offset, u_info.length);
        offset += u_info.length;
        System.arraycopy(v_info, 0, ki, offset, v_info.length);
        offset += v_info.length;
        if (pub_info != null)
        {
            System.arraycopy(pub_info, 0, ki, offset, pub_info.length);
            offset += pub_info.length;
        }

        if (priv_info != null)
        {
            System.arraycopy(priv_info, 0, ki, offset, priv_info.length);
        }

        // Always 32 bytes from SHA256, which is a single KDF block.
        byte[] result = hashKdf(kb, CipherUtil.createKeyAlgorithm("SHA256"), 32, ki);
        return result;
    }

    /**
     * Block k is H(4-byte counter k, then the secret, then info) for k from 1 to c, where c =
     * length / hash size with a minimum of 1, and each block is copied whole. length is meant to
     * be a whole number of hash outputs, as in the 32-byte SHA256 call above.
     */
    private static byte[] hashKdf(byte[] kb, HashAlgorithm algorithm, int length, byte[] info)
            throws CryptoException3
    {
        byte[] mac = null;
        int hashLength = CipherUtil.getKeySize(algorithm) / 8;
        int c = length / hashLength;
        if (c < 1)
            c = 1;

        int k = 1;
        byte[] result = new byte[length];
        if (info == null)
            info = EMPTY_BYTES;
        while (k <= c)
        {
            mac = ByteUtil.intToBytes(k, 4);
            // Re-initializing each round keeps every block independent of the previous one.
            algorithm.initialize();
            algorithm.transformBlock(mac, 0, mac.length, mac, 0);
            algorithm.transformBlock(kb, 0, kb.length, kb, 0);
            algorithm.processBytes(info, 0, info.length);
            mac = CipherUtil.getKeyBytes(algorithm);
            System.arraycopy(mac, 0, result, (k - 1) * hashLength, hashLength);
            k++;
        }
        return result;
    }

    /**
     * salt is prefix followed by labelBytes when prefix is non-empty, or labelBytes alone; a
     * 13-byte prefix and a 64-byte seed give a 77-byte salt. A CryptoException from
     * DualHashMgf.generateMask is rethrown as ValidationException with the same message.
     */
    private static byte[] kdfWithSalt(byte[] kb, byte[] prefix, byte[] labelBytes, int length) throws ValidationException
    {
        byte[] salt = labelBytes;
        if (prefix != null && prefix.length > 0)
        {
            salt = new byte[labelBytes.length + prefix.length];
            System.arraycopy(prefix, 0, salt, 0, prefix.length);
            System.arraycopy(labelBytes, 0, salt, prefix.length, labelBytes.length);
        }
        try { return DualHashMgf.generateMask(kb, salt, length); }
        catch (CryptoException e) { throw new ValidationException(e.getMessage()); }
    }

    /**
     * Adds the optional extra data, then when fFinal adds its length in bits as 8 bytes (a 65-byte
     * array gives 520, null gives eight zero bytes), closes with an empty block and returns the
     * tag. Both stream directions call it with publicY and appendInfo, so they must agree on both.
     */
    private static byte[] macFinal(BinaryValue4 hmac, byte[] data, boolean fFinal) throws CryptoException3
    {
        byte[] result = null;
        if (data != null)
        {
            hmac.transformBlock(data, 0, data.length, data, 0);
        }
        if (fFinal)
        {
            // bit length of the extra MAC data
            if (data != null)
                result = ByteUtil.longToBytes(data.length * 8L, 8);
            else
                result = new byte[8];
            hmac.transformBlock(result, 0, result.length, result, 0);

        }
        hmac.processBytes(EMPTY_BYTES, 0, 0);
        result = CipherUtil.getKeyBytes(hmac);
        return result;
    }

    /**
     * Stream state shared by the cipher methods: cipher and mac are built by initCipher and
     * dropped by finishEncrypt; pendingHeader holds point bytes not yet emitted or not yet
     * complete; pendingData holds bytes carried to the next call.
     */
    BlockTransform2 cipher;
    private BinaryValue4 mac;
    private byte[] pendingHeader;
    private byte[] pendingData;

    /**
     * Expected byte length of the sender's uncompressed point, set by startDecrypt and used by
     * decryptChunk to find where ciphertext begins.
     */
    private int publicKeyLength;

    /**
     * Starts an encryption stream rather than exporting anything: it generates an ephemeral key on
     * the current curve, queues its encoded public point as the header, and derives cipher and MAC
     * keys from the ephemeral private value and this object's public point. Requires the public
     * coordinates.
     */
    public void exportPrivateBlob() throws CryptoException3
    {
        if (qx == null || qy == null)
            throw new ValidationException("ECC key not set.");
        EccKeyParams ephemeral = new EccKeyParams();
        ephemeral.curveId = curveIndex;
        fillCurveParams(ephemeral);
        CurveParams params = ephemeral.curveParams;
        // The encoded ephemeral point leads the ciphertext and, when appendInfo is set, also
        // prefixes the shared secret in key derivation, so the receiver can recompute both.
        pendingHeader = CurveParams.encodePoint(ephemeral.publicX, ephemeral.publicY, params, false, false);
        EccKeyParams recipient = new EccKeyParams();
        recipient.publicX = qx;
        recipient.publicY = qy;
        recipient.curveId = curveIndex;
        initCipher(ephemeral.privateValue, recipient, pendingHeader, true);
    }

    /**
     * One-shot encryption: a fresh ephemeral key on every call, the data in 64 KiB chunks, then
     * the final block and tag.
     */
    public byte[] encryptAll(byte[] data) throws CryptoException3
    {
        int cbData = data.length;
        int iInput = 0;
        exportPrivateBlob();

        int cbMac = CipherUtil.getKeySize((HashAlgorithm) mac) / 8;
        int blockSize = CipherUtil.getOutputLength(this.cipher);
        // Room for header, tag and the data rounded up to the next whole block, always adding at
        // least one byte: 32 bytes with 16-byte blocks reserve 48 for the data part.
        byte[] result = new byte[pendingHeader.length + cbMac + data.length + blockSize - data.length % blockSize];
        int iResult = 0;
        while (cbData > 0)
        {
            int cbResult = Math.min(64 * 1024, cbData);
            byte[] out = encryptUpdate(data, iInput, cbResult);
            System.arraycopy(out, 0, result, iResult, out.length);
            iResult += out.length;
            iInput += cbResult;
            cbData -= cbResult;
        }

        byte[] out = finishEncrypt();
        System.arraycopy(out, 0, result, iResult, out.length);
        return result;
    }

    /**
     * Encrypts whole blocks and keeps the remainder in pendingData. The first call after a stream
     * starts also emits the queued header, and if no stream exists one is started here. A zero
     * length returns an empty array without touching state.
     */
    public byte[] encryptUpdate(byte[] data, int offset, int length) throws CryptoException3
    {
        if (length == 0)
            return EMPTY_BYTES;

        boolean fHasData = (pendingHeader != null);
        if (this.cipher == null && this.mac == null)
            exportPrivateBlob();
        if (pendingHeader != null)
            fHasData = true;
        int blockSize = CipherUtil.getOutputLength(this.cipher);
        int extra_bytes = pendingData == null ? 0 : pendingData.length;
        int result_length = 0;
        int cb = length;
        // With 16-byte blocks, a first call of 40 bytes returns the header plus 32 bytes and keeps
        // 8; a next call of 10 bytes joins them into 18, returns 16 and keeps 2.
        if (fHasData)
            result_length = this.pendingHeader.length + cb / blockSize * blockSize;
        else
            result_length = (cb + extra_bytes) / blockSize * blockSize;

        byte[] result = new byte[result_length];
        byte[] temp = null;

        int iResult = 0;
        if (fHasData)
        {
            System.arraycopy(pendingHeader, 0, result, iResult, pendingHeader.length);
            iResult += pendingHeader.length;
            pendingHeader = null;
        }
        if (extra_bytes > 0)
        {
            cb = extra_bytes + length;
            temp = new byte[cb];
            System.arraycopy(pendingData, 0, temp, 0, extra_bytes);
            System.arraycopy(data, offset, temp, extra_bytes, length);
            data = temp;
            offset = 0;
            pendingData = null;
        }
        // One transformBlock call covers all whole blocks at once, and the MAC is then fed the
        // ciphertext just written, so the tag covers ciphertext, not plaintext.
        while (cb / blockSize > 0)
        {
            int resultBytes;
            try
            {
                resultBytes = this.cipher.transformBlock(data, offset, blockSize * (cb / blockSize), result, iResult);
            }
            catch (Exception ex)
            {
                throw new ValidationException(ex.getMessage());
            }
            this.mac.transformBlock(result, iResult, resultBytes, result, iResult);
            iResult += resultBytes;
            offset += resultBytes;
            cb -= resultBytes;
        }

        // Fewer than one block is left here and waits for the next call or finishEncrypt.
        if (cb > 0)
        {

            pendingData = new byte[cb];
            System.arraycopy(data, offset, pendingData, 0, cb);
        }

        return result;
    }

    /**
     * Encrypts the carried remainder with processBytes, adds that output to the MAC, then appends
     * the tag from macFinal. The result buffer is one block plus the tag size.
     */
    public byte[] finishEncrypt() throws CryptoException3
    {
        int blockSize = CipherUtil.getOutputLength(this.cipher);
        int extra_bytes = pendingData == null ? 0 : pendingData.length;
        int cbMac = CipherUtil.getKeySize((HashAlgorithm) mac) / 8;
        int result_length = blockSize + cbMac;
        byte[] result = new byte[result_length];
        byte[] temp;
        if (pendingData == null)
            pendingData = EMPTY_BYTES;
        try
        {
            temp = this.cipher.processBytes(pendingData, 0, extra_bytes);
        }
        catch (Exception ex)
        {
            throw new ValidationException(ex.getMessage());
        }
        System.arraycopy(temp, 0, result, 0, temp.length);
        int iResult = temp.length;
        this.mac.transformBlock(temp, 0, temp.length, temp, 0);

        temp = macFinal(this.mac, this.publicY, this.appendInfo);
        System.arraycopy(temp, 0, result, iResult, temp.length);
        // Dropping cipher and mac makes the next encryptUpdate or encryptAll start a new stream
        // with a new ephemeral key.
        this.cipher = null;
        this.mac = null;
        pendingData = null;

        return result;
    }

    /**
     * Needs the full key, private value included. It clears any partial header and computes the
     * uncompressed point length twice the coordinate bytes plus one, so a 256-bit prime gives 2 ×
     * 32 + 1 = 65.
     */
    public void startDecrypt() throws ValidationException
    {
        if (qx == null || qy == null || d == null)
            throw new ValidationException("ECC key not set.");
        this.pendingHeader = null;
        ensureCurve();
        if (this.curve.fieldType == 24577)
        {
            publicKeyLength = (CurveParams.bitLength(this.curve.prime) + 7 >> 3 << 1) + 1;
        }
        else
        {
            publicKeyLength = (CurveParams.bitLength(this.curve.prime) + 7 - 1 >> 3 << 1) + 1;
        }

    }

    /**
     * Two phases: header bytes are collected across calls until publicKeyLength is reached and the
     * cipher is set up; then ciphertext is decrypted block by block, with the last block and the
     * tag always held back for finishDecrypt.
     */
    public byte[] decryptChunk(byte[] data, int offset, int length) throws CryptoException3
    {
        if (length == 0)
            return EMPTY_BYTES;
        byte[] input;
        int iInput;
        int cbInput;
        // Once the header is complete, bytes held back by the previous call are joined in front of
        // the new input.
        if (this.pendingHeader != null && this.pendingHeader.length >= publicKeyLength)
        {
            int extra_bytes = pendingData == null ? 0 : pendingData.length;
            if (extra_bytes > 0)
            {
                cbInput = extra_bytes + length;
                iInput = 0;
                input = new byte[cbInput];
                System.arraycopy(pendingData, 0, input, 0, extra_bytes);
                System.arraycopy(data, offset, input, extra_bytes, length);
            }
            else
            {
                input = data;
                iInput = offset;
                cbInput = length;
            }
        }
        else
        {
            // the sender's ephemeral public key precedes the ciphertext
            int extra_data1 = this.pendingHeader == null ? 0 : this.pendingHeader.length;
            // Takes only as many bytes as the header still needs; a 65-byte header with 60 already
            // held takes 5 and leaves the rest as ciphertext.
            int num_bytes = Math.min(length, this.publicKeyLength - extra_data1);
            byte[] temp = new byte[num_bytes + extra_data1];
            if (extra_data1 > 0)
                System.arraycopy(pendingHeader, 0, temp, 0, extra_data1);
            System.arraycopy(data, offset, temp, extra_data1, num_bytes);
            int iNext = offset + num_bytes;
            this.pendingHeader = temp;
            // With a complete header, the prefix must be 0x04 and the point must pass isValidKey
            // as a public-only key before the decryptor and MAC are derived from it and the
            // private value.
            if (this.publicKeyLength == this.pendingHeader.length)
            {
                if (this.pendingHeader[0] != 0x04)
                    throw new ValidationException("Public key not found");
                int len = (this.publicKeyLength - 1) >> 1;
                byte[] qx = new byte[len];
                byte[] qy = new byte[len];
                System.arraycopy(pendingHeader, 1, qx, 0, len);
                System.arraycopy(pendingHeader, 1 + len, qy, 0, len);
                if (!isValidKey(this.curve, null, qx, qy))
                    throw new ValidationException("Public key not found");
                EccKeyParams sender = new EccKeyParams();
                sender.publicX = qx;
                sender.publicY = qy;
                sender.curveId = curveIndex;
                initCipher(this.d, sender, this.pendingHeader, false);
            }
            // Bytes remain only when the header completed in this call, so cipher and mac are set
            // by the time the code below runs.
            int remaining = length - num_bytes;
            if (remaining <= 0)
                return EMPTY_BYTES;
            pendingData = new byte[remaining];
            System.arraycopy(data, iNext, pendingData, 0, remaining);
            input = pendingData;
            iInput = 0;
            cbInput = remaining;
        }
        // Input shorter than one tag yields nothing.
        int cbMac = CipherUtil.getKeySize((HashAlgorithm) this.mac) / 8;
        if (cbInput < cbMac)
            return EMPTY_BYTES;
        int cb = cbInput - cbMac;
        int blockSize = CipherUtil.getOutputLength(this.cipher);
        // keep the last block and the MAC back for finishDecrypt
        int cbBlocks = Math.max(cb / blockSize - 1, 0);

        // With 16-byte blocks, a 32-byte tag and 100 bytes of input, cb is 68, 68 / 16 - 1 = 3
        // blocks (48 bytes) are decrypted and 20 + 32 = 52 bytes are carried.
        byte[] result = new byte[cbBlocks * blockSize];
        int iResult = 0;
        // The MAC is fed the ciphertext blocks before they are decrypted, matching the
        // encrypt-then-MAC order of encryptUpdate.
        this.mac.transformBlock(input, iInput, result.length, input, iInput);

        while (cbBlocks > 0)
        {
            int resultBytes;
            try
            {
                resultBytes = this.cipher.transformBlock(input, iInput, result.length, result, iResult);
            }
            catch (Exception ex)
            {
                throw new ValidationException(ex.getMessage());
            }
            iResult += resultBytes;
            iInput += resultBytes;
            cb -= resultBytes;

            cbBlocks = cb / blockSize - 1;
        }
        // The unprocessed tail, the last partial or whole block plus the tag, becomes pendingData
        // for the next call or finishDecrypt.
        int rest = cb + cbMac;
        this.pendingData = new byte[rest];
        System.arraycopy(input, iInput, pendingData, 0, rest);

        return result;
    }

    /**
     * The carried bytes must hold at least one tag. Everything before the trailing tag is
     * decrypted as the final block and fed to the MAC, then the computed tag must match the
     * trailing bytes.
     */
    public byte[] finishDecrypt() throws CryptoException3
    {
        if (this.pendingData == null || this.mac == null)
            throw new ValidationException("Invalid cipher.");
        int cbMac = CipherUtil.getKeySize((HashAlgorithm) this.mac) / 8;
        byte[] result = null;
        if (this.pendingData == null || this.pendingData.length < cbMac)
            throw new ValidationException("Invalid cipher.");
        int iInput = 0;
        int cb = this.pendingData.length - cbMac;

        try
        {
            result = this.cipher.processBytes(this.pendingData, iInput, cb);
        }
        catch (Exception ex)
        {
            throw new ValidationException(ex.getMessage());
        }
        this.mac.transformBlock(pendingData, iInput, cb, pendingData, iInput);

        byte[] temp = macFinal(this.mac, this.publicY, this.appendInfo);
        // Each tag byte is compared against the received tail, and the plaintext is returned only
        // when all of them match; a mismatch throws.
        for (int i = 0; i < temp.length; i++)
        {
            if (temp[i] != pendingData[iInput + cb + i])
                throw new ValidationException("Invalid MAC value");
        }
        return result;
    }

    /**
     * Builds the stream's cipher and MAC: the KDF hash, cipher and HMAC come from the configured
     * codes, the shared secret from d and the other party's point, and the key material is split
     * into cipher and MAC keys. The encrypting and decrypting sides must use the same settings to
     * derive the same keys.
     */
    private void initCipher(byte[] d, EccKeyParams otherKey, byte[] header, boolean fEncrypt) throws CryptoException3
    {
        HashAlgorithm defaultHash = null;
        BlockCipher2 cipher = null;
        if (hashAlgorithm == 0)
        {
            defaultHash = CipherUtil.createKeyAlgorithm("SHA1");
        }
        else if (hashAlgorithm == 1)
        {
            defaultHash = CipherUtil.createKeyAlgorithm("SHA224");
        }
        else if (hashAlgorithm == 2)
        {
            defaultHash = CipherUtil.createKeyAlgorithm("SHA256");
        }
        else if (hashAlgorithm == 3)
        {
            defaultHash = CipherUtil.createKeyAlgorithm("SHA384");
        }
        else

            defaultHash = CipherUtil.createKeyAlgorithm("SHA512");
        // The number passed to setPaddingMode is read back through getPaddingMode and divided by 8
        // to size the cipher key: 24 × 8 gives 24 bytes for 3DES, and cipherAlgorithm 1 sets 16 ×
        // 8, giving 16 bytes for AES.
        if (cipherAlgorithm == 0)
        {
            cipher = CipherUtil.createSymmetricCipher("3DES");
            CipherUtil.setBlockSize(cipher, 1);
            CipherUtil.setPaddingMode(cipher, 24 * 8);
        }
        else
        {
            cipher = CipherUtil.createSymmetricCipher("AES");
            CipherUtil.setBlockSize(cipher, 1);

            if (cipherAlgorithm == 1)
                CipherUtil.setPaddingMode(cipher, 16 * 8);
            else if (cipherAlgorithm == 1)
                CipherUtil.setPaddingMode(cipher, 24 * 8);
            else
                CipherUtil.setPaddingMode(cipher, 32 * 8);

        }

        if (hmacAlgorithm == 0)
        {
            mac = CipherUtil.createAsymmetricCipher("HMACSHA1");
        }
        else if (hmacAlgorithm == 1)
        {
            mac = CipherUtil.createAsymmetricCipher("HMACSHA224");
        }
        else if (hmacAlgorithm == 2)
        {
            mac = CipherUtil.createAsymmetricCipher("HMACSHA256");
        }
        else if (hmacAlgorithm == 3)
        {
            mac = CipherUtil.createAsymmetricCipher("HMACSHA384");
        }
        else if (hmacAlgorithm == 4)
            mac = CipherUtil.createAsymmetricCipher("HMACSHA512");
        else
            mac = CipherUtil.createAsymmetricCipher("HMACRIPEMD160");

        mac.initialize();
        // The MAC size serves as both the MAC key length and the tag length read in the stream
        // methods.
        int macSize = CipherUtil.getKeySize((HashAlgorithm) this.mac) / 8;
        int cipherSize = CipherUtil.getPaddingMode(cipher) / 8;
        byte[] kb = deriveSharedSecret(d, otherKey, reverseSecret);

        // With appendInfo the KDF input becomes the point header followed by the shared secret.
        if (appendInfo)
        {
            byte[] ki = new byte[header.length + kb.length];
            System.arraycopy(header, 0, ki, 0, header.length);
            System.arraycopy(kb, 0, ki, header.length, kb.length);
            kb = ki;
        }

        // The KDF output length is the cipher key plus the MAC key: AES with HMACSHA256 needs 16 +
        // 32 = 48 bytes, which SHA1 supplies in three 20-byte blocks.
        byte[] temp = deriveKeyMaterial(kb, this.publicX, defaultHash, cipherSize + macSize, this.kdfCounter);
        byte[] cipherKey = new byte[cipherSize];
        byte[] macKey = new byte[macSize];

        if (kdfOrder == 0)
        {
            System.arraycopy(temp, 0, cipherKey, 0, cipherKey.length);
            System.arraycopy(temp, cipherKey.length, macKey, 0, macKey.length);
        }
        else
        {
            System.arraycopy(temp, 0, macKey, 0, macKey.length);
            System.arraycopy(temp, macKey.length, cipherKey, 0, cipherKey.length);
        }

        byte[] iv;
        // A non-empty sharedInfo is used as the IV; otherwise a zero IV of getFeedbackMode / 8
        // bytes.
        if (this.sharedInfo == null || this.sharedInfo.length <= 0)
        {
            iv = new byte[CipherUtil.getFeedbackMode(cipher) / 8];
        }
        else
            iv = this.sharedInfo;
        CipherUtil.setRoundCount(cipher, this.roundCount);
        // The direction is fixed here, so one object can't encrypt and decrypt the same stream.
        if (fEncrypt)
            this.cipher = cipher.createEncryptor(cipherKey, iv);

        else
            this.cipher = cipher.createDecryptor(cipherKey, iv);

        mac.setKey(macKey);

    }

    /**
     * ECDH: the other party's point times the private scalar, returning the x-coordinate. When
     * otherKey has no parameters they are created from its curveId and stored on it, so the
     * argument is changed.
     */
    private static byte[] deriveSharedSecret(byte[] private_key, EccKeyParams otherKey, boolean fHalf) throws
            ValidationException
    {
        if (otherKey.curveParams == null)
        {
            otherKey.curveParams = new CurveParams();
            otherKey.curveParams.setCurveId(otherKey.curveId);
        }
        CurveParams params = otherKey.curveParams;
        byte[] qx = otherKey.publicX;
        byte[] qy = otherKey.publicY;
        byte[] p = params.order;
        byte[] n = params.prime;
        byte[] a = params.coeffA;
        byte[] b = params.coeffB;

        int m = params.arithmeticMode;
        int field = params.fieldType;

        BigNum bnTmX = new BigNum();
        BigNum bnTmY = new BigNum();
        BigNum bnA = new BigNum();
        BigNum bnB = new BigNum();
        BigNum bnN = new BigNum();
        BigNum bnD = new BigNum();
        BigNum bnK = new BigNum();
        BigNum bnAx = new BigNum();
        BigNum bnAy = new BigNum();

        BigNum.fromBytes(qx, 0, qx.length, bnTmX);
        BigNum.fromBytes(qy, 0, qy.length, bnTmY);
        BigNum.fromBytes(p, 0, p.length, bnN);
        BigNum.fromBytes(private_key, 0, private_key.length, bnK);
        BigNum.fromBytes(n, 0, n.length, bnD);
        BigNum.fromBytes(a, 0, a.length, bnA);
        BigNum.fromBytes(b, 0, b.length, bnB);
        // With fHalf and a cofactor above 1, the scalar is multiplied by the cofactor through
        // repeated addition: cofactor 4 adds the original k three times, giving 4k.
        if (fHalf && params.cofactor > 1)
        {
            BigNum bnTm = new BigNum();
            BigNum.copy(bnTm, bnK);
            for (int i = 1; i < params.cofactor; i++)
            {
                BigNum.add(bnK, bnTm, bnK);
            }

        }

        if (field == 24577)
        {
            EcMath.multiplyPrime(bnTmX, bnTmY, bnD, bnA, bnK, m, bnAx, bnAy);
        }
        else if (field == 24578)
        {
            EcMath.multiplyBinary(bnTmX, bnTmY, bnA, bnB, bnD, bnK, m, bnAx, bnAy);
        }
        else
        {
            throw new ValidationException("Unsupported field");
        }

        byte[] result = EcMath.toBytes(bnAx);
        // The x-coordinate is cut to the field size in bytes, keeping its low-order end: for a
        // 256-bit field, a 33-byte result becomes its last 32 bytes. A shorter result is returned
        // as is, without padding.
        int size = params.getFieldBits() + 7 >>> 3;
        if (result.length > size)
        {
            byte[] temp = new byte[size];
            System.arraycopy(result, result.length - size, temp, 0, size);
            return temp;
        }
        else
            return result;
    }

    /**
     * Ids 0 to 6 are plain digests and 7 to 11 HMAC instances; any other id falls back to SHA1.
     */
    private static HashAlgorithm algorithmFor(int algorithmId) throws CryptoException3
    {
        switch (algorithmId)
        {
            case 0:
                return CipherUtil.createKeyAlgorithm("SHA1");
            case 1:
                return CipherUtil.createKeyAlgorithm("SHA256");
            case 2:
                return CipherUtil.createKeyAlgorithm("SHA384");
            case 3:
                return CipherUtil.createKeyAlgorithm("SHA512");
            case 4:
                return CipherUtil.createKeyAlgorithm("MD2");
            case 5:
                return CipherUtil.createKeyAlgorithm("MD4");
            case 6:
                return CipherUtil.createKeyAlgorithm("MD5");
            case 7:
                return CipherUtil.createAsymmetricCipher("HMACSHA1");
            case 8:
                return CipherUtil.createAsymmetricCipher("HMACSHA256");
            case 9:
                return CipherUtil.createAsymmetricCipher("HMACSHA384");
            case 10:
                return CipherUtil.createAsymmetricCipher("HMACSHA512");
            case 11:
                return CipherUtil.createAsymmetricCipher("HMACMD5");
            default:
                return CipherUtil.createKeyAlgorithm("SHA1");
        }
    }

    /**
     * Produces length bytes as H(secret, then the 4-byte counter, then q) per block, with
     * ceil(length / hash size) blocks and the last one truncated; a null q counts as empty.
     */
    private static byte[] deriveKeyMaterial(byte[] kb, byte[] q, HashAlgorithm algorithm, int length,
            int c) throws CryptoException3
    {

        int hashLength = CipherUtil.getKeySize(algorithm) / 8;
        int c1 = 1 + (length - 1) / hashLength;
        int k = 1;
        // a zero counter setting starts the block counter at 0
        if (c == 0)
        {
            // Starting at 0 and lowering the upper bound keeps the same number of blocks: 48 bytes
            // with SHA1 use counters 1 to 3 normally, 0 to 2 here.
            k = 0;
            c1--;
        }

        if (q == null)
            q = EMPTY_BYTES;

        byte[] result = new byte[length];
        int offset = 0;
        while (k <= c1)
        {
            byte[] end = ByteUtil.intToBytes(k, 4);
            algorithm.initialize();
            algorithm.transformBlock(kb, 0, kb.length, kb, 0);
            algorithm.transformBlock(end, 0, end.length, end, 0);
            algorithm.processBytes(q, 0, q.length);

            byte[] digest = CipherUtil.getKeyBytes(algorithm);
            // The last block fills only what is left, so 48 bytes from SHA1 copy 20, 20 and then
            // 8.
            if (k == c1)
                System.arraycopy(digest, 0, result, offset, length - offset);
            else
                System.arraycopy(digest, 0, result, offset, hashLength);

            offset += hashLength;

            k++;
        }

        return result;
    }

    /**
     * Checks whichever parts are present: both coordinates must be below the prime and on the
     * curve, d must be below the order, and when all three are present d·G must equal the point. A
     * key with no d and a missing coordinate is rejected outright, while d alone gets only the
     * range check.
     */
    public static boolean isValidKey(CurveParams params, byte[] d, byte[] x, byte[] y)
            throws ValidationException
    {
        int m = params.arithmeticMode;

        boolean result = false;
        int xl = (x == null) ? 0 : x.length;
        int yl = (y == null) ? 0 : y.length;
        int dl = (d == null) ? 0 : d.length;

        // Without a private value both coordinates are needed, since there is nothing else to
        // check.
        if (dl == 0 && (xl == 0 || yl == 0))
            return false;
        BigNum bnQx = new BigNum();
        BigNum bnQy = new BigNum();
        BigNum bnN = new BigNum();
        BigNum bnX = new BigNum();
        BigNum bnY = new BigNum();
        BigNum bnPx = new BigNum();
        BigNum bnPy = new BigNum();
        BigNum bnA = new BigNum();
        BigNum bnK = new BigNum();
        BigNum bnTm2 = new BigNum();
        BigNum bnTm1 = new BigNum();

        BigNum.fromBytes(params.prime, 0, params.prime.length, bnN);
        BigNum.fromBytes(params.order, 0, params.order.length, bnA);
        CurveParams.toFieldElement(params.coeffA, bnN, bnQx);
        CurveParams.toFieldElement(params.coeffB, bnN, bnQy);
        CurveParams.toFieldElement(params.baseX, bnN, bnX);
        CurveParams.toFieldElement(params.baseY, bnN, bnY);
        if (xl > 0)
            CurveParams.toFieldElement(x, bnN, bnTm2);
        if (yl > 0)
            CurveParams.toFieldElement(y, bnN, bnTm1);
        if (dl > 0)
            BigNum.fromBytes(d, 0, d.length, bnK);

        // The point is tested only when both coordinates are given; the locals bnQx and bnQy hold
        // the curve coefficients a and b, not the point.
        if (xl > 0 && yl > 0)
        {
            if (params.fieldType == 24577)
            {
                result = EcMath.comparePrime(bnTm2, bnN, bnN) == -1
                        && EcMath.comparePrime(bnTm1, bnN, bnN) == -1;
            }
            else
                result = EcMath.compareBinary(bnTm2, bnN, bnN) == -1
                        && EcMath.compareBinary(bnTm1, bnN, bnN) == -1;

            if (!result)
                return false;

            if (params.fieldType == 24577)
                result = EcMath.isOnCurvePrime(bnTm2, bnTm1, bnQx, bnQy, bnN, params.arithmeticMode);
            else
                result = EcMath.isOnCurveBinary(bnTm2, bnTm1, bnQx, bnQy, bnN, params.arithmeticMode);

            if (!result)
                return false;
        }

        // The private value must be below the order, and when the point is also given it must be
        // exactly d times the base point.
        if (dl > 0)
        {

            result = BigNum.isGreaterThan(bnA, bnK);
            if (!result)
                return false;
            if (xl > 0 && yl > 0)
            {
                // the public point must equal d * G
                if (params.fieldType == 24577)
                {
                    EcMath.multiplyPrime(bnX, bnY, bnN, bnQx, bnK, m, bnPx, bnPy);

                    result = EcMath.comparePrime(bnTm2, bnPx, bnN) == 0 && EcMath.comparePrime(bnTm1, bnPy, bnN) == 0;
                }
                else
                {
                    EcMath.multiplyBinary(bnX, bnY, bnQx, bnQy, bnN, bnK, m, bnPx, bnPy);

                    result = EcMath.compareBinary(bnTm2, bnPx, bnN) == 0 && EcMath.compareBinary(bnTm1, bnPy, bnN) == 0;
                }
            }
        }

        return result;
    }

}
