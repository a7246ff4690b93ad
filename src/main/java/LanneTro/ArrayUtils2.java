package LanneTro;

import java.nio.charset.Charset;

/**
 * Static helpers of the TLS, key and stream code; they hand on to ByteUtils and ByteArrays4.
 */
class ArrayUtils2
{
	// ------------------------------------------------------------------ text

	public static boolean isNullOrEmpty(String s) { return ByteUtils.isEmpty(s); }

	public static boolean textEquals(String a, String b) { return ByteUtils.equalsIgnoreCase(a, b); }

	public static String normalize(String s) { return ByteUtils.normalize(s); }

	public static String substring(String s, int start, int end) { return ByteUtils.substring(s, start, end); }

	public static String[] split(String s, String separator) { return ByteUtils.split(s, separator); }

	public static long parseHexLong(String s) { return ByteUtils.parseHexLong(s); }

	public static long parseHex(String s) { return ByteUtils.parseHex(s); }

	// ------------------------------------------------------------------ text and bytes

	public static byte[] toBytes(String s) { return ByteUtils.toBytes(s); }

	public static byte[] getBytes(String s) { return toBytes(s); }

	public static byte[] stringToBytes(String s) { return toBytes(s); }

	public static byte[] toRawBytes(String s) { return ByteUtils.toRawBytes(s); }

	public static String decodeBytes(byte[] b) { return ByteUtils.bytesToString(b); }

	public static String decodeRange(byte[] b, int offset, int length) { return ByteUtils.bytesToString(b, offset, length); }

	/** The text of the bytes in the platform's default charset. */
	public static String decodeDefault(byte[] b)
	{
		return new String(b, Charset.defaultCharset());
	}

	public static String decodeWith(byte[] b, String charset) { return ByteUtils.decode(b, 0, b.length, charset); }

	// ------------------------------------------------------------------ bytes

	public static byte[] copyRange(byte[] b, int offset, int length) { return ByteUtils.copyRange(b, offset, length); }

	public static byte[] intToBytes(int value) { return ByteUtils.intToBytes(value); }

	/** Compares in time that does not depend on where the arrays differ. */
	public static boolean constantTimeEquals(byte[] a, byte[] b) { return ByteUtils.bytesEqual(a, b); }

	/** The SHA-1 digest, as certificate fingerprints use. */
	public static byte[] hash(byte[] b) { return ByteArrays4.digest(b); }

	/** Lower case hex of the bytes. */
	public static String format(byte[] b) { return ByteArrays4.toHex(b); }
}
