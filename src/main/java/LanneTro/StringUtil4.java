package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The text and byte helpers under the name the HTTP, TLS, SSH key and archive code uses:
 * StringUtil3's, and the forms these files call them by.
 */
class StringUtil4 extends StringUtil3 {

    // ---------------------------------------------------------------- text tests

    public static boolean equalText(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean equalsNoCase(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean compareIgnoreCase(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean namesMatch(String a, String b) { return equalsIgnoreCase(a, b); }

    // ---------------------------------------------------------------- parts of text

    public static String sliceRange(String s, int start, int end) { return substring(s, start, end); }

    public static String sliceFrom(String s, int start) { return substring(s, start); }

    public static String[] splitTokens(String s, String separator, boolean trim, boolean skipEmpty) { return split(s, separator, trim, skipEmpty); }

    public static String[] splitTrimmed(String s, String separator, boolean trim) { return split(s, separator, trim); }

    public static String[] tokenize(String s, String separator) { return split(s, separator); }

    // ---------------------------------------------------------------- numbers in text

    public static String formatHex(int value, int digits, boolean upperCase) { return formatErrorCode(value, digits, upperCase); }

    public static String toHexPadded(long value, int digits) { return formatHex(value, digits); }

    public static String toHex(char c, int digits) { return formatHex(c, digits); }

    // ---------------------------------------------------------------- text and bytes

    public static byte[] parseBytes(String s) { return toBytes(s); }

    public static byte[] encodeText(String s) { return toBytes(s); }

    public static byte[] toByteArray(String s) { return toBytes(s); }

    public static byte[] utf8Bytes(String s) { return toBytes(s); }

    public static byte[] textToBytes(String s) { return toBytes(s); }

    public static byte[] convert(String s) { return toBytes(s); }

    public static byte[] getBytesInCharset(String s, String charset) { return toBytes(s, charset); }

    public static String encodeText(int format, String s) { return encode(format, s); }

    public static String asText(byte[] b) { return bytesToString(b); }

    public static String decodeText(byte[] b) { return bytesToString(b); }

    public static String decodeUtf8(byte[] b) { return bytesToString(b); }

    public static String convert(byte[] b) { return bytesToString(b); }

    public static String toText(byte[] b, int offset, int length) { return fromBytes(b, offset, length); }

    /** A header line: one character for each byte. */
    public static String lineToString(byte[] b) { return fromRawBytes(b); }

    /** The UTF-8 bytes of the text, to be read as a stream. */
    public static InputStream toStream(String s) {
        return new ByteArrayInputStream(toBytes(s));
    }

    // ---------------------------------------------------------------- bytes

    public static byte[] truncate(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

    public static int bytesToInt(byte[] b) { return toInt(b); }

    public static boolean sameBytes(byte[] a, byte[] b) { return bytesEqual(a, b); }

    public static byte[] encodeAs(int format, byte[] b) { return transform(format, b); }

    public static byte[] convert(int format, byte[] b) { return transform(format, b); }

    public static byte[] fromRadix(int format, byte[] b) { return transform(format, b); }

    public static byte[] resize(int format, byte[] b) { return decode(format, b); }

    public static byte[] formatBytes(int format, byte[] b, int offset, int length, boolean upper) { return convert(format, b, offset, length, upper); }

    public static byte[] encodeBase64(byte[] b, int offset, int length, boolean wrap, int lineLength) { return base64Encode(b, offset, length, wrap, lineLength); }

    public static byte[] decodeBase64(byte[] b) { return base64Decode(b); }

    public static byte[] base64Decode(String s) { return decodeBase64(s); }

    public static byte[] decode(String s) { return decodeBase64(s); }

    public static byte[] toArmoredText(byte[] b, String label, int dashes, int lineLength, String comment) { return armor(b, label, dashes, lineLength, comment); }

    public static byte[] fromPemText(String pem) { return fromPem(pem); }

    // ---------------------------------------------------------------- ids and paths

    public static String newUuid() { return randomUuid(); }

    public static String uniqueId() { return randomSuffix(); }

    public static String resolvePath(String path) { return expandPath(path); }

    /**
     * Base64 text of data encrypted with a password in the traditional zip way: the key stream of
     * the password decrypts it byte by byte, and the 12-byte encryption header ahead of the data
     * is dropped.
     */
    public static byte[] decrypt(String s, String password) {
        byte[] data = decode(s);
        if (data.length < 12)
            throw new ServiceException("The encrypted data is too short.");
        KeyStreamGenerator keys = new KeyStreamGenerator(passwordBytes(password));
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ keys.nextByte());
            keys.update(data[i]);
        }
        return copyRange(data, 12, data.length - 12);
    }
}
