package GardeZa;

/**
 * The static helpers of text and bytes under the name the certificate, TFTP and OAuth code uses:
 * ByteUtil's helpers, ByteUtils' for text ranges, and the formats these files add (Base64URL for
 * JSON web tokens, URL decoding of query text).
 */
public class StringUtil4 extends ByteUtil
{
	/** Format number of the percent-decoding of URL query text. */
	public static final int FORMAT_URL = 3;

	/** Format number of Base64URL without padding, the encoding of JSON web tokens. */
	public static final int FORMAT_BASE64URL = 14;

	// ------------------------------------------------------------------ text

	public static String substring(StringBuffer sb, int begin, int end) { return ByteUtils.slice(sb, begin, end); }

	public static String substring(String s, int begin, int end) { return ByteUtils.substring(s, begin, end); }

	public static String substring(String s, int begin) { return ByteUtils.substring(s, begin); }

	public static String substringFrom(String s, int begin) { return ByteUtils.substringFrom(s, begin); }

	public static String fromBytes(byte[] b) { return ByteUtils.fromBytes(b); }

	/** The characters of length bytes at offset, one for each byte. */
	public static String extractString(byte[] b, int offset, int length) { return toRawString(b, offset, length); }

	public static int toInt(String s) { return parseInt(s); }

	public static byte[] parseBytes(String s) { return toBytes(s); }

	public static byte[] passwordToBytes(String password) { return toBytes(password); }

	/** A name fit for a multipart boundary: the hex MD5 digest of the text. */
	public static String encodeName(String s)
	{
		return toAscii(encode(FORMAT_HEX, encode(FORMAT_MD5, toBytes(s))));
	}

	/** True when every byte is printable ASCII or a line break or tab, as hex and Base64 text are. */
	public static boolean isPrintable(byte[] b)
	{
		for (int i = 0; i < b.length; i++)
		{
			if ((b[i] < 32 || b[i] > 126) && b[i] != '\r' && b[i] != '\n' && b[i] != '\t')
				return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ numbers

	public static int readInt(byte[] b, int offset, int length) { return getInt(b, offset, length); }

	public static int decodeInt(byte[] b, int offset, int length) { return getInt(b, offset, length); }

	public static String toHex(long value, int digits) { return ByteUtils.toHex(value, digits); }

	public static String toHex(int value, int digits, boolean upper) { return ByteUtils.toHex(value, digits, upper); }

	public static boolean hasLeadingZero(byte[] b) { return isBinary(b); }

	// ------------------------------------------------------------------ formats by number

	/** Encodes the data in the format given: FORMAT_BASE64URL here, the others as ByteUtil does. */
	public static byte[] transform(int format, byte[] b)
	{
		if (format == FORMAT_BASE64URL)
			return toBytesLatin(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b));
		return ByteUtil.transform(format, b);
	}

	public static byte[] scramble(int format, byte[] b) { return transform(format, b); }

	public static byte[] encodeBytes(int format, byte[] b) { return transform(format, b); }

	public static String encode(int format, String s) { return toAscii(transform(format, toBytes(s))); }

	public static String escape(int format, String s) { return encode(format, s); }

	public static byte[] toHex(int format, byte[] b, boolean upper) { return encodeFixed(format, b, upper); }

	public static byte[] toHexRange(int format, byte[] b, int offset, int length) { return encode(format, b, offset, length); }

	/** Decodes text of the format given: FORMAT_URL here, the others as ByteUtil does, read as UTF-8. */
	public static String decode(int format, String s)
	{
		if (format == FORMAT_URL)
			return StringUtil.urlDecode(s);
		return bytesToString(decode(format, toBytes(s)));
	}

	/** Whether the bytes hold a PEM block rather than DER. */
	public static boolean isEncoded(byte[] data)
	{
		if (data == null)
			return false;
		return toAscii(data).trim().startsWith("-----BEGIN ");
	}

	/** The DER bytes inside the PEM block of the data. */
	public static byte[] decode(byte[] pem) { return ByteUtil2.unwrapPem(pem, ""); }

	// ------------------------------------------------------------------ Base64

	/** Base64 of the data, unwrapped. */
	public static String encode(byte[] b) { return ByteUtils.encode(b); }

	public static byte[] encodeBase64Wrapped(byte[] b, boolean wrap) { return encodeBase64(b, wrap); }

	public static byte[] encodeBase64(byte[] b, int offset, int length, boolean wrap, int lineLength) { return base64Encode(b, offset, length, wrap, lineLength); }

	public static byte[] decodeBase64Body(String s) { return decodeBase64(s); }

	// ------------------------------------------------------------------ armor and XML

	public static byte[] wrapPem(byte[] b, String label, int dashes, int lineLength, String headers) { return wrapLines(b, label, dashes, lineLength, headers); }

	public static byte[] encodeArmored(byte[] b, String label, int dashes, int lineLength, String comment) { return wrapArmored(b, label, dashes, lineLength, comment); }

	/** The text of the bytes (one character each), escaped for XML content. */
	public static String escapeXml(byte[] b) { return StringUtil.escapeXml(toAscii(b)); }

	public static boolean containsIgnoreCase(String s, String part) { return StringUtil.containsIgnoreCase(s, part); }
}
