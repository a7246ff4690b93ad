/*
 * Compresses data with LZ77 matching into a deflate-style encoder. transform copies pending input
 * into a 65535-byte window and finds matches through hash chains: hashHead maps a 3-byte hash to
 * its newest position, and hashPrev links each position to older ones. Literals and matches go to
 * the encoder. When the encoder reports a full block, the block is written to inputBuffer and
 * handed out through countOutput, and pending output is drained before new work starts. Positions
 * are stored as shorts read through & 65535, with 65535 (-1) marking an empty link.
 */
package LanneTro;

class LzCompressor extends AbstractStreamCodec {
	/**
	 * Chain budgets for levels 1 to 6 are 6, 20, 45, 80, 200 and 1000; the default of 80 matches
	 * level 4.
	 */
	private int[] chainLimits = new int[6];
	DeflateEncoder3 encoder;
	int maxChainLength = 80;
	int niceLength;
	public static int HASH_SIZE = 16384;
	short[] hashHead;
	short[] hashPrev;
	int matchLen;
	int matchPos;
	public void setLevel(int level) {
		// Levels are clamped, so level 0 uses 6 and level 9 uses 1000.
		if (level < 1)
			level = 1;
		if (level > 6)
			level = 6;
		maxChainLength = chainLimits[level - 1];
	}
	private int hash(int b0, int b1, int b2) {
		// Gives a 14-bit slot, e.g. bytes 1, 2, 3 give 64 ^ 16 ^ 3 = 83. Bytes arrive
		// sign-extended, and the mask keeps the result in range.
		return (b0 << 6 ^ b1 << 3 ^ b2) & 16383;
	}
	private void insertString(int b0, int b1, int b2, int pos) {
		int hashValue = (b0 << 6 ^ b1 << 3 ^ b2) & 16383;
		short prev = this.hashHead[hashValue];
		this.hashHead[hashValue] = (short) pos;
		this.hashPrev[pos] = prev;
	}
	private void slideWindow(int shift) {
		// Positions below shift fall out of the window and become empty, and the others move down.
		// With shift 1000, a head at 1500 becomes 500 and one at 800 becomes -1.
		for (int pos = 0; pos < HASH_SIZE; pos++) {
			int value = this.hashHead[pos] & 65535;
			if (value != 65535) {
				if (value < shift)
					this.hashHead[pos] = -1;
				else
					this.hashHead[pos] -= (short) shift;
			}
		}
		for (int pos = shift; pos < this.windowPos; pos++) {
			int value = this.hashPrev[pos] & 65535;
			if (value != 65535 && value >= shift)
				this.hashPrev[pos - shift] = (short) (value - shift);
			else
				this.hashPrev[pos - shift] = -1;
		}
	}
	public LzCompressor() {
		this.chainLimits[0] = 6;
		this.chainLimits[1] = 20;
		this.chainLimits[2] = 45;
		this.chainLimits[3] = 80;
		this.chainLimits[4] = 200;
		this.chainLimits[5] = 1000;
		this.encoder = new DeflateEncoder3();
		this.inputBuffer = new BitOutputBuffer2();
		this.streamState = 0;
		this.bytesRead = 0L;
		this.window = new byte[65535];
		this.windowPos = 0;
		this.windowEnd = 0;
		this.hashHead = new short[HASH_SIZE];
		for (int i = 0; i < HASH_SIZE; i++)
			this.hashHead[i] = -1;
		this.hashPrev = new short[65535];
		for (int i = 0; i < 65535; i++)
			this.hashPrev[i] = -1;
		reset();
	}
	@Override
	public void reset() {
		super.reset();
		this.encoder.reset();
		for (int i = 0; i < HASH_SIZE; i++)
			this.hashHead[i] = -1;
		for (int i = 0; i < 65535; i++)
			this.hashPrev[i] = -1;
	}
	// Walks the hash chain looking for the longest match at the current position plus offset.
	private void findLongestMatch(int hashIndex, int offset) {
		int chain = this.maxChainLength;
		int candidate = this.hashHead[hashIndex] & 65535;
		int current = this.windowPos + offset;
		// The search stops at an empty link, at a candidate more than 32768 bytes back, or when
		// the maxChainLength budget is used up.
		while (candidate != 65535 && candidate >= current - 32768 && chain-- > 0) {
			// A candidate that differs at index matchLen cannot beat the current best, so it is
			// skipped without a full comparison.
			if (this.window[candidate + this.matchLen] == this.window[current + this.matchLen]) {
				int len;
				for (len = 0; len < this.niceLength; len++) {
					if (this.window[candidate + len] != this.window[current + len])
						break;
				}
				if (len > this.matchLen) {
					this.matchLen = len;
					this.matchPos = candidate;
					if (len == this.niceLength)
						break;
				}
			}
			if (--chain == 0) {
				this.hashPrev[candidate] = -1;
				break;
			}
			candidate = this.hashPrev[candidate] & 65535;
		}
	}
	private boolean deflateSlow(boolean finish) {
		int start = 0;
		// Stopping 259 bytes short keeps a 258-byte comparison inside filled data, even at the
		// position one byte later.
		int limit = this.windowEnd - 257 - 2;
		this.niceLength = 258;
		while (this.windowPos < limit) {
			int hashValue = hash(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2]);
			this.matchLen = 0;
			if (this.hashHead[hashValue] != -1)
				findLongestMatch(hashValue, 0);
			// Lazy matching: with a match of 3 or more, a second search one byte later uses
			// matchLen as the bar. If it finds a longer match, the current byte goes out as a
			// literal and the longer match is emitted from the next position.
			if (this.matchLen > 2) {
				int prevLen = this.matchLen;
				int hashValue2 = hash(this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.window[this.windowPos + 3]);
				if (this.hashHead[hashValue2] != -1) {
					findLongestMatch(hashValue2, 1);
					if (prevLen < this.matchLen) {
						insertString(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.windowPos);
						if (this.encoder.addLiteral(this.window[this.windowPos++] & 255))
							return true;
					}
				}
				insertString(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.windowPos);
				boolean emit = this.encoder.addMatch(this.matchLen, this.windowPos - this.matchPos);
				int matchEnd = this.windowPos + this.matchLen;
				this.windowPos++;
				// If the encoder's block is full, the positions inside the match are not hashed,
				// and work resumes after the match.
				if (emit) {
					this.windowPos = matchEnd;
					return true;
				}
				while (this.windowPos < matchEnd) {
					int slot = (this.window[this.windowPos] << 6 ^ this.window[this.windowPos + 1] << 3 ^ this.window[this.windowPos + 2]) & 16383;
					short prev = this.hashHead[slot];
					this.hashHead[slot] = (short) this.windowPos;
					this.hashPrev[this.windowPos] = (short) prev;
					this.windowPos++;
				}
				continue;
			}
			int slot = (this.window[this.windowPos] << 6 ^ this.window[this.windowPos + 1] << 3 ^ this.window[this.windowPos + 2]) & 16383;
			short prev = this.hashHead[slot];
			this.hashHead[slot] = (short) this.windowPos;
			this.hashPrev[this.windowPos] = (short) prev;
			boolean emit = this.encoder.addLiteral(this.window[this.windowPos++] & 255);
			if (emit)
				return true;
		}
		// With finish true, this returns false when the loop ends without filling a block. With
		// finish false, the tail below the lookahead limit is encoded by deflateFast.
		if (finish)
			return false;
		deflateFast();
		return true;
	}
	private void deflateFast() {
		int start = 1;
		while (this.windowPos < this.windowEnd - 2) {
			int hashValue = hash(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2]);
			this.matchLen = 0;
			if (this.hashHead[hashValue] != -1) {
				// niceLength is capped at the bytes left, so comparisons stay before windowEnd.
				this.niceLength = (this.windowEnd - this.windowPos < 258 ? this.windowEnd - this.windowPos : 258);
				findLongestMatch(hashValue, 0);
			}
			insertString(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.windowPos);
			boolean emit;
			if (this.matchLen >= 3) {
				emit = this.encoder.addMatch(this.matchLen, this.windowPos - this.matchPos);
				int matchEnd = this.windowPos + this.matchLen;
				this.windowPos++;
				while (this.windowPos < matchEnd) {
					if (this.windowPos < this.windowEnd - 2)
						insertString(this.window[this.windowPos], this.window[this.windowPos + 1], this.window[this.windowPos + 2], this.windowPos);
					this.windowPos++;
				}
			} else {
				emit = this.encoder.addLiteral(this.window[this.windowPos++] & 255);
			}
			if (emit)
				return;
		}
		// The final bytes, too few for a 3-byte hash, go out as literals.
		while (this.windowPos < this.windowEnd) {
			if (this.encoder.addLiteral(this.window[this.windowPos++] & 255))
				return;
		}
	}
	private void fillWindow() {
		// Slide the window down when the pending input would not fit.
		if (this.windowEnd + this.inputLimit - this.inputPos >= 65535) {
			// Keeps 32768 bytes behind windowPos, the match distance limit, e.g. windowPos 40000
			// gives a shift of 7232.
			int shift = Math.max(0, this.windowPos - 32768);
			System.arraycopy(this.window, shift, this.window, 0, this.windowEnd - shift);
			slideWindow(shift);
			this.windowPos -= shift;
			this.windowEnd -= shift;
		}
		// Copies as much pending input as fits; the rest waits for a later call.
		int count = Math.min(65535 - this.windowEnd, this.inputLimit - this.inputPos);
		System.arraycopy(this.inputData, this.inputPos, this.window, this.windowEnd, count);
		this.windowEnd += count;
		this.inputPos += count;
	}
	@Override
	public int transform(byte[] output, int outOffset, int outLength) throws PgpException {
		if (!this.inputBuffer.isEmpty())
			return countOutput(output, outOffset, outLength);
		if (this.inputPos < this.inputLimit)
			fillWindow();
		// Normal work needs 257 bytes of lookahead, and a block filled here goes out as non-final.
		if (this.windowPos + 257 <= this.windowEnd && deflateSlow(true)) {
			this.encoder.writeBlock(this.inputBuffer, false);
			this.encoder.reset();
			return countOutput(output, outOffset, outLength);
		}
		// States 1 and 3 encode the remaining tail even though the lookahead is short.
		if (this.streamState == 1 || this.streamState == 3) {
			deflateSlow(false);
			// The window tail or pending input is not fully encoded yet, so a non-final block goes
			// out now, and the rest is finished on a later call.
			if (this.windowPos != this.windowEnd || this.inputPos < this.inputLimit) {
				this.encoder.writeBlock(this.inputBuffer, false);
				this.encoder.reset();
				return countOutput(output, outOffset, outLength);
			}
			// Only state 1 marks the block final and flushes bits, then moves to 2; state 3
			// returns to 0.
			this.encoder.writeBlock(this.inputBuffer, (this.streamState == 1));
			this.encoder.reset();
			if (this.streamState == 1)
				this.inputBuffer.flushBits();
			this.streamState = (this.streamState == 1) ? 2 : 0;
			return countOutput(output, outOffset, outLength);
		}
		// State 2 just drains the remaining output; otherwise there is nothing to emit, and 0 is
		// returned.
		if (this.streamState == 2)
			return countOutput(output, outOffset, outLength);
		return 0;
	}
}
