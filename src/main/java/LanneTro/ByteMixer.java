package LanneTro;

/**
 * The CRC-32 step of the ZIP key stream: mixes one byte into a running value.
 */
class ByteMixer
{
	private static final int[] CRC_TABLE = new int[256];

	static
	{
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			CRC_TABLE[n] = c;
		}
	}

	public static int mix(int crc, byte b)
	{
		return CRC_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
	}
}
