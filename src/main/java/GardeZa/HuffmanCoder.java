/*
 * Builds length-limited canonical Huffman codes from per-symbol weights and writes symbols through
 * a bit writer. Callers fill weights and call encodeAll, then call setWriter before writeSymbol.
 * encodeAll merges the two lightest nodes until one tree remains, reads each leaf's depth as its
 * code length, pulls lengths above maxCodeLength back to the limit and redistributes them, then
 * assigns canonical codes stored bit-reversed. When code 132 escapes that sequence, a single
 * symbol gets a one-bit code instead.
 */
package GardeZa;

class HuffmanCoder
{
	// Per-symbol weights, codes and code lengths.
	public byte maxCodeLength = 15;
	public short weights[];
	public short codes[];
	public byte codeLengths[];

	private BitBuffer3 writer = null;
	// Bit-reversed values of the nibbles 0 to 15.
	private static byte reverseNibbles[] = null;

	static
	{
		reverseNibbles = new byte[16];
		reverseNibbles[0] = 0;
		reverseNibbles[1] = 8;
		reverseNibbles[2] = 4;
		reverseNibbles[3] = 12;
		for(int i = 0;i<4;i++)
		{
			reverseNibbles[4+i] = (byte)((reverseNibbles[i] + 2) & 0x0F);
			reverseNibbles[8+i] = (byte)((reverseNibbles[i] + 1) & 0x0F);
			reverseNibbles[12+i] = (byte)((reverseNibbles[i] + 3) & 0x0F);
		}
	}

	/**
	 * Reverses the 16 bits of v by reversing each nibble through the table and swapping nibble
	 * positions, so the low nibble ends up on top; v must fit in 16 bits because the top nibble
	 * index is not masked.
	 */
	public static short reverseBits16(int v) throws RuntimeException
	{
		int r;
		r  = reverseNibbles[(v & 0xF)] << 12;
		r |= reverseNibbles[(v >> 4) & 0xF] << 8;
		r |= reverseNibbles[(v >> 8) & 0xF] << 4;
		r |= reverseNibbles[(v >> 12)] & 0xF;
		return (short)r;
	}

	/**
	 * All three arrays are sized by numberOfSymbols and start at zero; maximumCodeLength replaces
	 * the default of 15.
	 */
	public HuffmanCoder(int numberOfSymbols, int maximumCodeLength)
	{
		maxCodeLength = (byte)maximumCodeLength;

		weights = new short[numberOfSymbols];
		codes = new short[numberOfSymbols];
		codeLengths = new byte[numberOfSymbols];

		for(int i = 0;i<numberOfSymbols;i++)
		{
			weights[i] = 0;
			codes[i] = 0;
			codeLengths[i] = 0;
		}
	}


	public void encodeAll() throws ProtocolException
	{
		try{
		// The tree is built from the per-symbol weights.
		buildTree(weights).fillCodeLengths(codeLengths,0);
		short adaptedLengthCounts[] = computeLengths(codeLengths);
		assignCodes(codeLengths,adaptedLengthCounts);
		}catch(ProtocolException pe)
		{
			if(pe.getCode() == 132) fixSingleSymbol();
			else throw pe;
		}
	}

	public void setWriter(BitBuffer3 bw)
	{
		writer = bw;
	}
	/**
	 * Needs encodeAll and setWriter first; it writes codeLengths[symbol] bits of the symbol's
	 * reversed code.
	 */
	public void writeSymbol(int symbol)
	{
		writer.writeBits(codes[symbol],codeLengths[symbol]);
	}

	/**
	 * Counts symbols up to the last one with a non-zero length, never fewer than 1: lengths
	 * {3,0,2,0,0} give 3, and all zeros give 1.
	 */
	public int getUsedLength()
	{
		int bregTypeCount = codeLengths.length - 1;
		while(codeLengths[bregTypeCount] == 0 && bregTypeCount > 0) bregTypeCount--;
		bregTypeCount++;
		return bregTypeCount;
	}

	private HuffmanNode3 buildTree(short symbolWeights[]) throws ProtocolException
	{
		HuffmanHeap h = new HuffmanHeap(symbolWeights,symbolWeights.length);

		while(h.count > 1)
		{
			HuffmanNode3 left = h.removeMin();
			HuffmanNode3 right = h.removeMin();
			h.insert(new HuffmanNode3(left,right));
		}

		HuffmanNode3 novel = h.removeMin();
		return novel;
	}

	/**
	 * Each move subtracts 1 << (maxCodeLength - workOffset) from displacement, and moves continue
	 * until it is no longer positive.
	 */
	private void limitLengths(byte lengths[], short lengthCounts[], int displacement) throws ProtocolException
	{
		// lengthCounts is overwritten

		int workOffset = maxCodeLength;
		while(true)
		{
			workOffset--;
			while((lengthCounts[workOffset]) == 0)
			{
				workOffset --; // next non-empty level
			}

			do
			{
				// Move one node of level workOffset one level deeper.
				lengthCounts[workOffset]--;
				lengthCounts[workOffset+1]++;
				displacement -= 1 << (maxCodeLength - workOffset);

				workOffset++;
			}while(displacement > 0 && workOffset < maxCodeLength);

			if(displacement <= 0) break;
		}

		// A negative remainder is evened out between the last two levels: a displacement of -4
		// moves two codes from maxCodeLength up to maxCodeLength-1.
		if(displacement < 0)
		{
			lengthCounts[maxCodeLength] += (short)(displacement / 2);
			lengthCounts[maxCodeLength-1] -= (short)(displacement / 2);
		}

		// Reassign the lengths to the symbols in heap order of their weights.
		try{
		HuffmanHeap shortBitsHeap = new HuffmanHeap(this.weights,this.weights.length);


		int lengthBase = maxCodeLength;
		// The longest lengths are handed out first and removeMin yields the lightest symbols
		// first, so lighter symbols receive the longer codes.
		while(lengthBase >= 1)
		{
			for(int offset = 0;offset < lengthCounts[lengthBase]; offset++)
			{
				HuffmanNode3 symbol = shortBitsHeap.removeMin();
				lengths[symbol.symbol] = (byte)lengthBase;
			}
			lengthBase--;
		}
		}catch(ProtocolException pe)
		{
			if(pe.getCode() == 132)
				throw new ProtocolException(199,"Unexpected trivial heap.");
			else throw pe;
		}
	}

	/**
	 * Walks from the deepest tracked level up to maxCodeLength+1, halving the carried count at
	 * each level (an odd carry raises 199) and adding the carry and that level's clamped count to
	 * the result.
	 */
	private int computeKraftSum(byte limitLengthCounts[])throws ProtocolException
	{
		int nextLevelNLeaves = 0;
		int result = 0;

		for (int focusBase = (maxCodeLength + 100) - 1; focusBase >= (maxCodeLength+1); focusBase--)
		{
			if(nextLevelNLeaves % 2 != 0) throw new ProtocolException(199,"Uneven overflow.");
			else nextLevelNLeaves /= 2;

			{
				result += nextLevelNLeaves;
				result += limitLengthCounts[focusBase];
				nextLevelNLeaves += limitLengthCounts[focusBase];
			}
		}

		return result;
	}

	/**
	 * Lengths are changed in place, and index 0 of the returned counts tallies unused symbols; a
	 * length must stay below maxCodeLength+100 to fit limitLengthCounts.
	 */
	private short[] computeLengths(byte lengths[]) throws ProtocolException
	{
		byte limitLengthCounts[] = new byte[maxCodeLength+100];// counts of lengths beyond the maximum
		for(int a = 0;a<maxCodeLength+100;a++) limitLengthCounts[a] = 0;
		boolean hasLongSymbols = false;
		short lengthCounts[] = new short[maxCodeLength+1];
		for(int a = 0;a<=maxCodeLength;a++) lengthCounts[a] = 0;

		for(int i = 0;i<lengths.length;i++)
		{
			if(lengths[i] > maxCodeLength)
			{
				limitLengthCounts[lengths[i]]++;
				lengths[i] = maxCodeLength;
				hasLongSymbols = true;
			}
			lengthCounts[lengths[i]]++;
		}

		if(hasLongSymbols)
		{
			int overflow = computeKraftSum(limitLengthCounts);
			limitLengths(lengths, lengthCounts, overflow);
		}
		return lengthCounts;
	}

	private void assignCodes(byte lengths[],short adaptedLengthCounts[]) throws ProtocolException
	{
		// Zero-length symbols get no code, so their count is dropped.
		adaptedLengthCounts[0] = 0;
		int codesAddUp = 0; // if the codes add up we are ok.

		int minCodeForBase[] = new int[maxCodeLength+1]; // index 0 is unused

		int base = 1; // (base 0 is unused)
		while(base <= maxCodeLength)
		{
			minCodeForBase[base] = codesAddUp;
			// Codes are left-aligned in 16 bits: one length-1 and two length-2 symbols give bases
			// 0 and 32768, and the sum reaches 65536, the only total accepted.
			codesAddUp += adaptedLengthCounts[base] << (16 - base);
			base++;
		}

		if(codesAddUp != (1 << 16)) throw new ProtocolException(199, "Codes do not add up");


		// Canonical codes in symbol order, stored bit-reversed.
		for(int symbolId = 0;symbolId<lengths.length;symbolId++)
		{
			if(lengths[symbolId] != 0)
			{
				// In that example the two length-2 codes are 32768 and 49152 before reversal;
				// reversing puts each code's first bit at bit 0.
				codes[symbolId] = reverseBits16(minCodeForBase[lengths[symbolId]]);
				minCodeForBase[lengths[symbolId]] += (1 << (16 - lengths[symbolId]));
			}
		}
	}

	private void fixSingleSymbol()
	{
		// Give the first weighted symbol (or symbol 0) a one-bit code.
		int i = 0;
		while(i < weights.length && weights[i] == 0) i++;
		if(i != weights.length) codeLengths[i] = 1;
		else codeLengths[0] = 1;
	}

}
