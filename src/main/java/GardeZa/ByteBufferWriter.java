package GardeZa;

/**
 * Byte stream that starts with a 16-byte header and stores byte arrays prefixed by their length.
 */
class ByteBufferWriter extends ByteStream {
	/**
	 * Creates an empty stream and reserves the header.
	 */
	public ByteBufferWriter() {
		// Reserves the 16-byte header as four zero ints, so data starts at offset 16.
		writeInt(0); writeInt(0); writeInt(0); writeInt(0);
	}
	/**
	 * Wraps the given bytes and skips the header.
	 * @param arr the bytes to be read.
	 */
	public ByteBufferWriter(byte[] arr) {
		// Reads past the four header ints so reading starts at the data.
		super(arr);
		readInt();
		readInt();
		readInt();
		readInt();
	}
	/**
	 * Returns the number of bytes after the header.
	 * @return the data length.
	 */
	@Override
	public int getDataLength() {
		// The header is excluded from the count, e.g. end 40 gives 24.
		return end - 16;
	}
	/**
	 * Tells if there are more bytes to be read from the buffer.
	 * @return true if there are bytes left, otherwise false.
	 */
	public boolean hasRemaining() {
		return position < end;
	}
	/**
	 * Writes an entire byte array, preceded by its length as an unsigned byte.
	 * @param data the data bytes, which can not be null; the length must not exceed 255.
	 */
	@Override
	public void writeByteArray(byte[] data) {
		// The length is stored as one unsigned byte, so lengths above 255 are rejected.
		if (data.length > 0xFF) {
			throw new IllegalArgumentException("Byte array too long: " + data.length);
		}
		this.writeByte(data.length & 0xFF);
		this.write(data, 0, data.length);
	}
	/**
	 * Reads a byte array whose length is given by the preceding unsigned byte.
	 * @return the bytes read.
	 */
	@Override
	public byte[] readByteArray() {
		return this.readBytes(readByte() & 0xFF);
	}
	/**
	 * Writes a tag, the array length and the array.
	 * @param access the tag value.
	 * @param data the data.
	 */
	public void writeBlock(int access, byte[] data) {
		// Unlike writeByteArray, the length here is a full int, so no wrap occurs.
		this.putInt(access);
		this.putInt(data.length);
		this.write(data, 0, data.length);
	}
	/**
	 * Skips the given number of bytes.
	 * @param count the byte count.
	 */
	public void skip(int count) {
		// Validates before advancing, so position cannot pass readable data through this method.
		ensureReadable(count);
		position += count;
	}
}
