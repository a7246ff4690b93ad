package LanneTro;

/**
 * A growable byte buffer, under the names the TLS and firewall code call. Only the first
 * length() bytes are valid.
 */
class ByteBuilder extends ByteBuffer3
{
	ByteBuilder()
	{}

	ByteBuilder(byte[] content)
	{
		this.setContent(content);
	}

	ByteBuilder add(byte[] data, int offset, int length)
	{
		this.appendBytes(data, offset, length);
		return this;
	}

	ByteBuilder add(String text)
	{
		this.append(text);
		return this;
	}

	/**
	 * Removes [offset, end), as delete does.
	 */
	ByteBuilder remove(int offset, int end)
	{
		this.delete(offset, end);
		return this;
	}

	byte[] subArray(int begin, int end)
	{
		return this.copyRange(begin, end);
	}
}
