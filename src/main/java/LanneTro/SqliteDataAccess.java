/*
 * Adapts the generic ConnectionFactory2 layer to SQLite through the org.sqlite.JDBC driver. It
 * builds the connection string from a database file that must already exist. Metadata is flattened
 * to one catalog, CData, holding one schema named SQLite. Column types come from the declared type
 * name, and parameters are converted to forms SQLite stores. Upserts use REPLACE INTO, and
 * SqliteTypeMapper turns JDBC types into SQLite column types for DDL.
 */
package LanneTro;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class SqliteDataAccess extends ConnectionFactory2 {
  /**
   * Shared by all instances; SimpleDateFormat keeps mutable state, so timeFormat is used only
   * inside a block synchronized on it.
   */
  private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

  private static final String driverClassName = "org.sqlite.JDBC";
  
  @Override
  public ConfigContext getSettings() {
    // Settings are created on first request and then reused, with query parameters off and no
    // default catalog or schema.
    if (this.settings == null) {
      this.settings = new ConfigContext(new SettingsBuilder());
      this.settings.useQueryParameters = false;
      this.settings.defaultCatalog = null;
      this.settings.defaultSchema = null;
    }
    return this.settings;
  }
  
  @Override
  public String[] getCatalogs3() throws Exception {
    ensureOpen();

    logMessage("Invoking getCatalogs()", 5);
    logMessage("Single Catalog:CData", 5);
    return new String[] {"CData"};
  }
  
  @Override
  public TableInfo[] getSchemas3(String catalog) throws Exception {
    ensureOpen();

    logMessage(StringUtil.format("Invoking getSchemas({0})", new String[] {catalog}), 5);
    // A null catalog or CData in any case gives the one schema; any other catalog gives none.
    if (catalog != null && !StringUtil.equalsIgnoreCase(catalog, "CData")) {
      return new TableInfo[0];
    }

    logMessage(StringUtil.format("Single Schema. Catalog:{0}, Schema:{1}", new String[] {"CData", getProviderName()}), 5);
    return new TableInfo[] {new TableInfo("CData", getProviderName(), null)};
  }

  @Override
  public PreparedStatement prepareUpsertStatement(SqlIdentifier tableName, ColumnInfo2[] columns) throws Exception {
    DbConnection builder = this.metaSettings;

    StringBuilder sbCols = new StringBuilder();
    StringBuilder sbVals = new StringBuilder();
    for (int i=0; i< columns.length; i++) {
      ColumnInfo2 ci = columns[i];
      if (sbCols.length() > 0) {
        sbCols.append(",");
        sbVals.append(",");
      }
      // Column i gets placeholder @p(i+1) at the same position, so columns a and b pair with @p1
      // and @p2.
      sbCols.append(builder.quoteIdentifier(ci.getColumnName()));
      sbVals.append(new ResourceBinding("@p" + (i+1)).appendQuery(builder));
    }

    String tn = renderTableName(tableName);
    // SQLite's REPLACE INTO deletes any row that clashes on a unique or primary key and then
    // inserts, so it acts as an upsert.
    String sql = "REPLACE INTO " + tn + " (" + sbCols.toString() + ")" +
                 " VALUES ("+ sbVals.toString() + ")";
    return this.connection.prepareStatement(sql);
  }
  
  @Override
  public SqlIdentifier createTempTable(SqlIdentifier targetTable, SqlIdentifier resultTable, 
      boolean overwrite) throws Exception {
    String resultTableX = renderTableName(resultTable);
    String targetTableX = renderTableName(targetTable);

    // Without overwrite, an existing result table makes the CREATE below fail.
    if (overwrite) {
      String sql = StringUtil.format("DROP TABLE IF EXISTS {0};\n", new String[] { resultTableX });
      execute3(new PreparedHandle(new SqlStatement(sql, null, CommandType.UNKNOWN), 1), null, 0);
    }
    // CREATE TABLE AS SELECT copies the target's columns and rows into the result table.
    String sql = StringUtil.format("CREATE TABLE {0} AS SELECT * FROM {1};", 
        new String[] { resultTableX, targetTableX });
    execute3(new PreparedHandle(new SqlStatement(sql, null, CommandType.UNKNOWN), 1), null, 0);
    return resultTable;
  }

  @Override
  protected String getProviderName() {
    return "SQLite";
  }

  @Override
  protected Dialect2 createProvider(String driverPath, String url,
      java.util.HashMap<String, String> props) 
  throws Exception {
    // The dialect depends only on the fixed driver class; driverPath, url and props don't change
    // it.
    return Dialect2.forDriver(SqliteDataAccess.driverClassName);
  }
  
  @Override
  protected NameFilterTransform createQueryRewriter() {
    return new SqliteTypeMapper(false, false);
  }

  @Override
  protected String readTableCat(ResultSetReader reader) throws Exception {
    // Catalog and schema are fixed to match getCatalogs3 and getSchemas3 instead of being read
    // from the reader.
    return "CData";
  }

  @Override
  protected String readTableSchema(ResultSetReader reader) throws Exception {
    return getProviderName();
  }

  @Override
  protected String buildConnectionString(
      HashMap<String, String> props) 
  throws Exception {
    // database takes precedence over datasource, and an empty value is refused just like a missing
    // one.
    String db = props.get("database");
    if (db == null)
      db = props.get("datasource");
    
    boolean isEmpty = (db == null || db.length() == 0);
    if (isEmpty) {
      String msg = "You must provide a value for the database to connect to.";
      throw new FunctionException("SQLite", msg);
    }

    File f = new File(db);
    // The file must already exist, so a wrong path fails here before the driver is reached.
    if (!f.exists()) {
      String msg = "The specified database could not be found: " + db + ".";
      throw new FunctionException("SQLite", msg);
    }
    
    StringBuffer sb = new StringBuffer();
    // The path goes into the URL as given, e.g. data/app.db gives jdbc:sqlite:data/app.db.
    sb.append("jdbc:sqlite:");
    sb.append(db);
    
    return sb.toString();
  }

  @Override
  protected ColumnInfo2 readColumnInfo(ResultSetReader columnReader,
      List<String> primaryKeys, String baseCatalog, String baseSchema,
      String baseTable) throws Exception {
    String tableCatalog = columnReader.getString("TABLE_CAT", baseCatalog);
    String tableSchema = columnReader.getString("TABLE_SCHEM", baseSchema);
    String tableName = columnReader.getString("TABLE_NAME", baseTable);
    String columnName = columnReader.getString("COLUMN_NAME");
    
    String providerTypeName = columnReader.getString("TYPE_NAME");

    // A column declared as bigint is always reported as BIGINT.
    int providerType = ColumnFactory.getSqlTypeCode(providerTypeName);
    if (StringUtil.equalsIgnoreCase(providerTypeName, "bigint")) {
      providerType = Types.BIGINT;
    }

    int jdbcType = normalizeSqlType(columnReader.getInt("DATA_TYPE", -99));
    // The driver's DATA_TYPE never wins: jdbcType always ends equal to the type derived from the
    // declared name.
    if (providerType != jdbcType) {
      jdbcType = providerType;
    }

    String isSearchable = getBooleanLiteral(columnReader
        .getInt("DATA_TYPE", -99), providerTypeName);

    Hashtable ht = new Hashtable();
    ht.put("isSearchable", isSearchable);
    // A missing COLUMN_SIZE counts as 2000, and precision is derived from that size and the chosen
    // type.
    int typeSize = columnReader.getInt("COLUMN_SIZE", 2000);

    // Names are bracket-qualified, e.g. [CData].[SQLite].[orders].[id]. Nullability parses
    // IS_NULLABLE, with the NULLABLE flag as fallback, and a column is a key when its name is in
    // primaryKeys.
    ColumnInfo2 col = new ColumnInfo2(
        columnReader.getInt("ORDINAL_POSITION"),
        StringUtil.format("[{0}].[{1}].[{2}].[{3}]", 
            new String[] {tableCatalog, tableSchema, tableName, columnName}),
        tableCatalog,
        tableSchema,
        tableName,
        null,
        columnName,
        null,
        jdbcType,
        typeSize,
        ColumnSizer.getPrecision(jdbcType, typeSize),
        columnReader.getInt("DECIMAL_DIGITS"),
        getSqlTypeName(jdbcType),
        columnReader.getBoolean("IS_GENERATEDCOLUMN"),
        true,
        false,
        StringUtil.toBoolean(columnReader
                 .getString("IS_NULLABLE"), columnReader.getBoolean("NULLABLE")),
        columnReader.getBoolean("ISREADONLY"),
        primaryKeys.contains(columnName),
        StringUtil.toBoolean(columnReader.getString("IS_AUTOINCREMENT"), false),
        columnReader.getString("REMARKS"),
        null,
        ht);
    return col;
  }

  @Override
  protected String buildIdentityValueSql(String columnName, String aliasName,
      String catalog, String tableName)
  throws Exception {
    // The last identity is read as the column's largest value, aliased by the column name, e.g.
    // SELECT MAX(id) AS id FROM orders.
    return StringUtil.format("SELECT MAX({0}) AS {1} FROM {2}",
        new String[] { columnName, columnName, tableName });
  }

  @Override
  protected Object convertParamValue(Object value, int jdbcType, int scale) throws Exception {
    if (value == null)
      return null;

    // A Context3 is unwrapped to its date before the type checks below.
    if (value instanceof Context3)
      value = ((Context3)value).getDate();
    
    if (jdbcType == Types.TIME && value instanceof Time) {
      // A TIME becomes text with milliseconds, e.g. 13:05:09 gives 13:05:09.000.
      synchronized (timeFormat) {
        return timeFormat.format(value);
      }
    }
    if (jdbcType == Types.BOOLEAN && value instanceof Boolean) {
      // SQLite has no boolean storage class, so true and false are stored as 1 and 0.
      value = Boolean.TRUE.equals(value) ? 1 : 0;
    }
    return value;
  }
  
  @Override
  protected RecordLoader getRecordLoaderOrNull() {
    return new SqliteRecordLoader(this, this.logger);
  }

  @Override
  protected Object getColumnValue(ResultSet rs, int index, int jdbcType) throws Exception {
    if (jdbcType == Types.TIMESTAMP) {
      // index is 0-based while JDBC columns are 1-based, hence the +1; timestamps are read in
      // UTC_CALENDAR.
      return rs.getTimestamp(index + 1, UTC_CALENDAR);
    }
    return super.getColumnValue(rs, index, jdbcType);
  }

  public static boolean isSqliteConnection(String connectionString) {
     // Any connection string that contains sqlite in any case matches, e.g. jdbc:sqlite:app.db; a
     // null or empty string never does.
     return !StringUtil.isNullOrEmpty(connectionString) && (StringUtil.containsIgnoreCase(connectionString, "sqlite")
          || StringUtil.containsIgnoreCase(connectionString, 
              "org.sqlite.JDBC"));  //$NON-NLS-1$
  }
  
  
  /**
   * Maps a JDBC type name to a SQLite DDL type. Only element 0 of the result is set, and the other
   * two stay empty.
   */
  class SqliteTypeMapper extends NameFilterTransform {
    
    public SqliteTypeMapper(boolean useQuoteChar, boolean useBracketChar) {
      super(useQuoteChar, useBracketChar);
    };

    @Override
    protected String[] splitQualifiedName(
        String typeId, String typeLength, String typePrecision, 
        boolean useQuoteChar) 
    throws Exception {
      String[] str = new String[] {"", "", ""};
      int providerType = ConnectionFactory2.getSqlTypeCode(typeId);
      int typeSize = StringUtil.toInt(typeLength, -1);
      int precision = StringUtil.toInt(typePrecision, -1);

      switch (providerType)
      {
        case Types.BIGINT:
          // BIGINT is declared as NUMERIC, while BOOLEAN and the smaller integer types share INT.
          str[0] = "NUMERIC";
          break;
        case Types.BINARY:
        case Types.BLOB:
          str[0] = "BLOB";
          break;
        case Types.BOOLEAN:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
          str[0] = "INT";
          break;
        case Types.VARCHAR:
          // Every VARCHAR becomes TEXT, whatever its length.
          if (typeSize != -1 && (useQuoteChar || typeSize <= 255)) {
            str[0] = "TEXT";
          } else {
            str[0] = "TEXT";
          }
          break;
        case Types.DECIMAL:
        case Types.DOUBLE:
        case Types.FLOAT:
          str[0]= "REAL";
          break;
        case Types.DATE:
          str[0] = "DATE";
          break;
        case Types.TIME:
          str[0] = "TIME";
          break;
        case Types.TIMESTAMP:
          str[0] = "DATETIME";
          break;
        default:
          // Any type code not listed, e.g. CHAR or NUMERIC, is refused with an exception naming
          // the type id.
          throw DataAccessMessages.createException("MySQLDataAccess", 
              "The data type {0} is not supported in DDL statement.", 
              new Object[] { typeId });
      }
      return str;
    };

  }

}
