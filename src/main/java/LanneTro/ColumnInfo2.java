package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Describes one column of a table or result: where it comes from, its name and label, its SQL type
 * and its flags. Extra information (IsPseudoColumn, InternalTableName, ...) is kept as strings in
 * a table of its own. Instances are not changed once built; a changed column is a new instance.
 */
public class ColumnInfo2
{
    private int ordinal;
    private String id;
    private String catalogName;
    private String schemaName;
    private String tableName;
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private int dataType;
    private int columnSize;
    private int precision;
    private int scale;
    private String dataTypeName;
    private boolean dbGenerated;
    private boolean ownedByDb;
    private boolean hidden;
    private boolean nullable;
    private boolean readOnly;
    private boolean key;
    private boolean autoIncrement;
    private boolean writable;
    private int streamMode;
    private String description;
    private String reference;
    private Hashtable extraInfo;

    public ColumnInfo2(int ordinal, String id, String catalogName, String schemaName, String tableName,
            String tableAlias, String columnName, String columnAlias, int dataType, int columnSize, int precision,
            int scale, String dataTypeName, boolean dbGenerated, boolean ownedByDb, boolean hidden,
            boolean nullable, boolean readOnly, boolean key, boolean autoIncrement, String description,
            String reference, Hashtable extraInfo)
    {
        this.ordinal = ordinal;
        this.id = id;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
        this.dataType = dataType;
        this.columnSize = columnSize;
        this.precision = precision;
        this.scale = scale;
        this.dataTypeName = dataTypeName;
        this.dbGenerated = dbGenerated;
        this.ownedByDb = ownedByDb;
        this.hidden = hidden;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.key = key;
        this.autoIncrement = autoIncrement;
        this.writable = !readOnly;
        this.description = description;
        this.reference = reference;
        this.extraInfo = extraInfo;
    }

    /**
     * A column described by the provider's metadata: with the binary mode in which its values are
     * read, and whether it can be updated.
     */
    public ColumnInfo2(int ordinal, String id, String catalogName, String schemaName, String tableName,
            String tableAlias, String columnName, String columnAlias, int dataType, int streamMode, int columnSize,
            int precision, int scale, String dataTypeName, boolean autoIncrement, boolean readOnly, boolean hidden,
            boolean nullable, boolean writable, boolean key, boolean ownedByDb, String description, String reference,
            Hashtable extraInfo)
    {
        this(ordinal, id, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType,
                columnSize, precision, scale, dataTypeName, false, ownedByDb, hidden, nullable, readOnly, key,
                autoIncrement, description, reference, extraInfo);
        this.writable = writable;
        this.streamMode = streamMode;
    }

    /**
     * A copy of the column at another position.
     */
    /**
     * A column as the connection lists it: the type name after the type, and the unique flag and
     * default value kept with the extra information. Searchability follows from the type.
     */
    public ColumnInfo2(int ordinal, String id, String catalogName, String schemaName, String tableName,
            String tableAlias, String columnName, String columnAlias, int dataType, String dataTypeName,
            int columnSize, int scale, int precision, boolean autoIncrement, boolean readOnly, boolean hidden,
            boolean nullable, boolean unique, boolean key, boolean searchable, String description,
            String reference, String defaultValue)
    {
        this(ordinal, id, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType,
                columnSize, precision, scale, dataTypeName, false, false, hidden, nullable, readOnly, key,
                autoIncrement, description, reference, new Hashtable());
        if (unique)
            this.extraInfo.put("IsUnique", "true");
        if (defaultValue != null)
            this.extraInfo.put("DefaultValue", defaultValue);
    }

    /**
     * The same without a catalog, the name standing for the column and its label.
     */
    public ColumnInfo2(int ordinal, String id, String columnName, String schemaName, String tableName,
            String columnAlias, int dataType, String dataTypeName, int columnSize, int scale, int precision,
            boolean autoIncrement, boolean readOnly, boolean hidden, boolean nullable, boolean unique, boolean key,
            boolean searchable, String description, String reference, String defaultValue)
    {
        this(ordinal, id, null, schemaName, tableName, null, columnName, columnAlias, dataType, dataTypeName,
                columnSize, scale, precision, autoIncrement, readOnly, hidden, nullable, unique, key, searchable,
                description, reference, defaultValue);
    }

    /**
     * A column as a metadata reader rebuilds it, named first and its position near the end. The
     * column holds one table and one column name, so the base table and base column names are not
     * kept apart from them; an identity column counts as auto-increment.
     */
    public ColumnInfo2(String id, String columnAlias, String catalogName, String schemaName, String tableName,
            String baseTableName, String columnName, String baseColumnName, int dataType, int columnSize,
            int precision, int scale, boolean nullable, boolean readOnly, boolean autoIncrement,
            String defaultValue, String description, boolean unique, boolean key, boolean identity, int ordinal,
            String dataTypeName, Hashtable extraInfo)
    {
        this(ordinal, id, catalogName, schemaName, tableName, null, columnName, columnAlias, dataType, columnSize,
                precision, scale, dataTypeName, false, false, false, nullable, readOnly, key,
                autoIncrement || identity, description, null,
                extraInfo == null ? new Hashtable() : new Hashtable(extraInfo));
        if (unique)
            this.extraInfo.put("IsUnique", "true");
        if (defaultValue != null)
            this.extraInfo.put("DefaultValue", defaultValue);
    }

    /**
     * A column described in ResultSetMetaData terms. Radix, case sensitivity, searchability,
     * currency and sign follow from the data type here, so they are not kept; sqlType repeats the
     * type, and nullable is a ResultSetMetaData nullability code.
     */
    public ColumnInfo2(String catalogName, String schemaName, String tableName, String columnName, String id,
            String tableAlias, int dataType, String columnAlias, int sqlType, int precision, int scale, int radix,
            int nullable, String description, String defaultValue, boolean autoIncrement, boolean nested,
            boolean caseSensitive, boolean searchable, boolean currency, boolean signed, boolean readOnly,
            boolean writable)
    {
        this(0, id, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType, 0, precision,
                scale, null, false, false, false, nullable != 0, readOnly, false, autoIncrement, description, null,
                new Hashtable());
        this.writable = writable;
        if (defaultValue != null)
            this.extraInfo.put("DefaultValue", defaultValue);
    }

    public ColumnInfo2(int ordinal, ColumnInfo2 c)
    {
        this(ordinal, c.id, c.catalogName, c.schemaName, c.tableName, c.tableAlias, c.columnName, c.columnAlias,
                c.dataType, c.columnSize, c.precision, c.scale, c.dataTypeName, c.dbGenerated, c.ownedByDb, c.hidden,
                c.nullable, c.readOnly, c.key, c.autoIncrement, c.description, c.reference, c.extraInfo);
        this.writable = c.writable;
        this.streamMode = c.streamMode;
    }

    /**
     * A copy of the column at another position, under another type, type name, name and alias.
     */
    public ColumnInfo2(int ordinal, int dataType, String dataTypeName, String columnName, String columnAlias, ColumnInfo2 c)
    {
        this(ordinal, c.id, c.catalogName, c.schemaName, c.tableName, c.tableAlias, columnName, columnAlias,
                dataType, c.columnSize, c.precision, c.scale, dataTypeName, c.dbGenerated, c.ownedByDb, c.hidden,
                c.nullable, c.readOnly, c.key, c.autoIncrement, c.description, c.reference, c.extraInfo);
        this.writable = c.writable;
        this.streamMode = c.streamMode;
    }

    /**
     * A copy of the column at another position, under another id, schema and table alias.
     */
    public ColumnInfo2(int ordinal, String id, String schemaName, String tableAlias, ColumnInfo2 c)
    {
        this(ordinal, id, c.catalogName, schemaName, c.tableName, tableAlias, c.columnName, c.columnAlias,
                c.dataType, c.columnSize, c.precision, c.scale, c.dataTypeName, c.dbGenerated, c.ownedByDb, c.hidden,
                c.nullable, c.readOnly, c.key, c.autoIncrement, c.description, c.reference, c.extraInfo);
        this.writable = c.writable;
        this.streamMode = c.streamMode;
    }

    /**
     * A copy of the column at another position, under another id, table alias, type and alias, as
     * a select column bound to it takes it.
     */
    public ColumnInfo2(int ordinal, String id, String tableAlias, int dataType, String columnAlias, ColumnInfo2 c)
    {
        this(ordinal, id, c.catalogName, c.schemaName, c.tableName, tableAlias, c.columnName, columnAlias,
                dataType, c.columnSize, c.precision, c.scale, c.dataTypeName, c.dbGenerated, c.ownedByDb, c.hidden,
                c.nullable, c.readOnly, c.key, c.autoIncrement, c.description, c.reference, c.extraInfo);
        this.writable = c.writable;
        this.streamMode = c.streamMode;
    }

    /**
     * A copy of the column with other extra information.
     */
    public ColumnInfo2(ColumnInfo2 c, Hashtable extraInfo)
    {
        this(c.ordinal, c.id, c.catalogName, c.schemaName, c.tableName, c.tableAlias, c.columnName, c.columnAlias,
                c.dataType, c.columnSize, c.precision, c.scale, c.dataTypeName, c.dbGenerated, c.ownedByDb, c.hidden,
                c.nullable, c.readOnly, c.key, c.autoIncrement, c.description, c.reference, extraInfo);
        this.writable = c.writable;
        this.streamMode = c.streamMode;
    }

    /**
     * A column that belongs to no table, such as a computed one.
     */
    public ColumnInfo2(String name, String alias, int dataType, int columnSize)
    {
        this(0, name, null, null, null, null, name, alias, dataType, columnSize, columnSize, 0,
                SchemaMetadata.getTypeName(dataType), false, false, false, true, false, false, false, null, null, null);
    }

    public ColumnInfo2(String name, int dataType, int columnSize)
    {
        this(name, name, dataType, columnSize);
    }

    /**
     * A named column of no known type, taken as a string.
     */
    public ColumnInfo2(String name, String alias)
    {
        this(name, alias, 12 /* Types.VARCHAR */, 2000);
    }

    public int getOrdinal()
    {
        return ordinal;
    }

    public int getPosition() { return getOrdinal(); }

    public int getIndex() { return getOrdinal(); }

    public String getId()
    {
        return id;
    }

    public String getDataSource() { return getId(); }

    public String getSourceName() { return getId(); }

    public String getSourceAlias() { return getTableAlias(); }

    public String getCatalogName()
    {
        return catalogName;
    }

    public String getCatalog() { return getCatalogName(); }

    public String getBaseCatalogName() { return getCatalogName(); }

    public String getSchemaName()
    {
        return schemaName;
    }

    public String getSchema() { return getSchemaName(); }

    public String getBaseSchemaName() { return getSchemaName(); }

    public String getTableName()
    {
        return tableName;
    }

    public String getTable() { return getTableName(); }

    public String getBaseTableName() { return getTableName(); }

    public String getBaseTable() { return getTableName(); }

    public String getOwner() { return getTableName(); }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getName() { return getColumnName(); }

    public String getBaseColumnName() { return getColumnName(); }

    public String getParameterName() { return getColumnName(); }

    /**
     * The alias as given, which may be null.
     */
    public String getColumnAlias()
    {
        return columnAlias;
    }

    public String getColumnLabel() { return getColumnAlias(); }

    /**
     * The name the column shows under: its alias, or its name when it has none.
     */
    public String getLabel()
    {
        return (columnAlias == null || columnAlias.length() == 0) ? columnName : columnAlias;
    }

    public String getAlias() { return getLabel(); }

    public String getDisplayName() { return getLabel(); }

    public int getDataType()
    {
        return dataType;
    }

    public int getSqlType() { return getDataType(); }

    public int getType() { return getDataType(); }

    public int getTypeCode() { return getDataType(); }

    public int getTypeInfo() { return getDataType(); }

    public int getTypeIndex() { return getDataType(); }

    public String getDataTypeName()
    {
        return dataTypeName;
    }

    public String getTypeName() { return getDataTypeName(); }

    public String getTypeLabel() { return getDataTypeName(); }

    /**
     * The Java class that values of the column are given as.
     */
    public String getClassName()
    {
        return SchemaMetadata.javaClassForType(dataType);
    }

    public int getColumnSize()
    {
        return columnSize;
    }

    public int getSize() { return getColumnSize(); }

    /** A negative column size stands for a column of unlimited length. */
    public boolean isUnlimitedLength() { return columnSize < 0; }

    public int getLength() { return getColumnSize(); }

    public int getWidth() { return getColumnSize(); }

    public int getDisplaySize() { return getColumnSize(); }

    public int getCharOctetLength() { return getColumnSize(); }

    public int getPrecision()
    {
        return precision;
    }

    public int getNumericPrecision() { return getPrecision(); }

    public int getScale()
    {
        return scale;
    }

    public int getNumericScale() { return getScale(); }

    public int getDecimals() { return getScale(); }

    public int getDecimalDigits() { return getScale(); }

    /**
     * The radix of the precision: 10 for numeric types; other types have none.
     */
    public int getRadix()
    {
        return isSigned() ? 10 : 0;
    }

    public boolean isDbGenerated()
    {
        return dbGenerated;
    }

    public boolean isDBGenerated() { return isDbGenerated(); }

    public boolean isGenerated() { return isDbGenerated(); }

    public boolean isOwnedByDb()
    {
        return ownedByDb;
    }

    public boolean getOwnedByDB() { return isOwnedByDb(); }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean getHidden() { return isHidden(); }

    public boolean isNullable()
    {
        return nullable;
    }

    /**
     * The nullability as ResultSetMetaData gives it: 1 (columnNullable) or 0 (columnNoNulls).
     */
    public int getNullable()
    {
        return nullable ? 1 : 0;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public boolean isReadonly() { return isReadOnly(); }

    public boolean getReadOnly() { return isReadOnly(); }

    public boolean isWritable()
    {
        return writable;
    }

    /**
     * The binary mode in which values of the column are read; 0 for columns that are not binary.
     */
    public int getStreamMode()
    {
        return streamMode;
    }

    public boolean isKey()
    {
        return key;
    }

    public boolean isPrimaryKey() { return isKey(); }

    /** A column kept in an update's criteria: a key column or one that references another table. */
    public boolean isIncluded() { return isKey() || (reference != null && reference.length() > 0); }

    public boolean getIsPrimaryKey() { return isKey(); }

    public boolean getKey() { return isKey(); }

    public boolean isAutoIncrement()
    {
        return autoIncrement;
    }

    public boolean getAutoIncrement() { return isAutoIncrement(); }

    public boolean isSerial() { return isAutoIncrement(); }

    public boolean isIdentity() { return isAutoIncrement(); }

    public boolean isUnique()
    {
        return "true".equalsIgnoreCase(getExtraInfo("IsUnique"));
    }

    public boolean getUnique() { return isUnique(); }

    public boolean getIsUnique() { return isUnique(); }

    public boolean isPseudo()
    {
        return "true".equalsIgnoreCase(getExtraInfo("IsPseudoColumn"));
    }

    /**
     * Numeric types carry a sign.
     */
    public boolean isSigned()
    {
        switch (dataType)
        {
        case -6:
        case 5:
        case 4:
        case -5:
        case 2:
        case 3:
        case 6:
        case 7:
        case 8:
            return true;
        }
        return false;
    }

    public boolean getSigned() { return isSigned(); }

    public boolean isUnsigned() { return !isSigned(); }

    /**
     * Character types compare with case.
     */
    public boolean isCaseSensitive()
    {
        switch (dataType)
        {
        case 1:
        case 12:
        case -1:
        case -15:
        case -9:
        case -16:
            return true;
        }
        return false;
    }

    public boolean getCaseSensitive() { return isCaseSensitive(); }

    /**
     * Binary columns cannot be used in a WHERE clause; all others can.
     */
    public boolean isSearchable()
    {
        return dataType != -2 && dataType != -3 && dataType != -4 && dataType != 2004;
    }

    public boolean getSearchable() { return isSearchable(); }

    /**
     * No SQL type of the engine holds a currency value.
     */
    public boolean isCurrency()
    {
        return false;
    }

    public boolean getCurrency() { return isCurrency(); }

    public String getDescription()
    {
        return description;
    }

    public String getRemarks() { return getDescription(); }

    public String getReference()
    {
        return reference;
    }

    public String getReferences() { return getReference(); }

    /**
     * The default value, kept with the extra information under DefaultValue.
     */
    public String getDefaultValue()
    {
        return getExtraInfo("DefaultValue");
    }

    public Hashtable getExtraInfo()
    {
        return extraInfo;
    }

    public Hashtable getProperties() { return getExtraInfo(); }

    public Hashtable getExtraData() { return getExtraInfo(); }

    /**
     * One entry of the extra information, or null when there is none.
     */
    public String getExtraInfo(String name)
    {
        if (extraInfo == null || name == null)
            return null;
        Object value = extraInfo.get(name);
        return value == null ? null : value.toString();
    }

    public String getProperty(String name) { return getExtraInfo(name); }

    public String getAttribute(String name) { return getExtraInfo(name); }

    public String[] getExtraInfoNames()
    {
        if (extraInfo == null)
            return new String[0];
        String[] names = new String[extraInfo.size()];
        int i = 0;
        for (Enumeration e = extraInfo.keys(); e.hasMoreElements() && i < names.length;)
            names[i++] = e.nextElement().toString();
        return names;
    }

    /**
     * A copy of the column; the extra information table is shared.
     */
    @Override
    public ColumnInfo2 clone()
    {
        return new ColumnInfo2(ordinal, this);
    }

    /**
     * The name of the function whose call gave this column, in upper case (functions are
     * registered in upper case): the column name up to its opening parenthesis; null when the name
     * is no call.
     */
    public String getQualifier()
    {
        int open = columnName == null ? -1 : columnName.indexOf('(');
        return open <= 0 ? null : columnName.substring(0, open).trim().toUpperCase();
    }
}
