/*
 * Describes the columns of result sets as arrays of ChannelHandler objects: fixed arrays for
 * INFORMATION_SCHEMA-style tables and SHOW-style listings, plus factory methods that build column
 * lists on demand. getInfoSchemaColumns picks one of the static arrays by table name, and
 * findColumnByName then searches any array for one entry. fromResultFields and fromColumnRow build
 * descriptors from a QueryResult's field list or from one MetadataRow, packing nullability, key
 * and unsigned facts into a flag word. The static arrays are shared by every caller and are handed
 * out as they are. Most other methods build fresh arrays on each call.
 */
package LanneTro;

/**
 * Holds only static members apart from SHOW_TRIGGERS_COLUMNS. Nothing here is created per query
 * except the arrays the factory methods return.
 */
class SchemaColumnDefs {
  /**
   * Equals DEFAULT_CHARSET_ID. The column tables below write the literal 33 inline rather than
   * naming either constant, so changing this value does not change those tables.
   */
  public static final int UTF8_CHARSET_ID = 33;
  /**
   * Paired with UTF8_COLLATION_NAME on the next line. These are names only; nothing in this file
   * reads either one.
   */
  public static final String UTF8_CHARSET_NAME = "utf8";
  public static final String UTF8_COLLATION_NAME = "utf8_general_ci";
  /**
   * Labels such as this one, SchemaName, Affected and DataType are not read by the methods here.
   */
  public static final String TYPE_COLUMN_LABEL = "Type";
  public static final String SCHEMA_NAME_COLUMN = "SchemaName";
  public static final String TABLE_NAME_COLUMN = "TableName";
  /**
   * This literal and the other row-property names below, TableName, ColumnSize, IsNullable, IsKey
   * and MySqlDataType, match the keys fromColumnRow looks up in a MetadataRow. Those lookups spell
   * the strings out rather than using the constants, so renaming a constant does not change what
   * is read.
   */
  public static final String COLUMN_NAME_COLUMN = "ColumnName";
  public static final String AFFECTED_COLUMN = "Affected";
  public static final String IS_NULLABLE_COLUMN = "IsNullable";
  public static final String COLUMN_SIZE_COLUMN = "ColumnSize";
  public static final String IS_KEY_COLUMN = "IsKey";
  public static final String DATA_TYPE_COLUMN = "DataType";
  public static final String MYSQL_DATA_TYPE_COLUMN = "MySqlDataType";
  /**
   * Database and table names of the schema these tables describe. getInfoSchemaColumns compares
   * its argument against literals with the same spelling, case-insensitively.
   */
  public static final String INFO_SCHEMA_DB = "INFORMATION_SCHEMA";
  public static final String MYSQL_DB = "mysql";
  public static final String TABLES_TABLE = "TABLES";
  public static final String VIEWS_TABLE = "VIEWS";
  public static final String COLUMNS_TABLE = "COLUMNS";
  public static final String TRIGGERS_TABLE = "TRIGGERS";
  public static final String STATISTICS_TABLE = "STATISTICS";
  public static final String FILES_TABLE = "FILES";
  public static final String SCHEMATA_TABLE = "SCHEMATA";
  public static final String ROUTINES_TABLE = "ROUTINES";
  public static final String REFERENTIAL_CONSTRAINTS_TABLE = "REFERENTIAL_CONSTRAINTS";
  public static final String KEY_COLUMN_USAGE_TABLE = "KEY_COLUMN_USAGE";
  public static final String TABLE_CONSTRAINTS_TABLE = "TABLE_CONSTRAINTS";
  /**
   * Has the same value as the literal 83 that the ten-argument constructor calls pass in the slot
   * where fromResultFields passes its charsetId.
   */
  public static final int TEXT_FIELD_KIND = 83;
  public static final int DEFAULT_CHARSET_ID = 33;
  public static final int BINARY_CHARSET_ID = 63;
  /**
   * Not used by any method in this file.
   */
  public static final int INT_COLUMN_LENGTH = 10;
  /**
   * Built with an eight-argument form: two strings followed by five numbers and true. From
   * DATA_TYPE onward the first string is "TABLES" rather than "ROUTINES". getInfoSchemaColumns
   * does not return this array, so it is reached only by naming the field.
   */
  public static ChannelHandler[] ROUTINES_COLUMNS = new ChannelHandler[]{new ChannelHandler("ROUTINES", "SPECIFIC_NAME", 33, 64, 15, 1, 0, true), new ChannelHandler("ROUTINES", "ROUTINE_CATALOG", 33, 512, 15, 1, 0, true), new ChannelHandler("ROUTINES", "ROUTINE_SCHEMA", 33, 64, 15, 1, 0, true), new ChannelHandler("ROUTINES", "ROUTINE_TYPE", 33, 64, 15, 1, 0, true), new ChannelHandler("ROUTINES", "DATA_TYPE", 33, 64, 15, 0, 0, true), new ChannelHandler("TABLES", "CHARACTER_MAXIMUM_LENGTH", 33, 21, 9, 0, 0, true), new ChannelHandler("TABLES", "CHARACTER_OCTET_LENGTH", 33, 21, 9, 0, 0, true), new ChannelHandler("TABLES", "NUMERIC_PRECISION", 33, 21, 8, 0, 0, true), new ChannelHandler("TABLES", "NUMERIC_SCALE", 33, 21, 9, 0, 0, true), new ChannelHandler("TABLES", "DATETIME_PRECISION", 33, 21, 8, 0, 0, true), new ChannelHandler("TABLES", "CHARACTER_SET_NAME", 33, 64, 15, 0, 0, true), new ChannelHandler("TABLES", "COLLATION_NAME", 33, 64, 15, 0, 0, true), new ChannelHandler("TABLES", "DTD_IDENTIFIER", 33, 1024, 15, 0, 0, true), new ChannelHandler("TABLES", "ROUTINE_BODY", 33, 8, 15, 0, 0, true), new ChannelHandler("TABLES", "ROUTINE_DEFINITION", 33, 1024, 15, 0, 0, true), new ChannelHandler("TABLES", "EXTERNAL_NAME", 33, 64, 15, 0, 0, true), new ChannelHandler("TABLES", "EXTERNAL_LANGUAGE", 33, 64, 15, 0, 0, true), new ChannelHandler("TABLES", "IS_DETERMINISTIC", 33, 3, 15, 0, 0, true), new ChannelHandler("TABLES", "SQL_DATA_ACCESS", 33, 64, 15, 0, 0, true), new ChannelHandler("TABLES", "SQL_PATH", 33, 64, 15, 0, 0, true), new ChannelHandler("TABLES", "SECURITY_TYPE", 33, 7, 15, 0, 0, true), new ChannelHandler("TABLES", "CREATED", 33, 7, 7, 0, 0, true), new ChannelHandler("TABLES", "LAST_ALTERED", 33, 7, 7, 0, 0, true), new ChannelHandler("TABLES", "SQL_MODE", 33, 8192, 15, 0, 0, true), new ChannelHandler("TABLES", "ROUTINE_COMMENT", 33, 1024, 15, 0, 0, true), new ChannelHandler("TABLES", "DEFINER", 33, 77, 15, 0, 0, true), new ChannelHandler("TABLES", "CHARACTER_SET_CLIENT", 33, 32, 15, 0, 0, true), new ChannelHandler("TABLES", "COLLATION_CONNECTION", 33, 32, 15, 0, 0, true), new ChannelHandler("TABLES", "DATABASE_COLLATION", 33, 32, 15, 0, 0, true)};
  /**
   * Each of its eleven entries carries 1 in the sixth argument. Like the next two arrays, it is
   * not mapped by getInfoSchemaColumns.
   */
  public static ChannelHandler[] REFERENTIAL_CONSTRAINTS_COLUMNS = new ChannelHandler[]{new ChannelHandler("REFERENTIAL_CONSTRAINTS", "CONSTRAINT_CATALOG", 33, 512, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "CONSTRAINT_SCHEMA", 33, 64, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "CONSTRAINT_NAME", 33, 64, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "UNIQUE_CONSTRAINT_CATALOG", 33, 512, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "UNIQUE_CONSTRAINT_SCHEMA", 33, 64, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "UNIQUE_CONSTRAINT_NAME", 33, 64, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "MATCH_OPTION", 33, 64, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "UPDATE_RULE", 33, 64, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "DELETE_RULE", 33, 64, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "TABLE_NAME", 33, 64, 15, 1, 0, true), new ChannelHandler("REFERENTIAL_CONSTRAINTS", "REFERENCED_TABLE_NAME", 33, 64, 15, 1, 0, true)};
  /**
   * ORDINAL_POSITION and POSITION_IN_UNIQUE_CONSTRAINT differ from the other entries in the fourth
   * and fifth arguments, which are 10 and 3 instead of a string length and 15.
   */
  public static ChannelHandler[] KEY_COLUMN_USAGE_COLUMNS = new ChannelHandler[]{new ChannelHandler("KEY_COLUMN_USAGE", "CONSTRAINT_CATALOG", 33, 512, 15, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "CONSTRAINT_SCHEMA", 33, 64, 15, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "CONSTRAINT_NAME", 33, 64, 15, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "TABLE_CATALOG", 33, 512, 15, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "TABLE_SCHEMA", 33, 512, 15, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "TABLE_NAME", 33, 512, 15, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "COLUMN_NAME", 33, 512, 15, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "ORDINAL_POSITION", 33, 10, 3, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "POSITION_IN_UNIQUE_CONSTRAINT", 33, 10, 3, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "REFERENCED_TABLE_SCHEMA", 33, 64, 15, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "REFERENCED_TABLE_NAME", 33, 64, 15, 1, 0, true), new ChannelHandler("KEY_COLUMN_USAGE", "REFERENCED_COLUMN_NAME", 33, 64, 15, 1, 0, true)};
  public static ChannelHandler[] TABLE_CONSTRAINTS_COLUMNS = new ChannelHandler[]{new ChannelHandler("TABLE_CONSTRAINTS", "CONSTRAINT_CATALOG", 33, 512, 15, 1, 0, true), new ChannelHandler("TABLE_CONSTRAINTS", "CONSTRAINT_SCHEMA", 33, 64, 15, 1, 0, true), new ChannelHandler("TABLE_CONSTRAINTS", "CONSTRAINT_NAME", 33, 64, 15, 1, 0, true), new ChannelHandler("TABLE_CONSTRAINTS", "TABLE_SCHEMA", 33, 64, 15, 1, 0, true), new ChannelHandler("TABLE_CONSTRAINTS", "TABLE_NAME", 33, 64, 15, 1, 0, true), new ChannelHandler("TABLE_CONSTRAINTS", "CONSTRAINT_TYPE", 33, 64, 15, 1, 0, true)};
  /**
   * Returned by getInfoSchemaColumns for "tables" in any letter case. Entries with 63 in the third
   * argument are the numeric and time columns; the others carry 33.
   */
  public static ChannelHandler[] TABLES_COLUMNS = new ChannelHandler[]{new ChannelHandler("TABLES", "TABLE_CATALOG", 33, 1536, 253, 1, 0, true), new ChannelHandler("TABLES", "TABLE_SCHEMA", 33, 192, 253, 1, 0, true), new ChannelHandler("TABLES", "TABLE_NAME", 33, 192, 253, 1, 0, true), new ChannelHandler("TABLES", "TABLE_TYPE", 33, 192, 253, 1, 0, true), new ChannelHandler("TABLES", "ENGINE", 33, 192, 253, 0, 0, true), new ChannelHandler("TABLES", "VERSION", 63, 21, 8, 32, 0, true), new ChannelHandler("TABLES", "ROW_FORMAT", 33, 30, 253, 0, 0, true), new ChannelHandler("TABLES", "TABLE_ROWS", 63, 21, 8, 32, 0, true), new ChannelHandler("TABLES", "AVG_ROW_LENGTH", 63, 21, 8, 32, 0, true), new ChannelHandler("TABLES", "DATA_LENGTH", 63, 21, 8, 32, 0, true), new ChannelHandler("TABLES", "MAX_DATA_LENGTH", 63, 21, 8, 32, 0, true), new ChannelHandler("TABLES", "INDEX_LENGTH", 63, 21, 8, 32, 0, true), new ChannelHandler("TABLES", "DATA_FREE", 63, 21, 8, 32, 0, true), new ChannelHandler("TABLES", "AUTO_INCREMENT", 63, 21, 8, 32, 0, true), new ChannelHandler("TABLES", "CREATE_TIME", 63, 19, 12, 128, 0, true), new ChannelHandler("TABLES", "UPDATE_TIME", 63, 19, 12, 128, 0, true), new ChannelHandler("TABLES", "CHECK_TIME", 63, 19, 12, 128, 0, true), new ChannelHandler("TABLES", "TABLE_COLLATION", 33, 96, 253, 0, 0, true), new ChannelHandler("TABLES", "CHECKSUM", 63, 21, 8, 32, 0, true), new ChannelHandler("TABLES", "CREATE_OPTIONS", 33, 765, 253, 0, 0, true), new ChannelHandler("TABLES", "TABLE_COMMENT", 33, 6144, 253, 1, 0, true)};
  /**
   * Uses a seven-argument constructor form, the eight-argument form without the trailing true, so
   * this array alone may get whatever default that overload applies.
   */
  public static ChannelHandler[] VIEWS_COLUMNS = new ChannelHandler[]{new ChannelHandler("VIEWS", "TABLE_CATALOG", 33, 1536, 253, 1, 0), new ChannelHandler("VIEWS", "TABLE_SCHEMA", 33, 192, 253, 1, 0), new ChannelHandler("VIEWS", "TABLE_NAME", 33, 192, 253, 1, 0), new ChannelHandler("VIEWS", "VIEW_DEFINITION", 33, 589815, 252, 17, 0), new ChannelHandler("VIEWS", "CHECK_OPTION", 33, 24, 253, 1, 0), new ChannelHandler("VIEWS", "IS_UPDATABLE", 33, 9, 253, 1, 0), new ChannelHandler("VIEWS", "DEFINER", 33, 231, 253, 1, 0), new ChannelHandler("VIEWS", "SECURITY_TYPE", 33, 21, 253, 1, 0), new ChannelHandler("VIEWS", "CHARACTER_SET_CLIENT", 33, 96, 253, 1, 0), new ChannelHandler("VIEWS", "COLLATION_CONNECTION", 33, 96, 253, 1, 0)};
  /**
   * Returned for "columns". COLUMN_DEFAULT and COLUMN_TYPE carry 252 where most text entries carry
   * 253.
   */
  public static ChannelHandler[] COLUMNS_COLUMNS = new ChannelHandler[]{new ChannelHandler("COLUMNS", "TABLE_CATALOG", 33, 512, 253, 1, 0, true), new ChannelHandler("COLUMNS", "TABLE_SCHEMA", 33, 64, 253, 1, 0, true), new ChannelHandler("COLUMNS", "TABLE_NAME", 33, 64, 253, 1, 0, true), new ChannelHandler("COLUMNS", "COLUMN_NAME", 33, 64, 253, 1, 0, true), new ChannelHandler("COLUMNS", "ORDINAL_POSITION", 63, 21, 8, 1, 0, true), new ChannelHandler("COLUMNS", "COLUMN_DEFAULT", 33, 589815, 252, 16, 0, true), new ChannelHandler("COLUMNS", "IS_NULLABLE", 33, 3, 253, 1, 0, true), new ChannelHandler("COLUMNS", "DATA_TYPE", 33, 64, 253, 1, 0, true), new ChannelHandler("COLUMNS", "CHARACTER_MAXIMUM_LENGTH", 63, 21, 8, 0, 0, true), new ChannelHandler("COLUMNS", "CHARACTER_OCTET_LENGTH", 63, 21, 8, 0, 0, true), new ChannelHandler("COLUMNS", "NUMERIC_PRECISION", 63, 21, 8, 0, 0, true), new ChannelHandler("COLUMNS", "NUMERIC_SCALE", 63, 21, 8, 0, 0, true), new ChannelHandler("COLUMNS", "CHARACTER_SET_NAME", 33, 32, 253, 0, 0, true), new ChannelHandler("COLUMNS", "COLLATION_NAME", 33, 32, 253, 0, 0, true), new ChannelHandler("COLUMNS", "COLUMN_TYPE", 33, 21, 252, 1, 0, true), new ChannelHandler("COLUMNS", "COLUMN_KEY", 33, 3, 253, 1, 0, true), new ChannelHandler("COLUMNS", "EXTRA", 33, 27, 253, 1, 0, true), new ChannelHandler("COLUMNS", "PRIVILEGES", 33, 80, 253, 1, 0, true), new ChannelHandler("COLUMNS", "COLUMN_COMMENT", 33, 1024, 253, 1, 0, true)};
  /**
   * Returned for "triggers". ACTION_CONDITION, ACTION_STATEMENT and the other long-text entries
   * share the length 589815 that other arrays in this file use for long text.
   */
  public static ChannelHandler[] TRIGGERS_COLUMNS = new ChannelHandler[]{new ChannelHandler("TRIGGERS", "TRIGGER_CATALOG", 33, 512, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "TRIGGER_SCHEMA", 33, 64, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "TRIGGER_NAME", 33, 64, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "EVENT_MANIPULATION", 33, 6, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "EVENT_OBJECT_CATALOG", 33, 512, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "EVENT_OBJECT_SCHEMA", 33, 64, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "EVENT_OBJECT_TABLE", 33, 64, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "ACTION_ORDER", 63, 4, 8, 1, 0, true), new ChannelHandler("TRIGGERS", "ACTION_CONDITION", 33, 589815, 252, 0, 0, true), new ChannelHandler("TRIGGERS", "ACTION_STATEMENT", 33, 589815, 252, 1, 0, true), new ChannelHandler("TRIGGERS", "ACTION_ORIENTATION", 33, 9, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "ACTION_TIMING", 33, 6, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "ACTION_REFERENCE_OLD_TABLE", 33, 64, 253, 0, 0, true), new ChannelHandler("TRIGGERS", "ACTION_REFERENCE_NEW_TABLE", 33, 64, 253, 0, 0, true), new ChannelHandler("TRIGGERS", "ACTION_REFERENCE_OLD_ROW", 33, 3, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "ACTION_REFERENCE_NEW_ROW", 33, 3, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "CREATED", 63, 19, 12, 0, 0, true), new ChannelHandler("TRIGGERS", "SQL_MODE", 33, 8192, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "DEFINER", 33, 77, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "CHARACTER_SET_CLIENT", 33, 32, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "COLLATION_CONNECTION", 33, 32, 253, 1, 0, true), new ChannelHandler("TRIGGERS", "DATABASE_COLLATION", 33, 32, 253, 1, 0, true)};
  /**
   * Returned for "statistics". It holds sixteen entries, while the SHOW_INDEX_COLUMNS view below
   * exposes thirteen, with display labels.
   */
  public static ChannelHandler[] STATISTICS_COLUMNS = new ChannelHandler[]{new ChannelHandler("STATISTICS", "TABLE_CATALOG", 33, 1536, 253, 1, 0, true), new ChannelHandler("STATISTICS", "TABLE_SCHEMA", 33, 192, 253, 1, 0, true), new ChannelHandler("STATISTICS", "TABLE_NAME", 33, 192, 253, 1, 0, true), new ChannelHandler("STATISTICS", "NON_UNIQUE", 63, 1, 8, 0, 0, true), new ChannelHandler("STATISTICS", "INDEX_SCHEMA", 33, 192, 253, 0, 0, true), new ChannelHandler("STATISTICS", "INDEX_NAME", 33, 192, 253, 0, 0, true), new ChannelHandler("STATISTICS", "SEQ_IN_INDEX", 63, 2, 8, 0, 0, true), new ChannelHandler("STATISTICS", "COLUMN_NAME", 33, 192, 253, 1, 0, true), new ChannelHandler("STATISTICS", "COLLATION", 33, 3, 253, 0, 0, true), new ChannelHandler("STATISTICS", "CARDINALITY", 63, 21, 8, 0, 0, true), new ChannelHandler("STATISTICS", "SUB_PART", 63, 3, 8, 0, 0, true), new ChannelHandler("STATISTICS", "PACKED", 33, 30, 253, 0, 0, true), new ChannelHandler("STATISTICS", "NULLABLE", 33, 9, 253, 0, 0, true), new ChannelHandler("STATISTICS", "INDEX_TYPE", 33, 48, 253, 0, 0, true), new ChannelHandler("STATISTICS", "COMMENT", 33, 48, 253, 0, 0, true), new ChannelHandler("STATISTICS", "INDEX_COMMENT", 33, 3072, 253, 0, 0, true)};
  /**
   * Private, yet getInfoSchemaColumns returns this very array for "files", so outside code can
   * reach it and change its elements. The entries use the ten-argument form, whose argument order,
   * as the factory methods below show, is name, table, original table, label, original name,
   * charset-slot value, length, type code, flags, decimals.
   */
  private static ChannelHandler[] FILES_COLUMNS = new ChannelHandler[]{new ChannelHandler("FILE_ID", "FILES", "FILES", "FILE_ID", "FILE_ID", 63, 4, 8, 1, 0), new ChannelHandler("FILE_NAME", "FILES", "FILES", "FILE_NAME", "FILE_NAME", 83, 192, 253, 0, 0), new ChannelHandler("FILE_TYPE", "FILES", "FILES", "FILE_TYPE", "FILE_TYPE", 83, 60, 253, 1, 0), new ChannelHandler("TABLESPACE_NAME", "FILES", "FILES", "TABLESPACE_NAME", "TABLESPACE_NAME", 83, 192, 253, 0, 0), new ChannelHandler("TABLE_CATALOG", "FILES", "FILES", "TABLE_CATALOG", "TABLE_CATALOG", 83, 192, 253, 1, 0), new ChannelHandler("TABLE_SCHEMA", "FILES", "FILES", "TABLE_SCHEMA", "TABLE_SCHEMA", 83, 192, 253, 0, 0), new ChannelHandler("TABLE_NAME", "FILES", "FILES", "TABLE_NAME", "TABLE_NAME", 83, 192, 253, 0, 0), new ChannelHandler("LOGFILE_GROUP_NAME", "FILES", "FILES", "LOGFILE_GROUP_NAME", "LOGFILE_GROUP_NAME", 83, 192, 253, 0, 0), new ChannelHandler("LOGFILE_GROUP_NUMBER", "FILES", "FILES", "LOGFILE_GROUP_NUMBER", "LOGFILE_GROUP_NUMBER", 63, 4, 8, 0, 0), new ChannelHandler("ENGINE", "FILES", "FILES", "ENGINE", "ENGINE", 83, 192, 253, 1, 0), new ChannelHandler("FULLTEXT_KEYS", "FILES", "FILES", "FULLTEXT_KEYS", "FULLTEXT_KEYS", 83, 192, 253, 0, 0), new ChannelHandler("DELETED_ROWS", "FILES", "FILES", "DELETED_ROWS", "DELETED_ROWS", 63, 4, 8, 0, 0), new ChannelHandler("UPDATE_COUNT", "FILES", "FILES", "UPDATE_COUNT", "UPDATE_COUNT", 63, 4, 8, 0, 0), new ChannelHandler("FREE_EXTENTS", "FILES", "FILES", "FREE_EXTENTS", "FREE_EXTENTS", 63, 4, 8, 0, 0), new ChannelHandler("TOTAL_EXTENTS", "FILES", "FILES", "TOTAL_EXTENTS", "TOTAL_EXTENTS", 63, 4, 8, 0, 0), new ChannelHandler("EXTENT_SIZE", "FILES", "FILES", "EXTENT_SIZE", "EXTENT_SIZE", 63, 4, 8, 1, 0), new ChannelHandler("INITIAL_SIZE", "FILES", "FILES", "INITIAL_SIZE", "INITIAL_SIZE", 63, 21, 8, 0, 0), new ChannelHandler("MAXIMUM_SIZE", "FILES", "FILES", "MAXIMUM_SIZE", "MAXIMUM_SIZE", 63, 21, 8, 0, 0), new ChannelHandler("AUTOEXTEND_SIZE", "FILES", "FILES", "AUTOEXTEND_SIZE", "AUTOEXTEND_SIZE", 63, 21, 8, 0, 0), new ChannelHandler("CREATION_TIME", "FILES", "FILES", "CREATION_TIME", "CREATION_TIME", 63, 19, 12, 0, 0), new ChannelHandler("LAST_UPDATE_TIME", "FILES", "FILES", "LAST_UPDATE_TIME", "LAST_UPDATE_TIME", 63, 19, 12, 0, 0), new ChannelHandler("LAST_ACCESS_TIME", "FILES", "FILES", "LAST_ACCESS_TIME", "LAST_ACCESS_TIME", 63, 19, 12, 0, 0), new ChannelHandler("RECOVER_TIME", "FILES", "FILES", "RECOVER_TIME", "RECOVER_TIME", 63, 4, 8, 0, 0), new ChannelHandler("TRANSACTION_COUNTER", "FILES", "FILES", "TRANSACTION_COUNTER", "TRANSACTION_COUNTER", 63, 4, 8, 0, 0), new ChannelHandler("VERSION", "FILES", "FILES", "VERSION", "VERSION", 63, 21, 8, 0, 0), new ChannelHandler("ROW_FORMAT", "FILES", "FILES", "ROW_FORMAT", "ROW_FORMAT", 83, 30, 253, 0, 0), new ChannelHandler("TABLE_ROWS", "FILES", "FILES", "TABLE_ROWS", "TABLE_ROWS", 63, 21, 8, 0, 0), new ChannelHandler("AVG_ROW_LENGTH", "FILES", "FILES", "AVG_ROW_LENGTH", "AVG_ROW_LENGTH", 63, 21, 8, 0, 0), new ChannelHandler("DATA_LENGTH", "FILES", "FILES", "DATA_LENGTH", "DATA_LENGTH", 63, 21, 8, 0, 0), new ChannelHandler("MAX_DATA_LENGTH", "FILES", "FILES", "MAX_DATA_LENGTH", "MAX_DATA_LENGTH", 63, 21, 8, 0, 0), new ChannelHandler("INDEX_LENGTH", "FILES", "FILES", "INDEX_LENGTH", "INDEX_LENGTH", 63, 21, 8, 0, 0), new ChannelHandler("DATA_FREE", "FILES", "FILES", "DATA_FREE", "DATA_FREE", 63, 21, 8, 0, 0), new ChannelHandler("CREATE_TIME", "FILES", "FILES", "CREATE_TIME", "CREATE_TIME", 63, 19, 12, 0, 0), new ChannelHandler("UPDATE_TIME", "FILES", "FILES", "UPDATE_TIME", "UPDATE_TIME", 63, 19, 12, 0, 0), new ChannelHandler("CHECK_TIME", "FILES", "FILES", "CHECK_TIME", "CHECK_TIME", 63, 19, 12, 0, 0), new ChannelHandler("CHECKSUM", "FILES", "FILES", "CHECKSUM", "CHECKSUM", 63, 21, 8, 0, 0), new ChannelHandler("STATUS", "FILES", "FILES", "STATUS", "STATUS", 83, 60, 253, 1, 0), new ChannelHandler("EXTRA", "FILES", "FILES", "EXTRA", "EXTRA", 83, 765, 253, 0, 0)};
  /**
   * Returned for "schemata"; SQL_PATH alone carries 0 rather than 1 in the sixth argument.
   */
  public static ChannelHandler[] SCHEMATA_COLUMNS = new ChannelHandler[]{new ChannelHandler("SCHEMATA", "CATALOG_NAME", 33, 1536, 253, 1, 0, true), new ChannelHandler("SCHEMATA", "SCHEMA_NAME", 33, 192, 253, 1, 0, true), new ChannelHandler("SCHEMATA", "DEFAULT_CHARACTER_SET_NAME", 33, 96, 253, 1, 0, true), new ChannelHandler("SCHEMATA", "DEFAULT_COLLATION_NAME", 33, 96, 253, 1, 0, true), new ChannelHandler("SCHEMATA", "SQL_PATH", 33, 1536, 253, 0, 0, true)};
  /**
   * Each entry maps a display label, for example "Default collation", to a different original
   * column name, for example DEFAULT_COLLATE_NAME.
   */
  public static ChannelHandler[] CHARACTER_SETS_COLUMNS = new ChannelHandler[]{new ChannelHandler("CHARSET", "CHARACTER_SETS", "CHARACTER_SETS", "Charset", "CHARACTER_SET_NAME", 83, 96, 253, 1, 0), new ChannelHandler("DESCRIPTION", "CHARACTER_SETS", "CHARACTER_SETS", "Description", "DESCRIPTION", 83, 180, 253, 1, 0), new ChannelHandler("DEFAULT_COLLATION", "CHARACTER_SETS", "CHARACTER_SETS", "Default collation", "DEFAULT_COLLATE_NAME", 83, 96, 253, 1, 0), new ChannelHandler("MAXLEN", "CHARACTER_SETS", "CHARACTER_SETS", "Maxlen", "MAXLEN", 63, 3, 8, 1, 0)};
  public static ChannelHandler[] COLLATIONS_COLUMNS = new ChannelHandler[]{new ChannelHandler("COLLATION", "COLLATIONS", "COLLATIONS", "Collation", "COLLATION_NAME", 83, 96, 253, 1, 0), new ChannelHandler("CHARSET", "COLLATIONS", "COLLATIONS", "Charset", "CHARACTER_SET_NAME", 83, 96, 253, 1, 0), new ChannelHandler("ID", "COLLATIONS", "COLLATIONS", "Id", "ID", 63, 11, 8, 1, 0), new ChannelHandler("DEFAULT", "COLLATIONS", "COLLATIONS", "Default", "IS_DEFAULT", 83, 9, 253, 1, 0), new ChannelHandler("COMPILED", "COLLATIONS", "COLLATIONS", "Compiled", "IS_COMPILED", 83, 9, 253, 1, 0), new ChannelHandler("SORTLEN", "COLLATIONS", "COLLATIONS", "Sortlen", "SORTLEN", 63, 3, 8, 1, 0)};
  /**
   * Has no table names; the 31 in the last argument slot also appears in getSingleColumn,
   * SHOW_ERROR_COLUMNS and the SQL_MODE column.
   */
  public static ChannelHandler[] SHOW_TABLE_COLUMNS = new ChannelHandler[]{new ChannelHandler("TABLE", "", "", "Table", "", 33, 192, 253, 1, 31), new ChannelHandler("CREATE_TABLE", "", "", "Create Table", "", 33, 3072, 253, 1, 31)};
  /**
   * A SHOW INDEX style view over STATISTICS. Its fifth arguments map labels such as Key_name back
   * to source columns such as INDEX_NAME.
   */
  public static ChannelHandler[] SHOW_INDEX_COLUMNS = new ChannelHandler[]{new ChannelHandler("TABLE", "STATISTICS", "STATISTICS", "Table", "TABLE_NAME", 33, 192, 253, 1, 0), new ChannelHandler("NON_UNIQUE", "STATISTICS", "STATISTICS", "Non_unique", "NON_UNIQUE", 63, 1, 8, 1, 0), new ChannelHandler("KEY_NAME", "STATISTICS", "STATISTICS", "Key_name", "INDEX_NAME", 33, 192, 253, 1, 0), new ChannelHandler("SEQ_IN_INDEX", "STATISTICS", "STATISTICS", "Seq_in_index", "SEQ_IN_INDEX", 33, 2, 8, 1, 0), new ChannelHandler("COLUMN_NAME", "STATISTICS", "STATISTICS", "Column_name", "COLUMN_NAME", 33, 192, 253, 1, 0), new ChannelHandler("COLLATION", "STATISTICS", "STATISTICS", "Collation", "COLLATION", 33, 3, 253, 0, 0), new ChannelHandler("CARDINALITY", "STATISTICS", "STATISTICS", "Cardinality", "CARDINALITY", 63, 21, 8, 0, 0), new ChannelHandler("SUB_PART", "STATISTICS", "STATISTICS", "Sub_part", "SUB_PART", 63, 3, 8, 0, 0), new ChannelHandler("PACKED", "STATISTICS", "STATISTICS", "Packed", "PACKED", 33, 30, 253, 0, 0), new ChannelHandler("NULL", "STATISTICS", "STATISTICS", "Null", "NULLABLE", 33, 9, 253, 1, 0), new ChannelHandler("INDEX_TYPE", "STATISTICS", "STATISTICS", "Index_type", "INDEX_TYPE", 33, 48, 253, 1, 0), new ChannelHandler("COMMENT", "STATISTICS", "STATISTICS", "Comment", "COMMENT", 33, 48, 253, 0, 0), new ChannelHandler("INDEX_COMMENT", "STATISTICS", "STATISTICS", "Index_comment", "INDEX_COMMENT", 33, 3072, 253, 1, 0)};
  /**
   * Lacks the static modifier, so a separate copy is built for each SchemaColumnDefs instance and
   * can be read only through an instance, never through the class name.
   */
  ChannelHandler[] SHOW_TRIGGERS_COLUMNS = new ChannelHandler[]{new ChannelHandler("TRIGGER", "TRIGGERS", "TRIGGERS", "Trigger", "TRIGGER_NAME", 83, 192, 253, 1, 0), new ChannelHandler("EVENT", "TRIGGERS", "TRIGGERS", "Event", "EVENT_MANIPULATION", 83, 18, 253, 1, 0), new ChannelHandler("TABLE", "TRIGGERS", "TRIGGERS", "Table", "EVENT_OBJECT_TABLE", 83, 192, 253, 1, 0), new ChannelHandler("STATEMENT", "TRIGGERS", "TRIGGERS", "Statement", "ACTION_STATEMENT", 83, 589815, 252, 1, 0), new ChannelHandler("TIMING", "TRIGGERS", "TRIGGERS", "Timing", "ACTION_TIMING", 83, 18, 253, 1, 0), new ChannelHandler("CREATED", "TRIGGERS", "TRIGGERS", "Created", "CREATED", 63, 19, 12, 0, 0), new ChannelHandler("SQL_MODE", "TRIGGERS", "TRIGGERS", "sql_mode", "SQL_MODE", 83, 24576, 253, 1, 0), new ChannelHandler("DEFINER", "TRIGGERS", "TRIGGERS", "Definer", "DEFINER", 83, 231, 253, 1, 0), new ChannelHandler("CHARACTER_SET_CLIENT", "TRIGGERS", "TRIGGERS", "character_set_client", "CHARACTER_SET_CLIENT", 83, 96, 253, 1, 0), new ChannelHandler("COLLATION_CONNECTION", "TRIGGERS", "TRIGGERS", "collation_connection", "COLLATION_CONNECTION", 83, 96, 253, 1, 0), new ChannelHandler("DATABASE_COLLATION", "TRIGGERS", "TRIGGERS", "Database Collation", "DATABASE_COLLATION", 83, 96, 253, 1, 0)};
  /**
   * SHOW_FUNCTIONS_COLUMNS on the next line has the same entries, but is a separate array, so a
   * change made to one is not seen through the other.
   */
  public static ChannelHandler[] SHOW_ROUTINES_COLUMNS = new ChannelHandler[]{new ChannelHandler("DB", "ROUTINES", "ROUTINES", "Db", "ROUTINE_SCHEMA", 83, 192, 253, 1, 0), new ChannelHandler("NAME", "ROUTINES", "ROUTINES", "Name", "ROUTINE_NAME", 83, 192, 253, 1, 0), new ChannelHandler("TYPE", "ROUTINES", "ROUTINES", "Type", "ROUTINE_TYPE", 83, 27, 253, 1, 0), new ChannelHandler("DEFINER", "ROUTINES", "ROUTINES", "Definer", "DEFINER", 83, 231, 253, 1, 0), new ChannelHandler("MODIFIED", "ROUTINES", "ROUTINES", "Modified", "LAST_ALTERED", 63, 19, 12, 1, 0), new ChannelHandler("CREATED", "ROUTINES", "ROUTINES", "Created", "CREATED", 63, 19, 12, 1, 0), new ChannelHandler("SECURITY_TYPE", "ROUTINES", "ROUTINES", "Security_type", "SECURITY_TYPE", 83, 21, 253, 1, 0), new ChannelHandler("COMMENT", "ROUTINES", "ROUTINES", "Comment", "ROUTINE_COMMENT", 83, 589815, 252, 1, 0), new ChannelHandler("CHARACTER_SET_CLIENT", "ROUTINES", "ROUTINES", "character_set_client", "CHARACTER_SET_CLIENT", 83, 96, 253, 1, 0), new ChannelHandler("COLLATION_CONNECTION", "ROUTINES", "ROUTINES", "collation_connection", "COLLATION_CONNECTION", 83, 96, 253, 1, 0), new ChannelHandler("DATABASE_COLLATION", "ROUTINES", "ROUTINES", "Database Collation", "DATABASE_COLLATION", 83, 96, 253, 1, 0)};
  public static ChannelHandler[] SHOW_FUNCTIONS_COLUMNS = new ChannelHandler[]{new ChannelHandler("DB", "ROUTINES", "ROUTINES", "Db", "ROUTINE_SCHEMA", 83, 192, 253, 1, 0), new ChannelHandler("NAME", "ROUTINES", "ROUTINES", "Name", "ROUTINE_NAME", 83, 192, 253, 1, 0), new ChannelHandler("TYPE", "ROUTINES", "ROUTINES", "Type", "ROUTINE_TYPE", 83, 27, 253, 1, 0), new ChannelHandler("DEFINER", "ROUTINES", "ROUTINES", "Definer", "DEFINER", 83, 231, 253, 1, 0), new ChannelHandler("MODIFIED", "ROUTINES", "ROUTINES", "Modified", "LAST_ALTERED", 63, 19, 12, 1, 0), new ChannelHandler("CREATED", "ROUTINES", "ROUTINES", "Created", "CREATED", 63, 19, 12, 1, 0), new ChannelHandler("SECURITY_TYPE", "ROUTINES", "ROUTINES", "Security_type", "SECURITY_TYPE", 83, 21, 253, 1, 0), new ChannelHandler("COMMENT", "ROUTINES", "ROUTINES", "Comment", "ROUTINE_COMMENT", 83, 589815, 252, 1, 0), new ChannelHandler("CHARACTER_SET_CLIENT", "ROUTINES", "ROUTINES", "character_set_client", "CHARACTER_SET_CLIENT", 83, 96, 253, 1, 0), new ChannelHandler("COLLATION_CONNECTION", "ROUTINES", "ROUTINES", "collation_connection", "COLLATION_CONNECTION", 83, 96, 253, 1, 0), new ChannelHandler("DATABASE_COLLATION", "ROUTINES", "ROUTINES", "Database Collation", "DATABASE_COLLATION", 83, 96, 253, 1, 0)};
  /**
   * Labels follow SHOW TABLE STATUS style ("Rows", "Collation") while the fifth argument keeps the
   * TABLES source column (TABLE_ROWS, TABLE_COLLATION).
   */
  public static ChannelHandler[] SHOW_TABLES_COLUMNS = new ChannelHandler[]{new ChannelHandler("NAME", "TABLES", "TABLES", "Name", "TABLE_NAME", 83, 192, 253, 1, 0), new ChannelHandler("ENGINE", "TABLES", "TABLES", "Engine", "ENGINE", 83, 192, 253, 0, 0), new ChannelHandler("VERSION", "TABLES", "TABLES", "Version", "VERSION", 63, 21, 8, 0, 0), new ChannelHandler("ROW_FORMAT", "TABLES", "TABLES", "Row_format", "ROW_FORMAT", 83, 30, 253, 0, 0), new ChannelHandler("ROWS", "TABLES", "TABLES", "Rows", "TABLE_ROWS", 63, 21, 8, 0, 0), new ChannelHandler("AVG_ROW_LENGTH", "TABLES", "TABLES", "Avg_row_length", "AVG_ROW_LENGTH", 63, 21, 8, 0, 0), new ChannelHandler("DATA_LENGTH", "TABLES", "TABLES", "Data_length", "DATA_LENGTH", 63, 21, 8, 0, 0), new ChannelHandler("MAX_DATA_LENGTH", "TABLES", "TABLES", "Max_data_length", "MAX_DATA_LENGTH", 63, 21, 8, 0, 0), new ChannelHandler("INDEX_LENGTH", "TABLES", "TABLES", "Index_length", "INDEX_LENGTH", 63, 21, 8, 0, 0), new ChannelHandler("DATA_FREE", "TABLES", "TABLES", "Data_free", "DATA_FREE", 63, 21, 8, 0, 0), new ChannelHandler("AUTO_INCREMENT", "TABLES", "TABLES", "Auto_increment", "AUTO_INCREMENT", 63, 21, 8, 0, 0), new ChannelHandler("CREATE_TIME", "TABLES", "TABLES", "Create_time", "CREATE_TIME", 63, 19, 12, 0, 0), new ChannelHandler("UPDATE_TIME", "TABLES", "TABLES", "Update_time", "UPDATE_TIME", 63, 19, 12, 0, 0), new ChannelHandler("CHECK_TIME", "TABLES", "TABLES", "Check_time", "CHECK_TIME", 63, 19, 12, 0, 0), new ChannelHandler("COLLATION", "TABLES", "TABLES", "Collation", "TABLE_COLLATION", 83, 96, 253, 0, 0), new ChannelHandler("CHECKSUM", "TABLES", "TABLES", "Checksum", "CHECKSUM", 63, 21, 8, 0, 0), new ChannelHandler("CREATE_OPTIONS", "TABLES", "TABLES", "Create_options", "CREATE_OPTIONS", 83, 765, 253, 0, 0), new ChannelHandler("COMMENT", "TABLES", "TABLES", "Comment", "TABLE_COMMENT", 83, 6144, 253, 1, 0)};
  /**
   * SHOW_SESSION_VARIABLES_COLUMNS below has the same shape, with "SESSION" in place of
   * "VARIABLES" as the table strings.
   */
  public static ChannelHandler[] SHOW_VARIABLES_COLUMNS = new ChannelHandler[]{new ChannelHandler("VARIABLE_NAME", "VARIABLES", "VARIABLES", "Variable_name", "VARIABLE_NAME", 83, 192, 253, 1, 0), new ChannelHandler("VALUE", "VARIABLES", "VARIABLES", "Value", "VARIABLE_VALUE", 83, 3072, 253, 0, 0)};
  /**
   * The CODE entry differs from the text entries in the type-code and flag slots, with 3 and 161,
   * and has no trailing 31.
   */
  public static ChannelHandler[] SHOW_ERROR_COLUMNS = new ChannelHandler[]{new ChannelHandler("LEVEL", "", "", "Level", "", 33, 21, 253, 1, 31), new ChannelHandler("CODE", "", "", "Code", "", 63, 4, 3, 161, 0), new ChannelHandler("MESSAGE", "", "", "Message", "", 33, 1536, 253, 1, 31)};
  public static ChannelHandler[] SHOW_SESSION_VARIABLES_COLUMNS = new ChannelHandler[]{new ChannelHandler("VARIABLE_NAME", "SESSION", "SESSION", "Variable_name", "VARIABLE_NAME", 83, 192, 253, 1, 0), new ChannelHandler("VALUE", "SESSION", "SESSION", "Value", "VARIABLE_VALUE", 83, 3072, 253, 0, 0)};
  /**
   * Uses IdentityUtil.CONNECTION_ID as both the name and the label of a single numeric column.
   */
  public static ChannelHandler[] SINGLE_NAME_COLUMNS = new ChannelHandler[]{new ChannelHandler(IdentityUtil.CONNECTION_ID, "", "", IdentityUtil.CONNECTION_ID, "", 63, 21, 8, 0, 0)};
  /**
   * Has empty name, table and original-name strings; only the label "help" identifies it.
   */
  public static ChannelHandler[] HELP_COLUMNS = new ChannelHandler[]{new ChannelHandler("", "", "", "help", "", 63, 10, 253, 0, 0)};

  /**
   * Builds new descriptors on every call, so callers may change the result freely. With full false
   * the order is Field, Type, Null, Key, Default, Extra (six columns). With full true, Collation
   * is inserted after Type and Privileges and Comment are appended, giving nine.
   */
  public static ChannelHandler[] getColumnsShowFields(boolean full) {
    ChannelHandler fieldColumn = new ChannelHandler("FIELD", "COLUMNS", "COLUMNS", "Field", "COLUMN_NAME", 83, 192, 253, 1, 0);
    // Type and Default take the long-text length 589815 with type code 252; the other columns here
    // use 253.
    ChannelHandler typeColumn = new ChannelHandler("TYPE", "COLUMNS", "COLUMNS", "Type", "COLUMN_TYPE", 83, 589815, 252, 1, 0);
    ChannelHandler nullColumn = new ChannelHandler("NULL", "COLUMNS", "COLUMNS", "Null", "IS_NULLABLE", 83, 9, 253, 1, 0);
    ChannelHandler keyColumn = new ChannelHandler("KEY", "COLUMNS", "COLUMNS", "Key", "COLUMN_KEY", 83, 9, 253, 1, 0);
    ChannelHandler defaultColumn = new ChannelHandler("DEFAULT", "COLUMNS", "COLUMNS", "Default", "COLUMN_DEFAULT", 83, 589815, 252, 0, 0);
    ChannelHandler extraColumn = new ChannelHandler("EXTRA", "COLUMNS", "COLUMNS", "Extra", "EXTRA", 83, 81, 253, 1, 0);
    ChannelHandler collationColumn = new ChannelHandler("COLLATION", "COLUMNS", "COLUMNS", "Collation", "COLLATION_NAME", 83, 96, 253, 0, 0);
    ChannelHandler privilegesColumn = new ChannelHandler("PRIVILEGES", "COLUMNS", "COLUMNS", "Privileges", "PRIVILEGES", 83, 240, 253, 1, 0);
    ChannelHandler commentColumn = new ChannelHandler("COMMENT", "COLUMNS", "COLUMNS", "Comment", "COLUMN_COMMENT", 83, 3072, 253, 1, 0);
    // The two orders differ in where Collation sits, so a caller that reads these columns by
    // position must match the flag it passed.
    if (full) {
      return new ChannelHandler[]{fieldColumn, typeColumn, collationColumn, nullColumn, keyColumn, defaultColumn, extraColumn, privilegesColumn, commentColumn};
    }
    return new ChannelHandler[]{fieldColumn, typeColumn, nullColumn, keyColumn, defaultColumn, extraColumn};
  }

  /**
   * Always yields a one-element array. Only the name, label and original name vary; the table is
   * fixed to SCHEMATA and the remaining slots are fixed.
   */
  public static ChannelHandler[] schemataColumns(String name, String label, String originalName) {
    return new ChannelHandler[]{new ChannelHandler(name, "SCHEMATA", "SCHEMATA", label, originalName, 83, 192, 253, 1, 0)};
  }

  /**
   * With withTableType true, a second fixed TABLE_TYPE column follows the caller-named column;
   * otherwise only that named column is returned.
   */
  public static ChannelHandler[] tableNamesColumns(boolean withTableType, String name, String label, String originalName) {
    ChannelHandler nameColumn = new ChannelHandler(name, "TABLE_NAMES", "TABLE_NAMES", label, originalName, 83, 192, 253, 1, 0);
    if (withTableType) {
      ChannelHandler tableTypeColumn = new ChannelHandler("TABLE_TYPE", "TABLE_NAMES", "TABLE_NAMES", "TABLE_TYPE", "TABLE_TYPE", 83, 192, 253, 1, 0);
      return new ChannelHandler[]{nameColumn, tableTypeColumn};
    }
    return new ChannelHandler[]{nameColumn};
  }

  /**
   * Only seven names resolve, compared without regard to case: TABLES, VIEWS, COLUMNS, TRIGGERS,
   * STATISTICS, FILES and SCHEMATA. Any other name, including ROUTINES or KEY_COLUMN_USAGE,
   * returns null, and a null tableName throws NullPointerException. The result is the shared
   * static array itself, so a change a caller makes to its elements is seen by every later caller.
   */
  public static ChannelHandler[] getInfoSchemaColumns(String tableName) {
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
    // Callers must check for null here; the method never returns an empty array.
    return null;
  }

  /**
   * Uses the given name as both name and label, with empty table strings and fixed length 28. For
   * example, getSingleColumn("x") gives one column named and labelled "x".
   */
  public static ChannelHandler[] getSingleColumn(String name) {
    return new ChannelHandler[]{new ChannelHandler(name, "", "", name, "", 83, 28, 253, 0, 31)};
  }

  public static ChannelHandler[] getSystemVariableColumns(String variableName) {
    if (variableName.equalsIgnoreCase("SQL_MODE")) {
      return new ChannelHandler[]{new ChannelHandler("SQL_MODE", "", "", "@@SQL_MODE", "", 33, 186, 253, 0, 31)};
    }
    return getSingleColumn(variableName);
  }

  /**
   * A linear scan, comparing each element's getName() without regard to case, and the first match
   * wins when names repeat. An empty array gives null. A null name or a null element throws
   * NullPointerException.
   */
  public static ChannelHandler findColumnByName(ChannelHandler[] columns, String name) {
    for (int i = 0; i < columns.length; i++) {
      ChannelHandler column = columns[i];
      if (name.equalsIgnoreCase(column.getName())) {
        return column;
      }
    }
    return null;
  }

  /**
   * Turns each field of a query result into one descriptor, in field order. Every column gets the
   * same charsetId whatever its type. The field name fills the name, label and original-name
   * slots, and the table name fills both table slots.
   */
  public static ChannelHandler[] fromResultFields(QueryResult result, int charsetId) throws FunctionException {
    try {
      // This call and every getter below sit inside the try, so any exception they throw is
      // rethrown as a FunctionException.
      ColumnInfo2[] fields = result.getFields();

      // A null field list yields an empty array, not null, so callers can iterate the result
      // without a check.
      if (fields == null) {
        return new ChannelHandler[0];
      }
      int count = fields.length;
      ChannelHandler[] columns = new ChannelHandler[count];
      for (int j = 0; j < count; j++) {
        String name = fields[j].getName();
        // The type name is turned into the same numeric code that the static tables carry in their
        // type-code slot.
        int typeCode = TypeNode.typeCodeOf(fields[j].getTypeName());
        String tableName = fields[j].getTableName();
        int length = fields[j].getLength();
        int decimals = fields[j].getDecimals();
        boolean nullable = fields[j].isNullable();
        boolean primaryKey = fields[j].isPrimaryKey();
        boolean unsigned = fields[j].isUnsigned();
        // keyPart always equals primaryKey, so bits 2 and 4 are set together or not at all. For
        // example, a non-null, unsigned primary key gives 1|2|512|4 = 519, and a nullable, signed,
        // non-key field gives 0.
        boolean keyPart = primaryKey;
        // flags: 1 = not null, 2 and 4 = key, 512 = unsigned
        int flags = 0;
        if (!nullable) flags |= 1;
        if (primaryKey)
          flags |= 2;
        if (unsigned)
          flags |= 512;
        if (keyPart)
          flags |= 4;
        // The field's own decimals go into the last slot, whereas fromColumnRow always passes 5.
        columns[j] = new ChannelHandler(name, tableName, tableName, name, name, charsetId, length, typeCode, flags, decimals);
      }
      return columns;
    } catch (Exception e) {
      throw new FunctionException("Connection", ServiceException.messageOf(e));
    }
  }

  /**
   * Builds one descriptor from a metadata row. Missing names become empty strings, and a missing
   * or unparsable size becomes 0. The table and column names are each copied into both their
   * slots.
   */
  public static ChannelHandler fromColumnRow(MetadataRow row, int charsetId, int maxBytesPerChar) throws FunctionException {
    String tableName = StringUtil.defaultIfNull(row.getStringProperty("TableName"), "");
    String originalTableName = tableName;
    String columnName = StringUtil.defaultIfNull(row.getStringProperty("ColumnName"), "");
    String originalColumnName = columnName;
    // With no ColumnSize, the 0 default stays 0 after the character scaling below.
    int size = StringUtil.toIntOrDefault(row.getStringProperty("ColumnSize"), 0);
    // A missing MySqlDataType is looked up as the empty string.
    int typeCode = TypeNode.typeCodeOf(StringUtil.defaultIfNull(row.getStringProperty("MySqlDataType"), ""));
    // character types report their size in characters, not bytes
    if ((typeCode == 15) || (typeCode == 253) || (typeCode == 254)) {
      // For example, a size of 64 characters with maxBytesPerChar 3 becomes 192. This is int
      // arithmetic, so a size above Integer.MAX_VALUE / maxBytesPerChar wraps around.
      size *= maxBytesPerChar;
    }
    int flags = 0;
    // A missing or unparsable IsNullable counts as false, so such a column is marked not null by
    // bit 1. Reading "true" and "true" for IsNullable and IsKey gives flags 518, while a row with
    // neither property gives 1.
    boolean isSet = StringUtil.toBooleanOrDefault(row.getStringProperty("IsNullable"), false);
    if (!isSet)
      flags |= 1;
    // Bits 2, 4 and 512 are set together here, and only when IsKey reads as true. An absent, false
    // or unparsable IsKey leaves all three clear.
    isSet = StringUtil.toBooleanOrDefault(row.getStringProperty("IsKey"), false);
    if (isSet) {
      flags |= 2;
      flags |= 4;
      flags |= 512;
    }
    // The last argument is fixed at 5 for every column built here, unlike fromResultFields, which
    // passes each field's own decimals.
    return new ChannelHandler(columnName, tableName, originalTableName, columnName, originalColumnName, charsetId, size, typeCode, flags, 5);
  }
}
