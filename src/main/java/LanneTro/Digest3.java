package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the hash algorithms: data is added with transformBlock, the last part with
 * transformFinalBlock, which ends the hash and keeps its value until the next reset.
 */
abstract class Digest3 {
	/** The size of the hash value in bits. */
	protected int hashSize = 0;
	protected byte[] hashValue = new byte[0];

	/**
	 * Matching ignores case; SHA-256, SHA-384 and SHA-512 are accepted with or without the hyphen,
	 * and MD5SHA1 is the TLS 1.0 handshake hash.
	 */
	public static Digest3 getInstance(String name) throws QueryException {
		if (name != null && name.length() > 0) {
			name = name.toUpperCase();
			if (name.equals("SHA1"))
				return new Sha1Digest();
			if (name.equals("MD5"))
				return new Md5Digest6();
			if (name.equals("SHA-256") || name.equals("SHA256"))
				return new Sha256Digest3();
			if (name.equals("SHA-384") || name.equals("SHA384"))
				return new Sha384Digest9();
			if (name.equals("SHA-512") || name.equals("SHA512"))
				return new SHA512Digest();
			if (name.equals("MD5SHA1"))
				return new MD5SHA1Digest();
		}
		throw new QueryException("Hash algorithm " + name + " is not supported.");
	}

	public static Digest3 lookup(String name) throws QueryException { return getInstance(name); }

	/** Clears the running hash. */
	public abstract void reset();

	protected abstract void update(byte[] input, int offset, int length);

	/** Pads and ends the running hash and returns its value. */
	protected abstract byte[] computeHash();

	public void initialize() {
		reset();
	}

	public int getHashSize() {
		return hashSize;
	}

	/** The value of the last ended hash. */
	public byte[] getHashValue() {
		return hashValue.clone();
	}

	public byte[] getHash() { return getHashValue(); }

	/**
	 * Adds the data to the running hash and copies it unchanged to the output, returning the
	 * number of bytes handled.
	 */
	public int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) {
		update(input, offset, length);
		System.arraycopy(input, offset, output, outputOffset, length);
		return length;
	}

	public int processInto(byte[] input, int offset, int length, byte[] output, int outputOffset) { return transformBlock(input, offset, length, output, outputOffset); }

	public int update(byte[] input, int offset, int length, byte[] output, int outputOffset) { return transformBlock(input, offset, length, output, outputOffset); }

	/**
	 * Adds the last data and ends the hash; the value is kept until the next reset. Returns a
	 * copy of the input.
	 */
	public byte[] transformFinalBlock(byte[] input, int offset, int length) {
		update(input, offset, length);
		hashValue = computeHash();
		byte[] copy = new byte[length];
		System.arraycopy(input, offset, copy, 0, length);
		return copy;
	}

	public byte[] finish(byte[] input, int offset, int length) { return transformFinalBlock(input, offset, length); }

	/** Hashes the range alone, from a fresh state. */
	public byte[] computeHash(byte[] input, int offset, int length) {
		reset();
		update(input, offset, length);
		hashValue = computeHash();
		return hashValue.clone();
	}

	public byte[] computeHash(byte[] input) {
		return computeHash(input, 0, input.length);
	}

	public byte[] digestRange(byte[] input, int offset, int length) { return computeHash(input, offset, length); }

	public byte[] hash(byte[] input, int offset, int length) { return computeHash(input, offset, length); }

	public byte[] digest(byte[] input) { return computeHash(input); }

	public byte[] hash(byte[] input) { return computeHash(input); }

	/** Hashes all the bytes read from the stream, from a fresh state. */
	public byte[] computeHash(InputStream stream) throws IOException {
		reset();
		byte[] chunk = new byte[32768];
		int read;
		while ((read = stream.read(chunk, 0, chunk.length)) > 0)
			update(chunk, 0, read);
		hashValue = computeHash();
		return hashValue.clone();
	}

	public byte[] hashStream(InputStream stream) throws IOException { return computeHash(stream); }
}
