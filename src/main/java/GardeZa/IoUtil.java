package GardeZa;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Hex text, random bytes and file checks for the cipher streams.
 */
class IoUtil
{
	private static final SecureRandom RANDOM = new SecureRandom();

	public static boolean isHexDigit(char c)
	{
		return Character.digit(c, 16) >= 0;
	}

	/** True for an even-length text of hex digits only. */
	public static boolean isHex(String s)
	{
		if (s == null || s.length() % 2 != 0)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (!isHexDigit(s.charAt(i)))
				return false;
		return true;
	}

	/** Sets out to the hex text of the first length bytes of b. */
	public static void hexEncode(byte[] b, int length, TextBuffer out)
	{
		out.setText(StringUtil.toHex(Arrays.copyOf(b, length)));
	}

	/** Sets out to the bytes that the hex text s stands for. */
	public static void hexDecode(String s, TextBuffer out)
	{
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) | Character.digit(s.charAt(2 * i + 1), 16));
		out.setBytes(bytes);
	}

	/** Sets out to the bytes of the hex text held in count bytes of b from offset. */
	public static void hexDecodeBytes(byte[] b, int offset, int count, TextBuffer out)
	{
		hexDecode(new String(b, offset, count, java.nio.charset.StandardCharsets.ISO_8859_1), out);
	}

	/** True when a file or folder exists at the path. */
	public static boolean fileExists(String path)
	{
		return new java.io.File(path).exists();
	}

	/** The size in bytes of the file at the path; 0 when there is none. */
	public static long fileLength(String path)
	{
		return new java.io.File(path).length();
	}

	/** Sets out to length random bytes. */
	public static void fillRandom(TextBuffer out, int length)
	{
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		out.setBytes(bytes);
	}
}
