/*
 * Compresses input by matching repeated byte runs in a sliding window and passing literals and
 * back-references to a BlockSink, whose blocks read writes into the inherited BitWriter. read
 * drains pending output first, then fillWindow copies input into the window, and deflateFast or
 * deflateSlow emit symbols until the sink asks for a block. Matches are found through hash chains
 * on three bytes: hashHead holds the newest position per hash, and hashPrev links each position to
 * the previous one, with -1 ending a chain.
 */
package LanneTro;

// Compresses a stream of data
class DeflateCompressor extends CompressorBase
{
	private int[] chainLengths = new int[6];
	BlockSink sink;
	int maxMatchLength;
	int matchLength;
	int matchStart;

	public DeflateCompressor()
	{
		chainLengths[0] = 6;
		chainLengths[1] = 20;
		chainLengths[2] = 45;
		chainLengths[3] = 80;
		chainLengths[4] = 200;
		chainLengths[5] = 1000;
		sink = new BlockSink();
		output = new BitWriter();
		flushState = 0;
		bytesRead = 0;
		window = new byte[65535];
		windowPos = 0;
		windowEnd = 0;
		hashHead = new short[HASH_SIZE];
		for (int i = 0; i < HASH_SIZE; i++)
			hashHead[i] = -1;
		hashPrev = new short[65535];
		for (int i = 0; i < 65535; i++)
			hashPrev[i] = -1;
		reset();
	}

	int maxChainLength = 80;

	/**
	 * Out-of-range levels are clamped, so level 0 gets 6 chain steps and level 9 gets 1000.
	 */
	public void setLevel(int level)
	{
		if (level < 1)
			level = 1;
		if (level > 6)
			level = 6;
		maxChainLength = chainLengths[level - 1];
	}
	@Override
	public void reset()
	{
		super.reset();
		sink.reset();
		for (int i = 0; i < HASH_SIZE; i++)
			hashHead[i] = -1;
		for (int i = 0; i < 65535; i++)
			hashPrev[i] = -1;
	}

	/**
	 * Only a strictly longer match replaces matchLength and matchStart, so the second call with
	 * offset 1 keeps the first result unless a longer match starts one byte later.
	 */
	private void findLongestMatch(int hash, int offset)
	{

		int curMatch;
		int chainLength = maxChainLength;
		curMatch = hashHead[hash] & 0xffff;
		int limit = windowPos + offset;
		int minPos;
		// At windowPos + offset = 40000 the oldest usable position is 7232; below 32768 every
		// position qualifies.
		minPos = (windowPos + offset > 32768) ? ((windowPos + offset) - 32768) : 0;

		// Links are read through 0xffff, so the -1 end marker appears here as 65535.
		while (curMatch != 65535 && curMatch >= minPos)
		{

			if (chainLength-- <= 0)
				break;

			if (this.window[curMatch + matchLength] == this.window[limit + matchLength])
			{
				int len;
				for (len = 0; len < maxMatchLength; len++)
					if (this.window[curMatch + len] != this.window[limit + len])
						break;

				if (len > matchLength)
				{
					matchLength = len;
					matchStart = curMatch;
					if (len == maxMatchLength)
						break;
				}
			}

			if (--chainLength == 0)
			{
				hashPrev[curMatch] = -1;
				break;
			}
			curMatch = hashPrev[curMatch] & 0xffff;
		}
	}

	/**
	 * Rebases the chains after the window content moved n bytes left: positions below n become -1
	 * and the rest drop by n, so with n = 1000 a head at 1500 becomes 500 and one at 800 is
	 * cleared.
	 */
	private void slide(int n)
	{
		for (int i = 0; i < HASH_SIZE; i++)
		{
			int m = hashHead[i] & 0xffff;
			if (m != 65535)
			{
				if (m < n)
					hashHead[i] = -1;
				else
					hashHead[i] -= n;
			}
		}
		for (int i = n; i < windowPos; i++)
		{
			int m = hashPrev[i] & 0xffff;
			if (m != 65535 && m >= n)
				hashPrev[i - n] = (short)(m - n);
			else
				hashPrev[i - n] = -1;
		}
	}
	public static int HASH_SIZE = 1 << 14;

	/**
	 * Signed bytes are masked down to a 14-bit bucket in 0..16383 that matches HASH_SIZE; bytes 1,
	 * 2, 3 give 64 ^ 16 ^ 3 = 83.
	 */
	private int hash(int b0, int b1, int b2)
	{
		return ((b0 << 6) ^ (b1 << 3) ^ (b2)) & 0x3fff;
	}

	private void insertString(int b0, int b1, int b2, int pos)
	{

		int h = ((b0 << 6) ^ (b1 << 3) ^ (b2)) & 0x3fff;
		int prev = hashHead[h];
		hashHead[h] = (short)pos;
		hashPrev[pos] = (short)prev;
		return;
	}

	short[] hashHead;

	short[] hashPrev;

	private boolean deflateFast(boolean flush)
	{
		int hash = 0;
		boolean flushFlag;

		// Keeping 259 bytes ahead lets a 258-byte match tried one byte later stay inside the
		// window; windowEnd 1000 gives aheadEnd 741.
		int aheadEnd = windowEnd - 257 - 2;
		maxMatchLength = 258;
		while (windowPos < aheadEnd)
		{

			hash = hash(this.window[windowPos],this.window[windowPos + 1],this.window[windowPos + 2]);

			matchLength = 0;

			if (hashHead[hash] != -1)
				findLongestMatch(hash,0);

			if (matchLength > 2)
			{

				int prevLen = matchLength;

				hash = hash(this.window[windowPos + 1],this.window[windowPos + 2],this.window[windowPos + 3]);

				if (hashHead[hash] != -1)
				{
					findLongestMatch(hash,1);
					// a longer match starts one byte later: emit the current byte as a literal first
					if (prevLen < matchLength)
					{

						insertString(this.window[windowPos],this.window[windowPos + 1],this.window[windowPos + 2],windowPos);

						if (this.sink.emitLiteral(this.window[windowPos++] & 0xff))
							return true;
					}
				}

				insertString(this.window[windowPos],this.window[windowPos + 1],this.window[windowPos + 2],windowPos);

				flushFlag = this.sink.emitMatch(matchLength,windowPos - matchStart);
				int p = windowPos + matchLength;

				windowPos++;

				// On a block request the matched bytes are skipped without being hashed, so later
				// data cannot match into them.
				if (flushFlag)
				{
					windowPos = p;
					return true;
				}
				while (windowPos < p)
				{
					insertString(this.window[windowPos],this.window[windowPos + 1],this.window[windowPos + 2],windowPos);
					windowPos++;
				}
			}
			else
			{
				int h = hash(this.window[windowPos],this.window[windowPos + 1],this.window[windowPos + 2]);
				int prev = hashHead[h];
				hashHead[h] = (short)windowPos;

				hashPrev[windowPos] = (short)prev;

				if (this.sink.emitLiteral(this.window[windowPos++] & 0xff))
					return true;
			}
		}

		// With flush true the caller decides what to do with the short tail; with flush false,
		// deflateSlow finishes it here.
		if (flush)
			return false;

		deflateSlow();
		return true;
	}

	/**
	 * Caps each match at the bytes remaining and hashes only positions with three bytes ahead;
	 * whatever is left once fewer than three bytes remain goes out as literals.
	 */
	private void deflateSlow()
	{
		int hash;

		while (windowPos < windowEnd - 2)
		{
			hash = hash(this.window[windowPos],this.window[windowPos + 1],this.window[windowPos + 2]);
			matchLength = 0;
			if (hashHead[hash] != -1)
			{
				maxMatchLength = windowEnd - windowPos;
				if (maxMatchLength > 258)
					maxMatchLength = 258;
				findLongestMatch(hash,0);
			}

			insertString(this.window[windowPos],this.window[windowPos + 1],this.window[windowPos + 2],windowPos);

			boolean flushFlag;
			if (matchLength < 3)
			{
				flushFlag = this.sink.emitLiteral(this.window[windowPos++] & 0xff);
			}
			else
			{

				flushFlag = this.sink.emitMatch(matchLength,windowPos - matchStart);
				int p = windowPos + matchLength;

				windowPos++;

				while (windowPos < p)
				{

					if (windowPos < windowEnd - 2)
						insertString(this.window[windowPos],this.window[windowPos + 1],this.window[windowPos + 2],windowPos);

					windowPos++;
				}
			}
			if (flushFlag)
			{
				return;
			}
		}
		while (windowPos < windowEnd)
		{
			if (this.sink.emitLiteral(this.window[windowPos++] & 0xff))
			{
				return;
			}
		}
	}

	/**
	 * Before the window would reach 65535 bytes, data more than 32768 behind windowPos is dropped:
	 * windowPos 50000 drops 17232 bytes, while windowPos at or below 32768 moves nothing. Input
	 * that still does not fit waits for a later call.
	 */
	private void fillWindow()
	{

		if (windowEnd + inputLength - inputOffset >= 65535)
		{
			int n = Math.max(0,windowPos - 32768);
			System.arraycopy(this.window,n,this.window,0,windowEnd - n);
			slide(n);

			windowPos -= n;
			windowEnd -= n;
		}

		int more = Math.min(65535 - windowEnd,inputLength - inputOffset);
		System.arraycopy(input,inputOffset,this.window,windowEnd,more);
		windowEnd += more;
		inputOffset += more;
	}

	@Override
	public int read(byte[] buffer, int ptr, int len)
			throws PacketException
	{
		if (!output.isEmpty())
			return copyOutput(buffer,ptr,len);

		if (inputOffset < inputLength)
			fillWindow();

		if (windowPos + 257 <= windowEnd && deflateFast(true))
		{
			this.sink.writeBlock(output,false);
			this.sink.reset();
			return copyOutput(buffer,ptr,len);
		}

		// states 1 and 3 request the remaining input to be compressed
		if (flushState != 1 && flushState != 3)
		{
			// State 2 only hands out whatever output is left; other non-flushing states return 0.
			if (flushState == 2)
				return copyOutput(buffer,ptr,len);
			return 0;
		}

		deflateFast(false);
		if (windowPos != windowEnd || inputOffset < inputLength)
		{
			this.sink.writeBlock(output,false);
			this.sink.reset();
			return copyOutput(buffer,ptr,len);
		}

		// Only state 1 marks the block final and pads to a byte boundary before moving to 2; state
		// 3 returns to 0.
		this.sink.writeBlock(output,flushState == 1);
		this.sink.reset();

		if (flushState == 1)
			output.flushBits();

		flushState = (flushState == 1) ? 2 : 0;

		return copyOutput(buffer,ptr,len);
	}
}
