package GardeZa;

/**
 * Resumable reader for dynamic Deflate code-length tables; state and index persist between calls
 * so a short input can be continued.
 */
public class HuffmanTableReader {

	private static int[] CODE_LENGTH_ORDER = new int[19];

	// zlib table data:
	private int literalCount;
	private int distanceCount;
	private byte[] literalLengths;
	private byte[] distanceLengths;

	// File data
	private byte[] codeLengths;
	private byte[] codeLengthLengths;
	private HuffmanTable2 codeLengthDecoder;
	int index;
	int symbol;

	byte lastLength;

	int state;
	private static final int STATE_0 = 0;
	private static final int STATE_1 = 1;
	private static final int STATE_2 = 2;
	private static final int STATE_3 = 3;
	private static final int STATE_4 = 4;
	private static final int STATE_5 = 5;
	int nextState;
	private static final int STATE_6 = 6;
	private static final int STATE_7 = 7;
	int codeLengthCount;
	
	/**
	 * Order in which the 3-bit code-length-code lengths appear in the stream.
	 */
	public int[] codeLengthOrder()
	{
		 int[] codeLengthOrder = new int[19];
		 codeLengthOrder[0] = 16; codeLengthOrder[1] = 17; codeLengthOrder[2] = 18; codeLengthOrder[3] = 0; codeLengthOrder[4] = 8;
		 codeLengthOrder[5] = 7; codeLengthOrder[6] = 9; codeLengthOrder[7] = 6; codeLengthOrder[8] = 10; codeLengthOrder[9] = 5;
		 codeLengthOrder[10] = 11; codeLengthOrder[11] = 4; codeLengthOrder[12] = 12; codeLengthOrder[13] = 3; codeLengthOrder[14] = 13;
		 codeLengthOrder[15] = 2; codeLengthOrder[16] = 14; codeLengthOrder[17] = 1; codeLengthOrder[18] = 15; 
		 
		 return codeLengthOrder;	
	}
	
	public HuffmanTableReader()
	{
		CODE_LENGTH_ORDER = codeLengthOrder();
		
		lastLength = 0;
		state = STATE_0;
	}

	/**
	 * Reads huffman code lengths from a given stream.
	 * 
	 * @param reader The stream to read data from
	 * @param lengths The lengths that should be filled with data
	 * @param decoder A huffman decoder to decode reused table indices
	 * 
	 * @return true when the operation completed; false if it is halted by
	 * an incomplete table or other condition.
	 */
	boolean readCodeLengths(BitBuffer2 reader, byte[] lengths, HuffmanTable2 decoder) throws ArrayIndexOutOfBoundsException {

		// Writes are not bounds-checked against lengths; an overrun raises
		// ArrayIndexOutOfBoundsException, which readTables reports as a header error.
		while (index < lengths.length) {
			// STATE_6 means a new symbol must be decoded; a symbol left over from a short read is
			// reused on resume.
			if (nextState == STATE_6) {
				symbol = decoder.decodeSymbol(reader);
				if (symbol == -1) return false;
				nextState = STATE_7;
			}

			switch (symbol)
			{
				case 16:
					// repeat last length n times
					byte lastLength = lengths[index - 1];
					int amount = 3 + reader.takeBits(2);
					// When takeBits yields -1 for lack of bits, amount comes out as 2 and reading
					// pauses; the same check is made for 17 and 18.
					if (amount == 2) return false;

					nextState = STATE_6;
					for (int i = 0; i < amount; i++) lengths[index++] = lastLength;

					break;
				case 17:
					// repeat zero 3 - 10 times
					amount = 3 + reader.takeBits(3);
					if (amount == 2) return false;

					nextState = STATE_6;
					for (int i = 0; i < amount; i++) lengths[index++] = 0;

					break;
				case 18:
					// repeat zero 11 - 138 times
					amount = 11 + reader.takeBits(7);
					if (amount == 10) return false;

					nextState = STATE_6;
					for (int i = 0; i < amount; i++) lengths[index++] = 0;

					break;
				default:
					lengths[index++] = (byte)symbol;
					nextState = STATE_6;
					break;
			}
		}

		return true;
	}

	/**
	 * Incrementally reads and sets the huffman tables from the stream.
	 * 
	 * @param reader The reader to read data from
	 * 
	 * @return true to indicate that the reading has completed. false indicates
	 * that there is not enough data in the stream.
	 */
	public boolean readTables(BitBuffer2 reader) throws ExceptionFormatter
	{
		try
		{
			switch (state)
			{
				// Cases fall through on purpose so that one call can move through several header
				// fields.
				case STATE_0:
					// 1: Get The Number Of Literal Codes
					int value = reader.readBits(5);
					if (value == -1) return false;
					// HLIT adds 257, HDIST adds 1 and HCLEN adds 4, so a raw 5 for literals means
					// 262 codes.
					literalCount = value + 257;
					state = STATE_1;
				case STATE_1:
					// 2: Get The Number Of Distance Codes
					value = reader.readBits(5);
					if (value == -1) return false;
					distanceCount = value + 1;
					state = STATE_2;

					codeLengths = new byte[literalCount + distanceCount];
				case STATE_2:
					// 3: Get The Number Of Code Lengths
					value = reader.readBits(4);
					if (value == -1) return false;
					codeLengthCount = value + 4;

					codeLengthLengths = new byte[19];
					index = 0;
					state = STATE_3;
				case STATE_3:
					// 4. Get Code Lengths Bit String
					while (index < codeLengthCount)
					{
						int code = reader.takeBits(3);
						if (code == -1) return false;

						codeLengthLengths[CODE_LENGTH_ORDER[index]] = (byte)code;
						index++;
					}

					codeLengthDecoder = new HuffmanTable2(codeLengthLengths);

					index = 0;
					state = STATE_4;
					nextState = STATE_6;
					break;
				case STATE_4:
					break;
				default:
					return true;
			}

			// bit lengths and distances
			if (readCodeLengths(reader, codeLengths, codeLengthDecoder))
			{
				literalLengths = new byte[literalCount];
				distanceLengths = new byte[distanceCount];
				System.arraycopy(codeLengths, 0, literalLengths, 0, literalLengths.length);
				System.arraycopy(codeLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length);
				return true;
			}
			else return false;
		}
		catch (Exception ex) {
			if (ex instanceof ExceptionFormatter) throw ((ExceptionFormatter)ex);
			else
				throw new ExceptionFormatter(101, "Error in file header");
		}
	}

	/**
	 * Gets a stateful huffman decoder for the literal table
	 * 
	 * @return The literal table decoder
	 */
	public HuffmanTable2 literalTree() throws ExceptionFormatter {
		return new HuffmanTable2(literalLengths);
	}

	/**
	 * Gets a stateful huffman decoder for the distances table
	 * 
	 * @return The direct distances table decoder
	 */
	public HuffmanTable2 distanceTree() throws ExceptionFormatter {
		return new HuffmanTable2(distanceLengths);
	}
}
