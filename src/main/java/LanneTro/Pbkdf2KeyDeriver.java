package LanneTro;

/** Derives keys with PBKDF2. **/
public class Pbkdf2KeyDeriver {
	private static byte[] EMPTY_BYTES = new byte[0];
	/**
	 * The HMAC algorithm name.
	 */
	private String algorithm = "HMACSHA1";
	/**
	 * Both fields default to empty arrays, not null, so deriveKey works before any setter is
	 * called.
	 */
	private byte[] salt = EMPTY_BYTES;
	private byte[] password = EMPTY_BYTES;
	/**
	 * Defaults to 0; with 0 iterations every block stays all zeros.
	 */
	private int iterationCount;
	/**
	 * The length, in bits.
	 */
	private int keyLength;
	/**
	 * The derived key output from processing.
	 */
	private byte[] derivedKey;
	public String getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
	public byte[] getSalt() {
		return salt;
	}
	public void setSalt(byte[] salt) {
		this.salt = salt;
	}
	public byte[] getPassword() {
		return password;
	}
	public void setPassword(byte[] password) {
		this.password = password;
	}
	public int getIterationCount() {
		return iterationCount;
	}
	public void setIterationCount(int iterationCount) {
		this.iterationCount = iterationCount;
	}
	public int getKeyLength() {
		return keyLength;
	}
	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	/** Returns the derived key using the input parameters and PBKDF2. **/
	public byte[] deriveKey() throws ProcessingException {
		return pbkdf2(CryptoUtils.getRandomEngine(getAlgorithm()), getPassword(), getSalt(), getIterationCount(), getKeyLength());
	}
	/**
	 * Generate a derived key from password using PBKDF2 method.
	 * 
	 * @param prf  the message auth. code that serves as the pseudo random
	 *             function
	 * @param pswd the password
	 * @param salt the salt
	 * @param iterations the iteration count
	 * @param keysize the length of the derived key, in bits
	 * @return the derived key
	 * @throws ProcessingException 
	 */
	public byte[] pbkdf2(AbstractBufferedMessage prf, byte[] pswd, byte[] salt, int iterations, int keysize) throws ProcessingException {

		// Key size is given in bits; any bits beyond a whole byte are dropped, so 129 gives 16
		// bytes.
		int keysizeBytes = keysize / 8;
		int macBytes = CryptoUtils.getMacBits(prf) / 8;

		derivedKey = new byte[keysizeBytes];
		// reject keys longer than (2^32 - 1) blocks
		if (keysizeBytes > (Math.pow(2, 32) - 1.0) * macBytes)
			throw new ConfigException(200, "derived key too long");
		if (pswd == null)
			pswd = EMPTY_BYTES;
		if (salt == null)
			salt = EMPTY_BYTES;

		int blockIndex,
		index;
		byte[] rawBlock;
		// Rounds up. For example, a 40-byte key with a 20-byte HMAC needs 2 blocks, and a 41-byte
		// key needs 3.
		int blockCount = blockCount(keysizeBytes, macBytes);
		rawBlock = new byte[blockCount * macBytes];
		index = 0;
		for (blockIndex = 0; blockIndex < blockCount; blockIndex++) {
			computeBlock(prf, pswd, salt, iterations, blockIndex, rawBlock, index);
			index += macBytes;
		}
		// Only the first keysizeBytes bytes are kept, so the final block is truncated.
		ArrayUtil.copy(rawBlock, 0, derivedKey, 0, keysizeBytes);
		// The returned array is also held in the derivedKey field, and the next call replaces it.
		return derivedKey;
	}
	/**
	 * Compute a derived key block.
	 * 
	 * @param prf  the message auth. code that serves as the pseudo random
	 *             function
	 * @param pswd the password
	 * @param salt the salt
	 * @param iterations the iteration count
	 * @param blockIndex the block index
	 * @param rawBlock the storage for the raw block
	 * @param position the starting position in rawBlock for the current block
	 * @throws ProcessingException 
	 */
	private static void computeBlock(AbstractBufferedMessage prf, byte[] pswd, byte[] salt, int iterations, int blockIndex, byte[] rawBlock, int position) throws ProcessingException {
		int index;
		byte[] u;
		// increment the block index by one and append it to the salt
		blockIndex++;
		byte[] saltBlock = new byte[salt.length + 4];
		ArrayUtil.copy(salt, 0, saltBlock, 0, salt.length);
		index = salt.length;
		saltBlock[index++] = (byte) ((blockIndex & 0xff000000) >> 24);
		saltBlock[index++] = (byte) ((blockIndex & 0x00ff0000) >> 16);
		saltBlock[index++] = (byte) ((blockIndex & 0x0000ff00) >> 8);
		saltBlock[index] = (byte) (blockIndex & 0x000000ff);

		u = new byte[(CryptoUtils.getMacBits(prf) / 8)];
		for (int i = 0; i < iterations; i++) {
			prf.reset();
			CryptoUtils.setVerifyInput(prf, pswd);
			prf.update(saltBlock, 0, saltBlock.length);
			// From here on, each round's MAC output becomes the next round's input (U_i), so the
			// salt is used only in round one.
			saltBlock = prf.doFinal();
			xorBlocks(u, saltBlock);
		}
		// copy the contents of u into the raw block
		ArrayUtil.copy(u, 0, rawBlock, position, u.length);
	}
	/**
	 * xors the contents of block2 into block1.
	 * 
	 * @param block1 the first block, this will contain the final xored results
	 * @param block2 the second block
	 */
	private static void xorBlocks(byte[] block1, byte[] block2) {
		// Assumes block2 is at least as long as block1; both are one MAC length here.
		for (int i = 0; i < block1.length; i++) {
			block1[i] ^= block2[i];
		}
	}
	/**
	 * Return the number of digest blocks needed.
	 *
	 * @param total total # of bytes in the entire digest
	 * @param digestLength number of bytes in a message digest
	 * @return the number of digests needed to hold total bytes
	 */
	private int blockCount(int total, int digestLength) {
		return (total / digestLength) + ((total % digestLength > 0) ? 1 : 0);
	}
}
