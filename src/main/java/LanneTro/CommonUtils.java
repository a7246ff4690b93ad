package LanneTro;

/**
 * Static helpers of the certificate store and the SSL connection: text and its bytes, Base64,
 * hex and armor. Each is handed on to ByteUtils.
 */
class CommonUtils
{
	// ------------------------------------------------------------------ text tests

	public static boolean isEmpty(String s) { return ByteUtils.isEmpty(s); }

	public static boolean sameText(String a, String b) { return ByteUtils.equalsIgnoreCase(a, b); }

	/** Trims surrounding whitespace; null stays null. */
	public static String normalize(String s) { return ByteUtils.normalize(s); }

	public static String[] splitText(String s, String separator, boolean trim) { return ByteUtils.split(s, separator, trim); }

	// ------------------------------------------------------------------ text and bytes

	/** The text of UTF-8 bytes. */
	public static String textOf(byte[] b) { return ByteUtils.bytesToString(b); }

	/** The bytes of the text, one byte a character. */
	public static byte[] textOf(String s) { return ByteUtils.toRawBytes(s); }

	/** The text of the bytes, one character a byte. */
	public static String encodeText(byte[] b) { return ByteUtils.toRawText(b); }

	public static String bytesToText(byte[] b) { return encodeText(b); }

	public static boolean bytesEqual(byte[] a, byte[] b) { return ByteUtils.bytesEqual(a, b); }

	public static byte[] copyBytes(byte[] b) { return ByteUtils.copy(b); }

	// ------------------------------------------------------------------ Base64, hex and digests

	/** The bytes of Base64 text. */
	public static byte[] decodeText(String s) { return ByteUtils.fromBase64(s); }

	public static byte[] decodeBytes(String s) { return decodeText(s); }

	/** The data as Base64 text in lines. */
	public static byte[] randomizeBytes(byte[] b) { return ByteUtils.encodeBase64(b); }

	/** Decodes data of the format given (ByteUtils.FORMAT_BASE64 or FORMAT_HEX) into bytes. */
	public static byte[] padBytes(int format, byte[] b) { return ByteUtils.decode(format, b); }

	/**
	 * The data (an encoded certificate) as Base64 on one line: the SSL adapter hands certificates
	 * on in this form, which CertificateInfo3 reads back.
	 */
	public static byte[] digest(byte[] b) { return ByteUtils.encode(ByteUtils.FORMAT_BASE64, b, false); }

	/** The bytes of digest as text. */
	public static String toHex(byte[] b) { return ByteUtils.toRawText(b); }

	/** A random id in hex, as used in the names of generated certificates. */
	public static String randomToken() { return ByteUtils.uniqueId(); }

	// ------------------------------------------------------------------ armor

	public static byte[] wrapPem(byte[] der, String label) { return ByteUtils.toPem(der, label); }

	/** SSH2 style armor; a comment goes in a Comment header. */
	public static byte[] wrapSshBlock(byte[] b, String label, int dashes, int lineLength, String comment) { return ByteUtils.armor(b, label, dashes, lineLength, comment); }
}
