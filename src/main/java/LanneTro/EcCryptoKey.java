/*
 * Implements an elliptic-curve key that signs and verifies with ECDSA over prime or binary fields,
 * with BigInt3 doing the scalar arithmetic and EcPointMath the point arithmetic, and hands EdDSA
 * for curve ids 3 and 4 to EdDsa. It derives shared secrets by ECDH and then runs a hash, HMAC,
 * TLS-style or counter-based KDF over them. It also runs an ECIES stream: prepareAgreement makes
 * an ephemeral pair and keys a cipher and an HMAC, decryptUpdate emits the encoded ephemeral point
 * and then encrypted whole blocks, and doFinal adds the last block and the tag. Decryption runs
 * initBlockState, recoverUpdate and finishRecover in that order, and all of these calls share the
 * key arrays, curveId, curveParams, blockCipher, macEngine, pendingInput and pendingOutput, so one
 * object carries one stream at a time. CryptoParams2 objects carry keys in and out, and their
 * length field holds a curve id; the CNG branches check their arguments and then throw
 * ConfigException with code 702.
 */
package LanneTro;

import java.math.BigInteger;

/**
 * Holds two key sets side by side: Weierstrass coordinates and a scalar in publicKeyX, publicKeyY
 * and privateKey, and Edwards keys in edPublicKey and edPrivateKey. curveId decides which set the
 * public sign, verify and export methods use.
 */
public class EcCryptoKey extends KeyBase {
    /**
     * These names label the derivation engine that deriveSecret passes to deriveTlsSecret. That
     * method tests for TLS_PRF_NAME with ==, so only this very field, not an equal string, turns
     * on the TLS checks.
     */
    public static String HASH_ALGORITHM_NAME = "HASH";
    public static String HMAC_ALGORITHM_NAME = "HMAC";
    public static String TLS_PRF_NAME = "TLS_PRF";
    public static String SP800_56A_CONCAT_NAME = "SP800_56A_CONCAT";
    public static int HASH_SHA1_ID = 0;
    public static int HASH_SHA224_ID = 1;
    public static int HASH_SHA256_ID = 2;
    public static int HASH_SHA384_ID = 3;
    public static int HASH_SHA512_ID = 4;
    public static int HMAC_RIPEMD160_ID = 5;
    public static int HMAC_SHA256_ID = 8;
    public static int HMAC_SHA384_ID = 9;
    public static int HMAC_SHA512_ID = 10;
    public static int HMAC_MD5_ID = 11;
    public static int TLS_PRF_ID = 12;
    private static String ECDSA_P256_NAME = "ECDSA_P256";
    private static String ECDSA_P384_NAME = "ECDSA_P384";
    private static String ECDSA_P521_NAME = "ECDSA_P521";
    private static String CNG_PROVIDER_NAME = "Microsoft Software Key Storage Provider";
    private static int CNG_HEADER_VERSION = 2;
    private static byte[] EMPTY_BYTES = new byte[0];

    /**
     * Only ids 0, 1 and 2 map to predefined parameter sets. Ids 3 and 4, which the rest of the
     * class treats as Edwards curves, and every other id give null.
     */
    public static EcCurveParams curveForId(int curveId) {
        if (curveId == 0)
            return EcCurveParams.P256;
        else if (curveId == 1)
            return EcCurveParams.P384;
        else if (curveId == 2)
            return EcCurveParams.P521;
        else
            return null;
    }

    /**
     * A parameter set matches a named curve only when all six values (prime, both coefficients,
     * base point and order) compare equal through bytesEqualAsInt. The method returns 0, 1 or 2,
     * or -1 when nothing matches, and checkAgreementKey compares this result with curveId.
     */
    public static int curveIdOf(EcCurveParams params) {
        if (bytesEqualAsInt(params.prime, EcCurveParams.P256.prime) && bytesEqualAsInt(params.coefA, EcCurveParams.P256.coefA) &&  
            bytesEqualAsInt(params.coefB, EcCurveParams.P256.coefB) && bytesEqualAsInt(params.baseX, EcCurveParams.P256.baseX) &&  
            bytesEqualAsInt(params.baseY, EcCurveParams.P256.baseY) && bytesEqualAsInt(params.order, EcCurveParams.P256.order))
            return 0;
            
        if (bytesEqualAsInt(params.prime, EcCurveParams.P384.prime) && bytesEqualAsInt(params.coefA, EcCurveParams.P384.coefA) && 
            bytesEqualAsInt(params.coefB, EcCurveParams.P384.coefB) && bytesEqualAsInt(params.baseX, EcCurveParams.P384.baseX) &&
            bytesEqualAsInt(params.baseY, EcCurveParams.P384.baseY) && bytesEqualAsInt(params.order, EcCurveParams.P384.order))
            return 1;
            
        if (bytesEqualAsInt(params.prime, EcCurveParams.P521.prime) && bytesEqualAsInt(params.coefA, EcCurveParams.P521.coefA) &&
            bytesEqualAsInt(params.coefB, EcCurveParams.P521.coefB) && bytesEqualAsInt(params.baseX, EcCurveParams.P521.baseX) &&
            bytesEqualAsInt(params.baseY, EcCurveParams.P521.baseY) && bytesEqualAsInt(params.order, EcCurveParams.P521.order))
            return 2;
        else
            return -1;
    }

    /**
     * Returns true when both references are the same, including both null, and false when only one
     * is null. Otherwise each array first passes through CryptoUtils.stripLeadingZero and the two
     * are then compared in constant time, so encodings that differ only in what that helper
     * removes count as equal.
     */
    private static boolean bytesEqualAsInt(byte[] first, byte[] second) {
        if (first == second)
            return true;
        else if (first == null || second == null)
            return false;
        else
            return ByteArrayBuffer2.constantTimeEquals(CryptoUtils.stripLeadingZero(first), CryptoUtils.stripLeadingZero(second));
    }

    /**
     * Maps five dotted identifiers to the curve ids 0 to 4 and is the inverse of curveIdToOid; any
     * other string gives -1.
     */
    public static int curveOidToId(String oid) {
        if (StringUtil3.sameText(oid, "1.2.840.10045.3.1.7"))
            return 0;
        
        if (StringUtil3.sameText(oid, "1.3.132.0.34"))
            return 1;
        
        if (StringUtil3.sameText(oid, "1.3.132.0.35"))
            return 2;
        
        if (StringUtil3.sameText(oid, "1.3.6.1.4.1.11591.15.1"))
            return 3;
        
        if (StringUtil3.sameText(oid, "1.3.6.1.4.1.11591.15.2"))
            return 4;
        
        return -1;
    }

    /**
     * Unknown ids give an empty string rather than null, so callers test the length and not for
     * null.
     */
    public static String curveIdToOid(int curveId) {
        if (curveId == 0)
            return "1.2.840.10045.3.1.7";
        
        if (curveId == 1)
            return "1.3.132.0.34";
        
        if (curveId == 2)
            return "1.3.132.0.35";
        
        if (curveId == 3)
            return "1.3.6.1.4.1.11591.15.1";
        
        if (curveId == 4)
            return "1.3.6.1.4.1.11591.15.2";
        else
            return "";
    }

    /**
     * The value is used as a byte count per coordinate or signature half in verifyEcdsa,
     * importCngKey and padSignature. For example, id 2 gives 66, so verifyEcdsa splits a raw
     * 132-byte signature into two 66-byte halves.
     */
    public static int curveSizeBits(int curveId) {
        if (curveId == 0)
            return 32;
        
        if (curveId == 1)
            return 48;
        
        if (curveId == 2)
            return 66;
        
        if (curveId == 3)
            return 32;
        
        if (curveId == 4)
            return 57;
        else
            return -1;
    }

    /**
     * Builds the uncompressed form: a single tag byte 4, then x, then y, each taken at its given
     * length without padding. Two 32-byte coordinates give 65 bytes; asking for the compressed
     * form throws ConfigException.
     */
    public static byte[] encodePoint(boolean compressed, byte[] x, byte[] y) {
        byte[] result = new byte[x.length + y.length + 1];
        
        if (compressed)
            throw new ConfigException("Unsupported compressed point.");
        else {
            result[0] = 4;
            System.arraycopy(x, 0, result, 1, x.length);
            System.arraycopy(y, 0, result, 1 + x.length, y.length);
        }
        
        return result;
    }

    /**
     * One leading zero byte is skipped before the tag is read, and the tag must be 4. The half
     * length comes from the full array length, and integer division makes it the same with or
     * without that zero: 65 bytes give (65-1)/2 = 32, and 66 bytes with a leading zero also give
     * 32. x and y must each hold at least that many bytes.
     */
    public static void decodePoint(byte[] point, byte[] x, byte[] y) {
        int p = 0;
        
        if (point[0] == 0)
            ++p;
        
        if (point[p] == 4) {
            int half = (point.length - 1) / 2;
            System.arraycopy(point, p + 1, x, 0, half);
            System.arraycopy(point, p + 1 + half, y, 0, half);
        } else
            throw new ConfigException("Unsupported compressed point.");
    }

    /**
     * privateKey, publicKeyX and publicKeyY are the Weierstrass scalar and coordinates. They stay
     * null until imported or generated, and exportParameters generates them lazily when publicKeyX
     * is null.
     */
    private byte[] privateKey = null;
    private byte[] publicKeyX = null;
    private byte[] publicKeyY = null;
    private int curveId; // Curve ID, from the set defined at the top
    /**
     * Created on demand by prepareCurveParams and replaced by importParameters and by the non-CNG
     * generation in exportParameters.
     */
    private EcCurveParams curveParams = null;
    private boolean useCng; // Whether to use Microsoft CNG (CryptoAPI Next Generation)
    private boolean ieeeP1363Format = true; // Whether to use non-ANSI format for signature values
    private boolean validateOnUse = false; // Whether to examine the key on use
    private boolean stripLeadingHashBits = false; // Whether to reduce the hash modulo the order instead of truncating it
    private int hashAlgorithm = 0; // Hash algorithm to use
    private int hmacAlgorithm = 0; // HMAC algorithm to use
    private int cipherAlgorithm = 0; // Symmetric cipher to use
    private int cipherKeyIndex = 2; // Option passed to the cipher before the transform is created
    private int kdfCounter = 0; // KDF counter mode
    private boolean useCofactorMode = false; // Whether to use cofactor mode
    private boolean appendLength = false; // Whether to include the ephemeral public key in the KDF input and the label length in the MAC
    private byte[] kdfSalt; // KDF salt
    private byte[] macLabel; // MAC label
    private byte[] cipherIv; // Cipher initialization vector
    private int keyOrder = 0; // 0 when the cipher key comes before the MAC key
    /**
     * Created by setupCipherKeys and set back to null by doFinal. When it and macEngine are both
     * null, decryptUpdate starts a new agreement.
     */
    BlockTransform blockCipher; // Cipher handle
    /**
     * An HMAC keyed by setupCipherKeys with the derived MAC key. It is fed the ciphertext in
     * stream order and then finished by finishMac.
     */
    private HmacBase macEngine;
    /**
     * Holds two kinds of data. When encrypting, it holds the encoded ephemeral point until the
     * first decryptUpdate call emits it. When decrypting, it gathers incoming bytes of the
     * sender's ephemeral point until expectedLength of them have arrived.
     */
    private byte[] pendingOutput;
    /**
     * When encrypting, this holds the tail shorter than one block, waiting for more data or for
     * doFinal. When decrypting, it holds back at least the MAC length plus one block, so
     * finishRecover can split off the tag and decrypt the last block.
     */
    private byte[] pendingInput;
    private int expectedLength; // Length of the encoded ephemeral public key
    private byte[] edPrivateKey = null; // EdDSA private key
    private byte[] edPublicKey = null; // EdDSA public key
    private boolean preHashed = false; // Whether EdDSA should perform pre-hashing of the data
    private byte[] edContext = EMPTY_BYTES; // EdDSA context

    /**
     * Defaults to curve id 0, which curveForId maps to the P256 parameters, and to the non-CNG
     * backend. No key material exists until it is imported or an export or operation creates it.
     */
    public EcCryptoKey() {
        curveId = 0;
        useCng = false;
    }

    // Sets whether to use CNG as backend
    public void setUseCng(boolean enabled) {
        useCng = enabled;
    }

    // Sets whether to use IEEE P1363 signature format
    public void setIeeeP1363Format(boolean value) {
        ieeeP1363Format = value;
    }

    // Sets the counter mode for the KDF function
    public void setKdfCounter(int value) {
        kdfCounter = value;
    }

    // Sets the hash algorithm
    public void setHashAlgorithm(int value) throws ProcessingException {
        // Accepts 0 to 4, which setupCipherKeys maps to SHA1, SHA224, SHA256, SHA384 and SHA512
        // for the ECIES KDF.
        if (value < 0 || value > 4)
            throw new ProcessingException("Invalid hash algorithm");
        
        hashAlgorithm = value;
    }

    // Sets the HMAC algorithm
    public void setHmacAlgorithm(int value) throws ProcessingException {
        // Accepts 0 to 5, which setupCipherKeys maps to HMAC with SHA1, SHA224, SHA256, SHA384,
        // SHA512 and RIPEMD160 for the ECIES tag.
        if (value < 0 || value > 5)
            throw new ProcessingException("Invalid HMAC algorithm");
        
        hmacAlgorithm = value;
    }

    // Sets the cipher algorithm
    public void setCipherAlgorithm(int value) throws ProcessingException {
        // Accepts only 0 and 1. In setupCipherKeys, 0 selects 3DES with parameter 192 and 1
        // selects AES with parameter 128.
        if (value < 0 || value > 1)
            throw new ProcessingException("Invalid encryption algorithm");
        
        cipherAlgorithm = value;
    }

    // Sets the initialization vector for the cipher
    public void setIv(byte[] iv) {
        // The array is kept by reference. A null or empty value makes setupCipherKeys allocate a
        // fresh IV sized from CryptoUtils.getCipherOutputSize.
        cipherIv = iv;
    }

    // Sets the salt bytes for the KDF operation
    public void setSalt(byte[] salt) {
        // The salt is hashed after the counter in each KDF block of kdfBytes; null counts as
        // empty.
        kdfSalt = salt;
    }

    // Sets the label for the MAC
    public void setMacLabel(byte[] label) {
        // The label is fed to the MAC after all the ciphertext, in finishMac, on both the
        // encrypting and the decrypting side.
        macLabel = label;
    }

    // Sets whether to append message length to MAC
    public void setAppendLength(boolean value) {
        // The flag changes two things: setupCipherKeys puts the encoded ephemeral point in front
        // of the shared secret before the KDF, and finishMac appends the 64-bit bit length of the
        // label. Both sides must use the same setting to produce matching tags.
        appendLength = value;
    }

    // Sets the curve ID
    public void setCurveId(int value) {
        // Existing keys are kept. exportParameters generates a new pair only while publicKeyX is
        // null, so to get a fresh key on a new curve, call clearKeys as well.
        curveId = value;
    }

    // Gets the curve ID
    public int getCurveId() {
        return curveId;
    }

    // Sets whether the data to sign should be hashed before processing
    public void setPreHashed(boolean value) {
        // When set, signHash and verifyHash send EdDSA keys straight to signEdDsa or verifyEdDsa,
        // and those pass the prehash flag to EdDsa.
        preHashed = value;
    }

    // Returns the key parameters
    public CryptoParams2 exportParameters(boolean includePrivate) throws ProcessingException {
        // Ids 3 and 4 go to the Edwards export. For the other ids a missing key pair is first
        // generated: the CNG path throws, and the other path fills a CryptoParams2 through
        // completeParameters.
        if (curveId == 3 || curveId == 4)
            return exportEdDsaParameters(includePrivate);
        
        if (publicKeyX == null) {
            if (useCng)
                generateKeysCng();
            else {
                CryptoParams2 params = new CryptoParams2();
                // In CryptoParams2 the length field carries the curve id. keyA is the scalar, keyB
                // is X and keyC is Y.
                params.length = curveId;
                completeParameters(params);
                publicKeyX = params.keyB;
                publicKeyY = params.keyC;
                privateKey = params.keyA;
                curveParams = params.algorithm;
            }
        }
        
        // The result points to the internal arrays rather than copies, so writing into it changes
        // this key. The scalar is added only on request.
        CryptoParams2 result = new CryptoParams2();
        result.length = curveId;
        result.keyB = publicKeyX;
        result.keyC = publicKeyY;
        
        if (includePrivate)
            result.keyA = privateKey;
        
        return result;
    }

    // Imports the key parameters
    public void importParameters(CryptoParams2 parameters) throws ProcessingException {
        // Curve ids 3 and 4 are routed to importEdDsaParameters, so the coordinate checks below
        // never run for them.
        if (parameters.length == 3 || parameters.length == 4) {
            importEdDsaParameters(parameters);
            return;
        }
        
        // intValue keeps only the low 32 bits of the unsigned value, so this rejects missing
        // coordinates and any coordinate whose low 32 bits are zero. For example, X = 0x0100000000
        // is rejected.
        if (parameters.keyB == null || new BigInteger(1, parameters.keyB).intValue() == 0 || parameters.keyC == null || new BigInteger(1, parameters.keyC).intValue() == 0)
            throw new ProcessingException("Specified ECC parameters are invalid.");
        
        // Unlike exportParameters, import copies every array, so later changes to the caller's
        // parameters do not reach this key.
        publicKeyX = new byte[parameters.keyB.length];
        System.arraycopy(parameters.keyB, 0, publicKeyX, 0, publicKeyX.length);
        publicKeyY = new byte[parameters.keyC.length];
        System.arraycopy(parameters.keyC, 0, publicKeyY, 0, publicKeyY.length);
        
        if (parameters.keyA != null) {
            privateKey = new byte[parameters.keyA.length];
            System.arraycopy(parameters.keyA, 0, privateKey, 0, privateKey.length);
        }
        else {
            // A public-only import clears the previous scalar, so signHash and the agreement
            // methods then refuse to run.
            privateKey = null;
        }
        
        // The curve id comes from parameters.length. The algorithm may be null, and
        // prepareCurveParams later builds the parameters from curveId.
        curveId = parameters.length;
        curveParams = parameters.algorithm;
    }

    // Returns the key parameters for EdDSA
    public CryptoParams2 exportEdDsaParameters(boolean includePrivate) throws ProcessingException {
        // With only a private key present, the public key is derived from it. With neither
        // present, a new pair is generated: 32-byte keys for id 3 and 57-byte keys for id 4.
        if (curveId == 3 || curveId == 4) {
            Boolean isEd25519 = curveId == 3;
            
            if (edPublicKey == null && edPrivateKey != null)
                edPublicKey = EdDsa.derivePublicKeyAuto(edPrivateKey);
            else if (edPublicKey == null && edPrivateKey == null) {
                if (isEd25519) {
                    edPublicKey = new byte[32];
                    edPrivateKey = new byte[32];
                    EdDsa.generateKeyPair(edPublicKey, edPrivateKey);
                } else {
                    edPublicKey = new byte[57];
                    edPrivateKey = new byte[57];
                    EdDsa.generateKeyPair448(edPublicKey, edPrivateKey);
                }
            }
            
            // Edwards keys travel in different slots from the Weierstrass ones: the public key in
            // iv and the private key in tag, the latter only when requested.
            CryptoParams2 params = new CryptoParams2();
            params.length = curveId;
            params.iv = edPublicKey;
            
            if (includePrivate)
                params.tag = edPrivateKey;
            
            return params;
        } else
            throw new ProcessingException("Invalid Curve.");
    }

    // Imports the key parameters for EdDSA
    public void importEdDsaParameters(CryptoParams2 parameters) throws ProcessingException {
        // EdDsa.checkKeyPair decides whether the pair is accepted, and validateOnUse is passed
        // through to it. The arrays are then stored by reference, not copied.
        if (!EdDsa.checkKeyPair(parameters.iv, parameters.tag, validateOnUse))
            throw new ProcessingException("Specified EdDSA parameters are invalid.");
        
        edPrivateKey = parameters.tag;
        edPublicKey = parameters.iv;
        
        if (edPrivateKey != null && edPublicKey == null)
            edPublicKey = EdDsa.derivePublicKeyAuto(edPrivateKey);
        
        // The curve id is inferred from the public key length: 32 bytes give id 3 and any other
        // length gives id 4. The id in parameters.length is ignored.
        curveId = edPublicKey.length == 32 ? 3 : 4;
    }

    // Signs a message using a private key and returns the signature
    public byte[] signMessage(byte[] message) throws ProcessingException {
        // Edwards keys sign the raw message. Weierstrass keys sign the Sha1Digest3 hash of the
        // message through signHash.
        if (isEdDsaCurve())
            return signEdDsa(message);
        
        Sha1Digest3 digest = new Sha1Digest3();
        return signHash(digest.digest(message));
    }

    // Verifies a message using a public key and a signature
    public boolean verifyMessage(byte[] message, byte[] signature) throws ProcessingException {
        if (isEdDsaCurve())
            return verifyEdDsa(message, signature);
        
        // The same split as signMessage: the raw message for Edwards keys, otherwise the
        // Sha1Digest3 hash checked by verifyHash.
        Sha1Digest3 digest = new Sha1Digest3();
        return verifyHash(digest.digest(message), signature);
    }

    // Signs hashed data using the specified private key
    // Returns a signature
    public byte[] signHash(byte[] hash) throws ProcessingException {
        // Only a preHashed Edwards key leaves here. An Edwards key without preHashed continues
        // into the ECDSA checks below.
        if (preHashed && isEdDsaCurve())
            return signEdDsa(hash);
        
        if (hash == null)
            throw new NullParameterException("rgbHash");
        
        if (publicKeyX == null || publicKeyY == null)
            throw new ProcessingException("ECC parameters not set.");
        
        if (privateKey == null)
            throw new ProcessingException("Cannot sign without a private key.");
        
        // Both backends get the same hash, which has already passed the null and key-presence
        // checks. The CNG branch throws ConfigException.
        return useCng ? signDigestCng(hash) : signEcdsa(hash);
    }

    // Verifies hashed data using the specified public key
    // Returns whether the specified signature matches the key and data
    public boolean verifyHash(byte[] hash, byte[] signature) throws ProcessingException {
        if (preHashed && isEdDsaCurve())
            return verifyEdDsa(hash, signature);
        
        if (hash == null)
            throw new NullParameterException("rgbHash");
        
        if (signature == null)
            throw new NullParameterException("rgbSignature");
        
        if (publicKeyX == null || publicKeyY == null)
            throw new ProcessingException("ECC parameters not set.");
        
        return useCng ? verifyDigestCng(hash, signature) : verifyEcdsa(hash, signature);
    }

    // Derives a secret key from the specified key using the ECDH protocol and a hash function
    // Returns the derived secret key
    public byte[] deriveSecret(CryptoParams2 peerKey, int hashOrTlsOption, byte[] tlsLabel, byte[] tlsSeed, byte[] hmacBuffer) throws ProcessingException {
        // Options 7 to 11 are labelled HMAC, 12 is the TLS PRF and every other value is a plain
        // hash. This label is used only on the CNG path, which checks its arguments and then
        // throws.
        if (useCng) {
            String engineName = HASH_ALGORITHM_NAME;
            
            if (hashOrTlsOption >= 7 && hashOrTlsOption <= 11)
                engineName = HMAC_ALGORITHM_NAME;
            else if (hashOrTlsOption == 12)
                engineName = TLS_PRF_NAME;
            
            return deriveTlsSecret(peerKey, engineName, hashOrTlsOption, tlsLabel, tlsSeed, hmacBuffer);
        } else
            return deriveHashOrTls(peerKey, hashOrTlsOption, tlsLabel, tlsSeed, hmacBuffer);
    }

    // Derives a binary key from the specified key using the Key Derivation Function
    // Returns the derived key
    public byte[] deriveKdf(CryptoParams2 peerKey, byte[] sharedInfo, byte[] partyUInfo, byte[] partyVInfo, byte[] entityUInfo, byte[] entityVInfo) throws ProcessingException {
        // Both paths require AlgorithmID and both party infos to be present and non-empty. Only
        // the non-CNG path actually derives a key.
        if (useCng)
            return deriveConcatNoHash(peerKey, sharedInfo, partyUInfo, partyVInfo, entityUInfo, entityVInfo);
        
        return deriveConcat(peerKey, sharedInfo, partyUInfo, partyVInfo, entityUInfo, entityVInfo);
    }

    // Checks that the internal key is valid for agreements
    private void checkAgreementKey(CryptoParams2 peerKey) throws ProcessingException {
        // The checks run in this order: own key present, own scalar present, peer coordinates
        // present, same curve id, explicit peer parameters that name the same curve, and the peer
        // point validated against the named curve for curveId.
        if (publicKeyX == null || publicKeyY == null)
            throw new ProcessingException("ECC parameters not set.");
        
        if (privateKey == null)
            throw new ProcessingException("Cannot compute agreement without a private key.");
        
        if (peerKey == null || peerKey.keyB == null || peerKey.keyC == null)
            throw new ProcessingException("ECDH public key not set.");
        
        if (curveId != peerKey.length)
            throw new ProcessingException("This operation must be performed with the same curve.");
        
        if (peerKey.algorithm != null && curveIdOf(peerKey.algorithm) != curveId)
            throw new ProcessingException("This operation must be performed with the same curve.");
        
        // curveForId has parameters only for ids 0 to 2, so the peer point is checked against
        // those predefined sets and not against curveParams.
        if (!validatePublicKey(curveForId(curveId), null, peerKey.keyB, peerKey.keyC))
            throw new ProcessingException("ECDH public key is invalid.");
    }

    // Validates the agreement arguments for the CNG backend, whose derivation is not implemented
    private byte[] deriveTlsSecret(CryptoParams2 peerKey, String engineName, int hashOrTlsOption, byte[] tlsLabel, byte[] tlsSeed, byte[] hmacBuffer) throws ProcessingException {
        // The agreement key is checked first; the TLS seed and label are checked only when
        // engineName is TLS_PRF_NAME.
        checkAgreementKey(peerKey);
        
        if (engineName == TLS_PRF_NAME && (tlsLabel == null || tlsSeed == null || tlsSeed.length == 0 || tlsLabel.length == 0))
            throw new ProcessingException("TLSSeed and TLSLabel must be set.");
        
        // The seed must be exactly 64 bytes, for example 32 + 32 bytes; any other length is
        // rejected before the ConfigException.
        if (engineName == TLS_PRF_NAME && tlsSeed.length != 64)
            throw new ProcessingException("TLSSeed must be 64 bytes long.");
        
        if (engineName == TLS_PRF_NAME && (tlsLabel == null || tlsLabel.length <= 0))
            throw new ProcessingException("TLSLabel must be specified.");
        
        throw new ConfigException(702, "Not implemented.");
    }

    // Validates the key derivation arguments for the CNG backend, whose derivation is not implemented
    private byte[] deriveConcatNoHash(CryptoParams2 peerKey, byte[] sharedInfo, byte[] partyUInfo, byte[] partyVInfo, byte[] entityUInfo, byte[] entityVInfo) throws ProcessingException {
        // Runs the same agreement checks as deriveConcat and then throws ConfigException with code
        // 702, so a caller sees argument errors before the unsupported-backend error.
        checkAgreementKey(peerKey);
        
        if (sharedInfo == null || sharedInfo.length <= 0)
            throw new ProcessingException("AlgorithmID must be specified.");
        
        if (partyUInfo == null || partyUInfo.length <= 0)
            throw new ProcessingException("PartyUInfo must be specified.");
        
        if (partyVInfo == null || partyVInfo.length <= 0)
            throw new ProcessingException("PartyVInfo  must be specified.");
        
        throw new ConfigException(702, "Not implemented.");
    }

    // Imports the key parameters from a CNG key blob
    public void importCngKey(byte[] blob) {
        // Whether the blob carries a private key is read from the parity of byte 3, where even
        // means private. The body after the 8-byte header is split into two or three equal parts:
        // a 104-byte private blob gives (104-8)/3 = 32, and a 72-byte public blob gives (72-8)/2 =
        // 32.
        boolean hasPrivate = blob[3] % 2 == 0;
        int factor = hasPrivate ? 3 : 2;
        int len = (blob.length - 8) / factor;
        
        // Any part shorter than 32 bytes is rejected before any field changes.
        if (len < 32)
            throw new ConfigException("Invalid CNGKey");
        
        publicKeyX = new byte[len];
        publicKeyY = new byte[len];
        int pos = 8; // Skip the blob header
        System.arraycopy(blob, pos, publicKeyX, 0, publicKeyX.length);
        pos += len;
        System.arraycopy(blob, pos, publicKeyY, 0, publicKeyY.length);
        
        // The scalar comes last in the blob, after X and Y, so pos moves past Y first.
        if (hasPrivate) {
            privateKey = new byte[len];
            pos += len;
            System.arraycopy(blob, pos, privateKey, 0, privateKey.length);
        }
        
        // curveId changes only when the part length equals 32, 48 or 66, the sizes of ids 0 to 2;
        // any other length keeps the previous id.
        for (int id = 0; id <= 2; ++id)
            if (curveSizeBits(id) == len)
                curveId = id;
    }

    // Creates a CNG key blob using the parameters from the specified key
    public byte[] exportCngBlob(boolean includePublic, boolean includePrivate) {
        // A key without an X coordinate yields an empty array rather than an exception.
        if (publicKeyX == null || publicKeyX.length <= 0)
            return EMPTY_BYTES;
        
        return encodeCngBlob(publicKeyX, publicKeyY, privateKey, includePublic, includePrivate);
    }

    // Removes all keys from the internal state
    public void clearKeys() {
        // Only the key arrays are dropped. curveId, curveParams and any running cipher or MAC
        // stay, and the next export generates a new pair on the same curve.
        publicKeyX = null;
        publicKeyY = null;
        privateKey = null;
        edPublicKey = null;
        edPrivateKey = null;
    }

    // Encoding a CNG key blob is not supported
    private byte[] encodeCngBlob(byte[] pubX, byte[] pubY, byte[] privK, boolean includePublic, boolean includePrivate) {
        throw new ConfigException(702, "Not implemented.");
    }

    /**
     * Null input and input of exactly len bytes are returned unchanged. Shorter input gets zero
     * bytes in front: a 30-byte value with len 32 gains two. Longer input loses leading zero bytes
     * only while it is still too long, and a longer value that starts with a non-zero byte comes
     * back at its own length.
     */
    public static byte[] padToLength(byte[] data, int len) {
        if (data == null || data.length == len)
            return data;
        
        if (data.length < len) {
            ByteArrayBuffer2 buf = new ByteArrayBuffer2();
            
            while (buf.size() + data.length < len)
                buf.append((byte)0);
            
            buf.append(data);
            data = buf.toByteArray();
        } else {
            while (data.length > 0 && data[0] == 0 && data.length > len)
                data = CryptoUtils.stripLeadingZero(data);
        }
        
        return data;
    }

    private byte[] signDigestCng(byte[] hash) {
        throw new ConfigException(702, "Not implemented.");
    }

    /**
     * The CNG verification path first brings a DER signature to fixed-length r and s through
     * padSignature and then throws ConfigException with code 702.
     */
    private boolean verifyDigestCng(byte[] hash, byte[] signature) {
        signature = padSignature(signature, curveId);
        throw new ConfigException(702, "Not implemented.");
    }

    private void generateKeysCng() throws ProcessingException {
        throw new ConfigException(702, "Not implemented.");
    }

    /**
     * Must run before curveParams is read. It creates the parameters on first use and keeps their
     * curve index in line with curveId, which may have changed through setCurveId or an import.
     */
    private void prepareCurveParams() throws ProcessingException {
        if (curveParams == null)
            curveParams = new EcCurveParams();
        
        if (curveParams.getCurveIndex() != curveId)
            curveParams.setCurveIndex(curveId);
    }

    /**
     * The parameter set must report itself valid. The full key pair is checked on the curve only
     * when validateOnUse is set.
     */
    private void validateCurve() throws ProcessingException {
        if (curveParams == null || !curveParams.isValid())
            throw new ProcessingException("Invalid curve parameters");
        
        if (validateOnUse && !validatePublicKey(curveParams, privateKey, publicKeyX, publicKeyY))
            throw new ProcessingException("The key is invalid");
    }

    /**
     * Generates a key pair on the curve named by parameters.length: a random scalar is reduced
     * modulo the order until it is non-zero, which gives a value from 1 to n-1, and that scalar
     * times the base point becomes the public key. t2 holds the modulus, t1 the order, a1 and a2
     * the two coefficients.
     */
    private static void completeParameters(CryptoParams2 parameters) throws ProcessingException {
        if (parameters.algorithm == null)
            parameters.algorithm = new EcCurveParams();
        
        EcCurveParams curve = parameters.algorithm;
        
        if (curve.getCurveIndex() != parameters.length)
            curve.setCurveIndex(parameters.length);
        
        BigInt3 ax = new BigInt3();
        BigInt3 ay = new BigInt3();
        BigInt3 a1 = new BigInt3();
        BigInt3 a2 = new BigInt3();
        BigInt3 t1 = new BigInt3();
        BigInt3 t2 = new BigInt3();
        BigInt3 k = new BigInt3();
        BigInt3 resultX = new BigInt3();
        BigInt3 resultY = new BigInt3();
        BigInt3 tmp = new BigInt3();
        BigInt3.fromBytes(curve.prime, 0, curve.prime.length, t2);
        BigInt3.fromBytes(curve.order, 0, curve.order.length, t1);
        EcCurveParams.loadFieldElement(curve.baseX, t2, ax);
        EcCurveParams.loadFieldElement(curve.baseY, t2, ay);
        EcCurveParams.loadFieldElement(curve.coefA, t2, a1);
        EcCurveParams.loadFieldElement(curve.coefB, t2, a2);
        
        do {
            BigInt3.randomize(tmp, t1.length);
            BigInt3.divide(tmp, t1, k);
        } while (BigInt3.isZero(k));
        
        // The scalar length is the order's bit length rounded up to whole bytes, so a 256-bit
        // order gives 32.
        int keyLen = (EcCurveParams.bitLength(curve.order) + 7) >>> 3;
        int pointLen;
        
        // Type 24577 is used with the prime-field arithmetic, and each coordinate takes as many
        // bytes as the modulus has. Type 24578 uses the binary-field arithmetic with one bit
        // fewer. A 161-bit modulus therefore gives (161+7)>>>3 = 21 bytes on the first branch and
        // (161+6)>>>3 = 20 on the second.
        if (curve.fieldType == 24577) {
            pointLen = (EcCurveParams.bitLength(curve.prime) + 7) >>> 3;
            EcPointMath.multiplyPrime(ax, ay, t2, a1, k, curve.coefficientMode, resultX, resultY);
        } else if (curve.fieldType == 24578) {
            pointLen = ((EcCurveParams.bitLength(curve.prime) + 7) - 1) >>> 3;
            EcPointMath.multiplyBinary(ax, ay, a1, a2, t2, k, curve.coefficientMode, resultX, resultY);
        } else
            throw new ProcessingException("Unsupported field");
        
        // The scalar and the coordinates are encoded at the fixed lengths keyLen and pointLen
        // computed above.
        parameters.keyA = EcPointMath.toBytes(k, keyLen);
        parameters.keyB = EcPointMath.toBytes(resultX, pointLen);
        parameters.keyC = EcPointMath.toBytes(resultY, pointLen);
    }

    /**
     * Produces an ECDSA signature over the given hash with curveParams and the stored scalar. The
     * nonce is fresh on every call, so signing the same hash twice gives different signatures.
     */
    private byte[] signEcdsa(byte[] hash) throws ProcessingException {
        prepareCurveParams();
        
        byte[] order = curveParams.order;
        byte[] prime = curveParams.prime;
        byte[] privateKey = this.privateKey;
        byte[] a = curveParams.coefA;
        byte[] b = curveParams.coefB;
        byte[] gx = curveParams.baseX;
        byte[] gy = curveParams.baseY;
        int cofactor = curveParams.coefficientMode;
        int field = curveParams.fieldType;
        
        // Every curve value and the scalar must be present and non-empty before any arithmetic
        // runs.
        if (order == null || order.length == 0 || prime == null || prime.length == 0 || privateKey == null || privateKey.length == 0 || a == null || a.length == 0 || b == null || b.length == 0 || gx == null || gx.length == 0 || gy == null || gy.length == 0)
            throw new ProcessingException("Bad key material.");
        
        validateCurve();
        
        BigInt3 e = new BigInt3();
        BigInt3 px = new BigInt3();
        BigInt3 py = new BigInt3();
        BigInt3 a1 = new BigInt3();
        BigInt3 a2 = new BigInt3();
        BigInt3 order1 = new BigInt3();
        BigInt3 prime1 = new BigInt3();
        BigInt3 privateKey1 = new BigInt3();
        BigInt3 r = new BigInt3();
        BigInt3 s = new BigInt3();
        BigInt3 pointX = new BigInt3();
        BigInt3 pointY = new BigInt3();
        BigInt3 k = new BigInt3();
        BigInt3 kInverse = new BigInt3();
        BigInt3 tmp = new BigInt3();
        BigInt3.fromBytes(prime, 0, prime.length, prime1);
        BigInt3.fromBytes(order, 0, order.length, order1);
        EcCurveParams.loadFieldElement(gx, prime1, px);
        EcCurveParams.loadFieldElement(gy, prime1, py);
        EcCurveParams.loadFieldElement(a, prime1, a1);
        EcCurveParams.loadFieldElement(b, prime1, a2);
        // len is the order's byte length. It sets the size of each signature half and of the
        // random nonce.
        int len = (BigInt3.bitLength(order1) + 7) >> 3;
        BigInt3.fromBytes(hash, 0, hash.length, e);
        BigInt3.fromBytes(privateKey, 0, privateKey.length, privateKey1);
        
        // When DER output is chosen and stripLeadingHashBits is set, a hash larger than the order
        // is reduced modulo the order. Otherwise it keeps its leftmost bits up to the order's bit
        // length: a 64-byte hash against a 256-bit order is shifted right by 512-256 = 256 bits,
        // and a 20-byte hash against that order (160-256 < 0) is used as it is.
        if (!ieeeP1363Format && stripLeadingHashBits) {
            if (BigInt3.greaterThan(e, order1)) {
                BigInt3.divide(e, order1, tmp);
                BigInt3.copy(e, tmp);
            }
        } else {
            int start = (hash.length << 3) - BigInt3.bitLength(order1);
            
            if (start > 0)
                BigInt3.shiftRight(e, start);
        }
        
        // Each pass draws a nonce, reduces it modulo n and replaces a zero result with 1, then
        // computes the nonce times the base point and takes its x modulo n as r. The loop repeats
        // only when r is zero. The length passed to randomize is len rounded up to a multiple of
        // four and divided by four, so 66 gives 17.
        do {
            BigInt3.randomize(k, (len + 3) >> 2);
            BigInt3.divide(k, order1, tmp);
            
            if (BigInt3.isZero(tmp))
                BigInt3.addInt(tmp, 1, k);
            else
                BigInt3.copy(k, tmp);
            
            if (field == 24577)
                EcPointMath.multiplyPrime(px, py, prime1, a1, k, cofactor, pointX, pointY);
            else if (field == 24578)
                EcPointMath.multiplyBinary(px, py, a1, a2, prime1, k, cofactor, pointX, pointY);
            else
                throw new ProcessingException("Unsupported field");
            
            BigInt3.divide(pointX, order1, r);
        } while (BigInt3.isZero(r));
        
        // s = k^-1 * (d * r + e) mod n
        BigInt3.modInverse(k, order1, tmp, kInverse);
        // pointX and pointY are reused as scratch here. Only the final divide reduces d*r+e times
        // the inverse modulo n, so the intermediate products are not reduced.
        BigInt3.multiply(privateKey1, r, pointY);
        BigInt3.add(pointY, e, pointX);
        BigInt3.multiply(pointX, kInverse, pointY);
        BigInt3.divide(pointY, order1, s);
        
        // Both halves are encoded at len bytes. The IEEE P1363 form is r followed by s (64 bytes
        // for a 32-byte order); otherwise CryptoUtils.encodeDerSignature wraps them.
        byte[] rgbR = EcPointMath.toBytes(r, len);
        byte[] rgbS = EcPointMath.toBytes(s, len);
        byte[] signature;
        
        if (ieeeP1363Format) {
            signature = new byte[rgbR.length + rgbS.length];
            System.arraycopy(rgbR, 0, signature, 0, rgbR.length);
            System.arraycopy(rgbS, 0, signature, rgbR.length, rgbS.length);
        } else
            signature = CryptoUtils.encodeDerSignature(rgbR, rgbS);
        
        return signature;
    }

    /**
     * Accepts either DER or fixed-length raw signatures and checks them against the stored public
     * point with the usual ECDSA equation. It returns false rather than throwing for malformed or
     * out-of-range values.
     */
    private boolean verifyEcdsa(byte[] hash, byte[] signature) throws ProcessingException {
        prepareCurveParams();
        validateCurve();
        ByteArrayPair pair = new ByteArrayPair();
        boolean isComplete = CryptoUtils.parseDerSignature(signature, pair);
        
        // If DER parsing fails, the first curveSizeBits(curveId) bytes are taken as r and the rest
        // as s. With P384, 96 bytes split into 48 and 48; a signature with nothing after r gives
        // false.
        if (!isComplete) {
            int len = curveSizeBits(curveId);
            pair.first = new byte[len];
            System.arraycopy(signature, 0, pair.first, 0, len);
            int rest = signature.length - len;
            
            if (rest > 0) {
                pair.second = new byte[rest];
                System.arraycopy(signature, len, pair.second, 0, rest);
            } else
                return false;
        }
        
        byte[] order = curveParams.order;
        byte[] prime = curveParams.prime;
        byte[] a = curveParams.coefA;
        byte[] b = curveParams.coefB;
        byte[] gx = curveParams.baseX;
        byte[] gy = curveParams.baseY;
        byte[] publicKeyX = this.publicKeyX;
        byte[] publicKeyY = this.publicKeyY;
        int cofactor = curveParams.coefficientMode;
        int field = curveParams.fieldType;
        
        if (order == null || order.length == 0 || prime == null || prime.length == 0 || a == null || a.length == 0 || b == null || b.length == 0 || gx == null || gx.length == 0 || gy == null || gy.length == 0 || publicKeyX == null || publicKeyX.length == 0 || publicKeyY == null || publicKeyY.length == 0)
            throw new ProcessingException("Bad key material.");
        
        BigInt3 e = new BigInt3();
        BigInt3 px = new BigInt3();
        BigInt3 py = new BigInt3();
        BigInt3 a1 = new BigInt3();
        BigInt3 a2 = new BigInt3();
        BigInt3 order1 = new BigInt3();
        BigInt3 prime1 = new BigInt3();
        BigInt3 qx = new BigInt3();
        BigInt3 qy = new BigInt3();
        BigInt3 r = new BigInt3();
        BigInt3 s = new BigInt3();
        BigInt3 s1 = new BigInt3();
        BigInt3 ax1 = new BigInt3();
        BigInt3 ay1 = new BigInt3();
        BigInt3 ax2 = new BigInt3();
        BigInt3 ay2 = new BigInt3();
        BigInt3 k1 = new BigInt3();
        BigInt3 k2 = new BigInt3();
        BigInt3 t1 = new BigInt3();
        BigInt3.fromBytes(prime, 0, prime.length, prime1);
        BigInt3.fromBytes(order, 0, order.length, order1);
        EcCurveParams.loadFieldElement(gx, prime1, px);
        EcCurveParams.loadFieldElement(gy, prime1, py);
        EcCurveParams.loadFieldElement(a, prime1, a1);
        EcCurveParams.loadFieldElement(b, prime1, a2);
        // Here len comes from the modulus, not the order. A public coordinate longer than a field
        // element fails verification.
        int len = (BigInt3.bitLength(prime1) + 7) >> 3;
        
        if (publicKeyX.length > len || publicKeyY.length > len)
            return false;
        
        EcCurveParams.loadFieldElement(publicKeyX, prime1, qx);
        EcCurveParams.loadFieldElement(publicKeyY, prime1, qy);
        BigInt3.fromBytes(hash, 0, hash.length, e);
        BigInt3.fromBytes(pair.first, 0, pair.first.length, r);
        BigInt3.fromBytes(pair.second, 0, pair.second.length, s);
        
        // A raw, non-DER signature with stripLeadingHashBits set reduces the hash modulo the
        // order. Every other case keeps its leftmost bits up to the order's bit length, the same
        // truncation signEcdsa uses.
        if (!isComplete && stripLeadingHashBits) {
            if (BigInt3.greaterThan(e, order1)) {
                BigInt3.divide(e, order1, t1);
                BigInt3.copy(e, t1);
            }
        } else {
            int start = (hash.length << 3) - BigInt3.bitLength(order1);
            
            if (start > 0)
                BigInt3.shiftRight(e, start);
        }
        
        // Zero values and values greater than the order are rejected before the costly point
        // arithmetic.
        if (BigInt3.greaterThan(r, order1) || BigInt3.greaterThan(s, order1) || BigInt3.isZero(r) || BigInt3.isZero(s))
            return false;
        
        // k1 = e times s inverse modulo n and k2 = r times s inverse modulo n. The sum of k1 times
        // the base point and k2 times the public point is written over px and py, which held the
        // base point until now.
        BigInt3.modInverse(s, order1, t1, s1);
        BigInt3.multiply(s1, e, t1);
        BigInt3.divide(t1, order1, k1);
        BigInt3.multiply(s1, r, t1);
        BigInt3.divide(t1, order1, k2);
        
        if (field == 24577) {
            EcPointMath.multiplyPrime(px, py, prime1, a1, k1, cofactor, ax1, ay1);
            EcPointMath.multiplyPrime(qx, qy, prime1, a1, k2, cofactor, ax2, ay2);
            EcPointMath.addPrime(ax1, ay1, ax2, ay2, prime1, a1, cofactor, px, py);
        } else if (field == 24578) {
            EcPointMath.multiplyBinary(px, py, a1, a2, prime1, k1, cofactor, ax1, ay1);
            EcPointMath.multiplyBinary(qx, qy, a1, a2, prime1, k2, cofactor, ax2, ay2);
            EcPointMath.addBinary(ax1, ay1, ax2, ay2, a1, prime1, cofactor, px, py);
        } else
            throw new ProcessingException("Unsupported field");
        
        // A sum whose x value has length zero counts as a failure. Otherwise the signature holds
        // when that x modulo n equals r.
        if (px.length == 0)
            return false;
        
        BigInt3.divide(px, order1, t1);
        return BigInt3.equals(t1, r);
    }

    /**
     * Option 12 checks the TLS seed and label before any key work. The other options use tlsLabel
     * and tlsSeed directly as hash input, so both must be non-null for them.
     */
    private byte[] deriveHashOrTls(CryptoParams2 peerKey, int hashOrTlsOption, byte[] tlsLabel, byte[] tlsSeed, byte[] hmacBuffer) throws ProcessingException {
        if (hashOrTlsOption == 12) {
            if (tlsLabel == null || tlsSeed == null || tlsSeed.length == 0 || tlsLabel.length == 0)
                throw new ProcessingException("TLSSeed and TLSLabel must be set.");
            
            if (tlsSeed.length != 64)
                throw new ProcessingException("TLSSeed must be 64 bytes long.");
            
            if (tlsLabel == null || tlsLabel.length <= 0)
                throw new ProcessingException("TLSLabel must be specified.");
        }
        
        prepareCurveParams();
        validateCurve();
        checkAgreementKey(peerKey);
        // The shared secret is the x coordinate of the product and is computed without cofactor
        // mode.
        byte[] secret = computeSharedSecret(privateKey, peerKey, false);
        byte[] result;
        
        if (hashOrTlsOption == 12)
            result = tlsPrf(secret, tlsLabel, tlsSeed, 48);
        else {
            // For HMAC options 7 to 11 hmacBuffer is set as the key. Then the label, the secret
            // and the seed are hashed in that order, and the result is the engine's output.
            HashAlgorithm hash = createHashOrMac(hashOrTlsOption);
            
            if (hashOrTlsOption >= 7 && hashOrTlsOption <= 11)
                ((AbstractBufferedMessage)hash).setBuffer(hmacBuffer);
            
            hash.processInto(tlsLabel, 0, tlsLabel.length, tlsLabel, 0);
            hash.processInto(secret, 0, secret.length, secret, 0);
            hash.process(tlsSeed, 0, tlsSeed.length);
            result = CryptoUtils.getParamBytes(hash);
        }
        
        return result;
    }

    /**
     * Builds the concatenation-KDF input in a fixed order: AlgorithmID, PartyUInfo, PartyVInfo and
     * then, only if present, the two entity infos. It then derives 32 bytes with SHA256 through
     * pHash.
     */
    private byte[] deriveConcat(CryptoParams2 peerKey, byte[] sharedInfo, byte[] partyUInfo, byte[] partyVInfo, byte[] entityUInfo, byte[] entityVInfo) throws ProcessingException {
        prepareCurveParams();
        validateCurve();
        checkAgreementKey(peerKey);
        
        if (sharedInfo == null || sharedInfo.length <= 0)
            throw new ProcessingException("AlgorithmID must be specified.");
        
        if (partyUInfo == null || partyUInfo.length <= 0)
            throw new ProcessingException("PartyUInfo must be specified.");
        
        if (partyVInfo == null || partyVInfo.length <= 0)
            throw new ProcessingException("PartyVInfo  must be specified.");
        
        byte[] secret = computeSharedSecret(privateKey, peerKey, false);
        // Absent entity infos add no length, so the buffer holds exactly the parts that are copied
        // below.
        byte[] data = new byte[sharedInfo.length + partyUInfo.length + partyVInfo.length + (entityUInfo != null ? entityUInfo.length : 0) + (entityVInfo != null ? entityVInfo.length : 0)];
        int pos = 0;
        System.arraycopy(sharedInfo, 0, data, pos, sharedInfo.length);
        pos += sharedInfo.length;
        System.arraycopy(partyUInfo, 0, data, pos, partyUInfo.length);
        pos += partyUInfo.length;
        System.arraycopy(partyVInfo, 0, data, pos, partyVInfo.length);
        pos += partyVInfo.length;
        
        if (entityUInfo != null) {
            System.arraycopy(entityUInfo, 0, data, pos, entityUInfo.length);
            pos += entityUInfo.length;
        }
        
        if (entityVInfo != null)
            System.arraycopy(entityVInfo, 0, data, pos, entityVInfo.length);
        
        HashAlgorithm hash = CryptoUtils.getDigestEngine("SHA256");
        return pHash(secret, hash, 32, data);
    }

    /**
     * Counter-mode expansion: block i is hash(counter i as four bytes, secret, data), with i
     * starting at 1, and each block fills the next hashSize bytes of the result. The block count
     * is size divided by hashSize but at least one, so with size 32 and SHA256 (32 bytes) exactly
     * one block is computed, with counter 1.
     */
    private static byte[] pHash(byte[] secret, HashAlgorithm hash, int size, byte[] data) throws ProcessingException {
        int hashSize = CryptoUtils.getParamSize(hash) / 8;
        int len = size / hashSize;
        
        if (len < 1)
            len = 1;
        
        byte[] result = new byte[size];
        
        if (data == null)
            data = EMPTY_BYTES;
        
        for (int i = 1; i <= len; ++i) {
            byte[] counter = StringUtil3.intToBytes(i, 4);
            // The engine is reset for each block, so the blocks do not chain and every block uses
            // only its own counter.
            hash.reset();
            hash.processInto(counter, 0, counter.length, counter, 0);
            hash.processInto(secret, 0, secret.length, secret, 0);
            hash.process(data, 0, data.length);
            byte[] current = CryptoUtils.getParamBytes(hash);
            System.arraycopy(current, 0, result, (i - 1) * hashSize, hashSize);
        }
        
        return result;
    }

    /**
     * Puts the label in front of the seed when the label is non-empty, so a 13-byte label and a
     * 64-byte seed give 77 bytes. It then asks Hkdf.deriveKey for size bytes, which is 48 when
     * called from deriveHashOrTls.
     */
    private static byte[] tlsPrf(byte[] secret, byte[] label, byte[] seed, int size) throws ProcessingException {
        byte[] data = seed;
        
        if (label != null && label.length > 0) {
            data = new byte[seed.length + label.length];
            System.arraycopy(label, 0, data, 0, label.length);
            System.arraycopy(seed, 0, data, label.length, seed.length);
        }
        
        return Hkdf.deriveKey(secret, data, size);
    }

    /**
     * Multiplies the peer's point by the given scalar on the peer's curve and returns the x
     * coordinate cut to the field's byte length. If the peer carries no curve parameters, they are
     * created from its curve id and stored back into peerKey.
     */
    public static byte[] computeSharedSecret(byte[] privateKey, CryptoParams2 peerKey, boolean cofactorMode) throws ProcessingException {
        if (peerKey.algorithm == null) {
            peerKey.algorithm = new EcCurveParams();
            peerKey.algorithm.setCurveIndex(peerKey.length);
        }
        
        EcCurveParams curve = peerKey.algorithm;
        byte[] publicKeyX = peerKey.keyB;
        byte[] publicKeyY = peerKey.keyC;
        byte[] k2 = privateKey;
        byte[] order = curve.order;
        byte[] prime = curve.prime;
        byte[] a = curve.coefA;
        byte[] b = curve.coefB;
        int cofactor = curve.coefficientMode;
        int field = curve.fieldType;
        BigInt3 ax = new BigInt3();
        BigInt3 ay = new BigInt3();
        BigInt3 a1 = new BigInt3();
        BigInt3 a2 = new BigInt3();
        BigInt3 t1 = new BigInt3();
        BigInt3 t2 = new BigInt3();
        BigInt3 k1 = new BigInt3();
        BigInt3 resultX = new BigInt3();
        BigInt3 resultY = new BigInt3();
        BigInt3.fromBytes(publicKeyX, 0, publicKeyX.length, ax);
        BigInt3.fromBytes(publicKeyY, 0, publicKeyY.length, ay);
        BigInt3.fromBytes(order, 0, order.length, t1);
        BigInt3.fromBytes(k2, 0, k2.length, k1);
        BigInt3.fromBytes(prime, 0, prime.length, t2);
        BigInt3.fromBytes(a, 0, a.length, a1);
        BigInt3.fromBytes(b, 0, b.length, a2);
        
        // In cofactor mode the scalar is multiplied by the cofactor through repeated addition of
        // the original value: with cofactor 4, k is added three times to itself, giving 4k.
        if (cofactorMode && curve.cofactor > 1) {
            BigInt3 tmp = new BigInt3();
            BigInt3.copy(tmp, k1);
            
            for (int i = 1; i < curve.cofactor; ++i)
                BigInt3.add(k1, tmp, k1);
        }
        
        if (field == 24577)
            EcPointMath.multiplyPrime(ax, ay, t2, a1, k1, cofactor, resultX, resultY);
        else if (field == 24578)
            EcPointMath.multiplyBinary(ax, ay, a1, a2, t2, k1, cofactor, resultX, resultY);
        else
            throw new ProcessingException("Unsupported field");
        
        // resultX is encoded to resultX.length * 4 bytes, and only the rightmost field-length
        // bytes are kept. For a 521-bit field, len is (521+7)>>>3 = 66, so a 68-byte encoding
        // loses its first two bytes.
        byte[] secret = EcPointMath.toBytes(resultX, resultX.length * 4);
        int len = (curve.fieldBitLength() + 7) >>> 3;
        
        if (secret.length > len) {
            byte[] tmp = new byte[len];
            System.arraycopy(secret, secret.length - len, tmp, 0, len);
            secret = tmp;
        }
        
        return secret;
    }

    /**
     * Options 0 to 6 select plain digests and 7 to 11 HMAC engines from getRandomEngine; any other
     * value, 12 included, falls back to SHA1.
     */
    private static HashAlgorithm createHashOrMac(int hashOrMacOption) throws ProcessingException {
        switch (hashOrMacOption) {
        case 0:
            return CryptoUtils.getDigestEngine("SHA1");
        case 1:
            return CryptoUtils.getDigestEngine("SHA256");
        case 2:
            return CryptoUtils.getDigestEngine("SHA384");
        case 3:
            return CryptoUtils.getDigestEngine("SHA512");
        case 4:
            return CryptoUtils.getDigestEngine("MD2");
        case 5:
            return CryptoUtils.getDigestEngine("MD4");
        case 6:
            return CryptoUtils.getDigestEngine("MD5");
        case 7:
            return CryptoUtils.getRandomEngine("HMACSHA1");
        case 8:
            return CryptoUtils.getRandomEngine("HMACSHA256");
        case 9:
            return CryptoUtils.getRandomEngine("HMACSHA384");
        case 10:
            return CryptoUtils.getRandomEngine("HMACSHA512");
        case 11:
            return CryptoUtils.getRandomEngine("HMACMD5");
        default:
            return CryptoUtils.getDigestEngine("SHA1");
        }
    }

    // Prepares the cipher for a key agreement operation
    public void prepareAgreement() throws ProcessingException {
        // Starts an encryption to the holder of this key's public point. A new ephemeral pair is
        // made on curveId on every call, its encoded point is queued in pendingOutput to lead the
        // ciphertext, and the ephemeral scalar is used only to key the cipher and MAC.
        if (publicKeyX == null || publicKeyY == null)
            throw new ProcessingException("ECC key not set.");
        
        CryptoParams2 params = new CryptoParams2();
        params.length = curveId;
        completeParameters(params);
        EcCurveParams curve = params.algorithm;
        CryptoParams2 peer = new CryptoParams2();
        peer.keyB = publicKeyX;
        peer.keyC = publicKeyY;
        peer.length = curveId;
        pendingInput = null;
        // The same bytes are passed to setupCipherKeys, so with appendLength the KDF input starts
        // with exactly the point the receiver will read.
        pendingOutput = EcCurveParams.encodePoint(params.keyB, params.keyC, curve, false, false);
        setupCipherKeys(params.keyA, peer, pendingOutput, true);
    }

    // Encrypts data using the ECIES protocol
    public byte[] encryptData(byte[] data) throws ProcessingException {
        // Encrypts a whole message in one call: the ephemeral point, the encrypted full blocks in
        // chunks of up to 64 KiB, then the last block and the tag from doFinal. The output size
        // rounds the data up to the next full block, always adding one: 20 bytes with 16-byte
        // blocks give 20+16-4 = 32, and 32 bytes give 48. CryptoUtils.getMaxValue of the cipher is
        // used as the block size.
        int remaining = data.length;
        int pos = 0;
        int srcPos = 0;
        prepareAgreement();
        int size = CryptoUtils.getParamSize(macEngine) / 8;
        int blockSize = CryptoUtils.getMaxValue(blockCipher);
        byte[] result = new byte[pendingOutput.length + size + remaining + blockSize - remaining % blockSize];
        
        while (remaining > 0) {
            int len = Math.min(65536, remaining);
            // prepareAgreement has already run, so decryptUpdate does not start a second
            // agreement; its first output includes the queued ephemeral point.
            byte[] temp = decryptUpdate(data, srcPos, len);
            System.arraycopy(temp, 0, result, pos, temp.length);
            pos += temp.length;
            srcPos += len;
            remaining -= len;
        }
        
        byte[] temp = doFinal();
        System.arraycopy(temp, 0, result, pos, temp.length);
        return result;
    }

    // Decrypts data using the ECIES protocol
    public byte[] decryptData(byte[] data) throws ProcessingException {
        // Decrypts a whole message in one call. initBlockState resets the point buffer,
        // recoverUpdate reads the point and decrypts all but the held-back tail, and finishRecover
        // checks the tag before the last block is decrypted and appended.
        initBlockState();
        byte[] result = recoverUpdate(data, 0, data.length);
        byte[] extra;
        extra = finishRecover();
        
        if (extra != null && extra.length != 0) {
            byte[] output = new byte[result.length + extra.length];
            System.arraycopy(result, 0, output, 0, result.length);
            System.arraycopy(extra, 0, output, result.length, extra.length);
            result = output;
        }
        
        return result;
    }

    // Encrypts a part of the data in an ECIES operation
    // Returns the ephemeral public key on the first call, followed by the encrypted blocks
    public byte[] decryptUpdate(byte[] data, int offset, int length) throws ProcessingException {
        // Despite its name this encrypts. The first call returns the queued ephemeral point
        // followed by the encrypted whole blocks, and later calls return only whole blocks; any
        // tail shorter than a block waits in pendingInput. With 16-byte blocks and a 65-byte
        // point, a first call of 40 bytes returns 65 + 32 = 97 bytes and keeps 8; a next call of
        // 10 bytes returns 16 and keeps 2.
        if (length == 0)
            return EMPTY_BYTES;
        
        // Starts a new agreement when no stream is active, such as after doFinal has cleared both
        // engines.
        if (blockCipher == null && macEngine == null)
            prepareAgreement();
        
        boolean hasOutput = pendingOutput != null ? true : false;
        int blockSize = CryptoUtils.getMaxValue(blockCipher);
        int inputLength = pendingInput != null ? pendingInput.length : 0;
        int totalLength = hasOutput ? pendingOutput.length + (length / blockSize) * blockSize : ((length + inputLength) / blockSize) * blockSize;
        byte[] outputData = new byte[totalLength];
        int outputOffset = 0;
        
        if (hasOutput) {
            System.arraycopy(pendingOutput, 0, outputData, outputOffset, pendingOutput.length);
            outputOffset += pendingOutput.length;
            pendingOutput = null;
        }
        
        byte[] w;
        byte[] src = data;
        int srcOffset = offset;
        int srcLength = length;
        
        // Bytes held back from the previous call are placed in front of the new data, so block
        // boundaries continue across calls.
        if (inputLength > 0) {
            srcLength += inputLength;
            srcOffset = 0;
            w = new byte[srcLength];
            System.arraycopy(pendingInput, 0, w, 0, inputLength);
            System.arraycopy(data, offset, w, inputLength, length);
            pendingInput = null;
            src = w;
        }
        
        while (srcLength / blockSize > 0) {
            int size;
            
            try {
                size = blockCipher.processInto(src, srcOffset, (srcLength / blockSize) * blockSize, outputData, outputOffset);
            } catch (Exception ex) {
                throw new ProcessingException(ex.getMessage());
            }
            
            // Each batch of ciphertext is fed to the MAC right after it is encrypted, so the tag
            // covers the ciphertext in stream order.
            macEngine.processInto(outputData, outputOffset, size, outputData, outputOffset);
            outputOffset += size;
            srcOffset += size;
            srcLength -= size;
        }
        
        if (srcLength > 0) {
            pendingInput = new byte[srcLength];
            System.arraycopy(src, srcOffset, pendingInput, 0, srcLength);
        }
        
        return outputData;
    }

    // Finishes an ECIES encryption operation when the final data block has been processed
    // Returns the last encrypted block followed by the MAC value
    public byte[] doFinal() throws ProcessingException {
        // Encrypts the held-back tail, which may be empty, as the final cipher call, feeds that
        // output to the MAC, and appends the tag after the label and length steps of finishMac. It
        // then clears the cipher, the MAC and the tail, so the next decryptUpdate begins a new
        // agreement with a new ephemeral key.
        int blockSize = CryptoUtils.getMaxValue(blockCipher);
        int inputLength = pendingInput != null ? pendingInput.length : 0;
        byte[] result = new byte[blockSize + CryptoUtils.getParamSize(macEngine) / 8];
        int outputOffset = 0;
        
        if (pendingInput == null)
            pendingInput = EMPTY_BYTES;
        
        byte[] w;
        
        try {
            w = blockCipher.process(pendingInput, 0, inputLength);
        } catch (Exception ex) {
            throw new ProcessingException(ex.getMessage());
        }
        
        System.arraycopy(w, 0, result, outputOffset, w.length);
        outputOffset += w.length;
        macEngine.processInto(w, 0, w.length, w, 0);
        byte[] macResult = finishMac(macEngine, macLabel, appendLength);
        System.arraycopy(macResult, 0, result, outputOffset, macResult.length);
        blockCipher = null;
        macEngine = null;
        pendingInput = null;
        return result;
    }

    // Prepares a decryption; the input starts with the encoded ephemeral public key
    public void initBlockState() throws ProcessingException {
        // Requires the full key pair, because the receiver's scalar keys the cipher. It clears
        // pendingOutput so it can gather the sender's ephemeral point.
        if (publicKeyX != null && publicKeyY != null && privateKey != null)
            pendingOutput = null;
        else
            throw new ProcessingException("ECC key not set.");
        
        prepareCurveParams();
        
        // The expected point length is a tag byte plus two coordinates: a 256-bit prime field
        // gives 2*32+1 = 65 bytes. Binary fields use one bit fewer per coordinate, as in
        // completeParameters.
        if (curveParams.fieldType == 24577)
            expectedLength = ((((EcCurveParams.bitLength(curveParams.prime) + 7) >> 3) << 1) + 1);
        else
            expectedLength = ((((EcCurveParams.bitLength(curveParams.prime) + 7) - 1) >> 3) << 1) + 1;
    }

    // Decrypts a part of an ECIES message, reading the ephemeral public key first
    // Returns part of the result
    public byte[] recoverUpdate(byte[] data, int offset, int length) throws ProcessingException {
        // Works in two phases. Until expectedLength bytes of the sender's point have arrived,
        // bytes are gathered in pendingOutput; once complete, the point is checked and the cipher
        // and MAC are keyed. After that, the data after the point, together with held-back bytes,
        // is checked and decrypted except for a tail that finishRecover needs.
        if (length == 0)
            return EMPTY_BYTES;
        
        byte[] w;
        int srcOffset;
        int srcLength;
        
        // The point is complete, so held-back bytes are placed in front of the new data.
        if (pendingOutput != null && pendingOutput.length >= expectedLength) {
            int inputLength = pendingInput != null ? pendingInput.length : 0;
            
            if (inputLength > 0) {
                srcLength = length + inputLength;
                srcOffset = 0;
                w = new byte[srcLength];
                System.arraycopy(pendingInput, 0, w, 0, inputLength);
                System.arraycopy(data, offset, w, inputLength, length);
            } else {
                w = data;
                srcOffset = offset;
                srcLength = length;
            }
        } else {
            int outputLength = pendingOutput != null ? pendingOutput.length : 0;
            // Takes only as many bytes as the point still needs; the rest of this call's data is
            // handled as ciphertext below.
            int min = Math.min(length, expectedLength - outputLength);
            byte[] newBuffer = new byte[min + outputLength];
            
            if (outputLength > 0)
                System.arraycopy(pendingOutput, 0, newBuffer, 0, outputLength);
            
            System.arraycopy(data, offset, newBuffer, outputLength, min);
            offset += min;
            pendingOutput = newBuffer;
            
            if (expectedLength == pendingOutput.length) {
                // Only the uncompressed tag 4 is accepted. The point must then pass
                // validatePublicKey on this key's curve before any key derivation.
                if (pendingOutput[0] != 4)
                    throw new ProcessingException("Public key not found");
                
                outputLength = (expectedLength - 1) >> 1;
                byte[] cofactorX = new byte[outputLength];
                byte[] cofactorY = new byte[outputLength];
                System.arraycopy(pendingOutput, 1, cofactorX, 0, outputLength);
                System.arraycopy(pendingOutput, outputLength + 1, cofactorY, 0, outputLength);
                
                if (!validatePublicKey(curveParams, null, cofactorX, cofactorY))
                    throw new ProcessingException("The key is invalid");
                
                CryptoParams2 peer = new CryptoParams2();
                peer.keyB = cofactorX;
                peer.keyC = cofactorY;
                peer.length = curveId;
                // Keys the decryptor and MAC with this key's scalar and the sender's point. The
                // received encoding is passed as the point bytes, matching what the sender used
                // when appendLength is set.
                setupCipherKeys(privateKey, peer, pendingOutput, false);
            }
            
            outputLength = length - min;
            
            if (outputLength > 0) {
                pendingInput = new byte[outputLength];
                System.arraycopy(data, offset, pendingInput, 0, outputLength);
                length = outputLength;
                offset = 0;
                w = pendingInput;
            } else
                return EMPTY_BYTES;
            
            srcOffset = offset;
            srcLength = length;
        }
        
        int size = CryptoUtils.getParamSize(macEngine) / 8;
        byte[] result = EMPTY_BYTES;

        // Holds back the MAC length plus one full block and decrypts only the whole blocks before
        // them. With a 20-byte MAC, 16-byte blocks and 100 bytes available, available is 80, so 4
        // blocks (64 bytes) are MACed and decrypted and 36 bytes are kept.
        if (srcLength > size) {
            int available = srcLength - size;
            int blockSize = CryptoUtils.getMaxValue(blockCipher);
            int remaining = (available / blockSize) - 1;
            
            if (remaining > 0) {
                result = new byte[remaining * blockSize];
                int outputOffset = 0;
                // The ciphertext is fed to the MAC before it is decrypted, matching the sender's
                // encrypt-then-MAC order.
                macEngine.processInto(w, srcOffset, result.length, w, srcOffset);
                
                while (remaining > 0) {
                    int processedBytes;
                    
                    try {
                        processedBytes = blockCipher.processInto(w, srcOffset, result.length, result, outputOffset);
                    } catch (Exception ex2) {
                        throw new ProcessingException(ex2.getMessage());
                    }
                    
                    outputOffset += processedBytes;
                    srcOffset += processedBytes;
                    srcLength -= processedBytes;
                    available -= processedBytes;
                    remaining = (available / blockSize) - 1;
                }
            }
        }
        
        // Whatever was not decrypted, including the MAC bytes, becomes the held-back tail for the
        // next call or for finishRecover.
        pendingInput = new byte[srcLength];
        System.arraycopy(w, srcOffset, pendingInput, 0, srcLength);
        return result;
    }

    // Finishes an ECIES decryption operation when the final data block has been processed
    // Returns the final plain data block
    public byte[] finishRecover() throws ProcessingException {
        // Fails unless an agreement was keyed and at least a full MAC value is held back. The last
        // MAC-length bytes are the received tag and everything before them is the final
        // ciphertext.
        if (macEngine == null)
            throw new ProcessingException("Invalid cipher.");
        
        int size = CryptoUtils.getParamSize(macEngine) / 8;
        
        if (pendingInput == null || pendingInput.length < size)
            throw new ProcessingException("Invalid cipher.");
        
        int inputLength = pendingInput.length - size;
        byte[] result = EMPTY_BYTES;
        
        if (inputLength > 0)
            macEngine.processInto(pendingInput, 0, inputLength, pendingInput, 0);
        
        // The label and length steps are the same as in doFinal, so identical settings on both
        // sides give identical tags.
        byte[] macResult = finishMac(macEngine, macLabel, appendLength);
        
        byte[] receivedMac = new byte[macResult.length];
        System.arraycopy(pendingInput, inputLength, receivedMac, 0, macResult.length);
        
        // The tags are compared in constant time, and a mismatch throws before the final block is
        // decrypted, so no plaintext from an unverified tail is returned.
        if (!ByteArrayBuffer2.constantTimeEquals(macResult, receivedMac))
            throw new ProcessingException("Invalid MAC value");
        
        if (inputLength > 0) {
            try {
                result = blockCipher.process(pendingInput, 0, inputLength);
            } catch (Exception ex2) {
                throw new ProcessingException(ex2.getMessage());
            }
        }
        
        return result;
    }

    /**
     * Derives the cipher and MAC keys for one ECIES stream from the ECDH secret between privateKey
     * and peerKey. The encrypting and decrypting sides call it with opposite key halves and the
     * same encoded ephemeral point.
     */
    private void setupCipherKeys(byte[] privateKey, CryptoParams2 peerKey, byte[] publicKey, boolean forEncryption) throws ProcessingException {
        HashAlgorithm hash;
        
        if (hashAlgorithm == 0)
            hash = CryptoUtils.getDigestEngine("SHA1");
        else if (hashAlgorithm == 1)
            hash = CryptoUtils.getDigestEngine("SHA224");
        else if (hashAlgorithm == 2)
            hash = CryptoUtils.getDigestEngine("SHA256");
        else if (hashAlgorithm == 3)
            hash = CryptoUtils.getDigestEngine("SHA384");
        else
            hash = CryptoUtils.getDigestEngine("SHA512");
        
        BlockCipherSpec3 cipher;
        
        if (cipherAlgorithm == 0) {
            cipher = CryptoUtils.getSymmetricCipher("3DES");
            CryptoUtils.setCipherMode(cipher, 1);
            CryptoUtils.setCipherParam(cipher, 192);
        } else {
            cipher = CryptoUtils.getSymmetricCipher("AES");
            CryptoUtils.setCipherMode(cipher, 1);
            
            if (cipherAlgorithm == 1)
                CryptoUtils.setCipherParam(cipher, 128);
            else if (cipherAlgorithm == 1)
                CryptoUtils.setCipherParam(cipher, 192);
            else
                CryptoUtils.setCipherParam(cipher, 256);
        }
        
        // Any hmacAlgorithm above 4 selects RIPEMD160, which setHmacAlgorithm allows only as 5.
        if (hmacAlgorithm == 0)
            macEngine = (HmacBase)CryptoUtils.getRandomEngine("HMACSHA1");
        else if (hmacAlgorithm == 1)
            macEngine = (HmacBase)CryptoUtils.getRandomEngine("HMACSHA224");
        else if (hmacAlgorithm == 2)
            macEngine = (HmacBase)CryptoUtils.getRandomEngine("HMACSHA256");
        else if (hmacAlgorithm == 3)
            macEngine = (HmacBase)CryptoUtils.getRandomEngine("HMACSHA384");
        else if (hmacAlgorithm == 4)
            macEngine = (HmacBase)CryptoUtils.getRandomEngine("HMACSHA512");
        else
            macEngine = (HmacBase)CryptoUtils.getRandomEngine("HMACRIPEMD160");

        macEngine.reset();
        int macSize = CryptoUtils.getParamSize(macEngine) / 8;
        // The value CryptoUtils.getCipherBlockSize reports, divided by eight, is used as the
        // cipher key length in bytes.
        int keySize = CryptoUtils.getCipherBlockSize(cipher) / 8;
        byte[] npoRaw = computeSharedSecret(privateKey, peerKey, useCofactorMode);
        
        // With appendLength, the KDF input is the encoded ephemeral point followed by the shared
        // secret.
        if (appendLength) {
            byte[] newBuffer = new byte[publicKey.length + npoRaw.length];
            System.arraycopy(publicKey, 0, newBuffer, 0, publicKey.length);
            System.arraycopy(npoRaw, 0, newBuffer, publicKey.length, npoRaw.length);
            npoRaw = newBuffer;
        }
        
        // Asks for cipher-key plus MAC-key bytes in one run. With a 16-byte cipher key and a
        // 32-byte MAC size, 48 bytes are derived; keyOrder 0 gives the first 16 to the cipher and
        // the next 32 to the MAC.
        byte[] keyData = kdfBytes(npoRaw, kdfSalt, hash, keySize + macSize, kdfCounter);
        byte[] cipherKeyBytes = new byte[keySize];
        byte[] macKeyBytes = new byte[macSize];
        
        if (keyOrder == 0) {
            System.arraycopy(keyData, 0, cipherKeyBytes, 0, keySize);
            System.arraycopy(keyData, keySize, macKeyBytes, 0, macSize);
        } else {
            System.arraycopy(keyData, 0, macKeyBytes, 0, macSize);
            System.arraycopy(keyData, macSize, cipherKeyBytes, 0, keySize);
        }
        
        byte[] iv;
        
        if (cipherIv == null || cipherIv.length <= 0)
            iv = new byte[CryptoUtils.getCipherOutputSize(cipher) / 8];
        else
            iv = cipherIv;
        
        CryptoUtils.setCipherFlag(cipher, cipherKeyIndex);

        if (forEncryption)
            blockCipher = cipher.newEncryptor(cipherKeyBytes, iv);
        else
            blockCipher = cipher.newDecryptor(cipherKeyBytes, iv);

        // The MAC is keyed last, after the reset above, so no earlier input reaches the new
        // stream's tag.
        macEngine.setBuffer(macKeyBytes);
    }
    
    // Signs a message using EdDSA
    public byte[] signEdDsa(byte[] message) throws ProcessingException {
        // Signs with the Edwards key; the CNG backend is refused. Both keys must be present and of
        // equal length.
        if (useCng)
            throw new ProcessingException("EdDSA is not available in CNG.");
        
        if (edPrivateKey == null || edPublicKey == null || edPrivateKey.length != edPublicKey.length)
            throw new ProcessingException("Bad key material.");
        
        byte[] signature;
        
        // 32-byte keys give 64-byte signatures: the prehash variant when preHashed is set, the
        // plain variant for an empty context, and the context variant otherwise. 57-byte keys give
        // 114-byte signatures and always pass the context, even an empty one.
        if (edPrivateKey.length == 32) {
            signature = new byte[64];
            
            if (preHashed)
                EdDsa.signWithFlag(message, 0, message.length, true, edContext, edPublicKey, edPrivateKey, signature);
            else if (edContext == null || edContext.length == 0)
                EdDsa.sign(message, 0, message.length, edPublicKey, edPrivateKey, signature);
            else
                EdDsa.signWithContext(message, 0, message.length, edContext, edPublicKey, edPrivateKey, signature);
        } else if (edPrivateKey.length == 57) {
            signature = new byte[114];
            
            if (preHashed)
                EdDsa.sign448WithFlag(message, 0, message.length, true, edContext, edPublicKey, edPrivateKey, signature);
            else
                EdDsa.sign448(message, 0, message.length, edContext, edPublicKey, edPrivateKey, signature);
        } else
            throw new ProcessingException("Bad key material.");  

        return signature;
    }
    
    // Verifies a signature using EdDSA
    public boolean verifyEdDsa(byte[] message, byte[] signature) throws ProcessingException {
        // Returns false rather than throwing when the curve id and public key length disagree (id
        // 3 needs 32 bytes, id 4 needs 57) or when the signature length is not 64 or 114. It uses
        // the same variant choice as signEdDsa.
        if (useCng)
            throw new ProcessingException("EdDSA is not available in CNG.");
        
        if (curveId == 3) {
            if (edPublicKey == null || edPublicKey.length != 32)
                return false;
        } else if (curveId == 4) {
            if (edPublicKey == null || edPublicKey.length != 57)
                return false;
        } else
            return false;
        
        if (edPublicKey.length == 32) {
            if (signature.length != 64)
                return false;
            
            if (preHashed)
                return EdDsa.verifyWithFlag(message, 0, message.length, true, edContext, edPublicKey, signature);
            else if (edContext == null || edContext.length == 0)
                return EdDsa.verify(message, 0, message.length, edPublicKey, signature);
            else
                return EdDsa.verifyWithContext(message, 0, message.length, edContext, edPublicKey, signature);
        } else if (edPublicKey.length == 57) {
            if (signature.length != 114)
                return false;
            
            if (preHashed)
                return EdDsa.verify448WithFlag(message, 0, message.length, true, edContext, edPublicKey, signature);
            else
                return EdDsa.verify448(message, 0, message.length, edContext, edPublicKey, signature);
        } else
            return false; 
    }

    /**
     * Ids 3 and 4 select the Edwards keys; every other id uses the Weierstrass fields.
     */
    private boolean isEdDsaCurve() {
        return curveId == 4 || curveId == 3;
    }

    /**
     * After the ciphertext, the label is fed to the MAC if present. With appendLength, eight bytes
     * carrying the label's bit length follow (a 16-byte label gives 128), or eight zero bytes
     * without a label. The MAC is then finished with an empty final call and its value returned.
     */
    private static byte[] finishMac(HmacBase macEngine, byte[] macLabel, boolean appendLength) throws ProcessingException {
        if (macLabel != null)
            macEngine.processInto(macLabel, 0, macLabel.length, macLabel, 0);
        
        if (appendLength) {
            byte[] buf;
            
            if (macLabel != null)
                buf = StringUtil3.longToBytes(macLabel.length * 8L, 8);
            else
                buf = new byte[8];
            
            macEngine.processInto(buf, 0, buf.length, buf, 0);
        }
        
        macEngine.process(EMPTY_BYTES, 0, 0);
        return CryptoUtils.getParamBytes(macEngine);
    }

    /**
     * Each block is hash(shared secret, four-byte counter, salt), and blocks are added until
     * kdfKeyLength bytes are filled; the last block is cut short. For 48 bytes with SHA1 (20
     * bytes), end is (47/20)+1 = 3, so counter mode uses counters 1, 2, 3 (20+20+8 bytes).
     * kdfCounter 0 shifts them to 0, 1, 2.
     */
    private static byte[] kdfBytes(byte[] npoRaw, byte[] kdfSalt, HashAlgorithm hashEngine, int kdfKeyLength, int kdfCounter) throws ProcessingException {
        int hashSize = CryptoUtils.getParamSize(hashEngine) / 8;
        int end = ((kdfKeyLength - 1) / hashSize) + 1;
        int start;
        
        if (kdfCounter == 0) {
            start = 0;
            --end;
        } else
            start = 1;
        
        if (kdfSalt == null)
            kdfSalt = EMPTY_BYTES;
        
        byte[] result = new byte[kdfKeyLength];
        int resultPos = 0;
        
        while (start <= end) {
            byte[] counter = StringUtil3.intToBytes(start, 4);
            hashEngine.reset();
            hashEngine.processInto(npoRaw, 0, npoRaw.length, npoRaw, 0);
            hashEngine.processInto(counter, 0, counter.length, counter, 0);
            hashEngine.process(kdfSalt, 0, kdfSalt.length);
            byte[] current = CryptoUtils.getParamBytes(hashEngine);
            
            // Only the last block is cut to what remains; the earlier blocks each contribute a
            // full hashSize.
            if (start == end)
                System.arraycopy(current, 0, result, resultPos, kdfKeyLength - resultPos);
            else
                System.arraycopy(current, 0, result, resultPos, hashSize);
            
            resultPos += hashSize;
            start++;
        }
        
        return result;
    }

    // Returns a signature that has a length consistent with the specified curve size
    protected static byte[] padSignature(byte[] signature, int curveSize) {
        ByteArrayPair pair = new ByteArrayPair();
        
        if (!CryptoUtils.parseDerSignature(signature, pair))
            return signature;
        
        int size = curveSizeBits(curveSize);
        pair.first = padToLength(pair.first, size);
        pair.second = padToLength(pair.second, size);
        signature = new byte[pair.first.length + pair.second.length];
        System.arraycopy(pair.first, 0, signature, 0, pair.first.length);
        System.arraycopy(pair.second, 0, signature, pair.first.length, pair.second.length);
        return signature;
    }

    // Verifies that the specified key is valid
    public static boolean validatePublicKey(EcCurveParams curve, byte[] privateKey, byte[] publicKeyX, byte[] publicKeyY) throws ProcessingException {
        // Accepts a public point, a scalar, or both. A missing scalar together with a missing
        // coordinate fails at once. A point must have both coordinates below the modulus and lie
        // on the curve. A scalar must be below the order, and when the point is also given, the
        // scalar times the base point must equal it.
        int l1 = publicKeyX == null ? 0 : publicKeyX.length;
        int l2 = publicKeyY == null ? 0 : publicKeyY.length;
        int privateKeyLength = privateKey == null ? 0 : privateKey.length;
        
        if (privateKeyLength == 0 && (l1 == 0 || l2 == 0))
            return false;
        
        BigInt3 a1 = new BigInt3();
        BigInt3 a2 = new BigInt3();
        BigInt3 prime1 = new BigInt3();
        BigInt3 px = new BigInt3();
        BigInt3 py = new BigInt3();
        BigInt3 t1 = new BigInt3();
        BigInt3 t2 = new BigInt3();
        BigInt3 order1 = new BigInt3();
        BigInt3 privateKey1 = new BigInt3();
        BigInt3 qx = new BigInt3();
        BigInt3 qy = new BigInt3();
        BigInt3.fromBytes(curve.prime, 0, curve.prime.length, prime1);
        BigInt3.fromBytes(curve.order, 0, curve.order.length, order1);
        EcCurveParams.loadFieldElement(curve.coefA, prime1, a1);
        EcCurveParams.loadFieldElement(curve.coefB, prime1, a2);
        EcCurveParams.loadFieldElement(curve.baseX, prime1, px);
        EcCurveParams.loadFieldElement(curve.baseY, prime1, py);
        
        if (l1 > 0)
            EcCurveParams.loadFieldElement(publicKeyX, prime1, qx);
        
        if (l2 > 0)
            EcCurveParams.loadFieldElement(publicKeyY, prime1, qy);
        
        if (privateKeyLength > 0)
            BigInt3.fromBytes(privateKey, 0, privateKeyLength, privateKey1);
        
        boolean success = false;
        
        if (l1 > 0 && l2 > 0) {
            boolean matched = false;
            
            // Each coordinate is compared against the modulus and must give -1, meaning less than
            // it, before the curve equation is tested.
            if (curve.fieldType == 24577)
                matched = EcPointMath.comparePrime(qx, prime1, prime1) == -1 && EcPointMath.comparePrime(qy, prime1, prime1) == -1;
            else
                matched = EcPointMath.compareBinary(qx, prime1, prime1) == -1 && EcPointMath.compareBinary(qy, prime1, prime1) == -1;
            
            if (!matched)
                return false;
            
            if (curve.fieldType == 24577)
                success = EcPointMath.isOnCurvePrime(qx, qy, a1, a2, prime1, curve.coefficientMode);
            else
                success = EcPointMath.isOnCurveBinary(qx, qy, a1, a2, prime1, curve.coefficientMode);
            
            if (!success)
                return false;
        }
        
        // With only a scalar, the result depends only on the order check. With both, success is
        // overwritten by the point comparison below.
        if (privateKeyLength > 0) {
            success = BigInt3.greaterThan(order1, privateKey1);
            
            if (!success)
                return false;
            
            if (l1 > 0 && l2 > 0) {
                if (curve.fieldType == 24577) {
                    EcPointMath.multiplyPrime(px, py, prime1, a1, privateKey1, curve.coefficientMode, t1, t2);
                    success = EcPointMath.comparePrime(qx, t1, prime1) == 0 && EcPointMath.comparePrime(qy, t2, prime1) == 0;
                } else {
                    EcPointMath.multiplyBinary(px, py, a1, a2, prime1, privateKey1, curve.coefficientMode, t1, t2);
                    success = EcPointMath.compareBinary(qx, t1, prime1) == 0 && EcPointMath.compareBinary(qy, t2, prime1) == 0;
                }
            }
        }
        
        return success;
    }

    // Returns whether the specified key parameters describe an EdDSA key
    public static boolean isEdDsaParams(CryptoParams2 parameters) {
        // Checks the same ids as isEdDsaCurve, but on a parameter object rather than on this key.
        return parameters.length == 4 || parameters.length == 3;
    }
}
