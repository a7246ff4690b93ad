package LanneTro;

/**
 * Static helpers of the ZIP and codec code.
 */
class BinaryUtil
{
	/** The unsigned 16-bit number at offset, low byte first, as ZIP headers store it. */
	public static int readShort(byte[] b, int offset)
	{
		return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
	}

	public static void writeLong(long value, byte[] b, int offset, int length) { ByteUtils.putLong(value, b, offset, length); }

	public static long readLong(byte[] b, int offset, int length) { return ByteUtils.getLong(b, offset, length); }

	public static byte[] toBytes(String s) { return ByteUtils.toBytes(s); }

	public static String substring(String s, int start, int end) { return ByteUtils.substring(s, start, end); }
}
