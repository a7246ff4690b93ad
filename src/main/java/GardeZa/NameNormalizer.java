package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that build column, procedure and parameter metadata from text descriptions and
 * normalize table names, type names and pseudo column lists.
 */
public class NameNormalizer
{
  public static final String TRIAL_VERSION_TEXT = "N/A-Trial Version";
  public static final String CACHE_SUFFIX = "#Cache";
  public static final String DELETED_SUFFIX = "#Deleted";
  public static final String TEMP_SUFFIX = "#Temp";
  public static final String DEFAULT_SIZE_TEXT = "2000";
  public static final int DEFAULT_SIZE = 2000;
  public static final int DEFAULT_SCALE = 18;
  /**
   * DEFAULT_SIZE also doubles as the java.sql.Types code returned by toSqlType for a null type
   * name; the two uses share the value 2000 only by coincidence of the literals.
   */
  public static final int MAX_DECIMAL_PRECISION = 38;
  public static final int DEFAULT_DECIMAL_SCALE = 6;
  public static final int MAX_VARCHAR_LENGTH = 255;
  /**
   * Key string columns fall back to this cap when no positive MaxPrimaryKeyColumnSize is
   * configured.
   */
  public static final int MAX_STRING_LENGTH = MAX_VARCHAR_LENGTH;
  public static final String DIRECTION_IN = "IN";
  public static final String DIRECTION_OUT = "OUT";
  public static final String DIRECTION_INOUT = "INOUT";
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
  public static final String RSD_EXTENSION = "rsd";
  public static final String RSB_EXTENSION = "rsb";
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
  /**
   * The text "NumbericScale" differs from NUMERIC_SCALE_COL; code looking a column up by name must
   * use this exact spelling for parameter rows.
   */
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
   * Public and mutable; any change to this array alters the separator parsePseudoColumns splits
   * on.
   */
  public static char[] SEMICOLON_CHARS = { ';' };

  /**
   * The type argument maps to "TABLE" or "VIEW"; every other value, null included, becomes
   * "STORED_PROCEDURE".
   */
  public static RowSet createObjectInfo(String paramString1, String paramString2, String paramString3, SchemaObjectType paramSchemaObjectType, String paramString4, String paramString5, boolean paramBoolean)
    throws ApiException2
  {
    String str;
    if (paramSchemaObjectType == SchemaObjectType.ST_TABLE)
      str = "TABLE";
    else if (paramSchemaObjectType == SchemaObjectType.ST_VIEW)
      str = "VIEW";
    else
      str = "STORED_PROCEDURE";

    return new RowSet(paramString1, paramString2, paramString3, str, paramString4, paramString5, paramBoolean, null);
  }

  public static Column createColumnMetadata(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt, String paramString5, boolean paramBoolean1, boolean paramBoolean2)
    throws ApiException2
  {
    // Passes "2000" as the size text so parseSizes receives a length when the caller gives none.
    return createColumnMetadata(paramString1, paramString2, paramString3, paramString4, "2000", paramInt, paramString5, paramBoolean1, paramBoolean2, null, "", "", "", false, null, false, false, null, null);
  }

  public static Column createColumnMetadata(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt, String paramString5, boolean paramBoolean1, boolean paramBoolean2, String paramString6)
    throws ApiException2
  {
    return createColumnMetadata(paramString1, paramString2, paramString3, paramString4, "2000", paramInt, paramString5, paramBoolean1, paramBoolean2, null, paramString6, "", "", false, null, false, false, null, null);
  }

  public static Column createColumnMetadata(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, int paramInt, String paramString6, boolean paramBoolean1, boolean paramBoolean2, String paramString7, String paramString8, String paramString9, String paramString10, boolean paramBoolean3, String paramString11, boolean paramBoolean4)
    throws ApiException2
  {
    return createColumnMetadata(paramString1, paramString2, paramString3, paramString4, paramString5, paramInt, paramString6, paramBoolean1, paramBoolean2, paramString7, paramString8, paramString9, paramString10, paramBoolean3, paramString11, paramBoolean4, false, null, null);
  }

  /**
   * Builds a Column whose id is "[table][column]", e.g. table "Orders" and column "Id" give
   * "[Orders][Id]"; the table and column names fill both the name and alias slots.
   */
  public static Column createColumnMetadata(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, int paramInt1, String paramString6, boolean paramBoolean1, boolean paramBoolean2, String paramString7, String paramString8, String paramString9, String paramString10, boolean paramBoolean3, String paramString11, boolean paramBoolean4, boolean paramBoolean5, String paramString12, Hashtable paramHashtable)
    throws ApiException2
  {
    BusItemAdapter localBusItemAdapter = new BusItemAdapter(new RsbItem());
    localBusItemAdapter.setWritable(true);

    int i = toSqlType(paramString6);
    int j = binaryFormatCode(paramString6);
    // length, precision and scale
    int[] arrayOfInt = PrecisionUtil.parseSizes(i, paramString5, paramString10);

    int k = arrayOfInt[0];
    int m = arrayOfInt[1];
    int n = arrayOfInt[2];

    // string key columns are capped to the configured (or default) key size
    if ((paramBoolean1) && (StringUtil.equalsIgnoreCase("string", paramString6)))
    {
      int i1 = GlobalDefaults.current.getInt(ConnectionProperty.MaxPrimaryKeyColumnSize);
      if (i1 > 0) k = Math.min(i1, k); else {
        k = Math.min(MAX_STRING_LENGTH, k);
        if (m > k)
          m = k;
      }
    }

    // With no explicit nullable text, key columns are not nullable and all others are.
    boolean bool1 = paramString7 != null ? StringUtil.isTrue(paramString7) : !paramBoolean1;
    boolean bool2;
    // With no explicit text, the column counts as auto increment only when it is both a key and
    // read-only flag set.
    if (paramString11 != null)
      bool2 = StringUtil.toBoolean(paramString11, false);
    else
      bool2 = (paramBoolean1) && (paramBoolean2);

    return new Column(paramInt1, StringUtil.format("[{0}][{1}]", new String[] { paramString3, paramString4 }), paramString1, paramString2, paramString3, paramString3, paramString4, paramString4, i, j, k, m, n, PrecisionUtil.describeType(i, paramString6), paramBoolean3, bool2, paramBoolean4, bool1, paramBoolean2, paramBoolean1, paramBoolean5, paramString8, paramString12, paramHashtable);
  }

  /**
   * Picks each alias over its name when the alias is non-empty; ("t", "", "c", "x") gives
   * "[t][x]".
   */
  public static String qualifiedName(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    String str1 = StringUtil.isNullOrEmpty(paramString2) ? paramString1 : paramString2;
    String str2 = StringUtil.isNullOrEmpty(paramString4) ? paramString3 : paramString4;
    return StringUtil.format("[{0}][{1}]", new String[] { str1, str2 });
  }

  /**
   * The id of a result column in the form the metadata columns take:
   * "[catalog].[schema].[table].[column]".
   */
  public static String qualify(String column, String table, String schema, String catalog)
  {
    return StringUtil.format("[{0}].[{1}].[{2}].[{3}]", new String[] { catalog, schema, table, column });
  }

  public static IndexInfo createProcedureInfo(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
    throws ApiException2
  {
    // The context is filled but never passed on; the returned IndexInfo is built from the
    // arguments directly.
    ConnectionSettings4 localRecord2 = ContextFactory.newContext();
    localRecord2.put("CatalogName", paramString1);
    localRecord2.put("SchemaName", paramString2);
    localRecord2.put("ProcedureName", paramString3);
    localRecord2.put("Description", paramString5);

    return new IndexInfo(paramString1, paramString2, paramString3, paramString4, paramString5, null);
  }

  public static ProcedureColumnInfo createParameterMetadata(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, String paramString8, String paramString9, int paramInt, Hashtable paramHashtable)
    throws ApiException2
  {
    // Direction codes: 1 for IN or INPUT, 4 for OUT or OUTPUT, 2 for INOUT, 0 for null or anything
    // else; matching ignores case.
    int i = 0;
    if (paramString5 != null)
      if ((paramString5.equalsIgnoreCase("IN")) || (paramString5.equalsIgnoreCase("INPUT")))
        i = 1;
      else if ((paramString5.equalsIgnoreCase("OUT")) || (paramString5.equalsIgnoreCase("OUTPUT")))
        i = 4;
      else if (paramString5.equalsIgnoreCase("INOUT"))
        i = 2;
      else i = 0;

    // An empty or null type name is treated as "string" before it is mapped.
    if (StringUtil.isNullOrEmpty(paramString6))
      paramString6 = "string";

    int j = toSqlType(paramString6);
    int[] arrayOfInt = PrecisionUtil.parseSizes(j, paramString7, paramString8);

    int k = arrayOfInt[0];
    int m = arrayOfInt[1];
    int n = arrayOfInt[2];

    // The id has four bracketed parts and the parameter name is prefixed with "@", e.g.
    // "[c][s][proc][@p1]".
    return new ProcedureColumnInfo(paramInt, "[" + paramString1 + "][" + paramString2 + "][" + paramString3 + "][@" + paramString4 + "]", paramString1, paramString2, paramString3, paramString4, i, j, k, m, n, true, PrecisionUtil.describeType(j, paramString6), paramString9, paramHashtable);
  }

  // 0 = not binary, 1 = base64, 2 = raw, 3 = stream
  public static int binaryFormatCode(String paramString)
  {
    // Needs more than six characters, so plain "binary" returns 0 here; toSqlType maps that exact
    // name to BINARY on its own. A null argument throws.
    int i = paramString.length();
    if ((i > 6) && (StringUtil.equalsIgnoreCase("binary", paramString.substring(0, 6))))
    {
      // Any suffix after the seventh character is read, e.g. "binary:raw" gives 2; an unknown
      // suffix falls back to base64 (1).
      if (i > 7)
      {
        String str = paramString.substring(7).toUpperCase();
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
  public static int toSqlType(String paramString)
  {
    // Null maps to 2000, which is java.sql.Types.JAVA_OBJECT.
    if (paramString == null)
      return 2000;
    // The "xs:" prefix is removed case-sensitively, so "XS:int" is not stripped and falls through
    // to VARCHAR.
    if (paramString.startsWith("xs:"))
      paramString = paramString.substring(3);
    if (paramString.equalsIgnoreCase("string"))
      return 12;
    if ((paramString.equalsIgnoreCase("int")) || (paramString.equalsIgnoreCase("integer")) || (paramString.equalsIgnoreCase("int32")))
      return 4;
    if ((paramString.equalsIgnoreCase("long")) || (paramString.equalsIgnoreCase("int64")) || (paramString.equalsIgnoreCase("bigint")))
      return -5;
    if ((paramString.equalsIgnoreCase("short")) || (paramString.equalsIgnoreCase("int16")))
      return 5;
    if ((paramString.equalsIgnoreCase("bool")) || (paramString.equalsIgnoreCase("boolean")))
      return 16;
    if ((paramString.equalsIgnoreCase("float")) || (paramString.equalsIgnoreCase("real")))
      return 6;
    if (paramString.equalsIgnoreCase("double"))
      return 8;
    if (paramString.equalsIgnoreCase("decimal"))
      return 3;
    if ((paramString.equalsIgnoreCase("datetime")) || (paramString.equalsIgnoreCase("timestamp")))
      return 93;
    if (paramString.equalsIgnoreCase("date"))
      return 91;
    if ((paramString.equalsIgnoreCase("time")) || (paramString.equalsIgnoreCase("timespan")))
      return 92;
    if (paramString.equalsIgnoreCase("binary"))
      return -2;
    if (paramString.equalsIgnoreCase("uuid"))
      return 1111;
    if (paramString.equalsIgnoreCase("DATA_TYPE_NOT_SPECIFIED"))
      return -99;
    // Names such as "binary:stream" map to BINARY; any other unrecognized name becomes VARCHAR.
    if (binaryFormatCode(paramString) > 0)
      return -2;
    return 12;
  }

  public static String javaTypeNameFor(int paramInt)
  {
    // Codes not listed, including OTHER (1111) for uuid, map back to "string", so a round trip
    // through toSqlType is not lossless.
    switch (paramInt) {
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

  public static int floatTypeCodeFor(String paramString)
  {
    if ((StringUtil.equalsIgnoreCase("decimal", paramString)) || (StringUtil.equalsIgnoreCase("double", paramString)))
      return 6;
    return 0;
  }

  public static int defaultSqlType()
  {
    return 12;
  }

  public static boolean isDateTimeType(int paramInt)
  {
    switch (paramInt) {
    case 91:
    case 93:
      return true;
    }
    return false;
  }

  public static String addCacheSuffix(String paramString)
  {
    // Idempotent: a name already recognized as a cache name is returned unchanged so the suffix is
    // never doubled.
    if (LeafUtil2.isCacheName(paramString)) {
      return paramString;
    }
    return paramString + "#Cache";
  }

  public static String addDeletedSuffix(String paramString)
  {
    if (LeafUtil2.isDeletedName(paramString)) {
      return paramString;
    }
    return paramString + "#Deleted";
  }

  /**
   * Only the first matching suffix is removed, checked in the order cache, deleted, temp. Failing
   * those, everything from the first occurrence of the configured delimiter on is dropped; an
   * empty delimiter turns this off.
   */
  public static String stripTableSuffix(String paramString)
  {
    if (LeafUtil2.isCacheName(paramString))
      return paramString.substring(0, paramString.length() - "#Cache".length());
    if (LeafUtil2.isDeletedName(paramString))
      return paramString.substring(0, paramString.length() - "#Deleted".length());
    if (LeafUtil2.isTempName(paramString))
      return paramString.substring(0, paramString.length() - "#Temp".length());

    String str = GlobalDefaults.current.getString(ConnectionProperty.TableNameDelimiter, "");
    if (!str.equals("")) {
      int i = paramString.indexOf(str);
      if (i > -1)
        return paramString.substring(0, i);
    }
    return paramString;
  }

  public static List<NameAliasType> filterPseudoColumns(String paramString1, String paramString2)
    throws ApiException2
  {
    List localList1 = parsePseudoColumns(paramString1);
    List localList2 = new ArrayList();

    Iterator localIterator = localList1.iterator();
    while (localIterator.hasNext()) {
      NameAliasType localNameAliasType = (NameAliasType)localIterator.next();
      // Entries for the given alias are kept, plus any whose alias is "*"; a null alias on an
      // entry would throw.
      if ((StringUtil.equalsIgnoreCase(paramString2, localNameAliasType.alias)) || (localNameAliasType.alias.equals("*")))
      {
        localList2.add(localNameAliasType);
      }
    }

    return localList2;
  }

  // parses "table=col1,-col2;other=*" style pseudo column definitions
  public static List<NameAliasType> parsePseudoColumns(String paramString)
    throws ApiException2
  {
    List localList1 = new ArrayList();
    if (StringUtil.isNullOrEmpty(paramString)) {
      return localList1;
    }

    // Each ";"-separated entry must be exactly one "alias=list" pair; a value containing a second
    // "=" is rejected.
    String[] arrayOfString = StringUtil.splitTokens(paramString, true, new String(SEMICOLON_CHARS));
    for (String str1 : arrayOfString) {
      NameAliasType localNameAliasType;
      String[] arrayOfString2 = str1.split("=");
      if (arrayOfString2.length != 2) {
        throw ErrorFactory2.create("ConnectionStringException", "Invalid value for Pseudo Columns connection option [{0}]. Expected 'name=value' pairs.", new Object[] { paramString });
      }
      // An entry whose alias is "*" ends parsing at once: the result holds entries parsed so far
      // plus one STAR entry, and later entries are ignored.
      if (arrayOfString2[0].equals("*")) {
        localNameAliasType = new NameAliasType();
        localNameAliasType.name = "*";
        localNameAliasType.type = ColumnType.STAR;
        localNameAliasType.alias = "*";
        localList1.add(localNameAliasType);
        return localList1;
      }

      for (String str2 : StringUtil.splitList(arrayOfString2[1], ','))
      {
        ColumnType localColumnType2;
        if (str2.equals("*")) {
          localColumnType2 = ColumnType.STAR;
        } else {
          // A "-" anywhere in the name marks it REMOVE and every "-" is stripped, so "-col" and
          // "co-l" both yield "col".
          if (str2.contains("-"))
            localColumnType2 = ColumnType.REMOVE;
          else {
            localColumnType2 = ColumnType.ADD;
          }
        }
        NameAliasType localNameAliasType1 = new NameAliasType();
        localNameAliasType1.name = (str2.indexOf('-') > -1 ? str2.replace("-", "") : str2);
        localNameAliasType1.type = localColumnType2;
        localNameAliasType1.alias = arrayOfString2[0];
        localList1.add(localNameAliasType1);
      }
    }

    return localList1;
  }

  public static boolean matchesResultSetMetadata(Column[] paramArrayOfColumn, AbstractCsvConnection paramAbstractCsvConnection, ObjectStatement paramObjectStatement)
    throws Exception
  {
    // True only when every given column exists in the table's cached column list and the counts
    // match. Without a table name the count stays 0, so only an empty column array matches.
    int i = paramArrayOfColumn.length;
    int j = 0;
    ColumnMetaDataList localCacheValue1 = null;
    TableRef localTableRef = paramObjectStatement.getTableRef();

    if ((localTableRef != null) && (!StringUtil.isNullOrEmpty(localTableRef.getTableName())))
      try {
        localCacheValue1 = paramAbstractCsvConnection.getTableColumns(localTableRef.getCatalog(), localTableRef.getSchema(), localTableRef.getTableName());

        for (int k = 0; k < i; k++) {
          if (!localCacheValue1.containsColumn(paramArrayOfColumn[k].getName())) {
            return false;
          }

        }

        j = localCacheValue1.size();
      } catch (Exception localException) {
        throw new ApiException2("CBaserResultSetMetadata", ErrorUtil.describe(localException));
      }

    return i == j;
  }

  public static boolean isStarQuery(ObjectStatement paramObjectStatement) throws Exception
  {
    boolean bool = false;
    Iterator localIterator = paramObjectStatement.getColumns().iterator();
    while (localIterator.hasNext()) {
      NamedEntity localNamedEntity = (NamedEntity)localIterator.next();
      if ((localNamedEntity instanceof StarColumn)) {
        bool = true;
        break;
      }
    }

    // A star column mixed with any other select item is rejected with status 400.
    if ((bool) && (paramObjectStatement.getColumns().size() > 1))
      throw SqlErrors.withStatus(400, ErrorFactory2.translate("'*' must be the only column in the query when used."));

    return bool;
  }

  private static boolean containsColumn(String paramString, List<NamedEntity> paramList)
  {
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext()) {
      NamedEntity localNamedEntity = (NamedEntity)localIterator.next();
      if (StringUtil.equalsIgnoreCase(localNamedEntity.getName(), paramString))
        return true;
    }
    return false;
  }

  public static SchemaInfoSource determineMetadataSource(String paramString1, CsvSystemScripts paramCsvSystemScripts, String paramString2)
    throws Exception
  {
    // Deleted-suffixed tables always take metadata from data, before any script or file lookup.
    if ((paramString2 != null) && (paramString2.length() > 0) && 
      (LeafUtil2.isDeletedName(paramString2))) {
      return SchemaInfoSource.FROM_DATA;
    }
    String str1 = "sys_tablecolumns" + '.' + "rsd";
    String str2 = StringUtil.combinePath(paramString1, str1);

    if ((paramString2 != null) && (paramString2.length() > 0)) {
      String str3 = paramString2 + "." + "rsd";

      // A path that cannot be combined leaves the name empty, so only the embedded script check
      // can match.
      String str4 = "";
      try {
        str4 = StringUtil.combinePath(paramString1, str3);
      }
      catch (Exception localException) {
      }
      if (((str4.length() > 0) && (StringUtil.fileExists(str4))) || (paramCsvSystemScripts.hasScript(str3))) {
        return SchemaInfoSource.FROM_SCRIPTINFO;
      }
    }

    // With no script directory, only embedded scripts are consulted for sys_tablecolumns.
    if (StringUtil.isNullOrEmpty(paramString1)) {
      if (paramCsvSystemScripts.hasScript(str1)) {
        return SchemaInfoSource.FROM_COLUMNS;
      }
      if (hasDataSchema(paramString1, paramCsvSystemScripts)) {
        return SchemaInfoSource.FROM_DATA;
      }
      return SchemaInfoSource.FROM_SCRIPTINFO;
    }

    if ((StringUtil.fileExists(str2)) || (paramCsvSystemScripts.hasScript(str1))) {
      return SchemaInfoSource.FROM_COLUMNS;
    }
    if (hasDataSchema(paramString1, paramCsvSystemScripts)) {
      return SchemaInfoSource.FROM_DATA;
    }

    return SchemaInfoSource.FROM_SCRIPTINFO;
  }

  public static boolean hasDataSchema(String paramString, CsvSystemScripts paramCsvSystemScripts)
    throws Exception
  {
    String str1 = "sys_data" + '.' + "rsd";
    String str2 = StringUtil.combinePath(paramString, str1);
    if ((!StringUtil.isNullOrEmpty(paramString)) && (StringUtil.fileExists(str2))) {
      return true;
    }
    return paramCsvSystemScripts.hasScript(str1);
  }

  public static boolean isColumnIncluded(List<NameAliasType> paramList, String paramString) throws ApiException2 {
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext()) {
      NameAliasType localNameAliasType = (NameAliasType)localIterator.next();
      // An entry naming the column decides first: a REMOVE entry excludes it, any other includes
      // it. Failing a name match, only a STAR entry includes the column. An empty list excludes
      // everything.
      if (StringUtil.equalsIgnoreCase(localNameAliasType.name, paramString))
        return localNameAliasType.type != ColumnType.REMOVE;
    }
    localIterator = paramList.iterator();
    while (localIterator.hasNext()) {
      NameAliasType localNameAliasType = (NameAliasType)localIterator.next();
      if (localNameAliasType.type == ColumnType.STAR) {
        return true;
      }
    }

    return false;
  }

  public static boolean isSystemTable(String paramString)
  {
    // Matching ignores case; sys_options and sys_identity are included while other sys_ prefixed
    // names are not.
    return (StringUtil.equalsIgnoreCase("sys_catalogs", paramString)) || (StringUtil.equalsIgnoreCase("sys_schemas", paramString)) || (StringUtil.equalsIgnoreCase("sys_tables", paramString)) || (StringUtil.equalsIgnoreCase("sys_views", paramString)) || (StringUtil.equalsIgnoreCase("sys_tablesviews", paramString)) || (StringUtil.equalsIgnoreCase("sys_tablecolumns", paramString)) || (StringUtil.equalsIgnoreCase("sys_viewcolumns", paramString)) || (StringUtil.equalsIgnoreCase("sys_procedures", paramString)) || (StringUtil.equalsIgnoreCase("sys_procedureparameters", paramString)) || (StringUtil.equalsIgnoreCase("sys_keycolumns", paramString)) || (StringUtil.equalsIgnoreCase("sys_connection_props", paramString)) || (StringUtil.equalsIgnoreCase("sys_connection_properties", paramString)) || (StringUtil.equalsIgnoreCase("sys_sqlinfo", paramString)) || (StringUtil.equalsIgnoreCase("sys_querystats", paramString)) || (StringUtil.equalsIgnoreCase("sys_syncstatus", paramString)) || (StringUtil.equalsIgnoreCase("sys_options", paramString)) || (StringUtil.equalsIgnoreCase("sys_identity", paramString)) || (StringUtil.equalsIgnoreCase("sys_indexes", paramString)) || (StringUtil.equalsIgnoreCase("sys_call", paramString)) || (StringUtil.equalsIgnoreCase("sys_sps", paramString)) || (StringUtil.equalsIgnoreCase("sys_spparams", paramString)) || (StringUtil.equalsIgnoreCase("sys_data", paramString)) || (StringUtil.equalsIgnoreCase("sys_transaction", paramString)) || (StringUtil.equalsIgnoreCase("sys_connect", paramString)) || (StringUtil.equalsIgnoreCase("sys_disconnect", paramString));
  }

  static String javaClassNameForType(int paramInt)
  {
    switch (paramInt) {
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
      // BIGINT is reported as BigInteger here, not Long.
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

  static String sqlTypeName(int paramInt)
    throws ApiException2
  {
    return sqlTypeNameFor(paramInt, "");
  }

  static String sqlTypeNameFor(int paramInt, String paramString)
    throws ApiException2
  {
    switch (paramInt) {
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
      // OTHER is named "UUID" only when the type name says uuid; a null name throws.
      if (paramString.equalsIgnoreCase("uuid")) return "UUID";
      return "UNKNOWN";
    }
    return "UNKNOWN";
  }

  /**
   * Deep copies: each element is cloned, so a null element throws.
   */
  static ProcedureColumnInfo[] cloneArray(ProcedureColumnInfo[] paramArrayOfProcedureColumnInfo)
  {
    ProcedureColumnInfo[] arrayOfProcedureColumnInfo = new ProcedureColumnInfo[paramArrayOfProcedureColumnInfo.length];
    for (int i = 0; i < paramArrayOfProcedureColumnInfo.length; i++)
      arrayOfProcedureColumnInfo[i] = paramArrayOfProcedureColumnInfo[i].clone();
    return arrayOfProcedureColumnInfo;
  }

  static Column[] cloneArray(Column[] paramArrayOfColumn)
  {
    Column[] arrayOfColumn = new Column[paramArrayOfColumn.length];
    for (int i = 0; i < paramArrayOfColumn.length; i++)
      arrayOfColumn[i] = paramArrayOfColumn[i].clone();
    return arrayOfColumn;
  }

  static ForeignKeyInfo[] cloneArray(ForeignKeyInfo[] paramArrayOfForeignKeyInfo)
  {
    ForeignKeyInfo[] arrayOfForeignKeyInfo = new ForeignKeyInfo[paramArrayOfForeignKeyInfo.length];
    for (int i = 0; i < paramArrayOfForeignKeyInfo.length; i++)
      arrayOfForeignKeyInfo[i] = paramArrayOfForeignKeyInfo[i].clone();
    return arrayOfForeignKeyInfo;
  }

  static ParameterSet[] cloneArray(ParameterSet[] paramArrayOfParameterSet)
  {
    ParameterSet[] arrayOfParameterSet = new ParameterSet[paramArrayOfParameterSet.length];
    for (int i = 0; i < paramArrayOfParameterSet.length; i++)
      arrayOfParameterSet[i] = paramArrayOfParameterSet[i].clone();
    return arrayOfParameterSet;
  }

  public static void validateColumnReference(String paramString1, ColumnMetaDataList paramCacheValue1, ColumnMetaDataList paramCacheValue2, String paramString2)
    throws Exception
  {
    // Null or empty references are accepted without checking.
    if ((paramString1 == null) || (paramString1.length() <= 0))
    {
      return;
    }

    // A name with "#" keeps the part before the last "#"; otherwise the part after the last "." is
    // kept, so "t.col" checks "col".
    String str1 = stripQualifier(paramString1);
    if (paramCacheValue1.contains(str1)) {
      return;
    }

    // allowed names may be "*" or end with a "*" wildcard
    for (int i = 0; i < paramCacheValue2.size(); i++) {
      String str2 = paramCacheValue2.get(i).getName();
      if (str2 != null) {
        if ("*".equals(str2)) return;
        // A trailing "*" is a case-insensitive prefix wildcard, e.g. "Addr*" allows "address1".
        if (str2.endsWith("*")) {
          String str3 = str2.toLowerCase().substring(0, str2.length() - 1);
          if (str1.toLowerCase().startsWith(str3)) return;
        }
        if (StringUtil.equalsIgnoreCase(str1, str2)) return;
      }
    }
    throw ErrorFactory2.create("QueryException", "Unrecognized column [{0}] in query for table [{1}].", new Object[] { str1, paramString2 });
  }

  private static String stripQualifier(String paramString) {
    int i = paramString.lastIndexOf('#');
    if (i > -1) {
      return paramString.substring(0, i);
    }
    int j = paramString.lastIndexOf('.');
    if (j > -1) {
      return paramString.substring(j + 1);
    }
    return paramString;
  }
}
