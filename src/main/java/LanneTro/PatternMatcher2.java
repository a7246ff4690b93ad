package LanneTro;

/**
 * NameUtils' text helpers under the name the listers, filters and request variables use.
 */
public class PatternMatcher2 extends NameUtils
{
    public static boolean matches(String s, String pattern) { return matchesMask(s, pattern); }

    public static String joinPath(String base, String path) { return combinePath(base, path); }

    public static String normalizeName(String s) { return StringUtil.normalize(s); }

    public static ColumnInfo3 parseIndexedName(String name) { return findColumn(name); }
}
