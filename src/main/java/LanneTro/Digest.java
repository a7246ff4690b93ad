package LanneTro;

/**
 * Base of the hash algorithms: data is added with transformBlock, the last part with
 * transformFinalBlock, which ends the hash and keeps its value (getOutput) until the next reset.
 */
abstract class Digest {
	/** The size of the hash value in bits. */
	protected int hashSize = 0;
	protected byte[] hashValue = new byte[0];

	/** The digest of the given name, as the default crypto provider makes it. */
	public static Digest create(String name) throws CryptoException2 {
		return CryptoUtils3.getDigest(name);
	}

	/** Clears the running hash. */
	public abstract void reset() throws CryptoException2;

	protected abstract void updateDigest(byte[] input, int offset, int length) throws CryptoException2;

	/** Pads and ends the running hash and returns its value. */
	protected abstract byte[] finishDigest() throws CryptoException2;

	public void initialize() throws CryptoException2 {
		reset();
	}

	public int getDigestSize() {
		return hashSize;
	}

	/** The value of the last ended hash. */
	public byte[] getOutput() {
		return hashValue.clone();
	}

	public byte[] digest() { return getOutput(); }

	public byte[] getHash() { return getOutput(); }

	/**
	 * Adds the data to the running hash and copies it unchanged to the output, returning the
	 * number of bytes handled.
	 */
	public int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException2 {
		updateDigest(input, offset, length);
		System.arraycopy(input, offset, output, outputOffset, length);
		return length;
	}

	public int process(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException2 { return transformBlock(input, offset, length, output, outputOffset); }

	public int processInto(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException2 { return transformBlock(input, offset, length, output, outputOffset); }

	/**
	 * Adds the last data and ends the hash; the value is kept until the next reset. Returns a
	 * copy of the input.
	 */
	public byte[] transformFinalBlock(byte[] input, int offset, int length) throws CryptoException2 {
		updateDigest(input, offset, length);
		hashValue = finishDigest();
		byte[] copy = new byte[length];
		System.arraycopy(input, offset, copy, 0, length);
		return copy;
	}

	public byte[] update(byte[] input, int offset, int length) throws CryptoException2 { return transformFinalBlock(input, offset, length); }

	public byte[] finish(byte[] input, int offset, int length) throws CryptoException2 { return transformFinalBlock(input, offset, length); }

	/** Hashes the range alone, from a fresh state. */
	public byte[] computeHash(byte[] input, int offset, int length) throws CryptoException2 {
		reset();
		updateDigest(input, offset, length);
		hashValue = finishDigest();
		return hashValue.clone();
	}

	public byte[] computeHash(byte[] input) throws CryptoException2 {
		return computeHash(input, 0, input.length);
	}

	public byte[] hash(byte[] input, int offset, int length) throws CryptoException2 { return computeHash(input, offset, length); }

	public byte[] hash(byte[] input) throws CryptoException2 { return computeHash(input); }

	public byte[] compute(byte[] input) throws CryptoException2 { return computeHash(input); }

}
