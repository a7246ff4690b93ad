/*
 * Holds one elliptic curve key and signs and verifies with it. ECDSA runs over curve parameters
 * from CurveParams, and EdDSA runs through EdDsaOps. Static helpers map between curve identifiers,
 * OIDs, coordinate sizes and encoded points. The instance field curveType picks the path:
 * identifiers 3 and 4 use the EdDSA key fields with signEdDsa and verifyEdDsa, and the others use
 * vX, vY and key with the FixedBigNum and EcMath routines. Keys are either imported or created on
 * the first export, and sign and verify digest the message first unless the curve is EdDSA. ECDSA
 * signatures come out as r followed by s, or as DER depending on concatSig, and verification
 * accepts either form.
 */
package GardeZa;

import java.math.BigInteger;

/**
*   Elliptic curve key handling, signing and verification (ECDSA and EdDSA).
*/
public class EcCurveTable extends AbstractSignerBase
{

    public static String ALGO_HASH = "HASH";

    public static String ALGO_HMAC = "HMAC";

    public static String ALGO_TLS_PRF = "TLS_PRF";

    public static String ALGO_SP800_56A_CONCAT = "SP800_56A_CONCAT";

    /**
    *   NIST P-256.
    */
    public static int TYPE_ZERO = 0;

    /**
    *   NIST P-384.
    */
    public static int TYPE_ONE = 1;

    /**
    *   NIST P-521.
    */
    public static int TYPE_TWO = 2;

    /**
    *   Ed25519.
    */
    public static int TYPE_THREE = 3;

    /**
    *   Ed448.
    */
    public static int TYPE_FOUR = 4;

    public static int TYPE_FIVE = 5;

    public static int TYPE_EIGHT = 8;

    public static int TYPE_NINE = 9;

    public static int TYPE_TEN = 10;

    public static int TYPE_ELEVEN = 11;

    public static int TYPE_TWELVE = 12;

    private static String KEY_NAME_P256 = "ECDSA_P256";

    private static String KEY_NAME_P384 = "ECDSA_P384";

    private static String KEY_NAME_P521 = "ECDSA_P521";

    /**
    *   The CNG provider string.
    */
    private static String PROVIDER_NAME = "Microsoft Software Key Storage Provider";

    private static int DEFAULT_VERSION = 2;

    /**
    *   An empty byte array buffer.
    */
    private static byte[] EMPTY_BYTES = new byte[0];

    /**
     * Maps identifiers 0, 1 and 2 to the static CurveParams constants. Every other identifier,
     * including the EdDSA identifiers 3 and 4, yields null, so callers must check the result
     * before using it.
     */
    public static CurveParams getCurveParams(int ct)
    {
        if (ct == 0) {
            return CurveParams.P256;
        }
        else if (ct == 1) {
            return CurveParams.P384;
        }
        else if (ct == 2) {
            return CurveParams.P521;
        }

        return null;
    }

    /**
     * Reverse of getCurveParams. A CurveParams matches only when all six of prime, a, b, base x,
     * base y and order equal one constant's values under bytesEqual; the cofactor is not compared.
     * No match returns -1, and a null cp throws as soon as its fields are read.
     */
    public static int getCurveId(CurveParams cp)
    {
        if (bytesEqual(cp.prime, CurveParams.P256.prime) &&
            bytesEqual(cp.coeffA, CurveParams.P256.coeffA) &&
            bytesEqual(cp.coeffB, CurveParams.P256.coeffB) &&
            bytesEqual(cp.baseX, CurveParams.P256.baseX) &&
            bytesEqual(cp.baseY, CurveParams.P256.baseY) &&
            bytesEqual(cp.order, CurveParams.P256.order))
        {
            return 0;
        }
        else if (bytesEqual(cp.prime, CurveParams.P384.prime) &&
                 bytesEqual(cp.coeffA, CurveParams.P384.coeffA) &&
                 bytesEqual(cp.coeffB, CurveParams.P384.coeffB) &&
                 bytesEqual(cp.baseX, CurveParams.P384.baseX) &&
                 bytesEqual(cp.baseY, CurveParams.P384.baseY) &&
                 bytesEqual(cp.order, CurveParams.P384.order))
        {
            return 1;
        }
        else if (bytesEqual(cp.prime, CurveParams.P521.prime) &&
                 bytesEqual(cp.coeffA, CurveParams.P521.coeffA) &&
                 bytesEqual(cp.coeffB, CurveParams.P521.coeffB) &&
                 bytesEqual(cp.baseX, CurveParams.P521.baseX) &&
                 bytesEqual(cp.baseY, CurveParams.P521.baseY) &&
                 bytesEqual(cp.order, CurveParams.P521.order))
        {
            return 2;
        }

        return -1;
    }

    /**
     * Alias that returns exactly what getCurveId returns for the same argument.
     */
    public static int curveIdByParams(CurveParams cp) { return getCurveId(cp); }

    /**
     * The same array, or two nulls, count as equal, and a single null counts as unequal. Otherwise
     * both arrays pass through CryptoUtils3.stripLeadingZero before ByteArrayBuilder.contentEquals
     * compares their contents.
     */
    private static boolean bytesEqual(byte[] x, byte[] y)
    {
        if (x == y) {
            return true;
        }
        else if (x == null || y == null) {
            return false;
        }

        return ByteArrayBuilder.contentEquals(CryptoUtils3.stripLeadingZero(x), CryptoUtils3.stripLeadingZero(y));
    }

    /**
    *   Gets the curve Identifier from the specified Oid.
    *
    *   @param oid The curve OID to translate.
    *   @return Curve table Identifier.
    */
    public static int getCurveIdFromOid(String oid)
    {
        // Matching is by exact string through StringUtil4.stringEquals. The results 0 to 4 are the
        // identifiers that getOid maps back to the same strings, and any unlisted OID gives -1.
        if (StringUtil4.stringEquals(oid, "1.2.840.10045.3.1.7")) {
            return 0;
        }
        else if (StringUtil4.stringEquals(oid, "1.3.132.0.34")) {
            return 1;
        }
        else if (StringUtil4.stringEquals(oid, "1.3.132.0.35")) {
            return 2;
        }
        else if (StringUtil4.stringEquals(oid, "1.3.6.1.4.1.11591.15.1")) {
            return 3;
        }
        else if (StringUtil4.stringEquals(oid, "1.3.6.1.4.1.11591.15.2")) {
            return 4;
        }

        return -1;
    }

    /**
     * Although the parameter is called oid, this takes the OID string and only forwards it to
     * getCurveIdFromOid.
     */
    public static int curveIdByName(String oid) { return getCurveIdFromOid(oid); }

    /**
    *   Gets the specified qualified OID.
    *
    *   @param id The curve to get.
    *   @return Curve OID string.
    */
    public static String getOid(int id)
    {
        // Inverse of getCurveIdFromOid for identifiers 0 to 4. An unknown identifier returns an
        // empty string rather than null.
        if (id == 0) {
            return "1.2.840.10045.3.1.7";
        }
        else if (id == 1) {
            return "1.3.132.0.34";
        }
        else if (id == 2) {
            return "1.3.132.0.35";
        }
        else if (id == 3) {
            return "1.3.6.1.4.1.11591.15.1";
        }
        else if (id == 4) {
            return "1.3.6.1.4.1.11591.15.2";
        }

        return "";
    }

    /**
     * Returns the OID string from getOid, not a display name.
     */
    public static String curveNameOf(int id) { return getOid(id); }

    /**
    *   Gets the coordinate size in bytes of the specified curve.
    *
    *   @param wideCurve The curve identifier.
    *   @return Returns the curve size.
    */
    public static int getCoordinateSize(int wideCurve)
    {
        // Each value is the byte length of one coordinate or key. For example, identifier 2 gives
        // 66 because 521 bits round up to (521 + 7) / 8 = 66 bytes, and identifier 4 gives 57, the
        // Ed448 key length this class allocates. -1 marks an unknown identifier.
        if (wideCurve == 0) {
            return 32;
        }
        else if (wideCurve == 1) {
            return 48;
        }
        else if (wideCurve == 2) {
            return 66;
        }
        else if (wideCurve == 3) {
            return 32;
        }
        else if (wideCurve == 4) {
            return 57;
        }

        return -1;
    }

    /**
     * Alias for getCoordinateSize, including its -1 result for unknown identifiers.
     */
    public static int pointSize(int wideCurve) { return getCoordinateSize(wideCurve); }

    public static byte[] encodePoint(boolean compress, byte[] x, byte[] y)
    {
        // The buffer is sized for the uncompressed form before the compress flag is checked. With
        // compress set, nothing is written and CodedException2 is thrown.
        byte[] result = new byte[1 + x.length + y.length];

        if (compress) {
            throw new CodedException2("Unsupported compressed point.");
        }
        else {
            // The uncompressed layout is the marker 0x04, then x, then y, with no padding. A
            // 32-byte x and y give 65 bytes, and coordinates of unequal length are kept as given.
            result[0] = 0x04;
            System.arraycopy(x, 0, result, 1, x.length);
            System.arraycopy(y, 0, result, 1 + x.length, y.length);
        }

        return result;
    }

    public static void decodePoint(byte[] points, byte[] x, byte[] y)
    {
        // An optional 0x00 before the 0x04 marker is skipped. The coordinate length is (length -
        // 1) / 2, which fits both layouts: 65 bytes give 32 with copies from offsets 1 and 33, and
        // 66 bytes with the extra 0x00 give (66 - 1) / 2 = 32 with copies from offsets 2 and 34.
        // The caller must supply x and y with room for that many bytes.
        int start = 0;

        if (points[0] == 0) {
            start = 1;
        }

        if (points[start] == 0x04) {
            int len = (points.length - 1) / 2;
            System.arraycopy(points, start + 1, x, 0, len);
            System.arraycopy(points, start + 1 + len, y, 0, len);
        }
        else {
            throw new CodedException2("Unsupported compressed point.");
        }
    }

    /**
     * ECDSA private scalar. It stays null for a key that can only verify.
     */
    private byte[] key;
    /**
     * Public x coordinate. While it is null, exportKeyPair generates a new pair, and signHash and
     * verifyHash refuse to run.
     */
    private byte[] vX;
    private byte[] vY;

    /**
     * Identifier from the TYPE_ constants. Values 3 and 4 send signing, verifying and export down
     * the EdDSA path; other values use ECDSA.
     */
    private int curveType;
    /**
     * ECDSA curve parameters, either taken by reference from an imported EccKeyParams or created
     * by ensureCurveParams on first use.
     */
    private CurveParams cp;
    private boolean useCng;
    /**
     * When true, signEcdsa emits r and s concatenated, and when false it emits DER. The flag also
     * decides whether signEcdsa truncates or reduces the digest.
     */
    private boolean concatSig;
    private boolean validateKeys;
    private boolean reduceDigest;
    private int wideCurve;
    private int keyLength;
    private int keyUsage;
    private int blobVersion;
    private int exportPolicy;
    private boolean blobCompat;
    private boolean encodeAnyLen;
    private int keyFlags;
    /**
     * EdDSA keys are held apart from the ECDSA fields. Their length, 32 or 57, decides between
     * Ed25519 and Ed448 in signEdDsa and verifyEdDsa.
     */
    private byte[] edPrivateKey;
    private byte[] edPublicKey;
    /**
     * When set, EdDSA uses the prehash variants, and signHash and verifyHash pass their input
     * straight to EdDSA.
     */
    private boolean preHashed;
    /**
     * EdDSA context bytes. A non-empty context switches Ed25519 to the context variant, and Ed448
     * always receives it.
     */
    private byte[] context;

    /**
     * Defaults give a TYPE_ZERO instance with no key, raw r-then-s ECDSA signatures and an empty,
     * non-null EdDSA context, so Ed25519 starts on the plain, context-free path.
     */
    public EcCurveTable()
    {
        this.key = null;
        this.vX = null;
        this.vY = null;
        this.cp = null;
        this.useCng = false;
        this.concatSig = true;
        this.validateKeys = false;
        this.reduceDigest = false;
        this.wideCurve = 0;
        this.keyLength = 0;
        this.keyUsage = 0;
        this.blobVersion = 2;
        this.exportPolicy = 0;
        this.blobCompat = false;
        this.encodeAnyLen = false;
        this.keyFlags = 0;
        this.edPrivateKey = null;
        this.edPublicKey = null;
        this.preHashed = false;
        this.context = EMPTY_BYTES;
        this.curveType = EcCurveTable.TYPE_ZERO;
    }

    public void setUseCng(boolean value) {
        this.useCng = value;
    }

    /**
     * False switches signEcdsa to DER output and also moves it to the reduceDigest branch of
     * digest handling.
     */
    public void setConcatSignature(boolean value) {
        this.concatSig = value;
    }

    /**
     * Only the identifier changes; any held key arrays stay. exportKeyPair keeps returning an
     * existing ECDSA pair while vX is set, and ensureCurveParams later moves cp to the new curve.
     */
    public void setCurveType(int value) {
        this.curveType = value;
    }

    /**
     * Affects only EdDSA signing and verification, and the EdDSA shortcut at the top of signHash
     * and verifyHash.
     */
    public void setPreHashed(boolean value) {
        this.preHashed = value;
    }


    /**
    *   Returns the key pair, generating it first when none is set.
    *
    *   @param includePrivate Gets a value indicating whether the private key
    *           should be included in the result.
    *   @return The key pair.
    */
    public EccKeyParams exportKeyPair(boolean includePrivate)
        throws CryptoException3
    {
        // EdDSA identifiers go to exportEdKeyPair before any ECDSA field is touched.
        if (this.curveType == EcCurveTable.TYPE_THREE ||
            this.curveType == EcCurveTable.TYPE_FOUR)
        {
            return exportEdKeyPair(includePrivate);
        }

        // A pair is generated only when no public x is held. fillCurveParams fills a temporary
        // EccKeyParams, and its private value, coordinates and curve parameters are stored on this
        // instance, so later calls return the same pair.
        if (this.vX == null) {
            if (this.useCng) {
                createCngKey();
            }
            else {
                EccKeyParams ce = new EccKeyParams();
                ce.curveId = this.curveType;
                fillCurveParams(ce);
                this.vX = ce.publicX;
                this.vY = ce.publicY;
                this.key = ce.privateValue;
                this.cp = ce.curveParams;
            }
        }

        // The result refers to the instance's own arrays rather than copies, so changing them
        // changes this key. Without includePrivate, privateValue is not assigned.
        EccKeyParams ce = new EccKeyParams();
        ce.curveId = this.curveType;
        ce.publicX = this.vX;
        ce.publicY = this.vY;
        if (includePrivate) {
            ce.privateValue = this.key;
        }

        return ce;
    }

    /**
    *   Imports a key pair. EdDSA curves are handed to the EdDSA import,
    *   other curves require non-zero public coordinates.
    *
    *   @param ce The key pair and algorithm to import.
    */
    public void importKeyPair(EccKeyParams ce) throws CryptoException3
    {
        if (ce.curveId == EcCurveTable.TYPE_THREE ||
            ce.curveId == EcCurveTable.TYPE_FOUR)
        {
            importEdKeyPair(ce);
        }
        else {
		// Null public coordinates are rejected, as are coordinates that fail the BigInteger
		// intValue zero test. The private value is optional, and leaving it out gives a key that
		// can only verify.
		if (ce.publicX == null || new BigInteger(1, ce.publicX).intValue() == 0 ||
			ce.publicY == null || new BigInteger(1, ce.publicY).intValue() == 0) {
                throw new CryptoException3("Specified ECC parameters are invalid.");
            }

            // Coordinates and the private value are copied, so the caller may reuse its arrays.
            // curveParams, by contrast, is stored by reference below.
            this.vX = new byte[ce.publicX.length];
            System.arraycopy(ce.publicX, 0, this.vX, 0, this.vX.length);

            this.vY = new byte[ce.publicY.length];
            System.arraycopy(ce.publicY, 0, this.vY, 0, this.vY.length);

            if (ce.privateValue != null)
            {
                this.key = new byte[ce.privateValue.length];
                System.arraycopy(ce.privateValue, 0, this.key, 0, this.key.length);
            }
            else {
                // Clearing key stops a private value from an earlier import from being paired with
                // the new public point when signing.
                this.key = null;
            }

            // curveType follows the imported identifier. cp may be null here, in which case
            // ensureCurveParams builds it on first use.
            this.curveType = ce.curveId;
            this.cp = ce.curveParams;
        }

    }

    /**
    *   Returns the EdDSA key pair, generating it first when none is set.
    *
    *   @param includePrivate Gets a value indicating whether the private key
    *           should be included in the result.
    *   @return The key pair.
    */
    public EccKeyParams exportEdKeyPair(boolean includePrivate)
        throws CryptoException3
    {
        // Unlike exportKeyPair, ECDSA identifiers are rejected here instead of being redirected.
        if (this.curveType != EcCurveTable.TYPE_THREE &&
            this.curveType != EcCurveTable.TYPE_FOUR)
        {
            throw new CryptoException3("Invalid Curve.");
        }

        Boolean ed25519 = this.curveType == EcCurveTable.TYPE_THREE;

        // With only a private key, the public key is derived and kept. With neither key, a fresh
        // pair is generated: 32-byte arrays for identifier 3 and 57-byte arrays otherwise. A
        // public key without a private key is returned as it is.
        if (this.edPublicKey == null && this.edPrivateKey != null) {
            this.edPublicKey = EdDsaOps.derivePublicKey(this.edPrivateKey);
        }
        else if (this.edPublicKey == null && this.edPrivateKey == null) {
            if (ed25519) {
                this.edPublicKey = new byte[32];
                this.edPrivateKey = new byte[32];
                EdDsaOps.generateKeyPairEd25519(this.edPublicKey, this.edPrivateKey); // key pair
            }
            else {
                this.edPublicKey = new byte[57];
                this.edPrivateKey = new byte[57];
                EdDsaOps.generateKeyPairEd448(this.edPublicKey, this.edPrivateKey); // key pair
            }
        }

        // As in exportKeyPair, the returned arrays are shared with this instance, not copied.
        EccKeyParams ce = new EccKeyParams();
        ce.curveId = this.curveType;
        ce.edPublic = this.edPublicKey;
        if (includePrivate) {
            ce.edPrivate = this.edPrivateKey;
        }

        return ce;
    }

    /**
    *   Imports an EdDSA key pair after checking it. A missing public key is
    *   derived from the private key.
    *
    *   @param ce The key pair and algorithm to import.
    */
    public void importEdKeyPair(EccKeyParams ce) throws CryptoException3
    {
        // EdDsaOps.matchesKeyPair decides acceptance and receives the validateKeys flag. The
        // arrays are then stored by reference, unlike the copies made by importKeyPair.
        if (!EdDsaOps.matchesKeyPair(ce.edPublic,
                ce.edPrivate, this.validateKeys))
        {
            throw new CryptoException3("Specified EdDSA parameters are invalid.");
        }
        else {
            this.edPrivateKey = ce.edPrivate;
            this.edPublicKey = ce.edPublic;
            if (this.edPrivateKey != null && this.edPublicKey == null) {
                this.edPublicKey = EdDsaOps.derivePublicKey(this.edPrivateKey);
            }

            // The curve is inferred from the public key length and overrides any earlier
            // curveType: 32 bytes selects TYPE_THREE, and any other length selects TYPE_FOUR.
            this.curveType = this.edPublicKey.length == 32 ? EcCurveTable.TYPE_THREE : EcCurveTable.TYPE_FOUR;
        }
    }

    public byte[] sign(byte[] message)
        throws CryptoException3
    {
        // EdDSA signs the message itself. ECDSA first digests it with Sha1Digest4 and passes the
        // digest to signHash, which does the key checks.
        if (isEdDsaCurve()) {
            return this.signEdDsa(message);
        }

        return this.signHash(new Sha1Digest4().digest(message));
    }

    public boolean verify(byte[] message, byte[] signature)
        throws CryptoException3
    {
        // Mirrors sign: an ECDSA signature verifies only against the same Sha1Digest4 digest that
        // signing used.
        if (isEdDsaCurve()) {
            return this.verifyEdDsa(message, signature);
        }

        return this.verifyHash(new Sha1Digest4().digest(message), signature);
    }

    public byte[] signHash(byte[] rgbHash) throws CryptoException3
    {
        // With preHashed set on an EdDSA curve, the argument is taken as the already-hashed
        // message, and the null and key checks below are left to signEdDsa.
        if (this.preHashed && isEdDsaCurve()) {
            return this.signEdDsa(rgbHash);
        }
        else if (rgbHash == null) {
            throw new NullArgumentException("rgbHash");
        }
        else if (this.vX == null || this.vY == null) {
            throw new CryptoException3("ECC parameters not set.");
        }
        else if (this.key == null) {
            throw new CryptoException3("Cannot sign without a private key.");
        }

        if (this.useCng) {
            return this.signHashCng(rgbHash);
        }

        return this.signEcdsa(rgbHash);
    }

    public boolean verifyHash(byte[] rgbHash, byte[] signature) throws CryptoException3
    {
        // Only a preHashed EdDSA instance takes the EdDSA path here. Any other instance continues
        // to the ECDSA argument and key checks below.
        if (this.preHashed && isEdDsaCurve()) {
            return this.verifyEdDsa(rgbHash, signature);
        }
        else if (rgbHash == null) {
            throw new NullArgumentException("rgbHash");
        }
        else if (signature == null) {
            throw new NullArgumentException("rgbSignature");
        }
        else if (this.vX == null || this.vY == null) {
            throw new CryptoException3("ECC parameters not set.");
        }

        if (this.useCng) {
            return this.verifyHashCng(rgbHash, signature);
        }

        return this.verifyEcdsa(rgbHash, signature);
    }

    /**
    *   Pad bytes with leading zeroes or trim bytes with leading zeroes to be
    *   of the specified size.
    *
    *   @param xBytes The bytes to adjust.
    *   @param size The correct size of the bytes.
    *   @return The bytes more suitable to the size specified.
    */
    public static byte[] trimOrPad(byte[] xBytes, int size)
    {
        // A null array, or one already of the requested length, is returned as the same reference.
        if (xBytes == null || xBytes.length == size) {
            return xBytes;
        }
        else if (xBytes.length < size) {
            // Add extra zeroes to the beginning
            ByteArrayBuilder ms2 = new ByteArrayBuilder();

            // Zeros are written until they plus the input reach size. For example, {0x01, 0x02}
            // with size 4 becomes {0x00, 0x00, 0x01, 0x02}.
            while (ms2.size() + xBytes.length < size) {
                ms2.writeByte((byte)0x00);
            }

            ms2.writeBytes(xBytes);
            xBytes = ms2.toByteArray();
        }
        else {
            // Trim extra zeroes at the beginning
            while (xBytes.length > 0 && xBytes[0] == 0 && xBytes.length > size) {
                // Each pass re-checks the first byte and the length, so trimming stops at size or
                // at the first non-zero byte. {0x01, 0x02, 0x03} with size 2 is therefore returned
                // unchanged, still longer than size.
                xBytes = CryptoUtils3.stripLeadingZero(xBytes);
            }
        }

        return xBytes;
    }

    /**
     * Also trims, not only pads, because it forwards to trimOrPad.
     */
    public static byte[] pad(byte[] xBytes, int size) { return trimOrPad(xBytes, size); }

    private byte[] signHashCng(byte[] rgbHash)
    {
        throw new CodedException2(702, "Not implemented.");
    }

    private boolean verifyHashCng(byte[] rgbHash, byte[] signature)
    {
        EcCurveTable.derToRaw(signature, this.curveType);

        throw new CodedException2(702, "Not implemented.");
    }

    private void createCngKey() throws CryptoException3
    {
        throw new CodedException2(702, "Not implemented.");
    }

    /**
     * Must run before signEcdsa or verifyEcdsa read cp. It creates cp when absent and re-selects
     * the curve whenever curveType differs from cp's curve, so an imported cp for another curve is
     * moved rather than reused.
     */
    private void ensureCurveParams() throws CryptoException3 {
        if (this.cp == null) {
            this.cp = new CurveParams();
        }

        if (this.cp.getCurve() != this.curveType) {
            this.cp.setCurve(this.curveType);
        }
    }

    /**
     * Fails on missing or invalid parameters. The full key check through isValidKey runs only when
     * validateKeys is set.
     */
    private void validateCurve() throws CryptoException3
    {
        if (this.cp == null || !this.cp.isValid()) {
            throw new CryptoException3("Invalid curve parameters");
        }
        else if (this.validateKeys && !EcCurveTable.isValidKey(this.cp,
                this.key, this.vX, this.vY))
        {
            throw new CryptoException3("The key is invalid");
        }
    }

    /**
     * Generates an ECDSA key pair for ce.curveId. It draws a random private scalar below the
     * order, retrying while it is zero, multiplies the base point by that scalar to get the public
     * point, and writes all three values, plus curveParams created or moved as needed, back into
     * ce.
     */
    private static void fillCurveParams(
        EccKeyParams ce) throws CryptoException3
    {
        if (ce.curveParams == null) {
            ce.curveParams = new CurveParams();
        }

        CurveParams cp = ce.curveParams;
        if (cp.getCurve() != ce.curveId) {
            cp.setCurve(ce.curveId);
        }

        FixedBigNum a = new FixedBigNum();
        FixedBigNum b = new FixedBigNum();
        FixedBigNum c = new FixedBigNum();
        FixedBigNum d = new FixedBigNum();
        FixedBigNum e = new FixedBigNum();
        FixedBigNum f = new FixedBigNum();
        FixedBigNum g = new FixedBigNum();
        FixedBigNum h = new FixedBigNum();
        FixedBigNum j = new FixedBigNum();
        FixedBigNum k = new FixedBigNum();

        // f holds the prime and e the order, and the base point and coefficients are converted
        // relative to f. The order must be loaded first because its word count sizes the random
        // value.
        FixedBigNum.fromBytesRange(cp.prime, 0, cp.prime.length, f);
        FixedBigNum.fromBytesRange(cp.order, 0, cp.order.length, e);
        CurveParams.toFieldElement(cp.baseX, f, a);
        CurveParams.toFieldElement(cp.baseY, f, b);
        CurveParams.toFieldElement(cp.coeffA, f, c);
        CurveParams.toFieldElement(cp.coeffB, f, d);

        // Private key must be greater than zero
        do
        {
            //get random key
            FixedBigNum.setRandom(k, e.wordCount);
            // The random value has as many words as the order and is reduced into g, so once the
            // zero case is retried the private scalar lies between 1 and the order minus 1.
            FixedBigNum.modulo(k, e, g);
        }
        while (FixedBigNum.isZero(g));

        // The private byte length is the order's bit length rounded up, for example (256 + 7) >>>
        // 3 = 32.
        int privByteCount = (CurveParams.bitLengthOf(cp.order) + 7) >>> 3;
        int coordLen;

        // Field type 24577 uses multiplyPrime and rounds the prime's bits up to bytes. Type 24578
        // uses multiplyBinary and takes (bits + 6) >>> 3 instead, so a 233-bit modulus gives 30
        // bytes in the first branch and 29 in the second. Any other type fails before ce is
        // written.
        if (cp.fieldType == 24577) {
            coordLen = (CurveParams.bitLengthOf(cp.prime) + 7) >>> 3;
            EcMath.multiplyPrime(a, b, f,
                c, g, cp.arithmeticMode, h, j);
        }
        else if (cp.fieldType == 24578) {
            coordLen = ((CurveParams.bitLengthOf(cp.prime) + 7) - 1) >>> 3;
            EcMath.multiplyBinary(a, b, c,
                d, f, g, cp.arithmeticMode, h, j);
        }
        else {
            throw new CryptoException3("Unsupported field");
        }

        ce.privateValue = EcMath.toBytes(g, privByteCount);

        ce.publicX = EcMath.toBytes(h, coordLen);
        ce.publicY = EcMath.toBytes(j, coordLen);
    }

    /**
     * Signs rgbHash with ECDSA and the stored private key. It loads the curve into FixedBigNum
     * values and shortens the digest. It then picks random nonces until the base point times the
     * nonce gives a non-zero r, computes s, and encodes r and s raw or as DER.
     */
    private byte[] signEcdsa(byte[] rgbHash) throws CryptoException3
    {
        ensureCurveParams();
        byte[] order = this.cp.order,
        prime = this.cp.prime,
        hmm = this.key,
        p = this.cp.coeffA,
        q = this.cp.coeffB,
        r = this.cp.baseX,
        s = this.cp.baseY;

        int z = this.cp.arithmeticMode,
        m = this.cp.fieldType;

        // Every curve component and the private key must be present and non-empty before any
        // arithmetic starts.
        if (order == null || order.length == 0 ||
            prime == null || prime.length == 0 ||
            hmm == null || hmm.length == 0 ||
            p == null || p.length == 0 ||
            q == null || q.length == 0 ||
            r == null || r.length == 0 ||
            s == null || s.length == 0)
        {
            throw new CryptoException3("Bad key material.");
        }

        this.validateCurve();

        FixedBigNum t = new FixedBigNum();
        FixedBigNum u = new FixedBigNum();
        FixedBigNum aa = new FixedBigNum();
        FixedBigNum bb = new FixedBigNum();
        FixedBigNum cc = new FixedBigNum();
        FixedBigNum dd = new FixedBigNum();
        FixedBigNum e = new FixedBigNum();
        FixedBigNum f = new FixedBigNum();
        FixedBigNum g = new FixedBigNum();
        FixedBigNum h = new FixedBigNum();
        FixedBigNum j = new FixedBigNum();
        FixedBigNum k = new FixedBigNum();
        FixedBigNum l = new FixedBigNum();
        FixedBigNum n = new FixedBigNum();
        FixedBigNum o = new FixedBigNum();

        // e is the prime and f the order. u and aa are the base point, and bb and cc are
        // coefficients a and b, matching the argument positions of the multiplication calls below.
        FixedBigNum.fromBytesRange(prime, 0, prime.length, e);
        FixedBigNum.fromBytesRange(order, 0, order.length, f);
        CurveParams.toFieldElement(r, e, u);
        CurveParams.toFieldElement(s, e, aa);
        CurveParams.toFieldElement(p, e, bb);
        CurveParams.toFieldElement(q, e, cc);

        // nbytes is the order's byte length, for example 32 for a 256-bit order or 66 for a
        // 521-bit order. Both r and s are written with this length.
        int nbytes = (FixedBigNum.bitLength(f) + 7) >> 3;

        FixedBigNum.fromBytesRange(rgbHash, 0, rgbHash.length, t);
        FixedBigNum.fromBytesRange(hmm, 0, hmm.length, g);
        // Truncate hash
        if (this.concatSig || !this.reduceDigest)
        {
            // dist is the digest's bit length minus the order's. A 20-byte digest against a
            // 256-bit order gives 160 - 256, so nothing changes. A 64-byte digest against the same
            // order gives 512 - 256 = 256 bits shifted off the right.
            int dist = (rgbHash.length << 3) - FixedBigNum.bitLength(f);
            if (dist > 0) {
                FixedBigNum.shiftRightBy(t, dist);
            }
        }
        else if (FixedBigNum.greater(t, f)) {
            //reduce the digest
            FixedBigNum.modulo(t, f, o);
            // Reached only for DER output with reduceDigest set and a digest greater than the
            // order. t takes the remainder held in o.
            FixedBigNum.copyFrom(t, o);
        }

        // The nonce is drawn with the order's byte length rounded up to 4-byte words, so (32 + 3)
        // >>> 2 = 8 words and (66 + 3) >>> 2 = 17. It is then reduced modulo the order and
        // replaced by 1 when the remainder is zero. The loop repeats whenever r comes out zero.
        do
        {
            // Pick a random number and reduce it modulo the order
            // of the base point, avoiding zero
            FixedBigNum.setRandom(k, (nbytes+3)>>>2);
            FixedBigNum.modulo(k, f, o);
            if (FixedBigNum.isZero(o)) {
                FixedBigNum.addInt(o, 1, k);
            }
            else {
                FixedBigNum.copyFrom(k, o);
            }

            // The base point times k lands in l and n, with field type 24577 routed to
            // multiplyPrime and 24578 to multiplyBinary. n first receives the y coordinate and is
            // then overwritten by r, which the loop condition tests.
            if (m == 24577) {
                EcMath.multiplyPrime(u, aa, e,
                    bb, k, z, l, n);
            }
            else if (m == 24578) {
                EcMath.multiplyBinary(u, aa, bb,
                    cc, e, k, z, l, n);
            }
            else {
                throw new CryptoException3("Unsupported field");
            }

            // r = x mod order
            FixedBigNum.modulo(l, f, n);
        }
        while (FixedBigNum.isZero(n));

        // Compute the modulo inverse
        FixedBigNum.divideWithRemainder(k, f, o, j);

        // s = k^-1 * (hash + key * r) mod order
        FixedBigNum.multiply(g, n, dd);
        // dd holds key * r. l, no longer needed for the x coordinate, is reused for the sum with
        // the digest. dd is then reused for the product with j, the inverse of k from the previous
        // step.
        FixedBigNum.add(dd, t, l);
        FixedBigNum.multiply(l, j, dd);

        FixedBigNum.modulo(dd, f, h);
        // Both halves are written with length nbytes, whatever the size of their values.
        byte[] r1 = EcMath.toBytes(n, nbytes);
        byte[] s1 = EcMath.toBytes(h, nbytes);

        byte[] sig;
        // The raw form places r then s back to back with no separator. This is the layout derToRaw
        // produces and the layout verifyEcdsa splits by coordinate size.
        if (this.concatSig) {
            sig = new byte[r1.length + s1.length];
            System.arraycopy(r1, 0, sig, 0, r1.length);
            System.arraycopy(s1, 0, sig, r1.length, s1.length);
        }
        else {
            // The DER form is built by CryptoUtils3.encodeDerSignature from the same fixed-length
            // r and s.
            sig = CryptoUtils3.encodeDerSignature(r1, s1);
        }

        return sig;
    }

    /**
     * Checks an ECDSA signature over rgbHash against the stored public point. It accepts DER or
     * raw r-then-s, shortens the digest, rejects out-of-range r and s, computes u1 * G + u2 * Q,
     * and compares that point's x, reduced modulo the order, with r.
     */
    private boolean verifyEcdsa(byte[] rgbHash, byte[] signature) throws CryptoException3
    {
        ensureCurveParams();

        this.validateCurve();

        ByteArrayPair sp = new ByteArrayPair();
        // parseSignatureParts reports whether the signature parsed as DER, and when it did, sp
        // already holds r and s.
        boolean signFlag = CryptoUtils3.parseSignatureParts(signature, sp);

        if (!signFlag) {
            // Signature does not adhere to X9.62, may be plain concatenation of octets
            int octets = EcCurveTable.getCoordinateSize(this.curveType);

            // The raw split takes the first coordinate-size bytes as r and the rest as s. A
            // 64-byte signature on identifier 0 gives r from bytes 0 to 31 and s from bytes 32 to
            // 63; a signature of exactly 32 bytes has no s and is rejected.
            sp.firstBytes = new byte[octets];
            System.arraycopy(signature, 0, sp.firstBytes, 0, octets);
            int b2Len = signature.length - octets;

            if (b2Len <= 0) {
                return false;
            }

            sp.secondBytes = new byte[b2Len];
            System.arraycopy(signature, octets, sp.secondBytes, 0, b2Len);
        }

        byte[] order = this.cp.order,
        prime = this.cp.prime,
        p = this.cp.coeffA,
        q = this.cp.coeffB,
        r = this.cp.baseX,
        s = this.cp.baseY,
        pubX = this.vX,
        pubY = this.vY;
        int z = this.cp.arithmeticMode,
        m = this.cp.fieldType;

        // Unlike signing, no private key is needed here, but both public coordinates are.
        if (order == null || order.length == 0 ||
            prime == null || prime.length == 0 ||
            p == null || p.length == 0 ||
            q == null || q.length == 0 ||
            r == null || r.length == 0 ||
            s == null || s.length == 0 ||
            pubX == null || pubX.length == 0 ||
            pubY == null || pubY.length == 0)
        {
            throw new CryptoException3("Bad key material.");
        }

        FixedBigNum a = new FixedBigNum(),
        b = new FixedBigNum(),
        c = new FixedBigNum(),
        d = new FixedBigNum(),
        u = new FixedBigNum(),
        aa = new FixedBigNum(),
        bb = new FixedBigNum(),
        e = new FixedBigNum(),
        f = new FixedBigNum(),
        g = new FixedBigNum(),
        h = new FixedBigNum(),
        j = new FixedBigNum(),
        k = new FixedBigNum(),
        l = new FixedBigNum(),
        v = new FixedBigNum(),
        w = new FixedBigNum(),
        y = new FixedBigNum(),
        z1 = new FixedBigNum(),
        n = new FixedBigNum();

        // Same layout as signing: e is the prime, f the order, a and b the base point, and c and d
        // the coefficients. u and aa will hold the public point.
        FixedBigNum.fromBytesRange(prime, 0, prime.length, e);
        FixedBigNum.fromBytesRange(order, 0, order.length, f);
        CurveParams.toFieldElement(r, e, a);
        CurveParams.toFieldElement(s, e, b);
        CurveParams.toFieldElement(p, e, c);
        CurveParams.toFieldElement(q, e, d);

        // pubLen is the prime's byte length, for example 66 for a 521-bit prime.
        int pubLen = (FixedBigNum.bitLength(e) + 7) >> 3;
        // Reject public coordinates longer than the field
        if (pubX.length > pubLen || pubY.length > pubLen) {
            return false;
        }

        CurveParams.toFieldElement(pubX, e, u);
        CurveParams.toFieldElement(pubY, e, aa);

        // bb holds the digest, y holds r and z1 holds s.
        FixedBigNum.fromBytesRange(rgbHash, 0, rgbHash.length, bb);
        FixedBigNum.fromBytesRange(sp.firstBytes, 0, sp.firstBytes.length, y);
        FixedBigNum.fromBytesRange(sp.secondBytes, 0, sp.secondBytes.length, z1);

        // Truncate the hash
        if (!signFlag && this.reduceDigest)
        {
            // Taken only for a raw signature with reduceDigest set, and only when the digest
            // exceeds the order.
            if (FixedBigNum.greater(bb, f)) {
                //reduce the digest
                FixedBigNum.modulo(bb, f, n);
                FixedBigNum.copyFrom(bb, n);
            }
        }
        else {
            // Every other case truncates to the order's bit length as signEcdsa does. For example,
            // a 48-byte digest against a 256-bit order loses its low 128 bits.
            int dist = (rgbHash.length << 3) - FixedBigNum.bitLength(f);
            if (dist > 0) {
                FixedBigNum.shiftRightBy(bb, dist);
            }
        }

        // Verify that r and s are within range
        if (FixedBigNum.greater(y, f) || FixedBigNum.greater(z1, f) ||
            FixedBigNum.isZero(y) || FixedBigNum.isZero(z1))
        {
            return false;
        }

        // w = s^-1 mod order
        FixedBigNum.divideWithRemainder(z1, f, n, v);
        // u1 = hash * w mod order
        FixedBigNum.multiply(v, bb, n);
        // v holds the inverse of s, and n serves as scratch for each product. The reduced results
        // land in k as u1 and in l as u2.
        FixedBigNum.modulo(n, f, k);
        // u2 = r * w mod order
        FixedBigNum.multiply(v, y, n);
        FixedBigNum.modulo(n, f, l);

        // u1 * G + u2 * Q
        if (m == 24577) {
            // addPrime writes the sum into a and b, overwriting the base point, so both
            // multiplications must run before it.
            EcMath.multiplyPrime(a, b, e,
                c, k, z, g, h);
            EcMath.multiplyPrime(u, aa, e,
                c, l, z, j, w);
            EcMath.addPrime(g, h, j,
                w, e, c, z, a, b);
        }
        else if (m == 24578) {
            // Same ordering rule for the binary routines, whose arguments put the coefficients
            // before the prime.
            EcMath.multiplyBinary(a, b, c,
                d, e, k, z, g, h);
            EcMath.multiplyBinary(u, aa, c,
                d, e, l, z, j, w);
            EcMath.addBinary(g, h, j,
                w, c, e, z, a, b);
        }
        else {
            throw new CryptoException3("Unsupported field");
        }


        // An x result with no words (wordCount 0) is treated as failure before any comparison.
        if (a.wordCount == 0) {
            return false;
        }

        // x mod order
        FixedBigNum.modulo(a, f, n);

        // Compare values
        return FixedBigNum.isEqual(n, y);
    }

    /**
    *   Computes an ECDH against the specified key pair for key exchange.
    *
    *   @param hostKey The private key of the host exchanging keys.
    *   @param remoteKey The public key of the remote exchanging keys.
    *   @param cofactor Whether the cofactor is applied to the private key.
    *   @return Returns the Secret Value.
    */
    public static byte[] deriveSecret(byte[] hostKey, EccKeyParams remoteKey,
        boolean cofactor) throws CryptoException3
    {
        // A missing curveParams is created from curveId and stored on remoteKey itself, so the
        // caller's object is changed by this call.
        if (remoteKey.curveParams == null) {
            remoteKey.curveParams = new CurveParams();
            remoteKey.curveParams.setCurve(remoteKey.curveId);
        }

        CurveParams cp = remoteKey.curveParams;

        // No private key is passed, so only the coordinate range and on-curve checks of isValidKey
        // apply to the remote point.
        if (!EcCurveTable.isValidKey(cp, null, remoteKey.publicX, remoteKey.publicY)) {
            throw new CryptoException3("Specified ECC parameters are invalid.");
        }

        byte[] vX = remoteKey.publicX,
        vY = remoteKey.publicY,
        hmm = hostKey,
        order = cp.order,
        prime = cp.prime,
        p = cp.coeffA,
        q = cp.coeffB;
        int z = cp.arithmeticMode,
        m = cp.fieldType;

        FixedBigNum a = new FixedBigNum(),
        b = new FixedBigNum(),
        c = new FixedBigNum(),
        d = new FixedBigNum(),
        e = new FixedBigNum(),
        f = new FixedBigNum(),
        g = new FixedBigNum(),
        h = new FixedBigNum(),
        j = new FixedBigNum();

        // Here the coordinates and coefficients are read with fromBytesRange directly. f is the
        // prime, e the order, and g the host's private scalar.
        FixedBigNum.fromBytesRange(vX, 0, vX.length, a);
        FixedBigNum.fromBytesRange(vY, 0, vY.length, b);
        FixedBigNum.fromBytesRange(order, 0, order.length, e);
        FixedBigNum.fromBytesRange(hmm, 0, hmm.length, g);
        FixedBigNum.fromBytesRange(prime, 0, prime.length, f);
        FixedBigNum.fromBytesRange(p, 0, p.length, c);
        FixedBigNum.fromBytesRange(q, 0, q.length, d);

        // Cofactor handling
        if (cofactor && cp.cofactor > 1)
        {
            // Multiplies the scalar by the cofactor through repeated addition of its original
            // value. With cofactor 4 and scalar 5, g becomes 10, then 15, then 20. A cofactor of 1
            // or less leaves the scalar unchanged.
            FixedBigNum g2 = new FixedBigNum();
            FixedBigNum.copyFrom(g2, g);
            for (int i = 1; i < cp.cofactor; i++) {
                FixedBigNum.add(g, g2, g);
            }
        }

        // The shared point is the remote public point times g. Only its x coordinate, in h,
        // becomes the secret.
        if (m == 24577) {
            EcMath.multiplyPrime(a, b, f,
                c, g, z, h, j);
        }
        else if (m == 24578) {
            EcMath.multiplyBinary(a, b, c,
                d, f, g, z, h, j);
        }
        else {
            throw new CryptoException3("Unsupported field");
        }


        // h is first written at four bytes per word, and then only the last fl bytes are kept, fl
        // being the field size in bytes. With a 521-bit field fl is 66, so a 17-word, 68-byte
        // value loses its two leading bytes. A value no longer than fl is returned as written.
        byte[] result = EcMath.toBytes(h, h.wordCount * 4);

        int fl = (cp.getFieldBitLength() + 7) >>> 3;
        if (result.length > fl) {
            byte[] t = new byte[fl];
            System.arraycopy(result, result.length - fl, t, 0, t.length);
            result = t;
        }

        return result;
    }

    /**
    *   Signs a byte array using Ed25519 or Ed448.
    *
    *   @param plainText The content that is to be signed.
    *   @return Returns the digital signature.
    */
    public byte[] signEdDsa(byte[] plainText)
        throws CryptoException3
    {
        // Both EdDSA keys must be present and of equal length, because the private key length
        // alone then picks the scheme. Setting useCng makes every EdDSA signing call fail.
        if (this.useCng) {
            // Fail as CNG does not support ED25519
            throw new CryptoException3("EdDSA is not available in CNG.");
        }
        else if (this.edPrivateKey == null || this.edPublicKey == null ||
                this.edPrivateKey.length != this.edPublicKey.length)
        {
            throw new CryptoException3("Bad key material.");
        }

        byte[] sig;

        // Ed25519
        if (this.edPrivateKey.length == 32) {
            // Ed25519 signatures are 64 bytes. preHashed takes precedence and selects the Ext
            // variant with its prehash flag true and the context. Otherwise a non-empty context
            // selects the Ctx variant and an empty one the plain variant.
            sig = new byte[64];
            if (this.preHashed) {
                EdDsaOps.signEd25519Ext(plainText, 0, plainText.length, true, this.context, this.edPublicKey, this.edPrivateKey, sig);
            }
            else if (this.context != null && this.context.length != 0) {
                EdDsaOps.signEd25519Ctx(plainText, 0, plainText.length, this.context, this.edPublicKey, this.edPrivateKey, sig);
            }
            else {
                EdDsaOps.signEd25519(plainText, 0, plainText.length, this.edPublicKey, this.edPrivateKey, sig);
            }
        }
        // Ed448
        else if (this.edPrivateKey.length == 57) {
            // Ed448 signatures are 114 bytes. Outside preHashed, Ed448 always uses the Ctx
            // variant, even with the default empty context.
            sig = new byte[114];
            if (this.preHashed) {
                EdDsaOps.signEd448Ext(plainText, 0, plainText.length, true, this.context, this.edPublicKey, this.edPrivateKey, sig);
            }
            else {
                EdDsaOps.signEd448Ctx(plainText, 0, plainText.length, this.context, this.edPublicKey, this.edPrivateKey, sig);
            }
        }
        else {
            // Fail as the key is invalid for Ed25519/Ed448
            throw new CryptoException3("Bad key material.");
        }

        return sig;
    }

    /**
    *   Verifies a byte array using Ed25519 or Ed448.
    *
    *   @param plainText The content that has been signed.
    *   @param signature The content that represents the signature.
    *   @return Returns True if the signature is valid.
    */
    public boolean verifyEdDsa(byte[] plainText,
        byte[] signature) throws CryptoException3
    {
        // The public key length must match curveType: 32 bytes for TYPE_THREE, 57 for TYPE_FOUR. A
        // mismatch or any other curve returns false, where signEdDsa would throw.
        if (this.useCng) {
            // CNG does not support ED25519/ED448
            throw new CryptoException3("EdDSA is not available in CNG.");
        }
        else if (this.curveType == EcCurveTable.TYPE_THREE) {
            if (this.edPublicKey == null || this.edPublicKey.length != 32) {
                return false;
            }
        }
        else if (this.curveType == EcCurveTable.TYPE_FOUR) {
            if (this.edPublicKey == null || this.edPublicKey.length != 57) {
                return false;
            }
        }
        else {
            return false;
        }

        // Ed25519
        if (this.edPublicKey.length == 32) {
            // A signature of the wrong length returns false before EdDsaOps is called. The variant
            // chosen must match the one signEdDsa chose from the same preHashed and context
            // settings.
            if (signature.length != 64) {
                return false;
            }

            if (this.preHashed) {
                return EdDsaOps.verifyEd25519Ext(plainText, 0, plainText.length, true, this.context, this.edPublicKey, signature);
            }
            else if (this.context != null && this.context.length != 0) {
                return EdDsaOps.verifyEd25519Ctx(plainText, 0, plainText.length, this.context, this.edPublicKey, signature);
            }
            else {
                return EdDsaOps.verifyEd25519(plainText, 0, plainText.length, this.edPublicKey, signature);
            }
        }
        // Ed448
        else if (this.edPublicKey.length == 57) {
            if (signature.length != 114) {
                return false;
            }

            if (this.preHashed) {
                return EdDsaOps.verifyEd448Ext(plainText, 0, plainText.length, true, this.context, this.edPublicKey, signature);
            }
            else {
                // Ed448 without prehash passes the context to verifyEd448, mirroring the Ctx
                // signing call.
                return EdDsaOps.verifyEd448(plainText, 0, plainText.length, this.context, this.edPublicKey, signature);
            }
        }

        return false;
    }

    /**
     * Tests the instance's curveType; isEdCurve applies the same test to an EccKeyParams.
     */
    private boolean isEdDsaCurve() {
        return this.curveType == EcCurveTable.TYPE_FOUR ||
            this.curveType == EcCurveTable.TYPE_THREE;
    }

    /**
    *   Converts a DER encoded signature to the concatenation of r and s,
    *   each sized to the coordinate size of the curve. A signature that is
    *   not DER encoded is returned unchanged.
    *
    *   @param signature The signature to convert.
    *   @param wideCurve The curve identifier.
    *   @return The newly formatted signature.
    */
    protected static byte[] derToRaw(byte[] signature, int wideCurve)
    {
        //attempt to parse out the r,s of the signature
        ByteArrayPair sp = new ByteArrayPair();
        // A false result means the bytes are not DER, and the same array is handed back.
        boolean signFlag = CryptoUtils3.parseSignatureParts(signature, sp);

        if (signFlag == false) {
            // Assume a raw signature
            return signature;
        }

        // Get the curve size
        int wide = EcCurveTable.getCoordinateSize(wideCurve);

        // Each half is brought to the coordinate size. For identifier 0, a 33-byte r whose leading
        // 0x00 sits before a byte of 0x80 or more becomes 32 bytes, and a 31-byte s gains one
        // leading zero, giving a 64-byte result.
        sp.firstBytes = EcCurveTable.trimOrPad(sp.firstBytes, wide);
        sp.secondBytes = EcCurveTable.trimOrPad(sp.secondBytes, wide);

        // Create large array for R and S
        byte[] r = new byte[sp.firstBytes.length + sp.secondBytes.length];

        // Copy the bits
        System.arraycopy(sp.firstBytes, 0, r, 0, sp.firstBytes.length);
        System.arraycopy(sp.secondBytes, 0, r, sp.firstBytes.length, sp.secondBytes.length);

        return r;
    }

    /**
    *   Checks to see if the specified public and private key belong to the
    *   given curve.
    *
    *   @param cp The curve parameters to check against.
    *   @param privateKey Points to the private key for given curve.
    *   @param vX Points to the public x key for given curve.
    *   @param vY Points to the public y key for given curve.
    *   @return True if the given keys are valid for the curve.
    */
    public static boolean isValidKey(CurveParams cp,
        byte[] privateKey, byte[] vX, byte[] vY)
            throws CryptoException3
    {
        // Lengths stand for presence, so a null array and an empty array are treated alike.
        int xLen = (vX == null ? 0 : vX.length),
        yLen = (vY == null ? 0 : vY.length),
        privLen = (privateKey == null ? 0 : privateKey.length);

        // Without a private key, both coordinates are needed. With one, only the checks for what
        // is present run, so a private key given with no public point passes when it is below the
        // order.
        if (privLen == 0 && (xLen == 0 || yLen == 0)) {
            return false;
        }

        FixedBigNum a = new FixedBigNum(),
        b = new FixedBigNum(),
        c = new FixedBigNum(),
        d = new FixedBigNum(),
        f = new FixedBigNum(),
        g = new FixedBigNum(),
        h = new FixedBigNum(),
        j = new FixedBigNum(),
        n = new FixedBigNum(),
        q = new FixedBigNum(),
        r = new FixedBigNum();

        // f holds the prime and n the order. a and b are the coefficients, and c and d the base
        // point, in the positions the multiplications below expect.
        FixedBigNum.fromBytesRange(cp.prime, 0, cp.prime.length, f);
        FixedBigNum.fromBytesRange(cp.order, 0, cp.order.length, n);

        CurveParams.toFieldElement(cp.coeffA, f, a);
        CurveParams.toFieldElement(cp.coeffB, f, b);
        CurveParams.toFieldElement(cp.baseX, f, c);
        CurveParams.toFieldElement(cp.baseY, f, d);

        if (xLen > 0) {
            CurveParams.toFieldElement(vX, f, q);
        }

        if (yLen > 0) {
            CurveParams.toFieldElement(vY, f, r);
        }

        if (privLen > 0) {
            FixedBigNum.fromBytesRange(privateKey, 0, privateKey.length, j);
        }

        // bResult starts false and is reassigned by each check that runs, so the last check to run
        // decides the result.
        boolean bResult = false;
        if (xLen > 0 && yLen > 0)
        {

            //first, check that the coordinates are below the field modulus
            boolean onCurve = false;
            // Field type 24577 uses compareModPrime and isOnCurvePrime; every other type uses the
            // binary routines.
            if (cp.fieldType == 24577) {
                onCurve = EcMath.compareModPrime(q, f, f) == -1 &&
                    EcMath.compareModPrime(r, f, f) == -1;
            }
            else {
                onCurve = EcMath.compareModBinary(q, f, f) == -1 &&
                EcMath.compareModBinary(r, f, f) == -1;
            }

            if (!onCurve) {
                return false;
            }

            if (cp.fieldType == 24577) {
                bResult = EcMath.isOnCurvePrime(q, r, a, b, f, cp.arithmeticMode);
            }
            else {
                bResult = EcMath.isOnCurveBinary(q, r, a, b, f, cp.arithmeticMode);
            }

            if (!bResult) {
                return false;
            }
        }

        // The order must be strictly greater than the private scalar.
        if (privLen > 0) {
            //Check that the private key is under the order of the base point
            bResult = FixedBigNum.greater(n, j);
            if (!bResult) {
                return false;
            }

            // When both coordinates are present, the base point is multiplied by the private
            // scalar, and the product must equal the given point, compared modulo the prime.
            if (xLen > 0 && yLen > 0) {
                //check that the public key is actually this private keys public key
                if (cp.fieldType == 24577) {
                //If the private key is able to recreate the vX and vY then it is valid
                    EcMath.multiplyPrime(c, d, f,
                        a, j, cp.arithmeticMode, g, h);

                    bResult = EcMath.compareModPrime(q, g, f) == 0 && EcMath.compareModPrime(r, h, f) == 0;
                }
                else {
                    EcMath.multiplyBinary(c, d, a,
                        b, f, j, cp.arithmeticMode, g, h);

                    bResult = EcMath.compareModBinary(q, g, f) == 0 && EcMath.compareModBinary(r, h, f) == 0;
                }
            }
        }

        return bResult;
    }

    /**
    *   Checks to see if the key type is an EdDSA Key of any length.
    *
    *   @param cert The key pair and algorithm to check.
    *   @return True if the key type is EdDSA.
    */
    public static boolean isEdCurve(EccKeyParams cert)
    {
        // Checks the identifier only, without looking at any key lengths.
        return cert.curveId == EcCurveTable.TYPE_FOUR || cert.curveId == EcCurveTable.TYPE_THREE;
    }

}
