package GardeZa;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The text helpers under the name the script, feed and response code uses: StringUtil's, and
 * those these files add (HTML escaping, lists, stack traces, paths with forward slashes).
 */
public class StringUtil3 extends StringUtil {

    /** Escapes the HTML special characters, quotes included. */
    public static String escapeHtml(String s) {
        return xmlEncode(s, true);
    }

    public static String xmlEncode(String s) { return escapeXml(s); }

    public static Enumeration keysOf(HashMap map) { return keys(map); }

    /** The pieces of s between separators, each trimmed. */
    public static Vector splitList(String s, String separator) {
        Vector list = new Vector();
        String[] pieces = split(s, separator);
        for (int i = 0; i < pieces.length; i++)
            list.addElement(pieces[i].trim());
        return list;
    }

    /** A path with forward slashes for backslashes. */
    public static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    public static String join(String directory, String path) { return combinePath(directory, path); }

    public static String getDirectoryName(String path) { return getDirectory(path); }

    /** The stack trace of the exception as printed. */
    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static String stackTraceOf(Throwable t) { return getStackTrace(t); }

    public static byte[] decodeBase64(String s) {
        return ByteUtil2.decodeBase64(s);
    }

    /** The time now in UTC, as ISO 8601 (2005-04-17T15:30:00Z). */
    public static String currentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The text as a regular expression that matches it literally. */
    public static String quoteRegex(String s) {
        return Pattern.quote(s);
    }

    /** Matches '*', '?' and '<...>' ranges, ignoring case. */
    public static boolean matchWildcard(String s, String pattern) {
        return WildcardMatch.matchesIgnoreCase(s, pattern);
    }

    public static boolean matchesWildcard(String s, String pattern) { return matchWildcard(s, pattern); }
}
