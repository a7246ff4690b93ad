/*
 * Static helpers build and classify metadata for tables, columns, stored-procedure parameters and
 * pseudo columns, and they keep no instance state. Type names go through toSqlType and
 * binaryFormatCode to become numeric codes. The column and parameter factories pass those codes,
 * with sizes from PrecisionUtil, into Column and ProcedureColumnInfo objects. Table names are
 * tagged with, or stripped of, cache, deleted and temp suffixes. determineMetadataSource picks
 * where schema comes from by checking script files and bundled scripts in a fixed order.
 * Pseudo-column settings are parsed into entries, which filterPseudoColumns narrows per table and
 * isColumnIncluded evaluates per column.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class NameNormalizer
{
  public static final String TRIAL_VERSION_TEXT = "N/A-Trial Version";
  /**
   * addCacheSuffix, addDeletedSuffix and stripTableSuffix append or remove these suffixes at the
   * end of a table name, and stripTableSuffix cuts by each suffix's length.
   */
  public static final String CACHE_SUFFIX = "#Cache";
  public static final String DELETED_SUFFIX = "#Deleted";
  public static final String TEMP_SUFFIX = "#Temp";
  /**
   * This is the same text as the column size that the short createColumnMetadata overloads pass.
   */
  public static final String DEFAULT_SIZE_TEXT = "2000";
  public static final int DEFAULT_SIZE = 2000;
  public static final int DEFAULT_SCALE = 18;
  public static final int MAX_DECIMAL_PRECISION = 38;
  public static final int DEFAULT_DECIMAL_SCALE = 6;
  /**
   * MAX_STRING_LENGTH below equals this value. createColumnMetadata uses it as the length cap for
   * string key columns when no positive MaxPrimaryKeyColumnSize is configured.
   */
  public static final int MAX_VARCHAR_LENGTH = 255;
  public static final int MAX_STRING_LENGTH = MAX_VARCHAR_LENGTH;
  public static final String DIRECTION_IN = "IN";
  public static final String DIRECTION_OUT = "OUT";
  public static final String DIRECTION_INOUT = "INOUT";
  /**
   * isSystemTable matches each sys_ table name below by its full literal text, not by this prefix,
   * so a name like sys_other is not a system table.
   */
  public static final String SYS_PREFIX = "sys_";
  public static final String SYS_TABLECOLUMNS = "sys_tablecolumns";
  public static final String SYS_INDEXES = "sys_indexes";
  public static final String SYS_CONNECT = "sys_connect";
  public static final String SYS_DISCONNECT = "sys_disconnect";
  public static final String SYS_TABLES = "sys_tables";
  public static final String SYS_TABLESVIEWS = "sys_tablesviews";
  public static final String SYS_CALL = "sys_call";
  public static final String SYS_SPS = "sys_sps";
  public static final String SYS_SPPARAMS = "sys_spparams";
  public static final String SYS_VIEWS = "sys_views";
  public static final String SYS_DATA = "sys_data";
  public static final String SYS_TRANSACTION = "sys_transaction";
  public static final String SYS_CATALOGS = "sys_catalogs";
  public static final String SYS_SCHEMAS = "sys_schemas";
  public static final String SYS_VIEWCOLUMNS = "sys_viewcolumns";
  public static final String SYS_PROCEDURES = "sys_procedures";
  public static final String SYS_PROCEDUREPARAMETERS = "sys_procedureparameters";
  public static final String SYS_KEYCOLUMNS = "sys_keycolumns";
  public static final String SYS_CONNECTION_PROPS = "sys_connection_props";
  public static final String SYS_CONNECTION_PROPERTIES = "sys_connection_properties";
  public static final String SYS_SQLINFO = "sys_sqlinfo";
  public static final String SYS_QUERYSTATS = "sys_querystats";
  public static final String SYS_SYNCSTATUS = "sys_syncstatus";
  public static final String SYS_IDENTITY = "sys_identity";
  public static final String SYS_OPTIONS = "sys_options";
  /**
   * This extension is joined with a '.' to script names in determineMetadataSource and
   * hasDataSchema, giving names such as sys_data.rsd.
   */
  public static final String RSD_EXTENSION = "rsd";
  public static final String RSB_EXTENSION = "rsb";
  /**
   * These are the column names of the metadata result sets, grouped by result, and the same text
   * repeats under different constant names for each group.
   */
  public static final String TABLE_CAT_COL = "CatalogName";
  public static final String TABLE_CAT_COL_ALT = "CatalogName";
  public static final String TABLE_SCHEMA_COL = "SchemaName";
  public static final String TABLE_CAT_COL_TWO = "CatalogName";
  public static final String TABLE_SCHEMA_COL_TWO = "SchemaName";
  public static final String TABLE_NAME_COL = "TableName";
  public static final String TABLE_TYPE_COL = "TableType";
  public static final String DESCRIPTION_COL = "Description";
  public static final String IS_UPDATEABLE_COL = "IsUpdateable";
  public static final String ID_COL = "ID";
  public static final String TABLE_CAT_COL_THREE = "CatalogName";
  public static final String TABLE_SCHEMA_COL_THREE = "SchemaName";
  public static final String TABLE_NAME_COL_TWO = "TableName";
  public static final String COLUMN_NAME_COL = "ColumnName";
  public static final String DATA_TYPE_COL = "DataType";
  public static final String DATA_TYPE_NAME_COL = "DataTypeName";
  public static final String LENGTH_COL = "Length";
  public static final String NUMERIC_SCALE_COL = "NumericScale";
  public static final String IS_NULLABLE_COL = "IsNullable";
  public static final String DESCRIPTION_COL_TWO = "Description";
  public static final String ORDINAL_COL = "Ordinal";
  public static final String IS_AUTO_INCREMENT_COL = "IsAutoIncrement";
  public static final String IS_GENERATED_COL = "IsGeneratedColumn";
  public static final String IS_READ_ONLY_COL = "IsReadOnly";
  public static final String IS_KEY_COL = "IsKey";
  public static final String NUMERIC_PRECISION_COL = "NumericPrecision";
  public static final String IS_HIDDEN_COL = "IsHidden";
  public static final String IS_OWNED_BY_DB = "IS_OWNED_BY_DB";
  public static final String REFERENCES = "REFERENCES";
  public static final String INTERNAL_COLUMN_NAME = "INTERNAL_COLUMN_NAME";
  public static final String TABLE_CAT_COL_FOUR = "CatalogName";
  public static final String TABLE_SCHEMA_COL_FOUR = "SchemaName";
  public static final String TABLE_NAME_COL_THREE = "TableName";
  public static final String COLUMN_NAME_COL_TWO = "ColumnName";
  public static final String IS_KEY_COL_TWO = "IsKey";
  public static final String IS_FOREIGN_KEY_COL = "IsForeignKey";
  public static final String PRIMARY_KEY_NAME_COL = "PrimaryKeyName";
  public static final String FOREIGN_KEY_NAME_COL = "ForeignKeyName";
  public static final String REF_CATALOG_NAME_COL = "ReferencedCatalogName";
  public static final String REF_SCHEMA_NAME_COL = "ReferencedSchemaName";
  public static final String REF_TABLE_NAME_COL = "ReferencedTableName";
  public static final String REF_COLUMN_NAME_COL = "ReferencedColumnName";
  public static final String ID_COL_TWO = "ID";
  public static final String TABLE_CAT_COL_FIVE = "CatalogName";
  public static final String TABLE_SCHEMA_COL_FIVE = "SchemaName";
  public static final String PROCEDURE_NAME_COL = "ProcedureName";
  public static final String DESCRIPTION_COL_THREE = "Description";
  public static final String PROCEDURE_TYPE_COL = "ProcedureType";
  public static final String PARAM_ID_COL = "PARAM_ID";
  public static final String TABLE_CAT_COL_SIX = "CatalogName";
  public static final String TABLE_SCHEMA_COL_SIX = "SchemaName";
  public static final String PROCEDURE_NAME_COL_TWO = "ProcedureName";
  public static final String COLUMN_NAME_COL_THREE = "ColumnName";
  public static final String DIRECTION_COL = "Direction";
  public static final String DATA_TYPE_COL_TWO = "DataType";
  public static final String DATA_TYPE_NAME_COL_TWO = "DataTypeName";
  public static final String NUMERIC_PRECISION_COL_TWO = "NumericPrecision";
  public static final String LENGTH_COL_TWO = "Length";
  public static final String NUMERIC_SCALE_COL_TWO = "NumbericScale";
  public static final String IS_NULLABLE_COL_TWO = "IsNullable";
  public static final String DESCRIPTION_COL_FOUR = "Description";
  public static final String ORDINAL_COL_TWO = "Ordinal";
  public static final String NAME_COL = "Name";
  public static final String SHORT_DESCRIPTION_COL = "ShortDescription";
  public static final String TYPE_COL = "Type";
  public static final String VALUES_COL = "Values";
  public static final String DEFAULT_COL = "Default";
  public static final String CATEGORY_COL = "Category";
  public static final String REQUIRED_COL = "Required";
  public static final String VALUE_COL = "Value";
  public static final String IS_SESSION_PROPERTY_COL = "IsSessionProperty";
  public static final String PROPERTY_NAME_COL = "PropertyName";
  public static final String NAME_UPPER_COL = "NAME";
  public static final String VALUE_UPPER_COL = "VALUE";
  public static final String NAME_COL_TWO = "Name";
  public static final String VALUE_COL_TWO = "Value";
  public static final String ID_COL_THREE = "Id";
  public static final String CONNECTION_ID_COL = "ConnectionId";
  public static final String SQL_COL = "Sql";
  public static final String IS_RUNNING_COL = "IsRunning";
  public static final String START_TIME_COL = "StartTime";
  public static final String AFFECTED_ROWS_COL = "AffectedRows";
  public static final String QUERY_COL = "Query";
  public static final String SOURCE_COL = "Source";
  public static final String DESTINATION_COL = "Destination";
  public static final String OTHER_COL = "Other";
  public static final String LAST_MOD_TIME_COL = "LastModTime";
  public static final String LAST_RUN_TIME_COL = "LastRunTime";
  public static final String STATUS_COL = "Status";
  public static final String INFO_COL = "Info";
  public static final String AFFECTED_ROWS_COL_TWO = "AffectedRows";
  public static final String ID_COL_FOUR = "Id";
  public static final String BATCH_COL = "Batch";
  public static final String OPERATION_COL = "Operation";
  public static final String MESSAGE_COL = "Message";
  public static final String TABLE_CAT_COL_SEVEN = "CatalogName";
  public static final String TABLE_SCHEMA_COL_SEVEN = "SchemaName";
  public static final String TABLE_NAME_COL_FOUR = "TableName";
  public static final String INDEX_NAME_COL = "IndexName";
  public static final String COLUMN_NAME_COL_FOUR = "ColumnName";
  public static final String IS_UNIQUE_COL = "IsUnique";
  public static final String IS_PRIMARY_COL = "IsPrimary";
  public static final String TYPE_COL_TWO = "Type";
  public static final String SORT_ORDER_COL = "SortOrder";
  public static final String ORDINAL_POSITION_COL = "OrdinalPosition";
  public static final String PRIMARY_KEY_SUFFIX = "_PRIMARYKEY";
  /**
   * Separator set used to split the pseudo-columns option into table=columns pairs.
   */
  public static char[] SEMICOLON_CHARS = { ';' };

  /**
   * The object type is mapped to type text: ST_TABLE gives TABLE, ST_VIEW gives VIEW, and every
   * other value gives STORED_PROCEDURE. The RowSet receives null as its last argument.
   */
  public static RowSet createObjectInfo(String catalogName, String schemaName, String tableName, SchemaObjectType objectType, String remarks, String description, boolean hidden)
    throws ApiException2
  {
    String str;
    if (objectType == SchemaObjectType.ST_TABLE)
      str = "TABLE";
    else if (objectType == SchemaObjectType.ST_VIEW)
      str = "VIEW";
    else
      str = "STORED_PROCEDURE";

    return new RowSet(catalogName, schemaName, tableName, str, remarks, description, hidden, null);
  }

  /**
   * This short form uses size "2000" and derives nullability from key, so key columns are
   * non-nullable. Owned-by-database comes from key and readOnly. The description and scale are
   * empty, the column is not generated, hidden or auto-incrementing, and there is no reference or
   * extra info.
   */
  public static Column createColumnMetadata(String catalogName, String schemaName, String tableName, String columnName, int ordinal, String typeName, boolean key, boolean readOnly)
    throws ApiException2
  {
    return createColumnMetadata(catalogName, schemaName, tableName, columnName, "2000", ordinal, typeName, key, readOnly, null, "", "", "", false, null, false, false, null, null);
  }

  /**
   * Same defaults as the overload above, except that the caller supplies the description.
   */
  public static Column createColumnMetadata(String catalogName, String schemaName, String tableName, String columnName, int ordinal, String typeName, boolean key, boolean readOnly, String description)
    throws ApiException2
  {
    return createColumnMetadata(catalogName, schemaName, tableName, columnName, "2000", ordinal, typeName, key, readOnly, null, description, "", "", false, null, false, false, null, null);
  }

  /**
   * Passes every argument through and adds the defaults: not auto-incrementing, no reference and
   * no extra info.
   */
  public static Column createColumnMetadata(String catalogName, String schemaName, String tableName, String columnName, String columnSize, int ordinal, String typeName, boolean key, boolean readOnly, String nullable, String description, String properties, String scale, boolean dbGenerated, String ownedByDb, boolean hidden)
    throws ApiException2
  {
    return createColumnMetadata(catalogName, schemaName, tableName, columnName, columnSize, ordinal, typeName, key, readOnly, nullable, description, properties, scale, dbGenerated, ownedByDb, hidden, false, null, null);
  }

  /**
   * The type name yields both the numeric type code and the binary format code, and the size and
   * scale texts are resolved against that code. A string key column's length is then capped. The
   * column id has the form "[table][column]", e.g. "[Orders][Id]", and tableName and columnName
   * are each passed twice to the Column constructor.
   */
  public static Column createColumnMetadata(String catalogName, String schemaName, String tableName, String columnName, String columnSize, int ordinal, String typeName, boolean key, boolean readOnly, String nullable, String description, String properties, String scale, boolean dbGenerated, String ownedByDb, boolean hidden, boolean autoIncrement, String reference, Hashtable extraInfo)
    throws ApiException2
  {
    BusItemAdapter row = new BusItemAdapter(new RsbItem());
    row.setWritable(true);

    int i = toSqlType(typeName);
    int j = binaryFormatCode(typeName);
    // length, precision and scale
    int[] sizes = PrecisionUtil.parseSizes(i, columnSize, scale);

    int k = sizes[0];
    int m = sizes[1];
    int n = sizes[2];

    // string key columns are capped to the configured (or default) key size
    if ((key) && (StringUtil.equalsIgnoreCase("string", typeName)))
    {
      // A positive MaxPrimaryKeyColumnSize caps only the length. With zero or a negative setting,
      // the 255 cap applies and precision is also lowered to the new length. For example, length
      // 2000 and precision 2000 with setting 0 give 255 and 255. Setting 100 gives length 100
      // while precision stays 2000.
      int i1 = GlobalDefaults.current.getInt(ConnectionProperty.MaxPrimaryKeyColumnSize);
      if (i1 > 0) k = Math.min(i1, k); else {
        k = Math.min(MAX_STRING_LENGTH, k);
        if (m > k)
          m = k;
      }
    }

    // Explicit nullable text decides through StringUtil.isTrue. Without it, key columns are
    // non-nullable and all others are nullable.
    boolean isNullable = nullable != null ? StringUtil.isTrue(nullable) : !key;
    boolean isOwnedByDb;
    // With no explicit text, the column counts as owned by the database only when it is both a key and
    // read-only flag set.
    if (ownedByDb != null)
      isOwnedByDb = StringUtil.toBoolean(ownedByDb, false);
    else
      isOwnedByDb = (key) && (readOnly);

    return new Column(ordinal, StringUtil.format("[{0}][{1}]", new String[] { tableName, columnName }), catalogName, schemaName, tableName, tableName, columnName, columnName, i, j, k, m, n, PrecisionUtil.describeType(i, typeName), dbGenerated, isOwnedByDb, hidden, isNullable, readOnly, key, autoIncrement, description, reference, extraInfo);
  }

  /**
   * Each alias is preferred when it is non-empty; otherwise the name is used. For example, table
   * Orders aliased o, with column Id and no column alias, gives "[o][Id]", the same bracket form
   * createColumnMetadata builds.
   */
  public static String qualifiedName(String tableName, String tableAlias, String columnName, String columnAlias)
  {
    String table = StringUtil.isNullOrEmpty(tableAlias) ? tableName : tableAlias;
    String column = StringUtil.isNullOrEmpty(columnAlias) ? columnName : columnAlias;
    return StringUtil.format("[{0}][{1}]", new String[] { table, column });
  }

  /**
   * The id of a result column in the form the metadata columns take:
   * "[catalog].[schema].[table].[column]".
   */
  public static String qualify(String column, String table, String schema, String catalog)
  {
    // Arguments arrive innermost first but are written outermost first. For example, qualify("Id",
    // "Orders", "dbo", "main") gives "[main].[dbo].[Orders].[Id]".
    return StringUtil.format("[{0}].[{1}].[{2}].[{3}]", new String[] { catalog, schema, table, column });
  }

  public static IndexInfo createProcedureInfo(String catalogName, String schemaName, String procedureName, String procedureType, String description)
    throws ApiException2
  {
    // The context is filled but never passed on; the returned IndexInfo is built from the
    // arguments directly.
    ConnectionSettings4 context = ContextFactory.newContext();
    context.put("CatalogName", catalogName);
    context.put("SchemaName", schemaName);
    context.put("ProcedureName", procedureName);
    context.put("Description", description);

    // procedureType is passed on as given text, unlike createObjectInfo, which maps an enum to
    // text.
    return new IndexInfo(catalogName, schemaName, procedureName, procedureType, description, null);
  }

  public static ProcedureColumnInfo createParameterMetadata(String catalogName, String schemaName, String procedureName, String parameterName, String direction, String typeName, String precision, String scale, String description, int ordinal, Hashtable extraInfo)
    throws ApiException2
  {
    // Direction text maps ignoring case: IN or INPUT gives 1, OUT or OUTPUT gives 4, and INOUT
    // gives 2. A null direction or any other text leaves 0.
    int i = 0;
    if (direction != null)
      if ((direction.equalsIgnoreCase("IN")) || (direction.equalsIgnoreCase("INPUT")))
        i = 1;
      else if ((direction.equalsIgnoreCase("OUT")) || (direction.equalsIgnoreCase("OUTPUT")))
        i = 4;
      else if (direction.equalsIgnoreCase("INOUT"))
        i = 2;
      else i = 0;

    // A null or empty type name is treated as string before mapping, so such parameters get the
    // string code and sizes.
    if (StringUtil.isNullOrEmpty(typeName))
      typeName = "string";

    int j = toSqlType(typeName);
    int[] sizes = PrecisionUtil.parseSizes(j, precision, scale);

    int k = sizes[0];
    int m = sizes[1];
    int n = sizes[2];

    // The id has the form "[catalog][schema][procedure][@parameter]", e.g.
    // "[main][dbo][GetOrders][@Id]".
    return new ProcedureColumnInfo(ordinal, "[" + catalogName + "][" + schemaName + "][" + procedureName + "][@" + parameterName + "]", catalogName, schemaName, procedureName, parameterName, i, j, k, m, n, true, PrecisionUtil.describeType(j, typeName), description, extraInfo);
  }

  // 0 = not binary, 1 = base64, 2 = raw, 3 = stream
  public static int binaryFormatCode(String typeName)
  {
    int i = typeName.length();
    // The name must be longer than six characters and start with binary in any case, so plain
    // "binary" returns 0 here. The seventh character is skipped as a separator and the rest is
    // matched in upper case. "binary_raw" gives 2 and "binary:stream" gives 3, while "binaryX" or
    // an unknown rest such as "binary_hex" gives 1.
    if ((i > 6) && (StringUtil.equalsIgnoreCase("binary", typeName.substring(0, 6))))
    {
      if (i > 7)
      {
        String str = typeName.substring(7).toUpperCase();
        if (str.equals("RAW")) return 2;
        if (str.equals("STREAM")) return 3;
        if (str.equals("BASE64"))
          return 1;
      }
      return 1;
    }
    return 0;
  }

  // maps a type name to a java.sql.Types code
  public static int toSqlType(String typeName)
  {
    // A null name gets its own code 2000. Unknown non-null names fall through to 12, the same code
    // as string.
    if (typeName == null)
      return 2000;
    // Only a lower-case xs: prefix is stripped, and only once. The comparisons after it ignore
    // case, so "xs:Int" and "INTEGER" both give 4.
    if (typeName.startsWith("xs:"))
      typeName = typeName.substring(3);
    if (typeName.equalsIgnoreCase("string"))
      return 12;
    if ((typeName.equalsIgnoreCase("int")) || (typeName.equalsIgnoreCase("integer")) || (typeName.equalsIgnoreCase("int32")))
      return 4;
    if ((typeName.equalsIgnoreCase("long")) || (typeName.equalsIgnoreCase("int64")) || (typeName.equalsIgnoreCase("bigint")))
      return -5;
    if ((typeName.equalsIgnoreCase("short")) || (typeName.equalsIgnoreCase("int16")))
      return 5;
    if ((typeName.equalsIgnoreCase("bool")) || (typeName.equalsIgnoreCase("boolean")))
      return 16;
    if ((typeName.equalsIgnoreCase("float")) || (typeName.equalsIgnoreCase("real")))
      return 6;
    if (typeName.equalsIgnoreCase("double"))
      return 8;
    if (typeName.equalsIgnoreCase("decimal"))
      return 3;
    if ((typeName.equalsIgnoreCase("datetime")) || (typeName.equalsIgnoreCase("timestamp")))
      return 93;
    if (typeName.equalsIgnoreCase("date"))
      return 91;
    if ((typeName.equalsIgnoreCase("time")) || (typeName.equalsIgnoreCase("timespan")))
      return 92;
    // Exact "binary" is matched here because binaryFormatCode needs a longer name. Names like
    // "binary_raw" reach the binaryFormatCode check below and also give -2.
    if (typeName.equalsIgnoreCase("binary"))
      return -2;
    if (typeName.equalsIgnoreCase("uuid"))
      return 1111;
    if (typeName.equalsIgnoreCase("DATA_TYPE_NOT_SPECIFIED"))
      return -99;
    if (binaryFormatCode(typeName) > 0)
      return -2;
    return 12;
  }

  /**
   * Turns a code back into a type name that toSqlType accepts. Codes 2 and 3 both give decimal.
   * Every unlisted code gives string, including 1111 from uuid and 2000 from a null name, so uuid
   * does not survive a round trip.
   */
  public static String javaTypeNameFor(int sqlType)
  {
    switch (sqlType) {
    case 2:
    case 3:
      return "decimal";
    case 4:
      return "int";
    case 5:
      return "short";
    case 8:
      return "double";
    case 6:
      return "float";
    case -5:
      return "long";
    case 12:
      return "string";
    case 16:
      return "bool";
    case -2:
      return "binary";
    case 91:
      return "date";
    case 92:
      return "time";
    case 93:
      return "datetime";
    }
    return "string";
  }

  /**
   * Returns 6 for decimal or double in any case and 0 for every other name. No xs: prefix is
   * stripped here, unlike in toSqlType.
   */
  public static int floatTypeCodeFor(String typeName)
  {
    if ((StringUtil.equalsIgnoreCase("decimal", typeName)) || (StringUtil.equalsIgnoreCase("double", typeName)))
      return 6;
    return 0;
  }

  /**
   * This is the code toSqlType returns for string and for unrecognized names.
   */
  public static int defaultSqlType()
  {
    return 12;
  }

  /**
   * Only the date (91) and datetime (93) codes count, so time (92) returns false.
   */
  public static boolean isDateTimeType(int sqlType)
  {
    switch (sqlType) {
    case 91:
    case 93:
      return true;
    }
    return false;
  }

  public static String addCacheSuffix(String tableName)
  {
    // When LeafUtil2.isCacheName accepts the name, it is returned unchanged, so the suffix is
    // never appended to a name it already treats as a cache name.
    if (LeafUtil2.isCacheName(tableName)) {
      return tableName;
    }
    return tableName + "#Cache";
  }

  public static String addDeletedSuffix(String tableName)
  {
    // Same guard as addCacheSuffix, using LeafUtil2.isDeletedName.
    if (LeafUtil2.isDeletedName(tableName)) {
      return tableName;
    }
    return tableName + "#Deleted";
  }

  public static String stripTableSuffix(String tableName)
  {
    // Suffix checks run in the order cache, deleted, temp, and the first match removes that
    // suffix's length from the end.
    if (LeafUtil2.isCacheName(tableName))
      return tableName.substring(0, tableName.length() - "#Cache".length());
    if (LeafUtil2.isDeletedName(tableName))
      return tableName.substring(0, tableName.length() - "#Deleted".length());
    if (LeafUtil2.isTempName(tableName))
      return tableName.substring(0, tableName.length() - "#Temp".length());

    // The configured delimiter is used only when no suffix matched, and everything from its first
    // occurrence onward is dropped. For example, delimiter "_" turns "Orders_v2" into "Orders". An
    // empty delimiter, the default, leaves the name unchanged.
    String str = GlobalDefaults.current.getString(ConnectionProperty.TableNameDelimiter, "");
    if (!str.equals("")) {
      int i = tableName.indexOf(str);
      if (i > -1)
        return tableName.substring(0, i);
    }
    return tableName;
  }

  /**
   * Keeps, in parse order, entries whose table part equals tableName ignoring case, plus entries
   * for all tables ("*"). For example, from "Orders=Id;Items=Sku" with tableName "orders", only
   * the Id entry remains.
   */
  public static List<NameAliasType> filterPseudoColumns(String pseudoColumns, String tableName)
    throws ApiException2
  {
    List parsed = parsePseudoColumns(pseudoColumns);
    List matching = new ArrayList();

    Iterator iterator = parsed.iterator();
    while (iterator.hasNext()) {
      NameAliasType entry = (NameAliasType)iterator.next();
      if ((StringUtil.equalsIgnoreCase(tableName, entry.alias)) || (entry.alias.equals("*")))
      {
        matching.add(entry);
      }
    }

    return matching;
  }

  // parses "table=col1,-col2;other=*" style pseudo column definitions
  public static List<NameAliasType> parsePseudoColumns(String pseudoColumns)
    throws ApiException2
  {
    List entries = new ArrayList();
    if (StringUtil.isNullOrEmpty(pseudoColumns)) {
      return entries;
    }

    String[] pairs = StringUtil.splitTokens(pseudoColumns, true, new String(SEMICOLON_CHARS));
    for (String entryText : pairs) {
      NameAliasType starEntry;
      String[] pair = entryText.split("=");
      // Each pair must split on '=' into exactly two parts. "a=b=c" fails, and so does "a=",
      // because Java's split drops the trailing empty part. Both raise the connection-string
      // error.
      if (pair.length != 2) {
        throw ErrorFactory2.create("ConnectionStringException", "Invalid value for Pseudo Columns connection option [{0}]. Expected 'name=value' pairs.", new Object[] { pseudoColumns });
      }
      // A "*" table part adds one STAR entry covering all tables and returns at once. Entries from
      // earlier pairs are kept, but every later pair is ignored.
      if (pair[0].equals("*")) {
        starEntry = new NameAliasType();
        starEntry.name = "*";
        starEntry.type = ColumnType.STAR;
        starEntry.alias = "*";
        entries.add(starEntry);
        return entries;
      }

      for (String name : StringUtil.splitList(pair[1], ','))
      {
        ColumnType columnType;
        // A "*" column name yields a STAR entry. A hyphen anywhere marks REMOVE and every hyphen
        // is dropped from the stored name, so "-my-col" becomes REMOVE of "mycol". For example,
        // "Orders=Id,-Secret" yields ADD Id and REMOVE Secret, both with alias Orders.
        if (name.equals("*")) {
          columnType = ColumnType.STAR;
        } else {
          if (name.contains("-"))
            columnType = ColumnType.REMOVE;
          else {
            columnType = ColumnType.ADD;
          }
        }
        NameAliasType entry = new NameAliasType();
        entry.name = (name.indexOf('-') > -1 ? name.replace("-", "") : name);
        entry.type = columnType;
        entry.alias = pair[0];
        entries.add(entry);
      }
    }

    return entries;
  }

  /**
   * Returns true only when every given column name is in the statement table's column list and the
   * two counts are equal. Three columns all found in a four-column table give false. Without a
   * table reference or name the count stays 0, so only an empty column array matches. Lookup
   * failures are rethrown as ApiException2 carrying the described cause.
   */
  public static boolean matchesResultSetMetadata(Column[] columns, AbstractCsvConnection connection, ObjectStatement statement)
    throws Exception
  {
    int i = columns.length;
    int j = 0;
    ColumnMetaDataList tableColumns = null;
    TableRef tableRef = statement.getTableRef();

    if ((tableRef != null) && (!StringUtil.isNullOrEmpty(tableRef.getTableName())))
      try {
        tableColumns = connection.getTableColumns(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getTableName());

        for (int k = 0; k < i; k++) {
          if (!tableColumns.containsColumn(columns[k].getName())) {
            return false;
          }

        }

        j = tableColumns.size();
      } catch (Exception e) {
        throw new ApiException2("CBaserResultSetMetadata", ErrorUtil.describe(e));
      }

    return i == j;
  }

  /**
   * Scans for a StarColumn. If one is present, no other column may appear, otherwise an error with
   * status 400 is thrown, so a true result means the star is the only column.
   */
  public static boolean isStarQuery(ObjectStatement statement) throws Exception
  {
    boolean bool = false;
    Iterator iterator = statement.getColumns().iterator();
    while (iterator.hasNext()) {
      NamedEntity column = (NamedEntity)iterator.next();
      if ((column instanceof StarColumn)) {
        bool = true;
        break;
      }
    }

    if ((bool) && (statement.getColumns().size() > 1))
      throw SqlErrors.withStatus(400, ErrorFactory2.translate("'*' must be the only column in the query when used."));

    return bool;
  }

  /**
   * Matches columnName against each entity's name ignoring case, and returns false for an empty
   * list.
   */
  private static boolean containsColumn(String columnName, List<NamedEntity> columns)
  {
    Iterator iterator = columns.iterator();
    while (iterator.hasNext()) {
      NamedEntity column = (NamedEntity)iterator.next();
      if (StringUtil.equalsIgnoreCase(column.getName(), columnName))
        return true;
    }
    return false;
  }

  /**
   * Decisions are made in this order. A non-empty name that LeafUtil2.isDeletedName accepts gives
   * FROM_DATA. Next, a script named after the table, either a file or a bundled script, gives
   * FROM_SCRIPTINFO. Then sys_tablecolumns.rsd gives FROM_COLUMNS, sys_data.rsd gives FROM_DATA,
   * and otherwise the result is FROM_SCRIPTINFO. For example, table Orders with only
   * sys_tablecolumns.rsd on disk gives FROM_COLUMNS.
   */
  public static SchemaInfoSource determineMetadataSource(String scriptDirectory, CsvSystemScripts scripts, String tableName)
    throws Exception
  {
    if ((tableName != null) && (tableName.length() > 0) &&
      (LeafUtil2.isDeletedName(tableName))) {
      return SchemaInfoSource.FROM_DATA;
    }
    String columnsScript = "sys_tablecolumns" + '.' + "rsd";
    String columnsPath = StringUtil.combinePath(scriptDirectory, columnsScript);

    if ((tableName != null) && (tableName.length() > 0)) {
      String tableScript = tableName + "." + "rsd";

      String tablePath = "";
      // A failing path join is ignored and leaves tablePath empty, so only the bundled-script
      // check can still choose FROM_SCRIPTINFO.
      try {
        tablePath = StringUtil.combinePath(scriptDirectory, tableScript);
      }
      catch (Exception e) {
      }
      if (((tablePath.length() > 0) && (StringUtil.fileExists(tablePath))) || (scripts.hasScript(tableScript))) {
        return SchemaInfoSource.FROM_SCRIPTINFO;
      }
    }

    // With no script directory, only bundled scripts are consulted, because the file checks need a
    // directory.
    if (StringUtil.isNullOrEmpty(scriptDirectory)) {
      if (scripts.hasScript(columnsScript)) {
        return SchemaInfoSource.FROM_COLUMNS;
      }
      if (hasDataSchema(scriptDirectory, scripts)) {
        return SchemaInfoSource.FROM_DATA;
      }
      return SchemaInfoSource.FROM_SCRIPTINFO;
    }

    if ((StringUtil.fileExists(columnsPath)) || (scripts.hasScript(columnsScript))) {
      return SchemaInfoSource.FROM_COLUMNS;
    }
    if (hasDataSchema(scriptDirectory, scripts)) {
      return SchemaInfoSource.FROM_DATA;
    }

    return SchemaInfoSource.FROM_SCRIPTINFO;
  }

  /**
   * Disk is checked only when a directory is given, then the bundled scripts are checked, so
   * either source is enough to return true.
   */
  public static boolean hasDataSchema(String scriptDirectory, CsvSystemScripts scripts)
    throws Exception
  {
    String dataScript = "sys_data" + '.' + "rsd";
    String dataPath = StringUtil.combinePath(scriptDirectory, dataScript);
    if ((!StringUtil.isNullOrEmpty(scriptDirectory)) && (StringUtil.fileExists(dataPath))) {
      return true;
    }
    return scripts.hasScript(dataScript);
  }

  public static boolean isColumnIncluded(List<NameAliasType> pseudoColumns, String columnName) throws ApiException2 {
    Iterator iterator = pseudoColumns.iterator();
    while (iterator.hasNext()) {
      NameAliasType entry = (NameAliasType)iterator.next();
      // An entry naming the column decides first: a REMOVE entry excludes it, any other includes
      // it. Failing a name match, only a STAR entry includes the column. An empty list excludes
      // everything.
      if (StringUtil.equalsIgnoreCase(entry.name, columnName))
        return entry.type != ColumnType.REMOVE;
    }
    // For example, entries ADD Id, REMOVE Secret and STAR give true for Id, false for Secret and
    // true for Other. Without the STAR entry, Other gives false.
    iterator = pseudoColumns.iterator();
    while (iterator.hasNext()) {
      NameAliasType entry = (NameAliasType)iterator.next();
      if (entry.type == ColumnType.STAR) {
        return true;
      }
    }

    return false;
  }

  /**
   * Matches the name ignoring case against each SYS_ table constant above, so the bare prefix and
   * other sys_ names return false.
   */
  public static boolean isSystemTable(String tableName)
  {
    return (StringUtil.equalsIgnoreCase("sys_catalogs", tableName)) || (StringUtil.equalsIgnoreCase("sys_schemas", tableName)) || (StringUtil.equalsIgnoreCase("sys_tables", tableName)) || (StringUtil.equalsIgnoreCase("sys_views", tableName)) || (StringUtil.equalsIgnoreCase("sys_tablesviews", tableName)) || (StringUtil.equalsIgnoreCase("sys_tablecolumns", tableName)) || (StringUtil.equalsIgnoreCase("sys_viewcolumns", tableName)) || (StringUtil.equalsIgnoreCase("sys_procedures", tableName)) || (StringUtil.equalsIgnoreCase("sys_procedureparameters", tableName)) || (StringUtil.equalsIgnoreCase("sys_keycolumns", tableName)) || (StringUtil.equalsIgnoreCase("sys_connection_props", tableName)) || (StringUtil.equalsIgnoreCase("sys_connection_properties", tableName)) || (StringUtil.equalsIgnoreCase("sys_sqlinfo", tableName)) || (StringUtil.equalsIgnoreCase("sys_querystats", tableName)) || (StringUtil.equalsIgnoreCase("sys_syncstatus", tableName)) || (StringUtil.equalsIgnoreCase("sys_options", tableName)) || (StringUtil.equalsIgnoreCase("sys_identity", tableName)) || (StringUtil.equalsIgnoreCase("sys_indexes", tableName)) || (StringUtil.equalsIgnoreCase("sys_call", tableName)) || (StringUtil.equalsIgnoreCase("sys_sps", tableName)) || (StringUtil.equalsIgnoreCase("sys_spparams", tableName)) || (StringUtil.equalsIgnoreCase("sys_data", tableName)) || (StringUtil.equalsIgnoreCase("sys_transaction", tableName)) || (StringUtil.equalsIgnoreCase("sys_connect", tableName)) || (StringUtil.equalsIgnoreCase("sys_disconnect", tableName));
  }

  /**
   * Gives the Java class name for a code: -5 maps to BigInteger rather than Long, 6 and 8 both map
   * to Double, and unlisted codes such as 1111 map to java.lang.Object.
   */
  static String javaClassNameForType(int sqlType)
  {
    switch (sqlType) {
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

  static String sqlTypeName(int sqlType)
    throws ApiException2
  {
    // Passes an empty type name, so code 1111 always gives UNKNOWN here rather than UUID.
    return sqlTypeNameFor(sqlType, "");
  }

  /**
   * Gives the SQL type name for a code. typeName is read only for code 1111, which gives UUID when
   * typeName is uuid in any case; unlisted codes give UNKNOWN.
   */
  static String sqlTypeNameFor(int sqlType, String typeName)
    throws ApiException2
  {
    switch (sqlType) {
    case -7:
    case 16:
      return "BIT";
    case -6:
      return "TINYINT";
    case 5:
      return "SMALLINT";
    case 4:
      return "INT";
    case -5:
      return "BIGINT";
    case 7:
    case 6:
      return "REAL";
    case 8:
      return "FLOAT";
    case 3:
      return "DECIMAL";
    case -4:
    case 12:
      return "VARCHAR";
    case 1:
      return "CHAR";
    case 91:
      return "DATE";
    case 92:
      return "TIME";
    case 93:
      return "TIMESTAMP";
    case -2:
      return "BINARY";
    case 0:
      return "NULL";
    case 1111:
      if (typeName.equalsIgnoreCase("uuid")) return "UUID";
      return "UNKNOWN";
    }
    return "UNKNOWN";
  }

  /**
   * Returns a new array of the same length holding each element's clone() in the same position.
   * The overloads below follow the same steps for their own element types.
   */
  static ProcedureColumnInfo[] cloneArray(ProcedureColumnInfo[] source)
  {
    ProcedureColumnInfo[] copy = new ProcedureColumnInfo[source.length];
    for (int i = 0; i < source.length; i++)
      copy[i] = source[i].clone();
    return copy;
  }

  static Column[] cloneArray(Column[] source)
  {
    Column[] copy = new Column[source.length];
    for (int i = 0; i < source.length; i++)
      copy[i] = source[i].clone();
    return copy;
  }

  static ForeignKeyInfo[] cloneArray(ForeignKeyInfo[] source)
  {
    ForeignKeyInfo[] copy = new ForeignKeyInfo[source.length];
    for (int i = 0; i < source.length; i++)
      copy[i] = source[i].clone();
    return copy;
  }

  static ParameterSet[] cloneArray(ParameterSet[] source)
  {
    ParameterSet[] copy = new ParameterSet[source.length];
    for (int i = 0; i < source.length; i++)
      copy[i] = source[i].clone();
    return copy;
  }

  /**
   * A null or empty name is accepted without checks. Otherwise the name is reduced by
   * stripQualifier and accepted if tableColumns contains it or an allowed entry matches it. If
   * neither holds, a QueryException names the bare column and the table.
   */
  public static void validateColumnReference(String columnName, ColumnMetaDataList tableColumns, ColumnMetaDataList allowedColumns, String tableName)
    throws Exception
  {
    if ((columnName == null) || (columnName.length() <= 0))
    {
      return;
    }

    String bareName = stripQualifier(columnName);
    if (tableColumns.contains(bareName)) {
      return;
    }

    // allowed names may be "*" or end with a "*" wildcard
    for (int i = 0; i < allowedColumns.size(); i++) {
      String allowed = allowedColumns.get(i).getName();
      if (allowed != null) {
        if ("*".equals(allowed)) return;
        if (allowed.endsWith("*")) {
          // The trailing "*" is cut off and the rest is compared as a lower-case prefix. For
          // example, allowed "Custom*" accepts "customField".
          String prefix = allowed.toLowerCase().substring(0, allowed.length() - 1);
          if (bareName.toLowerCase().startsWith(prefix)) return;
        }
        if (StringUtil.equalsIgnoreCase(bareName, allowed)) return;
      }
    }
    throw ErrorFactory2.create("QueryException", "Unrecognized column [{0}] in query for table [{1}].", new Object[] { bareName, tableName });
  }

  /**
   * A '#' takes precedence over a '.'. The text before the last '#' is kept, so "Name#x" gives
   * "Name" and "a.b#c" gives "a.b". Otherwise the text after the last '.' is kept, so "t.Name"
   * gives "Name".
   */
  private static String stripQualifier(String columnReference) {
    int i = columnReference.lastIndexOf('#');
    if (i > -1) {
      return columnReference.substring(0, i);
    }
    int j = columnReference.lastIndexOf('.');
    if (j > -1) {
      return columnReference.substring(j + 1);
    }
    return columnReference;
  }
}
