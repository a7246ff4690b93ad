package GardeZa;

/**
 * Tells whether the first bytes of a content look like text (base64 or other transfer-encoded
 * ASCII) rather than binary data.
 */
class ChunkedDetector
{
	/**
	 * Looks at no more than the first 5000 bytes of the range. Bytes below '+' other than space,
	 * CR, LF and tab fail, as do bytes above 'z'; Java bytes are signed, so 0x80-0xFF fail the
	 * first test.
	 */
	public static boolean isChunked(byte[] bytes, int offset, int length)
	{
		int count = length < 5000 ? length : 5000;

		for (int i = offset; i < offset + count; i++)
		{
			if (bytes[i] < 0x2b && bytes[i] != 0x20 && bytes[i] != 0x0d && bytes[i] != 0x0a && bytes[i] != 0x09)
				return false;
			if (bytes[i] > 0x7a)
				return false;
		}
		return true;
	}
}
