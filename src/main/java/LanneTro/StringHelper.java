package LanneTro;

/**
 * String helpers of the formatters and the session recorder; most hand on to StringUtil.
 */
class StringHelper {
    public static boolean isNullOrEmpty(String s) { return StringUtil.isNullOrEmpty(s); }

    public static boolean isEmpty(String s) { return StringUtil.isNullOrEmpty(s); }

    public static boolean equalsIgnoreCase(String a, String b) { return StringUtil.equalsIgnoreCase(a, b); }

    public static byte[] getBytes(String s) { return StringUtil.toBytes(s); }

    public static byte[] encodeText(String s) { return StringUtil.toBytes(s); }

    public static String getString(byte[] b) { return StringUtil.toText(b); }

    public static String decodeText(byte[] b) { return StringUtil.toText(b); }

    public static byte[] subArray(byte[] b, int offset, int length) { return StringUtil.subArray(b, offset, length); }

    public static String formatInt(int i) { return StringUtil.formatInteger(i); }

    /**
     * Escapes the five characters that are special in HTML text and in quoted attributes; with
     * escapeSpaces a space becomes "&nbsp;" too. Null becomes "".
     */
    public static String htmlEncode(String s, boolean escapeSpaces) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                case ' ': b.append(escapeSpaces ? "&nbsp;" : " "); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
