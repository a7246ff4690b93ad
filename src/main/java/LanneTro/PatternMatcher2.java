package LanneTro;

/**
 * NameUtils' text helpers under the name the listers, filters and request variables use.
 */
public class PatternMatcher2 extends NameUtils
{
    public static boolean matches(String s, String pattern) { return matchesMask(s, pattern); }

    public static String joinPath(String base, String path) { return combinePath(base, path); }
}
