/*
 * Holds fixed column-definition tables for metadata result sets and builds further definitions on
 * request. Static DeleteHandler arrays describe the columns of tables such as TABLES, VIEWS,
 * COLUMNS, TRIGGERS and SCHEMATA, plus several labelled result layouts. tableDefinitionsFor maps a
 * table name to one of these shared arrays, and findDefinition searches any array by name. The
 * other factory methods build fresh arrays on every call: fixed layouts switched by a boolean,
 * one-column layouts named by the caller, and definitions derived from a ResultCursor's columns or
 * from a keyed record. The two derived paths set the same flag bits from different inputs and put
 * a caller-supplied int where the static tables store 33, 63 or 83.
 */
package GardeZa;

/**
 * Every member except TRIGGER_RESULT_COLUMNS is static. That one array is an instance field, so
 * reaching it needs an instance of this class, and each instance builds its own copy.
 */
class SchemaDefinitions {
  /**
   * UTF8_CHARSET_ID and UTF8_COLLATION_ID hold the same value, 33. The tables below write 33 as a
   * literal rather than naming either constant, so changing a constant does not change any table
   * entry.
   */
  public static final int UTF8_CHARSET_ID = 33;
  public static final String UTF8_CHARSET_NAME = "utf8";
  public static final String UTF8_COLLATION_NAME = "utf8_general_ci";
  /**
   * These label strings equal the keys fromRow passes to record.get, for example "TableName" and
   * "IsKey". fromRow writes them as literals, so renaming a constant here does not change which
   * keys fromRow reads.
   */
  public static final String TYPE_LABEL = "Type";
  public static final String SCHEMA_NAME_LABEL = "SchemaName";
  public static final String TABLE_NAME_LABEL = "TableName";
  public static final String COLUMN_NAME_LABEL = "ColumnName";
  public static final String AFFECTED_LABEL = "Affected";
  public static final String IS_NULLABLE_LABEL = "IsNullable";
  public static final String COLUMN_SIZE_LABEL = "ColumnSize";
  public static final String IS_KEY_LABEL = "IsKey";
  public static final String DATA_TYPE_LABEL = "DataType";
  public static final String MYSQL_DATA_TYPE_LABEL = "MySqlDataType";
  /**
   * The table-name strings equal the names tableDefinitionsFor compares against, which it also
   * writes as literals. ROUTINES, REFERENTIAL_CONSTRAINTS, KEY_COLUMN_USAGE and TABLE_CONSTRAINTS
   * have constants here but no branch there, so a lookup of any of them returns null.
   */
  public static final String INFORMATION_SCHEMA_NAME = "INFORMATION_SCHEMA";
  public static final String MYSQL_SCHEMA_NAME = "mysql";
  public static final String TABLES_TABLE_NAME = "TABLES";
  public static final String VIEWS_TABLE_NAME = "VIEWS";
  public static final String COLUMNS_TABLE_NAME = "COLUMNS";
  public static final String TRIGGERS_TABLE_NAME = "TRIGGERS";
  public static final String STATISTICS_TABLE_NAME = "STATISTICS";
  public static final String FILES_TABLE_NAME = "FILES";
  public static final String SCHEMATA_TABLE_NAME = "SCHEMATA";
  public static final String ROUTINES_TABLE_NAME = "ROUTINES";
  public static final String REFERENTIAL_CONSTRAINTS_TABLE_NAME = "REFERENTIAL_CONSTRAINTS";
  public static final String KEY_COLUMN_USAGE_TABLE_NAME = "KEY_COLUMN_USAGE";
  public static final String TABLE_CONSTRAINTS_TABLE_NAME = "TABLE_CONSTRAINTS";
  /**
   * 83 and 63 are also the values that many ten-argument entries below pass as their first int.
   * fromResultColumns fills that same slot from its columnSize argument, and fromRow fills it from
   * its position argument.
   */
  public static final int CHAR_TYPE_CODE = 83;
  public static final int UTF8_COLLATION_ID = 33;
  public static final int NUMERIC_TYPE_FLAGS = 63;
  public static final int DECIMAL_SCALE_DEFAULT = 10;
  /**
   * Uses the eight-argument constructor: table name, column name, five ints and a trailing true,
   * with 33 as the first int in every entry. tableDefinitionsFor has no branch for this array or
   * the next three, so code can only reach them through the field. The arrays are public and
   * mutable, and every reader shares the same instances.
   */
  public static DeleteHandler[] ROUTINES_TABLES_COLUMNS = {new DeleteHandler("ROUTINES", "SPECIFIC_NAME", 33, 64, 15, 1, 0, true), new DeleteHandler("ROUTINES", "ROUTINE_CATALOG", 33, 512, 15, 1, 0, true), new DeleteHandler("ROUTINES", "ROUTINE_SCHEMA", 33, 64, 15, 1, 0, true), new DeleteHandler("ROUTINES", "ROUTINE_TYPE", 33, 64, 15, 1, 0, true), new DeleteHandler("ROUTINES", "DATA_TYPE", 33, 64, 15, 0, 0, true), new DeleteHandler("TABLES", "CHARACTER_MAXIMUM_LENGTH", 33, 21, 9, 0, 0, true), new DeleteHandler("TABLES", "CHARACTER_OCTET_LENGTH", 33, 21, 9, 0, 0, true), new DeleteHandler("TABLES", "NUMERIC_PRECISION", 33, 21, 8, 0, 0, true), new DeleteHandler("TABLES", "NUMERIC_SCALE", 33, 21, 9, 0, 0, true), new DeleteHandler("TABLES", "DATETIME_PRECISION", 33, 21, 8, 0, 0, true), new DeleteHandler("TABLES", "CHARACTER_SET_NAME", 33, 64, 15, 0, 0, true), new DeleteHandler("TABLES", "COLLATION_NAME", 33, 64, 15, 0, 0, true), new DeleteHandler("TABLES", "DTD_IDENTIFIER", 33, 1024, 15, 0, 0, true), new DeleteHandler("TABLES", "ROUTINE_BODY", 33, 8, 15, 0, 0, true), new DeleteHandler("TABLES", "ROUTINE_DEFINITION", 33, 1024, 15, 0, 0, true), new DeleteHandler("TABLES", "EXTERNAL_NAME", 33, 64, 15, 0, 0, true), new DeleteHandler("TABLES", "EXTERNAL_LANGUAGE", 33, 64, 15, 0, 0, true), new DeleteHandler("TABLES", "IS_DETERMINISTIC", 33, 3, 15, 0, 0, true), new DeleteHandler("TABLES", "SQL_DATA_ACCESS", 33, 64, 15, 0, 0, true), new DeleteHandler("TABLES", "SQL_PATH", 33, 64, 15, 0, 0, true), new DeleteHandler("TABLES", "SECURITY_TYPE", 33, 7, 15, 0, 0, true), new DeleteHandler("TABLES", "CREATED", 33, 7, 7, 0, 0, true), new DeleteHandler("TABLES", "LAST_ALTERED", 33, 7, 7, 0, 0, true), new DeleteHandler("TABLES", "SQL_MODE", 33, 8192, 15, 0, 0, true), new DeleteHandler("TABLES", "ROUTINE_COMMENT", 33, 1024, 15, 0, 0, true), new DeleteHandler("TABLES", "DEFINER", 33, 77, 15, 0, 0, true), new DeleteHandler("TABLES", "CHARACTER_SET_CLIENT", 33, 32, 15, 0, 0, true), new DeleteHandler("TABLES", "COLLATION_CONNECTION", 33, 32, 15, 0, 0, true), new DeleteHandler("TABLES", "DATABASE_COLLATION", 33, 32, 15, 0, 0, true)};
  public static DeleteHandler[] REFERENTIAL_CONSTRAINT_COLUMNS = {new DeleteHandler("REFERENTIAL_CONSTRAINTS", "CONSTRAINT_CATALOG", 33, 512, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "CONSTRAINT_SCHEMA", 33, 64, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "CONSTRAINT_NAME", 33, 64, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "UNIQUE_CONSTRAINT_CATALOG", 33, 512, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "UNIQUE_CONSTRAINT_SCHEMA", 33, 64, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "UNIQUE_CONSTRAINT_NAME", 33, 64, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "MATCH_OPTION", 33, 64, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "UPDATE_RULE", 33, 64, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "DELETE_RULE", 33, 64, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "TABLE_NAME", 33, 64, 15, 1, 0, true), new DeleteHandler("REFERENTIAL_CONSTRAINTS", "REFERENCED_TABLE_NAME", 33, 64, 15, 1, 0, true)};
  public static DeleteHandler[] KEY_COLUMN_USAGE_COLUMNS = {new DeleteHandler("KEY_COLUMN_USAGE", "CONSTRAINT_CATALOG", 33, 512, 15, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "CONSTRAINT_SCHEMA", 33, 64, 15, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "CONSTRAINT_NAME", 33, 64, 15, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "TABLE_CATALOG", 33, 512, 15, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "TABLE_SCHEMA", 33, 512, 15, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "TABLE_NAME", 33, 512, 15, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "COLUMN_NAME", 33, 512, 15, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "ORDINAL_POSITION", 33, 10, 3, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "POSITION_IN_UNIQUE_CONSTRAINT", 33, 10, 3, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "REFERENCED_TABLE_SCHEMA", 33, 64, 15, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "REFERENCED_TABLE_NAME", 33, 64, 15, 1, 0, true), new DeleteHandler("KEY_COLUMN_USAGE", "REFERENCED_COLUMN_NAME", 33, 64, 15, 1, 0, true)};
  public static DeleteHandler[] TABLE_CONSTRAINT_COLUMNS = {new DeleteHandler("TABLE_CONSTRAINTS", "CONSTRAINT_CATALOG", 33, 512, 15, 1, 0, true), new DeleteHandler("TABLE_CONSTRAINTS", "CONSTRAINT_SCHEMA", 33, 64, 15, 1, 0, true), new DeleteHandler("TABLE_CONSTRAINTS", "CONSTRAINT_NAME", 33, 64, 15, 1, 0, true), new DeleteHandler("TABLE_CONSTRAINTS", "TABLE_SCHEMA", 33, 64, 15, 1, 0, true), new DeleteHandler("TABLE_CONSTRAINTS", "TABLE_NAME", 33, 64, 15, 1, 0, true), new DeleteHandler("TABLE_CONSTRAINTS", "CONSTRAINT_TYPE", 33, 64, 15, 1, 0, true)};
  /**
   * tableDefinitionsFor returns this very array for "TABLES" in any letter case, not a copy.
   * Replacing an element here therefore changes what every later lookup sees. Its first int is 33
   * for some entries and 63 for others.
   */
  public static DeleteHandler[] TABLES_COLUMNS = {new DeleteHandler("TABLES", "TABLE_CATALOG", 33, 1536, 253, 1, 0, true), new DeleteHandler("TABLES", "TABLE_SCHEMA", 33, 192, 253, 1, 0, true), new DeleteHandler("TABLES", "TABLE_NAME", 33, 192, 253, 1, 0, true), new DeleteHandler("TABLES", "TABLE_TYPE", 33, 192, 253, 1, 0, true), new DeleteHandler("TABLES", "ENGINE", 33, 192, 253, 0, 0, true), new DeleteHandler("TABLES", "VERSION", 63, 21, 8, 32, 0, true), new DeleteHandler("TABLES", "ROW_FORMAT", 33, 30, 253, 0, 0, true), new DeleteHandler("TABLES", "TABLE_ROWS", 63, 21, 8, 32, 0, true), new DeleteHandler("TABLES", "AVG_ROW_LENGTH", 63, 21, 8, 32, 0, true), new DeleteHandler("TABLES", "DATA_LENGTH", 63, 21, 8, 32, 0, true), new DeleteHandler("TABLES", "MAX_DATA_LENGTH", 63, 21, 8, 32, 0, true), new DeleteHandler("TABLES", "INDEX_LENGTH", 63, 21, 8, 32, 0, true), new DeleteHandler("TABLES", "DATA_FREE", 63, 21, 8, 32, 0, true), new DeleteHandler("TABLES", "AUTO_INCREMENT", 63, 21, 8, 32, 0, true), new DeleteHandler("TABLES", "CREATE_TIME", 63, 19, 12, 128, 0, true), new DeleteHandler("TABLES", "UPDATE_TIME", 63, 19, 12, 128, 0, true), new DeleteHandler("TABLES", "CHECK_TIME", 63, 19, 12, 128, 0, true), new DeleteHandler("TABLES", "TABLE_COLLATION", 33, 96, 253, 0, 0, true), new DeleteHandler("TABLES", "CHECKSUM", 63, 21, 8, 32, 0, true), new DeleteHandler("TABLES", "CREATE_OPTIONS", 33, 765, 253, 0, 0, true), new DeleteHandler("TABLES", "TABLE_COMMENT", 33, 6144, 253, 1, 0, true)};
  /**
   * VIEWS_COLUMNS is the only table array built with the seven-argument overload, which has no
   * trailing boolean. Keep that in mind when adding entries by copying from a neighbouring array.
   */
  public static DeleteHandler[] VIEWS_COLUMNS = {new DeleteHandler("VIEWS", "TABLE_CATALOG", 33, 1536, 253, 1, 0), new DeleteHandler("VIEWS", "TABLE_SCHEMA", 33, 192, 253, 1, 0), new DeleteHandler("VIEWS", "TABLE_NAME", 33, 192, 253, 1, 0), new DeleteHandler("VIEWS", "VIEW_DEFINITION", 33, 589815, 252, 17, 0), new DeleteHandler("VIEWS", "CHECK_OPTION", 33, 24, 253, 1, 0), new DeleteHandler("VIEWS", "IS_UPDATABLE", 33, 9, 253, 1, 0), new DeleteHandler("VIEWS", "DEFINER", 33, 231, 253, 1, 0), new DeleteHandler("VIEWS", "SECURITY_TYPE", 33, 21, 253, 1, 0), new DeleteHandler("VIEWS", "CHARACTER_SET_CLIENT", 33, 96, 253, 1, 0), new DeleteHandler("VIEWS", "COLLATION_CONNECTION", 33, 96, 253, 1, 0)};
  public static DeleteHandler[] COLUMNS_COLUMNS = {new DeleteHandler("COLUMNS", "TABLE_CATALOG", 33, 512, 253, 1, 0, true), new DeleteHandler("COLUMNS", "TABLE_SCHEMA", 33, 64, 253, 1, 0, true), new DeleteHandler("COLUMNS", "TABLE_NAME", 33, 64, 253, 1, 0, true), new DeleteHandler("COLUMNS", "COLUMN_NAME", 33, 64, 253, 1, 0, true), new DeleteHandler("COLUMNS", "ORDINAL_POSITION", 63, 21, 8, 1, 0, true), new DeleteHandler("COLUMNS", "COLUMN_DEFAULT", 33, 589815, 252, 16, 0, true), new DeleteHandler("COLUMNS", "IS_NULLABLE", 33, 3, 253, 1, 0, true), new DeleteHandler("COLUMNS", "DATA_TYPE", 33, 64, 253, 1, 0, true), new DeleteHandler("COLUMNS", "CHARACTER_MAXIMUM_LENGTH", 63, 21, 8, 0, 0, true), new DeleteHandler("COLUMNS", "CHARACTER_OCTET_LENGTH", 63, 21, 8, 0, 0, true), new DeleteHandler("COLUMNS", "NUMERIC_PRECISION", 63, 21, 8, 0, 0, true), new DeleteHandler("COLUMNS", "NUMERIC_SCALE", 63, 21, 8, 0, 0, true), new DeleteHandler("COLUMNS", "CHARACTER_SET_NAME", 33, 32, 253, 0, 0, true), new DeleteHandler("COLUMNS", "COLLATION_NAME", 33, 32, 253, 0, 0, true), new DeleteHandler("COLUMNS", "COLUMN_TYPE", 33, 21, 252, 1, 0, true), new DeleteHandler("COLUMNS", "COLUMN_KEY", 33, 3, 253, 1, 0, true), new DeleteHandler("COLUMNS", "EXTRA", 33, 27, 253, 1, 0, true), new DeleteHandler("COLUMNS", "PRIVILEGES", 33, 80, 253, 1, 0, true), new DeleteHandler("COLUMNS", "COLUMN_COMMENT", 33, 1024, 253, 1, 0, true)};
  public static DeleteHandler[] TRIGGERS_COLUMNS = {new DeleteHandler("TRIGGERS", "TRIGGER_CATALOG", 33, 512, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "TRIGGER_SCHEMA", 33, 64, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "TRIGGER_NAME", 33, 64, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "EVENT_MANIPULATION", 33, 6, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "EVENT_OBJECT_CATALOG", 33, 512, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "EVENT_OBJECT_SCHEMA", 33, 64, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "EVENT_OBJECT_TABLE", 33, 64, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "ACTION_ORDER", 63, 4, 8, 1, 0, true), new DeleteHandler("TRIGGERS", "ACTION_CONDITION", 33, 589815, 252, 0, 0, true), new DeleteHandler("TRIGGERS", "ACTION_STATEMENT", 33, 589815, 252, 1, 0, true), new DeleteHandler("TRIGGERS", "ACTION_ORIENTATION", 33, 9, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "ACTION_TIMING", 33, 6, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "ACTION_REFERENCE_OLD_TABLE", 33, 64, 253, 0, 0, true), new DeleteHandler("TRIGGERS", "ACTION_REFERENCE_NEW_TABLE", 33, 64, 253, 0, 0, true), new DeleteHandler("TRIGGERS", "ACTION_REFERENCE_OLD_ROW", 33, 3, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "ACTION_REFERENCE_NEW_ROW", 33, 3, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "CREATED", 63, 19, 12, 0, 0, true), new DeleteHandler("TRIGGERS", "SQL_MODE", 33, 8192, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "DEFINER", 33, 77, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "CHARACTER_SET_CLIENT", 33, 32, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "COLLATION_CONNECTION", 33, 32, 253, 1, 0, true), new DeleteHandler("TRIGGERS", "DATABASE_COLLATION", 33, 32, 253, 1, 0, true)};
  public static DeleteHandler[] STATISTICS_COLUMNS = {new DeleteHandler("STATISTICS", "TABLE_CATALOG", 33, 1536, 253, 1, 0, true), new DeleteHandler("STATISTICS", "TABLE_SCHEMA", 33, 192, 253, 1, 0, true), new DeleteHandler("STATISTICS", "TABLE_NAME", 33, 192, 253, 1, 0, true), new DeleteHandler("STATISTICS", "NON_UNIQUE", 63, 1, 8, 0, 0, true), new DeleteHandler("STATISTICS", "INDEX_SCHEMA", 33, 192, 253, 0, 0, true), new DeleteHandler("STATISTICS", "INDEX_NAME", 33, 192, 253, 0, 0, true), new DeleteHandler("STATISTICS", "SEQ_IN_INDEX", 63, 2, 8, 0, 0, true), new DeleteHandler("STATISTICS", "COLUMN_NAME", 33, 192, 253, 1, 0, true), new DeleteHandler("STATISTICS", "COLLATION", 33, 3, 253, 0, 0, true), new DeleteHandler("STATISTICS", "CARDINALITY", 63, 21, 8, 0, 0, true), new DeleteHandler("STATISTICS", "SUB_PART", 63, 3, 8, 0, 0, true), new DeleteHandler("STATISTICS", "PACKED", 33, 30, 253, 0, 0, true), new DeleteHandler("STATISTICS", "NULLABLE", 33, 9, 253, 0, 0, true), new DeleteHandler("STATISTICS", "INDEX_TYPE", 33, 48, 253, 0, 0, true), new DeleteHandler("STATISTICS", "COMMENT", 33, 48, 253, 0, 0, true), new DeleteHandler("STATISTICS", "INDEX_COMMENT", 33, 3072, 253, 0, 0, true)};
  /**
   * Uses the ten-argument form: name, table, table again, label, column, then five ints.
   * fromResultColumns shows what the last four of those ints carry: the eighth slot is a type code
   * from MysqlTypes.toTypeCode, the ninth holds flag bits and the tenth a scale. The array is
   * private, so callers outside this class reach it only through tableDefinitionsFor("FILES").
   */
  private static DeleteHandler[] FILES_COLUMNS = {new DeleteHandler("FILE_ID", "FILES", "FILES", "FILE_ID", "FILE_ID", 63, 4, 8, 1, 0), new DeleteHandler("FILE_NAME", "FILES", "FILES", "FILE_NAME", "FILE_NAME", 83, 192, 253, 0, 0), new DeleteHandler("FILE_TYPE", "FILES", "FILES", "FILE_TYPE", "FILE_TYPE", 83, 60, 253, 1, 0), new DeleteHandler("TABLESPACE_NAME", "FILES", "FILES", "TABLESPACE_NAME", "TABLESPACE_NAME", 83, 192, 253, 0, 0), new DeleteHandler("TABLE_CATALOG", "FILES", "FILES", "TABLE_CATALOG", "TABLE_CATALOG", 83, 192, 253, 1, 0), new DeleteHandler("TABLE_SCHEMA", "FILES", "FILES", "TABLE_SCHEMA", "TABLE_SCHEMA", 83, 192, 253, 0, 0), new DeleteHandler("TABLE_NAME", "FILES", "FILES", "TABLE_NAME", "TABLE_NAME", 83, 192, 253, 0, 0), new DeleteHandler("LOGFILE_GROUP_NAME", "FILES", "FILES", "LOGFILE_GROUP_NAME", "LOGFILE_GROUP_NAME", 83, 192, 253, 0, 0), new DeleteHandler("LOGFILE_GROUP_NUMBER", "FILES", "FILES", "LOGFILE_GROUP_NUMBER", "LOGFILE_GROUP_NUMBER", 63, 4, 8, 0, 0), new DeleteHandler("ENGINE", "FILES", "FILES", "ENGINE", "ENGINE", 83, 192, 253, 1, 0), new DeleteHandler("FULLTEXT_KEYS", "FILES", "FILES", "FULLTEXT_KEYS", "FULLTEXT_KEYS", 83, 192, 253, 0, 0), new DeleteHandler("DELETED_ROWS", "FILES", "FILES", "DELETED_ROWS", "DELETED_ROWS", 63, 4, 8, 0, 0), new DeleteHandler("UPDATE_COUNT", "FILES", "FILES", "UPDATE_COUNT", "UPDATE_COUNT", 63, 4, 8, 0, 0), new DeleteHandler("FREE_EXTENTS", "FILES", "FILES", "FREE_EXTENTS", "FREE_EXTENTS", 63, 4, 8, 0, 0), new DeleteHandler("TOTAL_EXTENTS", "FILES", "FILES", "TOTAL_EXTENTS", "TOTAL_EXTENTS", 63, 4, 8, 0, 0), new DeleteHandler("EXTENT_SIZE", "FILES", "FILES", "EXTENT_SIZE", "EXTENT_SIZE", 63, 4, 8, 1, 0), new DeleteHandler("INITIAL_SIZE", "FILES", "FILES", "INITIAL_SIZE", "INITIAL_SIZE", 63, 21, 8, 0, 0), new DeleteHandler("MAXIMUM_SIZE", "FILES", "FILES", "MAXIMUM_SIZE", "MAXIMUM_SIZE", 63, 21, 8, 0, 0), new DeleteHandler("AUTOEXTEND_SIZE", "FILES", "FILES", "AUTOEXTEND_SIZE", "AUTOEXTEND_SIZE", 63, 21, 8, 0, 0), new DeleteHandler("CREATION_TIME", "FILES", "FILES", "CREATION_TIME", "CREATION_TIME", 63, 19, 12, 0, 0), new DeleteHandler("LAST_UPDATE_TIME", "FILES", "FILES", "LAST_UPDATE_TIME", "LAST_UPDATE_TIME", 63, 19, 12, 0, 0), new DeleteHandler("LAST_ACCESS_TIME", "FILES", "FILES", "LAST_ACCESS_TIME", "LAST_ACCESS_TIME", 63, 19, 12, 0, 0), new DeleteHandler("RECOVER_TIME", "FILES", "FILES", "RECOVER_TIME", "RECOVER_TIME", 63, 4, 8, 0, 0), new DeleteHandler("TRANSACTION_COUNTER", "FILES", "FILES", "TRANSACTION_COUNTER", "TRANSACTION_COUNTER", 63, 4, 8, 0, 0), new DeleteHandler("VERSION", "FILES", "FILES", "VERSION", "VERSION", 63, 21, 8, 0, 0), new DeleteHandler("ROW_FORMAT", "FILES", "FILES", "ROW_FORMAT", "ROW_FORMAT", 83, 30, 253, 0, 0), new DeleteHandler("TABLE_ROWS", "FILES", "FILES", "TABLE_ROWS", "TABLE_ROWS", 63, 21, 8, 0, 0), new DeleteHandler("AVG_ROW_LENGTH", "FILES", "FILES", "AVG_ROW_LENGTH", "AVG_ROW_LENGTH", 63, 21, 8, 0, 0), new DeleteHandler("DATA_LENGTH", "FILES", "FILES", "DATA_LENGTH", "DATA_LENGTH", 63, 21, 8, 0, 0), new DeleteHandler("MAX_DATA_LENGTH", "FILES", "FILES", "MAX_DATA_LENGTH", "MAX_DATA_LENGTH", 63, 21, 8, 0, 0), new DeleteHandler("INDEX_LENGTH", "FILES", "FILES", "INDEX_LENGTH", "INDEX_LENGTH", 63, 21, 8, 0, 0), new DeleteHandler("DATA_FREE", "FILES", "FILES", "DATA_FREE", "DATA_FREE", 63, 21, 8, 0, 0), new DeleteHandler("CREATE_TIME", "FILES", "FILES", "CREATE_TIME", "CREATE_TIME", 63, 19, 12, 0, 0), new DeleteHandler("UPDATE_TIME", "FILES", "FILES", "UPDATE_TIME", "UPDATE_TIME", 63, 19, 12, 0, 0), new DeleteHandler("CHECK_TIME", "FILES", "FILES", "CHECK_TIME", "CHECK_TIME", 63, 19, 12, 0, 0), new DeleteHandler("CHECKSUM", "FILES", "FILES", "CHECKSUM", "CHECKSUM", 63, 21, 8, 0, 0), new DeleteHandler("STATUS", "FILES", "FILES", "STATUS", "STATUS", 83, 60, 253, 1, 0), new DeleteHandler("EXTRA", "FILES", "FILES", "EXTRA", "EXTRA", 83, 765, 253, 0, 0)};
  public static DeleteHandler[] SCHEMATA_COLUMNS = {new DeleteHandler("SCHEMATA", "CATALOG_NAME", 33, 1536, 253, 1, 0, true), new DeleteHandler("SCHEMATA", "SCHEMA_NAME", 33, 192, 253, 1, 0, true), new DeleteHandler("SCHEMATA", "DEFAULT_CHARACTER_SET_NAME", 33, 96, 253, 1, 0, true), new DeleteHandler("SCHEMATA", "DEFAULT_COLLATION_NAME", 33, 96, 253, 1, 0, true), new DeleteHandler("SCHEMATA", "SQL_PATH", 33, 1536, 253, 0, 0, true)};
  /**
   * Here the label differs from the name, for example "Charset" for CHARSET. The fifth string
   * names a different source column, such as CHARACTER_SET_NAME, so code that reads by name, label
   * or source column finds different strings.
   */
  public static DeleteHandler[] CHARACTER_SETS_COLUMNS = {new DeleteHandler("CHARSET", "CHARACTER_SETS", "CHARACTER_SETS", "Charset", "CHARACTER_SET_NAME", 83, 96, 253, 1, 0), new DeleteHandler("DESCRIPTION", "CHARACTER_SETS", "CHARACTER_SETS", "Description", "DESCRIPTION", 83, 180, 253, 1, 0), new DeleteHandler("DEFAULT_COLLATION", "CHARACTER_SETS", "CHARACTER_SETS", "Default collation", "DEFAULT_COLLATE_NAME", 83, 96, 253, 1, 0), new DeleteHandler("MAXLEN", "CHARACTER_SETS", "CHARACTER_SETS", "Maxlen", "MAXLEN", 63, 3, 8, 1, 0)};
  public static DeleteHandler[] COLLATIONS_COLUMNS = {new DeleteHandler("COLLATION", "COLLATIONS", "COLLATIONS", "Collation", "COLLATION_NAME", 83, 96, 253, 1, 0), new DeleteHandler("CHARSET", "COLLATIONS", "COLLATIONS", "Charset", "CHARACTER_SET_NAME", 83, 96, 253, 1, 0), new DeleteHandler("ID", "COLLATIONS", "COLLATIONS", "Id", "ID", 63, 11, 8, 1, 0), new DeleteHandler("DEFAULT", "COLLATIONS", "COLLATIONS", "Default", "IS_DEFAULT", 83, 9, 253, 1, 0), new DeleteHandler("COMPILED", "COLLATIONS", "COLLATIONS", "Compiled", "IS_COMPILED", 83, 9, 253, 1, 0), new DeleteHandler("SORTLEN", "COLLATIONS", "COLLATIONS", "Sortlen", "SORTLEN", 63, 3, 8, 1, 0)};
  /**
   * The table strings and the source column are empty, and the tenth slot holds 31.
   * singleColumnDefinition, the SQL_MODE case of showVariableDefinitions and the text columns of
   * WARNING_COLUMNS use the same layout.
   */
  public static DeleteHandler[] TABLE_OUTPUT_COLUMNS = {new DeleteHandler("TABLE", "", "", "Table", "", 33, 192, 253, 1, 31), new DeleteHandler("CREATE_TABLE", "", "", "Create Table", "", 33, 3072, 253, 1, 31)};
  public static DeleteHandler[] INDEX_RESULT_COLUMNS = {new DeleteHandler("TABLE", "STATISTICS", "STATISTICS", "Table", "TABLE_NAME", 33, 192, 253, 1, 0), new DeleteHandler("NON_UNIQUE", "STATISTICS", "STATISTICS", "Non_unique", "NON_UNIQUE", 63, 1, 8, 1, 0), new DeleteHandler("KEY_NAME", "STATISTICS", "STATISTICS", "Key_name", "INDEX_NAME", 33, 192, 253, 1, 0), new DeleteHandler("SEQ_IN_INDEX", "STATISTICS", "STATISTICS", "Seq_in_index", "SEQ_IN_INDEX", 33, 2, 8, 1, 0), new DeleteHandler("COLUMN_NAME", "STATISTICS", "STATISTICS", "Column_name", "COLUMN_NAME", 33, 192, 253, 1, 0), new DeleteHandler("COLLATION", "STATISTICS", "STATISTICS", "Collation", "COLLATION", 33, 3, 253, 0, 0), new DeleteHandler("CARDINALITY", "STATISTICS", "STATISTICS", "Cardinality", "CARDINALITY", 63, 21, 8, 0, 0), new DeleteHandler("SUB_PART", "STATISTICS", "STATISTICS", "Sub_part", "SUB_PART", 63, 3, 8, 0, 0), new DeleteHandler("PACKED", "STATISTICS", "STATISTICS", "Packed", "PACKED", 33, 30, 253, 0, 0), new DeleteHandler("NULL", "STATISTICS", "STATISTICS", "Null", "NULLABLE", 33, 9, 253, 1, 0), new DeleteHandler("INDEX_TYPE", "STATISTICS", "STATISTICS", "Index_type", "INDEX_TYPE", 33, 48, 253, 1, 0), new DeleteHandler("COMMENT", "STATISTICS", "STATISTICS", "Comment", "COMMENT", 33, 48, 253, 0, 0), new DeleteHandler("INDEX_COMMENT", "STATISTICS", "STATISTICS", "Index_comment", "INDEX_COMMENT", 33, 3072, 253, 1, 0)};
  /**
   * FUNCTION_RESULT_COLUMNS and PROCEDURE_RESULT_COLUMNS have identical contents but are separate
   * arrays of separate objects. Changing an entry in one leaves the other as it was.
   */
  public static DeleteHandler[] FUNCTION_RESULT_COLUMNS = {new DeleteHandler("DB", "ROUTINES", "ROUTINES", "Db", "ROUTINE_SCHEMA", 83, 192, 253, 1, 0), new DeleteHandler("NAME", "ROUTINES", "ROUTINES", "Name", "ROUTINE_NAME", 83, 192, 253, 1, 0), new DeleteHandler("TYPE", "ROUTINES", "ROUTINES", "Type", "ROUTINE_TYPE", 83, 27, 253, 1, 0), new DeleteHandler("DEFINER", "ROUTINES", "ROUTINES", "Definer", "DEFINER", 83, 231, 253, 1, 0), new DeleteHandler("MODIFIED", "ROUTINES", "ROUTINES", "Modified", "LAST_ALTERED", 63, 19, 12, 1, 0), new DeleteHandler("CREATED", "ROUTINES", "ROUTINES", "Created", "CREATED", 63, 19, 12, 1, 0), new DeleteHandler("SECURITY_TYPE", "ROUTINES", "ROUTINES", "Security_type", "SECURITY_TYPE", 83, 21, 253, 1, 0), new DeleteHandler("COMMENT", "ROUTINES", "ROUTINES", "Comment", "ROUTINE_COMMENT", 83, 589815, 252, 1, 0), new DeleteHandler("CHARACTER_SET_CLIENT", "ROUTINES", "ROUTINES", "character_set_client", "CHARACTER_SET_CLIENT", 83, 96, 253, 1, 0), new DeleteHandler("COLLATION_CONNECTION", "ROUTINES", "ROUTINES", "collation_connection", "COLLATION_CONNECTION", 83, 96, 253, 1, 0), new DeleteHandler("DATABASE_COLLATION", "ROUTINES", "ROUTINES", "Database Collation", "DATABASE_COLLATION", 83, 96, 253, 1, 0)};
  public static DeleteHandler[] PROCEDURE_RESULT_COLUMNS = {new DeleteHandler("DB", "ROUTINES", "ROUTINES", "Db", "ROUTINE_SCHEMA", 83, 192, 253, 1, 0), new DeleteHandler("NAME", "ROUTINES", "ROUTINES", "Name", "ROUTINE_NAME", 83, 192, 253, 1, 0), new DeleteHandler("TYPE", "ROUTINES", "ROUTINES", "Type", "ROUTINE_TYPE", 83, 27, 253, 1, 0), new DeleteHandler("DEFINER", "ROUTINES", "ROUTINES", "Definer", "DEFINER", 83, 231, 253, 1, 0), new DeleteHandler("MODIFIED", "ROUTINES", "ROUTINES", "Modified", "LAST_ALTERED", 63, 19, 12, 1, 0), new DeleteHandler("CREATED", "ROUTINES", "ROUTINES", "Created", "CREATED", 63, 19, 12, 1, 0), new DeleteHandler("SECURITY_TYPE", "ROUTINES", "ROUTINES", "Security_type", "SECURITY_TYPE", 83, 21, 253, 1, 0), new DeleteHandler("COMMENT", "ROUTINES", "ROUTINES", "Comment", "ROUTINE_COMMENT", 83, 589815, 252, 1, 0), new DeleteHandler("CHARACTER_SET_CLIENT", "ROUTINES", "ROUTINES", "character_set_client", "CHARACTER_SET_CLIENT", 83, 96, 253, 1, 0), new DeleteHandler("COLLATION_CONNECTION", "ROUTINES", "ROUTINES", "collation_connection", "COLLATION_CONNECTION", 83, 96, 253, 1, 0), new DeleteHandler("DATABASE_COLLATION", "ROUTINES", "ROUTINES", "Database Collation", "DATABASE_COLLATION", 83, 96, 253, 1, 0)};
  /**
   * Each mixed-case label reads from a TABLES column named in the fifth string. For example, the
   * ROWS entry is labelled "Rows" and reads TABLE_ROWS, and the COLLATION entry reads
   * TABLE_COLLATION.
   */
  public static DeleteHandler[] TABLES_RESULT_COLUMNS = {new DeleteHandler("NAME", "TABLES", "TABLES", "Name", "TABLE_NAME", 83, 192, 253, 1, 0), new DeleteHandler("ENGINE", "TABLES", "TABLES", "Engine", "ENGINE", 83, 192, 253, 0, 0), new DeleteHandler("VERSION", "TABLES", "TABLES", "Version", "VERSION", 63, 21, 8, 0, 0), new DeleteHandler("ROW_FORMAT", "TABLES", "TABLES", "Row_format", "ROW_FORMAT", 83, 30, 253, 0, 0), new DeleteHandler("ROWS", "TABLES", "TABLES", "Rows", "TABLE_ROWS", 63, 21, 8, 0, 0), new DeleteHandler("AVG_ROW_LENGTH", "TABLES", "TABLES", "Avg_row_length", "AVG_ROW_LENGTH", 63, 21, 8, 0, 0), new DeleteHandler("DATA_LENGTH", "TABLES", "TABLES", "Data_length", "DATA_LENGTH", 63, 21, 8, 0, 0), new DeleteHandler("MAX_DATA_LENGTH", "TABLES", "TABLES", "Max_data_length", "MAX_DATA_LENGTH", 63, 21, 8, 0, 0), new DeleteHandler("INDEX_LENGTH", "TABLES", "TABLES", "Index_length", "INDEX_LENGTH", 63, 21, 8, 0, 0), new DeleteHandler("DATA_FREE", "TABLES", "TABLES", "Data_free", "DATA_FREE", 63, 21, 8, 0, 0), new DeleteHandler("AUTO_INCREMENT", "TABLES", "TABLES", "Auto_increment", "AUTO_INCREMENT", 63, 21, 8, 0, 0), new DeleteHandler("CREATE_TIME", "TABLES", "TABLES", "Create_time", "CREATE_TIME", 63, 19, 12, 0, 0), new DeleteHandler("UPDATE_TIME", "TABLES", "TABLES", "Update_time", "UPDATE_TIME", 63, 19, 12, 0, 0), new DeleteHandler("CHECK_TIME", "TABLES", "TABLES", "Check_time", "CHECK_TIME", 63, 19, 12, 0, 0), new DeleteHandler("COLLATION", "TABLES", "TABLES", "Collation", "TABLE_COLLATION", 83, 96, 253, 0, 0), new DeleteHandler("CHECKSUM", "TABLES", "TABLES", "Checksum", "CHECKSUM", 63, 21, 8, 0, 0), new DeleteHandler("CREATE_OPTIONS", "TABLES", "TABLES", "Create_options", "CREATE_OPTIONS", 83, 765, 253, 0, 0), new DeleteHandler("COMMENT", "TABLES", "TABLES", "Comment", "TABLE_COMMENT", 83, 6144, 253, 1, 0)};
  /**
   * VARIABLES_RESULT_COLUMNS and SESSION_VARIABLES_COLUMNS differ only in their table strings.
   * Both read VARIABLE_NAME and VARIABLE_VALUE.
   */
  public static DeleteHandler[] VARIABLES_RESULT_COLUMNS = {new DeleteHandler("VARIABLE_NAME", "VARIABLES", "VARIABLES", "Variable_name", "VARIABLE_NAME", 83, 192, 253, 1, 0), new DeleteHandler("VALUE", "VARIABLES", "VARIABLES", "Value", "VARIABLE_VALUE", 83, 3072, 253, 0, 0)};
  /**
   * The CODE entry's flag value is 161. That includes the 0x1 bit that fromRow and
   * fromResultColumns set for non-nullable columns, plus bits that no method in this class ever
   * sets.
   */
  public static DeleteHandler[] WARNING_COLUMNS = {new DeleteHandler("LEVEL", "", "", "Level", "", 33, 21, 253, 1, 31), new DeleteHandler("CODE", "", "", "Code", "", 63, 4, 3, 161, 0), new DeleteHandler("MESSAGE", "", "", "Message", "", 33, 1536, 253, 1, 31)};
  public static DeleteHandler[] SESSION_VARIABLES_COLUMNS = {new DeleteHandler("VARIABLE_NAME", "SESSION", "SESSION", "Variable_name", "VARIABLE_NAME", 83, 192, 253, 1, 0), new DeleteHandler("VALUE", "SESSION", "SESSION", "Value", "VARIABLE_VALUE", 83, 3072, 253, 0, 0)};
  /**
   * The name and the label both come from IdentityFunctions.connectionIdName.
   */
  public static DeleteHandler[] VERSION_COLUMNS = {new DeleteHandler(IdentityFunctions.connectionIdName, "", "", IdentityFunctions.connectionIdName, "", 63, 21, 8, 0, 0)};
  /**
   * Every string except the label "help" is empty, so nothing links this definition to a source
   * table or column.
   */
  public static DeleteHandler[] HELP_COLUMNS = {new DeleteHandler("", "", "", "help", "", 63, 10, 253, 0, 0)};
  /**
   * Because this field is not static, each new instance of the class builds these eleven
   * DeleteHandler objects again. Instances never share them.
   */
  DeleteHandler[] TRIGGER_RESULT_COLUMNS = {new DeleteHandler("TRIGGER", "TRIGGERS", "TRIGGERS", "Trigger", "TRIGGER_NAME", 83, 192, 253, 1, 0), new DeleteHandler("EVENT", "TRIGGERS", "TRIGGERS", "Event", "EVENT_MANIPULATION", 83, 18, 253, 1, 0), new DeleteHandler("TABLE", "TRIGGERS", "TRIGGERS", "Table", "EVENT_OBJECT_TABLE", 83, 192, 253, 1, 0), new DeleteHandler("STATEMENT", "TRIGGERS", "TRIGGERS", "Statement", "ACTION_STATEMENT", 83, 589815, 252, 1, 0), new DeleteHandler("TIMING", "TRIGGERS", "TRIGGERS", "Timing", "ACTION_TIMING", 83, 18, 253, 1, 0), new DeleteHandler("CREATED", "TRIGGERS", "TRIGGERS", "Created", "CREATED", 63, 19, 12, 0, 0), new DeleteHandler("SQL_MODE", "TRIGGERS", "TRIGGERS", "sql_mode", "SQL_MODE", 83, 24576, 253, 1, 0), new DeleteHandler("DEFINER", "TRIGGERS", "TRIGGERS", "Definer", "DEFINER", 83, 231, 253, 1, 0), new DeleteHandler("CHARACTER_SET_CLIENT", "TRIGGERS", "TRIGGERS", "character_set_client", "CHARACTER_SET_CLIENT", 83, 96, 253, 1, 0), new DeleteHandler("COLLATION_CONNECTION", "TRIGGERS", "TRIGGERS", "collation_connection", "COLLATION_CONNECTION", 83, 96, 253, 1, 0), new DeleteHandler("DATABASE_COLLATION", "TRIGGERS", "TRIGGERS", "Database Collation", "DATABASE_COLLATION", 83, 96, 253, 1, 0)};

  /**
   * Builds nine fresh definitions on each call, so callers may change the result without affecting
   * later calls. With extended set, the COLLATION, PRIVILEGES and COMMENT entries are added to the
   * base six. The caller gets either nine or six entries.
   */
  public static DeleteHandler[] columnDefinitions(boolean extended) {
    DeleteHandler field = new DeleteHandler("FIELD", "COLUMNS", "COLUMNS", "Field", "COLUMN_NAME", 83, 192, 253, 1, 0);
    DeleteHandler type = new DeleteHandler("TYPE", "COLUMNS", "COLUMNS", "Type", "COLUMN_TYPE", 83, 589815, 252, 1, 0);
    DeleteHandler nullable = new DeleteHandler("NULL", "COLUMNS", "COLUMNS", "Null", "IS_NULLABLE", 83, 9, 253, 1, 0);
    DeleteHandler key = new DeleteHandler("KEY", "COLUMNS", "COLUMNS", "Key", "COLUMN_KEY", 83, 9, 253, 1, 0);
    DeleteHandler defaultValue = new DeleteHandler("DEFAULT", "COLUMNS", "COLUMNS", "Default", "COLUMN_DEFAULT", 83, 589815, 252, 0, 0);
    DeleteHandler extra = new DeleteHandler("EXTRA", "COLUMNS", "COLUMNS", "Extra", "EXTRA", 83, 81, 253, 1, 0);
    DeleteHandler collation = new DeleteHandler("COLLATION", "COLUMNS", "COLUMNS", "Collation", "COLLATION_NAME", 83, 96, 253, 0, 0);
    DeleteHandler privileges = new DeleteHandler("PRIVILEGES", "COLUMNS", "COLUMNS", "Privileges", "PRIVILEGES", 83, 240, 253, 1, 0);
    DeleteHandler comment = new DeleteHandler("COMMENT", "COLUMNS", "COLUMNS", "Comment", "COLUMN_COMMENT", 83, 3072, 253, 1, 0);
    // Extended order is Field, Type, Collation, Null, Key, Default, Extra, Privileges, Comment, so
    // Collation goes in third. When extended is false, the collation, privileges and comment
    // objects are built and then never returned.
    if (extended) {
      return new DeleteHandler[] {field, type, collation, nullable, key, defaultValue, extra, privileges, comment};
    }
    // The short form keeps the same relative order as the extended one, minus the three
    // extended-only entries.
    return new DeleteHandler[] {field, type, nullable, key, defaultValue, extra};
  }

  /**
   * Wraps one SCHEMATA-based definition whose name, label and source column all come from the
   * caller. The remaining values are fixed at 83, 192, 253, 1 and 0.
   */
  public static DeleteHandler[] schemataDefinitions(String name, String label, String column) {
    return new DeleteHandler[] {new DeleteHandler(name, "SCHEMATA", "SCHEMATA", label, column, 83, 192, 253, 1, 0)};
  }

  /**
   * The first entry always carries the caller's name, label and column. With extended set, a fixed
   * TABLE_TYPE entry follows it, so the result has two entries, or one otherwise.
   */
  public static DeleteHandler[] tableNameDefinitions(boolean extended, String name, String label, String column) {
    DeleteHandler first = new DeleteHandler(name, "TABLE_NAMES", "TABLE_NAMES", label, column, 83, 192, 253, 1, 0);
    if (extended) {
      return new DeleteHandler[] {first, new DeleteHandler("TABLE_TYPE", "TABLE_NAMES", "TABLE_NAMES", "TABLE_TYPE", "TABLE_TYPE", 83, 192, 253, 1, 0)};
    }
    return new DeleteHandler[] {first};
  }

  /**
   * Compares case-insensitively, so "tables", "Tables" and "TABLES" all return TABLES_COLUMNS. A
   * null tableName throws NullPointerException at the first equalsIgnoreCase call, because the
   * method is called on tableName itself.
   */
  public static DeleteHandler[] tableDefinitionsFor(String tableName) {
    // The branches test distinct names, so their order does not affect the result. The matching
    // shared array is returned directly, without a copy.
    if (tableName.equalsIgnoreCase("TABLES")) {
      return TABLES_COLUMNS;
    }
    if (tableName.equalsIgnoreCase("VIEWS")) {
      return VIEWS_COLUMNS;
    }
    if (tableName.equalsIgnoreCase("COLUMNS")) {
      return COLUMNS_COLUMNS;
    }
    if (tableName.equalsIgnoreCase("TRIGGERS")) {
      return TRIGGERS_COLUMNS;
    }
    if (tableName.equalsIgnoreCase("STATISTICS")) {
      return STATISTICS_COLUMNS;
    }
    if (tableName.equalsIgnoreCase("FILES")) {
      return FILES_COLUMNS;
    }
    if (tableName.equalsIgnoreCase("SCHEMATA")) {
      return SCHEMATA_COLUMNS;
    }
    // Any name without a branch gets null, including ROUTINES and the constraint tables that have
    // arrays above. Callers must check for null before reading the result.
    return null;
  }

  /**
   * Uses the given name as both name and label, with empty table and source-column strings. Each
   * call returns a new one-element array, and an empty name is passed through unchanged.
   */
  public static DeleteHandler[] singleColumnDefinition(String name) {
    return new DeleteHandler[] {new DeleteHandler(name, "", "", name, "", 83, 28, 253, 0, 31)};
  }

  /**
   * A null name throws NullPointerException, because equalsIgnoreCase is called on name.
   */
  public static DeleteHandler[] showVariableDefinitions(String name) {
    // SQL_MODE in any letter case gets a definition labelled "@@SQL_MODE" with 33 and 186 in place
    // of 83 and 28. For example, "sql_mode" takes this branch, while "SQL_MODE_X" falls through to
    // singleColumnDefinition.
    if (name.equalsIgnoreCase("SQL_MODE")) {
      return new DeleteHandler[] {new DeleteHandler("SQL_MODE", "", "", "@@SQL_MODE", "", 33, 186, 253, 0, 31)};
    }
    return singleColumnDefinition(name);
  }

  /**
   * Scans from index 0 and returns the first entry whose getName matches ignoring case, so with
   * duplicates the earlier entry wins. An empty array yields null. A null name or a null array
   * element throws NullPointerException.
   */
  public static DeleteHandler findDefinition(DeleteHandler[] defs, String name) {
    for (int i = 0; i < defs.length; i++) {
      DeleteHandler def = defs[i];
      // name is the receiver, so a definition whose getName returns null simply fails to match,
      // since String.equalsIgnoreCase(null) returns false. The search continues past it.
      if (name.equalsIgnoreCase(def.getName())) {
        return def;
      }
    } 
    // Reached when nothing matched. Callers that go on to read the result need to check for null.
    return null;
  }

  /**
   * Builds one definition per column the data source reports, in the same order. A null column
   * list yields an empty array rather than null. The columnSize argument goes into the slot that
   * the static tables fill with 33, 63 or 83, so every column built here carries the same value
   * there. Any exception, including a runtime one thrown by a column getter, is rethrown as a
   * ApiException2 tagged "Connection" with the formatted original message.
   */
  public static DeleteHandler[] fromResultColumns(ResultCursor dataSource, int columnSize) throws ApiException2 {
    try {
      Column[] columns = dataSource.getRows();
      // A null column array gives an empty result, while a non-null array gives exactly one
      // definition per column at the same index.
      if (columns == null) {
        return new DeleteHandler[0];
      }
      int length = columns.length;
      DeleteHandler[] defs = new DeleteHandler[length];
      for (int index = 0; index < length; index++) {
        String name = columns[index].getName();
        // The type code comes from the column's type name through MysqlTypes.toTypeCode and is
        // passed in the eighth constructor slot. That is the slot the static ten-argument entries
        // fill with values such as 8, 12, 252 or 253.
        int mysqlType = MysqlTypes.toTypeCode(columns[index].getTypeName());
        String tableName = columns[index].getTableName();
        int precision = columns[index].getPrecision();
        int scale = columns[index].getScale();
        boolean nullable = columns[index].isNullable();
        boolean key = columns[index].isKey();
        // The isAutoIncrement result is what sets 0x200 below. fromRow sets 0x200 only together
        // with the key bits.
        boolean unsigned = columns[index].isAutoIncrement();
        // isKey is a copy of key, so 0x2 and 0x4 are always set together here and never apart. For
        // example, a key column that is not nullable and auto-increment gives 0x1 | 0x2 | 0x4 |
        // 0x200 = 0x207 = 519. A nullable non-key column that is not auto-increment gives 0.
        boolean isKey = key;
        // column flag bits: 0x1 not null, 0x2 and 0x4 key, 0x200 from the third column property
        int flags = 0;
        if (!nullable) {
          flags |= 0x1;
        }
        if (key) {
          flags |= 0x2;
        }
        if (unsigned) {
          flags |= 0x200;
        }
        if (isKey) {
          flags |= 0x4;
        }
        // The name fills the name, label and source-column slots, and the table name fills both
        // table slots. precision takes the slot where fromRow puts its scaled size, and the
        // column's scale takes the last slot, where fromRow always passes 5.
        defs[index] = new DeleteHandler(name, tableName, tableName, name, name, columnSize, precision, mysqlType, flags, scale);
      } 
      return defs;
    } catch (Exception ex) {
      throw new ApiException2("Connection", ExceptionFormatter.format(ex));
    } 
  }

  /**
   * Builds one definition from a keyed record, substituting a default for any missing value: ""
   * for the names, 0 for ColumnSize and false for the booleans. position goes into the sixth slot,
   * where the static tables store 33, 63 or 83. multiplier scales only the size, and only for the
   * three type codes tested below.
   */
  public static DeleteHandler fromRow(ConnectionSettings4 record, int position, int multiplier) throws ApiException2 {
    // The table name fills both table slots and the column name fills name, label and source
    // column, so no alias ever differs from its original here.
    String tableName = StringUtil2.toStringOrDefault(record.get("TableName"), "");
    String tableAlias = tableName;
    String columnName = StringUtil2.toStringOrDefault(record.get("ColumnName"), "");
    String columnAlias = columnName;
    // A missing or unconvertible ColumnSize becomes 0, and 0 stays 0 after scaling.
    int size = StringUtil2.toIntOrDefault(record.get("ColumnSize"), 0);
    // A missing MySqlDataType becomes "" before conversion, so the resulting code is whatever
    // MysqlTypes.toTypeCode returns for an empty name.
    int mysqlType = MysqlTypes.toTypeCode(StringUtil2.toStringOrDefault(record.get("MySqlDataType"), ""));
    // string types have their size scaled by the multiplier
    if (mysqlType == 15 || mysqlType == 253 || mysqlType == 254) {
      // For example, ColumnSize 64 with type code 253 and multiplier 3 gives 192, while a type
      // code of 8 keeps 64. The product is plain int arithmetic, so a very large size times the
      // multiplier wraps around instead of failing.
      size *= multiplier;
    }
    int flags = 0;
    // IsNullable defaults to false, so a record with no IsNullable value gets the 0x1 bit just as
    // an explicit false does. For example, IsKey true with IsNullable absent gives 0x1 | 0x2 | 0x4
    // | 0x200 = 519, and with IsNullable true gives 518.
    if (!StringUtil2.toBooleanOrDefault(record.get("IsNullable"), false)) {
      flags |= 0x1;
    }
    // The three bits are set only when IsKey reads as true, and left clear when IsKey is false or
    // absent.
    if (StringUtil2.toBooleanOrDefault(record.get("IsKey"), false)) {
      flags |= 0x2 | 0x4 | 0x200;
    }
    // The last slot is always 5, whatever the record holds, where fromResultColumns passes the
    // column's own scale.
    return new DeleteHandler(columnName, tableName, tableAlias, columnName, columnAlias, position, size, mysqlType, flags, 5);
  }
}
