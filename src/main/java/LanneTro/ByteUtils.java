package LanneTro;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Vector;

/**
 * Static helpers of the crypto code: text and its bytes, copies of byte ranges, numbers in
 * big-endian bytes, Base64, hex and digests by format number, and PEM style armor.
 * Text without a charset is UTF-8.
 */
class ByteUtils
{
	/** Format numbers of encode and decode: Base64, the MD5, SHA-1 and SHA-256 digests, and hex. */
	public static final int FORMAT_BASE64 = 1;
	public static final int FORMAT_MD5 = 6;
	public static final int FORMAT_SHA1 = 7;
	public static final int FORMAT_HEX = 8;
	public static final int FORMAT_SHA256 = 15;

	/** The line break of MIME text, and the two blanks a header line may be folded at. */
	public static final byte[] LINE_BREAK = { 13, 10 };
	public static final byte[] SEPARATOR = { 32 };
	public static final byte[] ALT_SEPARATOR = { 9 };

	private static final int BASE64_LINE_LENGTH = 76;
	private static final int PEM_LINE_LENGTH = 64;

	// ------------------------------------------------------------------ text tests

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) { return isEmpty(s); }

	public static boolean isEmptyText(String s) { return isEmpty(s); }

	/** True when the text is null or holds only whitespace. */
	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/** Case-insensitive comparison; two nulls are equal, a null and a text are not. */
	public static boolean equalsIgnoreCase(String a, String b)
	{
		if (a == null || b == null)
			return a == b;
		return a.equalsIgnoreCase(b);
	}

	public static boolean textEquals(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean stringEquals(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean equalsText(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean matches(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean matchesMask(String a, String b) { return equalsIgnoreCase(a, b); }

	/** Trims surrounding whitespace; null stays null. */
	public static String normalize(String s)
	{
		return s == null ? null : s.trim();
	}

	// ------------------------------------------------------------------ text and bytes

	public static byte[] toBytes(String s)
	{
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String s) { return toBytes(s); }

	public static byte[] stringToBytes(String s) { return toBytes(s); }

	public static byte[] asBytes(String s) { return toBytes(s); }

	public static byte[] fromString(String s) { return toBytes(s); }

	public static byte[] textToBytes(String s) { return toBytes(s); }

	public static byte[] toUtf8Bytes(String s) { return toBytes(s); }

	public static byte[] encodeString(String s) { return toBytes(s); }

	/** One byte for each character, as ISO-8859-1. */
	public static byte[] toRawBytes(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static byte[] asciiBytes(String s) { return toRawBytes(s); }

	/** The bytes of the text in the charset named; no charset means UTF-8. */
	public static byte[] encode(String s, String charset)
	{
		return s.getBytes(charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset));
	}

	public static byte[] encodeString(String s, String charset) { return encode(s, charset); }

	public static byte[] encodeText(String s, String charset) { return encode(s, charset); }

	public static byte[] fromText(String s, String charset) { return encode(s, charset); }

	/** The bytes of the text: its hex digits decoded when hex is set, else its UTF-8 bytes. */
	public static byte[] decodeText(String s, boolean hex)
	{
		return hex ? decode(FORMAT_HEX, toRawBytes(s)) : toBytes(s);
	}

	/** The text of length bytes at offset in the charset named; no charset means UTF-8. */
	public static String decode(byte[] b, int offset, int length, String charset)
	{
		return new String(b, offset, length, charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset));
	}

	public static String decodeBytes(byte[] b, String charset) { return decode(b, 0, b.length, charset); }

	/** Text and bytes in the platform's default charset. */
	public static String decodeDefault(byte[] b)
	{
		return new String(b, Charset.defaultCharset());
	}

	public static byte[] encodeDefault(String s)
	{
		return s.getBytes(Charset.defaultCharset());
	}

	public static String bytesToString(byte[] b, int offset, int length)
	{
		return new String(b, offset, length, StandardCharsets.UTF_8);
	}

	public static String decodeString(byte[] b, int offset, int length) { return bytesToString(b, offset, length); }

	public static String bytesToString(byte[] b)
	{
		return b == null ? null : bytesToString(b, 0, b.length);
	}

	public static String toText(byte[] b) { return bytesToString(b); }

	public static String asString(byte[] b) { return bytesToString(b); }

	public static String fromBytes(byte[] b) { return bytesToString(b); }

	public static String decodeUtf8(byte[] b) { return bytesToString(b); }

	public static String readText(byte[] b) { return bytesToString(b); }

	public static String decodeText(byte[] b) { return bytesToString(b); }

	/** One character for each byte, as ISO-8859-1. */
	public static String toRawText(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	public static String decodeLatin1(byte[] b) { return toRawText(b); }

	/** True when the bytes hold anything other than printable ASCII, tabs and line breaks. */
	public static boolean isBinary(byte[] b)
	{
		for (int i = 0; i < b.length; i++)
		{
			int c = b[i] & 0xff;
			if ((c < 32 && c != 9 && c != 10 && c != 13) || c > 126)
				return true;
		}
		return false;
	}

	public static boolean looksEncoded(byte[] b) { return isBinary(b); }

	// ------------------------------------------------------------------ text pieces

	public static String substring(String s, int start, int end)
	{
		return s.substring(start, end);
	}

	public static String substringFrom(String s, int start)
	{
		return s.substring(start);
	}

	public static String suffix(String s, int start) { return substringFrom(s, start); }

	public static String slice(StringBuffer sb, int start, int end)
	{
		return sb.substring(start, end);
	}

	/** Splits at each occurrence of the separator text; with trim, spaces round each piece go. */
	public static String[] split(String s, String separator, boolean trim)
	{
		Vector<String> pieces = new Vector<String>();
		int start = 0;
		int end;
		while ((end = s.indexOf(separator, start)) >= 0)
		{
			pieces.add(trim ? s.substring(start, end).trim() : s.substring(start, end));
			start = end + separator.length();
		}
		pieces.add(trim ? s.substring(start).trim() : s.substring(start));
		return pieces.toArray(new String[pieces.size()]);
	}

	public static String[] split(String s, String separator) { return split(s, separator, false); }

	public static String join(String[] parts, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/** The text of bytes that hold one character each, such as hex digits. */
	public static String format(byte[] b) { return toRawText(b); }

	public static byte[] parse(String s) { return toRawBytes(s); }

	// ------------------------------------------------------------------ copies of bytes

	public static byte[] copyRange(byte[] b, int offset, int length)
	{
		byte[] result = new byte[length];
		System.arraycopy(b, offset, result, 0, length);
		return result;
	}

	public static byte[] slice(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] subArray(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] copyOf(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	/** A copy of the whole array; null stays null. */
	public static byte[] copy(byte[] b)
	{
		return b == null ? null : copyRange(b, 0, b.length);
	}

	public static byte[] copyBytes(byte[] b) { return copy(b); }

	public static boolean bytesEqual(byte[] a, byte[] b)
	{
		return MessageDigest.isEqual(a, b);
	}

	public static boolean equalsBytes(byte[] a, byte[] b) { return bytesEqual(a, b); }

	// ------------------------------------------------------------------ numbers in bytes

	/** Writes the low length bytes of value at offset, most significant first. */
	public static void putLong(long value, byte[] b, int offset, int length)
	{
		for (int i = length - 1; i >= 0; i--)
		{
			b[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	public static byte[] longToBytes(long value, int length)
	{
		byte[] result = new byte[length];
		putLong(value, result, 0, length);
		return result;
	}

	public static byte[] intToBytes(int value, int length) { return longToBytes(value & 0xffffffffL, length); }

	public static byte[] toByteArray(int value, int length) { return intToBytes(value, length); }

	public static byte[] intToBytes(int value) { return intToBytes(value, 4); }

	public static byte[] fromInt(int value) { return intToBytes(value); }

	/** Reads length bytes at offset as a big-endian number. */
	public static long getLong(byte[] b, int offset, int length)
	{
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (b[offset + i] & 0xff);
		return value;
	}

	public static long toLong(byte[] b, int offset, int length) { return getLong(b, offset, length); }

	public static int toInt(byte[] b) { return (int) getLong(b, 0, b.length); }

	public static int parseInt(String s) { return Integer.parseInt(s.trim()); }

	public static long parseHexLong(String s) { return Long.parseLong(s.trim(), 16); }

	public static long parseHex(String s) { return parseHexLong(s); }

	/** Upper case hex of the value, with leading zeros to at least digits characters. */
	public static String toHex(long value, int digits)
	{
		String hex = Long.toHexString(value).toUpperCase();
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length(); i < digits; i++)
			sb.append('0');
		return sb.append(hex).toString();
	}

	public static String toHexString(int value) { return Integer.toHexString(value); }

	// ------------------------------------------------------------------ Base64

	/** Base64 of length bytes at offset; with wrap, in lines of lineLength joined by CRLF. */
	public static byte[] encodeBase64(byte[] b, int offset, int length, boolean wrap, int lineLength)
	{
		String encoded = Base64.getEncoder().encodeToString(copyRange(b, offset, length));
		if (!wrap)
			return toRawBytes(encoded);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < encoded.length(); i += lineLength)
		{
			if (i > 0)
				sb.append("\r\n");
			sb.append(encoded, i, Math.min(i + lineLength, encoded.length()));
		}
		return toRawBytes(sb.toString());
	}

	public static byte[] encodeBase64(byte[] b, int offset, int length, boolean wrap) { return encodeBase64(b, offset, length, wrap, BASE64_LINE_LENGTH); }

	public static byte[] encodeBase64(byte[] b, boolean wrap) { return encodeBase64(b, 0, b.length, wrap); }

	public static byte[] encodeBase64(byte[] b) { return encodeBase64(b, true); }

	public static byte[] encodeBase64(String s) { return encodeBase64(toBytes(s)); }

	public static byte[] base64Encode(byte[] b, boolean wrap) { return encodeBase64(b, wrap); }

	public static byte[] base64Encode(byte[] b) { return encodeBase64(b); }

	public static byte[] toBase64(byte[] b, boolean wrap) { return encodeBase64(b, wrap); }

	/** The bytes of Base64 text; line breaks and spaces are skipped. */
	public static byte[] decodeBase64(byte[] b)
	{
		return Base64.getMimeDecoder().decode(b);
	}

	public static byte[] decode(byte[] b) { return decodeBase64(b); }

	public static byte[] fromBase64(String s) { return decodeBase64(toBytes(s)); }

	public static byte[] base64Decode(String s) { return fromBase64(s); }

	public static byte[] decode(String s) { return fromBase64(s); }

	// ------------------------------------------------------------------ formats by number

	/**
	 * Encodes length bytes at offset in the format given: FORMAT_BASE64 unwrapped, FORMAT_HEX as
	 * hex digits (upper case when upper is set), FORMAT_MD5, FORMAT_SHA1 and FORMAT_SHA256 as the
	 * digest.
	 */
	public static byte[] encodeRange(int format, byte[] b, int offset, int length, boolean upper)
	{
		switch (format)
		{
			case FORMAT_BASE64:
				return encodeBase64(b, offset, length, false);
			case FORMAT_HEX:
				char[] digits = (upper ? "0123456789ABCDEF" : "0123456789abcdef").toCharArray();
				byte[] out = new byte[length * 2];
				for (int i = 0; i < length; i++)
				{
					out[i * 2] = (byte) digits[(b[offset + i] >> 4) & 0xf];
					out[i * 2 + 1] = (byte) digits[b[offset + i] & 0xf];
				}
				return out;
			case FORMAT_MD5:
				return digest("MD5", b, offset, length);
			case FORMAT_SHA1:
				return digest("SHA-1", b, offset, length);
			case FORMAT_SHA256:
				return digest("SHA-256", b, offset, length);
			default:
				throw new IllegalArgumentException("Unknown encoding format: " + format);
		}
	}

	public static byte[] encodeRange(int format, byte[] b, int offset, int length) { return encodeRange(format, b, offset, length, false); }

	public static byte[] encode(int format, byte[] b, boolean upper) { return encodeRange(format, b, 0, b.length, upper); }

	public static byte[] transform(int format, byte[] b) { return encodeRange(format, b, 0, b.length); }

	public static byte[] chunk(int format, byte[] b) { return transform(format, b); }

	public static byte[] unpack(int format, byte[] b) { return transform(format, b); }

	/** Decodes data of the format given: FORMAT_BASE64 text, or FORMAT_HEX digits, into bytes. */
	public static byte[] decode(int format, byte[] b)
	{
		if (format == FORMAT_BASE64)
			return decodeBase64(b);
		if (format != FORMAT_HEX)
			throw new IllegalArgumentException("Unknown decoding format: " + format);
		byte[] out = new byte[b.length / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) ((Character.digit(b[i * 2], 16) << 4) | Character.digit(b[i * 2 + 1], 16));
		return out;
	}

	public static byte[] pack(int format, byte[] b) { return decode(format, b); }

	public static byte[] fitLength(int format, byte[] b) { return decode(format, b); }

	private static byte[] digest(String algorithm, byte[] b, int offset, int length)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(b, offset, length);
			return md.digest();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ armor

	/**
	 * Armors the data as Base64 in lines of lineLength between BEGIN and END lines of the label,
	 * each set between dashes, with the header text given after the BEGIN line. The SSH2 armor
	 * (four dashes) sets the label off with spaces, the PEM armor (five) does not.
	 */
	public static byte[] toPemBlock(byte[] b, String label, int dashes, int lineLength, String headers)
	{
		StringBuilder dash = new StringBuilder();
		for (int i = 0; i < dashes; i++)
			dash.append('-');
		String pad = dashes < 5 ? " " : "";
		String crlf = "\r\n";
		StringBuilder sb = new StringBuilder();
		sb.append(dash).append(pad).append("BEGIN ").append(label).append(pad).append(dash).append(crlf);
		sb.append(headers);
		sb.append(toRawText(encodeBase64(b, 0, b.length, true, lineLength))).append(crlf);
		sb.append(dash).append(pad).append("END ").append(label).append(pad).append(dash).append(crlf);
		return toRawBytes(sb.toString());
	}

	/** SSH2 style armor; a comment goes in a Comment header. */
	public static byte[] armor(byte[] b, String label, int dashes, int lineLength, String comment)
	{
		return toPemBlock(b, label, dashes, lineLength, isEmpty(comment) ? "" : "Comment: \"" + comment + "\"\r\n");
	}

	public static byte[] toPemWithHeaders(byte[] b, String label, int dashes, int lineLength, String headers) { return toPemBlock(b, label, dashes, lineLength, headers); }

	public static byte[] toPem(byte[] der, String label) { return toPemBlock(der, label, 5, PEM_LINE_LENGTH, ""); }

	/**
	 * The data inside BEGIN and END lines of the label, Base64 decoded; header lines (those with a
	 * colon) are skipped. Data without the BEGIN line is returned as it is.
	 */
	public static byte[] fromPem(byte[] pem, String label)
	{
		String text = toRawText(pem);
		int begin = text.indexOf("BEGIN " + label);
		if (begin < 0)
			return pem;
		int bodyStart = text.indexOf('\n', begin);
		int end = text.indexOf("END " + label, bodyStart);
		int bodyEnd = text.lastIndexOf('\n', end);
		StringBuilder body = new StringBuilder();
		for (String line : text.substring(bodyStart + 1, bodyEnd).split("\n"))
		{
			if (line.indexOf(':') < 0)
				body.append(line.trim());
		}
		return Base64.getMimeDecoder().decode(body.toString());
	}

	// ------------------------------------------------------------------ other

	/** A random id in hex, as used in the names of generated certificates. */
	public static String uniqueId()
	{
		return Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
	}

	public static String expandPath(String path)
	{
		return new File(path).getAbsolutePath();
	}
}
