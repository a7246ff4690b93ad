package LanneTro;

import java.security.MessageDigest;

/**
 * A growable byte buffer, under the names its users call. Only the first length() bytes are
 * valid.
 */
class ByteArrayBuffer2 extends ByteArrayBuilder
{
	ByteArrayBuffer2()
	{}

	ByteArrayBuffer2(byte[] content, int offset, int length)
	{
		super(content, offset, length);
	}

	/**
	 * Unlike append, length here is a count: it appends data[offset, offset + length).
	 */
	ByteArrayBuffer2 appendBytes(byte[] data, int offset, int length)
	{
		this.append(data, offset, offset + length);
		return this;
	}

	ByteArrayBuffer2 appendBytes(byte[] data)
	{
		return this.appendBytes(data, 0, data.length);
	}

	ByteArrayBuffer2 writeBytes(byte[] data)
	{
		return this.appendBytes(data);
	}

	ByteArrayBuffer2 append(byte value)
	{
		this.appendByte(value);
		return this;
	}

	ByteArrayBuffer2 set(byte[] content)
	{
		this.setContent(content);
		return this;
	}

	ByteArrayBuffer2 set(byte[] content, int length)
	{
		this.setContent(content, length);
		return this;
	}

	/**
	 * Removes [offset, end), as delete does.
	 */
	ByteArrayBuffer2 removeRange(int offset, int end)
	{
		this.delete(offset, end);
		return this;
	}

	byte get(int offset)
	{
		return this.byteAt(offset);
	}

	byte[] toBytes()
	{
		return this.toByteArray();
	}

	String asString()
	{
		return this.toString();
	}

	String toText()
	{
		return this.toString();
	}

	byte[] getRange(int begin, int end)
	{
		return this.copyRange(begin, end);
	}

	/**
	 * Takes the bytes from begin to the end out of the buffer and returns them.
	 */
	byte[] drainFrom(int begin)
	{
		byte[] b = this.copyFrom(begin);
		this.truncate(begin);
		return b;
	}

	/**
	 * Compares in time that does not depend on where the arrays differ.
	 */
	static boolean constantTimeEquals(byte[] data1, byte[] data2)
	{
		return MessageDigest.isEqual(data1, data2);
	}

	static boolean startsWith(byte[] data1, int begin1, byte[] data2, int begin2, int length)
	{
		return regionMatches(data1, begin1, data2, begin2, length);
	}

	static int indexOf(byte[] data, byte[] p)
	{
		return indexOf(data, p, 0, data.length);
	}
}
