package GardeZa;

/**
 * Builds a mask by XORing two MGF1 streams, one from MD5 and one from SHA-1.
 */
public class DualHashMgf {

	public static byte[] generateMask(byte[] seed, byte[] extend, int length)
			throws CryptoException {

		// split the seed. One part for MD5 digest, the other for SHA-1
		int seedSize = seed.length;
		// Splits the seed into two halves. For an odd length the halves overlap by one byte: a
		// 5-byte seed gives hashSize 3, with seed1 = bytes 0..2 and seed2 = bytes 2..4.
		int hashSize = (int) Math.ceil(seedSize / 2.0);

		byte[] seed1 = new byte[hashSize];
		byte[] seed2 = new byte[hashSize];

		System.arraycopy(seed, 0, seed1, 0, hashSize);
		System.arraycopy(seed, seedSize - hashSize, seed2, 0, hashSize);

		Md5KeyDecoder md5 = new Md5KeyDecoder(seed1);
		Sha1Digest5 sha1 = new Sha1Digest5(seed2);

		byte[] m1 = mgf1(md5, extend, length);
		byte[] m2 = mgf1(sha1, extend, length);

		// apply XOR
		byte[] result = new byte[m1.length];
		for (int i = 0; i < result.length; i++) {
			// Both streams have exactly length bytes, so every index is valid in both arrays.
			result[i] = (byte) (m1[i] ^ m2[i]);
		}

		return result;
	}

	/**
	 * Each output block is H(H^i(seed) || seed). The running digest chain is fed back into the
	 * next round instead of a counter.
	 */
	private static byte[] mgf1(Hmac hashEngine, byte[] seed,
			int count) throws CryptoException {

		byte[] masked = new byte[count];
		// getDigestLength is read as bits here, so it is divided by 8 to get bytes.
		int digestSize = hashEngine.getDigestLength() / 8;

		byte[] in = seed;

		// C size
		// this will save having to create a new byte array each iteration.
		byte[] C = new byte[digestSize + seed.length];
		System.arraycopy(seed, 0, C, digestSize, seed.length);

		int outputCount = 0;
		int outStart = 0;

		while (outputCount < count) {
			// The result is cloned because the engine may reuse its output buffer, and digest is
			// kept as the next input.
			byte[] digest = hashEngine.digest(in).clone();

			System.arraycopy(digest, 0, C, 0, digest.length);
			byte[] block = hashEngine.digest(C).clone();

			// get the length. We do this because the last block
			// may be larger than what is still needed.
			int toInclude = Math.min(block.length, count - outputCount);
			System.arraycopy(block, 0, masked, outStart, toInclude);

			// increment all
			outStart += toInclude;
			outputCount += toInclude;

			// in for next step is set to the digest.
			in = digest;
		}
		return masked;
	}

}
