package LanneTro;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The text and byte helpers under the name the certificate, HTTP, SSH and LDAP code uses:
 * StringUtil5's, and those these files add (PEM forms, numbers in bytes, formats by number, ids).
 * Text without a charset is UTF-8.
 */
class StringUtil3 extends StringUtil5 {

    // ---------------------------------------------------------------- text tests

    public static boolean sameText(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean equalsString(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean equals(String a, String b) { return equalsIgnoreCase(a, b); }

    /** True when list holds the value (case-sensitive). */
    public static boolean contains(String[] list, String value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(value))
                return true;
        }
        return false;
    }

    /** True for a hash name that asks for pure EdDSA: an empty name, or "Pure". */
    public static boolean isPure(String hash) {
        return isEmpty(hash) || equalsIgnoreCase(hash, "Pure");
    }

    public static String nonNull(String s) { return emptyIfNull(s); }

    public static String nullToEmpty(String s) { return emptyIfNull(s); }

    // ---------------------------------------------------------------- parts of text

    /** The text without the given characters at either end. */
    public static String trim(String s, char[] chars) {
        String set = new String(chars);
        int start = 0;
        int end = s.length();
        while (start < end && set.indexOf(s.charAt(start)) >= 0)
            start++;
        while (end > start && set.indexOf(s.charAt(end - 1)) >= 0)
            end--;
        return s.substring(start, end);
    }

    public static String removeLineBreaks(String s) {
        return s.replace("\r", "").replace("\n", "");
    }

    // ---------------------------------------------------------------- numbers in text

    public static long parseLong(String s) {
        return Long.parseLong(s.trim());
    }

    public static int toInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public static long parseHexLong(String s) { return parseHex(s); }

    /** Two upper case hex digits of the byte. */
    public static String toHex(byte b) {
        return formatHex(b & 0xff, 2);
    }

    public static String toHex(int value) {
        return toHexString(value);
    }

    public static String toHex(long value, int digits) { return formatHex(value, digits); }

    public static String toHex(int value, int digits, boolean upperCase) { return formatErrorCode(value, digits, upperCase); }

    // ---------------------------------------------------------------- text and bytes

    public static byte[] stringToBytes(String s) { return toBytes(s); }

    public static byte[] passwordBytes(String s) { return toBytes(s); }

    public static byte[] encodeUtf8(String s) { return toBytes(s); }

    public static byte[] encodeValue(String s) { return toBytes(s); }

    public static byte[] getAsciiBytes(String s) { return toAsciiBytes(s); }

    /** The bytes of the text in the charset given; no charset name (a component's default) gives UTF-8. */
    public static byte[] toBytes(String s, String charset) {
        if (charset == null || charset.length() == 0) return toBytes(s);
        return s.getBytes(java.nio.charset.Charset.forName(charset));
    }

    public static byte[] encode(String s, String charset) { return toBytes(s, charset); }

    /** The text of the bytes in the charset given. */
    public static String decode(byte[] b, String charset) {
        return new String(b, java.nio.charset.Charset.forName(charset));
    }

    public static String bytesToText(byte[] b) { return bytesToString(b); }

    public static String toText(byte[] b) { return bytesToString(b); }

    public static String getString(byte[] b) { return bytesToString(b); }

    public static String rangeToString(byte[] b, int offset, int length) { return fromBytes(b, offset, length); }

    public static String toAscii(byte[] b) { return fromRawBytes(b); }

    public static String getAsciiString(String s) { return s; }

    // ---------------------------------------------------------------- copies of bytes

    public static byte[] slice(byte[] b, int offset, int length) { return copyRange(b, offset, length); }


    /** Overwrites the bytes with zeros. */
    public static void zeroFill(byte[] b) {
        java.util.Arrays.fill(b, (byte) 0);
    }

    // ---------------------------------------------------------------- numbers in bytes

    /** The length of a context as the one byte that precedes it in the EdDSA domain prefix. */
    public static byte[] encodeLength(int length) {
        return new byte[] { (byte) length };
    }

    public static int toInt(byte[] b) { return toInt(b, 0, b.length); }

    public static int unsignedValue(byte[] b, int offset, int length) { return toInt(b, offset, length); }

    /** Reads length bytes at offset as a big-endian number. */
    public static long readLong(byte[] b, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++)
            value = (value << 8) | (b[offset + i] & 0xff);
        return value;
    }

    /** Writes the low length bytes of value at offset, most significant first. */
    public static void writeLong(long value, byte[] b, int offset, int length) {
        for (int i = length - 1; i >= 0; i--) {
            b[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static byte[] longToBytes(long value, int length) {
        byte[] result = new byte[length];
        writeLong(value, result, 0, length);
        return result;
    }

    /** Reads length bytes at offset as an unsigned little-endian number (the parts of a SID). */
    public static long readUnsigned(byte[] b, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--)
            value = (value << 8) | (b[offset + i] & 0xff);
        return value;
    }

    /** Writes the low length bytes of value at offset, least significant first. */
    public static void writeUnsigned(long value, byte[] b, int offset, int length) {
        for (int i = 0; i < length; i++) {
            b[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    /** The GUID text of 16 bytes: the first three groups are little-endian. */
    public static String toGuidString(byte[] b) {
        int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] < 0)
                sb.append('-');
            else
                sb.append(formatHex(b[order[i]] & 0xff, 2).toLowerCase());
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- formats by number

    public static byte[] transform(int format, byte[] b) { return ByteUtils.transform(format, b); }

    public static byte[] wrapBytes(int format, byte[] b) { return transform(format, b); }

    public static byte[] formatBytes(int format, byte[] b, int offset, int length) { return ByteUtils.encodeRange(format, b, offset, length); }

    public static byte[] decodeRange(int format, byte[] b, int offset, int length) { return formatBytes(format, b, offset, length); }

    /** Length bytes at offset in the format given; hex digits upper case when upper is set. */
    public static byte[] convert(int format, byte[] b, int offset, int length, boolean upper) {
        return ByteUtils.encodeRange(format, b, offset, length, upper);
    }

    public static byte[] toHexBytes(int format, byte[] b, boolean upper) { return convert(format, b, 0, b.length, upper); }

    public static byte[] decodeText(int format, byte[] b) { return decode(format, b); }

    public static byte[] takeLeading(int format, byte[] b) { return decode(format, b); }

    public static boolean isBinary(byte[] b) { return ByteUtils.isBinary(b); }

    public static boolean isEncodedText(byte[] b) { return isBinary(b); }

    // ---------------------------------------------------------------- Base64 and PEM

    /** Base64 text in one line. */
    public static String encodeBase64(byte[] b) {
        return fromRawBytes(toBase64Bytes(b));
    }

    /** Base64 text in lines of 76 characters joined by CRLF. */
    public static String base64Encode(byte[] b) {
        return fromRawBytes(encodeBase64(b, true));
    }

    public static byte[] encodeBytes(byte[] b) { return toBase64Bytes(b); }

    /** The Base64 text of the bytes, the reverse of decoding held Base64 text. */
    public static byte[] transcode(byte[] b) { return encodeBytes(b); }

    public static byte[] decodeBase64Xml(String s) { return decodeBase64(s); }

    public static byte[] decodeBase64Raw(String s) { return decodeBase64(s); }

    public static byte[] pemWrap(byte[] der, String label) { return toPem(der, label); }

    /** PEM armor with the header lines given after the BEGIN line. */
    public static byte[] pemEncode(byte[] b, String label, int dashes, int lineLength, String headers) {
        return ByteUtils.toPemBlock(b, label, dashes, lineLength, headers);
    }

    public static byte[] wrapPem(byte[] b, String label, int dashes, int lineLength, String comment) { return armor(b, label, dashes, lineLength, comment); }

    public static byte[] pemWrapLines(byte[] b, String label, int dashes, int lineLength, String comment) { return armor(b, label, dashes, lineLength, comment); }

    public static byte[] pemUnwrap(byte[] pem, String label) { return ByteUtils.fromPem(pem, label); }

    /** The bytes inside the first BEGIN and END lines of the text, whatever its label. */
    public static byte[] fromPem(String pem) {
        int begin = pem.indexOf("-----BEGIN ");
        if (begin < 0)
            return decodeBase64(pem);
        String label = pem.substring(begin + 11, pem.indexOf("-----", begin + 11));
        return pemUnwrap(pem.getBytes(StandardCharsets.ISO_8859_1), label);
    }

    // ---------------------------------------------------------------- ids, paths and time

    /** A new random id, as the MessageID and context of a request. */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /** A new request id; it starts with an underscore so it is a valid XML name. */
    public static String createId() {
        return "_" + randomUuid();
    }

    public static String randomSuffix() { return ByteUtils.uniqueId(); }

    public static String expandPath(String path) { return ByteUtils.expandPath(path); }

    /** Seconds since 1970. */
    public static long currentTime() {
        return System.currentTimeMillis() / 1000;
    }

}
