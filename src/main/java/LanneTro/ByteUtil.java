package LanneTro;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Vector;

/**
 * Static helpers of the SSH, SFTP and firewall code: text and its bytes, copies, comparisons,
 * hex and Base64. What ByteUtils holds too is handed on to it.
 */
class ByteUtil
{
	/** Digest number of digest: MD5. */
	public static final int DIGEST_MD5 = 1;

	// ------------------------------------------------------------------ text tests

	public static boolean isEmpty(String s) { return ByteUtils.isEmpty(s); }

	public static boolean isNullOrEmpty(String s) { return isEmpty(s); }

	public static boolean isSet(String s) { return !isEmpty(s); }

	public static boolean equalsIgnoreCase(String a, String b) { return ByteUtils.equalsIgnoreCase(a, b); }

	public static boolean sameText(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean equalsValue(String a, String b) { return equalsIgnoreCase(a, b); }

	/** The text, or "" for null. */
	public static String nonNull(String s)
	{
		return s == null ? "" : s;
	}

	public static boolean containsItem(String[] items, String item)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (equalsIgnoreCase(items[i], item))
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ text and bytes

	public static byte[] toBytes(String s) { return ByteUtils.toBytes(s); }

	public static byte[] stringToBytes(String s) { return toBytes(s); }

	public static byte[] encode(String s) { return toBytes(s); }

	public static byte[] encode(String s, String charset) { return ByteUtils.encode(s, charset); }

	public static byte[] toAsciiBytes(String s) { return ByteUtils.toRawBytes(s); }

	public static String toText(byte[] b) { return ByteUtils.bytesToString(b); }

	public static String bytesToString(byte[] b) { return toText(b); }

	public static String asText(byte[] b) { return toText(b); }

	public static String readText(byte[] b) { return toText(b); }

	public static String asString(byte[] b) { return toText(b); }

	public static String toDisplayString(byte[] b) { return toText(b); }

	public static String decodeRange(byte[] b, int offset, int length) { return ByteUtils.bytesToString(b, offset, length); }

	public static String decode(byte[] b, String charset)
	{
		return new String(b, Charset.forName(charset));
	}

	public static String toAsciiString(byte[] b) { return ByteUtils.toRawText(b); }

	public static boolean needsEncoding(byte[] b) { return ByteUtils.isBinary(b); }

	// ------------------------------------------------------------------ text pieces

	public static String substring(StringBuffer sb, int start, int end)
	{
		return sb.substring(start, end);
	}

	public static String substring(String s, int start, int end) { return ByteUtils.substring(s, start, end); }

	public static String substringFrom(String s, int start) { return ByteUtils.substringFrom(s, start); }

	public static String substring(String s, int start) { return substringFrom(s, start); }

	/**
	 * Splits at each occurrence of the separator text; with trim, spaces round each piece go, and
	 * with dropEmpty, pieces that are empty (after trimming) are left out.
	 */
	public static String[] split(String s, String separator, boolean trim, boolean dropEmpty)
	{
		String[] pieces = ByteUtils.split(s, separator, trim);
		if (!dropEmpty)
			return pieces;
		Vector<String> kept = new Vector<String>();
		for (int i = 0; i < pieces.length; i++)
		{
			if (pieces[i].length() > 0)
				kept.add(pieces[i]);
		}
		return kept.toArray(new String[kept.size()]);
	}

	public static String[] split(String s, String separator, boolean trim) { return split(s, separator, trim, false); }

	public static String[] split(String s, String separator) { return split(s, separator, false); }

	public static String[] tokenize(String s, String separator, boolean trim) { return split(s, separator, trim, true); }

	public static String join(String[] parts, String separator) { return ByteUtils.join(parts, separator); }

	// ------------------------------------------------------------------ copies of bytes

	public static byte[] copyRange(byte[] b, int offset, int length) { return ByteUtils.copyRange(b, offset, length); }

	public static byte[] subBytes(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] subarray(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] subArray(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] slice(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] copyOfRange(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] copy(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] truncate(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] copy(byte[] b) { return ByteUtils.copy(b); }

	public static byte[] copyOf(byte[] b) { return copy(b); }

	/** Copies src into the start of dest, as many bytes as both hold. */
	public static void copy(byte[] src, byte[] dest)
	{
		System.arraycopy(src, 0, dest, 0, Math.min(src.length, dest.length));
	}

	/** Compares in time that does not depend on where the arrays differ. */
	public static boolean constantTimeEquals(byte[] a, byte[] b)
	{
		return MessageDigest.isEqual(a, b);
	}

	public static boolean bytesEqual(byte[] a, byte[] b) { return constantTimeEquals(a, b); }

	public static boolean equalBytes(byte[] a, byte[] b) { return constantTimeEquals(a, b); }

	public static boolean sameBytes(byte[] a, byte[] b) { return constantTimeEquals(a, b); }

	public static boolean thumbprintsMatch(byte[] a, byte[] b) { return constantTimeEquals(a, b); }

	/** Fails when a certificate gave no bytes. */
	public static void validate(byte[] b)
	{
		if (b == null || b.length == 0)
			throw new IllegalStateException("The certificate has no encoding.");
	}

	// ------------------------------------------------------------------ numbers

	/** The length byte that follows the Ed25519 domain prefix, ahead of the context. */
	public static byte[] domainPrefix(int contextLength)
	{
		return new byte[] { (byte) contextLength };
	}

	public static void putLong(long value, byte[] b, int offset, int length) { ByteUtils.putLong(value, b, offset, length); }

	public static long getLong(byte[] b, int offset, int length) { return ByteUtils.getLong(b, offset, length); }

	public static int readInt32(byte[] b, int offset) { return (int) getLong(b, offset, 4); }

	public static long parseLong(String s) { return Long.parseLong(s.trim()); }

	public static long parseHex(String s) { return ByteUtils.parseHex(s); }

	/** Hex of the low byteCount bytes of value, two digits a byte. */
	public static String toHex(int value, int byteCount, boolean upper)
	{
		return ByteUtils.toRawText(ByteUtils.encode(ByteUtils.FORMAT_HEX, ByteUtils.intToBytes(value, byteCount), upper));
	}

	public static String toHex(byte value, int byteCount, boolean upper) { return toHex(value & 0xff, byteCount, upper); }

	public static String toHex(byte value) { return toHex(value, 1, false); }

	public static long currentTime() { return System.currentTimeMillis(); }

	// ------------------------------------------------------------------ encodings

	public static byte[] encode(int format, byte[] b) { return ByteUtils.transform(format, b); }

	public static byte[] decodeHex(int format, byte[] b) { return ByteUtils.decode(format, b); }

	public static byte[] fromHex(int format, byte[] b) { return decodeHex(format, b); }

	/** The digest of the data; DIGEST_MD5 is the one digest asked for by number. */
	public static byte[] digest(int algorithm, byte[] b)
	{
		if (algorithm != DIGEST_MD5)
			throw new IllegalArgumentException("Unknown digest: " + algorithm);
		return ByteUtils.transform(ByteUtils.FORMAT_MD5, b);
	}

	/** Base64 of the data in one line. */
	public static String encode(byte[] b) { return ByteUtils.toRawText(ByteUtils.encodeBase64(b, false)); }

	public static byte[] encodeBase64(byte[] b) { return ByteUtils.encodeBase64(b); }

	public static byte[] base64Encode(byte[] b) { return encodeBase64(b); }

	public static byte[] decodeBase64(String s) { return ByteUtils.fromBase64(s); }

	public static byte[] decodeKeyBody(String s) { return decodeBase64(s); }

	public static byte[] toPem(byte[] der, String label) { return ByteUtils.toPem(der, label); }

	public static byte[] toPemBlock(byte[] b, String label, int dashes, int lineLength, String headers) { return ByteUtils.toPemBlock(b, label, dashes, lineLength, headers); }

	public static byte[] formatKeyBlock(byte[] b, String label, int dashes, int lineLength, String comment) { return ByteUtils.armor(b, label, dashes, lineLength, comment); }

	// ------------------------------------------------------------------ other

	public static String uniqueId() { return ByteUtils.uniqueId(); }

	public static String resolvePath(String path) { return ByteUtils.expandPath(path); }
}
