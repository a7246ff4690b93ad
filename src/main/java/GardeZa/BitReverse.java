package GardeZa;

/**
 * Reverses the bit order of 16-bit values using a table of reversed 4-bit values.
 */
class BitReverse {
	/**
	 * Entry i holds i with its four bits in reverse order.
	 */
	private static byte[] NIBBLE_REVERSE = null;
	static {
		NIBBLE_REVERSE = new byte[8 * 2];

		// 4-bit reversals of 0-3; the other entries add the reversed high bits
		NIBBLE_REVERSE[0] = 0;
		NIBBLE_REVERSE[1] = 8;
		NIBBLE_REVERSE[2] = 4;
		NIBBLE_REVERSE[3] = 12;
		for (int j = 0; j < 4; j++) {
			// Setting bit 2 of the input sets bit 1 of the result (+2), bit 3 sets bit 0 (+1), and
			// both add 3.
			NIBBLE_REVERSE[4 + j] = (byte) (((NIBBLE_REVERSE[j] + 2) & 15));
			NIBBLE_REVERSE[8 + j] = (byte) (((NIBBLE_REVERSE[j] + 1) & 15));
			NIBBLE_REVERSE[12 + j] = (byte) (((NIBBLE_REVERSE[j] + 3) & 15));
		}
	}

	/**
	 * Reverses the bit order of a 16-bit value.
	 * 
	 * @param n
	 *            a value of at most 16 bits
	 * @return the bit-reversed value
	 * @throws RuntimeException
	 *             if bits above the low 16 are set
	 */
	public static short reverseNibbles(int n) throws RuntimeException {
		// Each nibble is reversed and moved to the mirrored position. For example, 0x0001 becomes
		// 0x8000.
		int result = ((NIBBLE_REVERSE[(n) & 15] << 12) | (NIBBLE_REVERSE[(n >> 4) & 15] << 8)
				| (NIBBLE_REVERSE[(n >> 8) & 15] << 4) | (NIBBLE_REVERSE[(n >> 12)] & 15));
		return (short) result;
	}
}
