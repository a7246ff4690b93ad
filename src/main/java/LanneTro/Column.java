package LanneTro;

import java.util.Hashtable;

/**
 * Column metadata as the result and script classes build it: a ColumnInfo2 whose default value
 * is given with it.
 */
public class Column extends ColumnInfo2
{
    /**
     * The flags follow ColumnInfo2's order: generated, owned by the database, hidden, nullable,
     * read-only, key, auto-increment.
     */
    public Column(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias,
            String columnName, int dataType, int columnSize, int precision, int scale, String dataTypeName,
            boolean dbGenerated, boolean ownedByDb, boolean hidden, boolean nullable, boolean readOnly, boolean key,
            boolean autoIncrement, String description, String reference, String defaultValue)
    {
        super(ordinal, columnName, catalogName, schemaName, tableName, tableAlias, columnName, columnName, dataType,
                columnSize, precision, scale, dataTypeName, dbGenerated, ownedByDb, hidden, nullable, readOnly, key,
                autoIncrement, description, reference, defaultInfo(defaultValue));
    }

    public Column(int ordinal, String id, String catalogName, String schemaName, String tableName, String tableAlias,
            String columnName, String columnAlias, int dataType, int columnSize, int precision, int scale,
            String dataTypeName, boolean dbGenerated, boolean ownedByDb, boolean hidden, boolean nullable,
            boolean readOnly, boolean key, boolean autoIncrement, String description, String reference,
            Hashtable extraInfo)
    {
        super(ordinal, id, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType,
                columnSize, precision, scale, dataTypeName, dbGenerated, ownedByDb, hidden, nullable, readOnly, key,
                autoIncrement, description, reference, extraInfo);
    }

    /**
     * A column bound to a result column: the source names stand beside the column's own, with the
     * nullability as JDBC numbers it and the display size as the column size. The table of the
     * column is the source it is shown under in the query (a derived table's, not the base table
     * inside it), by which the statement groups the result's columns; the base table and column
     * names, case sensitivity, searchability, sign and currency are not kept. The default value is
     * kept with the extra information.
     */
    public Column(String catalogName, String schemaName, String baseTableName, String baseColumnName,
            String sourceName, String sourceAlias, String columnName, String columnAlias, int dataType,
            String dataTypeName, int precision, int scale, int displaySize, int nullable, boolean autoIncrement,
            boolean caseSensitive, boolean readOnly, boolean searchable, boolean signed, boolean currency,
            String description, String defaultValue, Hashtable extraInfo)
    {
        super(0, sourceName, catalogName, schemaName, sourceName, sourceAlias, columnName, columnAlias, dataType,
                displaySize, precision, scale, dataTypeName, false, false, false, nullable != 0, readOnly, false,
                autoIncrement, description, null, defaultInfo(extraInfo, defaultValue));
    }

    public Column(int ordinal, Column column)
    {
        super(ordinal, column);
    }

    public Column(String name, String alias)
    {
        super(name, alias);
    }

    public Column(String name, int dataType, int columnSize)
    {
        super(name, dataType, columnSize);
    }

    /**
     * A column of no position under the given schema and table, of the given type and size.
     */
    public Column(String schemaName, String tableName, String columnName, String columnAlias, int dataType,
            int columnSize)
    {
        super(0, columnName, null, schemaName, tableName, null, columnName, columnAlias, dataType, columnSize,
                columnSize, 0, SchemaMetadata.getTypeName(dataType), false, false, false, true, false, false, false,
                null, null, null);
    }

    // The default value is kept with the extra information, where getDefaultValue reads it.
    private static Hashtable defaultInfo(String defaultValue)
    {
        if (defaultValue == null)
            return null;
        Hashtable info = new Hashtable();
        info.put("DefaultValue", defaultValue);
        return info;
    }

    private static Hashtable defaultInfo(Hashtable extraInfo, String defaultValue)
    {
        Hashtable info = extraInfo == null ? new Hashtable() : new Hashtable(extraInfo);
        if (defaultValue != null)
            info.put("DefaultValue", defaultValue);
        return info;
    }

    public String getMappedName() { return getName(); }

    public String getSourceAlias() { return getTableAlias(); }

    public boolean isIndexed() { return isKey(); }
}
