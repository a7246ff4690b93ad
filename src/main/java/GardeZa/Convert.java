package GardeZa;

/**
 * Static face of ValueConverter for the SQL functions: each conversion returns its default only
 * for null and throws for an unsupported type, as ValueConverter does.
 */
public class Convert {
    private static final ValueConverter CONVERTER = new ValueConverter();

    public static String toText(Object arg, String defaultValue) throws Exception { return CONVERTER.toText(arg, defaultValue); }

    public static String asString(Object arg, String defaultValue) throws Exception { return toText(arg, defaultValue); }

    public static String asText(Object arg, String defaultValue) throws Exception { return toText(arg, defaultValue); }

    public static String toStringValue(Object arg, String defaultValue) throws Exception { return toText(arg, defaultValue); }

    public static String convert(Object arg, String defaultValue) throws Exception { return toText(arg, defaultValue); }

    public static int toInt(Object arg, int defaultValue) throws Exception { return CONVERTER.toInt(arg, defaultValue); }

    public static int asInt(Object arg, int defaultValue) throws Exception { return toInt(arg, defaultValue); }

    public static int toInteger(Object arg, int defaultValue) throws Exception { return toInt(arg, defaultValue); }

    public static int toNumber(Object arg, int defaultValue) throws Exception { return toInt(arg, defaultValue); }

    public static long toLong(Object arg, long defaultValue) throws Exception { return CONVERTER.toLong(arg, defaultValue); }

    public static long asLong(Object arg, long defaultValue) throws Exception { return toLong(arg, defaultValue); }

    public static double toDouble(Object arg, double defaultValue) throws Exception { return CONVERTER.toDouble(arg, defaultValue); }

    public static double asDouble(Object arg, double defaultValue) throws Exception { return toDouble(arg, defaultValue); }

    public static float toFloat(Object arg, float defaultValue) throws Exception { return CONVERTER.toFloat(arg, defaultValue); }

    public static boolean toBoolean(Object arg, boolean defaultValue) throws Exception { return CONVERTER.toBoolean(arg, defaultValue); }

    public static DateValue2 toDateValue(Object arg, DateValue2 defaultValue) throws Exception { return CONVERTER.toDateValue(arg, defaultValue); }

    public static DateValue2 toDate(Object arg, DateValue2 defaultValue) throws Exception { return toDateValue(arg, defaultValue); }

    public static DateValue2 convert(Object arg, DateValue2 defaultValue) throws Exception { return toDateValue(arg, defaultValue); }

    public static CalendarDate toDate(Object arg, CalendarDate defaultValue) throws Exception { return ValueConverter.asDate(arg, defaultValue); }
}
