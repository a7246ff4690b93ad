/*
 * Converts loosely typed values (text, boxed numbers, booleans, java.sql.Time, java.util.Date and
 * DateValue2) into primitives, dates and text. Each instance method returns the given default for
 * null, parses strings through one lazily cached DataTypeConverter, casts numbers to the target
 * type, maps true and false to 1 and 0, maps dates to milliseconds or ticks, and throws for any
 * other type. The static methods are aliases that run on one shared instance. Two byte helpers, a
 * one-octet length encoder and an array comparison, share the class but not the conversion path.
 */
package GardeZa;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;

public class ValueConverter {
    /**
     * Filled from the default instance on first use by getConverter and shared by every instance
     * and static method.
     */
    private static DataTypeConverter converter = null;

    /**
     * All string parsing and text formatting goes through here; if the default instance is itself
     * null, the field stays null and is read again on the next call.
     */
    private static DataTypeConverter getConverter() {
        if (converter == null) {
            converter = DataTypeConverter.defaultInstance;
        }
        return converter;
    }

    /**
     * Strings parse as Types.DOUBLE, numbers widen, true and false give 1 and 0, Time and Date
     * give epoch milliseconds, and any other type reaches the throw.
     */
    public double toDouble(Object arg, double defaultValue)
            throws Exception {
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {
            return ((Double) getConverter().convert(arg.toString(), Types.DOUBLE, 0)).doubleValue();

        } else if (arg instanceof DateValue2) {
            // A DateValue2 yields its tick count unchanged.
            return ((DateValue2) arg).getTicks();
        } else if (arg instanceof BigDecimal) {
            return ((BigDecimal) arg).doubleValue();
        } else if (arg instanceof Double) {
            return ((Double) arg).doubleValue();
        } else if (arg instanceof Float) {

            return ((Float) arg).doubleValue();
        } else if (arg instanceof Integer) {
            return ((Integer) arg).intValue();

        } else if (arg instanceof Long) {
            // Long to double rounds past 2^53, e.g. 9007199254740993 becomes 9007199254740992.0.
            return ((Long) arg).longValue();

        } else if (arg instanceof Short) {
            return ((Short) arg).intValue();

        } else if (arg instanceof Byte) {
            return ((Byte) arg).intValue();
        } else if (arg instanceof Boolean) {
            return ((((Boolean) arg).booleanValue()) ? 1 : 0);

        } else if (arg instanceof Time) {
            return ((Time) arg).getTime();
        } else if (arg instanceof Date) {
            return ((Date) arg).getTime();
        }
        // The message names the argument's runtime class and the target type.
        throw ErrorMessages.create("Function", ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
                new Object[] { arg.getClass().toString(), "Double" }), new Object[0]);
    }

    public float toFloat(Object arg, float defaultValue) throws Exception {
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {
            // The converter's result for Types.FLOAT is cast to Float, not converted.
            return ((Float) getConverter().convert(arg.toString(), Types.FLOAT, 0)).floatValue();

        } else if (arg instanceof DateValue2) {
            return ((DateValue2) arg).getTicks();
        } else if (arg instanceof BigDecimal) {
            return ((BigDecimal) arg).floatValue();
        } else if (arg instanceof Float) {
            return ((Float) arg).floatValue();
        } else if (arg instanceof Double) {

            return ((Double) arg).floatValue();
        } else if (arg instanceof Short) {
            return ((Short) arg).intValue();
        } else if (arg instanceof Integer) {

            return ((Integer) arg).intValue();

        } else if (arg instanceof Long) {
            return ((Long) arg).longValue();

        } else if (arg instanceof Byte) {

            return ((Byte) arg).intValue();
        } else if (arg instanceof Time) {
            return ((Time) arg).getTime();
        } else if (arg instanceof Date) {
            return ((Date) arg).getTime();
        } else if (arg instanceof Boolean) {
            return ((((Boolean) arg).booleanValue()) ? 1 : 0);
        }
        throw ErrorMessages.create("Function", ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
                new Object[] { arg.getClass().toString(), "Float" }), new Object[0]);
    }

    /**
     * Narrowing casts truncate toward zero and drop high bits: 3.9 gives 3, the Long 4294967297
     * gives 1, while a Double above 2147483647 stops at 2147483647 and NaN gives 0.
     */
    public int toInt(Object arg, int defaultValue) throws Exception {
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {
            return ((Integer) getConverter().convert(arg.toString(), Types.INTEGER, 0)).intValue();

        } else if (arg instanceof DateValue2) {
            return (int) ((DateValue2) arg).getTicks();
        } else if (arg instanceof BigDecimal) {
            // BigDecimal.intValue drops the fraction and keeps only the low 32 bits of the integer
            // part.
            return ((BigDecimal) arg).intValue();
        } else if (arg instanceof Integer) {
            return ((Integer) arg).intValue();
        } else if (arg instanceof Double) {
            return (int) ((Double) arg).doubleValue();

        } else if (arg instanceof Float) {
            return (int) ((Float) arg).floatValue();

        } else if (arg instanceof Long) {
            return (int) ((Long) arg).longValue();

        } else if (arg instanceof Short) {
            return ((Short) arg).intValue();

        } else if (arg instanceof Byte) {
            return ((Byte) arg).intValue();
        } else if (arg instanceof Time) {
            // Any instant more than about 24.8 days from the epoch exceeds int range, so only the
            // low 32 bits of its milliseconds remain.
            return (int) ((Time) arg).getTime();
        } else if (arg instanceof Date) {
            return (int) ((Date) arg).getTime();
        } else if (arg instanceof Boolean) {
            return ((((Boolean) arg).booleanValue()) ? 1 : 0);
        }
        throw ErrorMessages.create("Function", ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
                new Object[] { arg.getClass().toString(), "Integer" }), new Object[0]);
    }

    /**
     * Long, Integer, Short, Byte and BigDecimal inputs within range pass exactly; Double and Float
     * truncate toward zero, so -2.7 gives -2.
     */
    public long toLong(Object arg, long defaultValue) throws Exception {
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {
            // Strings parse as Types.BIGINT.
            return ((Long) getConverter().convert(arg.toString(), Types.BIGINT, 0)).longValue();

        } else if (arg instanceof DateValue2) {
            // Ticks are returned without a cast.
            return ((DateValue2) arg).getTicks();
        } else if (arg instanceof BigDecimal) {
            return ((BigDecimal) arg).longValue();
        } else if (arg instanceof Long) {
            return ((Long) arg).longValue();
        } else if (arg instanceof Double) {
            return (long) ((Double) arg).doubleValue();

        } else if (arg instanceof Float) {
            return (long) ((Float) arg).floatValue();

        } else if (arg instanceof Integer) {

            return ((Integer) arg).intValue();
        } else if (arg instanceof Short) {

            return ((Short) arg).intValue();

        } else if (arg instanceof Byte) {

            return ((Byte) arg).intValue();
        } else if (arg instanceof Time) {
            return ((Time) arg).getTime();
        } else if (arg instanceof Date) {
            return ((Date) arg).getTime();
        } else if (arg instanceof Boolean) {
            return ((((Boolean) arg).booleanValue()) ? 1 : 0);
        }

        throw ErrorMessages.create("Function", ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
                new Object[] { arg.getClass().toString(), "LONG" }), new Object[0]);
    }

    /**
     * Casts keep the low 16 bits: the Integer 70000 becomes 4464 and 32768 becomes -32768.
     */
    public short toShort(Object arg, short defaultValue) throws Exception {
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {
            // The converter's result for Types.SMALLINT is cast to Short.
            return ((Short) (getConverter().convert((String) arg, Types.SMALLINT, 0))).shortValue();

        } else if (arg instanceof DateValue2) {
            return (short) ((DateValue2) arg).getTicks();
        } else if (arg instanceof BigDecimal) {
            return ((BigDecimal) arg).shortValue();
        } else if (arg instanceof Short) {
            return ((Short) arg).shortValue();
        } else if (arg instanceof Double) {
            return (short) ((Double) arg).doubleValue();

        } else if (arg instanceof Float) {
            return (short) ((Float) arg).floatValue();

        } else if (arg instanceof Integer) {

            return (short) ((Integer) arg).intValue();
        } else if (arg instanceof Long) {

            return (short) ((Long) arg).longValue();

        } else if (arg instanceof Byte) {

            return (short) ((Byte) arg).intValue();
        } else if (arg instanceof Time) {
            return (short) ((Time) arg).getTime();
        } else if (arg instanceof Date) {
            return (short) ((Date) arg).getTime();
        } else if (arg instanceof Boolean) {
            return (short) ((((Boolean) arg).booleanValue()) ? 1 : 0);
        }

        throw ErrorMessages.create("Function", ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
                new Object[] { arg.getClass().toString(), "SHORT" }), new Object[0]);
    }

    /**
     * Casts keep the low 8 bits: 300 becomes 44 and 200 becomes -56; a Double passes through int
     * first, so 300.5 gives 44.
     */
    public byte toByte(Object arg, byte defaultValue) throws Exception {
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {
            return ((Byte) getConverter().convert(arg.toString(), Types.TINYINT, 0)).byteValue();

        } else if (arg instanceof DateValue2) {
            return (byte) ((DateValue2) arg).getTicks();
        } else if (arg instanceof BigDecimal) {
            // BigDecimal.byteValue follows the same low-bits rule after dropping the fraction.
            return ((BigDecimal) arg).byteValue();
        } else if (arg instanceof Integer) {
            return (byte) ((Integer) arg).intValue();
        } else if (arg instanceof Double) {
            return (byte) ((Double) arg).doubleValue();

        } else if (arg instanceof Float) {
            return (byte) ((Float) arg).floatValue();

        } else if (arg instanceof Long) {

            return (byte) ((Long) arg).longValue();
        } else if (arg instanceof Short) {

            return (byte) ((Short) arg).shortValue();

        } else if (arg instanceof Byte) {

            return ((Byte) arg).byteValue();
        } else if (arg instanceof Time) {
            return (byte) ((Time) arg).getTime();
        } else if (arg instanceof Date) {
            return (byte) ((Date) arg).getTime();
        } else if (arg instanceof Boolean) {
            return (byte) ((((Boolean) arg).booleanValue()) ? 1 : 0);
        }
        throw ErrorMessages.create("Function", ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
                new Object[] { arg.getClass().toString(), "BYTE" }), new Object[0]);
    }

    /**
     * Zero maps to false and anything else to true; strings go to the converter as Types.BOOLEAN,
     * and a Boolean passes through.
     */
    public boolean toBoolean(Object arg, boolean defaultValue) throws Exception {
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {
            return ((Boolean) getConverter().convert(arg.toString(), Types.BOOLEAN, 0)).booleanValue();

        } else if (arg instanceof DateValue2) {
            return ((DateValue2) arg).getTicks() != 0;
        } else if (arg instanceof BigDecimal) {
            // Going through double, 1E-400 underflows to 0.0 and reads false; Double.compare
            // treats -0.0 and NaN as different from 0.0, so both read true.
            return Double.compare(((BigDecimal) arg).doubleValue(), 0.0) != 0;
        } else if (arg instanceof Double) {
            return Double.compare(((Double) arg).doubleValue(), 0.0) != 0;
        } else if (arg instanceof Float) {
            return Float.compare(((Float) arg).floatValue(), 0) != 0;
        } else if (arg instanceof Integer) {
            return 0 != ((Integer) arg).intValue();
        } else if (arg instanceof Short) {
            return ((short) 0) != ((Short) arg).shortValue();
        } else if (arg instanceof Byte) {
            return ((byte) 0) != ((Byte) arg).byteValue();
        } else if (arg instanceof Long) {
            return 0 != ((Long) arg).longValue();
        } else if (arg instanceof Boolean) {
            return ((Boolean) arg).booleanValue();
        } else if (arg instanceof Time) {
            return 0 != ((Time) arg).getTime();
        } else if (arg instanceof Date) {
            return 0 != ((Date) arg).getTime();

        }

        throw ErrorMessages.create("Function", ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
                new Object[] { arg.getClass().toString(), "Boolean" }), new Object[0]);
    }

    /**
     * Strings go through toText and then DateValue2.parse; a DateValue2 is returned as the same
     * object; Boolean, BigDecimal and other types reach the throw.
     */
    public DateValue2 toDateValue(Object arg, DateValue2 defaultValue)
            throws Exception {
        if (arg == null) {
            return defaultValue;
        }
        if (arg instanceof String) {

            return DateValue2.parse(toText(arg, ""));

        } else if (arg instanceof DateValue2) {
            return (DateValue2) arg;
        } else if (arg instanceof Float) {
            // Numeric types go through toLong first, so 1.9f becomes the instant 1.
            return new DateValue2(toLong(arg, 0));
        } else if (arg instanceof Double) {
            return new DateValue2(toLong(arg, 0));
        } else if (arg instanceof Integer) {
            return new DateValue2(toLong(arg, 0));
        } else if (arg instanceof Short) {
            return new DateValue2(toLong(arg, 0));
        } else if (arg instanceof Byte) {
            return new DateValue2(toLong(arg, 0));
        } else if (arg instanceof Long) {
            return new DateValue2(toLong(arg, 0));
        } else if (arg instanceof Time) {
            // Order matters here: a Time is built from its milliseconds, a plain Date through the
            // Date constructor.
            return new DateValue2(((Time) arg).getTime());
        } else if (arg instanceof Date) {
            return new DateValue2((Date) arg);

        }

        throw ErrorMessages.create("Function", ErrorMessages.format("It doesn't support to convert the '{0}' to '{1}'.",
                new Object[] { arg.getClass().toString(), "Date" }), new Object[0]);
    }

    /**
     * The shared instance the static forms below convert with.
     */
    private static final ValueConverter INSTANCE = new ValueConverter();

    /**
     * Runs toText on the shared instance; toStr, asText, toStringValue and convert(Object, String)
     * all end here.
     */
    public static String asString(Object arg, String defaultValue) throws Exception { return INSTANCE.toText(arg, defaultValue); }

    /**
     * A null argument returns null.
     */
    public static String asString(Object arg) throws Exception { return asString(arg, null); }

    public static String toStr(Object arg, String defaultValue) throws Exception { return asString(arg, defaultValue); }

    /**
     * toInteger and toNumber route here too.
     */
    public static int asInt(Object arg, int defaultValue) throws Exception { return INSTANCE.toInt(arg, defaultValue); }

    public static int toInteger(Object arg, int defaultValue) throws Exception { return asInt(arg, defaultValue); }

    public static int toNumber(Object arg, int defaultValue) throws Exception { return asInt(arg, defaultValue); }

    public static long asLong(Object arg, long defaultValue) throws Exception { return INSTANCE.toLong(arg, defaultValue); }

    public static double asDouble(Object arg, double defaultValue) throws Exception { return INSTANCE.toDouble(arg, defaultValue); }

    public static String asText(Object arg, String defaultValue) throws Exception { return asString(arg, defaultValue); }

    public static String toStringValue(Object arg, String defaultValue) throws Exception { return asString(arg, defaultValue); }

    /**
     * The value as a date; the default stands in for null.
     */
    public static CalendarDate asDate(Object arg, CalendarDate defaultValue) throws Exception {
        // Null is passed as the default, so a null argument, or a conversion that gives null,
        // yields the caller's default.
        CalendarDate date = INSTANCE.toDateValue(arg, null);
        return date == null ? defaultValue : date;
    }

    public static CalendarDate convert(Object arg, CalendarDate defaultValue) throws Exception { return asDate(arg, defaultValue); }

    public static CalendarDate toDate(Object arg, CalendarDate defaultValue) throws Exception { return asDate(arg, defaultValue); }

    /**
     * Unlike the static toDate, the default goes straight through to toDateValue.
     */
    public DateValue2 toDate(Object arg, DateValue2 defaultValue) throws Exception { return toDateValue(arg, defaultValue); }

    public static String convert(Object arg, String defaultValue) throws Exception { return asString(arg, defaultValue); }

    /**
     * Text converted to the value of the SQL type by the shared converter.
     */
    public static Object convert(String value, int sqlType, int length) throws Exception {
        // No null handling of its own; the value, type and length pass straight to the shared
        // converter.
        return getConverter().convert(value, sqlType, length);
    }

    public static Object convert(String value, int sqlType, int length, boolean assumeGmt) throws Exception {
        // The extra flag is forwarded unchanged.
        return getConverter().convert(value, sqlType, length, assumeGmt);
    }

    /**
     * The length of an EdDSA context as the one octet that precedes it.
     */
    public static byte[] encodeLength(int length) {
        // Lengths 0 to 255 fit exactly; the cast keeps only the low 8 bits, so 256 gives 0.
        return new byte[] { (byte) length };
    }

    /**
     * Compares in time independent of where the arrays differ.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        // Arrays of different lengths compare unequal.
        return java.security.MessageDigest.isEqual(a, b);
    }

    /**
     * Every non-null argument, a String included, goes to formatValue, so the converter decides
     * the text.
     */
    public String toText(Object arg, String defaultValue) throws Exception {
        if (arg == null) {
            // Null returns defaultValue.
            return defaultValue;
        }
        return getConverter().formatValue(arg);
    }
}
