/*
 * Keeps a circular byte window for LZ77-style output. writeByte appends a literal, copyMatch
 * repeats bytes from offset positions back, readFrom copies raw input in, and drainTo hands out
 * the oldest bytes not yet taken. All four share writePos and pending, and pending counts bytes
 * written but not yet drained.
 */
package GardeZa;

public class SlidingWindow
{
	private int capacity = 0;
	private int mask = 0; // so that we can use bitwise AND to quickly compute windows positions
	private byte[] buffer = null;

	private int pending = 0;
	private int writePos = 0;

	/**
	 * size must be a power of two for the mask to wrap positions; 32768 gives mask 0x7FFF.
	 */
	public SlidingWindow(int size)
	{
		capacity = size;
		mask = size - 1;
		buffer = new byte[size];
	}

	public void writeByte(int value)
	{
		pending++;
		buffer[writePos++] = (byte)value;
		writePos &= mask;
	}

	private void copyRange(int start, int count, int offset)
	{
		int source = start;
		int target = writePos;
		for (int i = 0; i < count; i++)
		{
			buffer[target++] = buffer[source++];
			target &= mask;
			source &= mask;
		}
		writePos = target;
	}

	public void copyMatch(int count, int offset)
	{
		pending += count;
		int source = (writePos - offset) & mask;
		int limit = capacity - count;
		// This is the fast path, used when neither source nor target crosses the buffer end. If
		// count exceeds offset the ranges overlap, so bytes are copied one at a time and new
		// output is read again: offset 1 with count 4 repeats the last byte four times.
		if (source <= limit && writePos < limit)
		{
			if (count <= offset)
			{
				System.arraycopy(buffer, source, buffer, writePos, count);
				writePos += count;
			}
			else
			{
				for (int i = 0; i < count; i++)
					buffer[writePos++] = buffer[source + i];
			}
		}
		else
			copyRange(source, count, offset);
	}

	public int readFrom(BitInputStream reader, int length) throws ProtocolException
	{
		// Reads no more than the free space and the bytes the reader has available.
		if (capacity - pending < length)
			length = capacity - pending;
		if (reader.getAvailableBytes() < length)
			length = reader.getAvailableBytes();
		int read = 0;
		int tail = capacity - writePos;
		// A read that crosses the buffer end is split in two, and the second part is read only if
		// the first filled the tail.
		if (length > tail)
		{
			read = reader.readBytes(buffer, writePos, tail);
			if (read == tail)
				read += reader.readBytes(buffer, 0, length - tail);
		}
		else
			read = reader.readBytes(buffer, writePos, length);
		writePos = (writePos + read) & mask;
		pending = pending + read;
		return read;
	}

	public int getFreeSpace()
	{
		return capacity - pending;
	}

	public int getCount()
	{
		return pending;
	}

	/**
	 * Copies the oldest min(length, pending) bytes; end is the position just after the last byte
	 * taken. With capacity 8, writePos 2, pending 5 and length 5, end is 2 and wrapped is 3, so
	 * buffer[5..7] is copied before buffer[0..1].
	 */
	public int drainTo(byte[] dest, int offset, int length) throws ProtocolException
	{
		int end = writePos;
		if (length > pending)
			length = pending;
		else
			end = (writePos - pending + length) & mask;
		int drained = length;
		int wrapped = length - end;
		if (wrapped > 0)
		{
			// the part before the wrap point lies at the end of the buffer
			System.arraycopy(buffer, capacity - wrapped, dest, offset, wrapped);
			offset += wrapped;
			length -= wrapped;
		}
		System.arraycopy(buffer, end - length, dest, offset, length);
		pending -= drained;
		if (pending < 0)
			throw new ProtocolException(199, "window not filled");
		return drained;
	}
}
