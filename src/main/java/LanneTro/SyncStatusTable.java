/*
 * Keeps one synchronization status row per table (last modification time, last run time, status,
 * info), keyed by table alias, in a table named by STATUS_TABLE under the schema and table taken
 * from each SqlIdentifier. The constructor calls init, which opens a dedicated connection through
 * the driver's dialect and rewrites the column-name fields into the dialect's identifier form.
 * Most public operations first call createTable, which probes for the status table and creates it
 * when the probe fails, and then run SQL through executeUpdate or ResultSetParameters.query on
 * that one shared connection. readRecord turns result rows into SyncRecord objects, and close
 * releases the connection.
 */
package LanneTro;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class SyncStatusTable {

  /**
   * Dialect obtained in init; a null value makes tableExists and createTable return false without
   * touching the database.
   */
  private Dialect2 connectionSource;
  /**
   * Connection opened by init, separate from the cache connection passed in, and shared by every
   * query here until close.
   */
  private Connection connection;
  private String cacheCatalog;
  private boolean initialized;
  public static final String STATUS_TABLE = "CDATA_SYNC_STATUS";
  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /**
   * Plain names until init runs, after which each holds the dialect-formatted identifier;
   * executeUpdate compares parameter names against these formatted values.
   */
  private String tableNameColumn = "TableName", lastModTimeColumn = "LastModTime", lastRunTimeColumn =
      "LastRunTime", statusColumn = "Status", infoColumn = "Info";
  private JdbcCommand metaData;
  private CacheConnection log;

  public SyncStatusTable(CacheConnection cacheConn) throws Exception {
    this.metaData = cacheConn.getDriver();
    this.log = cacheConn;
    this.initialized = false;
    init();
  }

  /**
   * A null key leaves out the WHERE clause, so every row of the status table with a null schema
   * and table is removed. The alias is written inline with each single quote doubled, so an alias
   * such as O'Neil matches its stored row.
   */
  public boolean delete(SqlIdentifier key) throws Exception {
    SqlIdentifier statusKey = getStatusKey(key);
    String query =
        "DELETE FROM " + metaData.quoteQualifiedName(statusKey) + (key == null ? "" : " WHERE "
            + tableNameColumn + " = '" + String.valueOf(key.getAlias()).replace("'", "''") + "'");
    return executeUpdate(query, new ArrayList<Param>());
  }

  /**
   * A single {null, null} pair makes dropTables handle the status table that has no schema or
   * table qualifier.
   */
  public boolean clearAll() throws Exception {
    ArrayList<String[]> keys = new ArrayList<String[]>();
    keys.add(new String[] { null, null });
    return dropTables(keys);
  }

  public ArrayList<SyncRecord> getAll() throws Exception {
    return getRecords(null);
  }

  /**
   * Returns null when there is no connection or no row matches the alias; the returned record's
   * key is rebuilt from the given schema and table plus the stored TableName value.
   */
  public SyncRecord getRecord(SqlIdentifier sqlId) throws Exception {
    if (!createTable(sqlId.getSchema(), sqlId.getTable()))
      return null;

    SyncRecord record = new SyncRecord();
    record.key = sqlId;
    String query =
        "SELECT * FROM " + getQualifiedTableName(sqlId) + " WHERE " + tableNameColumn + " ='"
            + String.valueOf(sqlId.getAlias()).replace("'", "''") + "'";
    ResultSet rs = null;
    try {
      rs = ResultSetParameters.query(connection, query);

      if (rs.next())
        return readRecord(rs, sqlId.getSchema(), sqlId.getTable());

      return null;
    } catch (Exception ex) {
      throw ex;
    } finally {
      if (rs != null)
        rs.close();
    }
  }

  /**
   * Runs in two passes: first it drops each synced table named by a stored record, then it drops
   * the status table itself for each schema and table pair. getRecords calls createTable, so a
   * missing status table is created before the second pass removes it.
   */
  public boolean dropTables(ArrayList<String[]> sqlIds) throws Exception {
    if (!init())
      return false;

    ArrayList<SyncRecord> syncRecords = getRecords(sqlIds);
    if (syncRecords != null) {
      for (SyncRecord syncRecord : syncRecords) {
        if (tableExists(syncRecord.key)) {
          executeUpdate("DROP TABLE " + metaData.quoteQualifiedName(syncRecord.key),
              new ArrayList<Param>());
        }
      }
    }

    for (int count = 0; count < sqlIds.size(); count++) {
      SqlIdentifier tableKey = new SqlIdentifier(sqlIds.get(count)[0], sqlIds.get(count)[1], "");
      SqlIdentifier statusKey = getStatusKey(tableKey);

      if (tableExists(statusKey))
        executeUpdate("DROP TABLE " + getQualifiedTableName(tableKey), new ArrayList<Param>());
    }

    return true;
  }

  /**
   * Returns false without writing when nothing is set. For example, status "OK" with both times
   * and info null on an existing row builds "UPDATE ... SET Status=? WHERE TableName=?" with the
   * parameters [Status, alias].
   */
  public boolean save(SqlIdentifier sqlId, Context3 lastModTime, Context3 lastRunTime,
      String status, String info) throws Exception {
    SyncRecord syncRecord = new SyncRecord(sqlId, lastModTime, lastRunTime, status, info);
    if (!(init() && createTable(syncRecord.key.getSchema(), syncRecord.key.getTable())))
      return false;

    String query = "";
    // At least one field must be set and the key must be present. The && at the return keeps the
    // query from running otherwise, including the "SET  WHERE" text built when all four fields are
    // null.
    boolean dataExists =
        ((syncRecord.lastModTime != null) || (syncRecord.lastRunTime != null)
            || (!StringUtil.isNullOrEmpty(syncRecord.status)) || (!StringUtil.isNullOrEmpty(syncRecord.info)))
            && (syncRecord.key != null);

    ArrayList<Param> params = new ArrayList<Param>();
    // No stored row means an INSERT binding all five columns, nulls included. An existing row gets
    // an UPDATE that only touches non-null fields, so a null argument keeps the stored value.
    if (getRecord(syncRecord.key) == null) {
      String insertClause =
          placeholder("p1") + "," + placeholder("p2") + "," + placeholder("p3") + ","
              + placeholder("p4") + "," + placeholder("p5");
      query =
          "INSERT INTO " + getQualifiedTableName(syncRecord.key) + " (" + tableNameColumn + ", "
              + lastModTimeColumn + ", " + lastRunTimeColumn + ", " + statusColumn + ", "
              + infoColumn + ") VALUES (" + insertClause + ")";
      params.add(new Param(tableNameColumn, syncRecord.key.getAlias()));
      params.add(new Param(lastModTimeColumn, syncRecord.lastModTime));
      params.add(new Param(lastRunTimeColumn, syncRecord.lastRunTime));
      params.add(new Param(statusColumn, syncRecord.status));
      params.add(new Param(infoColumn, syncRecord.info));
    } else {
      StringBuilder queryBuilder = new StringBuilder();

      appendField(queryBuilder, params, lastModTimeColumn, syncRecord.lastModTime);
      appendField(queryBuilder, params, lastRunTimeColumn, syncRecord.lastRunTime);
      appendField(queryBuilder, params, statusColumn, syncRecord.status);
      appendField(queryBuilder, params, infoColumn, syncRecord.info);

      queryBuilder.append(" WHERE ");
      appendField(queryBuilder, params, tableNameColumn, syncRecord.key.getAlias(), true);

      // The SET list is built first so that appendField can decide on commas from the builder
      // length; the UPDATE prefix is added afterward.
      queryBuilder.insert(0, "UPDATE " + getQualifiedTableName(syncRecord.key) + " SET ");
      query = queryBuilder.toString();
    }
    return dataExists && executeUpdate(query, params);
  }

  /**
   * The where argument is bound as the string compared with TableName. The parsed statement goes
   * through the dialect to produce SQL text, and only the first row's modification time is
   * returned.
   */
  public Context3 getModTime(SqlIdentifier sqlId, String where) throws Exception {
    if (!createTable(sqlId.getSchema(), sqlId.getTable()))
      return null;

    SqlStatement query = SqlStatement.parse(buildSelectQuery(sqlId, where));
    String queryString = connectionSource.buildQuery(query);

    ResultSet rs = null;
    SyncRecord sr = null;
    try {
      rs = ResultSetParameters.query(connection, queryString);

      if (rs.next()) {
        sr = readRecord(rs, sqlId.getSchema(), sqlId.getTable());
      }
    } catch (Exception ex) {
      throw ex;
    } finally {
      if (rs != null)
        rs.close();
    }

    return sr == null ? null : sr.lastModTime;
  }

  /**
   * Once initialized is true this returns immediately. Otherwise it connects again and reformats
   * the column names. A connection that is closed right after opening leaves initialized false,
   * and the method returns false instead of throwing.
   */
  private boolean init() throws Exception {
    if (isInitialized())
      return true;

    // create the connection to the status table
    connectionSource = metaData.getDialect();
    String connectionString = metaData.getUrl();
    if (connectionSource != null && !StringUtil.isNullOrEmpty(connectionString)) {
      // The first attempt sets Pooling=False in the URL. If building that URL or connecting with
      // it throws, the original string is used unchanged.
      try {
        // switch the pooling off
        connection =
            connectionSource.connect(buildConnectionUrl(connectionString, "Pooling", "False"));
      } catch (Exception ex) {
        connection = connectionSource.connect(connectionString);
      }
      initialized = !connection.isClosed();
    }

    if (connection == null || connectionSource == null)
      throw new Exception(
          "Couldn't create a cache connection, please make sure you have set the cache settings properly.");

    cacheCatalog = connectionSource.getDefaultQuote();
    tableNameColumn = connectionSource.getOptions().formatIdentifier(tableNameColumn);
    lastModTimeColumn = connectionSource.getOptions().formatIdentifier(lastModTimeColumn);
    lastRunTimeColumn = connectionSource.getOptions().formatIdentifier(lastRunTimeColumn);
    statusColumn = connectionSource.getOptions().formatIdentifier(statusColumn);
    infoColumn = connectionSource.getOptions().formatIdentifier(infoColumn);

    return initialized;
  }

  /**
   * A query with WHERE 0=1 returns no rows but only prepares and runs when the table exists. Any
   * SQLException is treated as absence and logged at level 4.
   */
  private boolean tableExists(SqlIdentifier key) {
    if (connection == null || connectionSource == null)
      return false;

    String tableName = metaData.quoteQualifiedName(key);
    boolean exists = false;

    String query = "SELECT * FROM " + tableName + " WHERE 0=1";
    String error = null;
    try (PreparedStatement probe = connection.prepareStatement(query)) {
      // The return value of execute is used as the existence flag.
      exists = probe.execute();
    } catch (SQLException ex) {
      exists = false;
      error = ex.getMessage();
    }

    if (error != null)
      log.log(StringUtil.format(
          "The table [{0}] might not exist, check failed with: [{1}].",
          new String[] { STATUS_TABLE, error }), 4);

    return exists;
  }

  /**
   * Returns true when the table already exists; returns false only when init has not produced a
   * connection and dialect. Otherwise it returns the result of the CREATE statement or throws.
   */
  private boolean createTable(String schemaName, String tableName) throws Exception {
    if (connection == null || connectionSource == null)
      return false;

    SqlIdentifier key = new SqlIdentifier(schemaName, tableName, STATUS_TABLE);

    if (tableExists(key))
      return true;

    // .. creating the status table
    String query =
        "CREATE TABLE "
            + metaData.quoteQualifiedName(key)
            + " ({4} {0}, {5} {1}, {6} {1}, {7} {2}, {8} {3}, PRIMARY KEY ({4}))";
    // {0} to {3} are the dialect's column types and {4} to {8} are the formatted column names.
    // TableName is the primary key, so each alias has at most one row per status table.
    String query_schema = StringUtil.format(query, new String[] {
      connectionSource.getVarcharTypeName(true, 250),
      connectionSource.getDateTimeType(),
      connectionSource.getVarcharTypeName(false, 1),
      connectionSource instanceof DerbyDialect ? "LONG VARCHAR" : connectionSource.getNVarcharMaxTypeName(),
      tableNameColumn,
      lastModTimeColumn,
      lastRunTimeColumn,
      statusColumn,
      infoColumn });

    return executeUpdate(query_schema, new ArrayList<Param>());
  }

  /**
   * Appends nothing and returns false when the field name is empty. Otherwise it adds ", " when
   * needsComma is set and writes the value between single quotes exactly as given.
   */
  private boolean appendSetClause(boolean needsComma, String fieldName, String fieldValue,
      StringBuilder strBuilder) {
    if (StringUtil.isNullOrEmpty(fieldName))
      return false;

    if (needsComma)
      strBuilder.append(", ");
    strBuilder.append(fieldName).append(" = '").append(fieldValue).append("'");

    return true;
  }

  /**
   * Parameters are bound by position, so the order of the list must match the order of the ?
   * markers in the query. The method returns true or throws, and any failure is rethrown with the
   * query text in the message.
   */
  private boolean executeUpdate(String strQuery, ArrayList<Param> params) throws Exception {
    try (PreparedStatement preparedStmt = connection.prepareStatement(strQuery)) {
      for (int i = 0; i < params.size(); i++) {
        // Only for a PostgresqlDialect is a null modification or run time bound with setTimestamp;
        // other null values go to setString.
        if (connectionSource instanceof PostgresqlDialect
            && (params.get(i).name.equals(lastModTimeColumn) || params.get(i).name.equals(lastRunTimeColumn))
            && params.get(i).value == null) {
          preparedStmt.setTimestamp(i + 1, null);
        } else if (params.get(i).value instanceof Context3) {
          preparedStmt.setTimestamp(i + 1,
              new java.sql.Timestamp(((Context3) params.get(i).value).getDate().getTime()));
        } else {
          // Any non-Context3 value is cast to String, so any other type fails here.
          preparedStmt.setString(i + 1, (String) params.get(i).value);
        }
      }

      preparedStmt.executeUpdate();
    } catch (Exception ex) {
      String error = "Query: [" + strQuery + "] failed. Details: " + ex.getMessage();
      throw new Exception(error);
    }

    return true;
  }

  private void appendField(StringBuilder sb, ArrayList<Param> params, String name, Object value) {
    appendField(sb, params, name, value, false);
  }

  /**
   * A null value adds neither text nor parameter. The placeholder number is the list size after
   * adding; for example, the third non-null field becomes p3.
   */
  private void appendField(StringBuilder sb, ArrayList<Param> params, String name, Object value,
      boolean isWhereClause) {
    if (value == null)
      return;

    if (sb.length() > 0 && !isWhereClause)
      sb.append(",");

    params.add(new Param(name, value));
    sb.append(name).append("=").append(placeholder("p" + params.size()));
  }

  private boolean isInitialized() {
    return initialized;
  }

  /**
   * Uses & rather than &&, so all four parts are always compared, each without regard to case.
   */
  private static boolean sameKey(SqlIdentifier key1, SqlIdentifier key2) {
    return StringUtil.equalsIgnoreCase(key1.getSchema(), key2.getSchema())
        & StringUtil.equalsIgnoreCase(key1.getTable(), key2.getTable())
        & StringUtil.equalsIgnoreCase(key1.getAlias(), key2.getAlias())
        & StringUtil.equalsIgnoreCase(key1.getColumn(), key2.getColumn());
  }

  private String getQualifiedTableName(SqlIdentifier sqlId) {
    return metaData.quoteQualifiedName(getStatusKey(sqlId));
  }

  /**
   * Keeps only the schema and table of the given identifier; a null identifier yields a key with a
   * null schema and table.
   */
  private SqlIdentifier getStatusKey(SqlIdentifier sqlId) {
    String schema = sqlId == null ? null : sqlId.getSchema();
    String table = sqlId == null ? null : sqlId.getTable();
    return new SqlIdentifier(schema, table, STATUS_TABLE, STATUS_TABLE);
  }

  /**
   * The name is ignored and every marker is a plain "?", so the p1, p2 and so on names exist only
   * to keep the call sites readable.
   */
  private String placeholder(String parameterName) {
    return "?";
  }

  /**
   * When the dialect reports both upper-case and lower-case names, lower case is applied last and
   * wins. A null or empty value gives null for a timestamp and "" for text.
   */
  private Object getColumnValue(ResultSet rs, String columnName, boolean isTimestamp) throws SQLException {
    String value = null;
    Object dvalue = null;

    // adjust the column name to the dialect's identifier case
    if (connectionSource.usesUpperCaseNames())
      columnName = columnName.toUpperCase();
    if (connectionSource.usesLowerCaseNames()) {
      columnName = columnName.toLowerCase();
    }
    if (rs.getObject(columnName) != null && !rs.getObject(columnName).toString().equals("")) {
      if (isTimestamp)
        dvalue = rs.getTimestamp(columnName);
      else
        value = rs.getString(columnName);
    } else {
      value = isTimestamp ? null : "";
    }
    return isTimestamp ? dvalue : value;
  }

  public static String buildUrl(Hashtable props, String url, String propName, String propValue)
        throws FunctionException {
        boolean useUrl = url != null;
        StringBuilder sb = new StringBuilder(url != null ? url : "");

        boolean first = true;
        Listener2 connection = new Listener2();

        Enumeration enm = props.keys();

        while (enm.hasMoreElements()) {
          String key = enm.nextElement().toString();

          String value =
              key.toLowerCase().equals(propName.toLowerCase()) ? propValue : (String) props.get(key);

          if (key.toLowerCase().equals(propName.toLowerCase()) && (propValue==null || propValue.equals("")))
            continue;

          if (useUrl) {
            sb.append(first ? "?" : "&").append(key).append("=").append(value);
            first = false;
          } else {
            // trim the leading/trailing quotation marks
            connection.put(key, StringUtil.replaceAll(value, "^\"|\"$|^'|'$", ""));
          }
        }

        return useUrl ? sb.toString() : connection.build();
      }

  /**
   * Sets one property in a connection string, keeping the URL form when the string has a query
   * part and using the key-value form otherwise.
   */
  private static String buildConnectionUrl(String connectionString, String propName,
      String propValue) throws Exception {
    String baseUrl[] = new String[1];
    Hashtable props = parseUrl(connectionString, baseUrl);

    return buildUrl(props, baseUrl[0], propName, propValue);
  }

  public static Hashtable parseUrl(String connectionUrl, String baseUrl[]) throws Exception {
    Hashtable connectionProperties = new Hashtable();
    String base = null;

    try {
      URI uri = URI.create(connectionUrl.startsWith("jdbc:") ? connectionUrl.substring(5) : connectionUrl);
      if (uri.getRawQuery() != null) {
        for (String kvPair : uri.getRawQuery().split("&")) {
          String kv[] = kvPair.split("=");
          connectionProperties.put(kv[0], kv[1]);
        }

        base = StringUtil.split(connectionUrl, "?")[0];
      }
    } catch (Exception ex) {
    }

    if (base == null)
      connectionProperties = TypeResolver.parseConnectionString(connectionUrl);
    baseUrl[0] = base;

    return connectionProperties;
  }

  /**
   * Builds SELECT * against the status table with TableName compared to the given expression as a
   * string binding. The column name here is the unformatted "TableName".
   */
  private static String buildSelectQuery(SqlIdentifier key, String rightExp) throws Exception {
    SqlBuilder builder = SqlBuilder.create();

    builder.setClause((AbstractStatement) new GroupedQuery(null));

    ExpressionList fieldDefinitions = new ExpressionList();
    fieldDefinitions.add(new WildcardName());
    builder.setFields(fieldDefinitions);

    builder.setTable(new SqlIdentifier(key.getSchema(), key.getTable(), STATUS_TABLE));

    builder.setWhere(new BinaryExpression2(new ColumnRef2("TableName"), ComparisonOperator.EQUAL,
        new ResourceBinding(DataType2.STRING, rightExp)));

    String sqlStr = builder.build();
    return sqlStr;
  }

  /**
   * Returns true when there is no connection, and false only if closing throws.
   */
  public boolean close() {
    if (connection != null)
      try {
        connection.close();
      } catch (Exception ex) {
        return false;
      }
    return true;
  }

  /**
   * name holds the formatted column identifier, which executeUpdate checks to pick the binding for
   * null timestamps.
   */
  class Param {

    public Param(String fieldName, Object fieldValue) {
      name = fieldName;
      value = fieldValue;
    }

    public String name;
    public Object value;
  }

  /**
   * A null list means a single unqualified status table. The result is null rather than an empty
   * list when no rows are found. Pairs are skipped only when init has not produced a connection.
   */
  public ArrayList<SyncRecord> getRecords(ArrayList<String[]> keyLst) throws Exception {
    if (keyLst == null) {
      keyLst = new ArrayList<String[]>();
      keyLst.add(new String[] { null, null });
    }

    ArrayList<SyncRecord> result = new ArrayList<SyncRecord>();
    for (int count = 0; count < keyLst.size(); count++) {
      String schema = keyLst.get(count)[0];
      String table = keyLst.get(count)[1];
      SqlIdentifier key = new SqlIdentifier(schema, table, STATUS_TABLE, STATUS_TABLE);

      if (!createTable(schema, table))
        continue;

      ResultSet rs =
          ResultSetParameters.query(connection, "SELECT * FROM " + getQualifiedTableName(key));
      while (rs.next())
        result.add(readRecord(rs, schema, table));

      rs.close();
    }

    return result.size() == 0 ? null : result;
  }

  /**
   * The loop does not stop at a match, so when several records share a key the last one is
   * returned.
   */
  private static SyncRecord findRecord(ArrayList<SyncRecord> list, SqlIdentifier key) {
    SyncRecord sRecord = null;

    if (list != null) {
      for (SyncRecord record : list) {
        if (sameKey(key, record.key))
          sRecord = record;
      }
    }
    return sRecord;
  }

  /**
   * Columns are read by their plain names and adjusted for case in getColumnValue. The stored
   * TableName value becomes both the alias and the column of the returned key.
   */
  private SyncRecord readRecord(ResultSet rs, String schema, String table) throws Exception {
    SyncRecord sRecord = new SyncRecord();

    sRecord.info = (String) getColumnValue(rs, "Info", false);
    sRecord.status = (String) getColumnValue(rs, "Status", false);

    Object value = getColumnValue(rs, "LastRunTime", true);
    if (value != null) {
      if (value instanceof String)
        value = Context3.parse((String) value).getDate();

      sRecord.lastRunTime = value == null ? null : new Context3((Timestamp) value);
    }

    value = getColumnValue(rs, "LastModTime", true);

    if (value != null) {
      if (value instanceof String)
        value = Context3.parse((String) value).getDate();

      sRecord.lastModTime = value == null ? null : new Context3((Timestamp) value);
    }

    String innerTable = (String) getColumnValue(rs, "TableName", false);
    sRecord.key = new SqlIdentifier(schema, table, innerTable, innerTable);

    return sRecord;
  }

  public static class SyncRecord {
    public SqlIdentifier key;
    public Context3 lastModTime;
    public Context3 lastRunTime;
    public String status;
    public String info;

    public SyncRecord() {
      this(null, null, null, "", "");
    }

    public SyncRecord(SqlIdentifier key, Context3 lastModTime, Context3 lastRunTime, String status,
        String info) {
      this.key = key;
      this.lastModTime = lastModTime;
      this.lastRunTime = lastRunTime;
      this.status = status;
      this.info = info;
    }

    /**
     * Needs a non-null key and both times to be set; the first element is the key's column, which
     * readRecord fills with the stored TableName.
     */
    public String[] toStringArray() {
      return new String[] { this.key.getColumn(),
          this.lastModTime.format(SyncStatusTable.DATE_FORMAT),
          this.lastRunTime.format(SyncStatusTable.DATE_FORMAT), this.status, this.info };
    }
  }
}
