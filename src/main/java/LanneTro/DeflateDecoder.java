/*
 * Streaming DEFLATE decompressor. Callers append compressed bytes with setInput and pull
 * decompressed bytes with inflate. inflate alternates between draining the 32768-byte OutputWindow
 * and calling decodeStep. decodeStep is a resumable state machine covering block headers, stored
 * blocks, dynamic Huffman headers and Huffman-coded data; decodeBlock handles the Huffman-coded
 * data and tracks its own phase. Whenever a read returns -1 for lack of bits, the current state or
 * phase is kept, so the next call resumes where the last one stopped. drain hands back unread
 * input bytes.
 */
package LanneTro;

public class DeflateDecoder
{
	/**
	 * Base match length for length symbols 257 to 285, indexed by symbol minus 257; LENGTH_EXTRA
	 * gives how many extra bits are added to it. All four tables are static, so every constructor
	 * call rewrites the same values.
	 */
	protected static int[] LENGTH_BASE = new int[29];

	protected static int[] LENGTH_EXTRA = new int[29];

	protected static int[] DIST_BASE = new int[32];

	protected static int[] DIST_EXTRA = new int[32];

	/**
	 * Top-level state: 0 block header, 1 and 2 stored-block lengths, 3 stored copy, 6 dynamic
	 * header, 8 Huffman data, 7 done.
	 */
	protected int state;

	/**
	 * Kept across calls so decodeBlock can resume in the middle of a match.
	 */
	int phase;

	/**
	 * extraBits, copyLength and copyDistance carry a pending match across calls; extraBits is
	 * reused first for the length's extra bits and then for the distance's.
	 */
	int extraBits = 0;

	int copyLength = 0;

	int copyDistance = 0;

	/**
	 * Bytes of the current stored block still to copy.
	 */
	int storedLength = 0;

	protected BitReader input;

	/**
	 * Set from the header's final-block bit and checked at the next header, so state 7 is entered
	 * only after that block has ended.
	 */
	private boolean lastBlock = false;

	protected OutputWindow output;

	protected int totalIn;

	protected int totalOut;

	private DynamicHuffmanReader dynamicDecoder;

	private HuffmanTree4 literalTree;

	private HuffmanTree4 distTree;

	protected void initTables()
	{
		int i = 0;
		LENGTH_BASE[i++] = 3;
		LENGTH_BASE[i++] = 4;
		LENGTH_BASE[i++] = 5;
		LENGTH_BASE[i++] = 6;
		LENGTH_BASE[i++] = 7;
		LENGTH_BASE[i++] = 8;
		LENGTH_BASE[i++] = 9;
		LENGTH_BASE[i++] = 10;
		LENGTH_BASE[i++] = 11;
		LENGTH_BASE[i++] = 13;
		LENGTH_BASE[i++] = 15;
		LENGTH_BASE[i++] = 17;
		LENGTH_BASE[i++] = 19;
		LENGTH_BASE[i++] = 23;
		LENGTH_BASE[i++] = 27;
		LENGTH_BASE[i++] = 31;
		LENGTH_BASE[i++] = 35;
		LENGTH_BASE[i++] = 43;
		LENGTH_BASE[i++] = 51;
		LENGTH_BASE[i++] = 59;
		LENGTH_BASE[i++] = 67;
		LENGTH_BASE[i++] = 83;
		LENGTH_BASE[i++] = 99;
		LENGTH_BASE[i++] = 115;
		LENGTH_BASE[i++] = 131;
		LENGTH_BASE[i++] = 163;
		LENGTH_BASE[i++] = 195;
		LENGTH_BASE[i++] = 227;
		LENGTH_BASE[i++] = 258;

		i = 0;
		LENGTH_EXTRA[i++] = 0;
		LENGTH_EXTRA[i++] = 0;
		LENGTH_EXTRA[i++] = 0;
		LENGTH_EXTRA[i++] = 0;
		LENGTH_EXTRA[i++] = 0;
		LENGTH_EXTRA[i++] = 0;
		LENGTH_EXTRA[i++] = 0;
		LENGTH_EXTRA[i++] = 0;
		LENGTH_EXTRA[i++] = 1;
		LENGTH_EXTRA[i++] = 1;
		LENGTH_EXTRA[i++] = 1;
		LENGTH_EXTRA[i++] = 1;
		LENGTH_EXTRA[i++] = 2;
		LENGTH_EXTRA[i++] = 2;
		LENGTH_EXTRA[i++] = 2;
		LENGTH_EXTRA[i++] = 2;
		LENGTH_EXTRA[i++] = 3;
		LENGTH_EXTRA[i++] = 3;
		LENGTH_EXTRA[i++] = 3;
		LENGTH_EXTRA[i++] = 3;
		LENGTH_EXTRA[i++] = 4;
		LENGTH_EXTRA[i++] = 4;
		LENGTH_EXTRA[i++] = 4;
		LENGTH_EXTRA[i++] = 4;
		LENGTH_EXTRA[i++] = 5;
		LENGTH_EXTRA[i++] = 5;
		LENGTH_EXTRA[i++] = 5;
		LENGTH_EXTRA[i++] = 5;
		LENGTH_EXTRA[i++] = 0;

		i = 0;
		DIST_BASE[i++] = 1;
		DIST_BASE[i++] = 2;
		DIST_BASE[i++] = 3;
		DIST_BASE[i++] = 4;
		DIST_BASE[i++] = 5;
		DIST_BASE[i++] = 7;
		DIST_BASE[i++] = 9;
		DIST_BASE[i++] = 13;
		DIST_BASE[i++] = 17;
		DIST_BASE[i++] = 25;
		DIST_BASE[i++] = 33;
		DIST_BASE[i++] = 49;
		DIST_BASE[i++] = 65;
		DIST_BASE[i++] = 97;
		DIST_BASE[i++] = 129;
		DIST_BASE[i++] = 193;
		DIST_BASE[i++] = 257;
		DIST_BASE[i++] = 385;
		DIST_BASE[i++] = 513;
		DIST_BASE[i++] = 769;
		DIST_BASE[i++] = 1025;
		DIST_BASE[i++] = 1537;
		DIST_BASE[i++] = 2049;
		DIST_BASE[i++] = 3073;
		DIST_BASE[i++] = 4097;
		DIST_BASE[i++] = 6145;
		DIST_BASE[i++] = 8193;
		DIST_BASE[i++] = 12289;
		DIST_BASE[i++] = 16385;
		DIST_BASE[i++] = 24577;

		i = 0;
		DIST_EXTRA[i++] = 0;
		DIST_EXTRA[i++] = 0;
		DIST_EXTRA[i++] = 0;
		DIST_EXTRA[i++] = 0;
		DIST_EXTRA[i++] = 1;
		DIST_EXTRA[i++] = 1;
		DIST_EXTRA[i++] = 2;
		DIST_EXTRA[i++] = 2;
		DIST_EXTRA[i++] = 3;
		DIST_EXTRA[i++] = 3;
		DIST_EXTRA[i++] = 4;
		DIST_EXTRA[i++] = 4;
		DIST_EXTRA[i++] = 5;
		DIST_EXTRA[i++] = 5;
		DIST_EXTRA[i++] = 6;
		DIST_EXTRA[i++] = 6;
		DIST_EXTRA[i++] = 7;
		DIST_EXTRA[i++] = 7;
		DIST_EXTRA[i++] = 8;
		DIST_EXTRA[i++] = 8;
		DIST_EXTRA[i++] = 9;
		DIST_EXTRA[i++] = 9;
		DIST_EXTRA[i++] = 10;
		DIST_EXTRA[i++] = 10;
		DIST_EXTRA[i++] = 11;
		DIST_EXTRA[i++] = 11;
		DIST_EXTRA[i++] = 12;
		DIST_EXTRA[i++] = 12;
		DIST_EXTRA[i++] = 13;
		DIST_EXTRA[i++] = 13;
	}

	public DeflateDecoder()
	{
		this.initTables();
		this.totalIn = 0;
		this.totalOut = 0;
		this.input = new BitReader();
		// 32768 matches the largest distance in the tables: DIST_BASE 24577 plus 13 extra bits of
		// at most 8191.
		this.output = new OutputWindow(32768);
		this.state = 0;
	}

	public boolean isFinished()
	{
		// Finished only once the end state is reached and every decoded byte has been read out.
		return ((this.state == 7) && (this.output.available() == 0));
	}

	public int availableOutput()
	{
		return this.output.available();
	}

	public boolean needsInput()
	{
		return this.input.isExhausted();
	}

	// Phases: 10 literal/length symbol, 11 length extra bits, 12 distance symbol, 13 distance extra bits and copy
	private boolean decodeBlock()
	{
		int free = this.output.freeSpace();
		// Loops only while a longest match (258, the top LENGTH_BASE entry with no extra bits)
		// still fits, so no literal or copy can overflow the window. Returning true with less room
		// lets inflate drain output first.
		while (free >= 258)
		{
			switch (this.phase)
			{
			case 10:
				int symbol;
				// Symbols 0 to 255 have no bits above the low byte and are literals; -1, 256 and
				// length symbols end the loop.
				while ((((symbol = this.literalTree.decodeSymbol(this.input)) & ~0xFF) == 0))
				{
					this.output.writeByte(symbol);
					if (--free < 258)
					{
						return true;
					}
				}
				// -1 means too few input bits; state and phase stay, so decoding resumes after
				// more setInput.
				if (symbol == -1)
				{
					return false;
				}
				if (symbol == 256)
				{
					this.state = 0;
					return true;
				}
				// Example: symbol 265 gives index 8, so base 11 and 1 extra bit, giving length 11
				// or 12.
				this.copyLength = DeflateDecoder.LENGTH_BASE[(symbol - 257)];
				this.extraBits = DeflateDecoder.LENGTH_EXTRA[(symbol - 257)];
				this.phase = 11;
			// Cases fall through on purpose, so a fresh symbol goes straight on to its extra bits,
			// while a resumed call can enter at any phase.
			case 11:
				if (this.extraBits > 0)
				{
					// Bits are peeked and skipped only once they are present, so a short read
					// leaves the input untouched for a retry.
					int len = this.input.peekBits(this.extraBits);
					if (len < 0)
					{
						return false;
					}
					this.copyLength += len;
					this.input.skipBits(this.extraBits);
				}
				this.phase = 12;
			case 12:
				int distSymbol = this.distTree.decodeSymbol(this.input);
				if (distSymbol == -1)
				{
					return false;
				}
				// Example: distance symbol 4 gives base 5 and 1 extra bit, so distance 5 or 6.
				this.copyDistance = DeflateDecoder.DIST_BASE[distSymbol];
				this.extraBits = DeflateDecoder.DIST_EXTRA[distSymbol];
				this.phase = 13;
			case 13:
				// Tested before the distance extra bits are consumed, so a match that does not fit
				// yet leaves phase 13 intact and is retried after output is drained.
				if (this.copyLength > free)
				{
					return true;
				}
				if (this.extraBits > 0)
				{
					int len = this.input.peekBits(this.extraBits);
					if (len < 0)
					{
						return false;
					}
					this.copyDistance += len;
					this.input.skipBits(this.extraBits);
				}
				this.output.copyMatch(this.copyLength, this.copyDistance);
				// Shrinking free makes the outer loop recheck room for another 258-byte match.
				free -= this.copyLength;
				this.phase = 10;
			}
		}
		return true;
	}

	/**
	 * Performs one state-machine step; true means call again, false means more input is needed or
	 * the stream has ended. Every exception inside, including the DriverExceptions thrown here, is
	 * rethrown as code 101 with the generic decoding message.
	 */
	protected boolean decodeStep() throws DriverException
	{
		try
		{
			switch (this.state)
			{
			case 0:
				if (this.lastBlock)
				{
					this.state = 7;
					return false;
				}
				// Bit 0 is the final-block flag and bits 1 and 2 the block type. For example, 5
				// means final with type 2 (dynamic), and type 3 reaches the unknown-type
				// exception.
				int type = this.input.readBits(3);
				if (type == -1)
				{
					return false;
				}
				this.lastBlock = ((type & 0x1) == 1);
				switch (type >> 1)
				{
				case 0:
					// Stored data starts on a byte boundary, so leftover header bits are dropped.
					this.input.alignToByte();
					this.state = 1;
					return true;
				case 1:
					this.literalTree = HuffmanTree4.fixedLiteralTable();
					this.distTree = HuffmanTree4.fixedDistanceTable();
					this.phase = 10;
					this.state = 8;
					return true;
				case 2:
					this.state = 6;
					this.dynamicDecoder = new DynamicHuffmanReader();
					return true;
				}
				throw new DriverException(101, "Unknown block type.");
			case 1:
				this.storedLength = this.input.readBits(16);
				if (this.storedLength == -1)
				{
					return false;
				}
				this.state = 2;
			// Entered directly when an earlier call read the length but not its complement, since
			// storedLength is kept.
			case 2:
				int nlen = this.input.readBits(16);
				if (nlen == -1)
				{
					return false;
				}
				// the second 16-bit length must be the one's complement of the first
				if (nlen != (this.storedLength ^ 0xFFFF))
				{
					throw new DriverException(101, "Bad length.");
				}
				this.state = 3;
			case 3:
				// The returned count is subtracted, so a partial copy is finished on later calls.
				int copied = this.output.copyStored(this.input, this.storedLength);
				this.storedLength -= copied;
				if (this.storedLength == 0)
				{
					this.state = 0;
					return true;
				}
				return (!this.input.isExhausted());
			case 6:
				// false means the dynamic header is incomplete; state stays 6, so the same reader
				// continues on the next call.
				if (!this.dynamicDecoder.readHeader(this.input))
				{
					return false;
				}
				this.literalTree = this.dynamicDecoder.getLiteralTree();
				this.distTree = this.dynamicDecoder.getDistanceTree();
				this.state = 8;
				this.phase = 10;
			case 8:
				return decodeBlock();
			case 7:
				return false;
			}
			throw new DriverException(199, "End of case statement!");
		}
		catch (Exception e)
		{
			throw new DriverException(101, "Error decoding compressed data.");
		}
	}

	public void setInput(byte[] buf, int off, int len) throws DriverException
	{
		this.input.appendData(buf, off, len);
		this.totalIn += len;
	}

	/**
	 * Fills buf from off with up to len bytes and returns how many were written, which can be 0
	 * when input runs out; len must be positive.
	 */
	public int inflate(byte[] buf, int off, int len) throws DriverException
	{
		if (len <= 0)
		{
			throw new DriverException(199, "Can't inflate <= 0 bytes of input!");
		}
		int total = 0;
		// Decoded bytes already in the window are handed out before any more decoding; the loop
		// ends when decodeStep makes no progress and the window is empty.
		do
		{
			int count = this.output.readOutput(buf, off, len);
			off += count;
			total += count;
			this.totalOut += count;
			len -= count;
			if (len == 0)
			{
				// With the buffer exactly filled and the window empty, one more step can advance
				// the state, for example to 7, so isFinished can report completion.
				if (this.output.available() <= 0)
				{
					decodeStep();
				}
				break;
			}
		} while ((decodeStep()) || (this.output.available() > 0));
		return total;
	}

	public int getAvailableInput()
	{
		return this.input.bytesRemaining();
	}

	/**
	 * Returns up to n unread input bytes, clamped to what remains, after aligning the input to a
	 * byte boundary.
	 */
	public byte[] drain(int n)
	{
		if (n > getAvailableInput())
		{
			n = getAvailableInput();
		}
		byte[] clear = new byte[n];
		this.input.alignToByte();
		this.input.readBytes(clear, 0, clear.length);
		return clear;
	}

	/**
	 * Always throws code 150.
	 */
	public void throwEndsEarly()
	{
		throw new DriverException(150, "Deflated stream ends early.");
	}
}
