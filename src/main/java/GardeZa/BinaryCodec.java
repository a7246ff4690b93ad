/*
 * Static helpers that connect callers to the default provider in CryptoProviderRegistry. Names
 * resolve to symmetric, hash, MAC and asymmetric engines, and thin wrappers set modes, padding,
 * keys, IVs and sizes on them. Signing, verification and public-key encryption dispatch on the
 * runtime class of the key bean (EncryptedKeyParts, DsaParams, EccKeyParams) and fetch a fresh
 * engine per call. Engine failures of the wider CryptoException3 go through toCryptoException so
 * callers see CryptoException, while the verify methods answer false instead. Other helpers fill
 * buffers with random bytes, check key sizes against KeySizeRange tables, search for primes in a
 * residue class, and read and write the DER SEQUENCE of two INTEGERs holding r and s.
 */
package GardeZa;

import java.math.BigInteger;
import java.util.Random;

public class BinaryCodec {
	/**
	 * Group 1 captures only the base algorithm name, with an optional "3" or "triple" before
	 * "des"; key-length and -cbc/-ecb suffixes may follow, but getSymmetricCipher passes just
	 * group 1 on. Example: "aes256-cbc" puts "aes" in group 1, then matches "256" and "-cbc", so
	 * the provider is asked for "aes". The lookbehinds tie "128" to a preceding "aes" and "-ede"
	 * to a preceding 3des or tripledes.
	 */
	private static RegexPattern cipherPattern = new RegexPattern(
			"((?:3|triple)?"
					+ "des|aes-gcm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|chacha20-poly1305|chacha20|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?"
					+ "((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?" + "(?:-(cbc|ecb))?"
					+ "", 4);
	public static void setMode(BlockCipher2 cipher, int value) {
		cipher.setMode(value);
	}
	/**
	 * Alias of setMode; setPaddingMode below does the same for setPadding.
	 */
	public static void setCipherMode(BlockCipher2 cipher, int value) { setMode(cipher, value); }
	public static void setPadding(BlockCipher2 cipher, int value) {
		cipher.setPadding(value);
	}
	public static void setPaddingMode(BlockCipher2 cipher, int value) { setPadding(cipher, value); }
	/**
	 * Hands the bytes to the cipher as its key; when the cipher is an AeadCipher2 the call is made
	 * through that type, so its own setKey is the one bound.
	 */
	public static void updateData(BlockCipher2 cipher, byte[] bytes) throws CryptoException {
		if (cipher instanceof AeadCipher2)
			((AeadCipher2) cipher).setKey(bytes);
		else
			cipher.setKey(bytes);
	}
	/**
	 * Same dispatch as updateData, but the bytes become the IV; this method declares
	 * CryptoException3 where updateData declares CryptoException.
	 */
	public static void finishData(BlockCipher2 cipher, byte[] bytes) throws CryptoException3 {
		if (cipher instanceof AeadCipher2)
			((AeadCipher2) cipher).setIv(bytes);
		else
			cipher.setIv(bytes);
	}
	public static void setIvLength(BlockCipher2 cipher, int length) throws CryptoException {
		cipher.setIvLength(length);
	}
	public static int getBlockSize(BlockCipher2 cipher) throws CryptoException {
		return cipher.getBlockSize();
	}
	public static int getKeySize(BlockCipher2 cipher) throws CryptoException {
		return cipher.getKeySize();
	}
	public static void setKeySize(BlockCipher2 cipher, int value) throws CryptoException3 {
		cipher.setKeySize(value);
	}
	public static void setKeyBits(AsymmetricAlgorithm element, int value) throws CryptoException3 {
		element.setKeySize(value);
	}
	public static int getMaxInputSize(AsymmetricAlgorithm element) throws CryptoException {
		return element.getKeySize();
	}
	public static int getKeyBits(AsymmetricAlgorithm element) throws CryptoException { return getMaxInputSize(element); }
	public static void applyKeyBits(AsymmetricAlgorithm element, int value) throws CryptoException3 { setKeyBits(element, value); }
	/**
	 * Asks the concrete engine for its key in its own way (generateKey, exportKey or createKey),
	 * passing the flag through. createCertificate calls it with true right after setKeyBits and
	 * casts the result to EncryptedKeyParts or DsaParams. Engines of any other class fail with
	 * CryptoException.
	 */
	public static Object processAsymmetric(AsymmetricAlgorithm element, boolean encrypt) throws CryptoException3 {
		if (element instanceof RsaEngine)
			return ((RsaEngine) element).generateKey(encrypt);
		else if (element instanceof DsaSignature)
			return ((DsaSignature) element).exportKey(encrypt);
		else if (element instanceof ElGamalCipher3)
			return ((ElGamalCipher3) element).createKey(encrypt);
		else if (element instanceof CurveRegistry)
			return ((CurveRegistry) element).exportKey(encrypt);
		throw new CryptoException("Invalid asymmetric algorithm");
	}
	public static int getHashLength(ByteHolder list) {
		return list.getBlockSize();
	}
	public static int getHashLength(BlockTransform2 transform) { return transform.getBlockSize(); }
	public static int getTagSize(HashAlgorithm element) {
		return element.getDigestLength();
	}
	public static int getMacLength(BinaryValue4 mac) { return getTagSize(mac); }
	/**
	 * Casts to HashAlgorithm, so a ByteHolder that is not one throws ClassCastException;
	 * getNonce(ByteHolder) below uses the same cast.
	 */
	public static int getTagSize(ByteHolder hash) { return getTagSize((HashAlgorithm) hash); }
	/**
	 * Maps a hash name, as compared by ByteUtil2.equalsName, to its digest width in bits, for
	 * example "sha384" to 384; any name not listed gives -1.
	 */
	public static int digestSizeBits(String algorithm) {
		if (ByteUtil2.equalsName(algorithm, "sha1"))
			return 160;
		else if (ByteUtil2.equalsName(algorithm, "sha256"))
			return 256;
		else if (ByteUtil2.equalsName(algorithm, "sha224"))
			return 224;
		else if (ByteUtil2.equalsName(algorithm, "sha384"))
			return 384;
		else if (ByteUtil2.equalsName(algorithm, "sha512"))
			return 512;
		else if (ByteUtil2.equalsName(algorithm, "md5"))
			return 128;
		else
			return -1;
	}
	/**
	 * Returns the finished digest; decryptAesPkcs8 reads it after feeding a counter block and the
	 * password.
	 */
	public static byte[] getNonce(HashAlgorithm element) {
		return element.getDigestValue();
	}
	public static byte[] doFinal(BinaryValue4 mac) throws CryptoException {
		try {
			return CryptoFactory.doFinal(mac);
		} catch (CryptoException3 ex) {
			throw toCryptoException(ex);
		}
	}
	/**
	 * The engines below throw the wider CryptoException3 (ValidationException for a key they
	 * cannot take); the methods of this class report CryptoException, as their callers catch.
	 */
	private static CryptoException toCryptoException(CryptoException3 ex) {
		// An exception that already is a CryptoException is returned unchanged; any other is
		// copied into a new CryptoException with the same message and the original set as cause,
		// so its stack trace is kept.
		if (ex instanceof CryptoException)
			return (CryptoException) ex;
		CryptoException result = new CryptoException(ex.getMessage());
		result.initCause(ex);
		return result;
	}
	public static byte[] getNonce(ByteHolder hash) { return getNonce((HashAlgorithm) hash); }
	public static void setMacKey(BinaryValue4 mac, byte[] value) throws CryptoException {
		mac.setData(value);
	}
	/**
	 * Only group 1 of cipherPattern reaches createKeyGenerator, so mode and key length written in
	 * the name are not applied here; KeyUtil passes "3des" and "aes" and then calls setMode and
	 * setPadding itself. A name the pattern does not match raises CryptoException quoting it.
	 */
	public static BlockCipher2 getSymmetricCipher(String key) throws CryptoException {
		LineReader matcher = cipherPattern.matcher(key);
		if (matcher.found())
			return CryptoProviderRegistry.getDefaultProvider().createKeyGenerator(matcher.group(1));
		else
			throw new CryptoException("Symmetric algorithm \"" + key + "\" is not supported.");
	}
	public static ByteTransformer getRandomGenerator(String cipherName) throws CryptoException {
		return CryptoProviderRegistry.getDefaultProvider().createKeyFactory(cipherName);
	}
	/**
	 * Same lookup as getRandomGenerator, but a CryptoException from the provider yields null
	 * instead of propagating.
	 */
	public static ByteTransformer findRandomGenerator(String cipherName) {
		ByteTransformer random = null;
		try {
			random = CryptoProviderRegistry.getDefaultProvider().createKeyFactory(cipherName);
		} catch (CryptoException ignored) {}
		return random;
	}
	/**
	 * The engine comes from the provider's createMac and is typed as HashAlgorithm;
	 * transformRange, signData and verifySignature use it to digest, and decryptAesPkcs8 asks it
	 * for "SHA1".
	 */
	public static HashAlgorithm getCipher(String key) throws CryptoException {
		return CryptoProviderRegistry.getDefaultProvider().createMac(key);
	}
	public static HashAlgorithm getStreamCipher(String key) throws CryptoException {
		return CryptoProviderRegistry.getDefaultProvider().createCipher(key);
	}
	public static BinaryValue4 getMac(String key) throws CryptoException {
		return CryptoProviderRegistry.getDefaultProvider().createSignature(key);
	}
	/**
	 * Built by the provider's createHash; callers ask for "RSA", "DSA", "ECDSA" or "EdDSA" and
	 * cast the result to RsaEngine, DsaSignature or CurveRegistry, which throws ClassCastException
	 * if another class comes back.
	 */
	public static AsymmetricAlgorithm getAsymmetricCipher(String key) throws CryptoException {
		return CryptoProviderRegistry.getDefaultProvider().createHash(key);
	}
	public static byte[] transform(String hash, byte[] data) throws CryptoException {
		return transformRange(hash, data, 0, data.length);
	}
	/**
	 * A new engine is created per call, so no digest state carries over; the digest covers
	 * data[offset, offset + size).
	 */
	public static byte[] transformRange(String hash, byte[] data, int offset, int size) throws CryptoException {
		HashAlgorithm transformer = getCipher(hash);
		return transformer.digestSlice(data, offset, size);
	}
	public static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		fillRandomRange(bytes, 0, length);
		return bytes;
	}
	public static byte[] randomBytesFrom(ByteTransformer random, int length) {
		byte[] bytes = new byte[length];
		fillRandomRangeFrom(random, bytes, 0, length);
		return bytes;
	}
	public static void fillRandom(byte[] buffer) {
		fillRandomRange(buffer, 0, buffer.length);
	}
	public static void fillRandomFrom(ByteTransformer random, byte[] buffer) {
		fillRandomRangeFrom(random, buffer, 0, buffer.length);
	}
	/**
	 * Looks up the generator named "RNG" on every call rather than keeping one.
	 */
	public static void fillRandomRange(byte[] buffer, int from, int length) {
		ByteTransformer random = findRandomGenerator("RNG");
		fillRandomRangeFrom(random, buffer, from, length);
	}
	/**
	 * The count is clipped to the room left after from, so an over-long length never writes past
	 * the end. Example: a 10-byte buffer, from 6 and length 8 give len 4 and fill indexes 6 to 9.
	 * decodeBlock receives a temporary array of exactly len bytes, which is then copied in; a from
	 * beyond the buffer end makes len negative and new byte[len] throws
	 * NegativeArraySizeException.
	 */
	public static void fillRandomRangeFrom(ByteTransformer random, byte[] buffer, int from, int length) {
		int len = Math.min(length, buffer.length - from);
		byte[] temp = new byte[len];
		random.decodeBlock(temp);
		System.arraycopy(temp, 0, buffer, from, len);
	}
	/**
	 * The nonce argument is the message. For an Edwards-curve key with a hash name that
	 * ByteUtil2.isPureName accepts, the whole message goes to EdDSA with pre-hashing and legacy
	 * mode off and no digest is taken; every other case digests the message with the named hash
	 * and signs that digest through signDataDefault.
	 */
	public static byte[] signData(Object key, byte[] nonce, String hash) throws CryptoException {
		if (key instanceof EccKeyParams) {
			EccKeyParams eccParams = (EccKeyParams) key;
			if (CurveRegistry.isEdwardsParams(eccParams) && ByteUtil2.isPureName(hash)) {
				CurveRegistry ecc = (CurveRegistry) getAsymmetricCipher("EdDSA");
				ecc.setPreHashed(false);
				ecc.setLegacyMode(false);
				ecc.importKey(eccParams);
				return ecc.signMessage(nonce);
			}
		}
		return signDataDefault(key, getCipher(hash).digest(nonce), hash);
	}
	public static byte[] signDataDefault(Object key, byte[] nonce, String hash) throws CryptoException {
		return signDataWithFlag(key, nonce, hash, false);
	}
	/**
	 * Uses the hash name as both mgf and digest name, with digestBits -1, IEEE format off and
	 * legacyCurve on, so an RSA key takes the sign overload that receives mgf.
	 */
	public static byte[] signDataWithFlag(Object key, byte[] nonce, String hash, boolean padFlag) throws CryptoException {
		return signDataFull(key, nonce, hash, padFlag, hash, -1, false, true);
	}
	/**
	 * Picks the engine from the key class: EncryptedKeyParts to RSA, DsaParams to DSA,
	 * EccKeyParams to EdDSA for Edwards curves or ECDSA otherwise. The data is already a digest
	 * here, which is why the EdDSA engine is put in pre-hashed mode, while signData's message path
	 * turns it off. For RSA, legacyCurve selects the overload that takes mgf; for DSA, ieeeFormat
	 * selects signature format 1. Any other key class raises CryptoException.
	 */
	public static byte[] signDataFull(Object key, byte[] data, String mgf, boolean padFlag, String digest, int digestBits, boolean ieeeFormat, boolean legacyCurve) throws CryptoException {
		try {
			if (key instanceof EncryptedKeyParts) {
				RsaEngine element = ((RsaEngine) getAsymmetricCipher("RSA"));
				element.setKey((EncryptedKeyParts) key);
				if (legacyCurve)
					return element.sign(data, mgf, padFlag, digest, digestBits);
				else
					return element.sign(data, padFlag, digest, digestBits);
			} else if (key instanceof DsaParams) {
				DsaSignature element = ((DsaSignature) getAsymmetricCipher("DSA"));
				element.importKey((DsaParams) key);
				if (ieeeFormat)
					element.setSigFormat(1);
				return element.signHash(data, mgf);
			} else if (key instanceof EccKeyParams) {
				EccKeyParams eccParams = (EccKeyParams) key;
				CurveRegistry ecc;
				if (CurveRegistry.isEdwardsParams(eccParams)) {
					ecc = (CurveRegistry) getAsymmetricCipher("EdDSA");
					ecc.setPreHashed(true);
				} else
					ecc = (CurveRegistry) getAsymmetricCipher("ECDSA");
				ecc.importKey(eccParams);
				if (ieeeFormat)
					ecc.setIeeeFormat(false);
				return ecc.signDigest(data);
			} else
				throw new CryptoException("Cannot use \"" + key.toString() + "\" algorithm for data signing.");
		} catch (CryptoException3 ex) {
			throw toCryptoException(ex);
		}
	}
	/**
	 * Mirrors signData: nonce is the signature and data the signed bytes, as verifySignatureWith
	 * in KeyUtil passes them. Edwards keys with a pure hash name verify the whole message;
	 * otherwise the data is digested and checked by verifySignatureDefault. A CryptoException from
	 * engine lookup or digesting gives false rather than an exception.
	 */
	public static boolean verifySignature(Object key, byte[] nonce, byte[] data, String hash) {
		try {
			if (key instanceof EccKeyParams) {
				EccKeyParams eccParams = (EccKeyParams) key;
				if (CurveRegistry.isEdwardsParams(eccParams) && ByteUtil2.isPureName(hash)) {
					CurveRegistry ecc = (CurveRegistry) getAsymmetricCipher("EdDSA");
					ecc.setPreHashed(false);
					ecc.setLegacyMode(false);
					ecc.importKey(eccParams);
					return ecc.verifyMessage(data, nonce);
				}
			}
			return verifySignatureDefault(key, nonce, getCipher(hash).digest(data), hash);
		} catch (CryptoException ex) {
			return false;
		}
	}
	/**
	 * Same defaults as signDataWithFlag on the signing side, except that ieeeFormat is true.
	 */
	public static boolean verifySignatureDefault(Object key, byte[] nonce, byte[] data, String hash) {
		return verifySignatureFull(key, nonce, data, hash, false, hash, -1, true);
	}
	/**
	 * Same engine choice as signDataFull, but every key that is neither EncryptedKeyParts nor
	 * EccKeyParams takes the DSA branch and is cast to DsaParams. Engine failures of type
	 * CryptoException3 turn into false.
	 */
	public static boolean verifySignatureFull(Object key, byte[] nonce, byte[] data, String mgf, boolean padFlag, String digest, int digestBits, boolean ieeeFormat) {
		try {
			if (key instanceof EncryptedKeyParts) {
				RsaEngine element = (RsaEngine) getAsymmetricCipher("RSA");
				element.setKey((EncryptedKeyParts) key);
				return element.verify(data, mgf, nonce, padFlag, digest, digestBits, ieeeFormat);
			} else if (key instanceof EccKeyParams) {
				EccKeyParams eccParams = (EccKeyParams) key;
				CurveRegistry element;
				if (CurveRegistry.isEdwardsParams(eccParams)) {
					element = (CurveRegistry) getAsymmetricCipher("EdDSA");
					element.setPreHashed(true);
				} else
					element = (CurveRegistry) getAsymmetricCipher("ECDSA");
				element.importKey(eccParams);
				return element.verifyDigest(data, nonce);
			} else {
				DsaSignature element = (DsaSignature) getAsymmetricCipher("DSA");
				element.importKey((DsaParams) key);
				return element.verifyHash(data, mgf, nonce);
			}
		} catch (CryptoException3 ex) {
			return false;
		}
	}
	/**
	 * Only RSA keys can encrypt; a DsaParams key is named "DSA" in the error and any other key
	 * "UNKNOWN". The CryptoException thrown for them passes through toCryptoException unchanged.
	 */
	public static byte[] encryptPublic(Object key, byte[] data, boolean ieeeFormat, byte[] padding, Object padStream, String hash) throws CryptoException {
		try {
			if (key instanceof EncryptedKeyParts) {
				RsaEngine engine = ((RsaEngine) getAsymmetricCipher("RSA"));
				engine.setKey((EncryptedKeyParts) key);
				return engine.encrypt(data, ieeeFormat, padding, padStream, hash);
			} else {
				String type = "UNKNOWN";
				if (key instanceof DsaParams)
					type = "DSA";
				throw new CryptoException("Algorithm \"" + type + "\" cannot be used to for public-key data encryption.");
			}
		} catch (CryptoException3 ex) {
			throw toCryptoException(ex);
		}
	}
	public static byte[] decryptPublic(Object key, byte[] data, boolean ieeeFormat, byte[] padding, Object padStream, String hash) throws CryptoException {
		try {
			if (key instanceof EncryptedKeyParts) {
				RsaEngine engine = ((RsaEngine) getAsymmetricCipher("RSA"));
				engine.setKey((EncryptedKeyParts) key);
				return engine.decrypt(data, ieeeFormat, padding, padStream, hash);
			} else {
				String type = "UNKNOWN";
				if (key instanceof DsaParams)
					type = "DSA";
				throw new CryptoException("Algorithm \"" + type + "\" cannot be used to for public-key data decryption.");
			}
		} catch (CryptoException3 ex) {
			throw toCryptoException(ex);
		}
	}
	/**
	 * BigInteger.toByteArray adds a zero sign byte when the top bit of the magnitude is set;
	 * removing it gives the unsigned big-endian form, e.g. 255 gives {0x00, 0xFF} and then {0xFF}.
	 */
	public static byte[] toTrimmedBytes(BigInteger integer) {
		return stripLeadingZero(integer.toByteArray());
	}
	/**
	 * Removes at most one leading zero and needs at least one byte, since bytes[0] is read
	 * unconditionally; parseCsr uses it to drop the first byte of a CSR signature bit string.
	 */
	public static byte[] stripLeadingZero(byte[] bytes) {
		if (bytes[0] == 0) {
			byte[] output = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, output, 0, output.length);
			bytes = output;
		}
		return bytes;
	}
	public static int getMinKeySize(KeySizeRange keySchedule) {
		return keySchedule.getMinSize();
	}
	public static int getMaxKeySize(KeySizeRange keySchedule) {
		return keySchedule.getMaxSize();
	}
	public static int getKeySizeIncrement(KeySizeRange keySchedule) {
		return keySchedule.getIncrement();
	}
	/**
	 * A size is accepted when any range holds it: between min and max inclusive and a whole number
	 * of increments above min, or equal to min when the increment is 0. Example: min 128, max 256,
	 * increment 64 accepts 192, as (192 - 128) % 64 == 0, and rejects 200 (remainder 8). An empty
	 * table accepts nothing.
	 */
	public static boolean isValidKeySize(KeySizeRange[] keys, int size) {
		for (int i = 0; i < keys.length; i++) {
			KeySizeRange section = keys[i];
			if ((size >= getMinKeySize(section)) && (size <= getMaxKeySize(section)) && (getKeySizeIncrement(section) == 0 ? size == getMinKeySize(section) : ((size - getMinKeySize(section)) % getKeySizeIncrement(section)) == 0))
				return true;
		}
		return false;
	}
	/**
	 * Always throws. The message merges the ranges: smallest minimum, largest maximum and the
	 * first nonzero increment met; a 0 in minimum or maximum counts as unset, and an empty table
	 * reports 0 for all three.
	 */
	public static void throwInvalidKeySize(KeySizeRange[] keys) throws CryptoException {
		int minimum = 0, maximum = 0, increment = 0;
		for (int i = 0; i < keys.length; i++) {
			KeySizeRange section = keys[i];
			if ((minimum == 0) || (getMinKeySize(section) < minimum))
				minimum = getMinKeySize(section);
			if ((maximum == 0) || (getMaxKeySize(section) > maximum))
				maximum = getMaxKeySize(section);
			if (increment == 0)
				increment = getKeySizeIncrement(section);
		}
		throw new CryptoException("Invalid key size: must be a multiple of " + increment + " bits between " + minimum + " and " + maximum
				+ ".");
	}
	/**
	 * Searches [min, max] for a probable prime congruent to residue modulo modulus, or returns
	 * null. When residue and modulus share a factor g, every member of the class is divisible by
	 * g, so only g itself can be prime and it is returned, without a primality test, if it lies in
	 * range. An odd modulus is first doubled by choosing the odd representative: residue 2,
	 * modulus 3 becomes residue 5, modulus 6, since (1 - 2) mod 2 is 1 and 1 * 3 + 2 = 5, so every
	 * candidate stays odd.
	 */
	private static BigInteger findPrimeCandidate(BigInteger min, BigInteger max, BigInteger residue, BigInteger modulus)
			throws CryptoException {
		BigInteger gcd = residue.gcd(modulus);
		BigInteger two = BigInteger.valueOf(2);
		if (gcd.equals(BigInteger.ONE)) {
			if (modulus.testBit(0))
				return findPrimeCandidate(min, max, BigInteger.ONE.subtract(residue).mod(two).multiply(modulus).add(residue),
						modulus.multiply(two));
			else {
				// Smallest member of the class not below min: residue 5, modulus 6, min 10 give (5
				// - 10) mod 6 = 1, plus 10 = 11.
				BigInteger start = residue.subtract(min).mod(modulus).add(min);
				if (start.compareTo(max) == 1)
					return null;
				SieveIterator sieve = new SieveIterator(start, max, modulus);
				for (BigInteger prime = sieve.next(); prime != null; prime = sieve.next()) {
					// Candidates come from SieveIterator over start to max; isProbablePrime(20)
					// passes a composite with probability at most 2^-20.
					if (prime.isProbablePrime(20))
						return prime;
				}
			}
		} else if ((min.compareTo(gcd) <= 0) && (gcd.compareTo(max) <= 0))
			return gcd;
		return null;
	}
	/**
	 * Each round draws a uniform offset in [0, max - min] by rejection sampling and searches a
	 * window of modulus times max.bitLength() values from min plus that offset, clipped at max,
	 * returning the first prime found. Example: min 100, max 200, modulus 6 give a window of 6 * 8
	 * = 48. On the 16th round only, a full search from min also runs: null there means the range
	 * holds no such prime; if the prime found is the only one (a search from it plus one finds
	 * none) it is returned, otherwise random rounds continue.
	 */
	public static BigInteger generatePrime(BigInteger min, BigInteger max, BigInteger residue, BigInteger modulus, Random random)
			throws CryptoException {
		int i = 0;
		for (;;) {
			i++;
			if ((i == 16)) {
				BigInteger candidate = findPrimeCandidate(min, max, residue, modulus);
				if (candidate == null)
					return null;
				if (findPrimeCandidate(candidate.add(BigInteger.ONE), max, residue, modulus) == null)
					return candidate;
			}
			BigInteger range = max.subtract(min);
			BigInteger candidate;
			do {
				candidate = new BigInteger(range.bitLength(), random);
			} while (candidate.compareTo(range) > 0);
			BigInteger newMin = candidate.add(min);
			BigInteger newMax = newMin.add(modulus.multiply(BigInteger.valueOf(max.bitLength())));
			if (newMax.compareTo(max) > 0)
				newMax = max;
			BigInteger prime = findPrimeCandidate(newMin, newMax, residue, modulus);
			if (prime != null)
				return prime;
		}
	}
	/**
	 * Parses a DER SEQUENCE of two INTEGERs into rs.primary and rs.secondary, copying each
	 * INTEGER's content as stored, leading zero included. A null input, fewer than 6 bytes, a
	 * wrong tag or a length running past the end gives false; rs.primary may already be set when a
	 * later check fails. Example: 30 06 02 01 05 02 01 07 yields primary {05} and secondary {07}.
	 */
	public static boolean parseDsaSignature(byte[] sig, BytePair2 rs) {
		int sigLength = sig == null ? 0 : sig.length;
		if (sigLength < 6)
			return false;
		int pos = 0;
		int totalLength = 0;
		// 48 is 0x30, the SEQUENCE tag; the INTEGER tag 2 is checked below.
		if (sig[pos++] != 48)
			return false;
		int b = sig[pos++] & 0xff;
		// Long-form length: the low seven bits count the length bytes that follow, at most four
		// here, read big-endian. The INTEGER lengths below are read as a single byte only.
		if ((b & 0x80) > 0) {
			b = b & ~0x80;
			if (b > 4)
				return false;
			for (int i = 0; i < b; i++) {
				if (pos >= sigLength)
					return false;
				totalLength = (totalLength << 8) | (sig[pos++] & 0xff);
			}
		} else
			totalLength = b;
		if (pos + totalLength > sigLength)
			return false;
		if (sig[pos++] != 2)
			return false;
		int rLength = sig[pos++] & 0xff;
		if (pos + rLength > sigLength)
			return false;
		rs.primary = new byte[rLength];
		System.arraycopy(sig, pos, rs.primary, 0, rLength);
		pos += rLength;
		if (pos >= sigLength)
			return false;
		if (sig[pos++] != 2)
			return false;
		if (pos >= sigLength)
			return false;
		int sLength = sig[pos++] & 0xff;
		if (pos + sLength > sigLength)
			return false;
		rs.secondary = new byte[sLength];
		System.arraycopy(sig, pos, rs.secondary, 0, sLength);
		return true;
	}
	/**
	 * Turns unsigned big-endian magnitude bytes into DER INTEGER content. A first byte of 0x80 or
	 * more gets a zero prepended, but only when there are at least two bytes; one redundant
	 * leading zero is dropped when there are more than two bytes and the next is below 0x80.
	 * Examples: {0x80, 0x01} becomes {0x00, 0x80, 0x01}; {0x00, 0x00, 0x7F} becomes {0x00, 0x7F};
	 * {0x00, 0x05} and {0x80} stay as they are.
	 */
	public static byte[] toDerInteger(byte[] number) {
		int len = number.length;
		if ((len > 1) && (number[0] & 0xff) >= 128) {
			byte[] newValue = new byte[len + 1];
			System.arraycopy(number, 0, newValue, 1, len);
			return newValue;
		} else if ((len > 2) && number[0] == 0 && (number[1] & 0xff) < 128) {
			byte[] newValue = new byte[len - 1];
			System.arraycopy(number, 1, newValue, 0, newValue.length);
			return newValue;
		}
		return number;
	}
	/**
	 * Inverse of parseDsaSignature: writes 0x30, the length, then 02 len r and 02 len s, where
	 * totalLength adds four bytes for the two INTEGER tag-and-length pairs. When bit 0x80 of that
	 * length is set, the 0x81 form carries it in one extra byte. Example: two 32-byte values with
	 * the top bit set grow to 33 bytes each, totalLength 70, short form, 72 bytes out; two such
	 * 64-byte values give 134 and 137 bytes out.
	 */
	public static byte[] encodeSignatureSequence(byte[] r, byte[] s) {
		byte[] remoteSig;
		r = toDerInteger(r);
		s = toDerInteger(s);
		int totalLength = r.length + s.length + 4;
		int pos = 0;
		if ((totalLength & 0x80) > 0) {
			remoteSig = new byte[totalLength + 3];
			remoteSig[pos++] = 48;
			remoteSig[pos++] = (byte) 0x81;
		} else {
			remoteSig = new byte[totalLength + 2];
			remoteSig[pos++] = 48;
		}
		remoteSig[pos++] = (byte) (totalLength & 0xff);
		remoteSig[pos++] = 2;
		remoteSig[pos++] = (byte) (r.length & 0xff);
		System.arraycopy(r, 0, remoteSig, pos, r.length);
		pos += r.length;
		remoteSig[pos++] = 2;
		remoteSig[pos++] = (byte) (s.length & 0xff);
		System.arraycopy(s, 0, remoteSig, pos, s.length);
		return remoteSig;
	}
}
