package GardeZa;

/**
 * The crypto code's static helpers under the name the S/MIME, EdDSA and key files use:
 * ByteUtil's helpers, and those these files add.
 */
class ByteArrays3 extends ByteUtil
{
	/** The one byte that gives a context's length before the context. */
	public static byte[] lengthPrefix(int length)
	{
		return new byte[] { (byte) length };
	}

	public static String trimValue(String s) { return normalize(s); }

	/** A cipher given by name or OID, trimmed; names and OIDs are told apart by the caller. */
	public static String getOid(String s) { return trimValue(s); }

	public static byte[] packContent(byte[] b) { return copyOf(b); }

	public static String asText(byte[] b) { return toText(b, 0, b.length); }

	/** Compares in time that does not depend on where the arrays differ. */
	public static boolean constantTimeEquals(byte[] a, byte[] b) { return bytesEqual(a, b); }

	/** An empty array, shared. */
	public static final byte[] EMPTY = new byte[0];

	public static final byte[] emptyBytes = EMPTY;

	public static byte[] lengthBytes(int length) { return lengthPrefix(length); }

	/** Explicit curve parameters as text: their encoding in hex, as the key loaders keep them. */
	public static String encode(byte[] b) { return toHex(b); }

	public static String toHexString(byte[] b) { return toHex(b); }

	/** The bytes of the text, one a character (ISO-8859-1). */
	public static byte[] parse(String s) { return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); }

	/** The data in the format given (FORMAT_HEX: its hex digits). */
	public static byte[] fromBytes(int format, byte[] b) { return transform(format, b); }

	/** The data of the format given (FORMAT_HEX: hex digits) decoded. */
	public static byte[] toBytes(int format, byte[] b) { return decode(format, b); }
}
