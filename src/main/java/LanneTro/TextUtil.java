package LanneTro;

import java.nio.charset.StandardCharsets;

/**
 * The text helpers under the name the cache, MIME, CSV and cursor code uses: StringUtil's, and the
 * forms these files add.
 */
public class TextUtil extends StringUtil {

    /** The characters from start up to end (exclusive). */
    public static String substring(String s, int start, int end) {
        return s.substring(start, end);
    }

    public static String substring(String s, int start) {
        return s.substring(start);
    }

    public static String[] split(String s, String separator, boolean trim) { return split(s, trim, separator); }

    public static String toText(int i) {
        return Integer.toString(i);
    }

    /** The text; null gives "". */
    public static String toStringOrEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String newLine() {
        return lineSeparator;
    }

    /** A path with forward slashes for backslashes. */
    public static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    public static byte[] toAsciiBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] intToBytes(int value) { return StringUtil5.intToBytes(value); }

    /** The bytes in the encoding format given (1 is Base64). */
    public static byte[] withPrefix(int format, byte[] b) { return ByteUtils.transform(format, b); }
}
