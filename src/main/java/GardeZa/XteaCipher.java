/*
 * Enciphers and deciphers one 8-byte block in place by the XTEA scheme, with a key of four ints
 * that loadKey reads big-endian from 16 bytes. encipher adds delta to sum before each round and
 * updates y, then z. decipher starts at sum = delta * rounds and undoes the rounds in reverse.
 */
package GardeZa;

public class XteaCipher extends BlockCipherSpec3
{
	static void loadKey( byte[] rawKey, int[] key )
	{
		for ( int i = 0; i < 4; i++ )
		{
			key[i] = XteaCipher.readInt( rawKey, i * 4 );
		}
	}

	/**
	 * Reads four bytes from offset in big-endian order; the masks drop the sign extension of
	 * negative bytes.
	 */
	private static int readInt( byte[] rawKey, int offset )
	{
		return ( rawKey[offset] << 24 ) & 0xff000000
				| ( rawKey[offset + 1] << 16 ) & 0x00ff0000
				| ( rawKey[offset + 2] << 8 ) & 0x0000ff00
				| rawKey[offset + 3] & 0x000000ff;
	}

	static void encipher( byte[] data, int[] key, int rounds )
	{
		int delta = 0x9e3779b9; /* key schedule constant */
		int sum = 0; /* initialize */
		int y = XteaCipher.readInt( data, 0 );
		int z = XteaCipher.readInt( data, 4 );

		// basic cycle start
		for ( int i = 0; i < rounds; i++ )
		{
			sum += delta;
			y += ( ( z << 4 ) + key[0] ) ^ ( z + sum ) ^ ( ( z >>> 5 ) + key[1] );
			z += ( ( y << 4 ) + key[2] ) ^ ( y + sum ) ^ ( ( y >>> 5 ) + key[3] );
		}
		// end cycle
		XteaCipher.writeInt( y, data, 0 );
		XteaCipher.writeInt( z, data, 4 );
	}

	private static void writeInt( int value, byte[] data, int offset )
	{
		data[offset] = (byte) ( value >>> 24 );
		data[offset + 1] = (byte) ( value >>> 16 );
		data[offset + 2] = (byte) ( value >>> 8 );
		data[offset + 3] = (byte) value;
	}

	static void decipher( byte[] data, int[] key, int rounds )
	{
		int delta = 0x9e3779b9; /* key schedule constant */
		int sum; /* set up */
		int y = XteaCipher.readInt( data, 0 );
		int z = XteaCipher.readInt( data, 4 );

		// For 32 rounds, delta * 32 wraps to 0xc6ef3720, so both branches give the same starting
		// sum.
		if ( rounds == 32 )
		{
			sum = 0xc6ef3720;
		}
		else
		{
			sum = delta * rounds;
		}

		// basic cycle start
		for ( int i = 0; i < rounds; i++ )
		{
			// z is undone before y and sum steps down afterwards, so each step sees the same sum
			// that its encipher round used.
			z -= ( ( y << 4 ) + key[2] ) ^ ( y + sum ) ^ ( ( y >>> 5 ) + key[3] );
			y -= ( ( z << 4 ) + key[0] ) ^ ( z + sum ) ^ ( ( z >>> 5 ) + key[1] );
			sum -= delta;
		}
		// end cycle
		XteaCipher.writeInt( y, data, 0 );
		XteaCipher.writeInt( z, data, 4 );
	}

}
