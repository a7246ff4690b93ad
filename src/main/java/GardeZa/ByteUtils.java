package GardeZa;

import java.util.UUID;

/**
 * The static helpers of text and bytes under the name the transport and client code uses: most
 * hand on to ByteUtil's. Text without a charset is UTF-8; "raw" text has one character for each
 * byte (ISO-8859-1).
 */
public class ByteUtils
{
	// ------------------------------------------------------------------ text tests

	public static boolean isEmpty(String s) { return ByteUtil.isEmpty(s); }

	public static boolean isNullOrEmpty(String s) { return isEmpty(s); }

	/** True when no Android release is set, the test of ScriptSettings.androidRelease. */
	public static boolean isSet(String androidRelease) { return isEmpty(androidRelease); }

	public static boolean isAndroid(String androidRelease) { return isEmpty(androidRelease); }

	public static boolean hasCapability(String androidRelease) { return isEmpty(androidRelease); }

	public static boolean equalsIgnoreCase(String a, String b) { return ByteUtil.equalsIgnoreCase(a, b); }

	public static boolean equalsNoCase(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean textEquals(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean namesEqual(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean matches(String a, String b) { return equalsIgnoreCase(a, b); }

	/** Orders two texts by their characters, case counting. */
	public static int compareExact(String a, String b)
	{
		return a.compareTo(b);
	}

	public static int compareOrder(String a, String b) { return compareExact(a, b); }

	public static boolean isUnhashedAlgorithm(String hash) { return ByteUtil.isPureName(hash); }

	// ------------------------------------------------------------------ text

	public static String nullToEmpty(String s)
	{
		return s == null ? "" : s;
	}

	public static String copyText(String s) { return nullToEmpty(s); }

	public static String normalize(String s) { return ByteUtil.normalize(s); }

	/** A path setting: null gives "", spaces round it go. */
	public static String normalizePath(String s)
	{
		return nullToEmpty(s).trim();
	}

	public static String concat(String a, String b)
	{
		return a + b;
	}

	/** The characters from begin up to end. */
	public static String substring(String s, int begin, int end)
	{
		return s.substring(begin, end);
	}

	public static String slice(String s, int begin, int end) { return substring(s, begin, end); }

	public static String substring(String s, int begin)
	{
		return s.substring(begin);
	}

	public static String substringFrom(String s, int begin) { return substring(s, begin); }

	public static String tail(String s, int begin) { return substring(s, begin); }

	public static String slice(StringBuffer sb, int begin, int end)
	{
		return sb.substring(begin, end);
	}

	public static String newUuid()
	{
		return UUID.randomUUID().toString();
	}

	public static String[] split(String s, String separator) { return ByteUtil.split(s, separator); }

	public static String[] split(String s, String separator, boolean trim) { return ByteUtil.split(s, separator, trim); }

	public static String[] split(String s, String separator, boolean trim, boolean dropEmpty) { return ByteUtil.split(s, separator, trim, dropEmpty); }

	public static String[] tokenize(String s, String separator, boolean trim) { return split(s, separator, trim); }

	public static String[] splitTrimmed(String s, String separator, boolean trim) { return split(s, separator, trim); }

	public static long parseLong(String s)
	{
		return Long.parseLong(s.trim());
	}

	public static long parseHexLong(String s) { return ByteUtil.parseHexLong(s); }

	public static long parseHex(String s) { return ByteUtil.parseHex(s); }

	// ------------------------------------------------------------------ text and bytes

	public static byte[] toBytes(String s) { return ByteUtil.toBytes(s); }

	public static byte[] getBytes(String s) { return toBytes(s); }

	public static byte[] stringToBytes(String s) { return toBytes(s); }

	public static byte[] encodeBytes(String s) { return toBytes(s); }

	public static byte[] fromText(String s) { return toBytes(s); }

	public static byte[] toBytes(String s, String charset) { return ByteUtil.toBytes(s, charset); }

	public static byte[] encode(String s, String charset) { return toBytes(s, charset); }

	public static byte[] encodeText(String s, String charset) { return toBytes(s, charset); }

	public static byte[] toAsciiBytes(String s) { return ByteUtil.toAsciiBytes(s); }

	public static byte[] getAsciiBytes(String s) { return toAsciiBytes(s); }

	public static String bytesToString(byte[] b) { return ByteUtil.bytesToString(b); }

	public static String toText(byte[] b) { return bytesToString(b); }

	public static String decodeText(byte[] b) { return bytesToString(b); }

	public static String decodeBytes(byte[] b) { return bytesToString(b); }

	public static String decode(byte[] b) { return bytesToString(b); }

	public static String fromBytes(byte[] b) { return bytesToString(b); }

	public static String bytesToText(byte[] b) { return bytesToString(b); }

	public static String toUtf8String(byte[] b) { return bytesToString(b); }

	public static String toLogText(byte[] b) { return bytesToString(b); }

	public static String toDisplayString(byte[] b) { return bytesToString(b); }

	public static String formatBytes(byte[] b) { return bytesToString(b); }

	public static String toPrintable(byte[] b) { return bytesToString(b); }

	public static String toPrintableText(byte[] b) { return bytesToString(b); }

	public static String normalizeText(byte[] b) { return bytesToString(b); }

	public static String bytesToString(byte[] b, int offset, int length) { return ByteUtil.decode(b, offset, length); }

	public static String decode(byte[] b, int offset, int length) { return bytesToString(b, offset, length); }

	public static String decodeRange(byte[] b, int offset, int length) { return bytesToString(b, offset, length); }

	public static String textOf(byte[] b, int offset, int length) { return bytesToString(b, offset, length); }

	public static String decode(byte[] b, String charset) { return ByteUtil.decode(b, charset); }

	/** One character for each byte. */
	public static String toRawText(byte[] b) { return ByteUtil.toAscii(b); }

	public static String getAsciiString(byte[] b) { return toRawText(b); }

	// ------------------------------------------------------------------ bytes

	/** A copy of length bytes at offset. */
	public static byte[] copyRange(byte[] b, int offset, int length) { return ByteUtil.copyRange(b, offset, length); }

	public static byte[] copyOfRange(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] slice(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] subArray(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] copyOf(byte[] b) { return ByteUtil.copyOf(b); }

	public static byte[] copy(byte[] b) { return copyOf(b); }

	public static byte[] copyBytes(byte[] b) { return copyOf(b); }

	public static boolean bytesEqual(byte[] a, byte[] b) { return ByteUtil.bytesEqual(a, b); }

	public static boolean areEqual(byte[] a, byte[] b) { return bytesEqual(a, b); }

	public static boolean contentEquals(byte[] a, byte[] b) { return bytesEqual(a, b); }

	// ------------------------------------------------------------------ numbers

	/** The low length bytes of the value, most significant first. */
	public static byte[] toBytes(int value, int length) { return ByteUtil.intToBytes(value, length); }

	public static byte[] fromInt(int value, int length) { return toBytes(value, length); }

	public static byte[] intToBytes(int value) { return toBytes(value, 4); }

	public static void writeLong(long value, byte[] b, int offset, int length) { ByteUtil.putLong(value, b, offset, length); }

	public static long readLong(byte[] b, int offset, int length) { return ByteUtil.readLong(b, offset, length); }

	public static int toInt(byte[] b, int offset, int length) { return ByteUtil.toInt(b, offset, length); }

	public static String toHexString(int value) { return ByteUtil.intToHex(value); }

	/** Upper case hex of the value with leading zeros to at least digits characters. */
	public static String toHex(long value, int digits) { return ByteUtil.toHexString(value, digits); }

	public static String toHex(int value, int digits, boolean upper) { return ByteUtil.toHexString(value, digits, upper); }

	/** The two hex digits of a byte. */
	public static String toHex(byte value) { return toHex(value & 0xff, 2, false); }

	// ------------------------------------------------------------------ formats by number

	/** Encodes the data in the format given: ByteUtil.FORMAT_BASE64, hex or a digest. */
	public static byte[] encode(int format, byte[] b) { return ByteUtil.transform(format, b); }

	public static String encode(int format, String s) { return ByteUtil.encode(format, s); }

	public static String encodeBase64(int format, String s) { return encode(format, s); }

	public static byte[] decode(int format, byte[] b) { return ByteUtil.decode(format, b); }

	public static byte[] formatHex(int format, byte[] b, int offset, int length, boolean upper) { return ByteUtil.encode(format, b, offset, length, upper); }

	// ------------------------------------------------------------------ Base64 and PEM

	/** Base64 in lines of 76 characters. */
	public static byte[] encodeBase64(byte[] b) { return ByteUtil.encodeBase64(b); }

	/** Base64 text on one line. */
	public static String toBase64(byte[] b) { return toRawText(ByteUtil.encodeBase64(b, false)); }

	public static String encode(byte[] b) { return toBase64(b); }

	public static byte[] toBase64(byte[] b, int offset, int length, boolean wrap, int lineLength) { return ByteUtil.base64Encode(b, offset, length, wrap, lineLength); }

	public static byte[] decodeBase64(byte[] b) { return ByteUtil.decodeBase64(b); }

	public static byte[] decodeBase64(String s) { return ByteUtil.decodeBase64(s); }

	public static byte[] decode(String s) { return decodeBase64(s); }

	public static byte[] toPem(byte[] der, String label) { return ByteUtil.toPem(der, label); }
}
