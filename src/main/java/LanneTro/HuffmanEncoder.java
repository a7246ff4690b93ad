/*
 * Builds length-limited Huffman codes from per-symbol weights and writes symbols as bit codes.
 * After the weights are filled, buildCodes merges the lightest nodes from a MinHeap into a tree
 * and reads each symbol's depth into lengths. computeLengths and limitDepth then clamp any depth
 * above maxBits, and assignCodes gives out codes by length. setOutput must be called before
 * writeSymbol. A heap error 132 during building is treated as the one-symbol case, which gives a
 * single symbol a 1-bit length.
 */
package LanneTro;

class HuffmanEncoder
{
	public byte maxBits = 15;
	public short[] weights;
	public short[] codes;
	public byte[] lengths;
	private BitOutputBuffer2 output = null;

	// Bit-reversed values of the nibbles 0..15
	private static byte[] reverseTable = null;
	
	static {
		 HuffmanEncoder.reverseTable = new byte[16];
			HuffmanEncoder.reverseTable[0] = (byte) 0;
			HuffmanEncoder.reverseTable[1] = (byte) 8;
			HuffmanEncoder.reverseTable[2] = (byte) 4;
			HuffmanEncoder.reverseTable[3] = (byte) 12;
			int i;
			for (i = 0; i < 4; i++)
			{
				// Each entry adds the reversed high bit to the reversed low bits. 4 reverses to 2,
				// 8 to 1 and 12 to 3, so entry 5 is 8 + 2 = 10, binary 1010.
				HuffmanEncoder.reverseTable[4 + i] = (byte) ((HuffmanEncoder.reverseTable[i] + 2) & 0xF);
				HuffmanEncoder.reverseTable[8 + i] = (byte) ((HuffmanEncoder.reverseTable[i] + 1) & 0xF);
				HuffmanEncoder.reverseTable[12 + i] = (byte) ((HuffmanEncoder.reverseTable[i] + 3) & 0xF);
			}
	}
	
	// Reverses the bit order of a 16-bit value
	public static short reverse16(final int n) throws RuntimeException 
	{
		// n must lie in 0..0xFFFF, since n >> 12 is not masked before indexing. For example,
		// 0xC000 becomes 0x0003 and 0x0001 becomes 0x8000 as a short.
		return (short) (((HuffmanEncoder.reverseTable[n & 0x0F]) << 12) | 
			   ((HuffmanEncoder.reverseTable[(n >> 4) & 0x0F]) << 8) | 
			   ((HuffmanEncoder.reverseTable[(n >> 8) & 0x0F]) << 4) | 
			   ((HuffmanEncoder.reverseTable[n >> 12]) & 0x0F));
	}


	public HuffmanEncoder(int numSymbols, int maxBits)
	{
		this.maxBits = (byte) maxBits;
		this.weights = new short[numSymbols];
		this.codes = new short[numSymbols];
		this.lengths = new byte[numSymbols];
		for (int i = 0; i < numSymbols; i++)
		{
			this.weights[i] = 0;
			this.codes[i] = 0;
			this.lengths[i] = 0;
		}
	}

	public void buildCodes() throws PgpException
	{
		try
		{
			short[] sortWeights = this.weights;

			CodeTreeNode codeTree = this.buildTree(sortWeights);

			codeTree.assignCodeLengths(this.lengths, 0);

			short[] bitLengthCounts = this.computeLengths(this.lengths);

			this.assignCodes(this.lengths, bitLengthCounts);
		}
		catch (PgpException e)
		{
			if (e.getErrorCode() == 132)
			{
				this.fixSingleSymbol();
			}
			else
			{
				throw e;
			}
		}
	}



	public void setOutput(BitOutputBuffer2 buffer)
	{
		this.output = buffer;
	}

	public void writeSymbol(int symbol)
	{
		this.output.writeBits(this.codes[symbol], this.lengths[symbol]);
	}

	public int usedLength()
	{
		int idx = this.lengths.length - 1;
		// Returns one past the last symbol with a nonzero length, and returns 1 even when all
		// lengths are zero.
		while (this.lengths[idx] == 0 && idx > 0)
		{
			idx--;
		}
		return idx + 1;
	}


	private CodeTreeNode buildTree(short[] leafFreqs) throws PgpException
	{
		MinHeap heap = new MinHeap(leafFreqs, leafFreqs.length);
		while (heap.size > 1)
		{
			CodeTreeNode l = heap.extractMin();
			CodeTreeNode r = heap.extractMin();
			heap.insert(new CodeTreeNode(l, r));
		}

		return heap.extractMin();
	}

	// Moves codes down to shorter lengths until nothing exceeds maxBits, then reassigns the lengths by weight
	private void limitDepth(byte[] dest, short[] bitLengthCounts, int overflow) throws PgpException
	{
		for (int i = this.maxBits - 1;; i--)
		{
			if (bitLengthCounts[i] == 0)
			{
				continue;
			}

			do
			{
				bitLengthCounts[i]--;
				bitLengthCounts[i + 1]++;
				overflow -= 1 << (this.maxBits - i);
				i++;
			}
			while (overflow > 0 && i < this.maxBits);

			if (overflow <= 0)
			{
				break;
			}
		}

		if (overflow < 0)
		{
			bitLengthCounts[this.maxBits] += (short) (overflow / 2);
			bitLengthCounts[this.maxBits - 1] -= (short) (overflow / 2);
		}

		try
		{
			MinHeap heap = new MinHeap(this.weights, this.weights.length);

			// The heap gives symbols lightest first, so the longest lengths go to the lightest
			// symbols.
			for (int bits = this.maxBits; bits >= 1; bits--)
			{
				for (int n = 0; n < bitLengthCounts[bits]; n++)
				{
					dest[heap.extractMin().symbol] = (byte) bits;
				}
			}
		}
		catch (PgpException exp)
		{
			if (exp.getErrorCode() == 132)
			{
				// Rethrown as 199 so that buildCodes passes it on instead of taking the
				// single-symbol path.
				throw new PgpException(199, "Unexpected trivial heap.");
			}
			throw exp;
		}
	}

	private int computeOverflow(byte[] bitLengthCounts) throws PgpException
	{
		int overflow = 0;
		int deficit = 0;

		// Walks from the deepest length upward, halving the carry from below and adding it to each
		// level's count; an odd carry throws. With maxBits 15, two codes at length 17 and one at
		// 16 give overflow 2 + (1 + 1) = 4.
		for (int i = (100 + this.maxBits) - 1; i >= this.maxBits + 1; i--)
		{
			if (deficit % 2 != 0)
			{
				throw new PgpException(199, "Uneven overflow.");
			}
			deficit /= 2;
			overflow += bitLengthCounts[i] + deficit;
			deficit += bitLengthCounts[i];
		}

		return overflow;
	}


	private short[] computeLengths(byte[] lengths) throws PgpException
	{
		int i;
		byte[] bitLengthCounts = new byte[this.maxBits + 100];
		for (i = 0; i < this.maxBits + 100; i++)
		{
			bitLengthCounts[i] = 0;
		}
		boolean overflow = false;
		short[] leafs = new short[this.maxBits + 1];
		for (i = 0; i <= this.maxBits; i++)
		{
			leafs[i] = 0;
		}

		for (i = 0; i < lengths.length; i++)
		{
			if (lengths[i] > this.maxBits)
			{
				bitLengthCounts[lengths[i]]++;
				lengths[i] = this.maxBits;
				overflow = true;
			}

			leafs[lengths[i]]++;
		}

		if (overflow)
		{
			this.limitDepth(lengths, leafs, this.computeOverflow(bitLengthCounts));
		}

		return leafs;
	}

	private void assignCodes(byte[] codeLengths, short[] leafs) throws PgpException
	{
		int code = 0;
		leafs[0] = 0;
		int[] codes = new int[this.maxBits + 1];

		for (int bits = 1; bits <= this.maxBits; bits++)
		{
			codes[bits] = code;
			// Codes are left-aligned in 16 bits, so a complete set sums to 0x10000. Lengths 1, 2,
			// 2 give start values 0 and 0x8000, and a sum of 0x8000 + (2 << 14) = 0x10000.
			code += leafs[bits] << (16 - bits);
		}
		if (code != 0x10000)
		{
			throw new PgpException(199, "Codes do not add up");
		}
		for (int n = 0; n < codeLengths.length; n++)
		{
			if (codeLengths[n] != 0)
			{
				// Stored bit-reversed, so the first code bit is bit 0. For lengths 1, 2, 2 the
				// symbols get 0, 1 and 3.
				this.codes[n] = HuffmanEncoder.reverse16(codes[codeLengths[n]]);
				codes[codeLengths[n]] += 1 << (16 - codeLengths[n]);
			}
		}
	}

	private void fixSingleSymbol()
	{
		int n = 0;
		// Gives the first symbol with nonzero weight a length of 1, or symbol 0 if every weight is
		// zero; codes are left as they are.
		while (n < this.weights.length && this.weights[n] == 0)
		{
			n++;
		}
		if (n != this.weights.length)
		{
			this.lengths[n] = 1;
		}
		else
		{
			this.lengths[0] = 1;
		}
	}
}
