package LanneTro;

import java.util.Arrays;

/**
 * Static helpers of the DNS, TLS and EdDSA code; most hand on to ByteUtils and ByteUtil.
 */
class ByteArrays4
{
	// ------------------------------------------------------------------ text

	public static boolean isEmpty(String s) { return ByteUtils.isEmpty(s); }

	public static boolean textEquals(String a, String b) { return ByteUtils.equalsIgnoreCase(a, b); }

	public static String normalize(String s) { return ByteUtils.normalize(s); }

	public static String[] split(String s, String separator, boolean trim) { return ByteUtils.split(s, separator, trim); }

	public static String[] split(String s, String separator) { return ByteUtils.split(s, separator); }

	/** True when a hash name asks for EdDSA over the message itself: no name, or "Pure". */
	public static boolean isEdDsaHash(String hash)
	{
		return isEmpty(hash) || ByteUtils.equalsIgnoreCase(hash, "Pure");
	}

	// ------------------------------------------------------------------ text and bytes

	public static byte[] toBytes(String s) { return ByteUtils.toBytes(s); }

	public static byte[] getBytes(String s) { return toBytes(s); }

	public static byte[] encodeString(String s, String charset) { return ByteUtils.encode(s, charset); }

	/** One byte for each character, as ISO-8859-1. */
	public static byte[] toByteString(String s) { return ByteUtils.toRawBytes(s); }

	public static String toText(byte[] b, int offset, int length) { return ByteUtils.bytesToString(b, offset, length); }

	public static String decodeString(byte[] b, int offset, int length) { return toText(b, offset, length); }

	public static String bytesToString(byte[] b) { return ByteUtils.bytesToString(b); }

	// ------------------------------------------------------------------ bytes

	/** A copy of the bytes from start up to, not including, end. */
	public static byte[] copyRange(byte[] b, int start, int end)
	{
		return Arrays.copyOfRange(b, start, end);
	}

	/** A copy of length bytes at offset. */
	public static byte[] copyOfRange(byte[] b, int offset, int length) { return ByteUtils.copyRange(b, offset, length); }

	public static boolean equal(byte[] a, byte[] b) { return ByteUtils.bytesEqual(a, b); }

	/** Reads length bytes at offset as a big-endian number. */
	public static int readInt(byte[] b, int offset, int length) { return (int) ByteUtils.getLong(b, offset, length); }

	public static byte[] lengthPrefix(int length) { return ByteUtil.domainPrefix(length); }

	public static String toHex(int value, int byteCount, boolean upper) { return ByteUtil.toHex(value, byteCount, upper); }

	/** Lower case hex of the bytes. */
	public static String toHex(byte[] b) { return ByteUtils.toRawText(ByteUtils.encode(ByteUtils.FORMAT_HEX, b, false)); }

	/** The SHA-1 digest, as certificate fingerprints use. */
	public static byte[] digest(byte[] b) { return ByteUtils.transform(ByteUtils.FORMAT_SHA1, b); }
}
