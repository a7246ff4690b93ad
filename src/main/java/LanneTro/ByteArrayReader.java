/*
 * Reads little- and big-endian integers, floats, byte runs and strings in sequence from one byte
 * array, as a TdsInput. position holds the index of the last byte consumed and starts at -1, so
 * each read advances it first and then indexes. remaining and hasMore compare position + 1 with
 * limit. markPosition and resetPosition rewind to one saved point, and reading past the end raises
 * an IOException.
 */
package LanneTro;

import java.io.IOException;
import java.nio.charset.Charset;

public class ByteArrayReader implements TdsInput
{
	private static Charset asciiCharset = Charset.forName("ascii");
	private static Charset utf16LeCharset = Charset.forName("UTF-16LE");
	private byte[] emptyBuffer = new byte[0];
	private byte[] buffer;
	private int position;
	private int limit;
	/**
	 * -1 is both the unset value and the before-first-byte cursor, so resetting without a mark
	 * rewinds to the start.
	 */
	private int mark = -1;
	
	public ByteArrayReader(byte[] byteArray)
	{
		position = -1;
		
		// A null array reads as empty: hasMore is false and the first readByte throws.
		if (byteArray != null)
		{
			buffer = byteArray;
			limit = buffer.length;
		}
		else
		{
			buffer = emptyBuffer;
			limit = 0;
		}
	}

	public void markPosition()
	{
		mark = position;
	}

	/**
	 * The mark is cleared after use, so a second reset without a new mark rewinds to the start.
	 */
	public void resetPosition()
	{
		if (mark >= -1)
		{
			position = mark;
		}

		mark = -1;
	}

	/**
	 * Takes the zero-based index of the next byte to read and stores one less, to fit the
	 * last-consumed convention.
	 */
	public void setPosition(int byteIndex)
	{
		position = byteIndex - 1;
	}

	public int getPosition()
	{
		return position;
	}
	
	public int remaining()
	{
		return limit - (position + 1);
	}
	
	@Override
	public boolean hasMore()
	{
		return (position + 1 < limit);
	}
	
	@Override
	public int readByte() throws IOException
	{
		int b = -1;
		// position is advanced before the bounds check, so it stays advanced after the end-of-data
		// exception.
		position += 1;
		
		if (position < limit)
		{
			b = (0xff & buffer[position]);
		}
		else
		{
			throwEndOfData();
		}
		
		return b;
	}
	
	@Override
	public int readUInt16LE() throws IOException
	{
		// Java evaluates operands left to right, so the first byte read is the low one: 0x34 then
		// 0x12 gives 0x1234.
		return (readByte() | (readByte() << 8));
	}
	
	@Override
	public int readUInt24LE() throws IOException
	{
		return (readByte() | (readByte() << 8) | (readByte() << 16));
	}
	
	@Override
	public int readInt32LE() throws IOException
	{
		// The fourth byte shifted by 24 lands in the sign bit, so four 0xFF bytes yield -1.
		return (readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24));
	}
	
	@Override
	public long readInt64LE() throws IOException
	{
		// Each byte is widened to long before the shift, since an int shift count of 32 or more
		// would wrap.
		return (long)(readByte()) | ((long)(readByte()) << 8) |
				((long)(readByte()) << 16) | ((long)(readByte()) << 24) |
				((long)(readByte()) << 32) | ((long)(readByte()) << 40) |
				((long)(readByte()) << 48) | ((long)(readByte()) << 56);
	}
	
	@Override
	public float readFloatLE() throws IOException
	{
		return readFloatBits();
	}
	
	@Override
	public double readDoubleLE() throws IOException
	{
		return readDoubleBits();
	}
	
	@Override
	public int readUInt16BE() throws IOException
	{
		return (((readByte() << 8) | readByte()));
	}
	
	@Override
	public int readUInt24BE() throws IOException
	{
		return (((readByte() << 16) | (readByte() << 8) | readByte()));
	}
	
	@Override
	public int readInt32BE() throws IOException
	{
		return (((readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte()));
	}
	
	@Override
	public long readInt64BE() throws IOException
	{
		return ((long)(readByte()) << 56) |
				((long)(readByte()) << 48) |
				((long)(readByte()) << 40) |
				((long)(readByte()) << 32) |
				((long)(readByte()) << 24) |
				((long)(readByte()) << 16) |
				((long)(readByte()) << 8) |
				readByte();
	}
	
	@Override
	public float readFloatBE() throws IOException
	{
		return 0.0F;
	}
	
	@Override
	public double readDoubleBE() throws IOException
	{
		return 0.0;
	}	

	@Override
	public byte[] readBytesAt(int count)
	{
		byte[] bytes = new byte[count];
		
		// Unlike readByte, a count beyond the data surfaces as IndexOutOfBoundsException from
		// System.arraycopy, not as IOException.
		System.arraycopy(buffer, position + 1, bytes, 0, count);
		
		position += count;
		
		return bytes;
	}
	
	@Override
	public String readString(int byteCount, Charset charset) throws IOException
	{
		String value = decodeString(buffer, position + 1, byteCount, charset);
		position += byteCount;		
		return value;
	}
	
	public int readBytesInto(byte[] buffer, int count)
	{
		System.arraycopy(this.buffer, position + 1, buffer, 0, count);
		position += count;
		return count;
	}
	
	public String readAscii(int charCount) throws IOException
	{
		String value = decodeString(buffer, position + 1, charCount,
				asciiCharset);
		position += charCount;
		
		return value;
	}
	
	/**
	 * The count is a byte length: 4 decodes two UTF-16LE code units and advances the cursor by
	 * four bytes. readAscii treats its count the same way.
	 */
	public String readUtf16(int charCount) throws IOException
	{
		String value = decodeString(buffer, position + 1, charCount,
				utf16LeCharset);
		position += charCount;
		
		return value;
	}

	public String readRemainingUtf16() throws IOException
	{
		return readUtf16(remaining());
	}

	public float readFloatBits() throws IOException
	{
		return Float.intBitsToFloat(readInt32LE());
	}

	public double readDoubleBits() throws IOException
	{
		return Double.longBitsToDouble(readInt64LE());
	}

	/**
	 * Moves the cursor with no bounds check, so an overshoot shows up only at the next read.
	 */
	public void skip(int count)
	{
		position += count;
	}

	public byte[] readRemainingBytes()
	{
		return readBytesAt(limit - (position + 1));
	}

	private void throwEndOfData() throws IOException
	{
		throwIoError(null);
	}
	
	private void throwIoError(Exception inner) throws IOException
	{
		if (inner != null)
		{
			String message = "";
			message = inner.getMessage();
			throw new IOException(message);
		}
		else
		{
			throw new IOException(Messages2.endOfData);
		}
	}

	/**
	 * Null data yields null rather than an exception. Any decoding failure, such as an unknown
	 * charset name, becomes an IOException with ServiceException.messageOf's text.
	 */
	public static String decodeString(byte[] data, int dataOffset,
			int dataLength, Charset charset) throws IOException
	{
		if (data == null)
		{
			return null;
		}
		
		try
		{
			return new String(data, dataOffset, dataLength, charset.name());
		}
		catch (Exception ex)
		{
			throw new IOException(ServiceException.messageOf(ex));
		}
	}
}
