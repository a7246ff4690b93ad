package GardeZa;

/**
 * A column as the cache and the SQL dialects describe it.
 */
public class ColumnInfo extends Column {
    public ColumnInfo(String name, int dataType, int columnSize) {
        super(name, dataType, columnSize);
    }

    /**
     * A copy of the base column at another position.
     */
    public ColumnInfo(int ordinal, ColumnInfo base) {
        super(ordinal, base);
    }
}
