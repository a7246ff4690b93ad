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

    // The default value is kept with the extra information, where getDefaultValue reads it.
    private static Hashtable defaultInfo(String defaultValue)
    {
        if (defaultValue == null)
            return null;
        Hashtable info = new Hashtable();
        info.put("DefaultValue", defaultValue);
        return info;
    }

    public String g() { return getName(); }

    public String getMappedName() { return getName(); }

    public String getSourceAlias() { return getTableAlias(); }

    public boolean isIndexed() { return isKey(); }
}
