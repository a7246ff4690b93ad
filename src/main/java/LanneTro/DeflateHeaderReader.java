/*
 * Reads the header of a dynamic-Huffman deflate block from a BitBuffer: the literal/length and
 * distance code counts, the code-length code, then the run-length coded lengths of both tables.
 * readTableHeader is a resumable state machine whose cases fall through; when bits run short it
 * returns false with state, index and readMode kept, so a later call with more input continues at
 * the same step. After it returns true, getLiteralTable and getDistanceTable build the two
 * decoders.
 */
package LanneTro;

public class DeflateHeaderReader
{

	/**
	 * Order in which the 3-bit code-length-code lengths arrive: the i-th length read belongs to
	 * symbol codeLengthOrder()[i].
	 */
	public int[] codeLengthOrder()
	{
		int[] codeLengthOrder = new int[19];
			codeLengthOrder[ 0 ] = 16;
			codeLengthOrder[ 1 ] = 17;
			codeLengthOrder[ 2 ] = 18;
			codeLengthOrder[ 3 ] = 0;
			codeLengthOrder[ 4 ] = 8;
			codeLengthOrder[ 5 ] = 7;
			codeLengthOrder[ 6 ] = 9;
			codeLengthOrder[ 7 ] = 6;
			codeLengthOrder[ 8 ] = 10;
			codeLengthOrder[ 9 ] = 5;
			codeLengthOrder[ 10 ] = 11;
			codeLengthOrder[ 11 ] = 4;
			codeLengthOrder[ 12 ] = 12;
			codeLengthOrder[ 13 ] = 3;
			codeLengthOrder[ 14 ] = 13;
			codeLengthOrder[ 15 ] = 2;
			codeLengthOrder[ 16 ] = 14;
			codeLengthOrder[ 17 ] = 1;
			codeLengthOrder[ 18 ] = 15;
		return codeLengthOrder;
	}


	private int literalCount;
	
	private int distanceCount;
	
	private byte[] literalLengths;
	
	private byte[] distanceLengths;
	
	private byte[] codeLengths;

	private byte[] codeLengthLengths;

	private HuffmanTable codeLengthDecoder;

	int index;

	int symbol;	

	byte repeatLength = 0;

	int state;

	int readMode;
	
	int codeLengthCount;

	/**
	 * Overwritten by each constructor; readTableHeader indexes it by arrival position.
	 */
	private static int[] CODE_LENGTH_ORDER = new int[ 19 ];

	public DeflateHeaderReader()
	{
		CODE_LENGTH_ORDER = codeLengthOrder();
		state = 0;
	}
	
	boolean readCodeLengths(BitBuffer stream, byte[] arrayToRead, HuffmanTable decoder) throws ArrayIndexOutOfBoundsException
	{
		while( index < arrayToRead.length )
		{
			// Mode 6 decodes a fresh symbol; any other mode reuses the stored symbol, so a call
			// that stopped before a repeat's extra bits resumes with that symbol.
			switch( readMode )
			{
			case 6:
				symbol = decoder.decodeSymbol( stream );
				if( symbol == -1 )
					return false;
				else {
					readMode = 7;		
				}

			default:
				switch( symbol )
				{
				case 16:
					//repeat previous
					byte lastLength = arrayToRead[ index - 1 ];
					int bits = stream.readBitsSafe( 2 );
					int repeatCount = 3 + bits;
					// readBitsSafe returning -1 gives 3 + -1 = 2, so this means the extra bits are
					// not there yet; readMode stays 7 for the retry.
					if( repeatCount == 2 )
						return false;
					readMode = 6;

					// A run longer than the space left, or code 16 at index 0, throws
					// ArrayIndexOutOfBoundsException, which readTableHeader reports as
					// ConfigException 101.
					for( int c = 0; c < repeatCount; c++ )
					{
						arrayToRead[ index++ ] = lastLength;
					}
					break;
				case 17:
					//repeat zero
					bits = stream.readBitsSafe( 3 );
					repeatCount = 3 + bits;
					if( repeatCount == 2 )
						return false;
					readMode = 6;
					for( int c = 0; c < repeatCount; c++ )
					{
						arrayToRead[ index++ ] = 0;
					}
					break;
				case 18:
					//boost repeat zero
					bits = stream.readBitsSafe( 7 );
					repeatCount = 11 + bits;
					// Here a -1 gives 11 + -1 = 10; otherwise the run is 11 to 138 zeros.
					if( repeatCount == 10 )
						return false;
					readMode = 6;
					for( int i = 0; i < repeatCount; i++ )
					{
						arrayToRead[ index++ ] = 0;
					}
					break;
				default:
					//literal code length
					arrayToRead[ index++ ] = (byte) symbol;
					readMode = 6;
					break;
				}
			}
		}	
		return true;
	}

	public boolean readTableHeader(BitBuffer bitBuffer) throws ConfigException {

		try
		{
			switch( state )
			{
			case 0:
				//read literal length

				int n1 = bitBuffer.readBits( 5 );
				if( n1 == -1 )
					return false;
				// Five bits give 0 to 31, so 257 to 288 literal/length codes.
				literalCount = n1 + 257;
				state = 1;

			case 1:
				//read distance length

				int n2 = bitBuffer.readBits( 5 );
				if( n2 == -1 )
					return false;
				distanceCount = n2 + 1;
				state = 2;

				// Both tables' lengths are read into one array and split afterwards, so a repeat
				// run can carry over from literal lengths into distance lengths.
				codeLengths = new byte[literalCount + distanceCount];

			case 2:
				//read code length count

				int n3 = bitBuffer.readBits( 4 );
				if( n3 == -1 )
					return false;
				codeLengthCount = n3 + 4;
				codeLengthLengths = new byte[19];
				index = 0;	
				state = 3;

			case 3:
				//read encoded code lengths
				while( index < codeLengthCount )
				{
					int n4 = bitBuffer.readBitsSafe( 3 );
					if( n4 == -1 )
						return false;
					codeLengthLengths[ CODE_LENGTH_ORDER[ index ] ] = (byte) n4;
					index++;
				}

				codeLengthDecoder = new HuffmanTable( codeLengthLengths );
				index = 0;			
				state = 4;

				readMode = 6;
			case 4:

				if( readCodeLengths( bitBuffer, codeLengths, codeLengthDecoder ) ) {
					// split into literal and distance tables
					literalLengths = new byte[ literalCount ];
					distanceLengths = new byte[ distanceCount ];

					System.arraycopy( codeLengths, 0, literalLengths, 0, literalLengths.length );
					System.arraycopy( codeLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length );

					return true;
				}

				return false;
				
			default:
				return true;
			} 
		} 	  	 
		catch (Exception e) {
			if (e instanceof ConfigException)
				throw ((ConfigException)e);
			else 
				throw new ConfigException( 101, "Error in file header");
		}   	 
	}

	/**
	 * Only usable after readTableHeader has returned true; a new table is built on each call.
	 */
	public HuffmanTable getLiteralTable() throws ConfigException 
	{
		return new HuffmanTable(literalLengths);
	}

	public HuffmanTable getDistanceTable() throws ConfigException 
	{
		return new HuffmanTable(distanceLengths);
	}
}
