package GardeZa;

/**
 * Class used for buffering individual bits to allow partial bytes to be
 * written then read back as consistent byte arrays.
 */
public class BitBuffer3
{
	/** Storage buffer */
	protected byte[] buffer = new byte[33068];

	/** Position the buffer is read from */
	int readPos  = 0;

	/** Position the buffer is written to */
	int writePos = 0;

	/** Accumulated bit data */
	int data  = 0;

	/** Number of accumulated bits */
	int bits = 0;

	/** Point at which we must grow the buffer */
	int growSize = 33048;

	/**
	 * Clears the current contents of the buffer. This resets
	 * the read and write positions to the start of the buffer
	 * and allows further data to be written.
	 */
	public void reset()
	{
		readPos  = 0;
		writePos = 0;
		data     = 0;
		bits     = 0;
	}

	/**
	 * Doubles the size of the internal storage buffer and
	 * recalculates the grow limit.
	 */
	public void grow()
	{
		// Resize and copy the buffer
        final byte[] newBuffer = new byte[this.buffer.length * 2];
		// Growth doubles the buffer: 33068 becomes 66136, and the new limit is 66116.
		System.arraycopy(this.buffer, 0, newBuffer, 0, this.buffer.length);
		this.buffer = newBuffer;

		// Set the new grow size limit
		this.growSize = buffer.length - 20;
	}

	/**
	 * Writes any accumulated bits to the buffer. This causes any
	 * bits which have not been written to be written out.
	 */
	public void flushBits()
	{
		// At most two bytes are written here, because writeBits always leaves fewer than 16 bits
		// pending.
		if (writePos == buffer.length) { grow(); }

		if (bits > 0) { buffer[writePos++] = (byte)data;        data >>>= 8; }
		// The second byte is needed only when more than 8 bits are pending.
		if (bits > 8) { buffer[writePos++] = (byte)data; data >>= 16;     }

		data = 0;
		bits = 0;
	}

	/**
	 * Writes bits to the buffer. All the supplied bits are used
	 * starting with the least significant byte.
	 */
	public void writeBits(int value, int bitsToWrite)
	{
		// Add the new value as more bits in our data
		data |= (value << bits);

		// Now step up the bit count
		bits += bitsToWrite;

		// Should we flush out a word
		if (bits >= 16)
		{
			// Grow the buffer if necessary
			if (writePos > growSize) { grow(); }

            // Write the buffer
			buffer[writePos++] = (byte)data;
			// The buffer is little-endian: the low byte is written first. growSize stays 20 below
			// the length, so these two writes never overrun the array.
			buffer[writePos++] = (byte)(data >> 8);

			data >>>= 16;
			// The caller must keep the value within bitsToWrite bits and keep bits + bitsToWrite
			// at 32 or less. For example, 10 pending bits plus 9 new bits makes 19; two bytes are
			// written and 3 bits stay pending.
			bits -= 16;
		}
	}

	/**
	 * Determines whether this buffer currently contains any data.
	 * @return True if this buffer contains no data to be read, false otherwise.
	 */
	public boolean isEmpty()
    {
	    return writePos == 0;
	}

	/**
	 * Reads data from the current input buffer.
	 * @param readBuffer Byte array to copy data into.
	 * @param offset Offset to store data in receiving buffer.
	 * @param count Number of bytes to read.
	 * @return The number of bytes read.
	 */
	public int readBytes(byte[] readBuffer, int offset, int count)
	{
		// Move a complete byte of pending bits into the buffer
		if (bits >= 8)
		{
			// Only whole bytes are moved into the buffer; fewer than 8 leftover bits stay pending
			// until flushBits.
			buffer[writePos++] = (byte)data;
			data >>>= 8;
			bits -= 8;
		}

		// Determine the number of bytes available for reading
		int available = writePos - readPos;
		int readCount = Math.min(count, available);

		// Read the data from the buffer into the array.
		System.arraycopy(buffer, readPos, readBuffer, offset, readCount);
		readPos += readCount;

		// If there is no more data left, reset to the start of the buffer
		if (readPos == writePos) { writePos = 0; readPos = 0; }

		return readCount;
	}
}
