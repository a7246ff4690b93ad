package GardeZa;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A named statement parameter: its value, its SQL type (java.sql.Types) and its direction
 * (DIRECTION_IN, DIRECTION_OUT or DIRECTION_INOUT); getValueText formats the value by type.
 */
public class ParameterDeclaration {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static final int DIRECTION_IN = 0;
    public static final int DIRECTION_OUT = 1;
    public static final int DIRECTION_INOUT = 2;
    private String name;
    private int dataType;
    private int direction;
    private Object value;
    private String[] formats = null;

    public ParameterDeclaration(String name, Object value) {
        // The default type is 12, Types.VARCHAR.
        this(name, 12 /*Types.VARCHAR*/, DIRECTION_IN, value);
    }

    public ParameterDeclaration(String name, int dataType, Object value) {
        this(name, dataType, DIRECTION_IN, value);
    }

    public ParameterDeclaration(String name, int dataType, int direction, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.direction = direction;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() { return getName(); }

    public void setName(String value) {
        this.name = value;
    }

    public int getDataType() {
        return this.dataType;
    }

    public int getType() { return getDataType(); }

    public void setDataType(int value) {
        this.dataType = value;
    }

    public void setSqlType(int value) { setDataType(value); }

    public void setType(int value) { setDataType(value); }

    /**
     * The name of the SQL type, such as VARCHAR.
     */
    public String getTypeName() {
        return java.sql.JDBCType.valueOf(this.dataType).getName();
    }

    public int getDirection() {
        return this.direction;
    }

    public void setDirection(int value) {
        this.direction = value;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object newValue) {
        this.value = newValue;
    }

    public void setFormats(String[] formats) {
        this.formats = formats;
    }

    public void setDateFormats(String[] formats) { setFormats(formats); }

    public String getValueText() {
        return toString(Locale.US);
    }

    public String getText() { return getValueText(); }

    /**
     * Null stays null and strings are returned as they are; anything else uses the first format,
     * or DATE_FORMAT when no formats are set.
     */
    public String toString(Locale locale) {
        if (this.value == null) {
            return null;
        } else if (this.value instanceof String) {
            return (String) this.value;
        } else {
            return formatValue(this.value, (this.formats != null && this.formats.length > 0)
                    ? this.formats[0] : DATE_FORMAT);
        }
    }

    @Override
    public Object clone() {
        // The formats array is not carried into the clone.
        return new ParameterDeclaration(this.name, this.dataType, this.direction, this.value);
    }

    private static String formatValue(Object o, String f) {
        if (o instanceof CalendarDate) {
            return ((CalendarDate) o).format(f);
        } else if (o instanceof Date || o instanceof Timestamp) {
            return (new SimpleDateFormat(f)).format(o);
        } else if (o instanceof byte[]) {
            return toHex((byte[]) o);
        } else {
            return o.toString();
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Two lowercase hex digits per byte, high nibble first: byte 0xAF gives "af".
            sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >> 4]).append(HEX_DIGITS[bytes[i] & 0xf]);
        }
        return sb.toString();
    }
}
