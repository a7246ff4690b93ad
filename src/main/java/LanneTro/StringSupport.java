package LanneTro;

/**
 * The text comparison the curve code calls by this name.
 */
class StringSupport {

    public static boolean sameText(String a, String b) { return StringUtil.sameText(a, b); }
}
