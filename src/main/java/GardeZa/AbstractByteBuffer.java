package GardeZa;

/**
 * The key file and frame buffer under the names its callers use: a ByteStream.
 */
class AbstractByteBuffer extends ByteStream {
	public AbstractByteBuffer() {
	}

	public AbstractByteBuffer(byte[] arr) {
		super(arr);
	}

	public void writeLengthPrefixed(byte[] b) { writeByteArray(b); }

	public byte[] readLengthPrefixedBytes() { return readByteArray(); }

	public void write(byte[] b) { writeBytes(b); }

	public int getRemaining() { return available(); }

	public byte[] readRemainingBytes() { return readRemaining(); }

	public String readCString() { return readMagic(); }

	public void clear() { reset(); }
}
