package LanneTro;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;

public class StringUtils extends StringUtils2 {

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /**
     * Replaces every occurrence of the text from with to; the texts are taken literally.
     */
    public static String replaceAll(String s, String from, String to) {
        return s.replace(from, to);
    }

    /**
     * Compares two values as numbers when both parse as numbers, as dates when both parse as
     * dates, and as text otherwise. values caches the parsed value of each text.
     */
    public static int compare(String val1, String val2, Hashtable values) {
        int ret = 0;
        if (val1 == null) {
            if (val2 != null) {
                ret = -1;
            }
        }
        else if (val2 == null) {
            ret = 1;
        }
        else {
            Object parsed1 = values.containsKey(val1) ? values.get(val1) : parseValue(val1);
            Object parsed2 = values.containsKey(val2) ? values.get(val2) : parseValue(val2);
            if (parsed1 instanceof Double && parsed2 instanceof Double) {
                ret = Double.compare(((Double) parsed1).doubleValue(), ((Double) parsed2).doubleValue());
            } else if (parsed1 instanceof Date && parsed2 instanceof Date) {
                ret = ((Date) parsed1).compareTo((Date) parsed2);
            } else {
                ret = val1.compareTo(val2);
            }
            if (!values.containsKey(val1)) {
                values.put(val1, parsed1);
            }
            if (!values.containsKey(val2)) {
                values.put(val2, parsed2);
            }
        }
        return ret;
    }

    private static Object parseValue(String value) {
        Object val = null;
        try {
            val = Double.valueOf(Double.parseDouble(value));
        } catch (Exception e) {
            try {
                val = DateFormat.getDateInstance().parse(value);
            } catch (Exception ee) {
                val = value;
            }
        }
        return val;
    }

    /**
     * Refuses a column name that is not among the given names, compared in lower case.
     */
    public static void checkColumn(String column, java.util.Vector columns) {
        if (column != null) {
            column = column.toLowerCase();
        }
        if (!columns.contains(column)) {
            throw new WrappedException2("The column name " + column + " could not be found in the data.");
        }
    }
}
