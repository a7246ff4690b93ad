/*
 * Fills the length and distance lookup tables that BoxRequest inherits from BlockCipherBase, and
 * resets the bit-reading and window state so a new instance starts from nothing. The constructor
 * runs initTables before any decoding, because every length or distance lookup reads the arrays it
 * fills. Those arrays need room for 29 length entries and 32 distance entries, or the index writes
 * throw.
 */
package LanneTro;

/**
 * Sets up the length and distance tables of a Deflate64 decoder.
*/

class BoxRequest extends BlockCipherBase
{
	public BoxRequest( ) 
	{
		super( );
		
		// Runs after super() so the inherited tables hold these values before the state below is
		// set.
		initTables( );
		// The bit buffer, bit count and state are zeroed so decoding begins with no pending bits.
		bitBuffer = 0;
		bitCount = 0;
		bitReader = new BitReader2( );
		// 65536 bytes is exactly the farthest distance the table reaches: the last distance code
		// has base 49153 and 14 extra bits, so 49153 + 16383 = 65536.
		slidingWindow = new SlidingWindow3( 1 << 16 ); // Full 64K window.
		state = 0;
	}

	@Override
	protected void initTables( )
	{
		// One counter walks each table in turn and is reset before the next one, so an entry's
		// position equals its code's offset from the first code of that table.
		int index = 0;
		
		// Base values of the length codes.
		lengthBase[index++] = 3;
		lengthBase[index++] = 4;
		lengthBase[index++] = 5;
		lengthBase[index++] = 6;
		lengthBase[index++] = 7;
		lengthBase[index++] = 8;
		lengthBase[index++] = 9;
		lengthBase[index++] = 10;
		lengthBase[index++] = 11;
		lengthBase[index++] = 13;
		lengthBase[index++] = 15;
		lengthBase[index++] = 17;
		lengthBase[index++] = 19;
		lengthBase[index++] = 23;
		lengthBase[index++] = 27;
		lengthBase[index++] = 31;
		lengthBase[index++] = 35;
		lengthBase[index++] = 43;
		lengthBase[index++] = 51;
		lengthBase[index++] = 59;
		lengthBase[index++] = 67;
		lengthBase[index++] = 83;
		lengthBase[index++] = 99;
		lengthBase[index++] = 115;
		lengthBase[index++] = 131;
		lengthBase[index++] = 163;
		lengthBase[index++] = 195;
		lengthBase[index++] = 227;
		// The final length code repeats base 3 but pairs it with 16 extra bits below, so it covers
		// 3 to 3 + 65535 = 65538 instead of one fixed length.
		lengthBase[index++] = 3;
		
		// Extra bits of the length codes.
		index = 0;
		
		lengthExtraBits[index++] = 0;
		lengthExtraBits[index++] = 0;
		lengthExtraBits[index++] = 0;
		lengthExtraBits[index++] = 0;
		lengthExtraBits[index++] = 0;
		lengthExtraBits[index++] = 0;
		lengthExtraBits[index++] = 0;
		lengthExtraBits[index++] = 0;
		// From here the extra bits grow by one every four codes, and each base equals the previous
		// base plus 2 to the previous extra bits, for example 11 + 2^1 = 13.
		lengthExtraBits[index++] = 1;
		lengthExtraBits[index++] = 1;
		lengthExtraBits[index++] = 1;
		lengthExtraBits[index++] = 1;
		lengthExtraBits[index++] = 2;
		lengthExtraBits[index++] = 2;
		lengthExtraBits[index++] = 2;
		lengthExtraBits[index++] = 2;
		lengthExtraBits[index++] = 3;
		lengthExtraBits[index++] = 3;
		lengthExtraBits[index++] = 3;
		lengthExtraBits[index++] = 3;
		lengthExtraBits[index++] = 4;
		lengthExtraBits[index++] = 4;
		lengthExtraBits[index++] = 4;
		lengthExtraBits[index++] = 4;
		lengthExtraBits[index++] = 5;
		lengthExtraBits[index++] = 5;
		lengthExtraBits[index++] = 5;
		lengthExtraBits[index++] = 5;
		lengthExtraBits[index++] = 16;
		
		// Base values of the distance codes.
		index = 0;
		
		distanceBase[index++] = 1;
		distanceBase[index++] = 2;
		distanceBase[index++] = 3;
		distanceBase[index++] = 4;
		distanceBase[index++] = 5;
		distanceBase[index++] = 7;
		distanceBase[index++] = 9;
		distanceBase[index++] = 13;
		distanceBase[index++] = 17;
		distanceBase[index++] = 25;
		distanceBase[index++] = 33;
		distanceBase[index++] = 49;
		distanceBase[index++] = 65;
		distanceBase[index++] = 97;
		distanceBase[index++] = 129;
		distanceBase[index++] = 193;
		distanceBase[index++] = 257;
		distanceBase[index++] = 385;
		distanceBase[index++] = 513;
		distanceBase[index++] = 769;
		distanceBase[index++] = 1025;
		distanceBase[index++] = 1537;
		distanceBase[index++] = 2049;
		distanceBase[index++] = 3073;
		distanceBase[index++] = 4097;
		distanceBase[index++] = 6145;
		distanceBase[index++] = 8193;
		distanceBase[index++] = 12289;
		distanceBase[index++] = 16385;
		distanceBase[index++] = 24577;
		distanceBase[index++] = 32769;
		distanceBase[index++] = 49153;
		
		// Extra bits of the distance codes.
		index = 0;
		
		// Extra bits grow by one every two codes; index 4 has base 5 and 1 extra bit, covering 5
		// to 6, so index 5 starts at 7.
		distanceExtraBits[index++] = 0;
		distanceExtraBits[index++] = 0;
		distanceExtraBits[index++] = 0;
		distanceExtraBits[index++] = 0;
		distanceExtraBits[index++] = 1;
		distanceExtraBits[index++] = 1;
		distanceExtraBits[index++] = 2;
		distanceExtraBits[index++] = 2;
		distanceExtraBits[index++] = 3;
		distanceExtraBits[index++] = 3;
		distanceExtraBits[index++] = 4;
		distanceExtraBits[index++] = 4;
		distanceExtraBits[index++] = 5;
		distanceExtraBits[index++] = 5;
		distanceExtraBits[index++] = 6;
		distanceExtraBits[index++] = 6;
		distanceExtraBits[index++] = 7;
		distanceExtraBits[index++] = 7;
		distanceExtraBits[index++] = 8;
		distanceExtraBits[index++] = 8;
		distanceExtraBits[index++] = 9;
		distanceExtraBits[index++] = 9;
		distanceExtraBits[index++] = 10;
		distanceExtraBits[index++] = 10;
		distanceExtraBits[index++] = 11;
		distanceExtraBits[index++] = 11;
		distanceExtraBits[index++] = 12;
		distanceExtraBits[index++] = 12;
		distanceExtraBits[index++] = 13;
		distanceExtraBits[index++] = 13;
		distanceExtraBits[index++] = 14;
		distanceExtraBits[index++] = 14;
	}
}
