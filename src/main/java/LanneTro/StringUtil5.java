package LanneTro;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Static helpers of the network and crypto code: text and its bytes, copies of byte ranges,
 * numbers in big-endian bytes, Base64, hex and digests by format number, and PEM style armor.
 * Text without a charset is UTF-8.
 */
class StringUtil5 {

    /** Format numbers of hashWith and decode: Base64, the MD5, SHA-1 and SHA-256 digests, and hex. */
    public static final int FORMAT_BASE64 = 1;
    public static final int FORMAT_MD5 = 6;
    public static final int FORMAT_SHA1 = 7;
    public static final int FORMAT_HEX = 8;
    public static final int FORMAT_SHA256 = 15;

    private static final int PEM_LINE_LENGTH = 64;

    // ---------------------------------------------------------------- text tests

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) { return isEmpty(s); }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /** Case-insensitive comparison; two nulls are equal, a null and a text are not. */
    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null || b == null)
            return a == b;
        return a.equalsIgnoreCase(b);
    }

    public static boolean matchesIgnoreCase(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean areEqual(String a, String b) { return equalsIgnoreCase(a, b); }

    public static boolean isEqual(String a, String b) { return equalsIgnoreCase(a, b); }

    // ---------------------------------------------------------------- parts of text

    /** The characters from start up to end (exclusive). */
    public static String substring(String s, int start, int end) {
        return s.substring(start, end);
    }

    public static String substringRange(String s, int start, int end) { return substring(s, start, end); }

    public static String slice(StringBuffer s, int start, int end) {
        return s.substring(start, end);
    }

    public static String substring(String s, int start) {
        return s.substring(start);
    }

    public static String substringFrom(String s, int start) { return substring(s, start); }

    /** Trims surrounding whitespace; null stays null. */
    public static String normalize(String s) {
        return s == null ? null : s.trim();
    }

    /** A header value on one line: each line break and the blanks round it become one space. */
    public static String singleLine(String s) {
        return s == null ? null : s.replaceAll("[ \\t]*[\\r\\n]+[ \\t]*", " ");
    }

    /** Line breaks as CRLF, whatever their form in the text. */
    public static String normalizeLines(String s) {
        return s == null ? null : s.replaceAll("\\r\\n|\\r|\\n", "\r\n");
    }

    /** The absolute form of a path; an empty path stays as it is. */
    public static String normalizePath(String path) {
        return isEmpty(path) ? path : new File(path).getAbsolutePath();
    }

    public static File toFile(String path) {
        return new File(normalizePath(path));
    }

    // ---------------------------------------------------------------- lists of text

    /**
     * Splits at each occurrence of the separator text; with trim, spaces round each piece go, with
     * skipEmpty empty pieces are dropped.
     */
    public static String[] split(String s, String separator, boolean trim, boolean skipEmpty) {
        List<String> pieces = new ArrayList<String>();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            addPiece(pieces, s.substring(start, end), trim, skipEmpty);
            start = end + separator.length();
        }
        addPiece(pieces, s.substring(start), trim, skipEmpty);
        return pieces.toArray(new String[pieces.size()]);
    }

    private static void addPiece(List<String> pieces, String piece, boolean trim, boolean skipEmpty) {
        if (trim)
            piece = piece.trim();
        if (!skipEmpty || piece.length() > 0)
            pieces.add(piece);
    }

    public static String[] split(String s, String separator, boolean trim) { return split(s, separator, trim, false); }

    public static String[] split(String s, String separator) { return split(s, separator, false); }

    public static String[] splitSimple(String s, String separator) { return split(s, separator); }

    public static String join(String[] parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- text and bytes

    public static byte[] toBytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String s) { return toBytes(s); }

    public static byte[] toUtf8Bytes(String s) { return toBytes(s); }

    public static byte[] toAsciiBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** One byte for each character, as ISO-8859-1. */
    public static byte[] toRawBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String fromBytes(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.UTF_8);
    }

    public static String decodeString(byte[] b, int offset, int length) { return fromBytes(b, offset, length); }

    public static String bytesToString(byte[] b) {
        return b == null ? null : fromBytes(b, 0, b.length);
    }

    public static String fromBytes(byte[] b) { return bytesToString(b); }

    /** One character for each byte, as ISO-8859-1. */
    public static String fromRawBytes(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- copies of bytes

    public static byte[] copyRange(byte[] b, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(b, offset, result, 0, length);
        return result;
    }

    public static byte[] copyOfRange(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

    public static byte[] copyOf(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

    public static byte[] subArray(byte[] b, int offset, int length) { return copyRange(b, offset, length); }

    /** A copy of the whole array; null stays null. */
    public static byte[] copyOf(byte[] b) {
        return b == null ? null : copyRange(b, 0, b.length);
    }

    public static byte[] copy(byte[] b) { return copyOf(b); }

    public static byte[] copyBytes(byte[] b) { return copyOf(b); }

    public static byte[] convertBytes(byte[] b) { return copyOf(b); }

    /** Equal contents, compared in constant time. */
    public static boolean arraysEqual(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) { return arraysEqual(a, b); }

    // ---------------------------------------------------------------- numbers in bytes

    /** The low length bytes of value, most significant first. */
    public static byte[] intToBytes(int value, int length) {
        byte[] result = new byte[length];
        long v = value & 0xffffffffL;
        for (int i = length - 1; i >= 0; i--) {
            result[i] = (byte) v;
            v >>>= 8;
        }
        return result;
    }

    public static byte[] intToBytes(int value) { return intToBytes(value, 4); }

    /** Reads length bytes at offset as a big-endian number. */
    public static int toInt(byte[] b, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++)
            value = (value << 8) | (b[offset + i] & 0xff);
        return value;
    }

    public static int readInt(byte[] b, int offset, int length) { return toInt(b, offset, length); }

    public static int readIntBytes(byte[] b, int offset, int length) { return toInt(b, offset, length); }

    public static String intToString(int value) { return Integer.toString(value); }

    public static String toHexString(int value) { return Integer.toHexString(value); }

    public static long parseHex(String s) {
        return Long.parseLong(s.trim(), 16);
    }

    /** Upper case hex of the value, with leading zeros to at least digits characters. */
    public static String formatHex(long value, int digits) {
        String hex = Long.toHexString(value).toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < digits; i++)
            sb.append('0');
        return sb.append(hex).toString();
    }

    public static String formatNumber(long value, int digits) { return formatHex(value, digits); }

    /** An error code in hex with at least digits characters, upper or lower case. */
    public static String formatErrorCode(int code, int digits, boolean upperCase) {
        String hex = formatHex(code & 0xffffffffL, digits);
        return upperCase ? hex : hex.toLowerCase();
    }

    // ---------------------------------------------------------------- formats by number

    /**
     * The data in the format given: FORMAT_BASE64 and FORMAT_HEX (lower case) give its text as
     * bytes, FORMAT_MD5, FORMAT_SHA1 and FORMAT_SHA256 its digest.
     */
    public static byte[] hashWith(int format, byte[] b) {
        switch (format) {
            case FORMAT_BASE64:
                return Base64.getEncoder().encode(b);
            case FORMAT_HEX:
                char[] digits = "0123456789abcdef".toCharArray();
                byte[] out = new byte[b.length * 2];
                for (int i = 0; i < b.length; i++) {
                    out[i * 2] = (byte) digits[(b[i] >> 4) & 0xf];
                    out[i * 2 + 1] = (byte) digits[b[i] & 0xf];
                }
                return out;
            case FORMAT_MD5:
                return digest("MD5", b);
            case FORMAT_SHA1:
                return digest("SHA-1", b);
            case FORMAT_SHA256:
                return digest("SHA-256", b);
            default:
                throw new IllegalArgumentException("Unknown encoding format: " + format);
        }
    }

    public static byte[] mix(int format, byte[] b) { return hashWith(format, b); }

    /** Lower case hex digits of the bytes. */
    public static String toHex(byte[] b) {
        return fromRawBytes(hashWith(FORMAT_HEX, b));
    }

    /** The text of the UTF-8 bytes of a text in the format given. */
    public static String encode(int format, String s) {
        return new String(hashWith(format, toBytes(s)), StandardCharsets.ISO_8859_1);
    }

    /** Decodes data of the format given: FORMAT_BASE64 or FORMAT_HEX. */
    public static byte[] decode(int format, byte[] b) {
        if (format == FORMAT_BASE64)
            return Base64.getMimeDecoder().decode(b);
        if (format != FORMAT_HEX)
            throw new IllegalArgumentException("Unknown decoding format: " + format);
        byte[] out = new byte[b.length / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) ((Character.digit(b[i * 2], 16) << 4) | Character.digit(b[i * 2 + 1], 16));
        return out;
    }

    private static byte[] digest(String algorithm, byte[] b) {
        try {
            return MessageDigest.getInstance(algorithm).digest(b);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- Base64 and armor

    /** Base64 of length bytes at offset; with wrap, in lines of lineLength joined by CRLF. */
    public static byte[] base64Encode(byte[] b, int offset, int length, boolean wrap, int lineLength) {
        String encoded = Base64.getEncoder().encodeToString(copyRange(b, offset, length));
        if (!wrap)
            return toRawBytes(encoded);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encoded.length(); i += lineLength) {
            if (i > 0)
                sb.append("\r\n");
            sb.append(encoded, i, Math.min(i + lineLength, encoded.length()));
        }
        return toRawBytes(sb.toString());
    }

    /** Base64 in one line. */
    public static byte[] toBase64Bytes(byte[] b) {
        return base64Encode(b, 0, b.length, false, 0);
    }

    /** Base64 in lines of 76 characters when wrapped. */
    public static byte[] encodeBase64(byte[] b, boolean wrap) { return base64Encode(b, 0, b.length, wrap, 76); }

    public static String toBase64String(byte[] b) { return fromRawBytes(b); }

    /** The text of the bytes without its line breaks. */
    public static String removeLineBreaks(byte[] b) {
        return fromRawBytes(b).replace("\r", "").replace("\n", "");
    }

    public static byte[] base64Decode(byte[] b) { return decode(FORMAT_BASE64, b); }

    /** The bytes of Base64 text; line breaks and spaces are skipped. */
    public static byte[] decodeBase64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    /**
     * Armors the data as Base64 in lines of lineLength between BEGIN and END lines of the label,
     * each set between dashes, with the comment, when given, in a Comment header. The SSH2 armor
     * (four dashes) sets the label off with spaces, the PEM armor (five) does not.
     */
    public static byte[] armor(byte[] b, String label, int dashes, int lineLength, String comment) {
        StringBuilder dash = new StringBuilder();
        for (int i = 0; i < dashes; i++)
            dash.append('-');
        String pad = dashes < 5 ? " " : "";
        String crlf = "\r\n";
        StringBuilder sb = new StringBuilder();
        sb.append(dash).append(pad).append("BEGIN ").append(label).append(pad).append(dash).append(crlf);
        if (!isEmpty(comment))
            sb.append("Comment: \"").append(comment).append("\"").append(crlf);
        sb.append(fromRawBytes(base64Encode(b, 0, b.length, true, lineLength))).append(crlf);
        sb.append(dash).append(pad).append("END ").append(label).append(pad).append(dash).append(crlf);
        return toRawBytes(sb.toString());
    }

    public static byte[] toPem(byte[] der, String label) { return armor(der, label, 5, PEM_LINE_LENGTH, ""); }

    public static byte[] encodePem(byte[] der, String label) { return toPem(der, label); }

    /** True when the bytes are hex text (FORMAT_HEX): an even number of hex digits, at least two. */
    public static boolean isEncoded(byte[] b) {
        if (b == null || b.length == 0 || b.length % 2 != 0)
            return false;
        for (int i = 0; i < b.length; i++) {
            if (Character.digit(b[i], 16) < 0)
                return false;
        }
        return true;
    }

    /** The text in the format given, as encode makes it (1 is Base64). */
    public static String tail(int format, String s) { return encode(format, s); }

    /** The hex digits of the text's UTF-8 bytes, a form safe in a MIME boundary. */
    public static String cleanup(String s) { return encode(FORMAT_HEX, s); }
}
