package LanneTro;

/**
 * A growable byte buffer, under the names the HTTP and key code call. Only the first size()
 * bytes are valid.
 */
class ByteBuffer3 extends ByteArrayBuffer2
{
	ByteBuffer3()
	{}

	ByteBuffer3 add(byte[] data)
	{
		this.appendBytes(data);
		return this;
	}

	ByteBuffer3 appendByte(int value)
	{
		this.appendByte((byte) value);
		return this;
	}

	byte[] toArray()
	{
		return this.toByteArray();
	}
}
