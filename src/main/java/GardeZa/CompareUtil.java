package GardeZa;

/**
 * The comparisons of the SQL engine: names and text compare without regard to case, as
 * StringUtil's do.
 */
public class CompareUtil extends StringUtil {

    public static boolean equal(String a, String b) { return equalsIgnoreCase(a, b); }

    /** Orders two texts without regard to case. */
    public static int compare(String a, String b) {
        return a.compareToIgnoreCase(b);
    }
}
