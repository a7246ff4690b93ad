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

    /**
     * A column of a synonym, in the order of DatabaseMetaData.getColumns: the catalog, schema and
     * table still describe the target table; the synonym's name is kept as the table alias. Scope
     * (SCOPE_CATALOG) and source type (SOURCE_DATA_TYPE) are kept in the flags (the extra information).
     */
    public ColumnInfo(String catalogName, String schemaName, String tableName, String synonymOwner,
            String synonymName, String typeName, String columnName, String remarks, int sqlType, int size,
            int decimalDigits, int radix, int nullable, String defaultValue, int ordinal, int charOctetLength,
            String scope, String sourceType, boolean primaryKey, boolean identity, String comment,
            boolean autoIncrement, java.util.Hashtable flags) {
        super(ordinal, sqlType, catalogName, schemaName, tableName, synonymName, columnName, columnName, typeName,
                size, size, decimalDigits, remarks != null ? remarks : comment, autoIncrement || identity, false,
                false, nullable != java.sql.DatabaseMetaData.columnNoNulls, false, primaryKey, false, defaultValue,
                null, flags);
    }
}
