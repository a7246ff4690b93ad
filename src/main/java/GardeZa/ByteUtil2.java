package GardeZa;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Vector;

/**
 * Static helpers of the crypto code: text and its bytes, copies of byte ranges, numbers in
 * big-endian bytes, Base64, hex and digests by format number, and PEM style armor.
 * Text without a charset is UTF-8; a charset name Java does not know throws.
 */
class ByteUtil2
{
	/** Format numbers of encode and decode: the MD5, SHA-1 and SHA-256 digests, and hex. */
	public static final int FORMAT_MD5 = 6;
	public static final int FORMAT_SHA1 = 7;
	public static final int FORMAT_HEX = 8;
	public static final int FORMAT_SHA256 = 15;

	/** The line break of MIME text, and the two blanks a header line may be folded at. */
	public static final byte[] LINE_BREAK = { 13, 10 };
	public static final byte[] WORD_GAP = { 32 };
	public static final byte[] ALT_WORD_GAP = { 9 };

	private static final int BASE64_LINE_LENGTH = 76;
	private static final int PEM_LINE_LENGTH = 64;

	// ------------------------------------------------------------------ text tests

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) { return isEmpty(s); }

	/** Case-insensitive comparison; two nulls are equal, a null and a text are not. */
	public static boolean equalsIgnoreCase(String a, String b)
	{
		if (a == null || b == null)
			return a == b;
		return a.equalsIgnoreCase(b);
	}

	public static boolean textEquals(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean equalsName(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean sameText(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean equalsText(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean textMatches(String a, String b) { return equalsIgnoreCase(a, b); }

	public static boolean keyMatches(String a, String b) { return equalsIgnoreCase(a, b); }

	/**
	 * True when a hash name asks for no prehashing, so that EdDSA signs the message itself: no
	 * name, or "Pure".
	 */
	public static boolean isPureName(String hash)
	{
		return isEmpty(hash) || equalsIgnoreCase(hash, "Pure");
	}

	// ------------------------------------------------------------------ text and bytes

	public static byte[] toBytes(String s)
	{
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] textToBytes(String s) { return toBytes(s); }

	public static byte[] stringToBytes(String s) { return toBytes(s); }

	public static byte[] getBytes(String s) { return toBytes(s); }

	public static byte[] encodeText(String s) { return toBytes(s); }

	public static byte[] fromText(String s) { return toBytes(s); }

	public static byte[] decodeKeyText(String s) { return toBytes(s); }

	/** One byte for each character, as ISO-8859-1. */
	public static byte[] toBytesLatin(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static byte[] toAsciiBytes(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	public static String fromAsciiBytes(byte[] b)
	{
		return new String(b, StandardCharsets.US_ASCII);
	}

	/** Bytes in the platform's default charset. */
	public static byte[] toDefaultBytes(String s)
	{
		return s.getBytes(Charset.defaultCharset());
	}

	public static String fromDefaultBytes(byte[] b)
	{
		return new String(b, Charset.defaultCharset());
	}

	public static byte[] toBytes(String s, String charset)
	{
		return s.getBytes(charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset));
	}

	public static byte[] getBytes(String s, String charset) { return toBytes(s, charset); }

	public static byte[] encode(String s, String charset) { return toBytes(s, charset); }

	public static byte[] encodeText(String s, String charset) { return toBytes(s, charset); }

	public static String decode(byte[] b, int offset, int length, String charset)
	{
		return new String(b, offset, length, charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset));
	}

	public static String decode(byte[] b, String charset) { return decode(b, 0, b.length, charset); }

	public static String decodeString(byte[] b, String charset) { return decode(b, charset); }

	public static String fromBytes(byte[] b, String charset) { return decode(b, charset); }

	public static String decode(byte[] b, int offset, int length)
	{
		return new String(b, offset, length, StandardCharsets.UTF_8);
	}

	public static String asString(byte[] b, int offset, int length) { return decode(b, offset, length); }

	public static String bytesToString(byte[] b)
	{
		return b == null ? null : decode(b, 0, b.length);
	}

	public static String toText(byte[] b) { return bytesToString(b); }

	public static String decodeDefault(byte[] b) { return bytesToString(b); }

	/** One character for each byte, as ISO-8859-1. */
	public static String toAscii(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** The ASCII bytes of the text of b (one character for each byte). */
	public static byte[] normalize(byte[] b) { return toAsciiBytes(toAscii(b)); }

	/** The text of UTF-8 bytes, encoded again in the charset given. */
	public static byte[] transformEncoding(byte[] b, String charset)
	{
		return toBytes(bytesToString(b), charset);
	}

	public static byte[] applyEncoding(byte[] b, String charset) { return transformEncoding(b, charset); }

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

	// ------------------------------------------------------------------ copies of bytes

	public static byte[] copyRange(byte[] b, int offset, int length)
	{
		byte[] result = new byte[length];
		System.arraycopy(b, offset, result, 0, length);
		return result;
	}

	public static byte[] slice(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] fragment(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] copyOf(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] copy(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] copyBytes(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] copyOfRange(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	public static byte[] subArray(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

	/** A copy of the whole array; null stays null. */
	public static byte[] copyOf(byte[] b)
	{
		return b == null ? null : copyRange(b, 0, b.length);
	}

	public static byte[] copy(byte[] b) { return copyOf(b); }

	public static byte[] decodeBinary(byte[] b) { return copyOf(b); }

	public static boolean bytesEqual(byte[] a, byte[] b)
	{
		return MessageDigest.isEqual(a, b);
	}

	public static boolean equalBytes(byte[] a, byte[] b) { return bytesEqual(a, b); }

	public static boolean isPositive(byte[] b) { return isBinary(b); }

	public static byte[] prependZeros(int format, byte[] b) { return ByteUtil.decode(format, b); }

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

	public static void writeLong(long value, byte[] b, int offset, int length) { putLong(value, b, offset, length); }

	public static byte[] longToBytes(long value, int length)
	{
		byte[] result = new byte[length];
		putLong(value, result, 0, length);
		return result;
	}

	public static byte[] intToBytes(int value, int length) { return longToBytes(value & 0xffffffffL, length); }

	public static byte[] toBytes(int value) { return intToBytes(value, 4); }

	/** Reads length bytes at offset as a big-endian number. */
	public static long readLong(byte[] b, int offset, int length)
	{
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (b[offset + i] & 0xff);
		return value;
	}

	public static long toLong(byte[] b, int offset, int length) { return readLong(b, offset, length); }

	public static int getInt(byte[] b, int offset, int length) { return (int) readLong(b, offset, length); }

	public static int toInt(byte[] b, int offset, int length) { return getInt(b, offset, length); }

	public static int toInt(byte[] b) { return getInt(b, 0, b.length); }

	public static int parseInt(String s) { return Integer.parseInt(s.trim()); }

	public static long parseHexLong(String s) { return Long.parseLong(s.trim(), 16); }

	public static long parseHex(String s) { return parseHexLong(s); }

	public static String intToHex(int value) { return Integer.toHexString(value); }

	/** Upper case hex of the value, with leading zeros to at least digits characters. */
	public static String toHexString(long value, int digits)
	{
		String hex = Long.toHexString(value).toUpperCase();
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length(); i < digits; i++)
			sb.append('0');
		return sb.append(hex).toString();
	}

	// ------------------------------------------------------------------ lists of text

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

	public static String[] splitOn(String s, String separator) { return split(s, separator); }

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

	// ------------------------------------------------------------------ files

	public static byte[] readFile(String path) { return KeyUtil.readFileBytes(path); }

	public static String resolvePath(String path)
	{
		return new File(path).getAbsolutePath();
	}

	// ------------------------------------------------------------------ formats by number

	/**
	 * Encodes length bytes at offset in the format given: FORMAT_HEX gives hex digits (upper case
	 * when upper is set), FORMAT_MD5, FORMAT_SHA1 and FORMAT_SHA256 give the digest.
	 */
	public static byte[] encode(int format, byte[] b, int offset, int length, boolean upper)
	{
		switch (format)
		{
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

	public static byte[] encode(int format, byte[] b, int offset, int length) { return encode(format, b, offset, length, false); }

	public static byte[] encode(int format, byte[] b) { return encode(format, b, 0, b.length); }

	public static byte[] applyAlgorithm(int format, byte[] b) { return encode(format, b); }

	public static byte[] encodeFixed(int format, byte[] b, boolean upper) { return encode(format, b, 0, b.length, upper); }

	public static byte[] groupBytes(int format, byte[] b, int offset, int length) { return encode(format, b, offset, length); }

	/** Decodes data of the format given: FORMAT_HEX turns hex digits back into bytes. */
	public static byte[] decode(int format, byte[] b)
	{
		if (format != FORMAT_HEX)
			throw new IllegalArgumentException("Unknown decoding format: " + format);
		byte[] out = new byte[b.length / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) ((Character.digit(b[i * 2], 16) << 4) | Character.digit(b[i * 2 + 1], 16));
		return out;
	}

	public static byte[] transcode(int format, byte[] b) { return decode(format, b); }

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

	// ------------------------------------------------------------------ Base64

	/** Base64 of length bytes at offset; with wrap, in lines of lineLength joined by CRLF. */
	public static byte[] base64Encode(byte[] b, int offset, int length, boolean wrap, int lineLength)
	{
		String encoded = Base64.getEncoder().encodeToString(copyRange(b, offset, length));
		if (!wrap)
			return toBytesLatin(encoded);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < encoded.length(); i += lineLength)
		{
			if (i > 0)
				sb.append("\r\n");
			sb.append(encoded, i, Math.min(i + lineLength, encoded.length()));
		}
		return toBytesLatin(sb.toString());
	}

	public static byte[] encodeBase64(byte[] b, int offset, int length, boolean wrap) { return base64Encode(b, offset, length, wrap, BASE64_LINE_LENGTH); }

	public static byte[] encodeBase64(byte[] b, boolean wrap) { return encodeBase64(b, 0, b.length, wrap); }

	public static byte[] encodeBase64(byte[] b) { return encodeBase64(b, true); }

	public static byte[] encode(byte[] b, boolean wrap) { return encodeBase64(b, wrap); }

	public static byte[] toBase64(byte[] b, boolean wrap) { return encodeBase64(b, wrap); }

	/** The bytes of Base64 text; line breaks and spaces are skipped. */
	public static byte[] decodeBase64(byte[] b)
	{
		return Base64.getMimeDecoder().decode(b);
	}

	public static byte[] decodeText(byte[] b) { return decodeBase64(b); }

	public static byte[] decodeBase64(String s) { return decodeBase64(toBytes(s)); }

	public static byte[] decode(String s) { return decodeBase64(s); }

	// ------------------------------------------------------------------ armor

	/**
	 * Armors the data as Base64 in lines of lineLength between BEGIN and END lines of the label,
	 * each set between dashes, with the header text given after the BEGIN line. The SSH2 armor
	 * (four dashes) sets the label off with spaces, the PEM armor (five) does not.
	 */
	public static byte[] wrapLines(byte[] b, String label, int dashes, int lineLength, String headers)
	{
		StringBuilder dash = new StringBuilder();
		for (int i = 0; i < dashes; i++)
			dash.append('-');
		String pad = dashes < 5 ? " " : "";
		String crlf = "\r\n";
		StringBuilder sb = new StringBuilder();
		sb.append(dash).append(pad).append("BEGIN ").append(label).append(pad).append(dash).append(crlf);
		sb.append(headers);
		sb.append(toAscii(base64Encode(b, 0, b.length, true, lineLength))).append(crlf);
		sb.append(dash).append(pad).append("END ").append(label).append(pad).append(dash).append(crlf);
		return toBytesLatin(sb.toString());
	}

	/** SSH2 style armor; a comment goes in a Comment header. */
	public static byte[] wrapArmored(byte[] b, String label, int dashes, int lineLength, String comment)
	{
		return wrapLines(b, label, dashes, lineLength, isEmpty(comment) ? "" : "Comment: \"" + comment + "\"\r\n");
	}

	public static byte[] wrapPem(byte[] der, String label) { return wrapLines(der, label, 5, PEM_LINE_LENGTH, ""); }

	public static byte[] toPem(byte[] der, String label) { return wrapPem(der, label); }

	/**
	 * The data inside BEGIN and END lines of the label, Base64 decoded; header lines (those with a
	 * colon) are skipped. Data without the BEGIN line is returned as it is.
	 */
	public static byte[] unwrapPem(byte[] pem, String label)
	{
		String text = toAscii(pem);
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

	/** The Base64 text of the bytes on one line, as a header carries it. */
	public static String toBase64(byte[] b) { return ByteUtils.toBase64(b); }
}
