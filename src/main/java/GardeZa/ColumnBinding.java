package GardeZa;

/**
 * The description of a result column as the TDS server writes it: name, SQL and TDS type, size,
 * precision, scale and radix, and the nullable, read-only, key, auto-increment and hidden flags.
 */
public class ColumnBinding {
    public String name;
    public int type;
    public byte tdsType;
    public int size;
    public int length;
    public int precision;
    public int scale;
    public int radix;
    public boolean nullable = true;
    public boolean readOnly;
    public boolean isKey;
    public boolean autoIncrement;
    public boolean hidden;

    public ColumnBinding() {
    }

    /**
     * Takes the description of a column of a table.
     */
    public ColumnBinding(Column column) {
        this.name = column.getName();
        this.type = column.getType();
        this.size = column.getSize();
        this.length = column.getSize();
        this.precision = column.getPrecision();
        this.scale = column.getScale();
        this.nullable = column.isNullable();
        this.readOnly = column.isReadOnly();
        this.isKey = column.isKey();
        this.autoIncrement = column.isAutoIncrement();
        this.hidden = column.isHidden();
    }
}
