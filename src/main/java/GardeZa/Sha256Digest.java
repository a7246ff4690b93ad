/*
 * Computes a 256-bit digest in the SHA-256 manner. update buffers bytes and counts bits, and
 * processBlock mixes each full 64-byte block into the eight state words. finish pads the tail with
 * 0x80, zeros and the 64-bit bit count, then writes the state out big-endian. reset restores the
 * starting state, and clone copies the state, buffer, counts and flags into a new instance.
 */
package GardeZa;

public class Sha256Digest extends HashAlgorithm
{
	/**
	 * Holds one constant per round, added to t1 in round i of the 64.
	 */
	public static final int[] roundConstants = { 1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998 };

	protected int[] hashState = new int[8];
	private int bufferLength = 0;
	private byte[] buffer = new byte[64];
	/**
	 * bitCountHigh and bitCountLow form the 64-bit message length in bits. The low word wraps to 0
	 * every 2^29 bytes and carries into the high word.
	 */
	private int bitCountHigh = 0;
	private int bitCountLow = 0;
	private boolean padded = false;
	/**
	 * Set when the 64-bit count wraps; update then accepts no more bytes.
	 */
	private boolean exhausted = false;

	/**
	 * reset loads the starting state here. A digestLength of 256 makes finish return 32 bytes.
	 */
	public Sha256Digest()
	{
		this.digestLength = 256;
		try
		{
			reset();
		}
		catch ( Exception ex )
		{
		}
	}

	/**
	 * Writes into the target's existing arrays, so the two instances keep separate buffers.
	 */
	protected void copyTo( Sha256Digest digest )
	{
		for ( int i = 0; i < hashState.length; i++ )
		{
			digest.hashState[i] = hashState[i];
		}

		digest.bufferLength = bufferLength;
		for ( int i = 0; i < buffer.length; i++ )
		{
			digest.buffer[i] = buffer[i];
		}

		digest.bitCountHigh = bitCountHigh;
		digest.bitCountLow = bitCountLow;
		digest.padded = padded;
		digest.exhausted = exhausted;
	}

	@Override
  public Object clone() throws CloneNotSupportedException
	{
		Sha256Digest digest = new Sha256Digest();
		copyTo( digest );
		return digest;
	}

	@Override
	public void reset() throws CryptoException
	{
		bitCountLow = 0;
		bitCountHigh = 0;
		bufferLength = 0;

		hashState[0] = 0x6a09e667;
		hashState[1] = 0xbb67ae85;
		hashState[2] = 0x3c6ef372;
		hashState[3] = 0xa54ff53a;
		hashState[4] = 0x510e527f;
		hashState[5] = 0x9b05688c;
		hashState[6] = 0x1f83d9ab;
		hashState[7] = 0x5be0cd19;

		padded = false;
		exhausted = false;
	}

	private int rotateRight( int value, int n )
	{
		return ( value >>> n ) | ( value << ( 32 - n ) );
	}

	@Override
	protected byte[] finish()
	{
		if ( !padded )
		{
			padBuffer();
			// The buffer and the counts are wiped after padding, so a second finish returns the
			// same digest without padding again.
			for ( int i = 0; i < buffer.length; i++ )
			{
				buffer[i] = (byte)( 0 );
			}
			this.bitCountLow = 0;
			this.bitCountHigh = 0;
			this.padded = true;
		}

		// Byte i is taken from word i/4, high byte first: for example, i = 5 reads word 1 shifted
		// right by 16.
		digest = new byte[digestLength / 8];
		for ( int i = 0; i < digest.length; i++ )
		{
			digest[i] = (byte)( hashState[i >>> 2] >>> ( ( 3 - ( i & 3 ) ) << 3 ) );
		}
		return digest;
	}

	@Override
	protected void update( byte[] data, int offset, int length )
	{
		if ( data == null )
		{
			throw new NullArgumentException( "data" );
		}

		// Bytes go in one at a time. A full buffer is compressed at once, and processBlock sets
		// bufferLength back to 0.
		while ( ( length > 0 ) && ( !exhausted ) )
		{
			length--;
			buffer[this.bufferLength++] = data[offset++];
			bitCountLow += 8;
			if ( bitCountLow == 0 )
			{
				bitCountHigh++;
				if ( bitCountHigh == 0 )
				{
					exhausted = true;
				}
			}

			if ( bufferLength == 64 )
			{
				processBlock();
			}
		}
	}

	private void processBlock()
	{
		int[] w = new int[64];

		for ( int i = 0; i < 16; i++ )
		{
			// The masks drop the sign extension of negative bytes, packing four bytes big-endian
			// into one word.
			w[i] = ( buffer[i * 4] << 24 ) & 0xFF000000;
			w[i] |= ( buffer[( i * 4 ) + 1] << 16 ) & 0x00FF0000;
			w[i] |= ( buffer[( i * 4 ) + 2] << 8 ) & 0X0000FF00;
			w[i] |= buffer[( i * 4 ) + 3] & 0x000000FF;
		}

		// Expands the 16 input words to 64 using rotated and shifted copies of earlier words.
		for ( int i = 16; i < 64; i++ )
		{
			int s0 = rotateRight( w[i - 15], 7 ) ^ rotateRight( w[i - 15], 18 ) ^ ( w[i - 15] >>> 3 );
			int s1 = rotateRight( w[i - 2], 17 ) ^ rotateRight( w[i - 2], 19 ) ^ ( w[i - 2] >>> 10 );

			w[i] = w[i - 16] + s0 + w[i - 7] + s1;
		}

		int a = hashState[0];
		int b = hashState[1];
		int c = hashState[2];
		int d = hashState[3];
		int e = hashState[4];
		int f = hashState[5];
		int g = hashState[6];
		int h = hashState[7];

		for ( int i = 0; i < 64; i++ )
		{
			// e ^ 0xFFFFFFFF equals ~e, so the middle term takes bits of f where e is 1 and bits
			// of g where e is 0. The last term of t2 takes the majority bit of a, b and c.
			int t1 = h + ( rotateRight( e, 6 ) ^ rotateRight( e, 11 ) ^ rotateRight( e, 25 ) ) + ( ( e & f ) ^ ( ( e ^ 0xFFFFFFFF ) & g ) ) + roundConstants[i] + w[i];
			int t2 = ( rotateRight( a, 2 ) ^ rotateRight( a, 13 ) ^ rotateRight( a, 22 ) ) + ( ( a & b ) ^ ( a & c ) ^ ( b & c ) );

			h = g;
			g = f;
			f = e;
			e = d + t1;
			d = c;
			c = b;
			b = a;
			a = t1 + t2;
		}

		// Int overflow gives the needed addition modulo 2^32.
		hashState[0] += a;
		hashState[1] += b;
		hashState[2] += c;
		hashState[3] += d;
		hashState[4] += e;
		hashState[5] += f;
		hashState[6] += g;
		hashState[7] += h;

		bufferLength = 0;
	}

	private void padBuffer()
	{
		// The 0x80 byte and the 8-byte length need 9 bytes, which do not fit when more than 55
		// bytes are buffered, so an extra block is processed. For example, with 60 bytes buffered,
		// 0x80 goes at index 60 and zeros fill to 64; that block is processed, and 56 zeros
		// precede the length.
		if ( bufferLength > 55 )
		{
			buffer[bufferLength++] = (byte)0x80;
			while ( bufferLength < 64 )
			{
				buffer[bufferLength++] = 0x00;
			}
			processBlock();

			while ( bufferLength < 56 )
			{
				buffer[bufferLength++] = 0x00;
			}
		}
		else
		{
			buffer[bufferLength++] = (byte)0x80;
			while ( bufferLength < 56 )
			{
				buffer[bufferLength++] = 0x00;
			}
		}
		buffer[bufferLength++] = (byte)( bitCountHigh >>> 24 );
		buffer[bufferLength++] = (byte)( bitCountHigh >>> 16 );
		buffer[bufferLength++] = (byte)( bitCountHigh >>> 8 );
		buffer[bufferLength++] = (byte)( bitCountHigh );
		buffer[bufferLength++] = (byte)( bitCountLow >>> 24 );
		buffer[bufferLength++] = (byte)( bitCountLow >>> 16 );
		buffer[bufferLength++] = (byte)( bitCountLow >>> 8 );
		buffer[bufferLength++] = (byte)( bitCountLow );

		processBlock();
	}
}
