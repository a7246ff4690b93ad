/*
 * Compresses input by LZ77 matching and passes literals and matches to a DeflateEncoder2, which
 * writes them as blocks into engine. Input is copied into a scratch window of 0xffff bytes that
 * runs up to headerType. Three-byte hash chains find earlier matches: hashHead keeps the newest
 * position for each hash and hashPrev links each position to the one before it. fillWindow slides
 * the window and rebases the chains. deflateFast and deflateBest advance stage through the window.
 * process decides when a block is written and whether it is the final one, based on state.
 */
package GardeZa;

class LzCompressor extends ByteCodec {

	DeflateEncoder2 huffmanEncoder;

	public LzCompressor()
	{
		// These assignments rely on the array being created by the field initializer below, which
		// Java runs before the constructor body.
		maxChainByLevel[0] = 6;
		maxChainByLevel[1] = 20;
		maxChainByLevel[2] = 45;
		maxChainByLevel[3] = 80;
		maxChainByLevel[4] = 200;
		maxChainByLevel[5] = 1000;

		huffmanEncoder = new DeflateEncoder2();

		engine = new BitOutputBuffer();
		state = 0;
		totalBytes = 0;
		scratch = new byte[MAX_READ];
		stage = 0;
		headerType = 0;

		hashHead = new short[HASH_SIZE];
		// The value -1 marks an empty bucket or the end of a chain. Read through & 0xffff, it
		// becomes the 0xffff sentinel that findLongestMatch checks for.
		for (int i = 0; i < HASH_SIZE; ++i) hashHead[i] = -1;

		hashPrev = new short[MAX_READ];
		for (int i = 0; i < MAX_READ; ++i) hashPrev[i] = -1;

		reset();
	}

	@Override
	public void reset()
	{
		// Clearing both chain tables after the resets means no later match can point into data
		// from before the reset.
		super.reset();
		huffmanEncoder.reset();
		for (int i = 0; i < HASH_SIZE; ++i) hashHead[i] = -1;
		for (int i = 0; i < MAX_READ; ++i) hashPrev[i] = -1;
	}

	int maxChainLength = 80;
	private int[] maxChainByLevel = new int[6];
	int maxMatchLength;

	/**
	 * The level is clamped to the range 1 to 6. Level 0 gets 6 candidates per search and level 9
	 * gets 1000.
	 */
	public void setLevel(int level)
	{
		if (level < 1) level = 1;

		if (level > 6) level = 6;

		maxChainLength = maxChainByLevel[level - 1];
	}

	private int hashOf(int a, int b, int c)
	{
		// Mixes three bytes into 14 bits, the range of HASH_SIZE. deflateFast and deflateBest
		// repeat this formula inline, so a change here must be made there too or lookups will use
		// the wrong buckets.
		return (((a << 6) ^ (b << 3) ^ c)) & 0x3fff;
	}
	private void insertHash(int a, int b, int c, int pos)
	{
		int hash = hashOf(a, b, c);
		short head = hashHead[hash];

		// The new position becomes the bucket head and links to the old head, so each chain runs
		// from newest to oldest.
		this.hashHead[hash] = (short)pos;
		this.hashPrev[pos] = head;
	}

	public static int HASH_SIZE = 1 << 14;
	short[] hashHead; // index
	short[] hashPrev; // next

	int bestLength;
	int bestDistance;

	/**
	 * Walks the chain from its head and compares the window at stage + more with each earlier
	 * position. A longer match updates bestLength, and bestDistance together with it. bestDistance
	 * holds the matching position, not a distance, so callers subtract it from stage.
	 */
	private void findLongestMatch(int hash, int more)
	{
		int len = this.maxChainLength;
		int iMatch = hashHead[hash] & 0xffff;
		int strstart = stage + more;
		int scan = strstart, match, strend;

		while (true)
		{
			// The search stops at the end of the chain, at a candidate more than 32768 bytes back,
			// or when the budget taken from maxChainLength runs out.
			if (iMatch == 0xffff) break;
			else if (iMatch < scan - 32768) break;
			else if (len-- <= 0) break;

			// Skip candidates that cannot beat the current best length
			if (scratch[iMatch + bestLength] == scratch[scan + bestLength])
			{
				// Bytes are compared one by one up to maxMatchLength. Here match walks the current
				// position and strend walks the candidate.
				for (match = scan, strend = iMatch; match < scan + maxMatchLength && scratch[strend] == scratch[match]; )
				{
					match++;
					strend++;
				}

				int strlen = match - scan;
				if (strlen > bestLength)
				{
					bestLength = strlen;
					bestDistance = iMatch;
					if (strlen == maxMatchLength) break;
				}
			}

			// The budget is decremented here as well. When it reaches zero, the candidate's link
			// is set to -1, so later searches end the chain at this candidate.
			if (--len == 0)
			{
				hashPrev[iMatch] = (short)-1;
				break;
			}

			iMatch = hashPrev[iMatch] & 0xffff;
		}
	}

	/**
	 * Rebases both tables after the window has moved down by to bytes. A head older than to
	 * becomes -1 and any other is reduced by to. For example, with to = 1000, a head at 1500
	 * becomes 500 and one at 800 becomes -1. It must run before fillWindow lowers stage, because
	 * the hashPrev loop moves entries from to up to the old stage.
	 */
	private void slideWindow(int to)
	{
		for (int i = 0; i < HASH_SIZE; i++)
		{
			int e = hashHead[i] & 0xffff;

			if (e == 0xffff) continue;

			if (e < to) hashHead[i] = (short) - 1;
			else
				hashHead[i] -= to;
		}

		for (int i = to; i < stage; i++)
		{
			int e = hashPrev[i] & 0xffff;

			if (e == 0xffff || e < to) hashPrev[i - to] = (short) - 1;
			else
				hashPrev[i - to] = (short)(e - to);
		}
	}

	/**
	 * Codes from stage while more than 259 bytes remain before headerType, so a 258-byte match and
	 * the three bytes read for a hash stay inside the data. It returns true as soon as the encoder
	 * reports full. With flush true it then returns false; with flush false it codes the tail
	 * through deflateBest and returns true.
	 */
	private boolean deflateFast(boolean flush)
	{
		int maxalloc = headerType - 257 - 2;
		maxMatchLength = 258;

		int i, hash;

		while (stage < maxalloc)
		{
			hash = (((scratch[stage] << 6) ^ (scratch[stage + 1] << 3) ^ scratch[stage + 2])) & 0x3fff;
			bestLength = 0;

			if (hashHead[hash] != -1) findLongestMatch(hash, 0);

			// Only matches longer than 2 bytes are emitted
			if (bestLength > 2)
			{
				// Lazy matching: if the match one byte later is longer, the current byte goes out
				// as a literal and the longer match is taken at the next position.
				int savedBestLength = bestLength;
				int i2 = stage + 1;

				hash = (((scratch[i2] << 6) ^ (scratch[i2 + 1] << 3) ^ scratch[i2 + 2])) & 0x3fff;
				if (hashHead[hash] != -1)
				{
					findLongestMatch(hash, 1);
					if (savedBestLength < bestLength)
					{
						insertHash(scratch[stage], scratch[stage + 1], scratch[stage + 2], stage);
						if (huffmanEncoder.addLiteral(scratch[stage++] & 0xff)) return true;
					}
				}

				insertHash(scratch[stage], scratch[stage + 1], scratch[stage + 2], stage);
				// The encoder gets a distance, so the stored position is subtracted from stage.
				boolean full = huffmanEncoder.addMatch(bestLength, stage - bestDistance);

				int oldper = stage + bestLength;
				stage++;

				// A full encoder makes stage jump past the match without hashing the skipped
				// bytes, so those positions never enter the chains.
				if (full)
				{
					stage = oldper;
					return true;
				}

				// Otherwise each position inside the match is hashed so that later matches can
				// refer to it.
				for (; stage < oldper; stage++)
				{
					i = stage;
					hash = ((scratch[i] << 6) ^ (scratch[i + 1] << 3) ^ scratch[i + 2]) & 0x3fff;
					short iHash = hashHead[hash];
					hashHead[hash] = (short)i;
					hashPrev[i] = iHash;
				}
			}
			else
			{
				// A literal advances stage by one and still hashes its position.
				i = stage++;
				hash = ((scratch[i] << 6) ^ (scratch[i + 1] << 3) ^ scratch[i + 2]) & 0x3fff;
				short iHash = hashHead[hash];
				hashHead[hash] = (short)i;
				hashPrev[i] = iHash;
				if (huffmanEncoder.addLiteral(scratch[i] & 0xff)) return true;
			}
		}

		if (flush) return false;

		deflateBest();

		return true;
	}

	/**
	 * Codes the rest of the window up to headerType. Matches are capped at the bytes that remain:
	 * with 100 left, maxMatchLength is 100. Positions within two bytes of the end are not hashed,
	 * and the last one or two bytes go out as literals. A full encoder makes it return with stage
	 * where it stopped.
	 */
	private void deflateBest()
	{
		int endOfs = headerType;

		int hash;

		while (stage < headerType - 2)
		{
			int i2 = stage;
			hash = ((scratch[i2] << 6) ^ (scratch[i2 + 1] << 3) ^ scratch[i2 + 2]) & 0x3fff;

			bestLength = 0;
			if (hashHead[hash] != -1)
			{
				maxMatchLength = endOfs - stage < 258 ? endOfs - stage : 258;
				findLongestMatch(hash, 0);
			}

			insertHash(scratch[stage], scratch[stage + 1], scratch[stage + 2], stage);

			boolean full = false;
			if (bestLength >= 3)
			{
				full = huffmanEncoder.addMatch(bestLength, stage - bestDistance);

				int oldper = stage + bestLength;
				// All bytes inside a match that still have three bytes after them are hashed
				// before the full flag is checked.
				for (stage++; stage < oldper; stage++)
				{
					if (stage < endOfs - 2)
					{
						insertHash(scratch[stage], scratch[stage + 1], scratch[stage + 2], stage);
					}
				}
			}
			else
			{
				full = huffmanEncoder.addLiteral(scratch[stage++] & 0xff);
			}

			if (full) return;
		}
		while (stage < endOfs)
		{
			if (huffmanEncoder.addLiteral(scratch[stage++] & 0xff)) return;
		}
	}

	/**
	 * Positions are stored in shorts and read back with & 0xffff, so the window stops one byte
	 * short of 0xffff, the end-of-chain value.
	 */
	private static final int MAX_READ = 0xffff;
	/**
	 * Copies as much pending input as fits after headerType. If the input would not fit,
	 * everything older than 32768 bytes before stage is dropped first. For example, stage 40000
	 * and headerType 60000 give a shift of 7232: stage becomes 32768 and headerType becomes 52768.
	 */
	private void fillWindow()
	{
		if (headerType + (sourceEnd - sourcePos) >= MAX_READ)
		{
			// Keep only the last 32768 bytes before the current position
			int shift = Math.max(0, stage - 32768);

			System.arraycopy(scratch, shift, scratch, 0, headerType - shift);
			slideWindow(shift);

			stage -= shift;
			headerType -= shift;
		}

		// The read is bounded by the free space after headerType.
		int toCopy = Math.min(MAX_READ - headerType, sourceEnd - sourcePos);
		System.arraycopy(sourceBytes, sourcePos, scratch, headerType, toCopy);
		this.headerType += toCopy;
		sourcePos += toCopy;
	}

	@Override
	public int process(byte[] buffer, int offset, int count) throws ExceptionFormatter
	{
		// Output already waiting is returned first, so new blocks are made only after engine has
		// been drained.
		if (!engine.isEmpty()) return decodeInto(buffer, offset, count);

		boolean full = false;

		if (sourcePos < sourceEnd) fillWindow();

		// With at least 257 bytes left, fast coding runs in flush mode. If the encoder fills, a
		// non-final block is written and its output is returned.
		if (stage + 257 <= headerType)
		{
			full = deflateFast(true);

			if (full)
			{
				huffmanEncoder.writeBlock(engine, false);
				huffmanEncoder.reset();

				return decodeInto(buffer, offset, count);
			}
		}

		// States 1 and 3 code the rest of the window. Once all input is coded, state 1 writes a
		// final block, flushes the leftover bits and moves to 2. State 3 writes a non-final block
		// and goes back to 0.
		if (state == 1 || state == 3)
		{
			deflateFast(false);
			// A block filled before the end of the data, or input not yet in the window, is
			// written as non-final, and the rest waits for a later call.
			if (stage != headerType || sourcePos < sourceEnd)
			{
				huffmanEncoder.writeBlock(engine, false);
				huffmanEncoder.reset();
				return decodeInto(buffer, offset, count);
			}

			huffmanEncoder.writeBlock(engine, state == 1);
			huffmanEncoder.reset();

			if (state == 1) engine.flushBits();
			state = state == 1 ? 2 : 0;

			return decodeInto(buffer, offset, count);
		}
		else if (state == 2) return decodeInto(buffer, offset, count);

		// In any other state, with no block full, nothing is produced and 0 is returned.
		return 0;
	}

}
