package LanneTro;

public class StringUtils2 {

    /**
     * Equal references, including two nulls, give 0. Exactly one null gives -1 regardless of
     * argument order, so this is not a consistent ordering for sorting.
     */
    public static int compareIgnoreCase(String s1, String s2) {
        if (s1 == s2) {
            return 0;
        } else {
            if ((s1 == null) || (s2 == null)) {
                return -1;
            } else {
                return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
            }
        }
    }

    public static byte[] toBytes(String string) {
        // Uses the platform default charset, so the bytes can differ between machines.
        return string.getBytes();
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return compareIgnoreCase(s1, s2) == 0;
    }

    public static boolean equalsNullSafe(String value1, String value2) {
        return (value1 == value2) || ((value1 != null) && value1.equals(value2));
    }

    /**
     * Returns true if string is empty or null.
     *
     * @param s String to evaluate.
     * @return True if string is empty or null.
     */
    public static boolean isEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }

}
