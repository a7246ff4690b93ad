/*
 * Runs a 64-bit block cipher with a 128-bit key. loadKey turns 16 bytes into four big-endian
 * words, then encipher and decipher transform an 8-byte block in place for a given number of
 * rounds. Both calls need the same key words and round count.
 */
package LanneTro;

public class XteaCipher2 extends BlockCipherConfig
{
	private static int readIntBigEndian(byte[] data, int offset)
	{
		// The masks strip Java's sign extension of each byte: without them, 0x80 in the last byte
		// would set all the upper 24 bits.
		return data[offset] << 24 & 0xFF000000 | data[(offset + 1)] << 16 & 0xFF0000 | data[(offset + 2)] << 8 & 0xFF00 | data[(offset + 3)] & 0xFF;
	}

	private static void writeIntBigEndian(int value, byte[] data, int offset)
	{
		data[offset]     = ((byte)(value >>> 24));
		data[(offset + 1)] = ((byte)(value >>> 16));
		data[(offset + 2)] = ((byte)(value >>> 8));
		data[(offset + 3)] = ((byte)value);
	}

	static void loadKey(byte[] keyBytes, int[] key)
	{
		for (int i = 0; i < 4; i++)
			key[i] = readIntBigEndian(keyBytes, i * 4);
	}

	static void encipher(byte[] block, int[] key, int rounds)
	{
		// 0x9E3779B9
		int delta = -1640531527;int sum = 0;

		int v0 = readIntBigEndian(block, 0);int v1 = readIntBigEndian(block, 4);

		for (int round = 0; round < rounds; round++)
		{
			sum += delta;

			v0 += ((v1 << 4) + key[0] ^ v1 + sum ^ (v1 >>> 5) + key[1]);

			v1 += ((v0 << 4) + key[2] ^ v0 + sum ^ (v0 >>> 5) + key[3]);
		}
		writeIntBigEndian(v0, block, 0);
		writeIntBigEndian(v1, block, 4);
	}

	static void decipher(byte[] block, int[] key, int rounds)
	{
		int delta = -1640531527;
		// delta times 32, wrapped to 32 bits, equals -957401312, so both branches give the final
		// encipher sum, which the loop then steps back.
		int sum = rounds == 32 ? -957401312 : delta * rounds;

		int v0 = readIntBigEndian(block, 0);int v1 = readIntBigEndian(block, 4);

		for (int round = 0; round < rounds; round++)
		{
			// v1 is undone before v0, the reverse of encipher, so each subtraction sees the same
			// operands the matching addition used.
			v1 -= ((v0 << 4) + key[2] ^ v0 + sum ^ (v0 >>> 5) + key[3]);

			v0 -= ((v1 << 4) + key[0] ^ v1 + sum ^ (v1 >>> 5) + key[1]);

			sum -= delta;
		}
		writeIntBigEndian(v0, block, 0);
		writeIntBigEndian(v1, block, 4);
	}
}
