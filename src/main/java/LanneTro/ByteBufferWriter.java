/*
 * Wraps a ByteArrayBuffer2 with string and byte operations, turning strings into bytes through
 * StringUtil3.toBytes and back through fromBytes. Most methods are aliases that forward to a few
 * core ones (appendRaw, appendPrefix, set, clear, toBytes), and every method that changes the
 * buffer returns 0.
 */
package LanneTro;

public class ByteBufferWriter
{
	private ByteArrayBuffer2 buffer = new ByteArrayBuffer2();

	/**
	 * Appends the first iLen characters; an iLen of 0 or less adds nothing, and one above the
	 * string length makes substring throw.
	 */
	public int appendPrefix(String s, int iLen)
	{
		if (iLen > 0)
		{
			buffer.append(StringUtil3.toBytes(s.substring(0, iLen)));
		}

		return 0;
	}

	public int appendRaw(byte[] bStr)
	{
		if (bStr != null)
		{
			buffer.append(bStr);
		}

		return 0;
	}

	public int appendPrefix(byte[] bStr, int iLen)
	{
		if (iLen > 0)
		{
			buffer.append(bStr, 0, iLen);
		}

		return 0;
	}

	public int writeText(String s)
	{
		return appendPrefix(s, s.length());
	}

	public int appendBytes(byte[] bStr) { return appendRaw(bStr); }

	public int appendAll(byte[] bStr) { return appendRaw(bStr); }

	public int append(byte[] bStr, int iLen) { return appendPrefix(bStr, iLen); }

	public int setText(String s) { return set(s); }

	public int setBytes(byte[] bStr) { return set(bStr); }

	/**
	 * A null string empties the buffer, because it is stored as the empty string.
	 */
	public int set(String s)
	{
		if (s == null)
		{
			s = "";
		}

		buffer.set(StringUtil3.toBytes(s));
		return 0;
	}

	public int set(byte[] bStr)
	{
		if (bStr == null)
		{
			return clear();
		}

		buffer.set(bStr);
		return 0;
	}

	/**
	 * A null array clears the buffer; a negative iLen leaves the buffer unchanged.
	 */
	public int set(byte[] bStr, int iLen)
	{
		if (bStr == null)
		{
			return clear();
		}

		if (iLen >= 0)
		{
			buffer.set(bStr, iLen);
		}

		return 0;
	}

	public int append(char c)
	{
		buffer.append((byte)c);
		return 0;
	}

	public int append(byte bb)
	{
		buffer.append(bb);
		return 0;
	}

	public int setLeft(int length)
	{
		buffer.set(buffer.left(length));
		return 0;
	}

	/**
	 * Compares the decoded text, so null matches an empty buffer.
	 */
	public boolean contentEquals(String s)
	{
		if (s == null)
		{
			s = "";
		}

		return asString().equals(s);
	}

	public int write(byte bb) { return append(bb); }

	public String asString()
	{
		return StringUtil3.fromBytes(buffer.toByteArray());
	}

	public String getText() { return asString(); }

	public byte[] toBytes()
	{
		return buffer.toByteArray();
	}

	public byte[] getBytes() { return toBytes(); }

	public byte[] toByteArray() { return toBytes(); }

	public byte[] getBuffer() { return toBytes(); }

	public byte[] bytesFrom(int index)
	{
		return buffer.copyFrom(index);
	}

	public int clear()
	{
		buffer.clear();
		return 0;
	}

	public int reset() { return clear(); }

	public int removeFirst(int count)
	{
		buffer.delete(0, count);
		return 0;
	}

	public int size()
	{
		return buffer.length();
	}

	public int length() { return size(); }

	/**
	 * Gives null unless 0 <= index < size, so an index equal to the size returns null rather than
	 * the whole buffer.
	 */
	public byte[] left(int index)
	{
		if (index >= 0 && index < size())
		{
			return buffer.left(index);
		}

		return null;
	}

	/**
	 * Lengths beyond the size are clamped, so the buffer never grows: with 5 bytes held,
	 * truncate(9) keeps all 5.
	 */
	public int truncate(int length)
	{
		if (length > buffer.length())
		{
			length = buffer.length();
		}

		buffer.set(buffer.left(length));
		return 0;
	}

	/**
	 * Replaces the Base64 text held with the bytes it stands for; line breaks are skipped.
	 */
	public int decode()
	{
		buffer.set(ByteUtils.decodeBase64(buffer.toByteArray()));
		return 0;
	}

	public int reencode() throws ConfigException
	{
		buffer.set(StringUtil3.transcode(buffer.toByteArray()));
		return 0;
	}

	/**
	 * A String argument compares by content through contentEquals; any other argument falls back
	 * to Object identity.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof String)
		{
			return contentEquals((String)obj);
		}
		else
		{
			return super.equals(obj);
		}
	}

	public int put(byte[] bStr) { return appendRaw(bStr); }

	public int append(byte[] bStr) { return appendRaw(bStr); }
}
