package GardeZa;

/**
 * Base of the LZ77 deflaters: holds the caller's input, the sliding window and the bit output of
 * the compressed blocks. flushMode is 0 while compressing, 1 when the stream is to be finished, 2
 * once it is, and 3 for a flush that keeps the stream open.
 */
abstract class DeflaterEngine
{
	byte[] input;
	int inputPos;
	int inputEnd;
	byte[] window;
	int position;
	int windowEnd;
	BitOutputBuffer2 pending;
	long byteCount;
	int flushMode;

	public void reset()
	{
		flushMode = 0;
		byteCount = 0;
		pending.reset();
		position = 0;
		windowEnd = 0;
	}

	/**
	 * Compresses what the input and window hold into output and returns the number of bytes given.
	 */
	public abstract int deflate(byte[] output, int offset, int length) throws CodedException2;

	public void setInput(byte[] buffer, int offset, int length)
	{
		input = buffer;
		inputPos = offset;
		inputEnd = offset + length;
	}

	/** True when all input was taken in and no compressed bytes wait to be read. */
	public boolean needsInput()
	{
		return inputPos == inputEnd && pending.isEmpty();
	}

	/** The next deflate calls write the rest as the final block. */
	public void finish()
	{
		flushMode = 1;
	}

	/** The next deflate calls write the rest as a block that does not end the stream. */
	public void requestFinish()
	{
		flushMode = 3;
	}

	/** True once the final block was written and read out. */
	public boolean isDone()
	{
		return flushMode == 2 && pending.isEmpty();
	}

	/** True once a flush asked for by requestFinish was written and read out. */
	public boolean isFinished()
	{
		return flushMode == 0 && pending.isEmpty();
	}

	/** Copies compressed bytes into output, counting them, and returns how many were copied. */
	public int readPending(byte[] output, int offset, int length)
	{
		int count = pending.readBytes(output, offset, length);
		byteCount += count;
		return count;
	}

	/**
	 * Ends a partial byte with an empty stored block, so that all written so far can be read, and
	 * copies the bytes into output.
	 */
	public int drain(byte[] output, int offset, int length)
	{
		if (pending.bitCount > 0)
		{
			pending.writeBits(0, 3);
			pending.flushBits();
			pending.writeBits(0, 16);
			pending.writeBits(0xffff, 16);
		}
		return pending.readBytes(output, offset, length);
	}
}
