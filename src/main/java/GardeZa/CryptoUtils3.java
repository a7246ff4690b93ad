/*
 * Static helpers over CryptoProvider2 create symmetric ciphers, digests, random generators and
 * asymmetric engines by name, forward single settings to those objects, and build on them for
 * signing, verification and RSA encryption. Signing and verification pick an engine by the runtime
 * type of the key object and get a fresh engine from the provider on each call. They import the
 * key, then sign or check a digest, or the raw message for Edwards keys with an unhashed
 * algorithm. The remaining methods check key sizes against KeySizeRange lists and convert between
 * two integer parts and a DER SEQUENCE of two INTEGERs. The only shared state is the static
 * CIPHER_PATTERN.
 */
package GardeZa;

import java.math.BigInteger;

public class CryptoUtils3
{
	/**
	 * createSymmetricCipher matches this against the whole name. Group 1 captures the base
	 * algorithm; the optional key size and -cbc or -ecb suffix are matched but not passed on. For
	 * example "aes256-cbc" gives group 1 "aes".
	 */
	private static RegexHelper2 CIPHER_PATTERN = new RegexHelper2("((?:3|triple)?des|aes-gcm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|chacha20-poly1305|chacha20|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);

	/**
	 * Each one-line helper below forwards a single value to the given object. setMaxLength and
	 * applyPaddingMode both call setMode, while setMinLength and applyCipherMode both call
	 * setPadding.
	 */
	public static void setMaxLength(BlockCipher2 cipher, int length)
	{
		cipher.setMode(length);
	}

	public static void setMinLength(BlockCipher2 cipher, int length)
	{
		cipher.setPadding(length);
	}

	/**
	 * Passes data to the cipher's setKey.
	 */
	public static void updateData(BlockCipher2 cipher, byte[] data) throws ConfigException
	{
		if (cipher instanceof BlockCipher2)
		{
			cipher.setKey(data);
		}
		else
			cipher.setKey(data);
	}

	/**
	 * Passes data to the cipher's setIv; getOutput reads it back with getIv.
	 */
	public static void processBlock(BlockCipher2 cipher, byte[] data) throws CryptoException3
	{
		if (cipher instanceof BlockCipher2)
		{
			cipher.setIv(data);
		}
		else
			cipher.setIv(data);
	}

	public static byte[] getOutput(BlockCipher2 cipher) throws ConfigException
	{
		return cipher.getIv();
	}

	/**
	 * setFlags and setKeySize both call setKeySize, and getStatus and getKeySize both read it
	 * back.
	 */
	public static void setFlags(BlockCipher2 cipher, int flags) throws CryptoException3
	{
		cipher.setKeySize(flags);
	}

	public static int getStatus(BlockCipher2 cipher) throws ConfigException
	{
		return cipher.getKeySize();
	}

	public static int getLength(BlockCipher2 cipher)
	{
		return cipher.getBlockSize();
	}

	/**
	 * Passes the name to the provider as given, while createSymmetricCipher first reduces it to
	 * the base algorithm.
	 */
	public static BlockCipher2 create(String name) throws CryptoException3
	{
		return CryptoProvider2.getProvider().createSymmetricAlgorithm(name);
	}

	public static int getKeySize(BlockCipher2 cipher) throws CryptoException3
	{
		return cipher.getKeySize();
	}

	public static void setKeySize(BlockCipher2 cipher, int size) throws CryptoException3
	{
		cipher.setKeySize(size);
	}

	public static int getBlockSize(BlockCipher2 cipher)
	{
		return cipher.getBlockSize();
	}

	public static void applyPaddingMode(BlockCipher2 cipher, int mode)
	{
		cipher.setMode(mode);
	}

	public static void applyCipherMode(BlockCipher2 cipher, int padding)
	{
		cipher.setPadding(padding);
	}

	public static void setSecurityLevel(AsymmetricAlgorithm buffer, int level) throws CryptoException3
	{
		buffer.setKeySize(level);
	}

	public static int getMinValue(CipherInstance instance)
	{
		return instance.getMinValue();
	}

	public static int getMaxValue(CipherInstance instance)
	{
		return instance.getMaxValue();
	}

	public static int getCount(HashAlgorithm digest)
	{
		return digest.getDigestLength();
	}

	public static byte[] getBytes(HashAlgorithm digest)
	{
		return digest.getDigestValue();
	}

	public static void setKeyData(BinaryValue4 cipher, byte[] key) throws CryptoException3
	{
		cipher.setKey(key);
	}

	/**
	 * A name that does not fully match CIPHER_PATTERN is rejected with ConfigException before the
	 * provider is asked.
	 */
	public static BlockCipher2 createSymmetricCipher(String name) throws CryptoException3
	{
		MatcherScanner match = CIPHER_PATTERN.matcher(name);
		if (match.matches())
			return CryptoProvider2.getProvider().createSymmetricAlgorithm(match.group(1));
		throw new ConfigException("Symmetric algorithm \"" + name + "\" is not supported.");
	}

	public static RandomGenerator createHash(String name) throws CryptoException3
	{
		return CryptoProvider2.getProvider().createRandomGenerator(name);
	}

	/**
	 * Same as createHash, but a CryptoException3 from the provider yields null instead of
	 * propagating.
	 */
	public static RandomGenerator tryCreateHash(String name)
	{
		RandomGenerator result = null;
		try
		{
			result = CryptoProvider2.getProvider().createRandomGenerator(name);
		}
		catch (CryptoException3 e)
		{
			// not available: null is returned
		}
		return result;
	}

	public static HashAlgorithm createMac(String name) throws CryptoException3
	{
		return CryptoProvider2.getProvider().createHashAlgorithm(name);
	}

	public static HashAlgorithm createKeyAgreement(String name) throws CryptoException3
	{
		return CryptoProvider2.getProvider().createHashAlgorithmAlias(name);
	}

	public static byte[] transformAll(String algorithm, byte[] data) throws CryptoException3
	{
		return transformRange(algorithm, data, 0, data.length);
	}

	/**
	 * Another name for transformAll.
	 */
	public static byte[] hash(String algorithm, byte[] data) throws CryptoException3 { return transformAll(algorithm, data); }

	/**
	 * Gets a new HashAlgorithm through createMac on every call and digests only the length bytes
	 * starting at offset.
	 */
	public static byte[] transformRange(String algorithm, byte[] data, int offset, int length) throws CryptoException3
	{
		return createMac(algorithm).computeRange(data, offset, length);
	}

	public static BinaryValue4 createKeyFactory(String name) throws CryptoException3
	{
		return CryptoProvider2.getProvider().createKeyedHashAlgorithm(name);
	}

	public static AsymmetricAlgorithm createKeyPairGenerator(String name) throws CryptoException3
	{
		return CryptoProvider2.getProvider().createAsymmetricAlgorithm(name);
	}

	public static byte[] randomBytes(int count)
	{
		byte[] result = new byte[count];
		fillRandomRange(result, 0, count);
		return result;
	}

	public static byte[] randomBytesFrom(RandomGenerator random, int count)
	{
		byte[] result = new byte[count];
		fillRandomRangeFrom(random, result, 0, count);
		return result;
	}

	public static void fillRandom(byte[] buffer)
	{
		fillRandomRange(buffer, 0, buffer.length);
	}

	public static void fillRandomFrom(RandomGenerator random, byte[] buffer)
	{
		fillRandomRangeFrom(random, buffer, 0, buffer.length);
	}

	/**
	 * randomBytes and fillRandom end here and draw from the generator that tryCreateHash returns
	 * for the name "RNG"; the From variants use the caller's generator instead.
	 */
	public static void fillRandomRange(byte[] buffer, int offset, int length)
	{
		fillRandomRangeFrom(tryCreateHash("RNG"), buffer, offset, length);
	}

	/**
	 * Fills at most the space left after offset: count = min(length, buffer.length - offset). With
	 * a 10-byte buffer, offset 8 and length 5, count is 2 and only buffer[8] and buffer[9] change.
	 * An offset past the end makes count negative, and the array allocation throws
	 * NegativeArraySizeException.
	 */
	public static void fillRandomRangeFrom(RandomGenerator random, byte[] buffer, int offset, int length)
	{
		int count = Math.min(length, buffer.length - offset);
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		System.arraycopy(bytes, 0, buffer, offset, count);
	}

	/**
	 * Edwards keys with an algorithm that ByteUtils.isUnhashedAlgorithm accepts are signed over
	 * the raw message with non-prehashed EdDSA. Every other case hashes data with
	 * createMac(algorithm) and signs that digest through signWithDefaults.
	 */
	public static byte[] signData(Object key, byte[] data, String algorithm) throws CryptoException3
	{
		if (key instanceof EccKeyParams)
		{
			EccKeyParams ecKey = (EccKeyParams) key;
			if (CurveRegistry.isEdwardsParams(ecKey) && ByteUtils.isUnhashedAlgorithm(algorithm))
			{
				CurveRegistry signer = (CurveRegistry) createKeyPairGenerator("EdDSA");
				signer.setPreHashed(false);
				signer.setLegacyMode(false);
				signer.importKey(ecKey);
				return signer.signMessage(data);
			}
		}
		return signWithDefaults(key, createMac(algorithm).compute(data), algorithm);
	}

	public static byte[] signWithDefaults(Object key, byte[] hash, String algorithm) throws CryptoException3
	{
		return signWithFlag(key, hash, algorithm, false);
	}

	/**
	 * Reuses algorithm as the mask algorithm and passes salt length -1, rawSignature false and
	 * includeAlgorithm true.
	 */
	public static byte[] signWithFlag(Object key, byte[] hash, String algorithm, boolean forceSha1) throws CryptoException3
	{
		return signFull(key, hash, algorithm, forceSha1, algorithm, -1, false, true);
	}

	public static byte[] signWithOptions(Object key, byte[] hash, String algorithm, boolean forceSha1, String maskAlgorithm, int saltLength, boolean rawSignature) throws CryptoException3
	{
		return signFull(key, hash, algorithm, forceSha1, maskAlgorithm, saltLength, rawSignature, true);
	}

	/**
	 * Picks the engine from the key's type: EncryptedKeyParts goes to RSA, DsaParams to DSA and
	 * EccKeyParams to EdDSA or ECDSA. Any other type ends in ConfigException. rawSignature affects
	 * only DSA and EC, and includeAlgorithm affects only RSA.
	 */
	public static byte[] signFull(Object key, byte[] hash, String algorithm, boolean forceSha1, String maskAlgorithm, int saltLength, boolean rawSignature, boolean includeAlgorithm) throws CryptoException3
	{
		if (key instanceof EncryptedKeyParts)
		{
			RsaEngine rsa = (RsaEngine) createKeyPairGenerator("RSA");
			rsa.setKey((EncryptedKeyParts) key);
			// With includeAlgorithm false, the algorithm name is left out of the RSA sign call.
			if (includeAlgorithm)
				return rsa.sign(hash, algorithm, forceSha1, maskAlgorithm, saltLength);
			return rsa.sign(hash, forceSha1, maskAlgorithm, saltLength);
		}
		else if (key instanceof DsaParams)
		{
			DsaSignature dsa = (DsaSignature) createKeyPairGenerator("DSA");
			dsa.importKey((DsaParams) key);
			// rawSignature switches the DSA engine to signature format 1.
			if (rawSignature)
				dsa.setSigFormat(1);
			return dsa.signHash(hash, algorithm);
		}
		else if (key instanceof EccKeyParams)
		{
			EccKeyParams ecKey = (EccKeyParams) key;
			CurveRegistry signer;
			// Edwards keys get a digest here, so EdDSA is set to prehashed mode, unlike the
			// raw-message branch in signData.
			if (CurveRegistry.isEdwardsParams(ecKey))
			{
				signer = (CurveRegistry) createKeyPairGenerator("EdDSA");
				signer.setPreHashed(true);
			}
			else
				signer = (CurveRegistry) createKeyPairGenerator("ECDSA");
			signer.importKey(ecKey);
			// For EC keys, rawSignature turns IEEE format off.
			if (rawSignature)
				signer.setIeeeFormat(false);
			return signer.signDigest(hash);
		}
		throw new ConfigException("Cannot use \"" + key.toString() + "\" algorithm for data signing.");
	}

	/**
	 * Any CryptoException3, including an unsupported algorithm name, comes back as false rather
	 * than being thrown.
	 */
	public static boolean verifySignature(Object key, byte[] signature, byte[] data, String algorithm)
	{
		try
		{
			if (key instanceof EccKeyParams)
			{
				EccKeyParams ecKey = (EccKeyParams) key;
				// Mirrors signData: Edwards keys with an unhashed algorithm are checked against
				// the raw message, and everything else against the digest from
				// createMac(algorithm).
				if (CurveRegistry.isEdwardsParams(ecKey) && ByteUtils.isUnhashedAlgorithm(algorithm))
				{
					CurveRegistry verifier = (CurveRegistry) createKeyPairGenerator("EdDSA");
					verifier.setPreHashed(false);
					verifier.setLegacyMode(false);
					verifier.importKey(ecKey);
					return verifier.verifyMessage(data, signature);
				}
			}
			byte[] hash = createMac(algorithm).compute(data);
			return verifyWithDefaults(key, signature, hash, algorithm);
		}
		catch (CryptoException3 e)
		{
			return false;
		}
	}

	/**
	 * Defaults match signWithFlag: no forced SHA-1, algorithm reused as mask algorithm, salt
	 * length -1 and includeAlgorithm true.
	 */
	public static boolean verifyWithDefaults(Object key, byte[] signature, byte[] hash, String algorithm)
	{
		return verifyFull(key, signature, hash, algorithm, false, algorithm, -1, true);
	}

	public static boolean verifyWithOptions(Object key, byte[] signature, byte[] hash, String algorithm, boolean forceSha1, String maskAlgorithm, int saltLength)
	{
		return verifyFull(key, signature, hash, algorithm, forceSha1, maskAlgorithm, saltLength, true);
	}

	public static boolean verifyFull(Object key, byte[] signature, byte[] hash, String algorithm, boolean forceSha1, String maskAlgorithm, int saltLength, boolean includeAlgorithm)
	{
		try
		{
			// RSA gets includeAlgorithm as an argument, while signFull uses it to choose between
			// two sign overloads.
			if (key instanceof EncryptedKeyParts)
			{
				RsaEngine rsa = (RsaEngine) createKeyPairGenerator("RSA");
				rsa.setKey((EncryptedKeyParts) key);
				return rsa.verify(hash, algorithm, signature, forceSha1, maskAlgorithm, saltLength, includeAlgorithm);
			}
			// Edwards keys are verified with prehashed EdDSA, matching signFull; other
			// EccKeyParams keys are verified with ECDSA.
			if (key instanceof EccKeyParams)
			{
				CurveRegistry verifier;
				if (CurveRegistry.isEdwardsParams((EccKeyParams) key))
				{
					verifier = (CurveRegistry) createKeyPairGenerator("EdDSA");
					verifier.setPreHashed(true);
				}
				else
					verifier = (CurveRegistry) createKeyPairGenerator("ECDSA");
				verifier.importKey((EccKeyParams) key);
				return verifier.verifyDigest(hash, signature);
			}
			// Any key that is neither RSA nor EC is cast to DsaParams. Another type fails the
			// cast with a ClassCastException, which the catch below does not handle.
			DsaSignature dsa = (DsaSignature) createKeyPairGenerator("DSA");
			dsa.importKey((DsaParams) key);
			return dsa.verifyHash(hash, algorithm, signature);
		}
		catch (CryptoException3 e)
		{
			return false;
		}
	}

	public static byte[] encryptData(Object key, byte[] data, boolean padding) throws CryptoException3
	{
		return encryptFull(key, data, padding, null, null, null);
	}

	/**
	 * Only EncryptedKeyParts keys encrypt, through the RSA engine, with label, parameters and
	 * hashAlgorithm passed along. A DsaParams key only changes the name in the ConfigException
	 * message from UNKNOWN to DSA.
	 */
	public static byte[] encryptFull(Object key, byte[] data, boolean padding, byte[] label, Object parameters, String hashAlgorithm) throws CryptoException3
	{
		String algorithmName = "UNKNOWN";
		if (key instanceof EncryptedKeyParts)
		{
			RsaEngine rsa = (RsaEngine) createKeyPairGenerator("RSA");
			rsa.setKey((EncryptedKeyParts) key);
			return rsa.encrypt(data, padding, label, parameters, hashAlgorithm);
		}
		else if (key instanceof DsaParams)
			algorithmName = "DSA";
		throw new ConfigException("Algorithm \"" + algorithmName + "\" cannot be used to for public-key data encryption.");
	}

	public static byte[] decryptData(Object key, byte[] data, boolean padding) throws CryptoException3
	{
		return decryptFull(key, data, padding, null, null, null);
	}

	/**
	 * Mirrors encryptFull: only RSA keys decrypt, and any other key type ends in ConfigException.
	 */
	public static byte[] decryptFull(Object key, byte[] data, boolean padding, byte[] label, Object parameters, String hashAlgorithm) throws CryptoException3
	{
		String algorithmName = "UNKNOWN";
		if (key instanceof EncryptedKeyParts)
		{
			RsaEngine rsa = (RsaEngine) createKeyPairGenerator("RSA");
			rsa.setKey((EncryptedKeyParts) key);
			return rsa.decrypt(data, padding, label, parameters, hashAlgorithm);
		}
		else if (key instanceof DsaParams)
			algorithmName = "DSA";
		throw new ConfigException("Algorithm \"" + algorithmName + "\" cannot be used to for public-key data decryption.");
	}

	/**
	 * BigInteger.toByteArray returns two's-complement bytes, so a positive value whose top bit is
	 * set gains a leading zero byte, which is removed here. For 128 the array is {0x00, 0x80} and
	 * the result is {0x80}.
	 */
	public static byte[] toUnsignedBytes(BigInteger value)
	{
		return stripLeadingZero(value.toByteArray());
	}

	/**
	 * Removes at most one leading zero byte. For zero, {0x00} becomes an empty array. An empty
	 * input throws ArrayIndexOutOfBoundsException at bytes[0].
	 */
	public static byte[] stripLeadingZero(byte[] bytes)
	{
		if (bytes[0] == 0)
		{
			int length = bytes.length - 1;
			byte[] trimmed = new byte[length];
			System.arraycopy(bytes, 1, trimmed, 0, length);
			bytes = trimmed;
		}
		return bytes;
	}

	/* Key parameter array access methods */

	public static int getMinKeySize(KeySizeRange range)
	{
		return range.getMinSize();
	}

	public static int getMaxKeySize(KeySizeRange range)
	{
		return range.getMaxSize();
	}

	public static int getKeyIncrement(KeySizeRange range)
	{
		return range.getIncrement();
	}

	/**
	 * A size is valid if some range contains it and it lies a whole number of increments above
	 * that range's minimum; an increment of 0 allows only the minimum. With range 128..256 step
	 * 64, 192 passes because (192 - 128) % 64 == 0, while 160 fails. An empty array gives false.
	 */
	public static boolean isValidKeySize(KeySizeRange[] ranges, int size)
	{
		for (int i = 0; i < ranges.length; i++)
		{
			KeySizeRange range = ranges[i];
			if (size >= getMinKeySize(range) && size <= getMaxKeySize(range) && (getKeyIncrement(range) == 0 ? size == getMinKeySize(range) : (size - getMinKeySize(range)) % getKeyIncrement(range) == 0))
				return true;
		}
		return false;
	}

	/**
	 * Always throws. The message uses the smallest minimum and largest maximum over all ranges and
	 * the first nonzero increment. A value of 0 counts as unset, so with no ranges all three read
	 * 0.
	 */
	public static void throwInvalidKeySize(KeySizeRange[] ranges) throws ConfigException
	{
		int min = 0, max = 0, step = 0;
		for (int i = 0; i < ranges.length; i++)
		{
			KeySizeRange range = ranges[i];
			if (min == 0 || getMinKeySize(range) < min)
				min = getMinKeySize(range);
			if (max == 0 || getMaxKeySize(range) > max)
				max = getMaxKeySize(range);
			if (step == 0)
				step = getKeyIncrement(range);
		}
		throw new ConfigException("Invalid key size: must be a multiple of " + step + " bits between " + min + " and " + max + ".");
	}

	/**
	 * Reads a DER SEQUENCE (tag 48) holding two INTEGERs (tag 2) and copies their contents into
	 * parts.firstBytes and parts.secondBytes. Short input, a wrong tag or a length running past
	 * the array returns false. firstBytes may already be set when the second part fails.
	 */
	public static boolean parseSignatureParts(byte[] data, ByteArrayPair parts)
	{
		int dataLength = data == null ? 0 : data.length;
		if (dataLength < 6)
			return false;
		int pos = 0, length = 0;
		if (data[pos++] != 48)
			return false;
		// A length byte with bit 0x80 set is long form: its low seven bits give the number of
		// length bytes that follow, at most four. For 30 81 88 that number is 1 and the length is
		// 0x88 = 136.
		length = data[pos++] & 0xff;
		if ((length & 0x80) > 0)
		{
			int lengthBytes = length & ~0x80;
			if (lengthBytes > 4)
				return false;
			length = 0;
			for (int i = 0; i < lengthBytes; i++)
			{
				if (pos >= dataLength)
					return false;
				length = length << 8 | data[pos++] & 0xff;
			}
		}
		if (pos + length > dataLength)
			return false;
		if (data[pos++] != 2)
			return false;
		// Each INTEGER length is read as a single short-form byte.
		int partLength = data[pos++] & 0xff;
		if (pos + partLength > dataLength)
			return false;
		parts.firstBytes = new byte[partLength];
		System.arraycopy(data, pos, parts.firstBytes, 0, partLength);
		pos = pos + partLength;
		if (pos >= dataLength)
			return false;
		if (data[pos++] != 2)
			return false;
		partLength = data[pos++] & 0xff;
		if (pos + partLength > dataLength)
			return false;
		parts.secondBytes = new byte[partLength];
		System.arraycopy(data, pos, parts.secondBytes, 0, partLength);
		return true;
	}

	/**
	 * Adjusts big-endian integer bytes so DER reads them as non-negative and minimal. If the first
	 * byte has its top bit set, a zero byte is prepended, so {0x80, 0x01} becomes {0x00, 0x80,
	 * 0x01}. Otherwise one redundant leading zero is dropped, so {0x00, 0x01, 0x02} becomes {0x01,
	 * 0x02}. A single-byte input is returned unchanged.
	 */
	public static byte[] normalizeSignedInt(byte[] value)
	{
		byte[] result = value;
		int length = value.length;
		boolean adjust = length > 1 && (value[0] & 0xff) >= 0x80;
		if (adjust)
		{
			value = new byte[length + 1];
			System.arraycopy(result, 0, value, 1, length);
			result = value;
		}
		// After a prepend value[1] has its top bit set, so this step cannot undo it.
		adjust = length > 2 && value[0] == 0 && (value[1] & 0xff) < 0x80;
		if (adjust)
		{
			result = new byte[length - 1];
			System.arraycopy(value, 1, result, 0, result.length);
		}
		return result;
	}

	/**
	 * Builds SEQUENCE { INTEGER first, INTEGER second } from the normalized parts, the reverse of
	 * parseSignatureParts.
	 */
	public static byte[] encodeDerSignature(byte[] first, byte[] second)
	{
		int pos = 0, contentLength = 0;
		first = normalizeSignedInt(first);
		second = normalizeSignedInt(second);
		// The extra 4 bytes are the tag and length byte of each INTEGER. Two 32-byte parts that
		// need no adjustment give 68, encoded as 30 44 with 70 bytes in total.
		contentLength = first.length + second.length + 4;
		byte[] encoded;
		// When bit 0x80 of the content length is set, the length goes out as 0x81 followed by one
		// byte. Two 66-byte parts that need no adjustment give 136, so the header is 30 81 88 and
		// the result is 139 bytes.
		if ((contentLength & 0x80) > 0)
		{
			encoded = new byte[contentLength + 3];
			encoded[pos++] = 48;
			encoded[pos++] = (byte) 0x81;
		}
		else
		{
			encoded = new byte[contentLength + 2];
			encoded[pos++] = 48;
		}
		encoded[pos++] = (byte) (contentLength & 0xff);
		encoded[pos++] = 2;
		encoded[pos++] = (byte) (first.length & 0xff);
		System.arraycopy(first, 0, encoded, pos, first.length);
		pos = pos + first.length;
		encoded[pos++] = 2;
		encoded[pos++] = (byte) (second.length & 0xff);
		System.arraycopy(second, 0, encoded, pos, second.length);
		return encoded;
	}
}
