package LanneTro;

public class DeflateEncoder2
{
	// Values per RFC 1951
	private static final int MIN_MATCH_LENGTH = 3;
	private static final int END_CODE = 256;
	private static final int DST_CODES = 30;
	private static final int CL_CODES = 19;
	/**
	 * This is the order in which code-length code lengths are sent; trailing zeros can then be cut
	 * off.
	 */
	byte[] codeLengthOrder = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
	
	RunLengthEncoder2 literalTree;
	RunLengthEncoder2 distanceTree;
	HuffmanTable3 codeLengthTree;
	
	byte[] literalBuffer;
	short[] distanceBuffer;
	
	int bufferCount;
	
	public DeflateEncoder2()
	{
		literalTree = new RunLengthEncoder2(286, 15);
		distanceTree = new RunLengthEncoder2(DST_CODES, 15);
		codeLengthTree = new HuffmanTable3(CL_CODES, 7);
		
		// Both buffers hold 16384 entries; the add methods return true once the buffer is full,
		// and the caller must then write a block before adding more.
		literalBuffer = new byte[16384];
		distanceBuffer = new short[16384];
		
		bufferCount = 0;
	}
	
	public void reset()
	{
		literalTree = new RunLengthEncoder2(286, 15);
		distanceTree = new RunLengthEncoder2(DST_CODES, 15);
		codeLengthTree = new HuffmanTable3(CL_CODES, 7);
		
		// Clears every slot so no symbols from a previous block remain.
		for(int i = 0; i < 16384; i++) {
			literalBuffer[i] = 0;
			distanceBuffer[i] = 0;
		}
		
		bufferCount = 0;
	}
	
	/**
	 * Takes len already minus 3, from 0 to 255. The value 255, a 258-byte match, has its own code,
	 * 285. Example: 10 halves to 5 with code 261, giving 266.
	 */
	private int getLengthCode(int len) 
	{
		if(len == 255) return 285;
		
		int code;
		for(code = 257; len >= 8; code += 4) { len >>= 1; }
		return code + len;
	}
	
	/**
	 * Groups distance - 1 by bit width. Example: dist 5 gives 4, then 2 + 2 = 4.
	 */
	private int getDistanceCode(int dist) 
	{
		dist--;
		int code = 0;
		if(dist > 511) { code += 16; dist >>= 8; }
		if(dist >  31) { code +=  8; dist >>= 4; }
		if(dist >   7) { code +=  4; dist >>= 2; }
		if(dist >   3) { code +=  2; dist >>= 1; }
		return code + dist;
	}
	
	public boolean addLiteral(int lit)
	{
		// Add symbol to buffer
		literalBuffer[this.bufferCount] = (byte)lit;
		// A distance of 0 marks this entry as a literal when the block is written.
		distanceBuffer[this.bufferCount++] = 0;
		// Update frequency statistics
		literalTree.frequencies[lit]++;
		return this.bufferCount == 16384;
	}
	
	public boolean addMatch(int len, int dist)
	{
		// Add sequence to buffer
		literalBuffer[bufferCount] = (byte)(len - MIN_MATCH_LENGTH);
		distanceBuffer[bufferCount++] = (short)dist;
		// Update frequency statistics
		literalTree.frequencies[getLengthCode(len - MIN_MATCH_LENGTH)]++;
		distanceTree.frequencies[getDistanceCode(dist)]++;
		return bufferCount == 16384;
	}
	
	public void writeBlock(BitBuffer3 output, boolean isFinal) throws SshException
	{
		// End of stream code
		literalTree.frequencies[END_CODE]++;
		
		// Calculate the bit lengths of Huffman codes
		literalTree.createCodes();
		distanceTree.createCodes();
		
		// Generate actual Huffman codes
		literalTree.fixSingleCode();
		distanceTree.fixSingleCode();
		
		// Calculate the bit lengths for the code length encoding
		literalTree.countFrequencies(codeLengthTree);
		distanceTree.countFrequencies(codeLengthTree);
		
		// Generate the code length encoding
		codeLengthTree.createCodes();
		
		// Calculate how many "useless" code lengths we need
		int count = codeLengthOrder.length;
		while(count > 4 && codeLengthTree.lengths[codeLengthOrder[count - 1]] == 0) count--;
		
		// Write header with trees
		output.writeBits(isFinal ? 1 : 0, 1);              // Final
		output.writeBits(2, 2);                            // Compression type 2
		// HLIT and HDIST are stored as counts minus 257 and minus 1.
		output.writeBits(literalTree.findLength() - 257, 5);			// HLIT
		output.writeBits(distanceTree.findLength() - 1, 5);				// HDIST
		output.writeBits(count - 4, 4);                    // HCLEN

		// Format the code length encoding
		for(int i = 0; i < count; i++)
			output.writeBits(codeLengthTree.lengths[codeLengthOrder[i]], 3);
	
		// Write tree format
		literalTree.writeTo(output, codeLengthTree);
		distanceTree.writeTo(output, codeLengthTree);
	
		literalTree.setOutput(output);
		distanceTree.setOutput(output);
	
		// Emit symbol codes
		for(int i = 0; i < bufferCount; i++) {
			// A distance of 0 means the entry is a literal.
			if(distanceBuffer[i] == 0)
				// Emit literal code
				literalTree.writeSymbol(literalBuffer[i] & 0xFF);
			else
			{
				// Emit length code
				int symbol = literalBuffer[i] & 0xFF, match = distanceBuffer[i] & 0xFFFF;
				int lenCode = getLengthCode(symbol);
				int distCode = getDistanceCode(match);
				literalTree.writeSymbol(lenCode);
				// Emit extra length bits
				if(lenCode >= 257 + 4 && lenCode <= 285 - 1) {
					int extraBits = (lenCode - 261) / 4;
					output.writeBits(symbol & ((1 << extraBits) - 1), extraBits);
				}
				// Emit distance code + extra bits
				distanceTree.writeSymbol(distCode);
				// Distance codes 4 and above carry (code - 2) / 2 extra bits, taken from distance
				// - 1.
				if(distCode >= 4) {
					int extraBits = (distCode - 2) / 2;
					output.writeBits((match - 1) & ((1 << extraBits) - 1), extraBits);
				}
			}
		}
		// Emit end of block code
		literalTree.writeSymbol(END_CODE);
	}
}
