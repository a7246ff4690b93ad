package LanneTro;

/**
 * The crypto helpers of ArrayUtils under the names the TLS, SSH and key code calls them by:
 * digests, keyed hashes, symmetric cipher specs, random bytes and the DER form of signatures.
 * The members ArrayUtils has under the same name are reached through it; the others hand on to
 * the ArrayUtils member of the same role.
 */
final class DigestFactory extends ArrayUtils
{
	private DigestFactory()
	{
	}

	public static DigestBase digestFor(String name) throws CryptoException3 { return createDigest(name); }

	public static DigestBase create(String name) throws CryptoException3 { return createDigest(name); }

	public static DigestBase forName(String name) throws CryptoException3 { return createDigest(name); }

	/**
	 * A new digest of the named hash made by the provider's hasher, as the handshakes before
	 * TLS 1.2 take them.
	 */
	public static DigestBase createLegacy(String name) throws CryptoException3 { return createHashDigest(name); }

	/**
	 * The value of a digest that a transform call has finished.
	 */
	public static byte[] finishDigest(DigestBase digest) { return getDigest(digest); }

	public static byte[] finish(DigestBase digest) { return getDigest(digest); }

	public static byte[] getHash(DigestBase digest) { return getDigest(digest); }

	/**
	 * Finishes a SHAKE digest fed with transformInto and update, and gives its output.
	 */
	public static byte[] finishDigest(HashParams512 digest)
	{
		return digest.finish();
	}

	/**
	 * The length of the digest's value in bits.
	 */
	public static int getHashSize(DigestBase digest) { return getDigestLength(digest); }

	public static int getBitLength(Hmac hmac) { return getDigestLength(hmac); }

	/**
	 * Sets the key of a keyed hash.
	 */
	public static void initKey(Hmac hmac, byte[] key) throws CryptoException3 { setBytes(hmac, key); }

	public static AbstractCipherSpec cipherFor(String name) throws CryptoException3 { return createCipherSpec(name); }

	/**
	 * Sets the cipher mode of the spec.
	 */
	public static void configureMode(AbstractCipherSpec cipher, int mode) { setMacSize(cipher, mode); }

	/**
	 * Sets the padding mode of the spec.
	 */
	public static void configurePadding(AbstractCipherSpec cipher, int padding) { setPaddingSize(cipher, padding); }

	public static ByteCipher createRandom(String name) throws CryptoException3 { return createByteCipher(name); }

	public static byte[] create(int count) { return randomBytes(count); }

	/**
	 * Fills count bytes of the array from offset with random bytes.
	 */
	public static void fillPadding(byte[] data, int offset, int count) { fillRandom(data, offset, count); }

	public static byte[] toRawBytes(byte[] b) { return stripLeadingZero(b); }

	public static boolean parseDer(byte[] signature, SignatureValues values) { return parseDerSignature(signature, values); }

	/**
	 * The ASN.1 DER form of a signature of the two values.
	 */
	public static byte[] concat(byte[] rValue, byte[] sValue) { return encodeDerSignature(rValue, sValue); }
}
