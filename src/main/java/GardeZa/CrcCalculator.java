package GardeZa;

/**
 * The CRC-32 of ZIP and GZIP: a running value over the bytes, and the single step that the ZIP
 * key streams also use.
 */
class CrcCalculator {
	private static final int[] TABLE = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			TABLE[n] = c;
		}
	}

	private int crc = 0xFFFFFFFF;

	/**
	 * One step of the CRC register with the byte given; no inversion before or after.
	 */
	public static int update(int crc, byte b) {
		return TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
	}

	public void update(byte[] buffer, int offset, int length) {
		for (int i = 0; i < length; i++)
			crc = update(crc, buffer[offset + i]);
	}

	/** The CRC-32 of the bytes so far. */
	public int getValue() {
		return ~crc;
	}
}
