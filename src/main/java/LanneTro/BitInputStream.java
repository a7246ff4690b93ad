/*
 * Reads little-endian bit fields from bytes that callers supply through appendBytes. Pending bits
 * wait in bitBuffer with the next bit lowest. peekBits looks ahead, skipBits consumes, and the
 * read methods combine the two; readBytes copies whole bytes instead. Unread input is kept at an
 * even byte count, so refills normally take two bytes.
 */
package LanneTro;

public class BitInputStream
{
	private byte[] buffer;
	private int bytePos = 0;
	private int byteLimit = 0;
	private int bitBuffer = 0;
	private int bitCount = 0;

	public int peekBits(int count)
	{
		// Refills at most once per call, with one or two bytes placed above the pending bits.
		// Example: with bytes 0x34 0x12 and nothing pending, peekBits(12) loads 0x1234 and returns
		// 0x234.
		if (this.bitCount < count)
		{
			if (this.bytePos == this.byteLimit)
			{
				return -1;
			}
			if (this.bytePos == this.byteLimit - 1)
			{
				if (this.bitCount + 8 < count)
				{
					return -1;
				}
				this.bitBuffer |= (this.buffer[(this.bytePos++)] & 0xFF) << this.bitCount;

				this.bitCount += 8;
			}
			else
			{
				this.bitBuffer |= (this.buffer[(this.bytePos++)] & 0xFF | (this.buffer[(this.bytePos++)] & 0xFF) << 8) << this.bitCount;

				this.bitCount += 16;
			}
		}
		return this.bitBuffer & (1 << count) - 1;
	}

	public void skipBits(int count)
	{
		this.bitBuffer >>= count;
		this.bitCount -= count;
	}

	public int readBits(int count)
			throws Asn1Exception
	{
		int i = peekBits(count);
		// A -1 result consumes no bits.
		if (i != -1)
		{
			skipBits(count);
		}
		return i;
	}

	public int readBitsOrNegative(int count)
	{
		int i = peekBits(count);
		if (i != -1)
		{
			skipBits(count);
		}
		return i;
	}

	public int readLengthBits(int count) { return readBitsOrNegative(count); }

	public int getBitCount()
	{
		return this.bitCount;
	}

	public int remainingBytes()
	{
		return this.byteLimit - this.bytePos + (this.bitCount >> 3);
	}

	public void alignToByte()
	{
		this.bitBuffer >>= (this.bitCount & 0x7);
		// Clearing the low three bits of the count drops the partial byte: a count of 13 shifts
		// out 5 bits and leaves 8.
		this.bitCount &= 65528;
	}

	public boolean isAtEnd()
	{
		return this.bytePos == this.byteLimit;
	}

	public int readBytes(byte[] target, int offset, int length)
	{
		int i = 0;
		// Whole buffered bytes go out first, lowest byte first.
		while ((this.bitCount > 0) && (length > 0))
		{
			target[(offset++)] = ((byte) this.bitBuffer);
			this.bitBuffer >>= 8;
			this.bitCount -= 8;
			length--;
			i++;
		}
		if (length == 0)
		{
			return i;
		}
		int j = this.byteLimit - this.bytePos;
		if (length > j)
		{
			length = j;
		}
		System.arraycopy(this.buffer, this.bytePos, target, offset, length);

		this.bytePos += length;
		// Keeps the unread count even by moving one byte into bitBuffer.
		if ((this.bytePos - this.byteLimit & 0x1) != 0)
		{
			this.bitBuffer = (this.buffer[(this.bytePos++)] & 0xFF);
			this.bitCount = 8;
		}
		return i + length;
	}

	public void appendBytes(byte[] data, int offset, int length)
			throws Asn1Exception
	{
		// Unread bytes are copied ahead of the new data so they survive when buffer is replaced.
		if (this.bytePos < this.byteLimit)
		{
			byte[] merged = new byte[length + this.byteLimit - this.bytePos];

			System.arraycopy(this.buffer, this.bytePos, merged, 0, this.byteLimit - this.bytePos);

			System.arraycopy(data, offset, merged, this.byteLimit - this.bytePos, length);

			data = merged;
			offset = 0;
			length = data.length;
		}
		int i = offset + length;
		if ((offset < 0) || (i > data.length) || (offset > i))
		{
			throw new Asn1Exception(199, "Argument out of range");
		}
		// An odd length sends its first byte into bitBuffer above the pending bits, which leaves
		// an even remainder.
		if ((length & 0x1) != 0)
		{
			this.bitBuffer |= (data[(offset++)] & 0xFF) << this.bitCount;

			this.bitCount += 8;
		}
		this.buffer = data;
		this.bytePos = offset;
		this.byteLimit = i;
	}
}
