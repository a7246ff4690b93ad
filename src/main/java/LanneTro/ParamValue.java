/*
 * Holds a named parameter value with a type code, a direction and optional format patterns, and
 * renders the value as text. Strings pass through unchanged. Context3 values and dates use the
 * first format or a default date pattern, byte arrays become lowercase hex, and anything else uses
 * toString.
 */
package LanneTro;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ParamValue {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Direction codes; the two shorter constructors default the direction to TYPE_A.
     */
    public static final int TYPE_A = 0;
    public static final int TYPE_B = 1;
    public static final int TYPE_C = 2;
    private String name;
    private int size;
    private int scale;
    private Object value;
    /**
     * Optional; only the first entry is used, as the pattern for Context3 values and dates.
     */
    private String[] formats = null;

    public ParamValue(String name, Object value) {
        this(name, 12 /*Types.VARCHAR*/, TYPE_A, value);
    }

    public ParamValue(String name, int size, Object value) {
        this(name, size, TYPE_A, value);
    }

    public ParamValue(String name, int size, int scale, Object value) {
        this.name = name;
        this.size = size;
        this.scale = scale;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public int getSize() {
        return this.size;
    }

    /**
     * The SQL type of the value, from java.sql.Types; it is kept as the size.
     */
    public int getType() { return getSize(); }

    public void setSize(int value) {
        this.size = value;
    }

    public int getScale() {
        return this.scale;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object newValue) {
        this.value = newValue;
    }

    public void setScale(int value) {
        this.scale = value;
    }

    /** The parameter's direction: TYPE_A (in), TYPE_B (out) or TYPE_C (in and out). */
    public int getDirection() { return getScale(); }

    public void setFormats(String[] formats) {
        this.formats = formats;
    }

    public String toDisplayString() {
        return toString(Locale.US);
    }

    public String getDisplayValue() { return toDisplayString(); }

    public String getValueString() { return toDisplayString(); }

    /**
     * A null value gives null rather than an empty string, and a String value ignores the formats.
     */
    public String toString(Locale locale) {
        if (this.value == null) {
            return null;
        } else if (this.value instanceof String) {
            return (String) this.value;
        } else {
            // With formats {"dd.MM.yyyy"} a Date is printed by that pattern; with formats null or
            // empty, yyyy-MM-dd HH:mm:ss is used instead.
            return formatValue(this.value, locale, (this.formats != null && this.formats.length > 0)
                    ? this.formats[0] : DATE_FORMAT);
        }
    }

    @Override
    public Object clone() {
        return new ParamValue(this.name, this.size, this.scale, this.value);
    }

    private static String formatValue(Object o, Locale locale, String f) {
        if (o == null) {
            return "";
        } else if (o instanceof Context3) {
            return ((Context3) o).format(f);
        } else if (o instanceof Date || o instanceof Timestamp) {
            // A new SimpleDateFormat is built on every call.
            return (new SimpleDateFormat(f)).format(o);
        } else if (o instanceof byte[]) {
            return toHex((byte[]) o);
        } else {
            return o.toString();
        }
    }

    /**
     * Each byte gives two lowercase digits, high nibble first, so {0x00, 0xA5} becomes "00a5".
     * Masking with 0xf0 before the shift keeps a negative byte from giving an index outside 0 to
     * 15.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >> 4]).append(HEX_DIGITS[bytes[i] & 0xf]);
            }
            return sb.toString();
        }
    }
}
