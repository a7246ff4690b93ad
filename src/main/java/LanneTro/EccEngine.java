/*
 * Implements elliptic-curve key handling, ECDSA signing and verification, ECDH key agreement with
 * several key derivations, and streaming hybrid encryption over the P-256, P-384 and P-521
 * domains. The key lives in PUBLIC_X, PUBLIC_Y and PRIVATE_KEY, with the curve held in CURVE_ID
 * and DOMAIN. getParameters generates a pair lazily, while setParameters or importCngBlob load
 * one. When USE_CNG is set, signing, verification and derivation route to the Cng, Tls and Concat
 * routines; otherwise the LargeInt and EcPointMath code in this class runs. Encryption keeps state
 * across calls: prepareMac or setupCipher create CIPHER_ENGINE and MAC_ENGINE, encryptFinal and
 * updateDecrypt stream through PENDING_HEADER and PENDING_BLOCK, and doFinalEncrypt or
 * finalDecrypt end with the MAC.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Subclass of EccProvider. All key and stream state is held per instance, so one engine carries
 * one key pair and at most one encryption or decryption in progress.
 */
public class EccEngine extends EccProvider
{
	/**
	 * Returned by namedCurveIndex and indexOfDomain when nothing matches. coordinateSize maps it
	 * to -1, and namedCurveOid maps it to an empty string.
	 */
	public final static int CURVE_NONE = -1;

	/**
	 * Curve indexes 0 to 2 are the values stored in CURVE_ID and in CipherParams4.length. Their
	 * ascending order lets importCngBlob loop from P256 to P521.
	 */
	public final static int CURVE_P256 = 0;
	public final static int CURVE_P384 = 1;
	public final static int CURVE_P521 = 2;

	/**
	 * Dotted object identifiers: the generic EC public key algorithm, then the three named curves.
	 * namedCurveIndex and namedCurveOid translate between the curve OIDs and the indexes above.
	 */
	public static final String OID_EC_PUBLIC_KEY = "1.2.840.10045.2.1";
	public static final String OID_SECP256R1 = "1.2.840.10045.3.1.7";
	public static final String OID_SECP384R1 = "1.3.132.0.34";
	public static final String OID_SECP521R1 = "1.3.132.0.35";
	
	/**
	 * True only for the three curve OIDs, so the generic EC public key OID does not count as a
	 * named curve. Text comparison goes through StringUtil4.equalText.
	 */
	public static boolean isNamedCurve(String curveId)
	{
		return StringUtil4.equalText(curveId, OID_SECP256R1) || StringUtil4.equalText(curveId, OID_SECP384R1) ||
				StringUtil4.equalText(curveId, OID_SECP521R1);
	}

	/**
	 * Inverse of namedCurveOid: OID_SECP384R1 gives CURVE_P384 (1), and any other text gives
	 * CURVE_NONE.
	 */
	public static int namedCurveIndex(String curveId)
	{
		if (StringUtil4.equalText(curveId, OID_SECP256R1))
			return CURVE_P256;
		else if (StringUtil4.equalText(curveId, OID_SECP384R1))
			return CURVE_P384;
		else if (StringUtil4.equalText(curveId, OID_SECP521R1))
			return CURVE_P521;
		else
			return CURVE_NONE;
	}

	public static String namedCurveOid(int curveId)
	{
		if (curveId == CURVE_P256)
			return OID_SECP256R1;
		else if (curveId == CURVE_P384)
			return OID_SECP384R1;
		else if (curveId == CURVE_P521)
			return OID_SECP521R1;
		else
			return "";
	}

	/**
	 * Bytes per coordinate. The P-521 value is 521 bits rounded up to whole bytes: (521 + 7) / 8 =
	 * 66. An unknown index gives -1.
	 */
	public static int coordinateSize(int curveId)
	{
		if (curveId == CURVE_P256)
			return 32;
		else if (curveId == CURVE_P384)
			return 48;
		else if (curveId == CURVE_P521)
			return 66;
		else
			return -1;
	}
	
	/**
	 * Builds an uncompressed point as 0x04, then x, then y, with no padding, so x and y must
	 * already be equal-width coordinates. For 32-byte coordinates the result is 65 bytes. Asking
	 * for compression throws ServiceException.
	 */
	public static byte[] encodePoint(boolean compress, byte[] x, byte[] y)
	{
		byte[] p = new byte[x.length + y.length + 1];
		if (compress)
			throw new ServiceException("Unsupported compressed point.");
		else
		{
			p[0] = 0x04;
			System.arraycopy(x, 0, p, 1, x.length);
			System.arraycopy(y, 0, p, 1 + x.length, y.length);
		}
		return p;
	}
	
	/**
	 * Splits an uncompressed point into caller-allocated x and y arrays. Each half is (p.length -
	 * 1) / 2 bytes, which gives 32 for a 65-byte P-256 point. A single leading 0x00 is skipped.
	 * Any prefix other than 0x04 throws.
	 */
	public static void decodePoint(byte[] p, byte[] x, byte[] y)
	{
		int off = 0;
		if (p[off] == 0x00)
			off++;
		if (p[off] == 0x04)
		{
			int len = (p.length - 1) / 2;
			System.arraycopy(p, off + 1, x, 0, len);
			System.arraycopy(p, off + 1 + len, y, 0, len);
		}
		else
			throw new ServiceException("Unsupported compressed point.");
	}

	/**
	 * Starts on P-256 using the in-class arithmetic. No key exists until getParameters generates
	 * one or a key is loaded.
	 */
	public EccEngine()
	{
		CURVE_ID = CURVE_P256;
		USE_CNG = false;
	}

	/**
	 * Routes signing, verification, derivation and lazy key loading to signDigestCng,
	 * verifyDigestCng, deriveTlsKey, deriveConcatKey and loadCngKey instead of the LargeInt code.
	 */
	public void setCng(boolean useCng)
	{
		USE_CNG = useCng;
	}

	/**
	 * When true, signInternal emits r||s padded to the order length and truncates the hash by bit
	 * shifting. When false, it emits DER and applies the order-based LargeInt.divide step to the
	 * hash. Defaults to true.
	 */
	public void setRawSignature(boolean rawSignature)
	{
		P1363_FORMAT = rawSignature;
	}

	/**
	 * Turns on the extra check in validateDomain. Before each internal sign, verify and digest
	 * derivation, the stored point must then lie on the curve and match the private scalar.
	 */
	public void setValidateKeys(boolean validateKeys)
	{
		VALIDATE_KEYS = validateKeys;
	}

	/**
	 * Chooses where kdfCounter starts counting. Mode 0 counts from 0 and stops one earlier; any
	 * other value counts from 1.
	 */
	public void setKdfMode(int kdfMode)
	{
		KDF_MODE = kdfMode;
	}

	/**
	 * Passed as the useCofactor flag of computeSharedSecret in setupCipher. When set, the private
	 * scalar is multiplied by the domain cofactor before the point multiplication.
	 */
	public void setSharedInfoEnabled(boolean enabled)
	{
		INCLUDE_SHARED_INFO = enabled;
	}

	/**
	 * Sets the same flag as setIncludeMacLabel. The flag makes setupCipher prefix the ephemeral
	 * point to the shared secret, and makes computeMac append the label's bit length.
	 */
	public void setMacLabelPrefix(boolean enabled)
	{
		INCLUDE_MAC_LABEL = enabled;
	}

	/**
	 * Accepts codes 0 to 4, the five KDF hashes setupCipher knows: SHA1, SHA224, SHA256, SHA384
	 * and SHA512. Out-of-range codes throw before HASH_ALG changes.
	 */
	public void setHashAlgorithm(int algorithm) throws QueryException
	{
		if (algorithm < ALG_ID_0 || algorithm > ALG_ID_4)
			throw new QueryException("Invalid hash algorithm");
		HASH_ALG = algorithm;
	}

	/**
	 * Codes 0 to 5 select, in setupCipher, HMAC with SHA1, SHA224, SHA256, SHA384, SHA512 and
	 * finally RIPEMD160.
	 */
	public void setHmacAlgorithm(int algorithm) throws QueryException
	{
		if (algorithm < ALG_ID_0 || algorithm > ALG_ID_5)
			throw new QueryException("Invalid HMAC algorithm");
		HMAC_ALG = algorithm;
	}

	/**
	 * Only codes 0 and 1 are accepted: 0 makes setupCipher use 3DES, and 1 makes it use AES.
	 */
	public void setCipherAlgorithm(int algorithm) throws QueryException
	{
		if (algorithm < ALG_ID_0 || algorithm > ALG_ID_1)
			throw new QueryException("Invalid encryption algorithm");
		CIPHER_ALG = algorithm;
	}

	/**
	 * Kept by reference. setupCipher uses it for both directions when it is non-empty, so sender
	 * and receiver must set the same value.
	 */
	public void setIv(byte[] iv)
	{
		IV = iv;
	}

	/**
	 * Shared info appended to every kdfCounter block after the secret and counter. Null is treated
	 * as empty.
	 */
	public void setKdfInfo(byte[] kdfInfo)
	{
		KDF_INFO = kdfInfo;
	}

	/**
	 * Label that computeMac feeds into the MAC after the ciphertext. Null skips it.
	 */
	public void setMacLabel(byte[] macLabel)
	{
		MAC_LABEL = macLabel;
	}

	public void setIncludeMacLabel(boolean enabled)
	{
		INCLUDE_MAC_LABEL = enabled;
	}

	/**
	 * Out-of-range ids are ignored silently and the previous curve stays. An existing key is not
	 * discarded, and getParameters generates only while PUBLIC_X is null, so call clearKeys to get
	 * a key on the new curve.
	 */
	public void setCurve(int curveId)
	{
		if (curveId < ALG_ID_0 || curveId > ALG_ID_2)
			return;
		CURVE_ID = curveId;
	}

	public int getCurve()
	{
		return CURVE_ID;
	}
	
	/**
	 * Returns the public point, plus the private scalar only when includePrivate is set, in a
	 * fresh CipherParams4 whose length holds the curve index. The arrays are the engine's own
	 * fields, so callers should not modify them.
	 */
	@Override
	public CipherParams4 getParameters(boolean includePrivate)
	throws QueryException
	{
		// Lazy key creation. Without a loaded key, the first call either loads one through
		// loadCngKey or generates a pair on CURVE_ID. fillPublicParams reports X in iv, Y in tag,
		// the scalar in key and the domain in cipher.
		if (PUBLIC_X == null)
		{
			if (USE_CNG)
			{
				loadCngKey();
			}
			else 
			{
				CipherParams4 generated = new CipherParams4();
				generated.length = CURVE_ID;
				fillPublicParams(generated);
				PUBLIC_X = generated.iv;
				PUBLIC_Y = generated.tag;
				PRIVATE_KEY = generated.key;
				DOMAIN = generated.cipher;
			}
		}	
		
		// DOMAIN is not returned. computeSharedSecret rebuilds a domain from length when cipher is
		// null.
		CipherParams4 result = new CipherParams4();
		result.length = CURVE_ID;
		result.iv = PUBLIC_X;
		result.tag = PUBLIC_Y;
		if (includePrivate)
			result.key = PRIVATE_KEY;
		return result;
	}
	
	/**
	 * Loads a key from a CipherParams4 in which iv and tag carry X and Y, key holds the optional
	 * private scalar, length the curve index and cipher the domain. Coordinates and scalar are
	 * copied in, so later changes to the caller's arrays do not reach the engine.
	 */
	@Override
	public void setParameters(CipherParams4 params)
	throws QueryException
	{
		// Rejects null coordinates, and coordinates whose BigInteger.intValue is zero. intValue
		// keeps only the low-order 32 bits of the unsigned value.
		if (params.iv == null || new BigInteger(1, params.iv).intValue() == 0 ||
			params.tag == null || new BigInteger(1, params.tag).intValue() == 0)
			throw new QueryException("Specified ECC parameters are invalid.");
		PUBLIC_X = new byte[params.iv.length];
		System.arraycopy(params.iv, 0, PUBLIC_X, 0, PUBLIC_X.length);
		PUBLIC_Y = new byte[params.tag.length];
		System.arraycopy(params.tag, 0, PUBLIC_Y, 0, PUBLIC_Y.length);
		// A null key clears any earlier private scalar, leaving a verify-only key.
		if (params.key != null)
		{
			PRIVATE_KEY = new byte[params.key.length];
			System.arraycopy(params.key, 0, PRIVATE_KEY, 0, PRIVATE_KEY.length);
		}
		else
			PRIVATE_KEY = null;
		// The curve index is taken without a range check. The domain may be null, in which case
		// ensureDomain creates it on the next internal operation.
		CURVE_ID = params.length;
		DOMAIN = params.cipher;
	}

	/**
	 * Hashes through toDigest, which accepts a name or a Digest3, and then signs. The output
	 * format follows setRawSignature.
	 */
	public byte[] signData(byte[] data, Object hashAlgorithm) throws QueryException
	{
		return signHash(toDigest(hashAlgorithm).computeHash(data));
	}

	/**
	 * Always SHA-1, matching verifyMessage, so the two methods pair up.
	 */
	public byte[] signMessage(byte[] data) throws QueryException
	{
		return signHash(new Sha1Digest().computeHash(data));
	}

	public boolean verifyMessage(byte[] data, byte[] signature)
	throws QueryException
	{
		return verifyHash(new Sha1Digest().computeHash(data), signature);
	}

	/**
	 * Checks run in order: null hash, missing public point, then missing private key. Each throws
	 * before any curve arithmetic.
	 */
	public byte[] signHash(byte[] hash) throws QueryException
	{
		if (hash == null)
			throw new NullParameterException2("rgbHash");
		else if (PUBLIC_X == null || PUBLIC_Y == null)
			throw new QueryException("ECC parameters not set.");
		else if (PRIVATE_KEY == null)
			throw new QueryException("Cannot sign without a private key.");
		
		if (USE_CNG)
			return signDigestCng(hash);
		else
			return signInternal(hash);
	}

	/**
	 * Needs only the public point. A null signature throws instead of returning false.
	 */
	public boolean verifyHash(byte[] hash, byte[] signature)
	throws QueryException
	{
		if (hash == null)
			throw new NullParameterException2("rgbHash");
		else if (signature == null)
			throw new NullParameterException2("rgbSignature");
		else if (PUBLIC_X == null || PUBLIC_Y == null)
			throw new QueryException("ECC parameters not set.");
		
		if (USE_CNG)
			return verifyDigestCng(hash, signature);
		else
			return verifyInternal(hash, signature);
	}

	/**
	 * kdf codes 0 to 6 are plain hashes, 7 to 11 are HMACs keyed with hmacKey, and 12 is the TLS
	 * PRF. The USE_CNG branch turns that range into a KDF name; otherwise deriveDigestKey receives
	 * everything.
	 */
	public byte[] deriveKey(CipherParams4 publicKey, int kdf, byte[] label, byte[] seed,
			byte[] hmacKey) throws QueryException
	{
		if (USE_CNG)
		{
			String kdfName = KDF_HASH;
			if (kdf >= ALG_ID_7 && kdf <= ALG_ID_11)
				kdfName = KDF_HMAC;
			else if (kdf == ALG_ID_12)
				kdfName = KDF_TLS_PRF;
			
			return deriveTlsKey(publicKey, kdfName, kdf, label, seed, hmacKey);
		}
		else
			return deriveDigestKey(publicKey, kdf, label, seed, hmacKey);
	}

	/**
	 * Concatenation KDF over the ECDH secret. Without USE_CNG it always uses SHA-256 and yields 32
	 * bytes.
	 */
	public byte[] deriveKeyConcat(CipherParams4 publicKey, byte[] algorithmId, byte[] partyUInfo,
			byte[] partyVInfo, byte[] suppPubInfo, byte[] suppPrivInfo) throws QueryException
	{
		if (USE_CNG)
			return deriveConcatKey(publicKey, algorithmId, partyUInfo, partyVInfo, suppPubInfo, suppPrivInfo);
		else
			return deriveSha256Key(publicKey, algorithmId, partyUInfo, partyVInfo, suppPubInfo, suppPrivInfo);
	}

	/**
	 * Maps kdf codes to hash names, pairing each plain code with its HMAC code: 0 and 7 both give
	 * SHA1, and 1 and 8 give SHA256. Code 12 and unknown codes give an empty string.
	 */
	private static String digestNameFor(int kdf)
	{
		if (kdf == ALG_ID_0 || kdf == ALG_ID_7)
			return "SHA1";
		else if (kdf == ALG_ID_1 || kdf == ALG_ID_8)
			return "SHA256";
		else if (kdf == ALG_ID_2 || kdf == ALG_ID_9)
			return "SHA384";
		else if (kdf == ALG_ID_3 || kdf == ALG_ID_10)
			return "SHA512";
		else if (kdf == ALG_ID_4)
			return "MD2";
		else if (kdf == ALG_ID_5)
			return "MD4";
		else if (kdf == ALG_ID_6 || kdf == ALG_ID_11)
			return "MD5";
		else if (kdf == ALG_ID_12)
			return "";
		else
			return "";
	}

	/**
	 * Preconditions for ECDH: own point and private scalar, a peer point, the same curve index,
	 * and a matching domain when the peer carries one. Last, the peer point must be on the curve
	 * according to verifyPublicKey, so agreement does not proceed with an unchecked point.
	 */
	private void checkAgreementKey(CipherParams4 publicKey)
			throws QueryException
	{
		if (PUBLIC_X == null || PUBLIC_Y == null)
			throw new QueryException("ECC parameters not set.");
		else if (PRIVATE_KEY == null)
			throw new QueryException("Cannot compute agreement without a private key.");
		else if (publicKey == null || publicKey.iv == null || publicKey.tag == null)
			throw new QueryException("ECDH public key not set.");
		else if (CURVE_ID != publicKey.length)
			throw new QueryException("This operation must be performed with the same curve.");
		else if (publicKey.cipher != null && indexOfDomain(publicKey.cipher) != CURVE_ID)
			throw new QueryException("This operation must be performed with the same curve.");
		else if (!verifyPublicKey(domainFromIndex(CURVE_ID), null, publicKey.iv, publicKey.tag))
			throw new QueryException("ECDH public key is invalid.");
	}

	/**
	 * Runs the agreement checks. For the TLS PRF name it also requires a non-empty label and a
	 * seed of exactly 64 bytes; the hash and HMAC names skip those checks.
	 */
	private byte[] deriveTlsKey(CipherParams4 publicKey, String kdfName,
			int kdf, byte[] label, byte[] seed, byte[] hmacKey)
			throws QueryException
	{
		checkAgreementKey(publicKey);
		if (kdfName == KDF_TLS_PRF && (label == null
				|| seed == null || seed.length == 0
				|| label.length == 0))
		{
			throw new QueryException("TLSSeed and TLSLabel must be set.");
		}
		else if (kdfName == KDF_TLS_PRF && seed.length != 64)
		{
			throw new QueryException("TLSSeed must be 64 bytes long.");
		}
		else if (kdfName == KDF_TLS_PRF && (label == null || label.length <= 0))
			throw new QueryException("TLSLabel must be specified.");

		throw new ServiceException(702, "Not implemented.");
	}

	/**
	 * After the agreement checks, requires a non-empty algorithm id and both party infos. The
	 * supplementary infos are not checked.
	 */
	private byte[] deriveConcatKey(CipherParams4 publicKey,
			byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo,
			byte[] suppPrivInfo) throws QueryException
	{
		checkAgreementKey(publicKey);
		if (algorithmId == null || algorithmId.length <= 0)
			throw new QueryException("AlgorithmID must be specified.");
		else if (partyUInfo == null || partyUInfo.length <= 0)
			throw new QueryException("PartyUInfo must be specified.");
		else if (partyVInfo == null || partyVInfo.length <= 0)
			throw new QueryException("PartyVInfo  must be specified.");

		throw new ServiceException(702, "Not implemented.");
	}

	public void importCngBlob(byte[] blob)
	{
		// an even fourth byte marks a blob that also carries the private key
		boolean hasPrivateKey = blob[3] % 2 == 0;
		// Counts the equal-sized parts: X, Y and, for private blobs, the scalar.
		int parts = hasPrivateKey ? 3 : 2;
		// Divides the bytes after the header equally. A 104-byte private P-256 blob gives (104 -
		// 8) / 3 = 32, and a 72-byte public one gives (72 - 8) / 2 = 32. Sizes under 32 throw.
		int size = (blob.length - 8) / parts;
		if (size < 32)
			throw new ServiceException("Invalid CNGKey");
		PUBLIC_X = new byte[size];
		PUBLIC_Y = new byte[size];
		// 8-byte header, then X, Y and optionally the private key
		int offset = 8;
		System.arraycopy(blob, offset, PUBLIC_X, 0, PUBLIC_X.length);
		offset += size;
		System.arraycopy(blob, offset, PUBLIC_Y, 0, PUBLIC_Y.length);
		if (hasPrivateKey)
		{
			PRIVATE_KEY = new byte[size];
			System.arraycopy(blob, offset + size, PRIVATE_KEY, 0, PRIVATE_KEY.length);
		}
		// The curve is inferred from the coordinate size alone; a size other than 32, 48 or 66
		// leaves CURVE_ID as it was. DOMAIN is not touched here, and ensureDomain realigns it on
		// the next internal operation.
		for (int id = CURVE_P256; id <= CURVE_P521; id++)
			if (coordinateSize(id) == size)
				CURVE_ID = id;
	}

	/**
	 * An empty array means no key is loaded. Otherwise the stored coordinates and scalar go to
	 * exportPrivateBlob.
	 */
	public byte[] exportCngBlob(boolean includePrivateKey, boolean legacyFormat)
	{
		if (PUBLIC_X == null || PUBLIC_X.length <= 0)
			return EMPTY_BYTES;
		return exportPrivateBlob(PUBLIC_X, PUBLIC_Y, PRIVATE_KEY, includePrivateKey, legacyFormat);
	}

	/**
	 * Drops the key pair so the next getParameters creates or loads a new one. The curve, DOMAIN
	 * and any stream state stay.
	 */
	public void clearKeys()
	{
		PUBLIC_X = null;
		PUBLIC_Y = null;
		PRIVATE_KEY = null;
	}

	/**
	 * Left-pads with zero bytes up to length, or strips leading zero bytes while the value is too
	 * long. A value that is still too long but has a non-zero first byte comes back unchanged.
	 * Example: [0x7f] padded to 3 becomes [0, 0, 0x7f]. Null is returned as is.
	 */
	public static byte[] fitToLength(byte[] value, int length)
	{
		if (value == null || value.length == length)
			return value;
		// Padding to length + 1 prepends exactly one zero byte, which is how signInternal makes
		// DER integers positive.
		if (value.length < length)
		{
			ByteBuffer3 buffer = new ByteBuffer3();
			while (buffer.size() + value.length < length)
				buffer.appendByte((byte) 0);
			buffer.appendBytes(value);
			return buffer.toArray();
		}
		while (value.length > 0 && value[0] == 0 && value.length > length)
			value = CryptoUtils2.stripLeadingZero(value);
		return value;
	}

	private void storeCngKey(byte[] x, byte[] y, byte[] privateKey, boolean includePrivateKey, boolean legacyFormat)
	{
	}

	private void resetState()
	{
	}

	private void prepareCurve(int curveId)
	{
	}

	private byte[] signDigestCng(byte[] hash)
	{
		throw new ServiceException(702, "Not implemented.");
	}

	private boolean verifyDigestCng(byte[] hash, byte[] signature)
	{
		throw new ServiceException(702, "Not implemented.");
	}

	private void loadCngKey() throws QueryException
	{
		throw new ServiceException(702, "Not implemented.");
	}

	@Override
	public String getKeyExchangeAlgorithm()
	{
		return "";
	}

	@Override
	public String getSignatureAlgorithm()
	{
		return "";
	}

	/**
	 * Returns the shared EcCurveParams constant for each curve index, or null for any other index.
	 */
	public static EcCurveParams domainFromIndex(int curveId)
	{
		if (curveId == CURVE_P256)
			return EcCurveParams.P256;
		else if (curveId == CURVE_P384)
			return EcCurveParams.P384;
		else if (curveId == CURVE_P521)
			return EcCurveParams.P521;
		else
			return null;
	}

	/**
	 * Identifies a domain by comparing all six parameters against each named curve through
	 * bytesEqual, which ignores leading zero bytes. A prime carrying an extra 0x00 still matches,
	 * but any differing field, including the generator, gives CURVE_NONE. The cofactor is not
	 * compared.
	 */
	public static int indexOfDomain(EcCurveParams domain)
	{
		if (bytesEqual(domain.prime, EcCurveParams.P256.prime) &&
			bytesEqual(domain.coefA, EcCurveParams.P256.coefA) &&
			bytesEqual(domain.coefB, EcCurveParams.P256.coefB) &&
			bytesEqual(domain.baseX, EcCurveParams.P256.baseX) &&
			bytesEqual(domain.baseY, EcCurveParams.P256.baseY) &&
			bytesEqual(domain.order, EcCurveParams.P256.order))
			return CURVE_P256;
		else if (bytesEqual(domain.prime, EcCurveParams.P384.prime) &&
				bytesEqual(domain.coefA, EcCurveParams.P384.coefA) &&
				bytesEqual(domain.coefB, EcCurveParams.P384.coefB) &&
				bytesEqual(domain.baseX, EcCurveParams.P384.baseX) &&
				bytesEqual(domain.baseY, EcCurveParams.P384.baseY) &&
				bytesEqual(domain.order, EcCurveParams.P384.order))
			return CURVE_P384;
		else if (bytesEqual(domain.prime, EcCurveParams.P521.prime) &&
				bytesEqual(domain.coefA, EcCurveParams.P521.coefA) &&
				bytesEqual(domain.coefB, EcCurveParams.P521.coefB) &&
				bytesEqual(domain.baseX, EcCurveParams.P521.baseX) &&
				bytesEqual(domain.baseY, EcCurveParams.P521.baseY) &&
				bytesEqual(domain.order, EcCurveParams.P521.order))
			return CURVE_P521;
		else
			return CURVE_NONE;
	}

	/**
	 * Maps CURVE_ID to the curve name strings, or to an empty string for an unknown index.
	 */
	private String curveName()
	{
		if (CURVE_ID == CURVE_P256)
			return CURVE_NAME_P256;
		else if (CURVE_ID == CURVE_P384)
			return CURVE_NAME_P384;
		else if (CURVE_ID == CURVE_P521)
			return CURVE_NAME_P521;
		else
			return "";
	}

	/**
	 * Accepts a hash name, resolved by CryptoUtils2.createHash, or a Digest3 used as given, so its
	 * state is shared with the caller. Null throws NullParameterException2, and any other type
	 * throws IllegalArgumentException.
	 */
	private static Digest3 toDigest(Object hashAlgorithm)
			throws QueryException
	{
		if (hashAlgorithm == null)
			throw new NullParameterException2("halg");
		else if (hashAlgorithm instanceof String)
			return CryptoUtils2.createHash((String) hashAlgorithm);
		else if (hashAlgorithm instanceof Digest3)
			return (Digest3) hashAlgorithm;
		else
			throw new IllegalArgumentException("EC requires a hash.");
	}

	/**
	 * Keeps DOMAIN in step with CURVE_ID: creates it on first use and calls setCurve whenever its
	 * index differs. signInternal, verifyInternal, both derivations and initHeaderState call this
	 * before using the domain.
	 */
	private void ensureDomain() throws QueryException
	{
		if (DOMAIN == null)
			DOMAIN = new EcCurveParams();
		if (DOMAIN.getCurveIndex() != CURVE_ID)
			DOMAIN.setCurve(CURVE_ID);
	}

	/**
	 * Throws when the domain reports itself invalid. With VALIDATE_KEYS set, the stored point must
	 * also be on the curve and, because the scalar is passed too, equal the scalar times the
	 * generator.
	 */
	private void validateDomain() throws QueryException
	{
		if (DOMAIN == null || !DOMAIN.isValid())
			throw new QueryException("Invalid curve parameters");
		else if (VALIDATE_KEYS && !verifyPublicKey(DOMAIN, PRIVATE_KEY, PUBLIC_X, PUBLIC_Y))
			throw new QueryException("The key is invalid");
	}

	/**
	 * Generates a key pair on the curve named by params.length and writes it into the caller's
	 * object: the domain to cipher, the scalar to key, X to iv and Y to tag. A missing domain is
	 * created, and one on another curve is switched over.
	 */
	private static void fillPublicParams(CipherParams4 params)
			throws QueryException
	{
		if (params.cipher == null)
			params.cipher = new EcCurveParams();
		EcCurveParams domain = params.cipher;
		if (domain.getCurveIndex() != params.length)
			domain.setCurve(params.length);
		LargeInt gx = new LargeInt();
		LargeInt gy = new LargeInt();
		LargeInt curveA = new LargeInt();
		LargeInt curveB = new LargeInt();
		LargeInt order = new LargeInt();
		LargeInt prime = new LargeInt();
		LargeInt privateKey = new LargeInt();
		LargeInt publicX = new LargeInt();
		LargeInt publicY = new LargeInt();
		LargeInt random = new LargeInt();
		// The prime and order are loaded as plain integers, while the generator and coefficients
		// are reduced modulo the prime by reduceField.
		LargeInt.fromByteRange(domain.prime, 0,
				domain.prime.length, prime);
		LargeInt.fromByteRange(domain.order, 0,
				domain.order.length, order);
		EcCurveParams.reduceField(domain.baseX,
				prime, gx);
		EcCurveParams.reduceField(domain.baseY,
				prime, gy);
		EcCurveParams.reduceField(domain.coefA,
				prime, curveA);
		EcCurveParams.reduceField(domain.coefB,
				prime, curveB);
		// Draws random words as wide as the order and reduces them against it. The loop repeats
		// while the scalar is zero, since a zero scalar would make the point at infinity the
		// public key.
		do {
			LargeInt.fillRandom(random, order.wordCount);
			LargeInt.divide(random, order,
					privateKey);
		} while (LargeInt.isZero(privateKey));
		// 24577: prime field, 24578: binary field
		if (domain.fieldType == 24577)
		{
			EcPointMath.multiplyPrime(gx, gy,
					prime, curveA,
					privateKey, domain.coefficientMode,
					publicX, publicY);
		}
		else if (domain.fieldType == 24578)
		{
			EcPointMath.multiplyBinary(gx, gy,
					curveA, curveB,
					prime, privateKey,
					domain.coefficientMode, publicX,
					publicY);
		}
		else
			throw new QueryException("Unsupported field");
		params.key = EcPointMath.toBytes(privateKey);
		params.iv = EcPointMath.toBytes(publicX);
		params.tag = EcPointMath.toBytes(publicY);
	}

	/**
	 * Computes an ECDSA signature with the stored scalar. The domain and key are checked and
	 * validated, then loaded as LargeInt values. The hash becomes an integer z, a random nonce k
	 * yields r from kG's x-coordinate, and s follows from the formula below. The pair is then
	 * serialised according to P1363_FORMAT.
	 */
	private byte[] signInternal(byte[] hash)
	throws QueryException 
	{
		ensureDomain();
		
		byte[] orderBytes = DOMAIN.order;
		byte[] primeBytes = DOMAIN.prime;
		byte[] privateBytes = PRIVATE_KEY;
		byte[] aBytes = DOMAIN.coefA;
		byte[] bBytes = DOMAIN.coefB;
		byte[] gxBytes = DOMAIN.baseX;
		byte[] gyBytes = DOMAIN.baseY;
		int fieldParameter = DOMAIN.coefficientMode;
		int fieldType = DOMAIN.fieldType;
		
		// A null or empty domain field or scalar aborts before any arithmetic. The public point is
		// used only by validateDomain when VALIDATE_KEYS is set.
		if (orderBytes == null || orderBytes.length == 0 ||
			primeBytes == null || primeBytes.length == 0 ||
			privateBytes == null || privateBytes.length == 0 ||
			aBytes == null || aBytes.length == 0 ||
			bBytes == null || bBytes.length == 0 ||
			gxBytes == null || gxBytes.length == 0 ||
			gyBytes == null || gyBytes.length == 0)
			throw new QueryException("Bad key material.");
		
		validateDomain();
		
		LargeInt z = new LargeInt();
		LargeInt gx = new LargeInt();
		LargeInt gy = new LargeInt();
		LargeInt curveA = new LargeInt();
		LargeInt curveB = new LargeInt();
		LargeInt order = new LargeInt();
		LargeInt prime = new LargeInt();
		LargeInt privateKey = new LargeInt();
		LargeInt r = new LargeInt();
		LargeInt s = new LargeInt();
		LargeInt pointX = new LargeInt();
		LargeInt pointY = new LargeInt();
		LargeInt k = new LargeInt();
		LargeInt kInverse = new LargeInt();
		LargeInt temp = new LargeInt();
		
		LargeInt.fromByteRange(primeBytes, 0, primeBytes.length, prime);
		LargeInt.fromByteRange(orderBytes, 0, orderBytes.length, order);
		EcCurveParams.reduceField(gxBytes, prime, gx);
		EcCurveParams.reduceField(gyBytes, prime, gy);
		EcCurveParams.reduceField(aBytes, prime, curveA);
		EcCurveParams.reduceField(bBytes, prime, curveB);
		
		// Byte length of the order, rounded up from the bit count trailingZeros returns; + binds
		// before >>, so 256 gives (256 + 7) >> 3 = 32. It sizes the nonce draw and the fixed-width
		// r and s of raw output.
		int orderLength = LargeInt.trailingZeros(order) + 7 >> 3;
		LargeInt.fromByteRange(hash, 0, hash.length, z);
		LargeInt.fromByteRange(privateBytes, 0, privateBytes.length, privateKey);
		
		if (!P1363_FORMAT)
		{
			if (LargeInt.isGreater(order, z))
			{
				LargeInt.divide(z, order, temp);
				LargeInt.copy(z, temp);
			}
		}
		else
		{
			// Raw mode keeps the leftmost order-sized bits of the hash. A 64-byte SHA-512 hash
			// against a 256-bit count shifts away 512 - 256 = 256 bits, and a shorter hash is not
			// shifted.
			int excessBits = (hash.length << 3) - LargeInt.trailingZeros(order);
			if (excessBits > 0)
				LargeInt.shiftRight(z, excessBits);
		}
		
		// Draws (orderLength + 3) >> 2 random words, 8 for a 32-byte order, and reduces them
		// against the order. A zero result becomes 1. The whole draw repeats while r comes out
		// zero.
		do {
			LargeInt.fillRandom(k, orderLength + 3 >> 2);
			LargeInt.divide(k, order, temp);
			if (LargeInt.isZero(temp))
				LargeInt.addSmall(temp, 1, k);
			else
				LargeInt.copy(k, temp);
			
			if (fieldType == 24577)
			{
				EcPointMath.multiplyPrime(gx, gy, prime, curveA, k, fieldParameter, pointX, pointY);
			}
			else if (fieldType == 24578)
			{
				EcPointMath.multiplyBinary(gx, gy, curveA, curveB, prime, k, fieldParameter, pointX, pointY);
			}
			else
				throw new QueryException("Unsupported field");
			// r is the x-coordinate of kG reduced against the order.
			LargeInt.divide(pointX, order, r);
		} while (LargeInt.isZero(r));
		
		// s = k^-1 * (z + r * d) mod n
		LargeInt.gcdExtended(k, order, temp, kInverse);
		LargeInt.multiply(privateKey, r, pointY);
		LargeInt.add(pointY, z, pointX);
		LargeInt.multiply(pointX, kInverse, pointY);
		LargeInt.divide(pointY, order, s);
		
		byte[] rBytes = EcPointMath.toBytes(r);
		byte[] sBytes = EcPointMath.toBytes(s);
		
		byte[] signature;
		if (P1363_FORMAT)
		{
			// Raw form is r||s, each padded to orderLength, so a P-256 signature is 64 bytes.
			rBytes = fitToLength(rBytes, orderLength);
			sBytes = fitToLength(sBytes, orderLength);
			signature = new byte[rBytes.length + sBytes.length];
			System.arraycopy(rBytes, 0, signature, 0, rBytes.length);
			System.arraycopy(sBytes, 0, signature, rBytes.length, sBytes.length);
		}
		else
		{
			// DER SEQUENCE of two INTEGERs
			if (rBytes.length > 0 && (rBytes[0] & 0x80) != 0)
				rBytes = fitToLength(rBytes, rBytes.length + 1);
			// DER integers are signed, so a value whose top bit is set gets one 0x00 prefix; a
			// 32-byte r starting with 0x9c becomes 33 bytes.
			if (sBytes.length > 0 && (sBytes[0] & 0x80) != 0)
				sBytes = fitToLength(sBytes, sBytes.length + 1);
			// The content is both integers plus two 2-byte tag-and-length headers. Above 127 the
			// long form 0x81 and one length byte are used: two 67-byte integers give 138, written
			// as 0x81 0x8A, for 141 bytes in total.
			int sequenceLength = rBytes.length + sBytes.length + 4;
			signature = new byte[sequenceLength + (sequenceLength > 127 ? 3 : 2)];
			int offset = 0;
			signature[offset++] = 48;
			if (sequenceLength > 127)
				signature[offset++] = (byte) 0x81;
			signature[offset++] = (byte) (sequenceLength & 255);
			signature[offset++] = 2;
			signature[offset++] = (byte) (rBytes.length & 255);
			System.arraycopy(rBytes, 0, signature, offset, rBytes.length);
			offset += rBytes.length;
			signature[offset++] = 2;
			signature[offset++] = (byte) (sBytes.length & 255);
			System.arraycopy(sBytes, 0, signature, offset, sBytes.length);
		}
		return signature;
	}

	/**
	 * Verifies an ECDSA signature against the stored point. The encoding is detected from the
	 * signature bytes, not from P1363_FORMAT: a DER sequence is parsed, otherwise the bytes are
	 * split in half as r||s. Bad lengths and out-of-range r or s return false, then u1·G + u2·Q is
	 * compared with r.
	 */
	private boolean verifyInternal(byte[] hash, byte[] signature)
	throws QueryException
	{
		ensureDomain();
		validateDomain();
		
		byte[] rBytes;
		byte[] sBytes;
		
		boolean derEncoded = CryptoUtils2.isDerSequence(signature);
		int offset = 0;
		if (derEncoded)
		{
			// Reads the short-form sequence length at byte 1 and r's length at byte 3, skipping
			// r's tag at byte 2. The tag before s is skipped too. The two lengths plus 4 must
			// equal the sequence length, or verification fails.
			int sequenceLength = signature[1];
			offset = 3;
			rBytes = new byte[signature[offset++]];
			System.arraycopy(signature, offset, rBytes, 0, rBytes.length);
			offset += rBytes.length + 1;
			int sLength = signature[offset++];
			if (sLength <= 0)
				return false;
			sBytes = new byte[sLength];
			System.arraycopy(signature, offset, sBytes, 0, sBytes.length);
			if (sequenceLength != sBytes.length + rBytes.length + 4)
				return false;
		}
		else
		{
			// Raw form: r is the first half and s the rest, so an odd length gives s the extra
			// byte; 65 bytes split into 32 and 33.
			int half = signature.length / 2;
			rBytes = new byte[half];
			System.arraycopy(signature, offset, rBytes, 0, half);
			offset += half;
			int sLength = signature.length - half;
			if (sLength <= 0)
				return false;
			sBytes = new byte[sLength];
			System.arraycopy(signature, offset, sBytes, 0, signature.length - half);
		}
		
		byte[] orderBytes = DOMAIN.order;
		byte[] primeBytes = DOMAIN.prime;
		byte[] aBytes = DOMAIN.coefA;
		byte[] bBytes = DOMAIN.coefB;
		byte[] gxBytes = DOMAIN.baseX;
		byte[] gyBytes = DOMAIN.baseY;
		byte[] qxBytes = PUBLIC_X;
		byte[] qyBytes = PUBLIC_Y;
		int fieldParameter = DOMAIN.coefficientMode;
		int fieldType = DOMAIN.fieldType;
		
		if (orderBytes == null || orderBytes.length == 0 ||
			primeBytes == null || primeBytes.length == 0 ||
			aBytes == null || aBytes.length == 0 ||
			bBytes == null || bBytes.length == 0 ||
			gxBytes == null || gxBytes.length == 0 ||
			gyBytes == null || gyBytes.length == 0 ||
			qxBytes == null || qxBytes.length == 0 ||
			qyBytes == null || qyBytes.length == 0)
			throw new QueryException("Bad key material.");

		LargeInt z = new LargeInt();
		LargeInt gx = new LargeInt();
		LargeInt gy = new LargeInt();
		LargeInt curveA = new LargeInt();
		LargeInt curveB = new LargeInt();
		LargeInt order = new LargeInt();
		LargeInt prime = new LargeInt();
		LargeInt qx = new LargeInt();
		LargeInt qy = new LargeInt();
		LargeInt r = new LargeInt();
		LargeInt s = new LargeInt();
		LargeInt w = new LargeInt();
		LargeInt point1X = new LargeInt();
		LargeInt point1Y = new LargeInt();
		LargeInt point2X = new LargeInt();
		LargeInt point2Y = new LargeInt();
		LargeInt u1 = new LargeInt();
		LargeInt u2 = new LargeInt();
		LargeInt temp = new LargeInt();

		LargeInt.fromByteRange(primeBytes, 0, primeBytes.length, prime);
		LargeInt.fromByteRange(orderBytes, 0, orderBytes.length, order);
		EcCurveParams.reduceField(gxBytes, prime, gx);
		EcCurveParams.reduceField(gyBytes, prime, gy);
		EcCurveParams.reduceField(aBytes, prime, curveA);
		EcCurveParams.reduceField(bBytes, prime, curveB);
		// Public coordinates longer than the prime's byte length fail before they are reduced.
		int primeLength = LargeInt.trailingZeros(prime) + 7 >> 3;
		if (qxBytes.length > primeLength || qyBytes.length > primeLength)
			return false;
		
		EcCurveParams.reduceField(qxBytes, prime, qx);
		EcCurveParams.reduceField(qyBytes, prime, qy);
		LargeInt.fromByteRange(hash, 0, hash.length, z);
		LargeInt.fromByteRange(rBytes, 0, rBytes.length, r);
		LargeInt.fromByteRange(sBytes, 0, sBytes.length, s);
		
		// Hash handling mirrors signInternal but follows the detected encoding: DER uses the
		// order-based divide step, raw uses bit truncation.
		if (derEncoded)
		{
			if (LargeInt.isGreater(order, z))
			{
				LargeInt.divide(z, order, temp);
				LargeInt.copy(z, temp);
			}
		}
		else
		{
			int excessBits = (hash.length << 3) - LargeInt.trailingZeros(order);
			if (excessBits > 0)
				LargeInt.shiftRight(z, excessBits);
		}
		
		// r and s must be non-zero and not greater than the order.
		if (LargeInt.isGreater(r, order) || 
		    LargeInt.isGreater(s, order) || 
		    LargeInt.isZero(r) || 
		    LargeInt.isZero(s))
			return false;
		
		// u1 = z * s^-1 mod n, u2 = r * s^-1 mod n
		LargeInt.gcdExtended(s, order, temp, w);
		LargeInt.multiply(w, z, temp);
		LargeInt.divide(temp, order, u1);
		LargeInt.multiply(w, r, temp);
		LargeInt.divide(temp, order, u2);
		
		// The sum u1·G + u2·Q is written into gx and gy, reusing the generator's variables once
		// both multiplications have used them.
		if (fieldType == 24577)
		{
			EcPointMath.multiplyPrime(gx, gy, prime, curveA, u1, fieldParameter, point1X, point1Y);
			EcPointMath.multiplyPrime(qx, qy, prime, curveA, u2, fieldParameter, point2X, point2Y);
			EcPointMath.addPrime(point1X, point1Y, point2X, point2Y, prime, curveA, fieldParameter, gx, gy);
		}
		else if (fieldType == 24578)
		{
			EcPointMath.multiplyBinary(gx, gy, curveA, curveB, prime, u1, fieldParameter, point1X, point1Y);
			EcPointMath.multiplyBinary(qx, qy, curveA, curveB, prime, u2, fieldParameter, point2X, point2Y);
			EcPointMath.addBinary(point1X, point1Y, point2X, point2Y, curveA, prime, fieldParameter, gx, gy);
		}
		else
			throw new QueryException("Unsupported field");
		
		// A sum whose x has no words fails. Otherwise the signature holds when x reduced against
		// the order equals r.
		if (gx.wordCount == 0)
			return false;
		else
		{
			LargeInt.divide(gx, order, temp);
			return LargeInt.isEqual(temp, r);
		}
	}

	/**
	 * ECDH followed by one hashing step. Code 12 hands the raw shared x-coordinate to tlsPrf for
	 * 48 bytes. Other codes hash label, secret and seed in that order with the digest from
	 * digestForCode, and the HMAC codes 7 to 11 are keyed with hmacKey. The secret is computed
	 * without the cofactor.
	 */
	private byte[] deriveDigestKey(CipherParams4 publicKey,
			int kdf, byte[] label, byte[] seed, byte[] hmacKey)
					throws QueryException
	{
		ensureDomain();
		validateDomain();
		
		checkAgreementKey(publicKey);
		byte[] secret = computeSharedSecret(PRIVATE_KEY, publicKey, false);
		
		byte[] derived;
		if (kdf == ALG_ID_12)
		{
			derived = tlsPrf(secret, label, seed, 48);
		} else
		{	
			Digest3 digest = digestForCode(kdf);
			if (kdf >= ALG_ID_7 && kdf <= ALG_ID_11)
			{
				((Mac) digest).setKey(hmacKey);
			}
			
			// A null label or seed counts as empty, so the digest input is label || secret ||
			// seed.
			if (label == null)
				label = EMPTY_BYTES;
			if (seed == null)
				seed = EMPTY_BYTES;
			digest.transformBlock(label, 0, label.length, label, 0);
			digest.transformBlock(secret, 0, secret.length, secret, 0);
			
			digest.transformFinalBlock(seed, 0, seed.length);
			derived = CryptoUtils2.hashValue(digest);
		}
		return derived;
	}

	/**
	 * Builds OtherInfo as algorithmId || partyUInfo || partyVInfo, then the optional suppPubInfo
	 * and suppPrivInfo, and runs concatKdf with SHA-256 for 32 bytes. The fields are joined with
	 * no length prefixes, so callers must pass them already encoded.
	 */
	private byte[] deriveSha256Key(CipherParams4 publicKey,
			byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo,
			byte[] suppPrivInfo)
					throws QueryException
	{
		ensureDomain();
		validateDomain();
		checkAgreementKey(publicKey);
		
		if (algorithmId == null || algorithmId.length <= 0)
			throw new QueryException("AlgorithmID must be specified.");
		else if (partyUInfo == null || partyUInfo.length <= 0)
			throw new QueryException("PartyUInfo must be specified.");
		else if (partyVInfo == null || partyVInfo.length <= 0)
			throw new QueryException("PartyVInfo  must be specified.");
		
		byte[] secret = computeSharedSecret(PRIVATE_KEY, publicKey, false);
		int offset = 0;
		byte[] otherInfo = new byte[algorithmId.length + partyUInfo.length + partyVInfo.length +
		                        (suppPubInfo != null ? suppPubInfo.length : 0) + (suppPrivInfo != null ? suppPrivInfo.length : 0)];
		
		System.arraycopy(algorithmId, 0, otherInfo, offset, algorithmId.length);
		offset += algorithmId.length;
		System.arraycopy(partyUInfo, 0, otherInfo, offset, partyUInfo.length);
		offset += partyUInfo.length;
		System.arraycopy(partyVInfo, 0, otherInfo, offset, partyVInfo.length);
		offset += partyVInfo.length;
		
		if (suppPubInfo != null)
		{
			System.arraycopy(suppPubInfo, 0, otherInfo, offset, suppPubInfo.length);
			offset += suppPubInfo.length;
		}
		
		if (suppPrivInfo != null)
			System.arraycopy(suppPrivInfo, 0, otherInfo, offset, suppPrivInfo.length);
		
		return concatKdf(secret, CryptoUtils2.createHash("SHA256"),
				32, otherInfo);
	}

	/**
	 * Counter-mode KDF. Each round re-initialises the digest and hashes a 4-byte counter starting
	 * at 1, then the secret, then otherInfo, copying one whole hash block into the key. rounds is
	 * keyLength / hashLength with a minimum of 1, so SHA-256 with 32 bytes gives one round.
	 */
	private static byte[] concatKdf(byte[] secret, Digest3 digest, int keyLength, byte[] otherInfo)
			throws QueryException
	{
		int hashLength = CryptoUtils2.hashSizeBits(digest) / 8;
		int rounds = keyLength / hashLength;
		if (rounds < 1)
			rounds = 1;
		byte[] key = new byte[keyLength];
		if (otherInfo == null)
			otherInfo = EMPTY_BYTES;
		
		for (int counter = 1; counter <= rounds; counter++)
		{	
			byte[] counterBytes = StringUtil4.intToBytes(counter, 4);
			digest.initialize();
			digest.transformBlock(counterBytes, 0, counterBytes.length, counterBytes, 0);
			digest.transformBlock(secret, 0, secret.length, secret, 0);
			digest.transformFinalBlock(otherInfo, 0, otherInfo.length);
			byte[] block = CryptoUtils2.hashValue(digest);
			System.arraycopy(block, 0, key, (counter - 1) * hashLength, hashLength);
		}
		
		return key;
	}

	/**
	 * Prepends the label to the seed when a label is given; with a null or empty label, the seed
	 * alone is used. The result comes from Hkdf.deriveKey, whose ProcessingException is rethrown
	 * as QueryException with the same message.
	 */
	private static byte[] tlsPrf(byte[] secret,
			byte[] label, byte[] seed, int length)
					throws QueryException
	{
		byte[] labelAndSeed = seed;
		if (label != null && label.length > 0)
		{
			labelAndSeed = new byte[seed.length + label.length];
			
			System.arraycopy(label, 0, labelAndSeed, 0, label.length);
			System.arraycopy(seed, 0, labelAndSeed, label.length, seed.length);
		}
		try
		{
			return Hkdf.deriveKey(secret, labelAndSeed, length);
		} catch (ProcessingException e)
		{
			throw new QueryException(e.getMessage());
		}
	}

	/**
	 * Multiplies the peer point by the private scalar, or by the scalar times the cofactor when
	 * useCofactor is set, and returns the x-coordinate cut to the field byte length. A peer
	 * without a domain gets one built from its curve index and stored back into publicKey.cipher,
	 * so the caller's object changes.
	 */
	public static byte[] computeSharedSecret(byte[] privateKey, CipherParams4 publicKey, boolean useCofactor)
			throws QueryException
	{
		if (publicKey.cipher == null)
		{
			publicKey.cipher = new EcCurveParams();
			publicKey.cipher.setCurve(publicKey.length);
		}
		
		EcCurveParams domain = publicKey.cipher;
		byte[] qxBytes = publicKey.iv;
		byte[] qyBytes = publicKey.tag;
		byte[] orderBytes = domain.order;
		byte[] primeBytes = domain.prime;
		byte[] aBytes = domain.coefA;
		byte[] bBytes = domain.coefB;
		int fieldParameter = domain.coefficientMode;
		int fieldType = domain.fieldType;
		
		LargeInt qx = new LargeInt();
		LargeInt qy = new LargeInt();
		LargeInt curveA = new LargeInt();
		LargeInt curveB = new LargeInt();
		LargeInt order = new LargeInt();
		LargeInt prime = new LargeInt();
		LargeInt scalar = new LargeInt();
		LargeInt sharedX = new LargeInt();
		LargeInt sharedY = new LargeInt();

		LargeInt.fromByteRange(qxBytes, 0, qxBytes.length, qx);
		LargeInt.fromByteRange(qyBytes, 0, qyBytes.length, qy);
		LargeInt.fromByteRange(orderBytes, 0, orderBytes.length, order);
		LargeInt.fromByteRange(privateKey, 0, privateKey.length, scalar);
		LargeInt.fromByteRange(primeBytes, 0, primeBytes.length, prime);
		LargeInt.fromByteRange(aBytes, 0, aBytes.length, curveA);
		LargeInt.fromByteRange(bBytes, 0, bBytes.length, curveB);
		
		// Cofactor multiplication by repeated addition: with cofactor 4 the scalar is added to
		// itself three more times, giving 4d.
		if (useCofactor && domain.cofactor > 1)
		{
			LargeInt original = new LargeInt();
			LargeInt.copy(original, scalar);
			for (int i = 1; i < domain.cofactor; i++)
				LargeInt.add(scalar, original, scalar);
		}
		
		if (fieldType == 24577)
		{
			EcPointMath.multiplyPrime(qx, qy,
					prime, curveA,
					scalar, fieldParameter,
					sharedX, sharedY);
		}
		else if (fieldType == 24578)
		{
			EcPointMath.multiplyBinary(qx, qy,
					curveA, curveB,
					prime, scalar,
					fieldParameter, sharedX, sharedY);
		}
		else
			throw new QueryException("Unsupported field");
		
		byte[] secret = EcPointMath.toBytes(sharedX);
		// The field byte length rounds bits up, so a 521-bit field gives 66. Only a longer x is
		// cut, keeping its low-order bytes; a shorter one is returned without padding.
		int secretLength = domain.fieldBitLength() + 7 >>> 3;
		
		if (secret.length > secretLength)
		{
			byte[] trimmed = new byte[secretLength];
			System.arraycopy(secret, secret.length - secretLength, trimmed, 0, secretLength);
			secret = trimmed;
		}
		return secret;
	}

	/**
	 * Hash codes 0 to 6 and HMAC codes 7 to 11. Any other code, including 12, falls back to SHA1.
	 * The HMACs are returned unkeyed, and deriveDigestKey sets their key.
	 */
	private static Digest3 digestForCode(int kdf)
	throws QueryException 
	{
		if (kdf == ALG_ID_0)
			return CryptoUtils2.createHash("SHA1");
		else if (kdf == ALG_ID_1)
			return CryptoUtils2.createHash("SHA256");
		else if (kdf == ALG_ID_2)
			return CryptoUtils2.createHash("SHA384");
		else if (kdf == ALG_ID_3)
			return CryptoUtils2.createHash("SHA512");
		else if (kdf == ALG_ID_4)
			return CryptoUtils2.createHash("MD2");
		else if (kdf == ALG_ID_5)
			return CryptoUtils2.createHash("MD4");
		else if (kdf == ALG_ID_6)
			return CryptoUtils2.createHash("MD5");
		else if (kdf == ALG_ID_7)
			return CryptoUtils2.createHmac("HMACSHA1");
		else if (kdf == ALG_ID_8)
			return CryptoUtils2.createHmac("HMACSHA256");
		else if (kdf == ALG_ID_9)
			return CryptoUtils2.createHmac("HMACSHA384");
		else if (kdf == ALG_ID_10)
			return CryptoUtils2.createHmac("HMACSHA512");
		else if (kdf == ALG_ID_11)
			return CryptoUtils2.createHmac("HMACMD5");
		else
			return CryptoUtils2.createHash("SHA1");
	}

	private byte[] exportPrivateBlob(byte[] x, byte[] y,
			byte[] privateKey, boolean includePrivateKey, boolean legacyFormat)
	{
		throw new ServiceException(702, "Not implemented.");
	}

	/**
	 * Starts encrypting to the stored point. It generates an ephemeral pair and keeps the point,
	 * encoded by EcCurveParams.encodePoint, in PENDING_HEADER to go out before the ciphertext.
	 * Keys come from the ephemeral scalar and the recipient point, so no private key of this
	 * engine is needed. Any earlier partial block is dropped.
	 */
	public void prepareMac() throws QueryException
	{	
		if (PUBLIC_X == null || PUBLIC_Y == null)
			throw new QueryException("ECC key not set.");
		
		CipherParams4 ephemeral = new CipherParams4();
		ephemeral.length = CURVE_ID;
		fillPublicParams(ephemeral);
		EcCurveParams domain = ephemeral.cipher;
		
		PENDING_HEADER = EcCurveParams.encodePoint(ephemeral.iv, ephemeral.tag, domain, false, false);
		CipherParams4 recipient = new CipherParams4();
		recipient.iv = PUBLIC_X;
		recipient.tag = PUBLIC_Y;
		recipient.length = CURVE_ID;
		setupCipher(ephemeral.key, recipient, PENDING_HEADER, true);
		PENDING_BLOCK = null;
	}

	/**
	 * One-shot encryption whose output is the ephemeral point, the ciphertext, then the MAC. Input
	 * goes through encryptFinal in 64 KiB chunks, which carry partial blocks over in
	 * PENDING_BLOCK. doFinalEncrypt then handles the remainder and appends the MAC.
	 */
	public byte[] encryptData(byte[] data) throws QueryException
	{
		int length = data.length;
		int remaining = length;
		int inOffset = 0;
		int outOffset = 0;
		prepareMac();
		int macLength = CryptoUtils2.hashSizeBits((Digest3) MAC_ENGINE) / 8;
		int blockSize = CryptoUtils2.getInputBlockSize(CIPHER_ENGINE);
		// Reserves room for the ciphertext rounded up to the next whole block: 100 bytes with
		// 16-byte blocks reserve 100 + 16 - 4 = 112, plus the header and MAC.
		byte[] result = new byte[PENDING_HEADER.length + macLength + length + blockSize - length % blockSize];

		int chunk;
		while (remaining > 0)
		{
			chunk = Math.min(65536, remaining);
			byte[] encrypted = encryptFinal(data, inOffset, chunk);
			System.arraycopy(encrypted, 0, result, outOffset, encrypted.length);
			outOffset += encrypted.length;
			remaining -= chunk;
			inOffset += chunk;
		}

		// empty input: the ephemeral public key has not been written yet
		if (PENDING_HEADER != null)
		{
			System.arraycopy(PENDING_HEADER, 0, result, outOffset, PENDING_HEADER.length);
			outOffset += PENDING_HEADER.length;
			PENDING_HEADER = null;
		}

		byte[] tail = doFinalEncrypt();
		System.arraycopy(tail, 0, result, outOffset, tail.length);

		return result;
	}

	public byte[] decryptData(byte[] data) throws QueryException
	{	
		initHeaderState();
		byte[] plain = updateDecrypt(data, 0, data.length);
		byte[] tail = finalDecrypt();
		
		if (tail == null || tail.length == 0)
			return plain;
		byte[] result = new byte[plain.length + tail.length];
		
		System.arraycopy(plain, 0, result, 0, plain.length);
		System.arraycopy(tail, 0, result, plain.length, tail.length);
		return result;
	}

	/**
	 * Streaming step. The whole blocks available from PENDING_BLOCK plus the new data are
	 * encrypted and MAC'd, and a tail under one block stays in PENDING_BLOCK. The first call after
	 * prepareMac emits the ephemeral point first. Zero length returns empty without touching
	 * state, and missing engines trigger prepareMac.
	 */
	public byte[] encryptFinal(byte[] data, int offset, int length) throws QueryException
	{
		byte[] input;
		
		if (length == 0)
			return EMPTY_BYTES;
		if (CIPHER_ENGINE == null && MAC_ENGINE == null)
			prepareMac();
		boolean writeHeader = false;
		if (PENDING_HEADER != null)
			writeHeader = true;
		int blockSize = CryptoUtils2.getInputBlockSize(CIPHER_ENGINE);
		int pendingLength;
		
		if (PENDING_BLOCK == null)
			pendingLength = 0;
		else
			pendingLength = PENDING_BLOCK.length;
		
		// Output is rounded down to whole blocks: 40 new bytes plus 8 pending, with 16-byte
		// blocks, give 48. The header branch leaves pending bytes out of the sum, since prepareMac
		// has just cleared PENDING_BLOCK.
		int outputLength;
		if (writeHeader)
			outputLength = PENDING_HEADER.length + length / blockSize * blockSize;
		else
			outputLength = (length + pendingLength) / blockSize * blockSize;
		
		byte[] output = new byte[outputLength];
		int outOffset = 0;
		if (writeHeader)
		{
			System.arraycopy(PENDING_HEADER, 0, output, outOffset, PENDING_HEADER.length);
			outOffset += PENDING_HEADER.length;
			PENDING_HEADER = null;
		}
		
		if (pendingLength > 0)
		{
			int combinedLength = pendingLength + length;
			input = new byte[combinedLength];
			System.arraycopy(PENDING_BLOCK, 0, input, 0, pendingLength);
			System.arraycopy(data, offset, input, pendingLength,
					length);
			PENDING_BLOCK = null;
			offset = 0;
			length = combinedLength;
		}
		else
			input = data;
		
		// Hands every whole block to the cipher in one transform, then MACs the ciphertext just
		// written, so the MAC covers ciphertext, not plaintext. The loop repeats if fewer bytes
		// were processed.
		while (length / blockSize > 0)
		{
			int processed;
			try
			{
				processed = CIPHER_ENGINE.transform(input, offset, length / blockSize * blockSize, output, outOffset);
			} catch (Exception e)
			{
				throw new QueryException(e.getMessage());
			}
			MAC_ENGINE.transformBlock(output, outOffset, processed, output, outOffset);
			outOffset += processed;
			offset += processed;
			length -= processed;
		}
		if (length > 0)
		{
			PENDING_BLOCK = new byte[length];
			System.arraycopy(input, offset, PENDING_BLOCK, 0, length);
		}
		return output;
	}

	/**
	 * Encrypts the buffered tail with transformAll, MACs that last ciphertext, then appends the
	 * MAC from computeMac. The output buffer holds one block plus the MAC. Engines and buffer are
	 * cleared, so the next message starts again with prepareMac.
	 */
	public byte[] doFinalEncrypt() throws QueryException
	{
		int blockSize = CryptoUtils2.getInputBlockSize(CIPHER_ENGINE);
		int pendingLength;
		
		if (PENDING_BLOCK == null)
			pendingLength = 0;
		else
			pendingLength = PENDING_BLOCK.length;
		
		int macLength = CryptoUtils2.hashSizeBits((Digest3) MAC_ENGINE) / 8;
		int outputLength = blockSize + macLength;
		byte[] output = new byte[outputLength];
		int outOffset = 0;
		if (PENDING_BLOCK == null)
			PENDING_BLOCK = EMPTY_BYTES;
		
		byte[] lastBlock;
		
		try
		{
			lastBlock = CIPHER_ENGINE.transformAll(PENDING_BLOCK, 0, pendingLength);
		} catch (Exception e)
		{
			throw new QueryException(e.getMessage());
		}
		
		System.arraycopy(lastBlock, 0, output, outOffset, lastBlock.length);
		outOffset += lastBlock.length;
		
		MAC_ENGINE.transformBlock(lastBlock, 0, lastBlock.length, lastBlock, 0);
		byte[] mac = computeMac(MAC_ENGINE, MAC_LABEL, INCLUDE_MAC_LABEL);
		System.arraycopy(mac, 0, output, outOffset, mac.length);
		
		CIPHER_ENGINE = null;
		MAC_ENGINE = null;
		PENDING_BLOCK = null;
		
		return output;
	}

	/**
	 * Prepares decryption. It needs the full key pair, clears PENDING_HEADER so updateDecrypt
	 * collects the sender's point afresh, and computes the expected point length.
	 */
	public void initHeaderState() throws QueryException
	{
		if (PUBLIC_X == null || PUBLIC_Y == null || PRIVATE_KEY == null)
			throw new QueryException("ECC key not set.");
		
		PENDING_HEADER = null;
		ensureDomain();
		
		// uncompressed point: 0x04 followed by X and Y
		if (DOMAIN.fieldType == 24577)
			HEADER_LENGTH = (1 + 2 * (EcCurveParams.bitLength(DOMAIN.prime) + 7 >> 3));
		else
			HEADER_LENGTH = (1 + 2 * (EcCurveParams.bitLength(DOMAIN.prime) + 7 - 1 >> 3));
	}

	/**
	 * Streaming decryption in two phases. The sender's point is first collected in PENDING_HEADER
	 * until HEADER_LENGTH bytes have arrived; it is then checked, and setupCipher derives keys
	 * with the stored private key. After that, data joins PENDING_BLOCK, and everything except the
	 * last block and the trailing MAC-sized bytes is MAC'd and decrypted.
	 */
	public byte[] updateDecrypt(byte[] data, int offset, int length)
			throws QueryException
	{	
		byte[] input;
		int inOffset;
		
		if (length == 0)
			return EMPTY_BYTES;
		
		if (PENDING_HEADER != null && PENDING_HEADER.length >= HEADER_LENGTH)
		{
			int pendingLength;
			if (PENDING_BLOCK == null)
				pendingLength = 0;
			else
				pendingLength = PENDING_BLOCK.length;
			
			if (pendingLength > 0)
			{
				int combinedLength = pendingLength + length;
				input = new byte[combinedLength];
				System.arraycopy(PENDING_BLOCK, 0, input, 0, pendingLength);
				System.arraycopy(data, offset, input, pendingLength, length);
				inOffset = 0;
				length = combinedLength;
			}
			else
			{
				input = data;
				inOffset = offset;
			}
		}
		else
		{
			int headerSoFar;
			if (PENDING_HEADER == null)
				headerSoFar = 0;
			else
				headerSoFar = PENDING_HEADER.length;
			
			// Takes only what completes the header: with 65 needed, 40 held and 100 arriving, 25
			// bytes go to the header and 75 remain.
			int headerPart = Math.min(length, HEADER_LENGTH - headerSoFar);
			byte[] header = new byte[headerSoFar + headerPart];
			
			if (headerSoFar > 0)
				System.arraycopy(PENDING_HEADER, 0, header, 0, headerSoFar);
			
			System.arraycopy(data, offset, header, headerSoFar, headerPart);
			offset += headerPart;
			PENDING_HEADER = header;
			
			// Keys are derived only once the whole point has arrived, starts with 0x04 and passes
			// verifyPublicKey.
			if (HEADER_LENGTH == PENDING_HEADER.length)
			{
				if (PENDING_HEADER[0] != 4)
					throw new QueryException("Public key not found");
				
				byte[] senderX = new byte[(HEADER_LENGTH - 1) / 2];
				byte[] senderY = new byte[(HEADER_LENGTH - 1) / 2];
				
				System.arraycopy(PENDING_HEADER, 1, senderX, 0, senderX.length);
				System.arraycopy(PENDING_HEADER, 1 + senderX.length, senderY, 0, senderY.length);
				
				if (!verifyPublicKey(DOMAIN, null, senderX, senderY))
					throw new QueryException("Invalid public key");
				
				CipherParams4 sender = new CipherParams4();
				sender.iv = senderX;
				sender.tag = senderY;
				sender.length = CURVE_ID;
				setupCipher(PRIVATE_KEY, sender, PENDING_HEADER, false);
			}
			
			// Bytes after the header become the pending buffer and are processed below in the same
			// call.
			if (length - headerPart > 0)
			{
				int restLength = length - headerPart;
				PENDING_BLOCK = new byte[restLength];
				System.arraycopy(data, offset, PENDING_BLOCK, 0, restLength);
				input = PENDING_BLOCK;
				length = restLength;
				inOffset = 0;
			}
			else
			{
				return EMPTY_BYTES;
			}
		}
		
		int macLength = CryptoUtils2.hashSizeBits((Digest3) MAC_ENGINE) / 8;
		// Fewer bytes than a MAC: everything is buffered, and nothing is output yet.
		if (length < macLength)
		{
			PENDING_BLOCK = Arrays.copyOfRange(input, inOffset, inOffset + length);
			return EMPTY_BYTES;
		}
		
		// The last macLength bytes may be the tag, so they are not decrypted here.
		length -= macLength;
		int blockSize = CryptoUtils2.getInputBlockSize(CIPHER_ENGINE);
		// keep the last block back for the final, padded transform
		int blocks = Math.max(length / blockSize - 1, 0);
		// Example with 16-byte blocks and a 32-byte MAC: of 100 bytes, 68 remain after the MAC, 68
		// / 16 - 1 = 3 blocks (48 bytes) are output, and 20 + 32 = 52 bytes are buffered.
		byte[] output = new byte[blocks * blockSize];
		int outOffset = 0;
		// The MAC is updated over the ciphertext before it is decrypted, matching the encrypt
		// side.
		MAC_ENGINE.transformBlock(input, inOffset, output.length, input, inOffset);
		
		while (blocks > 0)
		{
			int processed;
			
			try
			{
				processed = CIPHER_ENGINE.transform(input, inOffset, output.length, output, outOffset);
			} catch (Exception e)
			{
				throw new QueryException(e.getMessage());
			}
			outOffset += processed;
			inOffset += processed;
			
			length -= processed;
			blocks = length / blockSize - 1;
		}
		
		int leftover = length + macLength;
		PENDING_BLOCK = new byte[leftover];
		System.arraycopy(input, inOffset, PENDING_BLOCK, 0, leftover);
		return output;
	}

	/**
	 * Ends decryption. The buffer holds the remaining ciphertext followed by the MAC. The
	 * ciphertext is MAC'd, the MAC is finished with the same label handling as encryption and
	 * compared with MessageDigest.isEqual. Only on a match is the tail decrypted with
	 * transformAll. Missing data or a missing MAC engine throws.
	 */
	public byte[] finalDecrypt() throws QueryException
	{
		if (PENDING_BLOCK == null || MAC_ENGINE == null)
			throw new QueryException("Invalid cipher.");
		
		int macLength = CryptoUtils2.hashSizeBits((Digest3) MAC_ENGINE) / 8;
		if (PENDING_BLOCK == null || PENDING_BLOCK.length < macLength)
			throw new QueryException("Invalid cipher.");

		int cipherLength = PENDING_BLOCK.length - macLength;
		MAC_ENGINE.transformBlock(PENDING_BLOCK, 0, cipherLength, PENDING_BLOCK, 0);
		byte[] mac = computeMac(MAC_ENGINE, MAC_LABEL, INCLUDE_MAC_LABEL);
		if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(PENDING_BLOCK, cipherLength, cipherLength + mac.length)))
			throw new QueryException("Invalid MAC value");

		byte[] plain;
		try
		{
			plain = CIPHER_ENGINE.transformAll(PENDING_BLOCK, 0, cipherLength);
		}
		catch (Exception e)
		{
			throw new QueryException(e.getMessage());
		}
		return plain;
	}

	/**
	 * Derives the symmetric keys for either direction. The KDF hash comes from HASH_ALG, the
	 * cipher and key size from CIPHER_ALG, and the HMAC from HMAC_ALG. The ECDH secret, optionally
	 * prefixed by the encoded point, is expanded by kdfCounter into a cipher key and a MAC key.
	 * Both sides reach the same secret from opposite key halves, so every option must match.
	 */
	private void setupCipher(byte[] privateKey, CipherParams4 publicKey, byte[] header, boolean encrypt)
			throws QueryException 
	{
		Digest3 kdfHash;
		if (HASH_ALG == ALG_ID_0)
			kdfHash = CryptoUtils2.createHash("SHA1");
		else if (HASH_ALG == ALG_ID_1)
			kdfHash = CryptoUtils2.createHash("SHA224");
		else if (HASH_ALG == ALG_ID_2)
			kdfHash = CryptoUtils2.createHash("SHA256");
		else if (HASH_ALG == ALG_ID_3)
			kdfHash = CryptoUtils2.createHash("SHA384");
		else
			kdfHash = CryptoUtils2.createHash("SHA512");
	
		SymmetricCipher cipher;
		
		// The value given to setRounds is read back by getRounds and divided by 8 for the key
		// length, so 192 gives 24 bytes.
		if (CIPHER_ALG == ALG_ID_0)
		{
			cipher = SymmetricCipher.createByName("3DES");
			CryptoUtils2.setBlockSize(cipher, 1);
			CryptoUtils2.setRounds(cipher, 192);
		}
		else
		{
			cipher = SymmetricCipher.createByName("AES");
			CryptoUtils2.setBlockSize(cipher, 1);
			if (CIPHER_ALG == ALG_ID_1)
				CryptoUtils2.setRounds(cipher, 128);
			else if (CIPHER_ALG == ALG_ID_1)
				CryptoUtils2.setRounds(cipher, 192);
			else
				CryptoUtils2.setRounds(cipher, 256);
		}
		
		if (HMAC_ALG == ALG_ID_0)
			MAC_ENGINE = (Mac) CryptoUtils2.createHmac("HMACSHA1");
		else if (HMAC_ALG == ALG_ID_1)
			MAC_ENGINE = (Mac) CryptoUtils2.createHmac("HMACSHA224");
		else if (HMAC_ALG == ALG_ID_2)
			MAC_ENGINE = (Mac) CryptoUtils2.createHmac("HMACSHA256");
		else if (HMAC_ALG == ALG_ID_3)
			MAC_ENGINE = (Mac) CryptoUtils2.createHmac("HMACSHA384");
		else if (HMAC_ALG == ALG_ID_4)
			MAC_ENGINE = (Mac) CryptoUtils2.createHmac("HMACSHA512");
		else
			MAC_ENGINE = (Mac) CryptoUtils2.createHmac("HMACRIPEMD160");
		
		MAC_ENGINE.initialize();
		int macKeyLength = CryptoUtils2.hashSizeBits((Digest3) MAC_ENGINE) / 8;
		// The MAC key has the HMAC's output size. With HMAC-SHA256 and AES at 128, the KDF must
		// produce 16 + 32 = 48 bytes.
		int cipherKeyLength = CryptoUtils2.getRounds(cipher) / 8;
		
		byte[] secret = computeSharedSecret(privateKey, publicKey, INCLUDE_SHARED_INFO);
		
		// The encoded ephemeral point goes before the secret in the KDF input, tying the derived
		// keys to that point.
		if (INCLUDE_MAC_LABEL)
		{
			byte[] prefixed = new byte[header.length + secret.length];
			System.arraycopy(header, 0, prefixed, 0, header.length);
			System.arraycopy(secret, 0, prefixed, header.length, secret.length);
			secret = prefixed;
		}
		
		byte[] keyMaterial = kdfCounter(secret, KDF_INFO, kdfHash, cipherKeyLength + macKeyLength, KDF_MODE);
		
		byte[] cipherKey = new byte[cipherKeyLength];
		byte[] macKey = new byte[macKeyLength];
		
		// With 0 the cipher key comes first in the KDF output; otherwise the MAC key comes first.
		if (ORDER_SWAPPED == 0)
		{
			System.arraycopy(keyMaterial, 0, cipherKey, 0, cipherKeyLength);
			System.arraycopy(keyMaterial, cipherKeyLength, macKey, 0, macKeyLength);
		}
		else
		{
			System.arraycopy(keyMaterial, 0, macKey, 0, macKeyLength);
			System.arraycopy(keyMaterial, macKeyLength, cipherKey, 0, cipherKeyLength);
		}
		
		byte[] iv;
		// A configured non-empty IV is used; otherwise a zero-filled IV of getMode / 8 bytes.
		if (IV != null && IV.length > 0)
			iv = IV;
		else
			iv = new byte[CryptoUtils2.getMode(cipher) / 8];
		
		CryptoUtils2.setIvSize(cipher, CIPHER_PADDING);
		
		if (encrypt)
			CIPHER_ENGINE = cipher.newEncryptor(cipherKey, iv);
		else
			CIPHER_ENGINE = cipher.newDecryptor(cipherKey, iv);
		
		MAC_ENGINE.setKey(macKey);
	}

	/**
	 * Finishes the MAC after the ciphertext already fed in. It adds the label if present and, when
	 * asked, the label length in bits as an 8-byte value, or 8 zero bytes without a label, then
	 * finalises; a 5-byte label adds the value 40.
	 */
	private static byte[] computeMac(Mac mac, byte[] label, boolean appendLabelLength) throws QueryException
	{
		if (label != null)
			mac.transformBlock(label, 0, label.length, label, 0);
		if (appendLabelLength)
		{
			byte[] lengthBytes;
			if (label != null)
				lengthBytes = StringUtil4.longToBytes(label.length * 8L, 8);
			else
				lengthBytes = new byte[8];
			mac.transformBlock(lengthBytes, 0, lengthBytes.length, lengthBytes, 0);
		}
		mac.transformFinalBlock(EMPTY_BYTES, 0, 0);
		return CryptoUtils2.hashValue(mac);
	}

	/**
	 * Counter-mode KDF. Each block hashes the secret, then a 4-byte counter, then sharedInfo, and
	 * the blocks are concatenated with the last one cut to fit keyLength. The block count is
	 * ceil(keyLength / hashLength), so 48 bytes with SHA-256 gives 2. Mode 0 counts 0 to 1 and
	 * other modes 1 to 2, the same number of blocks.
	 */
	private static byte[] kdfCounter(byte[] secret, byte[] sharedInfo, Digest3 digest,
			int keyLength, int kdfMode) throws QueryException
	{
		int hashLength = CryptoUtils2.hashSizeBits(digest) / 8;
		int lastCounter = (keyLength - 1) / hashLength + 1;
		int counter;
		
		if (kdfMode == 0)
		{
			counter = 0;
			lastCounter--;
		}
		else
			counter = 1;
		
		if (sharedInfo == null)
			sharedInfo = EMPTY_BYTES;
		
		byte[] key = new byte[keyLength];
		int offset = 0;
		while (counter <= lastCounter)
		{
			byte[] counterBytes = StringUtil4.intToBytes(counter, 4);
			digest.initialize();
			digest.transformBlock(secret, 0, secret.length, secret, 0);
			
			digest.transformBlock(counterBytes, 0, counterBytes.length, counterBytes, 0);
			digest.transformFinalBlock(sharedInfo, 0, sharedInfo.length);
			
			byte[] block = CryptoUtils2.hashValue(digest);
			
			if (counter == lastCounter)
				System.arraycopy(block, 0, key, offset, Math.min(hashLength, keyLength - offset));
			else
				System.arraycopy(block, 0, key, offset, hashLength);
			offset += hashLength;
			counter++;
		}

		return key;
	}

	/**
	 * The same reference counts as equal, and a single null as unequal. Otherwise the arrays are
	 * compared after CryptoUtils2.stripLeadingZero, so encodings differing in leading zeros can
	 * match.
	 */
	private static boolean bytesEqual(byte[] first, byte[] second)
	{
		if (first == second)
			return true;
		else if (first == null || second == null)
			return false;
		else
			return java.util.Arrays.equals(CryptoUtils2.stripLeadingZero(first),
					CryptoUtils2.stripLeadingZero(second));
	}

	/**
	 * Checks a key against a domain. If both coordinates are given, each must be below the prime
	 * and the point must lie on the curve. If a scalar is given, it must be below the order, and
	 * with a full point the point must equal d·G. Problems give false rather than an exception.
	 */
	public static boolean verifyPublicKey(EcCurveParams domain, byte[] privateKey,
			byte[] publicX, byte[] publicY) throws QueryException
	{
		int xLength;
		int yLength;
		int keyLength;
		
		if (publicX == null)
			xLength = 0;
		else
			xLength = publicX.length;
		
		if (publicY == null)
			yLength = 0;
		else
			yLength = publicY.length;
		
		if (privateKey == null)
			keyLength = 0;
		else
			keyLength = privateKey.length;
		
		// Nothing to check: there is no private key and the point is incomplete.
		if (keyLength == 0 && (xLength == 0 || yLength == 0))
			return false;
		
		LargeInt curveA = new LargeInt();
		LargeInt curveB = new LargeInt();
		LargeInt prime = new LargeInt();
		LargeInt gx = new LargeInt();
		LargeInt gy = new LargeInt();
		LargeInt productX = new LargeInt();
		LargeInt productY = new LargeInt();
		LargeInt order = new LargeInt();
		LargeInt d = new LargeInt();
		LargeInt qx = new LargeInt();
		LargeInt qy = new LargeInt();

		LargeInt.fromByteRange(domain.prime, 0, domain.prime.length, prime);
		LargeInt.fromByteRange(domain.order, 0, domain.order.length, order);
		EcCurveParams.reduceField(domain.coefA, prime, curveA);
		EcCurveParams.reduceField(domain.coefB, prime, curveB);
		EcCurveParams.reduceField(domain.baseX, prime, gx);
		EcCurveParams.reduceField(domain.baseY, prime, gy);
		
		if (xLength > 0)
			EcCurveParams.reduceField(publicX, prime, qx);
		
		if (yLength > 0)
			EcCurveParams.reduceField(publicY, prime, qy);
		
		if (keyLength > 0)
			LargeInt.fromByteRange(privateKey, 0, privateKey.length, d);
		
		boolean valid = false;
		
		if (xLength > 0 && yLength > 0)
		{
			boolean inRange;
			if (domain.fieldType == 24577)
			{
				if (EcPointMath.comparePrime(qx, prime, prime) == -1 && 
				    EcPointMath.comparePrime(qy, prime, prime) == -1)
					inRange = true;
				else
					inRange = false;
			}
			else if (EcPointMath.compareBinary(qx, prime, prime) == -1 && 
			         EcPointMath.compareBinary(qy, prime, prime) == -1)
				inRange = true;
			else
				inRange = false;
			
			if (!inRange)
				return false;
			
			if (domain.fieldType == 24577)
				valid = EcPointMath.isOnCurvePrime(qx, qy, curveA, curveB, prime, domain.coefficientMode);
			else
				valid = EcPointMath.isOnCurveBinary(qx, qy, curveA, curveB, prime, domain.coefficientMode);
			
			if (!valid)
				return false;
		}
		
		if (keyLength > 0)
		{
			valid = LargeInt.isGreater(order, d);
			if (!valid)
				return false;
			else if (xLength > 0 && yLength > 0)
			{
				if (domain.fieldType == 24577)
				{
					EcPointMath.multiplyPrime(gx, gy, prime, curveA, d,
							domain.coefficientMode, productX, productY);

					valid = EcPointMath.comparePrime(qx, productX, prime) == 0 &&
					        EcPointMath.comparePrime(qy, productY, prime) == 0;
				}
				else
				{
					EcPointMath.multiplyBinary(gx, gy, curveA, curveB, prime,
							d, domain.coefficientMode, gx, productY);
					
					valid = EcPointMath.compareBinary(qx, productX, prime) == 0 && 
				            EcPointMath.compareBinary(qy, productY, prime) == 0;
				}
			}
		}
		return valid;
	}

	/**
	 * Numeric codes shared by the KDF, hash, HMAC, cipher and curve setters. Their meaning depends
	 * on the receiver: 1 is SHA256 in digestForCode but SHA224 in setupCipher.
	 */
	public final static int ALG_ID_0 = 0;
	public final static int ALG_ID_1 = 1;
	public final static int ALG_ID_2 = 2;
	public final static int ALG_ID_3 = 3;
	public final static int ALG_ID_4 = 4;
	public final static int ALG_ID_5 = 5;
	public final static int ALG_ID_6 = 6;
	public final static int ALG_ID_7 = 7;
	public final static int ALG_ID_8 = 8;
	public final static int ALG_ID_9 = 9;
	public final static int ALG_ID_10 = 10;
	public final static int ALG_ID_11 = 11;
	public final static int ALG_ID_12 = 12;
	public final static int ALG_ID_13 = 13;

	/**
	 * KDF names chosen by deriveKey on the USE_CNG path. deriveTlsKey compares KDF_TLS_PRF by
	 * reference, which matches because deriveKey passes this same field.
	 */
	public static String KDF_HASH = "HASH";
	public static String KDF_HMAC = "HMAC";
	public static String KDF_TLS_PRF = "TLS_PRF";
	public static String KDF_CONCAT = "SP800_56A_CONCAT";

	/**
	 * Match digestForCode: HASH_SHA1 to HASH_MD4 are its hash codes 0 to 5, and HMAC_SHA256 to
	 * HMAC_MD5 its HMAC codes 8 to 11.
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

	public static int KDF_TLS_PRF_CODE = 12;

	public final static int OPTION_OFF = 0;
	public final static int OPTION_ON = 1;
	public final static int OPTION_DEFAULT = 1;
	public final static int OPTION_STANDARD = 1;
	/**
	 * Mirror the setupCipher codes. For the hash, 0 to 4 run SHA1, SHA224, SHA256, SHA384, SHA512.
	 * HMAC code 5 is RIPEMD160. Cipher code 0 is 3DES and 1 is AES.
	 */
	public final static int ECIES_HASH_SHA1 = 0;
	public final static int ECIES_HASH_SHA224 = 1;
	public final static int ECIES_HASH_SHA256 = 2;
	public final static int ECIES_HASH_SHA384 = 3;
	public final static int ECIES_HASH_SHA512 = 4;
	public final static int ECIES_HMAC_SHA1 = 0;
	public final static int ECIES_HMAC_SHA224 = 1;
	public final static int ECIES_HMAC_SHA256 = 2;
	public final static int ECIES_HMAC_SHA384 = 3;
	public final static int ECIES_HMAC_SHA512 = 4;
	public final static int ECIES_HMAC_RIPEMD160 = 5;
	public final static int ECIES_CIPHER_3DES = 0;
	public final static int ECIES_CIPHER_AES = 1;
	/**
	 * Values of ORDER_SWAPPED as read by setupCipher: 0 puts the cipher key first in the KDF
	 * output.
	 */
	public final static int KEY_ORDER_NORMAL = 0;
	public final static int KEY_ORDER_SWAPPED = 1;

	private static String CURVE_NAME_P256 = "ECDSA_P256";
	private static String CURVE_NAME_P384 = "ECDSA_P384";
	private static String CURVE_NAME_P521 = "ECDSA_P521";

	private static String PROVIDER_NAME = "Microsoft Software Key Storage Provider";

	private static int KEY_VERSION = 2;

	/**
	 * Shared empty array, returned for empty results and substituted for null inputs.
	 */
	private static byte[] EMPTY_BYTES = new byte[0];

	private byte[] PRIVATE_KEY = null;

	/**
	 * A null PUBLIC_X means no key, which makes getParameters create or load one.
	 */
	private byte[] PUBLIC_X = null;
	private byte[] PUBLIC_Y = null;

	/**
	 * Curve index 0 to 2. ensureDomain resynchronises DOMAIN with it on use, not at the moment it
	 * changes.
	 */
	private int CURVE_ID;

	private EcCurveParams DOMAIN = null;

	private boolean USE_CNG;

	private boolean P1363_FORMAT = true;

	private boolean VALIDATE_KEYS = false;

	private int HASH_ALG = 0;
	private int HMAC_ALG = 0;
	private int CIPHER_ALG = 0;
	/**
	 * Passed to CryptoUtils2.setIvSize in setupCipher.
	 */
	private int CIPHER_PADDING = 2;
	private int KDF_MODE = 0;

	private boolean INCLUDE_SHARED_INFO = false;
	private boolean INCLUDE_MAC_LABEL = false;

	private byte[] KDF_INFO;
	private byte[] MAC_LABEL;
	private byte[] IV;
	private int ORDER_SWAPPED = 0;

	/**
	 * Per-message engines set by setupCipher and cleared by doFinalEncrypt. encryptFinal runs
	 * prepareMac when both are null.
	 */
	StreamCodec CIPHER_ENGINE;
	private Mac MAC_ENGINE;

	/**
	 * PENDING_HEADER holds the ephemeral point not yet emitted when encrypting, or not yet fully
	 * received when decrypting. PENDING_BLOCK holds bytes not yet processed, and HEADER_LENGTH is
	 * the point size updateDecrypt expects.
	 */
	private byte[] PENDING_HEADER;
	private byte[] PENDING_BLOCK;
	private int HEADER_LENGTH;
}
