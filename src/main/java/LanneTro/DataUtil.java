package LanneTro;

/**
 * Static helpers of the directory attributes: text tests, and the binary forms of GUIDs and of the
 * numbers in SIDs. Numbers are stored least significant byte first, as the directory stores them.
 */
class DataUtil
{
	public static boolean isNullOrEmpty(String s) { return ByteUtils.isEmpty(s); }

	/** The UTF-8 bytes of the text. */
	public static byte[] getBytes(String s) { return ByteUtils.toBytes(s); }

	public static String[] split(String s, String separator, boolean trim, boolean dropEmpty) { return ByteUtil.split(s, separator, trim, dropEmpty); }

	/** The length bytes at offset as an unsigned number, least significant byte first. */
	public static long readUnsigned(byte[] b, int offset, int length)
	{
		long value = 0;
		for (int i = length - 1; i >= 0; i--)
			value = (value << 8) | (b[offset + i] & 0xFF);
		return value;
	}

	/** Writes the value into length bytes at offset, least significant byte first. */
	public static void writeUnsigned(long value, byte[] b, int offset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			b[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	/**
	 * The 16 bytes of a GUID as text, such as "3f2504e0-4f89-11d3-9a0c-0305e82c3301": the first
	 * three groups are stored least significant byte first, the last two in order.
	 */
	public static String formatGuid(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(hex(readUnsigned(b, 0, 4), 8)).append('-');
		sb.append(hex(readUnsigned(b, 4, 2), 4)).append('-');
		sb.append(hex(readUnsigned(b, 6, 2), 4)).append('-');
		for (int i = 8; i < 16; i++)
		{
			if (i == 10)
				sb.append('-');
			sb.append(hex(b[i] & 0xFF, 2));
		}
		return sb.toString();
	}

	/** The 16 bytes of a GUID given as text in the form formatGuid writes; braces are allowed. */
	public static byte[] parseGuid(String s)
	{
		String digits = s.replace("{", "").replace("}", "").replace("-", "").trim();
		byte[] b = new byte[16];
		writeUnsigned(Long.parseLong(digits.substring(0, 8), 16), b, 0, 4);
		writeUnsigned(Long.parseLong(digits.substring(8, 12), 16), b, 4, 2);
		writeUnsigned(Long.parseLong(digits.substring(12, 16), 16), b, 6, 2);
		for (int i = 8; i < 16; i++)
			b[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	private static String hex(long value, int digits)
	{
		String text = Long.toHexString(value);
		while (text.length() < digits)
			text = "0" + text;
		return text;
	}
}
