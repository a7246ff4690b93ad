package LanneTro;

import java.math.BigInteger;
import java.util.Random;

/**
 * 
 * 	Utility methods to provide easy access for various dependent classes.
 * 
 *
 */
public class ArrayUtils
{
	/**
	 *  Set MAC size.
	 */
	public static void setMacSize(AbstractCipherSpec cipher, int macSize)
	{
		cipher.setMacSize(macSize);
	}
	
	/**
	 *  Set padding size.
	 */
	public static void setPaddingSize(AbstractCipherSpec cipher, int paddingSize)
	{
		cipher.setPaddingSize(paddingSize);
	}
	
	/**
	 *  Set key from byte array.
	 */
	public static void setKeyBytes(AbstractCipherSpec cipher, byte[] key) throws CryptoException3
	{
		// Calls through the AbstractStage type when the cipher is one, so that type's setKeyBytes
		// is chosen; any other cipher gets the base method.
		if (cipher instanceof AbstractStage) {
			((AbstractStage) cipher).setKeyBytes(key);
		} else {
			cipher.setKeyBytes(key);
		}
	}
	
	/**
	 *  Set IV from byte array.
	 */
	public static void setIvBytes(AbstractCipherSpec cipher, byte[] iv) throws CryptoException3
	{
		// Same dispatch as setKeyBytes, applied to the IV.
		if (cipher instanceof AbstractStage) {
			((AbstractStage) cipher).setIvBytes(iv);
		} else {
			cipher.setIvBytes(iv);
		}
	}
	
	/**
	 *  Get IV as byte array.
	 */
	public static byte[] getIvBytes(AbstractCipherSpec cipher) throws CryptoException3
	{
		return cipher.getIvBytes();
	}
	
	/**
	 *  Set key size.
	 */
	public static void setKeySize(AbstractCipherSpec cipher, int size) throws CryptoException3
	{
		cipher.setKeySize(size);
	}
	
	/**
	 *  Set asymmetric parameter size.
	 */
	public static void setAsymmetricParam(AsymmetricAlgorithm alg, int size) throws CryptoException3
	{
		alg.setKeySize(size);
	}
	
	/**
	 *  Get value of algorithm-specific key parameter. 
	 */
	public static Object getAsymmetricValue(AsymmetricAlgorithm alg, boolean privateKey) throws CryptoException2
	{
		// The first matching type wins; a type not listed here ends in the exception below.
		if (alg instanceof RsaAlgorithm) {
			return ((RsaAlgorithm) alg).generateKey(privateKey);
		} else if (alg instanceof DsaSigner3) {
			return ((DsaSigner3) alg).getKeyParameters(privateKey);
		} else if (alg instanceof ElGamalKeyGenerator) {
			return ((ElGamalKeyGenerator) alg).exportKeyPair(privateKey);
		} else if (alg instanceof Executor2) {
			return ((Executor2) alg).exportKeyPair(privateKey);
		}
		throw new CryptoException3("Invalid asymmetric algorithm");
	}
	
	/**
	 *  Get digest length.
	 */
	public static int getDigestLength(DigestBase digest)
	{
		return digest.getDigestLength();
	}

	/**
	 *  Get digest value.
	 */
	public static byte[] getDigest(DigestBase digest)
	{
		return digest.getDigest();
	}

	/**
	 *  Set underlying byte array.
	 */
	public static void setBytes(KeyedHashAlgorithm random, byte[] data) throws CryptoException3
	{
		random.setBytes(data);
	}
	
	/**
	 *  Pattern of supported symmetric algorithm names.
	 */
	private static RegexUtil cipherPattern = new RegexUtil(
			"((?:3|triple)?des|aes-gcm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|chacha20-poly1305|chacha20|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);
	
	/**
	 * Create symmetric algorithm instance by name.
	 * 
	 * @throws CryptoException3 When specified algorithm is not supported.
	 */
	public static AbstractCipherSpec createCipherSpec(String name) throws CryptoException3
	{
		RegexScanner2 matcher = cipherPattern.matcher(name);
		
		if (matcher.isFound()) {
			// Only the base name in the first group reaches the provider, so size and mode
			// suffixes are matched but dropped: "aes256-cbc" asks for "aes". "aes-gcm" stays whole
			// because that alternative is tried before "aes".
			return CryptoProviderFactory.getDefaultProvider().createKeyFactory(matcher.group(1));
		}
		
		throw new CryptoException3("Symmetric algorithm \"" + name + "\" is not supported.");
	}
	
	public static ByteCipher createByteCipher(String algorithmName) throws CryptoException3
	{
		return CryptoProviderFactory.getDefaultProvider().createKeyPairGen(algorithmName);
	}
	
	public static ByteCipher findByteCipher(String algorithmName)
	{
		// Returns null rather than throwing when the provider cannot create the generator.
		ByteCipher cipher = null;
		try {
			cipher = CryptoProviderFactory.getDefaultProvider().createKeyPairGen(algorithmName);
		} catch (CryptoException3 e) {
			cipher = null;
		}
		
		return cipher;
	}
	
	/**
	 *  Create new digest algorithm instance.
	 */
	public static DigestBase createDigest(String digestName) throws CryptoException3
	{
		return CryptoProviderFactory.getDefaultProvider().createVerifier(digestName);
	}
	
	/**
	 *  Create new digest algorithm instance.
	 */
	public static DigestBase createHashDigest(String digestName) throws CryptoException3
	{
		return CryptoProviderFactory.getDefaultProvider().createHasher(digestName);
	}

	/**
	 * Create new byte holder instance.
	 * 
	 * @param name Name of the byte holder implementation.
	 * @return The ByteHolder object.
	 * @throws CryptoException3 
	 */
	public static KeyedHashAlgorithm createByteHolder(String name) throws CryptoException3
	{
		return CryptoProviderFactory.getDefaultProvider().createRandom(name);
	}

	/**
	 * Create new asymmetric algorithm instance.
	 */
	public static AsymmetricAlgorithm createAsymmetric(String algName) throws CryptoException3
	{
		return CryptoProviderFactory.getDefaultProvider().createSigner(algName);
	}

	/**
	 * Generate an array of random bytes.
	 */
	public static byte[] randomBytes(int length)
	{
		byte[] data = new byte[length];
		fillRandom(data, 0, length);
		return data;
	}

	/**
	 * Generate an array of random bytes with the given generator.
	 */
	public static byte[] randomBytes(ByteCipher random, int length)
	{
		byte[] data = new byte[length];
		fillRandom(random, data, 0, length);
		return data;
	}

	/**
	 *  Fill the array with random bytes.
	 *  @param data Byte array to fill in.
	 */
	public static void fillRandom(byte[] data)
	{
		fillRandom(data, 0, data.length);
	}

	/**
	 *  Fill the array with random bytes.
	 *  @param data Byte array to fill in.
	 */
	public static void fillRandom(ByteCipher rng, byte[] data)
	{
		fillRandom(rng, data, 0, data.length);
	}

	/**
	 *  Fill the array with random bytes.
	 *  @param data Byte array to fill in.
	 */
	public static void fillRandom(byte[] data, int offset, int length)
	{
		// The "RNG" generator is looked up again on every call.
		ByteCipher rng = findByteCipher("RNG");
		fillRandom(rng, data, offset, length);
	}

	/**
	 *  Fill the array with random bytes.
	 *  @param data   Byte array to fill in.
	 *  @param offset Start position.
	 *  @param length Number of bytes to fill in.
	 */
	public static void fillRandom(ByteCipher rng, byte[] data, int offset, int length)
	{
		// Clamps to the end of the array: with 16 bytes, offset 10 and length 8, only 6 bytes are
		// filled. An offset past the end makes the size negative, and the allocation throws.
		int copyLength = Math.min(length, data.length - offset);
		byte[] rndData = new byte[copyLength];
		// The generator fills a separate buffer that is then copied in, so bytes outside the
		// filled range keep their values.
		rng.decrypt(rndData);
		System.arraycopy(rndData, 0, data, offset, copyLength);
	}

	/**
	 *  Sign a data with specified key and digest method. Signing algorithm
	 *  will be determined from key type.
	 *  
	 *	@param privateKey Algorithm-specific private key to sign data with.
	 *	@param data Data value.
	 *  @param hashName Hash name.
	 */
	public static byte[] signData(Object privateKey, byte[] data, String hashName) throws CryptoException2
	{
		KeyBundle2 keyBundle;
		Executor2 ecSign;

		// Pure EdDSA signs the message itself, without prehashing. It is used only when the key is
		// an Ed key and the hash name is one EdDSA accepts. The assignment to keyBundle runs only
		// after the instanceof check passes.
		if (privateKey instanceof KeyBundle2 && Executor2.isEdKey(keyBundle = (KeyBundle2) privateKey) && ByteArrays4.isEdDsaHash(hashName)) {
			ecSign = (Executor2) createAsymmetric("EdDSA");
			ecSign.setPreHash(false);
			ecSign.setUseCng(false);
			ecSign.importKeyPair(keyBundle);
			return ecSign.sign(data);
		}

		// Every other case hashes the data first and signs the hash.
		DigestBase digester = createDigest(hashName);
		return signDataDefault(privateKey, digester.digest(data), hashName);
	}
	
	/**
	 *  Sign a hash with specified key and digest method. Signing algorithm
	 *  will be determined from key type.
	 *  
	 *	@param privateKey Algorithm-specific private key to sign data with.
	 *	@param data Hash value.
	 *  @param hashName Hash name.
	 */
	public static byte[] signDataDefault(Object privateKey, byte[] data, String hashName) throws CryptoException2
	{
		return signDataFlagged(privateKey, data, hashName, false);
	}
	
	/**
	 *  Sign a hash with specified key and digest method. Signing algorithm
	 *  will be determined from key type.
	 *  
	 *	@param privateKey Algorithm-specific private key to sign data with.
	 *	@param data Hash value.
	 *  @param hashName Hash name.
	 *  @param useTag Use RSA tag when signing.
	 */
	public static byte[] signDataFlagged(Object privateKey, byte[] data, String hashName, boolean useTag) throws CryptoException2
	{
		// Defaults: the mask hash equals the signing hash, salt length is -1, output is raw rather
		// than DER, and the hash name is passed to the RSA signer.
		return signDataFull(privateKey, data, hashName, useTag, hashName, -1, false, true);
	}
	
	/**
	 * Sign a hash with specified key and digest method. Signing algorithm will be determined from key type.
	 * 
	 * @param privateKey
	 *            Algorithm-specific private key to sign data with.
	 * @param data
	 *            Hash value.
	 * @param hashName
	 *            Hash name.
	 * @param useTag
	 *            Use RSA tag when signing.
	 * @param maskHashName
	 *            Mask hash algorithm name.
	 * @param saltLength
	 *            Salt length.
	 * @param isDerEncoded
	 *            Return signature in DER format.
	 * @return Signature.
	 * @throws CryptoException2
	 */
	public static byte[] signDataExtended(Object privateKey, byte[] data, String hashName, boolean useTag, String maskHashName, int saltLength,
			boolean isDerEncoded) throws CryptoException2
	{
		return signDataFull(privateKey, data, hashName, useTag, maskHashName, saltLength, isDerEncoded, true);
	}

	/**
	 * Sign a hash with specified key and digest method. Signing algorithm will be determined from key type.
	 * 
	 * @param privateKey
	 *            Algorithm-specific private key to sign data with.
	 * @param data
	 *            Hash value.
	 * @param hashName
	 *            Hash name.
	 * @param useTag
	 *            Use RSA tag when signing.
	 * @param maskHashName
	 *            Mask hash algorithm name.
	 * @param saltLength
	 *            Salt length.
	 * @param isDerEncoded
	 *            Return signature in DER format.
	 * @param isData
	 *            Pass the hash name to the RSA signer.
	 * @return Signature.
	 * @throws CryptoException2
	 */
	public static byte[] signDataFull(Object privateKey, byte[] data, String hashName, boolean useTag, String maskHashName, int saltLength,
			boolean isDerEncoded, boolean isData) throws CryptoException2
	{
		RsaAlgorithm rsaSign;
		DsaSigner3 dsaSign;
		Executor2 ecSign;

		// Try to sign data with RSA.
		if (privateKey instanceof RsaKey3) {
			rsaSign = (RsaAlgorithm) createAsymmetric("RSA");
			rsaSign.setKey((RsaKey3) privateKey);

			// With isData the hash name goes to the RSA signer; without it only the mode
			// parameters are used.
			return isData ? rsaSign.signByName(data, hashName, useTag, maskHashName, saltLength) : rsaSign.signWithMode(data, useTag, maskHashName, saltLength);
		}

		// Try to sign data with DSA.
		if (privateKey instanceof DsaKeyData2) {
			dsaSign = (DsaSigner3) createAsymmetric("DSA");
			dsaSign.setKeyParameters((DsaKeyData2) privateKey);
			
			if (isDerEncoded) {
				// Format 1 is set only for DER output; otherwise the signer keeps its own default.
				dsaSign.setSignatureFormat(1);
			}

			return dsaSign.signWithHash(data, hashName);
		}
		
		if (privateKey instanceof KeyBundle2) {
			KeyBundle2 keyBundle = (KeyBundle2) privateKey;
			if (Executor2.isEdKey(keyBundle)) {
				ecSign = (Executor2) createAsymmetric("EdDSA");
				// Prehashed EdDSA here, since this path receives a hash rather than the message.
				ecSign.setPreHash(true);
			} else {
				ecSign = (Executor2) createAsymmetric("ECDSA");
			}
			ecSign.importKeyPair(keyBundle);
			
			if (isDerEncoded) {
				// The signer's default raw output is changed only when DER is asked for.
				ecSign.setRawSignature(false);
			}
			
			return ecSign.signHash(data);
		}
		
		// The check order is RSA, DSA, then key bundle; any other key type is rejected.
		throw new CryptoException3("Cannot use \"" + privateKey.toString() + "\" algorithm for data signing.");
	}

	/**
	 *  Verify a data signature with specified key and digest method. 
	 *  Signing algorithm will be determined from key type.
	 *  
	 *	@param publicKey Algorithm-specific public key to verify data with.
	 *  @param signature Signature value.
	 *	@param data Data value.
	 *  @param hashName Hash name.
	 */
	public static boolean verifyData(Object publicKey, byte[] signature, byte[] data, String hashName)
	{
		KeyBundle2 keyBundle;
		Executor2 ecSign;
		try {
			// Mirrors signData: pure EdDSA verifies the message itself.
			if (publicKey instanceof KeyBundle2 && Executor2.isEdKey(keyBundle = (KeyBundle2) publicKey) && ByteArrays4.isEdDsaHash(hashName)) {
				ecSign = (Executor2) createAsymmetric("EdDSA");
				ecSign.setPreHash(false);
				ecSign.setUseCng(false);
				ecSign.importKeyPair(keyBundle);
				return ecSign.verify(data, signature);
			}
		} catch (CryptoException3 e) {
			// A failure while verifying counts as an invalid signature rather than an exception.
			return false;
		}
		
		try {
			DigestBase digester = createDigest(hashName);
			byte[] hash = digester.digest(data);
			return verifyDataDefault(publicKey, signature, hash, hashName);
		} catch (CryptoException3 e) {
			return false;
		}
	}
	
	/**
	 *  Verify a hash signature with specified key and digest method. 
	 *  Signing algorithm will be determined from key type.
	 *  
	 *	@param publicKey Algorithm-specific public key to verify data with.
	 *  @param signature Signature value.
	 *	@param hash Hash value.
	 *  @param hashName Hash name.
	 */
	public static boolean verifyDataDefault(Object publicKey, byte[] signature, byte[] hash, String hashName)
	{
		// Same defaults as signDataFlagged: no tag, mask hash equal to the hash, salt length -1.
		return verifyDataFull(publicKey, signature, hash, hashName, false, hashName, -1, true);
	}
	
	/**
	 *  Verify a hash signature with specified key and digest method. 
	 *  Signing algorithm will be determined from key type.
	 *  
	 *	@param publicKey Algorithm-specific public key to verify data with.
	 *  @param signature Signature value.
	 *	@param hash Hash value.
	 *  @param hashName Hash name.
	 */
	public static boolean verifyDataFlagged(Object publicKey, byte[] signature, byte[] hash, String hashName, boolean useTag, String maskHashName, int saltLength)
	{
		return verifyDataFull(publicKey, signature, hash, hashName, useTag, maskHashName, saltLength, true);
	}
	
	/**
	 * Verify a hash signature with specified key and digest method. Signing algorithm will be determined from key type.
	 * 
	 * @param publicKey
	 *            Algorithm-specific public key to verify data with.
	 * @param signature
	 *            Signature value.
	 * @param hash
	 *            Hash value.
	 * @param hashName
	 *            Hash name used for verification.
	 * @param maskHashName
	 *            Mask hash algorithm name.
	 * @param saltLength
	 *            Salt length.
	 */
	public static boolean verifyDataFull(Object publicKey, byte[] signature, byte[] hash, String hashName, boolean useTag, String maskHashName, int saltLength,
			boolean isHash)
	{
		try {
			RsaAlgorithm rsaSign;
			DsaSigner3 dsaSign;
			Executor2 ecSign;
			// Try to verify data with RSA algorithm.
			if (publicKey instanceof RsaKey3) {
				rsaSign = (RsaAlgorithm) createAsymmetric("RSA");
				rsaSign.setKey((RsaKey3) publicKey);
				return rsaSign.verify(hash, hashName, signature, useTag, maskHashName, saltLength, isHash);
			}
			if (publicKey instanceof KeyBundle2) {
				if (Executor2.isEdKey((KeyBundle2) publicKey)) {
					ecSign = (Executor2) createAsymmetric("EdDSA");
					ecSign.setPreHash(true);
				} else {
					ecSign = (Executor2) createAsymmetric("ECDSA");
				}
				ecSign.importKeyPair((KeyBundle2) publicKey);
				return ecSign.verifyHash(hash, signature);
			}

			// Any key that is neither RSA nor a key bundle is treated as DSA and cast to
			// DsaKeyData2.
			dsaSign = (DsaSigner3) createAsymmetric("DSA");
			dsaSign.setKeyParameters((DsaKeyData2) publicKey);
			
			return dsaSign.verifyWithHash(hash, hashName, signature);
		} catch (CryptoException2 e) {
			// Crypto failures give false instead of propagating.
			return false;
		}
	}

	/**
	 * Encrypt a data with specified key. Encryption algorithm will be determined from key type.
	 * 
	 * @param publicKey
	 *            Algorithm-specific public key to encrypt data with.
	 * @param data
	 *            Data value.
	 * @param useTag
	 *            Use RSA tag when encrypting.
	 * @return Encrypted data.
	 * @throws CryptoException2
	 */
	public static byte[] encryptPublic(Object publicKey, byte[] data, boolean useTag) throws CryptoException2
	{
		return encryptPublicFull(publicKey, data, useTag, null, null, null);
	}
	
	/**
	 * Encrypt a data with specified key. Encryption algorithm will be determined from key type.
	 * 
	 * @param publicKey
	 *            Algorithm-specific public key to encrypt data with.
	 * @param data
	 *            Data value.
	 * @param useTag
	 *            Use RSA tag when encrypting.
	 * @param label
	 *            Label value.
	 * @param maskHashAlgName
	 *            Mask hash algorithm.
	 * @param hashAlgName
	 *            Hash algorithm name.
	 * @return Encrypted data.
	 * @throws CryptoException2
	 */
	public static byte[] encryptPublicFull(Object publicKey, byte[] data, boolean useTag, byte[] label, Object maskHashAlgName, String hashAlgName) throws CryptoException2
	{
		RsaAlgorithm rsaEnc;
		
		// Only RSA keys can encrypt. DSA keys are named in the message, and every other type is
		// reported as "UNKNOWN".
		if (publicKey instanceof RsaKey3) {
		 	rsaEnc = (RsaAlgorithm) createAsymmetric("RSA");
		 	rsaEnc.setKey((RsaKey3) publicKey);
		 	return rsaEnc.encryptWithMode(data, useTag, label, maskHashAlgName, hashAlgName);
		} else {
			String algName = "UNKNOWN";
			if (publicKey instanceof DsaKeyData2) {
				algName = "DSA";
			}
			throw new CryptoException3("Algorithm \"" + algName + "\" cannot be used to for public-key data encryption.");			
		}
	}

	/**
	 *  Decrypt a data with specified key. 
	 *  Decryption algorithm will be determined from key type.
	 *  
	 *	@param privateKey Algorithm-specific private key to decrypt data with.
	 *	@param data Data value.
	 *  @param useTag Use RSA tag when decrypting.
	 */
	public static byte[] decryptPublic(Object privateKey, byte[] data, boolean useTag) throws CryptoException2
	{
		return decryptPublicFull(privateKey, data, useTag, null, null, null);
	}
	
	/**
	 *  Decrypt a data with specified key. 
	 *  Decryption algorithm will be determined from key type.
	 *  
	 *	@param privateKey Algorithm-specific private key to decrypt data with.
	 *	@param data Data value.
	 *  @param useTag Use RSA tag when decrypting.
	 *  @param label Label value.
	 *  @param maskHashAlgName Mask hash algorithm.
	 *  @param hashAlgName Hash algorithm name.
	 */
	public static byte[] decryptPublicFull(Object privateKey, byte[] data, boolean useTag, byte[] label, Object maskHashAlgName, String hashAlgName) throws CryptoException2
	{
		RsaAlgorithm rsaDec;
		
		if (privateKey instanceof RsaKey3) {
		    rsaDec = (RsaAlgorithm) createAsymmetric("RSA");
		    rsaDec.setKey((RsaKey3) privateKey);
			return rsaDec.decryptWithMode(data, useTag, label, maskHashAlgName, hashAlgName);
		} else {
			String algName = "UNKNOWN";
			if (privateKey instanceof DsaKeyData2) {
				algName = "DSA";
			}
			throw new CryptoException3("Algorithm \"" + algName + "\" cannot be used to for public-key data decryption.");
		}
	}
	
	/**
	 * Translate a big integer to unsigned byte array.
	 */
	public static byte[] toUnsignedBytes(BigInteger value)
	{
		// toByteArray gives two's complement and adds a zero sign byte when the top bit is set:
		// 255 becomes {0x00, 0xFF} and is returned as {0xFF}. Zero becomes an empty array.
		byte[] b = value.toByteArray();
		b = stripLeadingZero(b);

		return b;
	}

	/**
	 * Strip zero-ed first byte.
	 */
	public static byte[] stripLeadingZero(byte[] b)
	{
		// Removes at most one byte. An empty array throws here.
		if (b[0] == 0) {
			byte[] ok = new byte[b.length - 1];
			System.arraycopy(b, 1, ok, 0, ok.length);
			b = ok;
		}
		
		return b;
	}

	/**
	 * Minimum key size.
	 */
	public static int minSize(Entry range)
	{
		return range.getMinSize();
	}

	/**
	 * Max key size.
	 */
	public static int maxSize(Entry range)
	{
		return range.getMaxSize();
	}

	/**
	 * Bit-length increments.
	 */
	public static int stepSize(Entry range)
	{
		return range.getStepSize();
	}
	
	/**
	 * Try to check specified key size against an array of valid ranges.
	 * 
	 * @return True if the size is valid, false otherwise.
	 */
	public static boolean isValidKeySize(Entry[] ranges, int keySize)
	{
		for (int k = 0; k < ranges.length; ++k) {
			Entry range = ranges[k];
			// A step size of 0 allows only the minimum. With min 128, max 256 and step 64, sizes
			// 128, 192 and 256 pass and 160 fails. An empty range array always gives false.
			if (keySize >= minSize(range) && keySize <= maxSize(range) && (stepSize(range) == 0 ? keySize == minSize(range) : (keySize - minSize(range)) % stepSize(range) == 0)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Throw CryptoException3 with user-friendly description about allowed key sizes.
	 */
	public static void throwInvalidKeySize(Entry[] ranges) throws CryptoException3
	{
		// Zero means unset. The message uses the smallest minimum and largest maximum of all
		// ranges, but the step of the first range whose step is nonzero.
		int minSize = 0, maxSize = 0, stepSize = 0;
		for (int k = 0; k < ranges.length; ++k) {
			Entry range = ranges[k];
			if (minSize == 0 || ArrayUtils.minSize(range) < minSize) {
				minSize = ArrayUtils.minSize(range);
			}
			if (maxSize == 0 || ArrayUtils.maxSize(range) > maxSize) {
				maxSize = ArrayUtils.maxSize(range);
			}
			if (stepSize == 0) {
				stepSize = ArrayUtils.stepSize(range);
			}
		}
		// This method always throws.
		throw new CryptoException3("Invalid key size: must be a multiple of " + stepSize + " bits between " + minSize + " and " + maxSize + ".");
	}

	/**
	 * Searches for a probable prime in the range [lower, upper] congruent to avalue modulo mvalue.
	 * 
	 * @param lower
	 *            Lower limit.
	 * @param upper
	 *            Upper limit.
	 * @param avalue
	 *            Congruence argument.
	 * @param mvalue
	 *            Congruence modulus.
	 * @return Prime candidate, or null if none was found.
	 */
	private static BigInteger generateRecursive(BigInteger lower, BigInteger upper, BigInteger avalue, BigInteger mvalue) throws CryptoException3
	{
		BigInteger d = avalue.gcd(mvalue);
		BigInteger two = BigInteger.valueOf(2);
		BigInteger candidate;

		// Every value congruent to avalue modulo mvalue is then a multiple of d, so only d itself
		// can be prime.
		if (!d.equals(BigInteger.ONE)) {
			// Only the common divisor itself is accepted, if it lies within the limits.
			if (lower.compareTo(d) <= 0 && d.compareTo(upper) <= 0) {
				return d;
			} else {
				return null;
			}
		}

		// The new residue is avalue when avalue is odd and avalue + mvalue otherwise, which is
		// odd. With avalue 2 and mvalue 3, the search continues with 5 modulo 6, so only odd
		// numbers are tried. The recursion ends after one level, since the new pair is coprime and
		// the modulus is even.
		if (mvalue.testBit(0)) {
			// Odd modulus: make the residue odd and continue with the doubled modulus.
			return generateRecursive(lower, upper, 
					BigInteger.ONE.subtract(avalue).mod(two).multiply(mvalue).add(avalue), 
					mvalue.multiply(two));
		} else {
			// Smallest value not below the lower limit that matches the congruence.
			candidate = avalue.subtract(lower).mod(mvalue).add(lower);

			// The candidate above is the smallest match not below lower, since mod never returns a
			// negative value: avalue 5, mvalue 6 and lower 20 give 3 + 20 = 23. If even that
			// exceeds upper, the range holds no match.
			if (candidate.compareTo(upper) == 1) {
				return null;
			}

			// Test the candidates of the sequence up to the upper limit.
			PrimeSieveRange cycler = new PrimeSieveRange(candidate, upper, mvalue);
			// Candidates are taken until the cycler returns null.
			candidate = cycler.next();
			while (candidate != null) {
				// Certainty 20: a composite passes with probability at most 2^-20.
				if (candidate.isProbablePrime(20)) {
					return candidate;
				}

				candidate = cycler.next();
			}
		}

		return null;
	}

	/**
	 * Generates a probable prime in the range [lower, upper] congruent to avalue modulo mvalue.
	 * 
	 * @param lower
	 *            Lower limit.
	 * @param upper
	 *            Upper limit.
	 * @param avalue
	 *            Congruence argument.
	 * @param mvalue
	 *            Congruence modulus.
	 * @param random
	 *            Random number generator.
	 * @return Prime candidate, or null if none was found.
	 */
	public static BigInteger generatePrime(BigInteger lower, BigInteger upper, BigInteger avalue, BigInteger mvalue, Random random) throws CryptoException3
	{
		BigInteger rndValue, 
				candidate, 
				baseMin,
				baseMax;

		int cycle = 0;

		do {
			// On the 16th attempt search the whole range.
			if (++cycle == 16) {
				// The counter keeps rising, so the full search runs only on the 16th pass. A null
				// result there means the range has no such prime.
				candidate = generateRecursive(lower, upper, avalue, mvalue);
				if (candidate == null) {
					return null;
				}
				// Return the candidate only when a search starting past it yields nothing.
				if (generateRecursive(candidate.add(BigInteger.ONE), upper, avalue, mvalue) == null) {
					// The candidate is returned only when no prime follows it in the range;
					// otherwise the random search goes on.
					return candidate;
				}
			}

			// Pick a random offset not larger than the range.
			int bitLength = upper.subtract(lower).bitLength();
			do {
				// Rejection sampling keeps draws uniform over [0, upper - lower]. When upper
				// equals lower, the bit length is 0 and the offset is always 0.
				rndValue = new BigInteger(bitLength, random);
			} while (rndValue.compareTo(upper.subtract(lower)) > 0);

			// Search a small window starting at the random position.
			baseMin = rndValue.add(lower);
			// The window spans mvalue times the bit length of upper: modulus 6 and a 1024-bit
			// upper give a window 6144 wide, clamped to upper.
			baseMax = baseMin.add(mvalue.multiply(BigInteger.valueOf(upper.bitLength())));
			if (baseMax.compareTo(upper) > 0) {
				baseMax = upper;
			}

			candidate = generateRecursive(baseMin, baseMax, avalue, mvalue);
		} while (candidate == null);

		return candidate;
	}

	/**
	 *  Parse an ASN.1 DER signature and extract R and S values.
	 *  
	 *  @param signature Signature as ASN.1 DER encoded value.
	 *  @param values Returned values R and S.
	 * @return True if parsing was successful, false otherwise.
	 */
	public static boolean parseDerSignature(byte[] signature, SignatureValues values)
	{
		int signatureLength = signature == null ? 0 : signature.length;
		int len = 0;
		int pos = 0;
		int t;
		
		// Minimum DER signature length.
		if (signatureLength < 6) {
			// Six bytes is the smallest encoding: 30 04 02 00 02 00, with empty R and S.
			return false;
		}
		
		// Check sequence tag.
		if (signature[pos++] != 0x30) {
			return false;
		}

		// Check length.
		t = ((int) signature[pos++]) & 0xff;
		if ((t & 0x80) > 0) {
			// A long-form length of up to 4 bytes is accepted; the sequence length is only checked
			// to fit in the buffer.
			int count = t & ~0x80;
			if (count > 4) {
				return false;
			}
			for (int i = 0; i < count; ++i) {
				if (pos >= signatureLength) {
					return false;
				}
				len = (len << 8) | ((int) signature[pos++] & 0xff);
			}
		} else {
			len = t;
		}
		if (pos + len > signatureLength) {
			return false;
		}

		// Check integer tag.
		if (signature[pos++] != 2) {
			return false;
		}
		// Extract value R.
		len = ((int) signature[pos++]) & 0xff;
		// Integer lengths are read as a single byte. R and S are copied as stored, including any
		// leading zero sign byte.
		if (pos + len > signatureLength) {
			return false;
		}
		values.r = new byte[len];
		System.arraycopy(signature, pos, values.r, 0, len);

		// Check position.
		pos += len;
		if (pos >= signatureLength) {
			return false;
		}

		// Check integer tag.
		if (signature[pos++] != 2) {
			return false;
		}
		if (pos >= signatureLength) {
			return false;
		}
		// Extract value S.
		len = ((int) signature[pos++]) & 0xff;
		if (pos + len > signatureLength) {
			return false;
		}

		values.s = new byte[len];
		System.arraycopy(signature, pos, values.s, 0, len);

		// Bytes after S are not checked.
		return true;
	}

	/**
	 *  Add or remove a leading zero byte to get the DER integer form.
	 *  
	 *  @param value Integer byte value.
	 *  @return Integer value in DER form.
	 */
	public static byte[] toDerInteger(byte[] value)
	{
		// Single-byte values are returned unchanged, and at most one byte is added or removed.
		// {0x80, 0x01} becomes {0x00, 0x80, 0x01}, {0x00, 0x12, 0x34} becomes {0x12, 0x34}, and
		// {0x00, 0x7F} stays. When nothing changes, the input array itself is returned.
		int length = value.length;
		byte[] result = value;

		// If MSB is 1, add leading zero byte.
		if (length > 1 && ((int) value[0] & 0xff) >= 0x80) {
			result = new byte[length + 1];
			System.arraycopy(value, 0, result, 1, length);
		}
		// If the leading zero byte is not needed, remove it.
		else if (length > 2 && (value[0] == 0 && ((int) value[1] & 0xff) < 0x80)) {
			result = new byte[length - 1];
			System.arraycopy(value, 1, result, 0, result.length);
		}

		return result;
	}

	/**
	 *  Create an ASN.1 DER signature encoded value.
	 *  
	 *  @param rValue 	R signature component.
	 *  @param sValue 	S signature component.
	 */
	public static byte[] encodeDerSignature(byte[] rValue, byte[] sValue)
	{
		byte[] result, r = toDerInteger(rValue), s = toDerInteger(sValue);
		// Four bytes cover the two integer tags and their one-byte lengths. 33-byte R and S give
		// 70, encoded as 30 46; 66-byte ones give 136, which needs the long form 30 81 88.
		int len = r.length + s.length + 4, pos = 0;

		if ((len & 0x80) > 0) {
			result = new byte[len + 3];
			result[pos++] = 0x30;
			result[pos++] = (byte) 0x81;
		} else {
			result = new byte[len + 2];
			result[pos++] = 0x30;
		}

		result[pos++] = (byte) (len & 0xff); 
		result[pos++] = 2;
		result[pos++] = (byte) (r.length & 0xff);
		System.arraycopy(r, 0, result, pos, r.length);

		pos += r.length;
		result[pos++] = 2;
		result[pos++] = (byte) (s.length & 0xff);
		System.arraycopy(s, 0, result, pos, s.length);

		return result;
	}
}
