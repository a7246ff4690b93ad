package LanneTro;

/**
 * A growable byte buffer, under the names the codec, NNTP and OData code call. Only the first
 * size() bytes are valid.
 */
class ByteAccumulator extends ByteBuilder
{
	ByteAccumulator()
	{}

	ByteAccumulator(byte[] content)
	{
		super(content);
	}

	/**
	 * Appends the low byte of the value.
	 */
	ByteAccumulator write(int value)
	{
		this.appendByte((byte) value);
		return this;
	}

	/**
	 * Appends the character's bytes in the encoding set (UTF-8 when none is).
	 */
	ByteAccumulator append(char value)
	{
		this.append(String.valueOf(value));
		return this;
	}

	ByteAccumulator appendAll(byte[] data)
	{
		this.append(data);
		return this;
	}

	ByteAccumulator put(byte[] data)
	{
		return this.appendAll(data);
	}

	ByteAccumulator putRange(byte[] data, int offset, int length)
	{
		this.appendBytes(data, offset, length);
		return this;
	}

	byte[] getBytes()
	{
		return this.toByteArray();
	}

	String getText()
	{
		return this.toString();
	}

	static boolean areEqual(byte[] first, byte[] second) { return ByteUtils.bytesEqual(first, second); }
}
