package GardeZa;

/**
 * A Huffman code of the deflate encoder, written through a BitOutputBuffer2: frequencies are the
 * symbol weights and lengths the code lengths of HuffmanCoder, under the names the encoder uses.
 */
class HuffmanEncoder extends HuffmanCoder
{
	public short[] frequencies;
	public byte[] lengths;
	private BitOutputBuffer2 bitWriter = null;

	public HuffmanEncoder(int numberOfSymbols, int maximumCodeLength)
	{
		super(numberOfSymbols, maximumCodeLength);
		frequencies = weights;
		lengths = codeLengths;
	}

	/** Builds the codes from the frequencies counted so far. */
	public void buildCodes() throws ProtocolException
	{
		encodeAll();
	}

	public void reset() throws ProtocolException
	{
		buildCodes();
	}

	/** The number of code lengths to send: up to the last symbol that has a code. */
	public int getCodeCount()
	{
		return getUsedLength();
	}

	public void setBitWriter(BitOutputBuffer2 writer)
	{
		bitWriter = writer;
	}

	public void writeTo(BitOutputBuffer2 writer)
	{
		setBitWriter(writer);
	}

	@Override
	public void writeSymbol(int symbol)
	{
		bitWriter.writeBits(codes[symbol] & 0xffff, codeLengths[symbol]);
	}
}
