/*
 * LZ77 compressor that keeps up to 65535 bytes of input in a window and finds repeated strings
 * through hash chains keyed on three bytes. It hands literals and (length, distance) matches to a
 * block writer, which writes blocks into a bit buffer. headerState is the next position to code
 * and trailerState the end of buffered data. deflate drains pending output first, then refills the
 * window, compresses, and writes one block.
 */
package LanneTro;

class Lz77Deflater extends CompressionStreamBase {
	private int[] chainLimits = new int[6];

	DeflateEncoder2 blockWriter;
	/**
	 * Most chain links visited in one match search.
	 */
	int maxChainLength = 80;
	/**
	 * Longest match allowed: 258, or fewer near the end of the data.
	 */
	int matchLimit;
	/**
	 * hash masks with 0x3fff, which is 16384 - 1, so this size and that mask must change together.
	 */
	public static int HASH_SIZE = 16384;

	/**
	 * head[h] is the latest position with hash h, and prev[pos] is the previous position with the
	 * same hash; -1 (65535 unsigned) ends a chain. Positions are stored as shorts and read back
	 * with & 0xffff.
	 */
	short[] head;
	short[] prev;
	/**
	 * Best match from findLongestMatch; callers reset matchLength to 0 before a fresh search.
	 */
	int matchLength;
	int matchStart;

	private int hash(int b1, int b2, int b3)
	{
		// Bytes arrive sign-extended, and the mask keeps the result in 0..16383.
		return (b1 << 0x6 ^ b2 << 0x3 ^ b3) & 0x3fff;
	}

	private void insertString(int b1, int b2, int b3, int pos)
	{
		int hash = (b1 << 0x6 ^ b2 << 0x3 ^ b3) & 0x3fff;
		short lastPos = head[hash];
		head[hash] = (short)pos;
		prev[pos] = lastPos;
	}

	/**
	 * Rebases chain positions after the buffer moved left by amount: positions below amount become
	 * chain ends and the rest drop by amount, so with amount 100 a head of 150 becomes 50 and one
	 * of 40 becomes -1. prev entries move down to follow the copied bytes.
	 */
	private void slideWindow(int amount)
	{
		for (int i = 0; i < HASH_SIZE; i++) {
			int tmp = head[i] & 0xffff;
			if (tmp == 65535)
				continue;
			if (tmp < amount)
				head[i] = -1;
			else
				head[i] -= (short)amount;
		}
		for (int i = amount; i < headerState; i++)
		{
			int tmp = prev[i] & 0xffff;
			if (tmp == 65535 || tmp < amount) {
				prev[i - amount] = -1;
			} else {
				prev[i - amount] = (short)(tmp - amount);
			}
		}
	}

	public Lz77Deflater()
	{
		chainLimits[0] = 6;
		chainLimits[1] = 20;
		chainLimits[2] = 45;
		chainLimits[3] = 80;
		chainLimits[4] = 200;
		chainLimits[5] = 1000;
		blockWriter = new DeflateEncoder2();
		engine = new BitBuffer3();
		state_Renamed = 0;
		totalBytes_Renamed = 0;
		buffer = new byte[65535];
		headerState = 0;
		trailerState = 0;
		head = new short[HASH_SIZE];
		for (int i = 0; i < HASH_SIZE; i++)
			head[i] = -1;
		prev = new short[65535];
		for (int i = 0; i < 65535; i++)
			prev[i] = -1;
		reset();
	}

	@Override
	public void reset()
	{
		super.reset();
		blockWriter.reset();
		for (int i = 0; i < HASH_SIZE; i++)
			head[i] = -1;
		for (int i = 0; i < 65535; i++)
			prev[i] = -1;
	}

	/**
	 * Walks the chain for the string at headerState + mask (mask 1 looks one byte ahead), going
	 * back at most 32768 bytes. A candidate is compared in full only if it agrees at the current
	 * best length; a longer match replaces the best, and reaching matchLimit stops. When the
	 * budget runs out, that candidate's prev link is cut.
	 */
	private void findLongestMatch(int hash, int mask)
	{
		var chainLength = maxChainLength;
		var curMatch = head[hash] & 0xffff;
		var limit = headerState + mask;
		for (; curMatch != 65535 && curMatch >= limit - 0x8000; curMatch = prev[curMatch] & 0xffff)
		{
			if (chainLength-- <= 0)
				break;
			if (buffer[curMatch + matchLength] == buffer[limit + matchLength])
			{
				int len;
				for (len = 0; len < matchLimit; len++) {
					if (buffer[curMatch + len] != buffer[limit + len])
						break;
				}
				if (len > matchLength) {
					matchLength = len;
					matchStart = curMatch;
					if (len == matchLimit)
						return;
				}
			}
			if (--chainLength == 0) {
				prev[curMatch] = -1;
				return;
			}
		}
	}

	private boolean compressBlock(boolean flush)
	{
		int block_start = 0;
		// Only positions below trailerState - 259 are coded here, leaving room for a 258-byte
		// match plus lookahead.
		int strend = trailerState - 257 - 2;
		matchLimit = 258;
		while (headerState < strend)
		{
			int hash = this.hash(buffer[headerState], buffer[headerState + 1], buffer[headerState + 2]);
			matchLength = 0;
			if (head[hash] != -1)
				findLongestMatch(hash, 0);
			boolean full_stored;
			if (matchLength > 2)
			{
				int match_len = matchLength;
				// lazy matching: look for a longer match starting one byte later
				int nextHash = this.hash(buffer[headerState + 1], buffer[headerState + 2], buffer[headerState + 3]);
				if (head[nextHash] != -1)
				{
					// matchLength still holds the first match, so this records only a strictly
					// longer match starting at headerState + 1.
					findLongestMatch(nextHash, 1);
					// If the next position matches longer, the current byte is emitted as a
					// literal and the match is coded from the next position.
					if (match_len < matchLength)
					{
						insertString(buffer[headerState], buffer[headerState + 1], buffer[headerState + 2], headerState);
						if (blockWriter.addLiteral(buffer[headerState++] & 0xff))
							return true;
					}
				}
				insertString(buffer[headerState], buffer[headerState + 1], buffer[headerState + 2], headerState);
				// Distance runs from the current position back to the match start; a true result
				// means the block is full.
				full_stored = blockWriter.addMatch(matchLength, headerState - matchStart);
				int endPos = headerState + matchLength;
				headerState++;
				if (full_stored)
				{
					// A full block skips the matched bytes without inserting them into the chains
					// and returns so the block gets written.
					headerState = endPos;
					return true;
				}
				// Every byte inside the match is inserted, so later matches can start within it.
				for (; headerState < endPos; headerState++)
				{
					int _hash = (buffer[headerState] << 0x6 ^ buffer[headerState + 1] << 0x3 ^ buffer[headerState + 2]) & 0x3fff;
					int last = head[_hash];
					head[_hash] = (short)headerState;
					prev[headerState] = (short)last;
				}
			}
			else
			{
				var _hash = (buffer[headerState] << 0x6 ^ buffer[headerState + 1] << 0x3 ^ buffer[headerState + 2]) & 0x3fff;
				var lastPos = head[_hash];
				head[_hash] = (short)headerState;
				prev[headerState] = (short)lastPos;
				full_stored = blockWriter.addLiteral(buffer[headerState++] & 0xff);
			}
			if (full_stored)
				return true;
		}
		// With flush true this stops and reports no full block; with false it goes on to code the
		// remaining bytes.
		if (flush)
			return false;
		deflateTail();
		return true;
	}

	/**
	 * Codes the bytes compressBlock left: matches while three bytes remain to hash, with
	 * matchLimit cut to the bytes left, then the last one or two bytes as literals. It returns
	 * early when the block fills.
	 */
	private void deflateTail()
	{
		boolean hasLookahead = true;
		while (headerState < trailerState - 2)
		{
			boolean full_stored;
			var hash = this.hash(buffer[headerState], buffer[headerState + 1], buffer[headerState + 2]);
			matchLength = 0;
			if (head[hash] != -1)
			{
				matchLimit = trailerState - headerState < 258 ? trailerState - headerState : 258;
				findLongestMatch(hash, 0);
			}
			insertString(buffer[headerState], buffer[headerState + 1], buffer[headerState + 2], headerState);
			if (matchLength >= 3)
			{
				full_stored = blockWriter.addMatch(matchLength, headerState - matchStart);
				var endPos = matchLength + headerState++;
				for (; headerState < endPos; headerState++)
				{
					// Inserting needs three bytes, so the last two positions are not inserted.
					if (headerState < trailerState - 2)
						insertString(buffer[headerState], buffer[headerState + 1], buffer[headerState + 2], headerState);
				}
			}
			else
				full_stored = blockWriter.addLiteral(buffer[headerState++] & 0xff);
			if (full_stored)
			{
				return;
			}
		}
		while (headerState < trailerState)
		{
			boolean full_stored = blockWriter.addLiteral(buffer[headerState++] & 0xff);
			if (full_stored)
			{
				return;
			}
		}
	}

	private void fillWindow()
	{
		// When the new input would not fit, everything more than 32768 bytes before headerState is
		// dropped, which is as far back as findLongestMatch looks; headerState 40000 slides by
		// 7232 and ends at 32768.
		if (trailerState + inputEnd - inputOffset >= 65535)
		{
			var slideAmount = Math.max(0, headerState - 0x8000);
			System.arraycopy(buffer, slideAmount, buffer, 0, trailerState - slideAmount);
			slideWindow(slideAmount);
			headerState -= slideAmount;
			trailerState -= slideAmount;
		}
		int left = Math.min(65535 - trailerState, inputEnd - inputOffset);
		System.arraycopy(input, inputOffset, buffer, trailerState, left);
		trailerState += left;
		inputOffset += left;
	}

	/**
	 * Each branch writes at most one block. Pending bits are returned first; a block that fills
	 * early is written as non-final. Otherwise states 1 and 3 code the rest: 1 writes the last
	 * block, aligns to a byte and moves to 2, and 3 writes a non-final block and returns to 0.
	 * State 2 only drains output, and any other state returns 0.
	 */
	public int deflate(byte[] rgb, int offset, int length) throws SshException
	{
		if (!engine.isEmpty())
		{
			return readOutput(rgb, offset, length);
		}
		if (inputOffset < inputEnd)
		{
			fillWindow();
		}
		// The early path needs at least 257 bytes of lookahead.
		if (headerState + 257 <= trailerState && compressBlock(true))
		{
			blockWriter.writeBlock(engine, false);
			blockWriter.reset();
			return readOutput(rgb, offset, length);
		}
		if (!(state_Renamed == 1 || state_Renamed == 3))
		{
			if (state_Renamed == 2)
				return readOutput(rgb, offset, length);
			else
				return 0;
		}
		compressBlock(false);
		// The last or flush block is written only when all input is both buffered and coded;
		// otherwise a non-final block goes out and the state is kept for the next call.
		if (headerState == trailerState && inputOffset >= inputEnd)
		{
			boolean lastBlock = state_Renamed == 1;
			blockWriter.writeBlock(engine, lastBlock);
			blockWriter.reset();
			if (state_Renamed == 1)
				engine.alignToByte();
			state_Renamed = state_Renamed == 1 ? 2 : 0;
			return readOutput(rgb, offset, length);
		}
		else
		{
			blockWriter.writeBlock(engine, false);
			blockWriter.reset();
			return readOutput(rgb, offset, length);
		}
	}

}
