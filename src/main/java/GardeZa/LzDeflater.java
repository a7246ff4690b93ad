/*
 * LZ77 compressor over a 65535-byte sliding window. hashHead holds the latest window position for
 * each 3-byte hash, and prevChain links each position to the previous one with the same hash;
 * longestMatch walks that chain and is limited by maxChain. deflate fills the window from the
 * input, runs deflateFast while at least 257 bytes of lookahead remain, and uses deflateSlow to
 * finish the tail when flushing. Whenever DeflateEncoder reports full, deflate writes the block
 * into pending and returns bytes from it.
 */
package GardeZa;

/**
 * Compresses data by writing LZ77 deflate commands as it reads the input.
 */
class LzDeflater extends DeflaterEngine
{
	/**
	 * Sets the compression level, from 1 (fastest) to 6 (best compression).
	 * Values out of range are clamped.
	 * @param value Compression level.
	 */
	public void setLevel (int value)
	{
		if (value < 1)
			value = 1;

		if (value > 6)
			value = 6;

		// For example, level 4 gives 80, the same as the initial maxChain; level 6 allows up to
		// 1000 chain steps per search.
		maxChain = chainLimits[value - 1];
	}

	/**
	 * Maximum hash chain lengths, per compression level value.
	 */
	private int[] chainLimits = new int[6];

	/**
	 * Deflate block encoder.
	 */
	DeflateEncoder outputWriter;

	int maxChain = 80;
	int maxMatch;
	/**
	 * Must match the 0x3fff mask in hashOf, which gives 16384 buckets.
	 */
	public static int hashSize = 16384;
	/**
	 * A value of -1 (0xffff when read unsigned) marks an empty bucket. Positions are stored in
	 * shorts and read back with & 0xffff, so they cover 0 to 65534.
	 */
	short[] hashHead;
	short[] prevChain;
	/**
	 * Output of longestMatch. Callers zero bestLength before a search; a candidate is kept only if
	 * it is longer than the current bestLength.
	 */
	int bestLength;
	int bestPos;

	/**
	 * Window bytes are signed, so negative bytes set high bits, but the 0x3fff mask still keeps
	 * the result within 0 to 16383.
	 */
	private int hashOf (int v1, int v2, int v3)
	{
		return (((v1 << 6) ^ (v2 << 3) ^ (v3)) & 0x3fff);
	}

	/**
	 * Makes position the head of its hash chain and links it to the previous head, so chains run
	 * from newest to oldest.
	 */
	private void insertString(int v1, int v2, int v3, int positon)
	{
		int hash = (((v1 << 6) ^ (v2 << 3) ^ (v3)) & 0x3fff);
		short h = hashHead[hash];
		hashHead[hash] = (short) positon;
		prevChain[positon] = h;
	}

	/**
	 * Rebases stored positions after fillWindow moves the window down by delta. Positions below
	 * delta now fall outside the window and become -1. Only prevChain entries below position are
	 * shifted, because later positions have not been inserted yet.
	 */
	private void slideWindow(int delta)
	{
		for (int i = 0; i < hashSize; i++)
		{
			int old = hashHead[i] & 0xffff;

			if (old != 0xffff)
			{
				if (old < delta)
					hashHead[i] = -1;

				else
					hashHead[i] -= delta;
			}
		}

		for (int i = delta; i < position; i++)
		{
			int old = prevChain[i] & 0xffff;

			if (old != 0xffff && old >= delta)
				prevChain[i - delta] = (short) (old - delta);

			else
				prevChain[i - delta] = -1;
		}
	}

	public LzDeflater()
	{
		chainLimits[0] = 6;// fast
		chainLimits[1] = 20;
		chainLimits[2] = 45;
		chainLimits[3] = 80;// default
		chainLimits[4] = 200;
		chainLimits[5] = 1000;// best

		outputWriter = new DeflateEncoder();
		pending = new BitOutputBuffer2();
		flushMode = 0;
		byteCount = 0;
		window = new byte[65535];
		position = 0;
		windowEnd = 0;
		hashHead = new short[hashSize];

		for (int i = 0; i < hashSize; i++)
			hashHead[i] = -1;

		prevChain = new short[65535];

		for (int i = 0; i < 65535; i++)
			prevChain[i] = -1;

		reset();
	}

	@Override
	public void reset ()
	{
		super.reset();
		outputWriter.reset();

		for (int i = 0; i < hashSize; i++)
			hashHead[i] = -1;

		for (int i = 0; i < 65535; i++)
			prevChain[i] = -1;
	}

	/**
	 * Searches candidates from position + strstart. The walk stops at an empty link, at a distance
	 * over 32768, when the chain budget runs out, or at a match of maxMatch bytes.
	 */
	private void longestMatch(int hash, int strstart)
	{
		int chain = maxChain;
		int cP = (hashHead[hash]) & 0xffff;
		int IP = position + strstart;

		for (;;)
		{
			if (cP == 0xffff ||
				cP < IP - 32768 ||
				chain-- <= 0)
				break;

			// Checks first the byte just past the current best length; a candidate that differs
			// there cannot beat the current best.
			if (window[cP + bestLength] == window[IP + bestLength])
			{
				int len = 0;

				while (len < maxMatch && window[cP + len] == window[IP + len])
					len++;

				if (len > bestLength)
				{
					bestLength = len;
					bestPos = cP;

					if (len == maxMatch)
						break;
				}
			}

			// When the budget runs out at this candidate, its link is cleared, so later walks also
			// stop here.
			if (--chain == 0)
			{
				prevChain[cP] = -1;
				break;
			}

			cP = (prevChain[cP]) & 0xffff;
		}
	}

	private boolean deflateFast(boolean flush)
	{
		//
		// We only need 257 lookahead for length.
		//
		int flushLen = (windowEnd - 257 - 2);
		maxMatch = 258;

		// Example: with windowEnd 1000, hashing stops before position 741, which leaves room for a
		// 258-byte match plus the bytes read to hash the next position.
		while (position < flushLen)
		{
			int hash;
			hash = hashOf(window[position], window[position + 1], window[position + 2]);
			bestLength = 0;

			if (hashHead[hash] != -1)
				longestMatch(hash, 0);

			boolean full;

			// Lazy matching: after a match at position, it also searches from position + 1 and
			// keeps whichever match is longer. For example, a 4-byte match here and a 6-byte match
			// one byte later become a literal followed by the 6-byte match.
			if (bestLength > 2)
			{
				final int bestMatch = bestLength;
				hash = hashOf(window[position + 1], window[position + 2], window[position + 3]);

				if (hashHead[hash] != -1)
				{
					longestMatch(hash, 1);

					if (bestMatch < bestLength)
					{
						// A longer match starts at the next byte: emit this one as a literal.
						insertString(window[position], window[position + 1], window[position + 2], position);

						full = outputWriter.addLiteral(0xff & window[position++]);

						if (full)
							return (true);
					}
				}

				insertString(window[position], window[position + 1], window[position + 2], position);

				full = outputWriter.addMatch(bestLength, position - bestPos);

				int newPos = position + bestLength;
				position++;

				// If the encoder is full, position jumps past the match without hashing the
				// skipped bytes, so later searches cannot find those bytes.
				if (full)
				{
					position = newPos;
					return (true);
				}

				while (position < newPos)
				{
					hash = (((window[position] << 6) ^ (window[position + 1] << 3) ^ (window[position + 2])) & 0x3fff);
					short h = hashHead[hash];
					hashHead[hash] = (short) position;
					prevChain[position] = h;
					position++;
				}
			}
			else
			{
				hash = (((window[position] << 6) ^ (window[position + 1] << 3) ^ (window[position + 2])) & 0x3fff);
				short h = hashHead[hash];
				hashHead[hash] = (short) position;
				prevChain[position] = h;
				full = outputWriter.addLiteral(0xff & window[position++]);
			}

			if (full)
				return (true);
		}

		// With flush set, a tail shorter than the lookahead is left in the window and false is
		// returned; otherwise deflateSlow consumes it.
		if (flush)
			return (false);

		deflateSlow();

		return (true);
	}

	/**
	 * Handles the tail with a shrinking lookahead. Hashing stops two bytes before windowEnd
	 * because a hash needs three bytes, and those final bytes are emitted as literals.
	 */
	private void deflateSlow()
	{
		while (position < windowEnd - 2)
		{
			int hash = hashOf(window[position], window[position + 1], window[position + 2]);
			bestLength = 0;

			if (hashHead[hash] != -1)
			{
				// Example: with 100 bytes left, matches are capped at 100 so they cannot read past
				// windowEnd.
				maxMatch = (windowEnd - position < 258) ? windowEnd - position : 258;
				longestMatch(hash, 0);
			}

			insertString(window[position], window[position + 1], window[position + 2], position);

			boolean full;

			if (bestLength >= 3)
			{
				full = outputWriter.addMatch(bestLength, position - bestPos);

				int newPos = position + bestLength;
				position++;

				while (position < newPos)
				{
					if (position < windowEnd - 2)
						insertString(window[position], window[position + 1], window[position + 2], position);

					position++;
				}
			}
			else
				full = outputWriter.addLiteral(0xff & window[position++]);

			if (full)
				return;
		}

		while (position < windowEnd)
		{
			if (outputWriter.addLiteral(0xff & window[position++]))
				return;
		}
	}

	private void fillWindow()
	{
		// When new input would overflow 65535, the last 32768 bytes before position are kept,
		// which is the maximum match distance; below 32768 nothing is cleared.
		if (windowEnd + inputEnd - inputPos >= 65535)
		{
			int clearStart = Math.max(0, position - 32768);

			for (int i = clearStart; i < windowEnd; i++)
				window[i - clearStart] = window[i];

			// Hash entries are shifted by the same amount the bytes moved. For example, with
			// position 40000, clearStart is 7232 and position becomes 32768.
			slideWindow(clearStart);

			position -= clearStart;
			windowEnd -= clearStart;
		}

		// Limits the copy by the space counted from windowEnd; windowEnd may be beyond position.
		int more = Math.min(65535 - windowEnd, inputEnd - inputPos);

		System.arraycopy(input, inputPos, window, windowEnd, more);
		windowEnd += more;
		inputPos += more;
	}

	@Override
	public int deflate(byte[] output, int offset, int length)
		throws CodedException2
	{
		int count = 0;

		// Buffered output from an earlier call drains before any more input is compressed.
		if (!pending.isEmpty())
			return (readPending(output, offset, length));

		if (inputPos < inputEnd)
			fillWindow();

		// Write as many bytes as possible
		if (position + 257 <= windowEnd && deflateFast(true))
		{
			// The encoder filled up mid-input, so the block is written as non-final.
			outputWriter.writeBlock(pending, false);
			outputWriter.reset();
			count = readPending(output, offset, length);
		}
		else if (flushMode == 1 || flushMode == 3)
		{
			deflateFast(false);

			// Window or input not fully consumed: write a non-final block.
			if (position != windowEnd || inputPos < inputEnd)
			{
				outputWriter.writeBlock(pending, false);
				outputWriter.reset();
				count = readPending(output, offset, length);
			}
			else
			{
				// All input consumed: the block is final when finishing the stream.
				outputWriter.writeBlock(pending, flushMode == 1);
				outputWriter.reset();

				// Only the finishing flush pads to a byte boundary. It then moves to state 2,
				// where later calls only drain pending; flush mode 3 returns to 0.
				if (flushMode == 1)
					pending.flushBits();

				flushMode = flushMode == 1 ? 2 : 0;
				count = readPending(output, offset, length);
			}
		}
		else if (flushMode == 2)
		{
			// Stream already finished; return remaining output.
			count = readPending(output, offset, length);
		}

		// Zero means more input is needed, or pending had nothing to return.
		return (count);
	}
}
