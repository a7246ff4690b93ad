package GardeZa;

import java.util.Hashtable;

/**
 * Describes one column of a result or a table: its position, names, SQL type and flags, with a
 * table of extra information such as "InternalTableName" or "IsPseudoColumn".
 */
public class Column {
    private int ordinal;
    private String id;
    private String catalogName;
    private String schemaName;
    private String tableName;
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private int dataType;
    private int storageKind;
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
    private boolean unique;
    private String description;
    private String reference;
    private String defaultValue;
    private Hashtable extraInfo;

    /**
     * The order matches the values stored by ColumnMetadataType, which keeps no storage kind.
     */
    public Column(int ordinal, String id, String catalogName, String schemaName, String tableName,
            String tableAlias, String columnName, String columnAlias, int dataType, int columnSize,
            int precision, int scale, String dataTypeName, boolean dbGenerated, boolean ownedByDb,
            boolean hidden, boolean nullable, boolean readOnly, boolean key, boolean autoIncrement,
            String description, String reference, Hashtable extraInfo) {
        this(ordinal, id, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType, 0,
                columnSize, precision, scale, dataTypeName, dbGenerated, ownedByDb, hidden, nullable, readOnly, key,
                autoIncrement, description, reference, extraInfo);
    }

    /**
     * The full form. The storage kind tells how a binary value is held: 1 base64, 2 raw, 3 stream,
     * 0 for any other type.
     */
    public Column(int ordinal, String id, String catalogName, String schemaName, String tableName,
            String tableAlias, String columnName, String columnAlias, int dataType, int storageKind, int columnSize,
            int precision, int scale, String dataTypeName, boolean dbGenerated, boolean ownedByDb,
            boolean hidden, boolean nullable, boolean readOnly, boolean key, boolean autoIncrement,
            String description, String reference, Hashtable extraInfo) {
        this.ordinal = ordinal;
        this.id = id;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
        this.dataType = dataType;
        this.storageKind = storageKind;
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
        this.description = description;
        this.reference = reference;
        this.extraInfo = extraInfo;
    }

    /**
     * Without an id and a column alias; the alias is the column name.
     */
    public Column(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias,
            String columnName, int dataType, int columnSize, int precision, int scale, String dataTypeName,
            boolean dbGenerated, boolean ownedByDb, boolean hidden, boolean nullable, boolean readOnly,
            boolean key, boolean autoIncrement, String description, String reference, Hashtable extraInfo) {
        this(ordinal, null, catalogName, schemaName, tableName, tableAlias, columnName, columnName, dataType,
                columnSize, precision, scale, dataTypeName, dbGenerated, ownedByDb, hidden, nullable, readOnly, key,
                autoIncrement, description, reference, extraInfo);
    }

    /**
     * The type first, with a default value and the flags in the order autoIncrement, readOnly,
     * hidden, nullable, unique, key, generated.
     */
    public Column(int ordinal, int dataType, String catalogName, String schemaName, String tableName,
            String tableAlias, String columnName, String columnAlias, String dataTypeName, int columnSize,
            int precision, int scale, String description, boolean autoIncrement, boolean readOnly,
            boolean hidden, boolean nullable, boolean unique, boolean key, boolean generated,
            String defaultValue, String reference, Hashtable extraInfo) {
        this(ordinal, null, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType,
                columnSize, precision, scale, dataTypeName, generated, false, hidden, nullable, readOnly, key,
                autoIncrement, description, reference, extraInfo);
        this.unique = unique;
        this.defaultValue = defaultValue;
    }

    /**
     * The type first and no catalog: a column rebuilt under another name and label.
     */
    public Column(int ordinal, int dataType, String columnName, String schemaName, String tableName,
            String columnAlias, String dataTypeName, int columnSize, int precision, int scale, String description,
            boolean autoIncrement, boolean readOnly, boolean hidden, boolean nullable, boolean unique, boolean key,
            boolean generated, String defaultValue, String reference, Hashtable extraInfo) {
        this(ordinal, dataType, null, schemaName, tableName, null, columnName, columnAlias, dataTypeName,
                columnSize, precision, scale, description, autoIncrement, readOnly, hidden, nullable, unique, key,
                generated, defaultValue, reference, extraInfo);
    }

    /**
     * A column rebuilt from another one with a new size, the base name beside the name and the
     * nullability as JDBC numbers it. Case sensitivity, searchability, sign and currency follow
     * from the type, and the base name is the column name, so those values are not kept.
     */
    public Column(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias,
            String baseName, String columnName, String columnAlias, int dataType, int columnSize, int precision,
            int scale, int nullable, boolean autoIncrement, boolean caseSensitive, boolean readOnly,
            boolean searchable, boolean signed, boolean currency, boolean key, String defaultValue,
            String description, String dataTypeName) {
        this(ordinal, dataType, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataTypeName,
                columnSize, precision, scale, description, autoIncrement, readOnly, false, nullable != 0, false, key,
                false, defaultValue, null, null);
    }

    /**
     * A column of no position, with the names of its source beside its own, the nullability as
     * JDBC numbers it and a display size. The base names are the catalog, schema and table names
     * and the display size is the column size; case sensitivity, searchability, currency and sign
     * follow from the type. So those values are not kept.
     */
    public Column(String catalogName, String schemaName, String tableName, String baseCatalogName,
            String baseSchemaName, String baseTableName, String columnName, String columnAlias, int dataType,
            String dataTypeName, int columnSize, int precision, int scale, int nullable, boolean autoIncrement,
            boolean caseSensitive, boolean readOnly, boolean searchable, boolean currency, boolean signed,
            int displaySize, String defaultValue, String description) {
        this(-1, dataType, catalogName, schemaName, tableName, null, columnName, columnAlias, dataTypeName,
                columnSize, precision, scale, description, autoIncrement, readOnly, false, nullable != 0, false, false,
                false, defaultValue, null, null);
    }

    /**
     * The form that names the base table and column before the table the column is shown under.
     * The base names and the second schema name are not kept, as in the form above.
     */
    public Column(String catalogName, String schemaName, String baseTableName, String baseColumnName,
            String tableName, String tableSchemaName, String columnName, String columnAlias, int dataType,
            String dataTypeName, int columnSize, int precision, int scale, int nullable, String description,
            String defaultValue, boolean autoIncrement, boolean readOnly, boolean key, boolean caseSensitive,
            boolean searchable, boolean signed, boolean currency) {
        this(-1, dataType, catalogName, schemaName, tableName, null, columnName, columnAlias, dataTypeName,
                columnSize, precision, scale, description, autoIncrement, readOnly, false, nullable != 0, false, key,
                false, defaultValue, null, null);
    }

    /**
     * A column copied field by field from its metadata, under the id (the metadata's label), table
     * alias and label of a statement. The flag after the key marks the column as owned by the
     * database (a base-table column an updating statement may write); the precision is the column
     * size, and case sensitivity, searchability, sign and currency follow from the type.
     */
    public Column(int ordinal, String id, String catalogName, String schemaName, String tableName,
            String tableAlias, String columnName, String columnAlias, int dataType, int columnSize, int scale,
            int nullable, String description, String defaultValue, boolean autoIncrement, boolean key,
            boolean ownedByDb, boolean readOnly, boolean searchable, boolean caseSensitive, boolean signed,
            boolean currency, String dataTypeName) {
        this(ordinal, id, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType,
                columnSize, columnSize, scale, dataTypeName, false, ownedByDb, false, nullable != 0, readOnly, key,
                autoIncrement, description, null, null);
        this.defaultValue = defaultValue;
    }

    public Column(String columnName, String columnAlias, int dataType, int columnSize) {
        this(-1, null, null, null, null, null, columnName, columnAlias, dataType, columnSize, columnSize, 0, null,
                false, false, false, true, false, false, false, null, null, null);
    }

    public Column(String name, int dataType, int columnSize) {
        this(name, name, dataType, columnSize);
    }

    /**
     * A column of the given type whose size is its precision, with the given scale.
     */
    public Column(String name, int dataType, int precision, int scale) {
        this(-1, null, null, null, null, null, name, name, dataType, precision, precision, scale, null,
                false, false, false, true, false, false, false, null, null, null);
    }

    /**
     * A column of the given type whose size is not known yet; it takes the size of a name-only column.
     */
    public Column(String name, int dataType) {
        this(name, name, dataType, 2000);
    }

    /**
     * A name-only column of unknown type (-99).
     */
    public Column(String columnName, String columnAlias) {
        this(columnName, columnAlias, -99, 2000);
    }

    public Column(String schemaName, String tableName, String columnName, String columnAlias, int dataType,
            int columnSize) {
        this(-1, null, null, schemaName, tableName, null, columnName, columnAlias, dataType, columnSize, columnSize,
                0, null, false, false, false, true, false, false, false, null, null, null);
    }

    /**
     * A copy of the base column under new names and position.
     */
    public Column(int ordinal, String tableName, String tableAlias, String columnName, String columnAlias,
            Column base) {
        this(base, base.extraInfo);
        this.ordinal = ordinal;
        this.tableName = tableName;
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    /**
     * A copy of the base column with a new position, id, name and table.
     */
    public Column(int ordinal, String id, String columnName, String tableName, Column base) {
        this(base, base.extraInfo);
        this.ordinal = ordinal;
        this.id = id;
        this.columnName = columnName;
        this.tableName = tableName;
    }

    /**
     * A copy of the base column with a new position, type, size, name and label.
     */
    public Column(int ordinal, int dataType, int columnSize, String columnName, String columnAlias, Column base) {
        this(base, base.extraInfo);
        this.ordinal = ordinal;
        this.dataType = dataType;
        this.columnSize = columnSize;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    /**
     * A copy of the base column at another position.
     */
    public Column(int ordinal, Column base) {
        this(base, base.extraInfo);
        this.ordinal = ordinal;
    }

    /**
     * A copy of the base column with other extra information.
     */
    public Column(Column base, Hashtable extraInfo) {
        this(base.ordinal, base.id, base.catalogName, base.schemaName, base.tableName, base.tableAlias,
                base.columnName, base.columnAlias, base.dataType, base.storageKind, base.columnSize, base.precision, base.scale,
                base.dataTypeName, base.dbGenerated, base.ownedByDb, base.hidden, base.nullable, base.readOnly,
                base.key, base.autoIncrement, base.description, base.reference, extraInfo);
        this.unique = base.unique;
        this.defaultValue = base.defaultValue;
    }

    /**
     * A copy with its own table of extra information.
     */
    public Column clone() {
        return new Column(this, extraInfo == null ? null : (Hashtable) extraInfo.clone());
    }

    public int getOrdinal() { return this.ordinal; }

    public int getIndex() { return getOrdinal(); }

    public int getPosition() { return getOrdinal(); }

    public int getOrdinalPosition() { return getOrdinal(); }

    public int getIndexPosition() { return getOrdinal(); }

    public String getId() { return this.id; }

    public String getCatalogName() { return this.catalogName; }

    public String getCatalog() { return getCatalogName(); }

    public String getBaseCatalogName() { return getCatalogName(); }

    public String getSchemaName() { return this.schemaName; }

    public String getSchema() { return getSchemaName(); }

    public String getBaseSchemaName() { return getSchemaName(); }

    public String getTableName() { return this.tableName; }

    public String getBaseTableName() { return getTableName(); }

    public String getBaseTable() { return getTableName(); }

    public String getTableAlias() { return this.tableAlias; }

    public String getColumnName() { return this.columnName; }

    public String getName() { return getColumnName(); }

    public String getBaseColumnName() { return getColumnName(); }

    public String getBaseColumn() { return getColumnName(); }

    public String getBaseName() { return getColumnName(); }

    public String getSourceName() { return getColumnName(); }

    public String getColumnAlias() { return this.columnAlias; }

    public String getLabel() { return getColumnAlias(); }

    public String getAlias() { return getColumnAlias(); }

    public String getColumnLabel() { return getColumnAlias(); }

    public String getTitle() { return getColumnAlias(); }

    public int getDataType() { return this.dataType; }

    public int getStorageKind() { return this.storageKind; }

    public int getSqlType() { return getDataType(); }

    public int getType() { return getDataType(); }

    public int getSqlDataType() { return getDataType(); }

    public int getColumnSize() { return this.columnSize; }

    public int getSize() { return getColumnSize(); }

    public int getLength() { return getColumnSize(); }

    public int getDisplaySize() { return getColumnSize(); }

    public int getPrecision() { return this.precision; }

    public int getNumericPrecision() { return getPrecision(); }

    public int getScale() { return this.scale; }

    public int getDecimals() { return getScale(); }

    public int getDecimalDigits() { return getScale(); }

    public int getNumericScale() { return getScale(); }

    public int getDigits() { return getDecimalDigits(); }

    /**
     * The radix of the precision: 10 for numeric types; other types have none.
     */
    public int getRadix() { return isSigned() ? 10 : 0; }

    public int getCharOctetLength() { return getColumnSize(); }

    public String getDataTypeName() { return this.dataTypeName; }

    public String getTypeName() { return getDataTypeName(); }

    public boolean isDbGenerated() { return this.dbGenerated; }

    public boolean isDBGenerated() { return isDbGenerated(); }

    public boolean isGenerated() { return isDbGenerated(); }

    public boolean isGeneratedColumn() { return isDbGenerated(); }

    public boolean isComputed() { return isDbGenerated(); }

    public boolean isOwnedByDb() { return this.ownedByDb; }

    public boolean isOwned() { return isOwnedByDb(); }

    public boolean isHidden() { return this.hidden; }

    public boolean isNullable() { return this.nullable; }

    public boolean isNotNull() { return !isNullable(); }

    public boolean isRequired() { return !isNullable(); }

    public boolean isMandatory() { return !isNullable(); }

    /**
     * Nullability as JDBC numbers it: 1 (columnNullable) or 0 (columnNoNulls).
     */
    public int getNullable() { return isNullable() ? 1 : 0; }

    public boolean isReadonly() { return this.readOnly; }

    public boolean isReadOnly() { return isReadonly(); }

    public boolean getReadOnly() { return isReadonly(); }

    public boolean isWritable() { return !isReadonly(); }

    public boolean isKey() { return this.key; }

    public boolean isPrimaryKey() { return isKey(); }

    public boolean getPrimaryKey() { return isKey(); }

    public boolean getKey() { return isKey(); }

    public boolean isAutoIncrement() { return this.autoIncrement; }

    public boolean getAutoIncrement() { return isAutoIncrement(); }

    public boolean isIdentity() { return isAutoIncrement(); }

    public boolean isUnique() { return this.unique; }

    /**
     * Whether the column may stand in a filter sent on to the source: key columns and columns
     * that reference another table's column.
     */
    public boolean isIncluded() { return isKey() || !StringUtil.isNullOrEmpty(getReference()); }

    /**
     * Numeric types carry a sign.
     */
    public boolean isSigned() {
        switch (this.dataType) {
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

    /**
     * Character types compare with case.
     */
    public boolean isCaseSensitive() {
        switch (this.dataType) {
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
    public boolean isSearchable() {
        return this.dataType != -2 && this.dataType != -3 && this.dataType != -4 && this.dataType != 2004;
    }

    public boolean getSearchable() { return isSearchable(); }

    /**
     * No SQL type of the engine holds a currency value.
     */
    public boolean isCurrency() { return false; }

    public boolean getCurrency() { return isCurrency(); }

    /**
     * The Java class that values of the column are given as; BIGINT as BigInteger, the binary
     * types as String (the same mapping as NameNormalizer.javaClassNameForType).
     */
    public String getJavaClassName() {
        switch (this.dataType) {
        case -7:
        case 16:
            return "java.lang.Boolean";
        case -6:
        case 4:
        case 5:
            return "java.lang.Integer";
        case 3:
        case 2:
            return "java.math.BigDecimal";
        case -5:
            return "java.math.BigInteger";
        case 8:
        case 6:
            return "java.lang.Double";
        case 7:
            return "java.lang.Float";
        case -4:
        case -3:
        case -2:
        case -1:
        case 1:
        case 12:
            return "java.lang.String";
        case 91:
            return "java.sql.Date";
        case 92:
            return "java.sql.Time";
        case 93:
            return "java.sql.Timestamp";
        }
        return "java.lang.Object";
    }

    public String getDescription() { return this.description; }

    public String getRemarks() { return getDescription(); }

    public String getReference() { return this.reference; }

    public String getReferences() { return getReference(); }

    public String getParentReference() { return getReference(); }

    public String getReferenceValue() { return getReference(); }

    public String getDefaultValue() { return this.defaultValue; }

    public Hashtable getExtraInfo() { return this.extraInfo; }

    public Hashtable getAttributes() { return getExtraInfo(); }

    public Hashtable getProperties() { return getExtraInfo(); }

    /**
     * The named value of the extra information; null when the column has none of that name.
     */
    public String getExtraInfo(String name) {
        return this.extraInfo == null ? null : (String) this.extraInfo.get(name);
    }

    /**
     * The names in the extra information; none when the column has none.
     */
    public String[] getExtraInfoKeys() {
        return this.extraInfo == null ? new String[0] : (String[]) this.extraInfo.keySet().toArray(new String[this.extraInfo.size()]);
    }

    public String getAttribute(String name) { return getExtraInfo(name); }

    public String getProperty(String name) { return getExtraInfo(name); }

    /** SCOPE_CATALOG of DatabaseMetaData.getColumns, as the extra information holds it. */
    public String getScope() { return getExtraInfo("SCOPE_CATALOG"); }

    /** SOURCE_DATA_TYPE of DatabaseMetaData.getColumns, as the extra information holds it. */
    public String getSourceType() { return getExtraInfo("SOURCE_DATA_TYPE"); }

    public String getComment() { return getDescription(); }

    public Hashtable getFlags() { return getExtraInfo(); }

    /**
     * The name of the function whose call gave this column, in upper case (registered functions are
     * kept in upper case): the name up to its opening parenthesis; null when the name is no call.
     */
    public String getFunctionName() {
        String name = getColumnName();
        int open = name == null ? -1 : name.indexOf('(');
        return open <= 0 ? null : name.substring(0, open).trim().toUpperCase();
    }

    /**
     * A row of DatabaseMetaData.getColumns, in its order, as a provider hands it on with the
     * catalog or schema blanked. The flags are JDBC's "YES"/"NO" texts; the scope names and the
     * source type go into the extra information. The buffer length, radix, SQL data type,
     * datetime subcode and octet length follow from the type and size, so they are not kept.
     */
    public Column(String tableName, String columnName, String catalogName, String schemaName, int dataType,
            String dataTypeName, int columnSize, int bufferLength, int decimalDigits, int radix, int nullable,
            String description, String defaultValue, int sqlDataType, int datetimeSub, int charOctetLength,
            int ordinal, String isNullable, String scopeCatalog, String scopeSchema, String scopeTable,
            String sourceDataType, String isAutoIncrement, String isGenerated) {
        this(ordinal, null, catalogName, schemaName, tableName, null, columnName, columnName, dataType, columnSize,
                columnSize, decimalDigits, dataTypeName, "YES".equalsIgnoreCase(isGenerated), false, false,
                nullable != 0, false, false, "YES".equalsIgnoreCase(isAutoIncrement), description, null,
                scopeInfo(scopeCatalog, scopeSchema, scopeTable, sourceDataType));
        this.defaultValue = defaultValue;
    }

    /**
     * The extra information of a getColumns row: its scope names and source type, those given.
     */
    private static Hashtable scopeInfo(String scopeCatalog, String scopeSchema, String scopeTable, String sourceDataType) {
        Hashtable info = new Hashtable();
        if (scopeCatalog != null) info.put("SCOPE_CATALOG", scopeCatalog);
        if (scopeSchema != null) info.put("SCOPE_SCHEMA", scopeSchema);
        if (scopeTable != null) info.put("SCOPE_TABLE", scopeTable);
        if (sourceDataType != null) info.put("SOURCE_DATA_TYPE", sourceDataType);
        return info;
    }

    /** BUFFER_LENGTH of DatabaseMetaData.getColumns: the column size. */
    public int getBufferLength() { return getColumnSize(); }

    /**
     * SQL_DATETIME_SUB of DatabaseMetaData.getColumns: the ODBC subcode of a date (1), time (2) or
     * timestamp (3) column; 0 for other types, which have none.
     */
    public int getDatetimeSub() {
        switch (this.dataType) {
        case 91:
            return 1;
        case 92:
            return 2;
        case 93:
            return 3;
        }
        return 0;
    }

    /** IS_NULLABLE of DatabaseMetaData.getColumns. */
    public String getIsNullable() { return isNullable() ? "YES" : "NO"; }

    public String getScopeCatalog() { return getScope(); }

    /** SCOPE_SCHEMA of DatabaseMetaData.getColumns, as the extra information holds it. */
    public String getScopeSchema() { return getExtraInfo("SCOPE_SCHEMA"); }

    /** SCOPE_TABLE of DatabaseMetaData.getColumns, as the extra information holds it. */
    public String getScopeTable() { return getExtraInfo("SCOPE_TABLE"); }

    public String getSourceDataType() { return getSourceType(); }

    /** IS_AUTOINCREMENT of DatabaseMetaData.getColumns. */
    public String getIsAutoIncrement() { return isAutoIncrement() ? "YES" : "NO"; }

    /** IS_GENERATEDCOLUMN of DatabaseMetaData.getColumns. */
    public String getIsGenerated() { return isDbGenerated() ? "YES" : "NO"; }
}
