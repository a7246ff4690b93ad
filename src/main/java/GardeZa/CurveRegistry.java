package GardeZa;

import java.math.BigInteger;

/**
 * Elliptic curve key holder providing ECDSA and EdDSA signatures, ECDH key
 * agreement and ECIES encryption.
 * 
 * Curve ids: 0 P-256 (OID 1.2.840.10045.3.1.7), 1 P-384 (OID 1.3.132.0.34),
 * 2 P-521 (OID 1.3.132.0.35), 3 Ed25519 (OID 1.3.6.1.4.1.11591.15.1),
 * 4 Ed448 (OID 1.3.6.1.4.1.11591.15.2).
 */
class CurveRegistry extends AbstractSignerBase {
	/** Value for the "SP800_56A_CONCAT" KDF */
	public static String kdfConcat = "SP800_56A_CONCAT";

	/**
	 * Returns a CurveParams instance for the specified curve id.
	 * 
	 */
	public static CurveParams curveFor(int curveId) {
		// Only ids 0–2 map to parameters. The Edwards ids 3 and 4 and unknown ids return null.
		switch (curveId) {
		case 0:
			return CurveParams.P256;
		case 1:
			return CurveParams.P384;
		case 2:
			return CurveParams.P521;
		}
		return null;
	}

	/**
	 * Returns the curve index for the specified curve parameters, or -1 if
	 * they match no built-in curve.
	 * 
	 */
	public static int curveIndexOf(CurveParams curve) {
		int result;
		// All six parameters must match by value. A null curve fails on the first field access.
		if (sameValue(curve.prime, CurveParams.P256.prime)
				&& sameValue(curve.coeffA, CurveParams.P256.coeffA)
				&& sameValue(curve.coeffB, CurveParams.P256.coeffB)
				&& sameValue(curve.baseX, CurveParams.P256.baseX)
				&& sameValue(curve.baseY, CurveParams.P256.baseY)
				&& sameValue(curve.order, CurveParams.P256.order))
			result = 0;
		else if (sameValue(curve.prime, CurveParams.P384.prime)
				&& sameValue(curve.coeffA, CurveParams.P384.coeffA)
				&& sameValue(curve.coeffB, CurveParams.P384.coeffB)
				&& sameValue(curve.baseX, CurveParams.P384.baseX)
				&& sameValue(curve.baseY, CurveParams.P384.baseY)
				&& sameValue(curve.order, CurveParams.P384.order))
			result = 1;
		else if (sameValue(curve.prime, CurveParams.P521.prime)
				&& sameValue(curve.coeffA, CurveParams.P521.coeffA)
				&& sameValue(curve.coeffB, CurveParams.P521.coeffB)
				&& sameValue(curve.baseX, CurveParams.P521.baseX)
				&& sameValue(curve.baseY, CurveParams.P521.baseY)
				&& sameValue(curve.order, CurveParams.P521.order))
			result = 2;
		else
			result = -1;
		return result;
	}

	/**
	 * Both operands pass through the same stripLeadingZero call before comparison, so they are
	 * normalized alike.
	 */
	static private boolean sameValue(byte[] left, byte[] right) {
		if (left == right)
			return true;
		if (left == null || right == null)
			return false;
		return ByteBuilder.equalsArray(
				CryptoUtils3.stripLeadingZero(left),
				CryptoUtils3.stripLeadingZero(right));
	}

	/**
	 * Returns the internal curve id for the specified OID.
	 * 
	 * @return The curve id, or -1 if the OID is not recognized
	 */

	public static int curveIndexFromOid(String curveOid) {
		if (ByteUtil2.sameText(curveOid, "1.2.840.10045.3.1.7"))
			return 0;
		if (ByteUtil2.sameText(curveOid, "1.3.132.0.34"))
			return 1;
		if (ByteUtil2.sameText(curveOid, "1.3.132.0.35"))
			return 2;
		if (ByteUtil2.sameText(curveOid, "1.3.6.1.4.1.11591.15.1"))
			return 3;
		if (ByteUtil2.sameText(curveOid, "1.3.6.1.4.1.11591.15.2"))
			return 4;

		return -1;
	}

	/**
	 * Returns the OID string for the specified curve id.
	 * 
	 */
	public static String oidForCurve(int curveId) {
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
		// Unknown ids give an empty string, not null.
		return "";
	}

	/**
	 * Coordinate length in bytes per curve id, for example (521 + 7) / 8 = 66 for P-521. Unknown
	 * ids give -1.
	 */
	static public int coordinateLength(int curve) {
		if (curve == 0)
			return 32;
		if (curve == 1)
			return 48;
		if (curve == 2)
			return 66;
		if (curve == 3)
			return 32;
		if (curve == 4)
			return 57;
		return -1;
	}

	/**
	 * One leading zero byte is skipped. The coordinate length still works out: 65 or 66 bytes both
	 * give 32 for P-256. px and py must hold at least that many bytes.
	 */
	public static void decodePoint(byte[] data, byte[] px, byte[] py) {
		int pos = 0;
		if (data[0] == 0)
			pos++;
		if (data[pos] != 4)
			throw new CodedException2("Unsupported compressed point.");
		int len = (data.length - 1) / 2;
		System.arraycopy(data, pos + 1, px, 0, len);
		System.arraycopy(data, pos + 1 + len, py, 0, len);
	}

	/**
	 * Value for the "Hash" KDF
	 */
	public static String kdfHash = "HASH";
	/**
	 * Value for the "HMAC" KDF
	 */
	public static String kdfHmac = "HMAC";
	/**
	 * Value for the "TLS_PRF" KDF
	 */
	public static String kdfTlsPrf = "TLS_PRF";
	/**
	 * Hash algorithm identifier
	 */
	public static int sha1Id = 0;
	/**
	 * Hash algorithm identifier
	 */
	public static int sha256Id = 1;
	/**
	 * Hash algorithm identifier
	 */
	public static int sha384Id = 2;
	/**
	 * Hash algorithm identifier
	 */
	public static int sha512Id = 3;
	/**
	 * Hash algorithm identifier
	 */
	public static int md2Id = 4;
	/**
	 * Hash algorithm identifier
	 */
	public static int md4Id = 5;

	/**
	 * HMAC algorithm identifier
	 */
	public static int hmacSha256Id = 8;
	/**
	 * HMAC algorithm identifier
	 */
	public static int hmacSha384Id = 9;
	/**
	 * HMAC algorithm identifier
	 */
	public static int hmacSha512Id = 10;
	/**
	 * HMAC algorithm identifier
	 */
	public static int hmacMdSId = 11;
	/**
	 * TLS PRF kdf identifier
	 */
	public static int tlsPrfId = 12;

	private static String p256CurveName = "ECDSA_P256";
	private static String p384CurveName = "ECDSA_P384";
	private static String p521CurveName = "ECDSA_P521";

	private static String providerName = "Microsoft Software Key Storage Provider";

	private static int blobVersion = 2;

	private static byte[] emptyBytes = new byte[0];
	/**
	 * The Weierstrass key (privateKey, publicX, publicY) and the EdDSA key (edPrivate, edPublic)
	 * are kept apart. curveId selects which one is used.
	 */
	private byte[] privateKey = null;
	private byte[] publicX = null;
	private byte[] publicY = null;
	private int curveId;

	private CurveParams curveParams = null;
	private boolean legacyMode;
	private boolean ieeeFormat = true;
	private boolean checkKeys = false;
	private boolean truncateHash = false;
	private int hashAlg = 0;
	private int hmacAlg = 0;
	private int cipherAlg = 0;
	private int cipherMode = 2;
	private int counterLocation = 0;
	private boolean leadingPadding = false;
	private boolean prefixedInput = false;
	private byte[] salt;
	private byte[] macInfo;
	private byte[] iv;
	private int swapHalves = 0;
	/**
	 * Per-message ECIES state. cipher and hmac are set by initCipherKeys, buffer holds unprocessed
	 * bytes and pointBuffer the ephemeral point.
	 */
	BlockTransform2 cipher;
	private Hmac hmac;
	private byte[] pointBuffer;
	private byte[] buffer;
	private int pointLength;

	// EdDSA
	private byte[] edPrivate = null;
	private byte[] edPublic = null;
	private boolean preHashed = false;
	/**
	 * An empty context makes Ed25519 use the plain scheme.
	 */
	private byte[] context = emptyBytes;

	/**
	 * Creates an uninitialized instance.
	 */
	public CurveRegistry() {
		curveId = 0;
		legacyMode = false;
	}

	/**
	 * Determines if this object uses the legacy (CNG) mode.
	 * 
	 */
	public void setLegacyMode(boolean value) {
		legacyMode = value;
	}

	/**
	 * Determines if this object should export ECDSA signature in IEEE P1363
	 * format, or in ASN.1 format.
	 * 
	 */
	public void setIeeeFormat(boolean value) {
		ieeeFormat = value;
	}

	/**
	 * Selects the first counter value of the ECIES KDF.
	 * 
	 * @param value
	 *            0 to start the counter at 0, otherwise it starts at 1
	 */
	public void setCounterLocation(int value) {
		counterLocation = value;
	}

	/**
	 * Sets the hash algorithm used by the ECIES KDF.
	 * 
	 * @param value
	 *            The hash algorithm type
	 * @throws CryptoException
	 *             On invalid arguments
	 */
	public void setHashAlg(int value) throws CryptoException {
		// Accepts 0–4. initCipherKeys maps these with its own table.
		if (value < 0 || value > 4)
			throw new CryptoException("Invalid hash algorithm");
		hashAlg = value;
	}

	/**
	 * Sets the HMAC algorithm used by the ECIES operations.
	 * 
	 * @param value
	 *            The HMAC algorithm type
	 * @throws CryptoException
	 *             On invalid arguments
	 */
	public void setHmacAlg(int value) throws CryptoException {
		// Accepts 0–5, and 5 selects HMAC-RIPEMD160.
		if (value < 0 || value > 5)
			throw new CryptoException("Invalid HMAC algorithm");
		hmacAlg = value;
	}

	/**
	 * Sets the encryption algorithm used in the cipher operations
	 * 
	 */
	public void setCipherAlg(int value) throws CryptoException {
		if (value < 0 || value > 1)
			throw new CryptoException("Invalid encryption algorithm");
		cipherAlg = value;
	}

	/**
	 * Sets the initialization vector for the encryption algorithm
	 * 
	 */
	public void setIv(byte[] value) {
		// A null or empty IV makes initCipherKeys use a zero-filled IV of the cipher block size.
		iv = value;
	}

	/**
	 * Sets the shared info passed to the ECIES KDF.
	 * 
	 * @param value
	 *            The shared info
	 */
	public void setSalt(byte[] value) {
		salt = value;
	}

	/**
	 * Sets the shared info appended to the ECIES MAC.
	 * 
	 * @param value
	 *            The shared info
	 */
	public void setMacInfo(byte[] value) {
		macInfo = value;
	}

	/**
	 * Determines if the ephemeral public point is put before the shared
	 * secret for the KDF, and if the MAC info length is added to the MAC.
	 * 
	 */
	public void setPrefixedInput(boolean value) {
		prefixedInput = value;
	}

	/**
	 * Sets the curve id for this object.
	 * 
	 */
	public void setCurveId(int value) {
		curveId = value;
	}

	/**
	 * Chooses the point format of the keys; only the uncompressed form is supported, so asking for
	 * compressed points fails as decoding one does.
	 */
	public void setCompressed(boolean value) {
		// false is accepted and changes nothing.
		if (value)
			throw new CodedException2("Unsupported compressed point.");
	}

	/**
	 * Returns the curve id of this object.
	 * 
	 */
	public int getCurveId() {
		return curveId;
	}

	/**
	 * Set to true if the data has already been hashed. For Edwards curves the
	 * prehashed EdDSA variant is then used.
	 * 
	 * @param value
	 */
	public void setPreHashed(boolean value) {
		preHashed = value;
	}

	/**
	 * Exports an ECC public or private key from the current context.
	 * 
	 */
	public EccKeyParams exportKey(boolean includePrivateKey)
			throws CryptoException {
		if (curveId == 3
				|| curveId == 4) {
			return exportEdKey(includePrivateKey);
		}

		// A missing Weierstrass key is generated on first export and kept, so later exports and
		// operations use the same pair. The returned arrays are the internal ones, not copies.
		if (publicX == null) {
			if (legacyMode)
				loadKeyBlob();
			else {
				EccKeyParams key = new EccKeyParams();
				key.curveId = curveId;
				computePublicPoint(key);
				publicX = key.publicX;
				publicY = key.publicY;
				privateKey = key.privateValue;
				curveParams = key.curveParams;
			}
		}
		EccKeyParams result = new EccKeyParams();
		result.curveId = curveId;
		result.publicX = publicX;
		result.publicY = publicY;
		if (includePrivateKey)
			result.privateValue = privateKey;
		return result;
	}

	/**
	 * Imports an ECC key, previously exported with exportKey,
	 * 
	 * @param keyParams
	 *            The source key
	 * @throws CryptoException
	 *             The specified key is invalid
	 */
	public void importKey(EccKeyParams keyParams) throws CryptoException {
		if (keyParams.curveId == 3
				|| keyParams.curveId == 4) {
			importEdKey(keyParams);
			return;
		}

		// Missing coordinates are rejected before any field changes, so a failed import keeps the
		// previous key.
		if (keyParams.publicX == null || new BigInteger(1, keyParams.publicX).intValue() == 0
				|| keyParams.publicY == null || new BigInteger(1, keyParams.publicY).intValue() == 0)
			throw new CryptoException("Specified ECC parameters are invalid.");

		// Coordinates and private value are copied, so later changes by the caller do not affect
		// this key. curveParams is shared by reference.
		publicX = new byte[keyParams.publicX.length];
		System.arraycopy(keyParams.publicX, 0, publicX, 0, publicX.length);
		publicY = new byte[keyParams.publicY.length];
		System.arraycopy(keyParams.publicY, 0, publicY, 0, publicY.length);
		if (keyParams.privateValue != null) {
			privateKey = new byte[keyParams.privateValue.length];
			System.arraycopy(keyParams.privateValue, 0, privateKey, 0, privateKey.length);
		} else {
			// A public-only import drops any earlier private value, so signing with the old key is
			// no longer possible.
			privateKey = null;
		}
		curveId = keyParams.curveId;
		curveParams = keyParams.curveParams;
	}

	/**
	 * Exports the EdDSA keys of this object, generating a key pair if none is
	 * loaded.
	 * 
	 * @param incPrivate
	 *            Set to true to include the private key
	 * @return The exported keys
	 * @throws CryptoException
	 *             on invalid settings.
	 */
	public EccKeyParams exportEdKey(boolean incPrivate)
			throws CryptoException {
		boolean isEd25519;

		if (curveId == 3)
			isEd25519 = true;
		else if (curveId == 4)
			isEd25519 = false;
		else
			throw new CryptoException("Invalid Curve.");

		// The public key is derived when only the private key is set. With neither, a new pair is
		// generated: 32-byte keys for Ed25519 and 57-byte keys for Ed448.
		if (this.edPublic == null && this.edPrivate != null)
			this.edPublic = EdDsa.derivePublicKey(this.edPrivate);
		else if (this.edPublic == null && this.edPrivate == null) {
			if (isEd25519) {
				this.edPublic = new byte[32];
				this.edPrivate = new byte[32];
				EdDsa.generateKeyPair25519(this.edPublic, this.edPrivate);
			} else {
				this.edPublic = new byte[57];
				this.edPrivate = new byte[57];
				EdDsa.generateKeyPair448(this.edPublic, this.edPrivate);
			}
		}
		EccKeyParams result = new EccKeyParams();
		result.curveId = curveId;
		result.edPublic = this.edPublic;
		if (incPrivate)
			result.edPrivate = this.edPrivate;
		return result;
	}

	/**
	 * Imports an EdDSA, previously exported with exportEdKey,
	 * 
	 * @throws CryptoException
	 *             The specified blob is invalid
	 */
	public void importEdKey(EccKeyParams keyParams)
			throws CryptoException {
		// The keys are stored by reference, unlike importKey. The curve id follows the public key
		// length: 32 gives 3, and anything else gives 4.
		if (!EdDsa.validateKeys(keyParams.edPublic, keyParams.edPrivate, checkKeys))
			throw new CryptoException("Specified EdDSA parameters are invalid.");
		this.edPrivate = keyParams.edPrivate;
		this.edPublic = keyParams.edPublic;
		if (this.edPrivate != null && this.edPublic == null)
			this.edPublic = EdDsa.derivePublicKey(edPrivate);
		this.curveId = this.edPublic.length == 32 ? 3
				: 4;

	}

	/**
	 * Signs a message with the current curve. For Edwards curves the message
	 * is signed with EdDSA, otherwise it is hashed and signed with ECDSA.
	 * 
	 * @param data
	 *            The message to sign
	 * @returns The encoded signature
	 * @throws CryptoException
	 */
	public byte[] signMessage(byte[] data) throws CryptoException {
		// Edwards keys sign the raw message. ECDSA first hashes it with Sha1Digest4 whatever
		// hashAlg says.
		if (isEdwards())
			return signEd(data);

		Sha1Digest4 md = new Sha1Digest4();
		byte[] hash = md.computeHash(data);
		return signDigest(hash);
	}

	/**
	 * Verifies the signature on the specified message. For Edwards curves the
	 * message is checked with EdDSA, otherwise it is hashed and checked with
	 * ECDSA.
	 * 
	 * @param data
	 *            The message to check
	 * @param signature
	 *            The signature to check
	 * @returns True if the signature is valid
	 * @throws CryptoException
	 *             on invalid specified parameters.
	 */
	public boolean verifyMessage(byte[] data, byte[] signature)
			throws CryptoException {
		if (isEdwards())
			return verifyEd(data, signature);
		Sha1Digest4 md = new Sha1Digest4();
		byte[] hash = md.computeHash(data);
		return verifyDigest(hash, signature);
	}

	/**
	 * Signs a pre-hashed value with ECDSA
	 * 
	 * @param data
	 *            The hash of the raw data to sign
	 * @return The signature w/out any header
	 * @throws CryptoException
	 *             on invalid specified parameters.
	 */
	public byte[] signDigest(byte[] data) throws CryptoException {
		// An Edwards curve only signs here when preHashed is set. Otherwise it reaches the ECDSA
		// checks and fails with "ECC parameters not set." when no Weierstrass key is loaded.
		if (preHashed && isEdwards())
			return signEd(data);

		if (data == null)
			throw new NullParameterException("rgbHash");

		if (publicX == null || publicY == null)
			throw new CryptoException("ECC parameters not set.");

		if (privateKey == null)
			throw new CryptoException(
					"Cannot sign without a private key.");

		if (legacyMode)
			return signCng(data);
		return signEcdsa(data);
	}

	/**
	 * Verify the specified signature on the pre-hashed data
	 * 
	 * @param hash
	 *            The hash of the signed data
	 * @param signature
	 *            The w/out any header
	 * @returns True if signature matches
	 * @throws CryptoException
	 *             on invalid specified parameters.
	 */
	public boolean verifyDigest(byte[] hash, byte[] signature)
			throws CryptoException {
		if (preHashed && isEdwards())
			return verifyEd(hash, signature);

		if (hash == null)
			throw new NullParameterException("rgbHash");

		if (signature == null)
			throw new NullParameterException("rgbSignature");

		if (publicX == null || publicY == null)
			throw new CryptoException("ECC parameters not set.");

		if (legacyMode)
			return verifyCngSignature(hash, signature);
		return verifyEcSignature(hash, signature);
	}

	/**
	 * Applies ECDH key agreement with the specified public key, followed by a
	 * concatenation KDF over the algorithm id, the party infos and the
	 * optional extra data. The legacy mode is not implemented.
	 * 
	 * @param publicKey
	 *            The public key of the agreement peer
	 * @param algorithmId
	 *            The AlgorithmID to pass to the concat KDF
	 * @param partyUInfo
	 *            The PartyUInfo to pass to the concat KDF
	 * @param partyVInfo
	 *            The PartyVInfo to pass to the concat KDF
	 * @param extra32
	 *            Optional data appended to the fixed info
	 * @param extra64
	 *            Optional data appended to the fixed info
	 * @returns The derived symmetric key
	 * @throws CryptoException
	 *             on invalid specified parameters.
	 */
	public byte[] deriveConcatKey(EccKeyParams publicKey, byte[] algorithmId,
			byte[] partyUInfo, byte[] partyVInfo, byte[] extra32,
			byte[] extra64) throws CryptoException {
		if (legacyMode)
			return deriveSp800Key(publicKey, algorithmId, partyUInfo,
					partyVInfo, extra32, extra64);
		return deriveConcatHashKey(publicKey, algorithmId, partyUInfo,
				partyVInfo, extra32, extra64);
	}

	/**
	 * Applies ECDH key agreement with the specified public key and derives a
	 * key with the selected hash, HMAC or TLS PRF. The legacy mode is not
	 * implemented.
	 * 
	 * @param publicKey
	 *            The public key of the agreement peer
	 * @param hashAlg
	 *            The hash, HMAC or TLS PRF identifier
	 * @param tlsLabel
	 *            Data hashed before the secret, or the TLS label
	 * @param tlsSeed
	 *            Data hashed after the secret, or the TLS seed
	 * @param hmacKey
	 *            The HMAC key
	 * @returns The derived symmetric key
	 * @throws CryptoException
	 *             on invalid specified parameters.
	 */

	public byte[] deriveKey(EccKeyParams publicKey, int hashAlg,
			byte[] tlsLabel, byte[] tlsSeed, byte[] hmacKey)
			throws CryptoException {
		if (legacyMode) {
			String kdf = kdfHash;
			// ids 7–11 are HMACs and 12 is the TLS PRF. Everything else is treated as a plain
			// hash, matching hashFor.
			if (hashAlg >= 7 && hashAlg <= 11)
				kdf = kdfHmac;
			else if (hashAlg == 12)
				kdf = kdfTlsPrf;
			return deriveTlsKey(publicKey, kdf, hashAlg, tlsLabel, tlsSeed,
					hmacKey);
		}
		return deriveDigestKey(publicKey, hashAlg, tlsLabel, tlsSeed, hmacKey);
	}

	/*
	 * Validates the specified public key.
	 * 
	 * @throws CryptoException on invalid specified parameters.
	 */
	private void checkAgreementKey(EccKeyParams publicKey)
			throws CryptoException {
		if (publicX == null || publicY == null)
			throw new CryptoException("ECC parameters not set.");
		if (privateKey == null)
			throw new CryptoException(
					"Cannot compute agreement without a private key.");
		if (publicKey == null || publicKey.publicX == null
				|| publicKey.publicY == null)
			throw new CryptoException("ECDH public key not set.");

		// Both keys must name the same curve id. The curve parameters themselves are not compared.
		if (curveId != publicKey.curveId)
			throw new CryptoException(
					"This operation must be performed with the same curve.");
	}

	private byte[] deriveTlsKey(EccKeyParams publicKey, String kdf, int hashAlg,
			byte[] tlsLabel, byte[] tlsSeed, byte[] hmacKey)
			throws CryptoException {
		checkAgreementKey(publicKey);

		// Reference comparison is enough because deriveKey passes the kdfTlsPrf field itself.
		if (kdf == kdfTlsPrf
				&& (tlsSeed == null || tlsLabel == null || tlsSeed.length == 0 || tlsLabel.length == 0)) {
			throw new CryptoException("TLSSeed and TLSLabel must be set.");
		}
		if (kdf == kdfTlsPrf && tlsSeed.length != 64) {
			throw new CryptoException("TLSSeed must be 64 bytes long.");
		}
		if (kdf == kdfTlsPrf && (tlsLabel == null || tlsLabel.length <= 0)) {

			throw new CryptoException("TLSLabel must be specified.");
		}
		
		throw new CodedException2(702,
				"Not implemented.");
	}

	/*
	 * Performs an SP800_56A concat derivation in legacy mode.
	 * 
	 * @throws CryptoException on invalid parameters.
	 */
	private byte[] deriveSp800Key(EccKeyParams publicKey, byte[] algorithmId,
			byte[] partyUInfo, byte[] partyVInfo, byte[] extra32, byte[] extra64)
			throws CryptoException {
		checkAgreementKey(publicKey);
		if (algorithmId == null || algorithmId.length <= 0)
			throw new CryptoException("AlgorithmID must be specified.");
		if (partyUInfo == null || partyUInfo.length <= 0)
			throw new CryptoException("PartyUInfo must be specified.");
		if (partyVInfo == null || partyVInfo.length <= 0)
			throw new CryptoException("PartyVInfo  must be specified.");
		throw new CodedException2(702,
				"Not implemented.");
	}

	/**
	 * Imports a CNG ECC key blob.
	 * 
	 * @param value
	 *            The value of the blob to import
	 */
	public void importNativeBlob(byte[] value) {
		// Layout: an 8-byte header, then X, Y and, when the fourth byte is even, the private
		// value, all of equal length. For P-256, 72 bytes give len 32 without a private value and
		// 104 bytes give 32 with one. curveId is not changed here and must match separately.
		boolean hasPrivate = (value[3] % 2 == 0);
		int hdrLen = 8;
		int factor = (hasPrivate ? 3 : 2);
		int len = (value.length - hdrLen) / factor;
		if (len < 32)
			throw new CodedException2("Invalid CNGKey");
		publicX = new byte[len];
		publicY = new byte[len];
		int pos = hdrLen;
		System.arraycopy(value, pos, publicX, 0, publicX.length);
		pos += len;
		System.arraycopy(value, pos, publicY, 0, publicY.length);
		if (hasPrivate) {
			pos += len;
			privateKey = new byte[len];
			System.arraycopy(value, pos, privateKey, 0, privateKey.length);
		}
	}

	/**
	 * Exports the current key as a CNG blob
	 * 
	 * @param hasPrivate
	 *            Set to true if the blob should have a private key
	 * @param parameters
	 *            Set to true if the blob should also have the curve parameters
	 * @return The blob, or an empty array if no key is loaded
	 */
	public byte[] exportBlob(boolean hasPrivate, boolean parameters) {
		byte[] result = emptyBytes;
		if (publicX != null && publicX.length > 0)
			result = encodeBlob(publicX, publicY, privateKey, hasPrivate,
					parameters);
		return result;
	}

	/**
	 * Deletes all keys from this object.
	 */
	public void clearKeys() {
		// Only key material is cleared. curveId and the ECIES settings stay.
		publicX = null;
		publicY = null;
		privateKey = null;
		edPublic = null;
		edPrivate = null;
	}

	/**
	 * Encodes a key to a blob.
	 */
	private byte[] encodeBlob(byte[] qx, byte[] qy, byte[] d,
			boolean hasPrivate, boolean parameters) {
		throw new CodedException2(702,
				"Not implemented.");
	}

	/**
	 * Truncates most significant bytes that are null. If the buffer is too
	 * small, it is extended with null value on the left.
	 * 
	 */
	public static byte[] fixLength(byte[] data, int size) {
		// Shorter values get zero bytes on the left (a 31-byte r with size 32 gains one). Longer
		// values lose leading zero bytes only until size is reached, and the same array is
		// returned when the length already matches.
		if (data == null || data.length == size)
			return data;
		if (data.length < size) {
			ByteBuilder buf = new ByteBuilder();
			while (buf.length() + data.length < size)
				buf.appendByte((byte) 0);
			buf.append(data);
			return buf.toByteArray();
		}
		while (data.length > 0 && data[0] == 0 && data.length > size) {
			data = CryptoUtils3.stripLeadingZero(data);
		}
		return data;
	}

	private byte[] signCng(byte[] data) {
		throw new CodedException2(702,
				"Not implemented.");
	}

	/**
	 * Verifies the specified signature with the current CNG key.
	 * 
	 * @param hash
	 *            The hash of the signed data
	 * @param signature
	 *            The w/out any header
	 * @returns True if signature matches
	 */
	private boolean verifyCngSignature(byte[] hash, byte[] signature) {
		formatSignature(signature, curveId);
		throw new CodedException2(702,
				"Not implemented.");
	}

	private void loadKeyBlob() throws CryptoException {
		throw new CodedException2(702,
				"Not implemented.");
	}

	/**
	 * Parameters are created lazily and reloaded when curveId has changed since they were built.
	 */
	private void ensureCurveParams() throws CryptoException {
		if (curveParams == null)
			curveParams = new CurveParams();

		if (curveParams.getCurveId() != curveId)
			curveParams.setCurveId(curveId);
	}

	/**
	 * The key itself is checked against the curve only when checkKeys is set.
	 */
	private void validateCurveParams() throws CryptoException {
		if (curveParams == null || !curveParams.isValid())
			throw new CryptoException("Invalid curve parameters");
		if (checkKeys
				&& !isOnCurve(curveParams, privateKey, publicX, publicY))
			throw new CryptoException("The key is invalid");
	}

	/*
	 * Generates a random private key and its public point on the curve of the
	 * specified key.
	 */
	private static void computePublicPoint(EccKeyParams key)
			throws CryptoException {
		// Locals are reused: ecB holds the prime, ecA the order, zInv and zInv2 the curve
		// coefficients, zSquared the private scalar, and zInv3 and t the resulting public X and Y.
		if (key.curveParams == null)
			key.curveParams = new CurveParams();
		CurveParams curve = key.curveParams;
		if (curve.getCurveId() != key.curveId)
			curve.setCurveId(key.curveId);
		BigNum x = new BigNum();
		BigNum y = new BigNum();
		BigNum zInv = new BigNum();
		BigNum zInv2 = new BigNum();
		BigNum zInv3 = new BigNum();
		BigNum t = new BigNum();
		BigNum ecA = new BigNum();
		BigNum ecB = new BigNum();
		BigNum zSquared = new BigNum();
		BigNum d = new BigNum();
		BigNum.fromBytes(curve.prime, 0, curve.prime.length, ecB);
		BigNum.fromBytes(curve.order, 0, curve.order.length, ecA);
		CurveParams.toFieldElement(curve.baseX, ecB, x);
		CurveParams.toFieldElement(curve.baseY, ecB, y);
		CurveParams.toFieldElement(curve.coeffA, ecB, zInv);
		CurveParams.toFieldElement(curve.coeffB, ecB, zInv2);
		// Random words are reduced modulo the order and redrawn on zero, so the private key is
		// always in [1, n-1].
		do {
			BigNum.randomize(d, ecA.wordCount);
			BigNum.mod(d, ecA, zSquared); // Mod A (order of curve)
		} while (BigNum.isZero(zSquared)); // If it is zero, try again
		// Byte lengths come from bit lengths rounded up. A 521-bit order gives (521 + 7) >>> 3 =
		// 66.
		int keyLen = (CurveParams.bitLength(curve.order) + 7) >>> 3;
		int afixLen;
		if (curve.fieldType == 24577) {
			afixLen = (CurveParams.bitLength(curve.prime) + 7) >>> 3;
			EcMath.multiplyPrime(x, y, ecB, zInv, zSquared, curve.arithmeticMode, zInv3, t);
		} else if (curve.fieldType == 24578) {
			afixLen = (((CurveParams.bitLength(curve.prime) + 7) - 1) >>> 3);
			EcMath.multiplyBinary(x, y, zInv, zInv2, ecB, zSquared, curve.arithmeticMode, zInv3, t);
		} else
			throw new CryptoException("Unsupported field");
		key.privateValue = EcMath.toBytes(zSquared, keyLen);
		key.publicX = EcMath.toBytes(zInv3, afixLen);
		key.publicY = EcMath.toBytes(t, afixLen);

	}

	/**
	 * Signs a digest with ECDSA. The hash and HMAC settings are ignored.
	 * 
	 */
	private byte[] signEcdsa(byte[] digest) throws CryptoException {
		// Locals are named loosely: x gets the order, y the prime, x1 and x2 the base point, and
		// y2 and y3 the curve coefficients.
		ensureCurveParams();
		byte[] curveA = curveParams.order;
		byte[] curveB = curveParams.prime;
		byte[] pKey = privateKey;
		byte[] qx = curveParams.coeffA;
		byte[] qy = curveParams.coeffB;
		byte[] gx = curveParams.baseX;
		byte[] gy = curveParams.baseY;
		int mup = curveParams.arithmeticMode;
		int mty = curveParams.fieldType;

		if (curveA == null || curveA.length == 0 || curveB == null
				|| curveB.length == 0 || pKey == null || pKey.length == 0
				|| qx == null || qx.length == 0 || qy == null
				|| qy.length == 0 || gx == null || gx.length == 0
				|| gy == null || gy.length == 0)
			throw new CryptoException("Bad key material.");

		validateCurveParams();

		BigNum r = new BigNum();
		BigNum s = new BigNum();
		BigNum x1 = new BigNum();
		BigNum x2 = new BigNum();
		BigNum y2 = new BigNum();
		BigNum y3 = new BigNum();
		BigNum x = new BigNum();
		BigNum y = new BigNum();
		BigNum a = new BigNum();
		BigNum b = new BigNum();
		BigNum t1 = new BigNum();
		BigNum t2 = new BigNum();
		BigNum t3 = new BigNum();
		BigNum k = new BigNum();
		BigNum z = new BigNum();
		BigNum.fromBytes(curveB, 0, curveB.length, y);
		BigNum.fromBytes(curveA, 0, curveA.length, x);
		CurveParams.toFieldElement(gx, y, x1);
		CurveParams.toFieldElement(gy, y, x2);
		CurveParams.toFieldElement(qx, y, y2);
		CurveParams.toFieldElement(qy, y, y3);
		int keyLen = (BigNum.bitLength(x) + 7) >> 3;

		BigNum
				.fromBytes(digest, 0, digest.length, b);
		BigNum.fromBytes(pKey, 0, pKey.length, k);
		// Keeps only the leftmost order-length bits of the digest. Example: SHA-512 on P-384
		// shifts right by 512 - 384 = 128. The modular reduction branch runs only for ASN.1 output
		// with truncateHash set.
		if (ieeeFormat || !truncateHash) {
			int shift = (digest.length << 3) - BigNum.bitLength(x);
			if (shift > 0)
				BigNum.shiftRight(b, shift);
		} else if (BigNum.greaterOrEqual(b, x)) {
			BigNum.mod(b, x, a);
			BigNum.copy(b, a);
		}
		// Word count (4-byte words) covering keyLen bytes. 32 bytes give 8 words, and 66 bytes
		// (P-521) give 17.
		int cBitLen = (keyLen + 3) >> 2;

		// The nonce is reduced modulo the order, and zero is replaced by 1. The loop repeats only
		// while r = (k·G).x mod n is zero.
		do {
			BigNum.randomize(z, cBitLen);
			BigNum.mod(z, x, a);
			if (BigNum.isZero(a))
				BigNum.addSmall(a, 1, z);
			else
				BigNum.copy(z, a);
			if (mty == 24577)
				EcMath.multiplyPrime(x1, x2, y, y2, z, mup, t1, t2);
			else if (mty == 24578)
				EcMath.multiplyBinary(x1, x2, y2, y3, y, z, mup, t1, t2);
			else
				throw new CryptoException("Unsupported field");
			BigNum.mod(t1, x, r);
		} while (BigNum.isZero(r));
		// s = k⁻¹·(e + r·d) mod n. Here z is the nonce, the BigNum k holds the private key, and b
		// the processed digest.
		BigNum.modInverse(z, x, a, t3);
		BigNum.multiply(k, r, t2);
		BigNum.add(t2, b, t1);
		BigNum.multiply(t1, t3, t2);
		BigNum.mod(t2, x, s);
		// To big-endian byte string
		byte[] rBuf = EcMath.toBytes(r, keyLen);
		byte[] sBuf = EcMath.toBytes(s, keyLen);

		byte[] result;
		if (ieeeFormat) {
			result = new byte[(rBuf.length + sBuf.length)];
			System.arraycopy(rBuf, 0, result, 0, rBuf.length);
			System.arraycopy(sBuf, 0, result, rBuf.length, sBuf.length);
		} else {
			result = CryptoUtils3.encodeDerSignature(rBuf, sBuf);
		}
		return result;
	}

	/**
	 * Checks an ECDSA signature on a digest. The hash and HMAC settings are
	 * ignored.
	 * 
	 */
	private boolean verifyEcSignature(byte[] digest, byte[] signature)
			throws CryptoException {
		ensureCurveParams();
		validateCurveParams();

		ByteArrayPair sig = new ByteArrayPair();
		boolean ieee = CryptoUtils3.parseSignatureParts(signature, sig);
		if (!ieee) {
			int len = coordinateLength(curveId);
			sig.firstBytes = new byte[len];
			System.arraycopy(signature, 0, sig.firstBytes, 0, len);
			int remain = signature.length - len;
			if (remain <= 0)
				return false;
			sig.secondBytes = new byte[remain];
			System.arraycopy(signature, len, sig.secondBytes, 0, remain);
		}
		byte[] curveA = curveParams.order;
		byte[] curveB = curveParams.prime;
		byte[] qx = curveParams.coeffA;
		byte[] qy = curveParams.coeffB;
		byte[] gx = curveParams.baseX;
		byte[] gy = curveParams.baseY;
		byte[] qpx = publicX;
		byte[] qpy = publicY;
		int mup = curveParams.arithmeticMode;
		int mty = curveParams.fieldType;

		if (curveA == null || curveA.length == 0 || curveB == null
				|| curveB.length == 0 || qx == null || qx.length == 0
				|| qy == null || qy.length == 0 || gx == null
				|| gx.length == 0 || gy == null || gy.length == 0
				|| qpx == null || qpx.length == 0 || qpy == null
				|| qpy.length == 0)
			throw new CryptoException("Bad key material.");

		BigNum r = new BigNum();
		BigNum s = new BigNum();
		BigNum x2 = new BigNum();
		BigNum y2 = new BigNum();
		BigNum x3 = new BigNum();
		BigNum y3 = new BigNum();
		BigNum x = new BigNum();
		BigNum y = new BigNum();
		BigNum a = new BigNum();
		BigNum b = new BigNum();
		BigNum t1 = new BigNum();
		BigNum t2 = new BigNum();
		BigNum t3 = new BigNum();
		BigNum k = new BigNum();
		BigNum z = new BigNum();
		BigNum q1 = new BigNum();
		BigNum q2 = new BigNum();
		BigNum q3 = new BigNum();
		BigNum q4 = new BigNum();
		BigNum.fromBytes(curveB, 0, curveB.length, y);
		BigNum.fromBytes(curveA, 0, curveA.length, x);
		CurveParams.toFieldElement(gx, y, x2);
		CurveParams.toFieldElement(gy, y, y2);
		CurveParams.toFieldElement(qx, y, b);
		CurveParams.toFieldElement(qy, y, t1);
		int keyLen = (BigNum.bitLength(y) + 7) >> 3;
		// Public coordinates longer than the field byte length make verification return false
		// rather than throw.
		if (qpx.length > keyLen || qpy.length > keyLen)
			return false;
		CurveParams.toFieldElement(qpx, y, x3);
		CurveParams.toFieldElement(qpy, y, y3);

		BigNum.fromBytes(digest, 0,
				digest.length, z);
		BigNum.fromBytes(sig.firstBytes, 0,
				sig.firstBytes.length, r);
		BigNum.fromBytes(sig.secondBytes, 0,
				sig.secondBytes.length, s);
		if (!ieee && truncateHash) {
			if (BigNum.greaterOrEqual(z, x)) {
				BigNum.mod(z, x, t3);
				BigNum.copy(z, t3);
			}
		} else {
			int shift = (digest.length << 3) - BigNum.bitLength(x);
			if (shift > 0)
				BigNum.shiftRight(z, shift);

		}
		// r and s must both lie in [1, n-1]. Anything else is reported as an invalid signature,
		// not an error.
		if (BigNum.greaterOrEqual(r, x))
			return false;
		if (BigNum.greaterOrEqual(s, x))
			return false;

		if (BigNum.isZero(r))
			return false;
		if (BigNum.isZero(s))
			return false;

		// a = e·s⁻¹ mod n and k = r·s⁻¹ mod n. The point a·G + k·Q is summed below, and its x mod
		// n must equal r.
		BigNum.modInverse(s, x, t3, t2);
		BigNum.multiply(t2, z, t3);
		BigNum.mod(t3, x, a);
		BigNum.multiply(t2, r, t3);
		BigNum.mod(t3, x, k);

		if (mty == 24577) {
			EcMath.multiplyPrime(x2, y2, y, b, a, mup, q1, q2);
			EcMath.multiplyPrime(x3, y3, y, b, k, mup, q3, q4);
			EcMath.addPrime(q1, q2, q3, q4, y, b, mup, x2, y2);
		} else if (mty == 24578) {
			EcMath.multiplyBinary(x2, y2, b, t1, y, a, mup, q1, q2);
			EcMath.multiplyBinary(x3, y3, b, t1, y, k, mup, q3, q4);
			EcMath.addBinary(q1, q2, q3, q4, b, y, mup, x2, y2);
		} else
			throw new CryptoException("Unsupported field");

		// A zero word count means the sum is the point at infinity, which never verifies.
		if (x2.wordCount == 0)
			return false;
		BigNum.mod(x2, x, t3);
		return BigNum.equal(t3, r);
	}

	/**
	 * Performs ECDH followed by a hash, HMAC or TLS PRF derivation based on the
	 * hashAlg selected.
	 * 
	 * @param publicKey
	 *            The public key of the agreement peer
	 * @param hashAlg
	 *            The hash, HMAC or TLS PRF identifier
	 * @param tlsLabel
	 *            Data hashed before the secret, or the TLS label
	 * @param tlsSeed
	 *            Data hashed after the secret, or the TLS seed
	 * @param hmacKey
	 *            The HMAC key
	 * @returns The derived key,
	 * @throws CryptoException
	 *             on invalid parameters.
	 */
	private byte[] deriveDigestKey(EccKeyParams publicKey, int hashAlg,
			byte[] tlsLabel, byte[] tlsSeed, byte[] hmacKey)
			throws CryptoException {
		// The TLS PRF inputs are checked before any key work. The seed must be exactly 64 bytes,
		// and the output is 48 bytes.
		if (hashAlg == 12) {
			if (tlsLabel == null || tlsSeed == null || tlsSeed.length == 0
					|| tlsLabel.length == 0)
				throw new CryptoException("TLSSeed and TLSLabel must be set.");
			if (tlsSeed.length != 64)
				throw new CryptoException("TLSSeed must be 64 bytes long.");
			if (tlsLabel == null || tlsLabel.length <= 0)
				throw new CryptoException("TLSLabel must be specified.");
		}

		ensureCurveParams();
		validateCurveParams();
		checkAgreementKey(publicKey);
		// Peer points off the curve are rejected before the scalar multiplication.
		checkPeerPoint(publicKey.publicX, publicKey.publicY);
		byte[] secret = computeSharedSecret(privateKey, publicKey, false);
		byte[] result;
		if (hashAlg == 12) {
			result = prfWithPrefix(secret, tlsLabel, tlsSeed, 48);
		} else {
			ByteHolder hash = hashFor(hashAlg);
			if (hashAlg >= 7 && hashAlg <= 11)
				((BinaryValue4) hash).setData(hmacKey);
			if (tlsLabel == null)
				tlsLabel = emptyBytes;
			if (tlsSeed == null)
				tlsSeed = emptyBytes;
			// The output is the hash or HMAC of label ‖ secret ‖ seed, with a null label or seed
			// treated as empty. For ids 7–11 the HMAC key must be set first.
			hash.transformBlock(tlsLabel, 0,
					tlsLabel.length, tlsLabel, 0);
			hash.transformBlock(secret, 0,
					secret.length, secret, 0);
			hash.transformFinalBlock(tlsSeed, 0,
					tlsSeed.length);
			result = BinaryCodec.getNonce(hash);
		}
		return result;
	}

	/**
	 * Performs ECDH followed by a SHA256 concatenation KDF
	 * 
	 * @param publicKey
	 *            The public key of the agreement peer
	 * @param algorithmId
	 *            The AlgorithmID to pass to the concat KDF
	 * @param partyUInfo
	 *            The PartyUInfo to pass to the concat KDF
	 * @param partyVInfo
	 *            The PartyVInfo to pass to the concat KDF
	 * @returns The derived symmetric key
	 * @throws CryptoException
	 *             on invalid specified parameters.
	 */
	private byte[] deriveConcatHashKey(EccKeyParams publicKey,
			byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo,
			byte[] extra32, byte[] extra64) throws CryptoException {
		ensureCurveParams();
		validateCurveParams();
		checkAgreementKey(publicKey);
		if (algorithmId == null || algorithmId.length <= 0)
			throw new CryptoException("AlgorithmID must be specified.");
		if (partyUInfo == null || partyUInfo.length <= 0)
			throw new CryptoException("PartyUInfo must be specified.");
		if (partyVInfo == null || partyVInfo.length <= 0)
			throw new CryptoException("PartyVInfo  must be specified.");
		checkPeerPoint(publicKey.publicX, publicKey.publicY);
		byte[] secret = computeSharedSecret(privateKey, publicKey, false);
		// The fixed info is algorithmId ‖ partyUInfo ‖ partyVInfo, followed by extra32 and extra64
		// when present. A 32-byte SHA-256 output then needs a single KDF pass.
		int totalLen = algorithmId.length + partyUInfo.length
				+ partyVInfo.length + (extra32 != null ? extra32.length : 0)
				+ (extra64 != null ? extra64.length : 0);
		byte[] fixedInfo = new byte[totalLen];
		int pos = 0;
		System.arraycopy(algorithmId, 0, fixedInfo, pos, algorithmId.length);
		pos += algorithmId.length;
		System.arraycopy(partyUInfo, 0, fixedInfo, pos, partyUInfo.length);
		pos += partyUInfo.length;
		System.arraycopy(partyVInfo, 0, fixedInfo, pos, partyVInfo.length);
		pos += partyVInfo.length;
		if (extra32 != null) {
			System.arraycopy(extra32, 0, fixedInfo, pos, extra32.length);
			pos += extra32.length;
		}
		if (extra64 != null) {
			System.arraycopy(extra64, 0, fixedInfo, pos, extra64.length);
		}
		ByteHolder kdf = BinaryCodec.getCipher("SHA256");
		return kdfCounter(secret, kdf, 32, fixedInfo);
	}

	/*
	 * Concatenation KDF: hashes a 32-bit counter, the secret and the fixed info
	 * for each output block.
	 */
	private static byte[] kdfCounter(byte[] secret, ByteHolder hash, int outSize,
			byte[] fixedInfo) throws CryptoException {
		int segmentLen = (BinaryCodec.getTagSize(hash) / 8);
		int reps = outSize / segmentLen;
		if (reps < 1)
			reps = 1; // At least one iteration
		byte[] result = new byte[outSize];
		if (fixedInfo == null)
			fixedInfo = emptyBytes;
		// Counter starts at 1 and is hashed first, followed by the secret and the fixed info. With
		// SHA-256 and outSize 32 there is exactly one pass.
		for (int i = 1; i <= reps; i++) {
			byte[] cnt = ByteUtil2.intToBytes(i, 4);
			hash.initialize();
			hash.transformBlock(cnt, 0,
					cnt.length, cnt, 0);
			hash.transformBlock(secret, 0,
					secret.length, secret, 0);
			hash.transformFinalBlock(fixedInfo, 0,
					fixedInfo.length);
			byte[] block = BinaryCodec.getNonce(hash);
			System.arraycopy(block, 0, result, (i - 1) * segmentLen, segmentLen);
		}
		return result;
	}

	static private byte[] prfWithPrefix(byte[] secret, byte[] prefix,
			byte[] seed, int outputLen) throws CryptoException {
		byte[] newSeed = seed;
		// A null or empty prefix leaves the seed unchanged. Otherwise the seed becomes prefix ‖
		// seed.
		if (prefix != null && prefix.length > 0) {
			newSeed = new byte[seed.length + prefix.length];
			System.arraycopy(prefix, 0, newSeed, 0, prefix.length);
			System.arraycopy(seed, 0, newSeed, prefix.length, seed.length);
		}
		return DualHashMgf.generateMask(secret, newSeed, outputLen);
	}

	/**
	 * Computes an ECDH shared secret with the specified peer and private key.
	 * If prefixZero is set and the curve cofactor exceeds 1, the private key is
	 * first multiplied by the cofactor. The result is cut to the field size.
	 * 
	 */
	public static byte[] computeSharedSecret(byte[] privateKey,
			EccKeyParams publicKey, boolean prefixZero) throws CryptoException {
		// A missing curveParams is created on the caller's EccKeyParams object, so this call
		// changes the argument passed in. The gx and gy locals hold the curve coefficients, not
		// the base point; the scalar multiplies the peer point (x1, y1).
		if (publicKey.curveParams == null) {
			publicKey.curveParams = new CurveParams();
			publicKey.curveParams.setCurveId(publicKey.curveId);
		}
		CurveParams curve = publicKey.curveParams;
		byte[] qx = publicKey.publicX;
		byte[] qy = publicKey.publicY;
		byte[] pKey = privateKey;
		byte[] curveA = curve.order;
		byte[] curveB = curve.prime;
		byte[] gx = curve.coeffA;
		byte[] gy = curve.coeffB;
		int mup = curve.arithmeticMode;
		int mty = curve.fieldType;

		BigNum x1 = new BigNum();
		BigNum y1 = new BigNum();
		BigNum x2 = new BigNum();
		BigNum y2 = new BigNum();
		BigNum a = new BigNum();
		BigNum b = new BigNum();
		BigNum z = new BigNum();
		BigNum x = new BigNum();
		BigNum y = new BigNum();

		BigNum.fromBytes(qx, 0, qx.length, x1);
		BigNum.fromBytes(qy, 0, qy.length, y1);
		BigNum.fromBytes(curveA, 0, curveA.length, a);
		BigNum.fromBytes(pKey, 0, pKey.length, z);
		BigNum.fromBytes(curveB, 0, curveB.length, b);
		BigNum.fromBytes(gx, 0, gx.length, x2);
		BigNum.fromBytes(gy, 0, gy.length, y2);
		// Multiplies the scalar by the cofactor through cofactor-1 additions, giving h·d. Callers
		// that pass false skip this, so the deriveKey paths use the plain scalar.
		if (prefixZero && curve.cofactor > 1) {
			// Privkey on Q=h*x.P
			BigNum y3 = new BigNum();
			BigNum.copy(y3, z);
			for (int i = 1; i < curve.cofactor; i++)
				BigNum.add(z, y3, z);

		}
		if (mty == 24577)
			EcMath.multiplyPrime(x1, y1, b, x2, z, mup, x, y);
		else if (mty == 24578)
			EcMath.multiplyBinary(x1, y1, x2, y2, b, z, mup, x, y);
		else
			throw new CryptoException("Unsupported field");
		// The x coordinate is serialized as whole 4-byte words and then cut to the field byte
		// length, keeping the low-order bytes. For P-521, 17 words give 68 bytes, and the 2
		// leading bytes are dropped to leave 66.
		byte[] data = EcMath.toBytes(x, x.wordCount * 4);
		int fieldLen = (curve.getFieldBits() + 7) >>> 3;
		if (data.length > fieldLen) {
			byte[] trimmed = new byte[fieldLen];
			System.arraycopy(data, data.length - fieldLen, trimmed, 0, fieldLen);
			return trimmed;
		}
		return data;
	}

	/**
	 * Unknown ids fall back to SHA1.
	 */
	private static ByteHolder hashFor(int hashAlg) throws CryptoException {
		ByteHolder hash;
		switch (hashAlg) {
		case 0:
			hash = BinaryCodec.getCipher("SHA1");
			break;
		case 1:
			hash = BinaryCodec.getCipher("SHA256");
			break;
		case 2:
			hash = BinaryCodec.getCipher("SHA384");
			break;
		case 3:
			hash = BinaryCodec.getCipher("SHA512");
			break;
		case 4:
			hash = BinaryCodec.getCipher("MD2");
			break;
		case 5:
			hash = BinaryCodec.getCipher("MD4");
			break;
		case 6:
			hash = BinaryCodec.getCipher("MD5");
			break;
		case 7:
			hash = BinaryCodec.getMac("HMACSHA1");
			break;
		case 8:
			hash = BinaryCodec.getMac("HMACSHA256");
			break;
		case 9:
			hash = BinaryCodec.getMac("HMACSHA384");
			break;
		case 10:
			hash = BinaryCodec.getMac("HMACSHA512");
			break;
		case 11:
			hash = BinaryCodec.getMac("HMACMD5");
			break;
		default:
			hash = BinaryCodec.getCipher("SHA1");
		}
		return hash;
	}

	/**
	 * Starts an ECIES encryption: generates an ephemeral key, encodes its
	 * public point and derives the cipher and HMAC keys.
	 * 
	 * @throws CryptoException
	 *             No key is set
	 */
	public void initCipher() throws CryptoException3 {
		// A recipient public key is required. The ephemeral point is kept in pointBuffer until the
		// first updateEncrypt writes it out.
		if (publicX == null || publicY == null)
			throw new CryptoException("ECC key not set.");

		// Generate ephemeral key
		EccKeyParams key = new EccKeyParams();
		key.curveId = curveId;
		computePublicPoint(key);

		// Encode the ephemeral public point
		CurveParams curve = key.curveParams;
		pointBuffer = CurveParams.encodePoint(key.publicX, key.publicY,curve, false,
				false);
		// Initialize cipher
		EccKeyParams param = new EccKeyParams();
		param.publicX = publicX;
		param.publicY = publicY;
		param.curveId = curveId;
		initCipherKeys(key.privateValue, param, pointBuffer, true);
	}

	/**
	 * Encrypts data using the ECIES algorithm. The output of this function
	 * is the ephemeral public point, followed by the encrypted data and the
	 * MAC.
	 * 
	 * @param data
	 *            The data to encrypt
	 * @returns The encrypted data
	 * @throws CryptoException
	 *             Operation failed
	 */
	public byte[] encryptData(byte[] data) throws CryptoException3 {
		// The output is sized as point + tag + data + padding, and padding adds a whole block when
		// the data is already aligned. Example: a 65-byte point, a 20-byte tag, 32 bytes of data
		// and 16-byte blocks give 65 + 20 + 32 + 16 = 133.
		int remain = data.length;
		int pos = 0;
		int dpos = 0;
		// Each call creates a new ephemeral key, so two encryptions of the same data never share
		// cipher or HMAC keys.
		initCipher();

		int hlen = (BinaryCodec.getTagSize(hmac) / 8);
		int blen = BinaryCodec.getHashLength(cipher);
		int dlen = data.length;
		int rlen = pointBuffer.length + hlen + dlen + (blen - (data.length % blen));
		byte[] result = new byte[rlen];
		while (remain > 0) {
			// Input is fed in chunks of at most 64 KiB so the temporary arrays in updateEncrypt
			// stay bounded.
			int chunkSize = Math.min(65536, remain);
			byte[] enc = updateEncrypt(data, pos, chunkSize);
			System.arraycopy(enc, 0, result, dpos, enc.length);
			dpos += enc.length;
			remain -= chunkSize;
			pos += chunkSize;
		}
		byte[] last = finishEncrypt();
		System.arraycopy(last, 0, result, dpos, last.length);
		return result;
	}

	/**
	 * Decrypts data using the ECIES algorithm.
	 * 
	 * @param data
	 *            The encrypted data (see encryptData for details)
	 * @returns The original data
	 * @throws CryptoException
	 *             Operation failed
	 */
	public byte[] decryptData(byte[] data) throws CryptoException3 {
		byte[] result;
		// Plaintext from updateDecrypt is only returned if finishDecrypt accepts the MAC, since
		// finishDecrypt throws otherwise.
		initDecrypt();
		byte[] result1 = updateDecrypt(data, 0, data.length);
		byte[] result2 = finishDecrypt();
		if (result2 == null || result2.length == 0)
			result = result1;
		else {
			result = new byte[result1.length + result2.length];
			System.arraycopy(result1, 0, result, 0, result1.length);
			System.arraycopy(result2, 0, result, result1.length,
					result2.length);
		}
		return result;
	}

	/**
	 * Encrypts bulk data using the ECIES algorithm. The ephemeral public point
	 * is written before the first encrypted block. Only whole blocks are
	 * returned; the rest is kept for the next call. This function can be
	 * called repeatedly after one call to initCipher.
	 * 
	 */
	public byte[] updateEncrypt(byte[] data, int pos, int len)
			throws CryptoException3 {
		if (len == 0)
			return emptyBytes;
		// After finishEncrypt has cleared the state, the next update starts a fresh ECIES message
		// with a new ephemeral point.
		if (cipher == null && hmac == null)
			initCipher();
		boolean hasPrefix = (pointBuffer != null);
		// Output size must be a multiple of the block len
		int blen = BinaryCodec.getHashLength(cipher);
		int remain = (buffer == null ? 0 : buffer.length);
		int resultSize;
		if (hasPrefix)
			resultSize = (len / blen) * blen + pointBuffer.length;
		else
			resultSize = ((len + remain) / blen) * blen;
		byte[] result = new byte[resultSize];

		int dpos = 0;
		if (hasPrefix) {
			System.arraycopy(pointBuffer, 0, result, dpos, pointBuffer.length);
			dpos += pointBuffer.length;
			// Clearing pointBuffer makes the point appear only in the first output of a message.
			pointBuffer = null;
		}

		byte[] curData;
		int curPos;
		if (remain > 0) {
			curData = new byte[remain + len];
			System.arraycopy(buffer, 0, curData, 0, remain);
			System.arraycopy(data, pos, curData, remain, len);
			remain += len;
			curPos = 0;
			buffer = null;
		} else {
			curData = data;
			remain = len;
			curPos = pos;
		}
		int sizeToWrite = 0;
		// Only whole blocks are encrypted, and each is MACed as ciphertext. Example: 100 bytes
		// with 16-byte blocks process 96 and keep 4 in buffer.
		while (remain / blen > 0) {
			sizeToWrite = ((remain / blen) * blen);
			try {
				sizeToWrite = cipher.transformBlock(curData, curPos, sizeToWrite,
						result, dpos);
			} catch (Exception e) {
				throw new CryptoException(e.getMessage());
			}
			hmac.transformBlock(result, dpos, sizeToWrite,
					result, dpos);
			dpos += sizeToWrite;
			curPos += sizeToWrite;
			remain -= sizeToWrite;
		}
		if (remain > 0) {
			buffer = new byte[remain];
			System.arraycopy(curData, curPos, buffer, 0, remain);
		}
		return result;
	}

	/**
	 * Completes an encryption operation with ECIES by encrypting the remaining
	 * data and appending the MAC. The cipher state is cleared afterwards.
	 * 
	 */
	public byte[] finishEncrypt() throws CryptoException {
		int blen = BinaryCodec.getHashLength(cipher);
		int remain = (buffer == null ? 0 : buffer.length);
		int dpos = 0;
		byte[] result = new byte[blen + (BinaryCodec.getTagSize(hmac) / 8)];
		if (buffer == null)
			buffer = emptyBytes;
		byte[] padResult;
		try {
			// The final call applies the cipher padding to the buffered tail. The MAC then covers
			// that last ciphertext before the info and length are added.
			padResult = cipher.processBytes(buffer, 0, remain);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		System.arraycopy(padResult, 0, result, dpos, padResult.length);
		dpos += padResult.length;
		hmac.transformBlock(padResult, 0, padResult.length,
				padResult, 0);
		byte[] macResult = macFinal(hmac, macInfo, prefixedInput);
		System.arraycopy(macResult, 0, result, dpos, macResult.length);
		// The state is cleared so a finished message cannot be extended. A following update begins
		// a new one.
		cipher = null;
		hmac = null;
		buffer = null;
		return result;
	}

	/**
	 * Initializes the ECIES decryption process.
	 * 
	 */
	public void initDecrypt() throws CryptoException {
		if (publicX == null || publicY == null || privateKey == null)
			throw new CryptoException("ECC key not set.");
		pointBuffer = null;
		ensureCurveParams();
		// pointLength is 1 tag byte plus two coordinates of the field byte length. That gives 65
		// for P-256, 97 for P-384 and 133 for P-521.
		if (curveParams.fieldType == 24577)
			pointLength = (((CurveParams.bitLength(curveParams.prime) + 7) >> 3) << 1) + 1;
		else
			pointLength = (((((CurveParams.bitLength(curveParams.prime) + 7) - 1) >> 3) << 1) + 1);
	}

	/**
	 * Decrypt bulk of data after a call to initDecrypt. Returns an empty array
	 * if no data can be returned yet.
	 */
	public byte[] updateDecrypt(byte[] data, int offset, int length)
			throws CryptoException3 {
		if (length == 0)
			return CurveRegistry.emptyBytes;
		byte[] cipherText;
		int dataLen;
		int pos;

		// The ephemeral point can arrive split across calls, so it is collected in pointBuffer
		// until pointLength bytes are present. Only then are the cipher and HMAC keys derived.
		if (pointBuffer == null || pointBuffer.length < pointLength) {
			int previousLen = (pointBuffer == null ? 0 : pointBuffer.length);
			int copyLen = Math.min(length, pointLength - previousLen);

			byte[] dataBuffer = new byte[previousLen + copyLen];
			if (previousLen > 0)
				System.arraycopy(pointBuffer, 0, dataBuffer, 0, previousLen);
			System.arraycopy(data, offset, dataBuffer, previousLen, copyLen);
			offset += copyLen;
			pointBuffer = dataBuffer;
			if (pointLength == pointBuffer.length) {
				// Only the uncompressed encoding (leading byte 4) is accepted. The point is
				// checked against this curve before it is used in the key agreement.
				if (pointBuffer[0] != 4)
					throw new CryptoException("Public key not found");
				int len = (pointLength - 1) >> 1;
				byte[] qx = new byte[len];
				byte[] qy = new byte[len];
				System.arraycopy(pointBuffer, 1, qx, 0, len);
				System.arraycopy(pointBuffer, 1 + len, qy, 0, len);
				checkPeerPoint(qx, qy);
				EccKeyParams param = new EccKeyParams();
				param.publicX = qx;
				param.publicY = qy;
				param.curveId = curveId;
				initCipherKeys(privateKey, param, pointBuffer, false);
			}
			int bufferLen = length - copyLen;
			if (bufferLen <= 0)
				return CurveRegistry.emptyBytes;
			buffer = new byte[bufferLen];
			System.arraycopy(data, offset, buffer, 0, bufferLen);
			cipherText = buffer;
			pos = 0;
			dataLen = bufferLen;
		} else {
			int bufferLen = (buffer == null ? 0 : buffer.length);
			if (bufferLen > 0) {
				int bufferLen1 = bufferLen + length;
				byte[] curData = new byte[bufferLen1];
				System.arraycopy(buffer, 0, curData, 0, bufferLen);
				System.arraycopy(data, offset, curData, bufferLen, length);
				cipherText = curData;
				pos = 0;
				dataLen = bufferLen1;
			} else {
				cipherText = data;
				pos = offset;
				dataLen = length;
			}
		}

		// The payload is decrypted in blocks.
		// Data can be returned as long as it is not the tag.
		int tLen = BinaryCodec.getTagSize(hmac) / 8;
		byte[] result = CurveRegistry.emptyBytes;
		if (dataLen > tLen) {
			// Calculate how much data can be decrypted
			int remain = dataLen - tLen;
			int blen = BinaryCodec.getHashLength(cipher);
			// One block plus the tag is always held back, because the last block carries the
			// padding and has to go through finishDecrypt. Example: 100 bytes after the point, a
			// 20-byte tag and 16-byte blocks give remain 80, count 4, so 64 bytes are decrypted
			// and 36 are buffered.
			int count = remain / blen - 1;
			if (count > 0) {
				int rlen = count * blen;
				result = new byte[rlen];
				int dpos = 0;
				// Encrypt-then-MAC: the HMAC is fed the ciphertext before it is decrypted,
				// matching the order used by updateEncrypt.
				hmac.transformBlock(cipherText, pos, result.length,
						cipherText, pos);
				int resSize = 0;
				while (count > 0) {
					try {
						resSize = cipher.transformBlock(cipherText, pos,
								result.length, result, dpos);
					} catch (Exception e) {
						throw new CryptoException(e.getMessage());
					}
					dpos += resSize;
					pos += resSize;
					dataLen -= resSize;
					remain -= resSize;
					count = remain / blen - 1;
				}
			}
		}
		buffer = new byte[dataLen];
		System.arraycopy(cipherText, pos, buffer, 0, dataLen);
		return result;
	}

	/**
	 * Completes an ECIES decryption process. The MAC is checked to detect
	 * data corruption or tampering.
	 * 
	 */
	public byte[] finishDecrypt() throws CryptoException {
		if (hmac == null)
			throw new CryptoException("Invalid cipher.");
		int tagSize = BinaryCodec.getTagSize(hmac) / 8;
		// The buffer must hold at least the tag. A shorter input means the message was cut.
		if (buffer == null || buffer.length < tagSize)
			throw new CryptoException("Invalid cipher.");
		byte[] result = CurveRegistry.emptyBytes;
		int dataLen = (buffer.length - tagSize);
		if (dataLen > 0) {
			try {
				result = cipher.processBytes(buffer, 0, dataLen);
			} catch (Exception e) {
				throw new CryptoException(e.getMessage());
			}
			hmac.transformBlock(buffer, 0, dataLen, buffer, 0);
		}
		// The expected tag is computed over all ciphertext and compared with the bytes after the
		// data in the buffer. Any difference rejects the message.
		byte[] expected = macFinal(hmac, macInfo, prefixedInput);
		for (int i = 0; i < expected.length; i++) {
			if (expected[i] != buffer[dataLen + i])
				throw new CryptoException("Invalid MAC value");
			
		}
		return result;
	}

	/**
	 * Applies the KDF to the specified parameters and assigns a cipher and an
	 * HMAC.
	 * 
	 * @param secret
	 *            The private key used for the agreement
	 * @param publicKey
	 *            The public key of the peer
	 * @param prefix
	 *            Data to put before pknub when prefixedInput is set
	 * @param encKeys
	 *            True to create an encryptor, false for a decryptor
	 * @throws CryptoException
	 *             Invalid configuration
	 */
	private void initCipherKeys(byte[] secret, EccKeyParams publicKey,
			byte[] prefix, boolean encKeys) throws CryptoException3 {
		// Create the hash
		ByteHolder hash;
		// This maps hashAlg with its own table (1 is SHA224, and 4 and above fall to SHA512). It
		// is separate from hashFor, which deriveKey uses.
		if (hashAlg == 0)
			hash = BinaryCodec.getCipher("SHA1");
		else if (hashAlg == 1)
			hash = BinaryCodec.getCipher("SHA224");
		else if (hashAlg == 2)
			hash = BinaryCodec.getCipher("SHA256");
		else if (hashAlg == 3)
			hash = BinaryCodec.getCipher("SHA384");
		else
			hash = BinaryCodec.getCipher("SHA512");

		// Create the symmetric cipher
		BlockCipher2 sym;
		if (cipherAlg == 0) {
			sym = BinaryCodec.getSymmetricCipher("3DES");
			BinaryCodec.setPaddingMode(sym, 1);
			BinaryCodec.setKeySize(sym, 192);
		} else {
			sym = BinaryCodec.getSymmetricCipher("AES");
			BinaryCodec.setPaddingMode(sym, 1);
			if (cipherAlg == 1)
				BinaryCodec.setKeySize(sym, 128);
			else if (cipherAlg == 1)
				BinaryCodec.setKeySize(sym, 192);
			else
				BinaryCodec.setKeySize(sym, 256);
		}

		if (hmacAlg == 0)
			hmac = (Hmac) BinaryCodec.getMac("HMACSHA1");
		else if (hmacAlg == 1)
			hmac = (Hmac) BinaryCodec.getMac("HMACSHA224");
		else if (hmacAlg == 2)
			hmac = (Hmac) BinaryCodec.getMac("HMACSHA256");
		else if (hmacAlg == 3)
			hmac = (Hmac) BinaryCodec.getMac("HMACSHA384");
		else if (hmacAlg == 4)
			hmac = (Hmac) BinaryCodec.getMac("HMACSHA512");
		else
			hmac = (Hmac) BinaryCodec.getMac("HMACRIPEMD160");
		hmac.initialize();
		int hlen = (BinaryCodec.getTagSize(hmac) / 8);
		// The cipher key length in bytes: 24 for cipherAlg 0 (3DES), 16 for 1 and 32 otherwise.
		// The KDF output is hlen + blen. For example, HMAC-SHA1 (20) plus AES-128 (16) gives 36
		// bytes.
		int blen = ((cipherAlg == 0 ? 192 : cipherAlg == 1 ? 128 : 256) / 8);
		// Compute the secret
		byte[] pknub = computeSharedSecret(secret, publicKey,
				leadingPadding);
		// With prefixedInput the KDF input is the encoded point followed by the shared secret. The
		// encryptor passes its ephemeral point and the decryptor passes the received point, so
		// both sides hash the same bytes.
		if (prefixedInput) {
			byte[] prefix2 = new byte[prefix.length + pknub.length];
			System.arraycopy(prefix, 0, prefix2, 0, prefix.length);
			System.arraycopy(pknub, 0, prefix2, prefix.length, pknub.length);
			pknub = prefix2;
		}

		// Apply the KDF
		byte[] kdfResult = kdfDerive(pknub, salt, hash, hlen + blen,
				counterLocation);
		byte[] encBuf = new byte[blen];
		byte[] hmacBuf = new byte[hlen];
		// With swapHalves 0 the cipher key comes first and the HMAC key follows. Otherwise the
		// HMAC key comes first. The HMAC key is always as long as its tag.
		if (swapHalves == 0) {
			System.arraycopy(kdfResult, 0, encBuf, 0, blen);
			System.arraycopy(kdfResult, blen, hmacBuf, 0, hlen);
		} else {
			System.arraycopy(kdfResult, 0, hmacBuf, 0, hlen);
			System.arraycopy(kdfResult, hlen, encBuf, 0, blen);
		}
		byte[] lastIv;
		if (iv != null && iv.length > 0)
			lastIv = iv;
		else {
			int ivLen = (BinaryCodec.getBlockSize(sym) / 8);
			lastIv = new byte[ivLen];
		}
		BinaryCodec.setCipherMode(sym, cipherMode);

		if (encKeys)
			cipher = sym.createEncryptor(encBuf, lastIv);
		else
			cipher = sym.createDecryptor(encBuf, lastIv);
		hmac.setData(hmacBuf);
	}

	/**
	 * Signs a message with the current loaded Ed25519 or Ed448 key
	 * 
	 * @param message
	 *            The message to sign
	 * @returns the signature
	 * @throws CryptoException
	 */

	public byte[] signEd(byte[] message) throws CryptoException {
		if (legacyMode)
			throw new CryptoException("EdDSA is not available in CNG.");
		if (edPrivate == null || edPublic == null
				|| edPrivate.length != edPublic.length)
			throw new CryptoException("Bad key material.");
		byte[] sig;
		// Private and public keys must have the same length. 32 gives a 64-byte Ed25519 signature
		// and 57 a 114-byte Ed448 signature. Ed25519 picks the context variant only for a
		// non-empty context, while Ed448 always takes the context.
		if (edPrivate.length == 32) {
			sig = new byte[64];
			if (preHashed)
				EdDsa.sign25519Prehash(message, 0,
						message.length, true, context, edPublic, edPrivate,
						sig);
			else if (context == null || context.length == 0)
				EdDsa.sign25519(message, 0, message.length, edPublic,
						edPrivate, sig);
			else
				EdDsa.sign25519WithContext(message, 0, message.length, context,
						edPublic, edPrivate, sig);
		} else if (edPrivate.length == 57) {
			sig = new byte[114];
			if (preHashed)
				EdDsa.sign448Prehash(message, 0, message.length, true, context, edPublic,
						edPrivate, sig);
			else
				EdDsa
						.sign448(message, 0, message.length, context, edPublic,
								edPrivate, sig);
		} else
			throw new CryptoException("Bad key material.");
		return sig;
	}

	/**
	 * Checks the signature for a message with the current loaded key
	 * 
	 * @param message
	 * @param signature
	 * @throws CryptoException
	 * @return True if the signature is valid
	 */
	public boolean verifyEd(byte[] message, byte[] signature)
			throws CryptoException {
		if (legacyMode)
			throw new CryptoException("EdDSA is not available in CNG.");
		// Wrong curve ids, key lengths or signature lengths return false rather than throwing.
		if (curveId == 3) {
			if (this.edPublic == null || this.edPublic.length != 32)
				return false;
		} else if (curveId == 4) {
			if (this.edPublic == null || this.edPublic.length != 57)
				return false;
		} else
			return false;

		if (this.edPublic.length == 32) {
			if (signature.length != 64)
				return false;

			if (preHashed)
				return EdDsa.verify25519Prehash(message, 0, message.length, true,
						context, this.edPublic, signature);
			if (context != null && context.length != 0)
				return EdDsa.verify25519WithContext(message, 0, message.length, context,
						this.edPublic, signature);
			return EdDsa.verify25519(message, 0, message.length, this.edPublic,
					signature);
		}

		if (this.edPublic.length == 57) {
			if (signature.length != 114)
				return false;
			if (preHashed)
				return EdDsa.verify448Prehash(message, 0, message.length, true,
						context, this.edPublic, signature);
			return EdDsa.verify448(message, 0, message.length, context,
					this.edPublic, signature);
		}
		return false;

	}

	private boolean isEdwards() {
		return (curveId == 4 || curveId == 3);
	}

	/*
	 * Checks that a peer public point lies on the curve of this object.
	 */
	private void checkPeerPoint(byte[] qx, byte[] qy) throws CryptoException {
		ensureCurveParams();
		if (!isOnCurve(curveParams, null, qx, qy))
			throw new CryptoException("The public key is not on the curve.");
	}

	/**
	 * Finishes the MAC: adds the MAC info and, if padding is set, its length
	 * in bits as 8 bytes.
	 * 
	 */
	private static byte[] macFinal(Hmac hmac, byte[] macData, boolean padding)
			throws CryptoException {
		// The MAC info is added after the ciphertext. With padding, its length in bits follows as
		// 8 bytes (16 bytes of info encode 128), and 8 zero bytes are used when there is no info.
		if (macData != null)
			hmac.transformBlock(macData, 0, macData.length, macData, 0);
		if (padding) {
			byte[] pad;
			if (macData != null)
				pad = ByteUtil2.longToBytes(macData.length * 8L, 8);
			else
				pad = new byte[8];
			hmac.transformBlock(pad, 0, pad.length, pad, 0);
		}
		hmac.transformFinalBlock(emptyBytes, 0, 0);
		return BinaryCodec.getNonce(hmac);
	}

	/*
	 * ECIES KDF: hashes pknub, a 32-bit counter and the shared info for each
	 * block. pknub is the shared secret, info the shared info, hash the hash
	 * algorithm, hlen the number of bytes to derive and counterLocation
	 * selects whether the counter starts at 0 or 1.
	 */
	private static byte[] kdfDerive(byte[] pknub, byte[] info, ByteHolder hash,
			int hlen, int counterLocation) throws CryptoException {
		int size = BinaryCodec.getTagSize(hash) / 8;
		// Number of hash outputs needed, rounded up. 36 bytes with SHA-1 (20) needs 2 passes.
		// Counter values are 0..1 when counterLocation is 0, and 1..2 otherwise.
		int nDerivedReps = ((hlen - 1) / size) + 1;
		// nReps-1 full elements, one partial
		int startIndex;
		int endIndex;

		if (counterLocation == 0) {
			startIndex = 0;
			endIndex = nDerivedReps - 1;
		} else {
			startIndex = 1;
			endIndex = nDerivedReps;
		}

		if (info == null)
			info = emptyBytes;
		byte[] result = new byte[hlen];
		int pos = 0;
		for (int i = startIndex; i <= endIndex; i++) {
			byte[] cntr = ByteUtil2.intToBytes(i, 4);
			hash.initialize();
			// Input order is secret, then the 4-byte counter, then the shared info. kdfCounter
			// uses a different order, putting the counter first.
			hash.transformBlock(pknub, 0,
					pknub.length, pknub, 0);
			hash.transformBlock(cntr, 0, cntr.length, cntr, 0);
			hash.transformFinalBlock(info, 0,
					info.length);
			byte[] kdfTmp = BinaryCodec.getNonce(hash);
			// The last pass copies only the remaining bytes. In the 36-byte example it contributes
			// 16 of its 20.
			if (i == endIndex) // Partial
				System.arraycopy(kdfTmp, 0, result, pos, (hlen - pos));
			else
				System.arraycopy(kdfTmp, 0, result, pos, size);
			pos += size;
		}
		return result;
	}

	/*
	 * Formats the signature for CNG.
	 */
	protected static byte[] formatSignature(byte[] signature, int curveId) {
		// Format the result
		ByteArrayPair sig = new ByteArrayPair();
		// Inputs that parseSignatureParts does not report as split are returned unchanged.
		// Otherwise both halves are forced to the coordinate length, giving 64 bytes on P-256.
		boolean ieeeFormat = CryptoUtils3.parseSignatureParts(signature,
				sig);
		if (!ieeeFormat)
			return signature;
		int size = coordinateLength(curveId);
		sig.firstBytes = fixLength(sig.firstBytes, size);
		sig.secondBytes = fixLength(sig.secondBytes, size);
		byte[] result = new byte[(sig.firstBytes.length + sig.secondBytes.length)];
		System.arraycopy(sig.firstBytes, 0, result, 0, sig.firstBytes.length);
		System.arraycopy(sig.secondBytes, 0, result, sig.firstBytes.length, sig.secondBytes.length);
		return result;
	}

	/**
	 * Validate curve parameter or key
	 * 
	 */
	public static boolean isOnCurve(CurveParams params, byte[] pKey,
			byte[] qx, byte[] qy) throws CryptoException {
		// At least a private key or both coordinates are required. With only a private key, the
		// result is just the comparison against the order.
		int u8qx = (qx == null ? 0 : qx.length);
		int u8qy = (qy == null ? 0 : qy.length);
		int u8d = (pKey == null ? 0 : pKey.length);
		if (u8d == 0 && (u8qx == 0 || u8qy == 0))
			return false;
		BigNum x2 = new BigNum();
		BigNum y2 = new BigNum();
		BigNum x = new BigNum();
		BigNum y = new BigNum();
		BigNum field = new BigNum();
		BigNum order = new BigNum();
		// qx1 and qy1 receive the curve coefficients, and ecA and ecB receive the base point.
		BigNum qx1 = new BigNum();
		BigNum qy1 = new BigNum();
		BigNum ecA = new BigNum();
		BigNum ecB = new BigNum();
		BigNum d = new BigNum();

		BigNum.fromBytes(params.prime, 0, params.prime.length, field);
		BigNum.fromBytes(params.order, 0, params.order.length, order);
		CurveParams.toFieldElement(params.coeffA, field,
				qx1);
		CurveParams.toFieldElement(params.coeffB, field,
				qy1);
		CurveParams.toFieldElement(params.baseX, field, ecA);
		CurveParams.toFieldElement(params.baseY, field, ecB);
		if (u8qx > 0)
			CurveParams.toFieldElement(qx, field, x2);
		if (u8qy > 0)
			CurveParams.toFieldElement(qy, field, y2);
		if (u8d > 0)
			BigNum.fromBytes(pKey, 0, pKey.length, d);

		boolean result = false;
		// Coordinates must be below the field value before the curve equation is checked, so an
		// unreduced copy of a valid point is rejected.
		if (u8qx > 0 && u8qy > 0) {
			boolean inRange;
			if (params.fieldType == 24577) {
				inRange = (EcMath.comparePrime(x2, field, field) == -1 && EcMath.comparePrime(y2, field, field) == -1);
			} else {
				inRange = (EcMath.compareBinary(x2, field, field) == -1 && EcMath.compareBinary(y2, field, field) == -1);
			}
			if (!inRange)
				return false;
			if (params.fieldType == 24577) {
				result = EcMath.isOnCurvePrime(x2, y2, qx1, qy1, field, params.arithmeticMode);
			} else {
				result = EcMath.isOnCurveBinary(x2, y2, qx1, qy1, field, params.arithmeticMode);
			}
			if (!result)
				return false;
		}
		if (u8d > 0) {
			// The private key must not exceed the order
			result = BigNum.greaterOrEqual(order, d);
			if (!result)
				return false;
			// The public point must be the private key times the base point
			if (u8qx > 0 && u8qy > 0) {
				if (params.fieldType == 24577) {
					EcMath.multiplyPrime(ecA, ecB, field, qx1, d, params.arithmeticMode, x,
							y);
					result = (EcMath.comparePrime(x2, x, field) == 0 && EcMath.comparePrime(y2, y,
							field) == 0);
				} else {
					EcMath.multiplyBinary(ecA, ecB, qx1, qy1, field, d, params.arithmeticMode, ecA, y);
					result = (EcMath.compareBinary(x2, x, field) == 0 && EcMath.compareBinary(y2, y,
							field) == 0);
				}
			}
		}
		return result;
	}

	/**
	 * Ids 3 and 4 are the Edwards curves, as in isEdwards.
	 */
	public static boolean isEdwardsParams(EccKeyParams params) {
		return (params.curveId == 4 || params.curveId == 3);
	}
}
