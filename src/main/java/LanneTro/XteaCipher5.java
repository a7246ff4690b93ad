/*
 * TEA-style cipher on 8-byte blocks with a 128-bit key held as four big-endian ints; decryptBlock
 * runs the rounds of encryptBlock in reverse order.
 */
package LanneTro;

/**
 *  TEA block encryption helpers.
 */
public class XteaCipher5  extends CipherParams
{
	private static int readInt(byte[] source, int start)
	{
		// Masks stop sign extension of negative bytes; byte 0 is most significant.
		return (source[start] << 24) & 0xff000000 | (source[start + 1] << 16) & 0x00ff0000 |
			(source[start + 2] << 8) & 0x0000ff00 | source[start + 3] & 0x000000ff;
	}
	
	private static void writeInt(int source, byte[] buffer, int start)
	{
		buffer[start] = (byte)(source >>> 24);
		buffer[start + 1] = (byte)(source >>> 16);
		buffer[start + 2] = (byte)(source >>> 8);
		buffer[start + 3] = (byte)source;
	}
	
	/**
	 * Reads bytes 0 to 15 of source, so it needs at least 16.
	 */
	static void loadKey(byte[] source, int[] key)
	{
		for (int i = 0; i < 4; ++i)
			key[i] = readInt(source, i * 4);
	}

	static void encryptBlock(byte[] data, int[] key, int numRounds)
	{
		// Only data[0..7] is used and overwritten.
		int x = readInt(data, 0);
		int y = readInt(data, 4);
		
		/* DELTA is (SQRT(5) - 1) * 2^31 */
		int DELTA = 0x9E3779B9;
		
		// Start the crypt.
		
		int sum = 0;
		int delta = DELTA;
		
		for (int i = 0; i < numRounds; i++) 
		{
			// Additions wrap modulo 2^32, which the subtractions in decryptBlock undo exactly.
			sum += delta;
			x += (((y << 4) + key[0]) ^ (y + sum) ^ ((y >>> 5) + key[1]));
			y += (((x << 4) + key[2]) ^ (x + sum) ^ ((x >>> 5) + key[3]));
		}

		// Write the result back.
		
		writeInt(x, data, 0);
		writeInt(y, data, 4);
	}

	static void decryptBlock(byte[] data, int[] key, int numRounds)
	{
		int x = readInt(data, 0);
		int y = readInt(data, 4);
		
		// Start the crypt.
		
		int delta = 0x9E3779B9;
		int sum;
		
		/* DELTA is (SQRT(5) - 1) * 2^31 */
		if (numRounds == 32)
			sum = 0xC6EF3720;
		else
			sum = delta * numRounds;
		
		for (int i = 0; i < numRounds; i++) 
		{
			y -= (((x << 4) + key[2]) ^ (x + sum) ^ ((x >>> 5) + key[3]));
			x -= (((y << 4) + key[0]) ^ (y + sum) ^ ((y >>> 5) + key[1]));
			sum -= delta;
		}
		
		writeInt(x, data, 0);
		writeInt(y, data, 4);
	}
}
