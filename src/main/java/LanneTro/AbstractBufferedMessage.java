package LanneTro;

/**
 * A hash computed with a key, such as an HMAC. The key is kept in buffer; a subclass computes
 * digestBits of output into digestOutput.
 */
abstract class AbstractBufferedMessage extends HashAlgorithm {

	protected byte[] buffer = new byte[0];
	protected int digestBits = 0;
	protected byte[] digestOutput = new byte[0];

	/**
	 * Sets the key; a copy is kept, and null means no key.
	 */
	public void setBuffer(byte[] value) throws ProcessingException {
		buffer = value == null ? new byte[0] : value.clone();
	}

	/**
	 * Starts a new computation with the key given.
	 */
	public void init(byte[] key) throws ProcessingException {
		reset();
		setBuffer(key);
	}

	/**
	 * Finishes the computation over what was fed in and gives the result.
	 */
	public byte[] doFinal() throws ProcessingException {
		process(new byte[0], 0, 0);
		return getDigest();
	}

	public int transformBlock(byte[] input, int offset, int length, byte[] output, int outOffset)
		throws ProcessingException {
		return processInto(input, offset, length, output, outOffset);
	}

	public int processBytes(byte[] input, int offset, int length, byte[] output, int outOffset)
		throws ProcessingException {
		return processInto(input, offset, length, output, outOffset);
	}

	public byte[] transformFinalBlock(byte[] input, int offset, int length)
		throws ProcessingException {
		return process(input, offset, length);
	}

	public byte[] compute(byte[] message)
		throws ProcessingException {
		return digest(message);
	}
}
