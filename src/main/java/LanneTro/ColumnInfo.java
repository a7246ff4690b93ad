/*
 * Holds one column's metadata and turns it into a Vector whose elements follow the constructor's
 * parameter order.
 */
package LanneTro;

import java.util.Vector;

class ColumnInfo
{
    String name;
    int type;
    int size;
    String schema;
    String table;
    String catalog;
    int scale;
    int radix;
    int nullable;
    /**
     * -1 marks an absent value, and toVector emits null for it.
     */
    int maxLength;
    int ordinal;
    int position;
    String remarks;
    /**
     * -1 marks an absent value, and toVector emits null for it.
     */
    int decimalDigits;
    /**
     * -1 marks an absent value, and toVector emits null for it.
     */
    int charOctets;
    String defaultValue;
    String isNullableText;
    String autoIncrement;
    int sqlType;
    int flags;
    int extra;

    public ColumnInfo(String name, int type, int size, String schema, String table, String catalog, int scale, int radix, int nullable, int maxLength, int ordinal,
            int position, String remarks, int decimalDigits, int charOctets, String defaultValue, String isNullableText,
                      String autoIncrement, int sqlType, int flags, int extra)
    {
        this.name = name;
        this.type = type;
        this.size = size;
        this.schema = schema;
        this.table = table;
        this.catalog = catalog;
        this.scale = scale;
        this.radix = radix;
        this.nullable = nullable;
        this.maxLength = maxLength;
        this.ordinal = ordinal;
        this.position = position;
        this.remarks = remarks;
        this.decimalDigits = decimalDigits;
        this.charOctets = charOctets;
        this.defaultValue = defaultValue;
        this.isNullableText = isNullableText;
        this.autoIncrement = autoIncrement;
        this.sqlType = sqlType;
        this.flags = flags;
        this.extra = extra;
    }

    public Vector toVector()
    {
        // The Vector gets 21 elements in constructor order, with the int fields boxed to Integer.
        Vector result = new Vector();
        result.add(this.name);
        result.add(this.type);
        result.add(this.size);
        result.add(this.schema);
        result.add(this.table);
        result.add(this.catalog);
        result.add(this.scale);
        result.add(this.radix);
        result.add(this.nullable);

        // maxLength, decimalDigits and charOctets each become null when they hold -1. For example,
        // maxLength -1 gives null, while 0 gives the Integer 0.
        if (this.maxLength == -1)
            result.add(null);
        else
            result.add(this.maxLength);

        result.add(this.ordinal);
        result.add(this.position);
        result.add(this.remarks);

        if (this.decimalDigits == -1)
            result.add(null);
        else
            result.add(this.decimalDigits);

        if (this.charOctets == -1)
            result.add(null);
        else
            result.add(this.charOctets);

        result.add(this.defaultValue);
        result.add(this.isNullableText);
        result.add(this.autoIncrement);
        result.add(this.sqlType);
        result.add(this.flags);
        result.add(this.extra);

        return result;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getType()
    {
        return type;
    }
}
