package GardeZa;

/**
 * The text helpers under the name the dialect, CSV, vCard, OData and TLS code uses: most hand on
 * to StringUtil's. parseBoolean gives a Boolean here, as its callers read it.
 */
public class TextUtil {

    public static boolean isEmpty(String s) { return StringUtil.isEmpty(s); }

    public static boolean isNullOrEmpty(String s) { return StringUtil.isNullOrEmpty(s); }

    public static boolean isBlank(String s) { return StringUtil.isBlank(s); }

    public static boolean hasOption(String name, ScopeCloner options) { return StringUtil3.hasFlag(name, options); }

    public static boolean textEquals(String a, String b) { return StringUtil.textEquals(a, b); }

    public static boolean containsIgnoreCase(String s, String part) { return StringUtil.containsIgnoreCase(s, part); }

    public static boolean matchesIgnoreCase(String a, String b) { return StringUtil.equalsIgnoreCase(a, b); }

    public static String upper(String s) { return StringUtil.toUpperCase(s); }

    public static String format(String pattern, String[] args) { return StringUtil.format(pattern, args); }

    public static String asString(Object o) { return StringUtil.asString(o); }

    /** The text of the value; null gives "". */
    public static String toText(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String toText(String s) { return toText((Object) s); }

    public static String toText(int i) { return StringUtil.toText(i); }

    public static String boolToString(boolean b) { return String.valueOf(b); }

    public static String nameOf(Object o) { return StringUtil.nameOf(o); }

    public static int parseIntOrDefault(String s, int dflt) { return StringUtil.parseIntOrDefault(s, dflt); }

    public static int toInt(String s, int dflt) { return StringUtil.toInt(s, dflt); }

    public static int parseInt(String s, int dflt) { return toInt(s, dflt); }

    public static boolean toBoolean(String s, boolean dflt) { return StringUtil.toBoolean(s, dflt); }

    public static Boolean parseBoolean(String s, boolean dflt) { return Boolean.valueOf(StringUtil.parseBoolean(s, dflt)); }

    public static String[] split(String s, String separator, boolean trim) { return StringUtil.split(s, trim, separator); }

    public static byte[] toBytes(String s) { return StringUtil.toBytes(s); }

    public static String fromBytes(byte[] b) { return ByteUtils.fromBytes(b); }

    public static String encodeBytes(byte[] b) { return StringUtil.encodeBytes(b); }

    /** The certificate as PEM text. */
    public static String toPem(byte[] der) { return ByteUtil2.toAscii(ByteUtil2.wrapPem(der, "CERTIFICATE")); }

    public static String currentTimestamp() { return StringUtil3.currentTimestamp(); }

    public static String xmlEncode(String s) { return StringUtil.escapeXml(s); }

    /** Escapes the HTML special characters, quotes included. */
    public static String escape(String s) { return StringUtil3.escapeHtml(s); }

    /** Turns the XML entities and character references back into their characters. */
    public static String xmlDecode(String s) {
        if (s == null || s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            if (end < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String name = s.substring(i + 1, end);
            if (name.equals("lt")) sb.append('<');
            else if (name.equals("gt")) sb.append('>');
            else if (name.equals("amp")) sb.append('&');
            else if (name.equals("quot")) sb.append('"');
            else if (name.equals("apos")) sb.append('\'');
            else if (name.startsWith("#x") || name.startsWith("#X")) sb.appendCodePoint(Integer.parseInt(name.substring(2), 16));
            else if (name.startsWith("#")) sb.appendCodePoint(Integer.parseInt(name.substring(1)));
            else sb.append(s, i, end + 1);
            i = end + 1;
        }
        return sb.toString();
    }
}
