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
    public ColumnInfo(int ordinal, Column base) {
        super(ordinal, base);
    }

    /**
     * A copy of the base column at another position, under other catalog, schema, name and label.
     */
    public ColumnInfo(int ordinal, String catalogName, String schemaName, String columnName, String columnAlias,
            ColumnInfo base) {
        super(ordinal, base.getId(), catalogName, schemaName, base.getTableName(), base.getTableAlias(), columnName,
                columnAlias, base.getDataType(), base.getStorageKind(), base.getColumnSize(), base.getPrecision(),
                base.getScale(), base.getDataTypeName(), base.isDbGenerated(), base.isOwnedByDb(), base.isHidden(),
                base.isNullable(), base.isReadonly(), base.isKey(), base.isAutoIncrement(), base.getDescription(),
                base.getReference(), base.getExtraInfo());
    }
}
