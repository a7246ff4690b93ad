package GardeZa;

/**
 * The crypto code's static helpers under the name some of its files use: ByteUtil2's helpers,
 * and those these files add.
 */
class ByteUtil extends ByteUtil2
{
	/** Format number of Base64, beside ByteUtil2's digests and hex. */
	public static final int FORMAT_BASE64 = 1;

	// ------------------------------------------------------------------ text tests

	public static boolean isEmptyString(String s) { return isEmpty(s); }

	public static boolean namesEqual(String a, String b) { return equalsIgnoreCase(a, b); }

	/** Case-sensitive comparison; two nulls are equal, a null and a text are not. */
	public static boolean stringEquals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static String normalize(String s) { return StringUtil.normalize(s); }

	// ------------------------------------------------------------------ text and bytes

	public static byte[] textBytes(String s) { return toBytes(s); }

	public static byte[] toUtf8(String s) { return toBytes(s); }

	public static byte[] encodeString(String s) { return toBytes(s); }

	public static byte[] encode(String s) { return toBytes(s); }

	public static byte[] encodeString(String s, String charset) { return toBytes(s, charset); }

	public static String textString(byte[] b) { return bytesToString(b); }

	public static String encodeString(byte[] b) { return bytesToString(b); }

	public static String bytesToText(byte[] b) { return bytesToString(b); }

	public static String getString(byte[] b) { return bytesToString(b); }

	public static String toFileName(byte[] b) { return bytesToString(b); }

	public static String bytesToString(byte[] b, int offset, int length) { return decode(b, offset, length); }

	public static String decodeString(byte[] b, int offset, int length) { return decode(b, offset, length); }

	public static String toText(byte[] b, int offset, int length) { return decode(b, offset, length); }

	/** One byte for each character and back, as ISO-8859-1. */
	public static byte[] rawBytes(String s) { return toBytesLatin(s); }

	public static String rawString(byte[] b) { return toAscii(b); }

	public static String formatPem(byte[] b) { return toAscii(b); }

	public static String asciiText(byte[] b) { return toAscii(b); }

	public static String formatValue(byte[] b) { return toAscii(b); }

	public static String toRawString(byte[] b, int offset, int length)
	{
		return toAscii(copyRange(b, offset, length));
	}

	public static byte[] getAsciiBytes(String s) { return toAsciiBytes(s); }

	public static byte[] asciiBytes(String s) { return toAsciiBytes(s); }

	// ------------------------------------------------------------------ bytes

	public static byte[] copyBytes(byte[] b) { return copyOf(b); }

	public static boolean areEqual(byte[] a, byte[] b) { return bytesEqual(a, b); }

	public static boolean isPresent(byte[] b)
	{
		return b != null && b.length > 0;
	}

	/** True when the data starts as a DER SEQUENCE, the outer form of keys and key stores. */
	public static boolean isDer(byte[] b)
	{
		return b.length > 0 && b[0] == 0x30;
	}

	/** Zero bytes up to the next multiple of block. */
	public static byte[] padTo(int block, byte[] b)
	{
		int rest = b.length % block;
		return rest == 0 ? b : java.util.Arrays.copyOf(b, b.length + block - rest);
	}

	/** The first length bytes, with zero bytes added when the data is shorter. */
	public static byte[] resize(int length, byte[] b)
	{
		return java.util.Arrays.copyOf(b, length);
	}

	public static void clearBytes(byte[] b)
	{
		java.util.Arrays.fill(b, (byte) 0);
	}

	// ------------------------------------------------------------------ numbers

	public static byte[] intToBytes(int value) { return toBytes(value); }

	public static int bytesToInt(byte[] b) { return toInt(b); }

	public static long getLong(byte[] b, int offset, int length) { return readLong(b, offset, length); }

	public static String toHex(int value) { return intToHex(value); }

	/** Hex of the value with leading zeros to at least digits characters. */
	public static String toHexString(int value, int digits, boolean upper)
	{
		String hex = toHexString(value & 0xffffffffL, digits);
		return upper ? hex : hex.toLowerCase();
	}

	public static String formatChar(char c, int digits) { return toHexString(c, digits); }

	/** Decimal text of the value with leading zeros to at least digits characters. */
	public static String format(long value, int digits)
	{
		StringBuilder sb = new StringBuilder(Long.toString(value));
		while (sb.length() < digits)
			sb.insert(0, '0');
		return sb.toString();
	}

	/** A random hex number, for names that must differ on each call. */
	public static String randomId()
	{
		return Long.toHexString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE);
	}

	// ------------------------------------------------------------------ lists of text

	/** As split with trim; with dropEmpty, pieces that are empty (after trimming) are left out. */
	public static String[] split(String s, String separator, boolean trim, boolean dropEmpty)
	{
		String[] pieces = split(s, separator, trim);
		if (!dropEmpty)
			return pieces;
		java.util.Vector<String> kept = new java.util.Vector<String>();
		for (String piece : pieces)
		{
			if (piece.length() > 0)
				kept.add(piece);
		}
		return kept.toArray(new String[kept.size()]);
	}

	public static String[] splitOn(String s, String separator, boolean trim) { return split(s, separator, trim); }

	// ------------------------------------------------------------------ formats by number

	/** Decodes data of the format given: FORMAT_BASE64 here, the others as ByteUtil2 does. */
	public static byte[] decode(int format, byte[] b)
	{
		return format == FORMAT_BASE64 ? decodeBase64(b) : ByteUtil2.decode(format, b);
	}

	public static byte[] convert(int format, byte[] b) { return decode(format, b); }

	/** Encodes the data in the format given: FORMAT_BASE64 unwrapped, the others as ByteUtil2 does. */
	public static byte[] transform(int format, byte[] b)
	{
		return format == FORMAT_BASE64 ? encodeBase64(b, false) : encode(format, b);
	}

	public static byte[] scramble(int format, byte[] b) { return transform(format, b); }

	public static byte[] readNumber(int format, byte[] b) { return transform(format, b); }

	public static byte[] encodeBytes(int format, byte[] b, int offset, int length) { return transform(format, copyRange(b, offset, length)); }

	public static byte[] hexEncode(int format, byte[] b, boolean upper) { return encodeFixed(format, b, upper); }

	/** The text of the format's encoding of the text's bytes; "Basic " credentials use FORMAT_BASE64. */
	public static String encode(int format, String s) { return toAscii(transform(format, toBytes(s))); }

	public static byte[] digest(byte[] b) { return encode(FORMAT_SHA1, b); }

	public static String toHex(byte[] b) { return toAscii(encode(FORMAT_HEX, b)); }

	public static String toHexString(byte[] b, int offset, int length) { return toAscii(encode(FORMAT_HEX, b, offset, length)); }

	// ------------------------------------------------------------------ Base64 and armor

	public static byte[] base64Encode(byte[] b, boolean wrap) { return encodeBase64(b, wrap); }

	public static byte[] base64Decode(String s) { return decodeBase64(s); }

	public static byte[] decodeBytes(String s) { return decodeBase64(s); }

	public static byte[] decodeBody(String s) { return decodeBase64(s); }

	public static byte[] decodeBody(byte[] b) { return decodeBase64(b); }

	public static byte[] pemWrap(byte[] der, String label) { return wrapPem(der, label); }

	public static byte[] pemEncode(byte[] der, String label) { return wrapPem(der, label); }

	public static byte[] pemDecode(byte[] pem, String label) { return unwrapPem(pem, label); }

	public static byte[] toPem(byte[] b, String label, int dashes, int lineLength, String headers) { return wrapLines(b, label, dashes, lineLength, headers); }

	public static byte[] pemWrapWith(byte[] b, String label, int dashes, int lineLength, String comment) { return wrapArmored(b, label, dashes, lineLength, comment); }

	public static byte[] formatSsh2Block(byte[] b, String label, int dashes, int lineLength, String comment) { return wrapArmored(b, label, dashes, lineLength, comment); }
}
