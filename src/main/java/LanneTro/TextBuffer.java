/*
 * Byte-backed text buffer over ByteArrayBuilder whose mutators return 0 as a status; text converts
 * through ByteUtils. Append methods add to the content and assign methods replace it. For assign,
 * a null source clears the buffer; appendBytes ignores null and appendString treats it as empty.
 */
package LanneTro;

public class TextBuffer
{
	private ByteArrayBuilder buffer = new ByteArrayBuilder();
	
	public int appendBytes(byte[] data)
	{
		if (data != null)
		{
			buffer.append(data);
		}
		
		return 0;
	}
	
	public int appendBytesLimit(byte[] data, int maxBytes)
	{
		if (maxBytes > 0)
		{
			buffer.appendRange(data, 0, maxBytes);
		}
		
		return 0;
	}
	
	public int appendString(String str)
	{
		if (str == null)
		{
			str = "";
		}
		
		// Appends the string's bytes to the existing content, and null counts as empty.
		buffer.append(ByteUtils.toBytes(str));
		
		return 0;
	}
	
	public int assignBytes(byte[] data)
	{
		if (data == null)
		{
			return clear();
		}
		else
		{
			buffer.assign(data);
		}

		return 0;
	}
	
	public int assignBytesLimit(byte[] data, int maxBytes)
	{
		if (data == null)
		{
			return clear();
		}
		else
		{
			// A negative maxBytes leaves the content unchanged.
			if (maxBytes >= 0)
			{
				buffer.assignPrefix(data, maxBytes);
			}
		}
		
		return 0;
	}
	
	public int appendChar(char ch)
	{
		// The cast keeps only the char's low 8 bits, so characters above 0xFF lose their high
		// byte.
		buffer.appendByte((byte)ch);
		return 0;
	}

	public int keepRange(int minIndex, int maxIndex)
	{
		buffer.assign(buffer.subRange(minIndex, maxIndex));
		return 0;
	}

	public int keepFirst(int count)
	{
		buffer.assign(buffer.left(count));
		return 0;
	}

	public boolean equalsText(String str)
	{
		if (str == null)
		{
			str = "";
		}
		
		return toText().equals(str);
	}
	
	public String toText()
	{
		return ByteUtils.fromBytes(buffer.toByteArray());
	}
	
	public byte[] toBytes()
	{
		return buffer.toByteArray();
	}

	public byte[] getBytes()
	{
		return toBytes();
	}

	public int setBytes(byte[] data)
	{
		return assignBytes(data);
	}

	public int clear()
	{
		buffer.clear();
		return 0;
	}
	
	public int length()
	{
		return buffer.length();
	}

	public byte[] elementAt(int index)
	{
		// Returns buffer.left(index) rather than a single byte. An index outside 0 to length - 1
		// gives null.
		if (index < 0 || index >= length())
		{
			return null;
		}

		return buffer.left(index);
	}

	/**
	 * Shortens through keepRange(0, length) or pads with spaces. With 3 bytes and length 5, two
	 * space bytes are appended.
	 */
	public int setLength(int length)
	{
		if (buffer.length() == length)
		{
			return 0;
		}

		if (buffer.length() > length)
		{
			return keepRange(0, length);
		}

		for (int i = buffer.length(); i < length; i++)
		{
			appendChar(' ');
		}

		return 0;
	}

	public int truncate(int length)
	{
		int nativeLength = length;

		// Clamps to the current length, so truncating past the end keeps everything.
		if (nativeLength > buffer.length())
		{
			nativeLength = buffer.length();
		}

		buffer.assign(buffer.left(nativeLength));

		return 0;
	}

	public int transform() throws PgpException
	{
		buffer.assign(ByteUtils.decode(buffer.toByteArray()));
		return 0;
	}
	
	@Override
	public boolean equals(Object other)
	{
		// A String compares by its decoded text; any other object falls back to Object.equals,
		// which is identity.
		if (other instanceof String)
		{
			return equalsText((String) other);
		}
		
		return super.equals(other);
	}
}
