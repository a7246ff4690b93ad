/*
 * Pairs a java.sql.Types code and an optional name with a value, converting the value toward that
 * type once when the object is built. The conversion in convertValue relies on switch
 * fall-through: when one parse fails, control drops into the next case and tries that case's
 * conversion. The chain ends in the date case, which returns the original value if its parse
 * throws. Type and value are fixed after construction; only the name can change.
 */
package LanneTro;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParsePosition;

class TypedValue {
    /**
     * Holds the type code exactly as passed; it is not adjusted when conversion falls through to
     * another case.
     */
    private int type;

    private Object value;

    private String name;


    public TypedValue(int type, Object value) {
        this.type = type;
        // Conversion happens here, so getValue returns the converted object rather than the one
        // passed in.
        this.value = this.convertValue(type, value);
    }

    public TypedValue(String name,int type, Object value) {
        this.type = type;
        this.value = this.convertValue(type, value);
        this.name = name;
    }


    private Object convertValue(int type, Object
                                value) {
        // null stays null for every type. Each case returns at its first success, and a failed
        // parse leaves its catch and falls into the next case label.
        if (value == null) return null;
        Class clazz = value.getClass();
        switch (type) {
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                try {
                    // A Boolean becomes 1 or 0. Other values are parsed from their text, so "42"
                    // gives an Integer 42 even for BIGINT, while "5000000000" overflows int and
                    // falls into BOOLEAN.
                    if (clazz == Boolean.class || clazz == boolean.class) {
                        return ((Boolean)value).booleanValue() ? 1 : 0;
                    }
                    return Integer.parseInt(value.toString());
                }
                catch (Exception ex) {
                    // not an integer: handled like a boolean below
                }
            case Types.BOOLEAN:
                // "true" and "false" in any letter case become 1 and 0. Other strings and objects
                // are returned unchanged, so "abc" given as INTEGER stays "abc".
                if (clazz == String.class) {
                    if (StringUtil.equalsIgnoreCase("true", value.
                            toString())) {
                        return 1;
                    }
                    if (StringUtil.equalsIgnoreCase("false", value.
                            toString())) {
                        return 0;
                    }
                }
                if (clazz == Boolean.class) {
                    return ((Boolean)value).booleanValue() ? 1 : 0;
                }
                return value;
            case Types.VARCHAR:
                if (clazz == String.class) {
                    return value;
                }
                return value.toString();
            case Types.DOUBLE:
                if (clazz == double.class) {
                    return value;
                }
                // If parsing fails, control falls into the DECIMAL case, then TIME, then DATE.
                try {
                    return Double.parseDouble(value.toString());
                }
                catch (Exception ex) {
                    // not a double: tried as a decimal below
                }
            case Types.DECIMAL:
                if (clazz == Number.class) {
                    return value;
                }
                try {
                    // With setParseBigDecimal, the parse yields a BigDecimal. Parsing with a
                    // ParsePosition returns null instead of throwing when no number starts the
                    // text, and stops at the first unusable character, so "12abc" gives 12.
                    // Grouping symbols follow the default locale.
                    DecimalFormat ndf =
                            new DecimalFormat();
                    ndf.setParseBigDecimal(true);
                    Number parsed = ndf.parse(value.toString(),
                                     new ParsePosition(0));
                    if (parsed != null) return parsed;
                }
                catch (Exception ex) {
                    // not a decimal: tried as a time below
                }
            case Types.TIME:
                if (clazz == Time.class) {
                    return value;
                }
                try {
                    // Time.parse is the static date-text parser inherited from java.util.Date and
                    // returns epoch milliseconds. Unparsable text throws and falls into the DATE
                    // case.
                    return new Time(Time.parse(value.toString()));
                }
                catch (Exception ex) {
                    // not a time: tried as a timestamp below
                }
            case Types.DATE:
            case Types.TIMESTAMP:
                if (clazz == Timestamp.class) {
                    return value;
                }
                try {
                    // The value's text goes to Context3.parse, and if anything here throws, the
                    // original object is returned unchanged.
                    Context3 vDate = Context3.parse(
                            value.toString());
                    Timestamp vTime = new Timestamp(vDate.
                            getDate().getTime());
                    return vTime;
                }
                catch (Exception ex) {
                    return value;
                }
            default:
                return value;
        }
    }


    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * An empty name counts as no name, the same as null.
     */
    public boolean hasName() {
        return this.name != null && this.name.length() > 0;
    }

}
