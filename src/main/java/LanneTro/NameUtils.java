package LanneTro;

import java.util.regex.Pattern;

/**
 * Text, path and error helpers of the script engine and its feeds.
 */
public class NameUtils
{
    public static boolean isNullOrEmpty(String s) { return StringUtil.isNullOrEmpty(s); }

    public static boolean isEmpty(String s) { return isNullOrEmpty(s); }

    /** True for null, empty, or only whitespace. */
    public static boolean isBlank(String s) { return StringUtil.isBlank(s); }

    public static boolean equalsIgnoreCase(String a, String b) { return StringUtil.equalsIgnoreCase(a, b); }

    /** Digits with an optional sign. */
    public static boolean isNumber(String s) { return StringUtil.isNumeric(s); }

    /** Throws NumberFormatException when the trimmed text is no integer. */
    public static int toInt(String s) { return StringUtil.toInt(s); }

    public static int parseInt(String s) { return toInt(s); }

    /** Joins a base and a relative path with one separator; an absolute second path stands alone. */
    public static String combinePath(String base, String path) { return StringUtil.combinePath(base, path); }

    public static String join(String base, String path) { return combinePath(base, path); }

    /** Encodes the XML special characters of a text, quotes included. */
    public static String xmlEncode(String s) { return StringUtil.xmlEncode(s, true); }

    public static String escapeXml(String s) { return xmlEncode(s); }

    public static String escape(String s) { return xmlEncode(s); }

    /** The exception with its stack trace, as printStackTrace writes it. */
    public static String getStackTrace(Throwable e) { return StringUtil.getStackTrace(e); }

    public static String stackTraceOf(Throwable e) { return getStackTrace(e); }

    /** The text as a regular expression that matches it literally. */
    public static String quoteRegex(String s) { return Pattern.quote(s); }

    public static String urlDecode(String s) { return StringUtil.urlDecode(s); }

    public static String[] split(String s, String delimiter) { return StringUtil.split(s, delimiter); }
}
