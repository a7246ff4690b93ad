/*
 * Keeps a cache database and metadata caches for one connection's settings. It chooses and opens a
 * cache session: embedded Derby by default, a SQLite driver on the Android driver, or any
 * configured driver and connection string. It copies query results into cache tables, and it runs
 * BEGIN, COMMIT and ROLLBACK on named transaction sessions. It stores catalogs, schemas, tables,
 * procedures, columns, indexes and parameters in MetadataCache2 instances. Open transactions,
 * per-key lock objects and the shared metadata caches live in static tables and are guarded by the
 * lock borrowed from AbstractCsvConnection. The shared caches and the query cache are keyed by
 * cacheKey, so updateCacheKey(true) must run before loadSettings and the metadata calls for
 * entries to land under this connection's key.
 */
package GardeZa;

import java.io.File;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class CacheManager {
  /**
   * Open transaction sessions keyed by upper-cased transaction id. They are static, so a BEGIN run
   * through one instance is visible to statements run through any other. beginTransaction adds
   * entries, and commitTransaction or rollbackTransaction removes them.
   */
  private static final Hashtable<String, Session> transactions = new Hashtable<String, Session>();

  /**
   * Shares the monitor of AbstractCsvConnection. getLock, getSchemaCache, applyTimeout and the
   * cache-file probe in getDefaultCachePath therefore serialize with every other block that
   * synchronizes on that same object.
   */
  private static Object lock = AbstractCsvConnection.lock;

  /**
   * One monitor object per upper-cased key, created on first request by getLock and never removed
   * here. Callers asking for "Orders" and "ORDERS" get the same object.
   */
  public static Hashtable<String, Object> locks = new Hashtable<String, Object>();

  /**
   * Metadata caches shared by all instances, keyed by the lower-cased cacheKey. Two connections
   * whose updateCacheKey produces the same string read and write the same entries.
   */
  public static Hashtable<String, MetadataCache2> schemaCaches = new Hashtable<String, MetadataCache2>();

  /**
   * Per-instance metadata cache built in the constructor. It is used instead of the shared cache
   * when schemaCacheDuration is 0, and it is always read and evicted with DEFAULT_TIMEOUT.
   */
  public MetadataCache2 schemaCache = null;

  /**
   * Created lazily by getTempStore. close clears its tables but keeps the object.
   */
  public InMemoryTableProxy tempStore = null;

  /**
   * Set by connect. close calls release on it rather than close, and cacheResults hangs its batch
   * processor on the cacheConnection of the manager held by settings.
   */
  public Session cacheConnection = null;

  /**
   * Derby session opened by createTempDatabase and closed by close.
   */
  public Session tempConnection = null;

  /**
   * Non-null only after loadSettings or setQueryCacheSize sees a positive size. It is fetched from
   * QueryCache by the cacheKey current at that moment.
   */
  public QueryCache queryCache = null;

  /**
   * Opened once by initSqliteConnection on a cache.db file under the cache location.
   */
  public Session sqliteConnection = null;

  public Session cacheDatabase = null;

  /**
   * Timeout used for every read and eviction on the per-instance cache, and by resetTimeout for
   * all shared caches.
   */
  private static final int DEFAULT_TIMEOUT = 7200;

  private static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

  private static final String SQLITE_DRIVER = "cdata.android.sqlite";

  /**
   * Name appended to the location's directory by getDefaultCachePath.
   */
  public String defaultName = "cache";

  private AbstractCsvConnection settings;

  /**
   * -1 until loadSettings finds a QueryCache property or setQueryCacheSize is called.
   * getDefaultTimeout returns this value as well.
   */
  private int queryCacheSize = -1;

  /**
   * Empty until updateCacheKey(true) runs. Until then, every instance keys its shared metadata
   * cache and query cache by the same empty key.
   */
  private String cacheKey = "";

  /**
   * Duration handed to the shared metadata cache on reads. A value of 0 switches all metadata
   * reads and extra writes to the per-instance cache. The SchemaCacheDuration property replaces
   * the default.
   */
  private int schemaCacheDuration = 3600;

  /**
   * Primary-key values, as strings, of the rows cached by the last cacheResults run on a table
   * listed in ReplicateQueryIndividualRecords. cacheResults starts a new list on each run.
   */
  private ArrayList<String> cachedRowKeys;

  /**
   * When set, truncation, transactions and schema changes are skipped while caching.
   */
  private boolean bypassCache = false;

  /**
   * Returns a new empty list before any cacheResults call. After that it returns the live list
   * itself, which the next cacheResults replaces rather than clears.
   */
  public ArrayList<String> getCachedRowKeys() {
    if (cachedRowKeys == null)
      return new ArrayList<String>();
    return cachedRowKeys;
  }

  /**
   * settings must be non-null: the metadata cache is built from it here, and every property lookup
   * in the class goes through it.
   */
  public CacheManager(AbstractCsvConnection settings) {
    this.settings = settings;
    schemaCache = new MetadataCache2(this.settings);
  }

  /**
   * Translates the result set in to records.
   */
  public static List<ConnectionSettings4> readRecords(ResultSet rs, AbstractCsvConnection connection)
      throws Exception {
    // Reads every remaining row of rs into writable records keyed by the normalized result-set
    // column names. rs is closed in the finally block even when reading fails, and close errors
    // are swallowed, so callers must not use rs afterwards. An empty result gives an empty list,
    // not null.
    List<ConnectionSettings4> recordList = null;
    try {
      recordList = new ArrayList<ConnectionSettings4>();
      ResultSetMetaData meta = rs.getMetaData();
      String[] columns = new String[meta.getColumnCount()];
      // used to keep track of original column names
      String[] originalColumns = new String[meta.getColumnCount()];
      for (int i = 0; i < columns.length; i++) {
        // JDBC column indexes are 1-based while the arrays are 0-based, hence i + 1.
        columns[i] = meta.getColumnName(i + 1);
        originalColumns[i] = columns[i];
      }

      // if UseInternalName is set then convert the columns
      if (CsvProviderRegistry.capabilities.isSet(ConnectionProperty.UseInternalName)) {
        // look up the columns - temp caching
        Hashtable<String, Hashtable<String, String>> tableInternalNames = new Hashtable<String, Hashtable<String, String>>();
        // Each table's column list is fetched once, under its lower-cased name, and reused for
        // that table's other columns. Columns that have no table name or no column name keep their
        // names unchanged.
        for (int i = 0; i < columns.length; i++) {
          String tableName = meta.getTableName(i + 1);
          if (StringUtil.isNullOrEmpty(tableName) || StringUtil.isNullOrEmpty(columns[i]))
            continue;
          tableName = tableName.toLowerCase();
          if (!tableInternalNames.containsKey(tableName)) {
            // Only pairs where both the column name and its "internalcolumnname" extra info are
            // non-empty go into the map. A table without such pairs maps to an empty table and
            // matches nothing.
            ColumnMetaDataList dt = connection.getColumnList(null, null, tableName);
            Hashtable<String, String> internalNames = new Hashtable<String, String>();
            for (int j = 0; j < dt.getColumnCount(); j++) {
              String scn = dt.getColumnName(j);
              String icn = dt.getExtraInfo(j, "internalcolumnname");
              if (StringUtil.isNullOrEmpty(scn) || StringUtil.isNullOrEmpty(icn))
                continue;
              internalNames.put(scn, icn);
            }
            tableInternalNames.put(tableName, internalNames);
          }
          // When the table's map has this column, columns[i] takes the internal name while
          // originalColumns[i] keeps the name reported by the result set.
          if (tableInternalNames.containsKey(tableName) && tableInternalNames.get(tableName).containsKey(columns[i])) {
            originalColumns[i] = columns[i];
            columns[i] = tableInternalNames.get(tableName).get(columns[i]);
          }
        }
      }

      while (rs.next()) {
        BusItemAdapter item = new BusItemAdapter(new RsbItem());
        item.setWritable(true);
        ConnectionSettings4 record = item;
        for (int i = 0; i < columns.length; i++) {
          String column = columns[i];
          Object fieldValue = rs.getObject(i + 1);
          // SQL NULL becomes an empty string, so a cached record cannot tell NULL from an empty
          // value.
          fieldValue = fieldValue == null ? "" : fieldValue;
          // The record key comes from the result-set column name as normalized by
          // StringUtil.normalizeName.
          String ocn = StringUtil.normalizeName(originalColumns[i]);
          String valueString = StringUtil.asString(fieldValue);

          // calculate GMT time
          if (fieldValue instanceof Date) {
            Date d = (Date) fieldValue;
            // ReportsGMTTime counts as true when unset. In that case every java.util.Date value,
            // including its java.sql subclasses, is written in UTC as "yyyy-MM-dd HH:mm:ss".
            // Otherwise the value keeps the StringUtil.asString form.
            if (CsvProviderRegistry.capabilities.getBoolean(ConnectionProperty.ReportsGMTTime, true)) {
              valueString = new DateValue2(d).formatUtc("yyyy-MM-dd HH:mm:ss", true);
            }
          }
          record.setValue(ocn, valueString);
        }
        recordList.add(record);
      }
    } finally {
      try {
        // A failure to close does not hide the records already read or the exception from the try
        // block.
        rs.close();
      } catch (Exception e) {
        // do nothing if there was a problem closing the result set
      }
    }
    return recordList;
  }

  /**
   * Same as readRecords, kept under a second name.
   */
  public static List<ConnectionSettings4> readColumns(ResultSet rs, AbstractCsvConnection connection) throws Exception { return readRecords(rs, connection); }

  /**
   * Connects in three cases. The SQLite driver name always gets a session. Any other non-Derby
   * driver with an empty connection string fails. Otherwise a session is made only if a connection
   * string exists. For Derby, getCacheConnectionString builds a default URL, so Derby normally
   * connects. For example, cachedriver set to a MySQL driver with no cacheconnection throws "The
   * Cache Connection property was not set."
   */
  public void connect() throws Exception {
    String cacheDriver = getCacheDriver();
    String cacheConn = getCacheConnectionString();

    if (StringUtil.equalsIgnoreCase(cacheDriver, SQLITE_DRIVER)) {
      cacheConnection = createConnection();
    } else if (!cacheDriver.equalsIgnoreCase(DERBY_DRIVER) && StringUtil.isNullOrEmpty(cacheConn)) {
      throw ErrorFactory2.create("ConnectionException", "The Cache Connection property was not set.", new Object[0]);
    } else if (!StringUtil.isNullOrEmpty(cacheConn)) {
      cacheConnection = createConnection();
    }
  }

  public void initialize() throws Exception { connect(); }

  /**
   * Tears down in order: cache database, cache connection, temp tables, temp session. An exception
   * from an earlier step propagates and skips the later ones. The fields are not cleared, so a
   * second close repeats the same calls.
   */
  public void close() throws Exception {
    if (cacheDatabase != null) {
      cacheDatabase.close();
    }

    if (cacheConnection != null) {
      cacheConnection.release();
    }

    if (tempStore != null) {
      tempStore.clearTables();
    }

    if (tempConnection != null) {
      try {
        tempConnection.close();
      } catch (Exception ex) {
        String msg = "Temp database failed to close. Error: " + StringUtil.asString(ex);
        settings.onProgress(msg, 3);
        // A temp-session close failure is reported at progress level 3 and rethrown as
        // GeneralSqlException with the exception's text.
        throw new GeneralSqlException(
            ErrorFactory2.formatMessage("Temp database creation failed. Error: {0}", new Object[] {StringUtil.asString(ex)}));
      }
      settings.onProgress("Temp database closed successfully.", 3);
    }
  }

  /**
   * Same as close.
   */
  public void clear() throws Exception { close(); }

  /**
   * Opens the session only the first time. Later calls keep the existing session even if the cache
   * location changed.
   */
  public void initSqliteConnection() throws Exception {
    String fileLocation = FilePathUtil.joinPath(getCacheLocation(), "cache.db");
    if (sqliteConnection == null) {
      sqliteConnection = new Session(DatabaseDialect.sqliteDialect.getDriverClassName(), "jdbc:sqlite://" + fileLocation);
      sqliteConnection.attach(settings);
    }
  }

  /**
   * Builds the key from the connection string returned by getConnectionString(true), then appends
   * ";name=hash" for each property whose value is not a String. For example, "A=1" plus an Integer
   * property Timeout=30 gives "A=1;Timeout=30", since an Integer's hashCode is its value. Nothing
   * happens unless force is true or a key already exists, so the first call must pass true.
   */
  public void updateCacheKey(boolean force) {
    if (force || !StringUtil.isNullOrEmpty(cacheKey)) {
      String newKey = settings.getConnectionString(true);
      for (String propNm : settings.listNames()) {
        Object propVal = settings.lookupProperty(propNm);
        if (propVal instanceof String)
          continue;
        newKey += ";" + propNm + "=" + propVal.hashCode();
      }
      cacheKey = newKey;
    }
  }

  /**
   * Same as updateCacheKey.
   */
  public void setReady(boolean force) { updateCacheKey(force); }

  public int getQueryCacheSize() {
    return queryCacheSize;
  }

  /**
   * Returns the QueryCache size, which is -1 until a size is loaded or set.
   */
  public int getDefaultTimeout() { return getQueryCacheSize(); }

  /**
   * Reads QueryCache and SchemaCacheDuration. A missing or empty value keeps the current field
   * value.
   */
  public void loadSettings() throws Exception {
    String qc = settings.getProperty("querycache");
    if (qc != null && qc.length() > 0) {
      // Zeroed before parsing, so a non-numeric value such as "abc" leaves queryCacheSize at 0
      // when the ConnectionException is thrown.
      queryCacheSize = 0;

      try {
        queryCacheSize = Integer.parseInt(qc);
      } catch (Exception ex) {
        throw ErrorFactory2.create("ConnectionException", "The QueryCache property requires a numeric value.", new Object[0]);
      }

      // Only a positive size attaches a query cache, looked up by the current cacheKey and created
      // when absent. Zero or a negative size leaves queryCache as it was.
      if (queryCacheSize > 0) {
        queryCache = QueryCache.lookup(cacheKey);
        if (queryCache == null) {
          queryCache = QueryCache.getOrCreate(cacheKey);
        }
      }
    }

    // SchemaCacheDuration
    qc = settings.getProperty("schemacacheduration");
    if (qc != null && qc.length() > 0) {
      // As with QueryCache, a bad value leaves 0, which switches metadata caching to the
      // per-instance cache, and then throws.
      schemaCacheDuration = 0;

      try {
        schemaCacheDuration = Integer.parseInt(qc);
      } catch (Exception ex) {
        throw ErrorFactory2.create("ConnectionException",
            "The SchemaCacheDuration property requires an integer value.", new Object[0]);
      }
    }
  }

  public void start() throws Exception { loadSettings(); }

  /**
   * Dispatches transaction control commands to begin, commit and rollback. Every other statement
   * is cached into the target table through conn, or through the transaction session when the
   * subquery names a transaction.
   */
  public ResultCursor executeStatement(String queryId, Session conn, SubQuery subQuery,
      ExecutionContext executionContext) throws Exception {
    // BEGIN opens its session through the manager held by settings, which need not be this
    // instance.
    CacheManager cm = this.settings.getMetadataCache();
    if (subQuery.isBeginTransaction()) {
      // BEGIN
      return beginTransaction(cm, subQuery);
    } else if (subQuery.isCommitTransaction()) {
      // END
      return commitTransaction(subQuery);
    } else if (subQuery.isRollbackTransaction()) {
      // ROLLBACK
      return rollbackTransaction(subQuery);
    } else {
      // Regular Insert/Update/Delete

      // Replace the connection if this is a transaction.
      if (!StringUtil.isNullOrEmpty(subQuery.getTransactionId())) {
        // Check if the transaction is open
        conn = transactions.get(subQuery.getTransactionId().toUpperCase());

        // The transaction id is upper-cased before lookup, so ids match without regard to case. An
        // unknown id fails before any table is touched.
        if (conn == null) {
          throw ErrorFactory2.create("ExecutionException", "The transaction [{0}] does not exist.",
              new Object[] {subQuery.getTransactionId()});
        }
      }

      // Lock the target table when requested.
      if (subQuery.requiresTableLock()) {
        // Renames the target table to the subquery's alias on the chosen session.
        lockTransactionTable(conn, subQuery);
      }

      Statement2 statement = subQuery.getQuery();
      // A subquery with no parsed statement returns a zero count without reading or writing
      // anything.
      if (statement == null)
        return new ResultSlice(0);

      return cacheResults(queryId, conn, subQuery, executionContext);
    }
  }

  /**
   * Same as executeStatement.
   */
  public ResultCursor cache(String queryId, Session conn, SubQuery subQuery, ExecutionContext executionContext) throws Exception { return executeStatement(queryId, conn, subQuery, executionContext); }

  /**
   * Caches the rows after emptying the target table, as CACHE WITH TRUNCATE does.
   */
  public ResultCursor cacheTruncated(String queryId, Session conn, SubQuery subQuery,
      ExecutionContext executionContext) throws Exception {
    // Truncation runs on the passed session before dispatch. If the subquery names a transaction,
    // the rows are then written through that transaction's session instead.
    conn.truncateTable(subQuery.getTargetTable());
    return cache(queryId, conn, subQuery, executionContext);
  }

  /**
   * Runs the formatted statement against the source through a new statement object. If the target
   * table exists in conn, each result row is applied there and counted when conn reports a
   * positive update count. For example, three rows where the second changes nothing return 2. All
   * rows are committed together, and any exception rolls back and rethrows. When the table is
   * absent, the result is 0 and the transaction is neither committed nor rolled back.
   */
  public ResultCursor executeUpdate(String queryId, Session conn, SubQuery subQuery,
      ExecutionContext executionContext) throws Exception {
    int updateCount = 0;
    DialectFactory dialect = DialectFactory.getDefault();
    String query = dialect.format(subQuery.getQuery());
    TableRef tableName = subQuery.getTargetTable();
    // execute parsed statements
    AbstractDataStatement stmt = new StatementFactory3().createStatement(settings, 1, query);
    try {
      ResultCursor adapter = stmt.execute(executionContext);

      if (conn.hasTable(tableName)) {
        boolean cacheAllowAlter = !subQuery.isAlterDisabled()
            && (conn.getOptions().alterSchema || subQuery.isAlterAllowed());
        boolean sqlAutoCommit = subQuery.isAutoCommit()
            || (conn.getOptions().autoCommit);

        conn.prepareUpdate(tableName, stmt.getParsed().getBuffer(), adapter.getRows(),
            cacheAllowAlter,
            sqlAutoCommit);

        // count the rows that were affected
        while (adapter.isOpen()) {
          conn.applyRow(adapter);
          if (conn.getUpdateCount() > 0)
            updateCount += 1;
        }
        conn.endTransaction(true); // commit
      }
    } catch (Exception ex) {
      conn.endTransaction(false); // rollback
      throw ex;
    }
    return new ResultSlice(updateCount);
  }

  /**
   * Builds a new, unopened session from the cache driver, connection string, database type,
   * options and schema. beginTransaction opens the one it gets.
   */
  public Session createConnection() throws Exception {
    Session conn = new Session(getCacheDriver(), getCacheConnectionString(), getCacheDbType(),
        getOptions(), getCacheSchema());
    conn.attach(settings);
    conn.owner = settings;
    return conn;
  }

  public Session getSession() { return cacheConnection; }

  /**
   * Only a changed size rewrites the QueryCache property: a positive size is stored as text,
   * anything else clears it. For example, 50 stores "50" and attaches the query cache, while 0
   * clears the property and drops queryCache. An existing queryCache is kept as long as the size
   * stays positive.
   */
  public void setQueryCacheSize(int cacheSize) throws Exception {
    if (queryCacheSize != cacheSize) {
      queryCacheSize = cacheSize;
      settings.putProperty("QueryCache", (queryCacheSize > 0) ? (Object) (cacheSize + "") : (Object) null);
    }

    if (queryCacheSize > 0) {
      if (queryCache == null) {
        queryCache = QueryCache.lookup(cacheKey);
        if (queryCache == null) {
          queryCache = QueryCache.getOrCreate(cacheKey);
        }
      }
    } else {
      queryCache = null;
    }
  }

  /**
   * Creation and lookup both run under the shared lock, so concurrent callers with the same key,
   * in any case, receive one monitor object. key must be non-null.
   */
  public static Object getLock(String key) {
    synchronized (lock) {
      Object oLock = null;
      key = key.toUpperCase();
      if (locks.containsKey(key)) {
        oLock = locks.get(key);
      } else {
        oLock = new Object();
        locks.put(key, oLock);
      }
      return oLock;
    }
  }

  /**
   * Same as getLock.
   */
  public static Object getTableLock(String key) { return getLock(key); }

  /**
   * Returns false for a null connection, null or empty records, or a null table. If the table
   * exists, rows whose tablename equals the filter are deleted and then the records are inserted
   * through cacheRecords. Any exception from these steps yields false.
   */
  public boolean replaceRows(DbSession dbConnection, TableRef tableName,
      List<ConnectionSettings4> records, String tableFilter) {
    boolean isSuccess = false;
    if (dbConnection == null || records == null || records.size() == 0 || tableName == null
        || tableName.equals(""))
      return isSuccess;
    // The filter is folded to match the identifier case the cache database stores.
    if (getOptions().storesUpperCaseIdentifiers)
      tableFilter = tableFilter.toUpperCase();
    if (getOptions().storesLowerCaseIdentifiers)
      tableFilter = tableFilter.toLowerCase();
    try {
      if (SchemaLookup.tableExists(dbConnection, tableName, getCacheSchema())) {
        if (tableFilter != null && tableFilter.length() > 0) {
          // Single quotes are doubled for the SQL literal, so O'Brien becomes tablename =
          // 'O''Brien'.
          tableFilter = "tablename = '" + tableFilter.replace("'", "''") + "'";
        }

        String query = StringUtil.format("DELETE FROM {0} WHERE ({1})",
            new String[] {dbConnection.renderQualified(tableName), tableFilter});
        SchemaLookup.executeStatement(dbConnection, query);
      }
      isSuccess = cacheRecords(dbConnection, tableName, records);
    } catch (Exception e) {
      isSuccess = false;
    }
    return isSuccess;
  }

  /**
   * The public metadata methods below all forward to private versions, passing the current
   * cacheKey and schemaCacheDuration.
   */
  public void cacheCatalogs(String[] catalogs) {
    cacheCatalogs(cacheKey, catalogs, schemaCacheDuration);
  }

  public void putCatalogs(String[] catalogs) { cacheCatalogs(catalogs); }

  /**
   * Returns whatever the chosen cache holds. No progress message is written when it returns null.
   */
  public String[] getCatalogs() {
    return retrieveCatalogs(cacheKey, schemaCacheDuration);
  }

  public void cacheSchemas(String catalog, ParameterSet[] sc) {
    cacheSchemas(cacheKey, catalog, sc, schemaCacheDuration);
  }

  public void putSchemas(String catalog, ParameterSet[] sc) { cacheSchemas(catalog, sc); }

  public ParameterSet[] getSchemas(String catalog) {
    return retrieveSchemas(cacheKey, catalog, schemaCacheDuration);
  }

  public void cacheTables(String catalog, String schema, String table, RowSet[] tables,
      SchemaObjectType tableType) {
    cacheTables(cacheKey, catalog, schema, table, tables, tableType, schemaCacheDuration);
  }

  public void putTables(String catalog, String schema, String table, RowSet[] tables, SchemaObjectType tableType) { cacheTables(catalog, schema, table, tables, tableType); }

  public void cacheProcedures(String catalog, String schema, String procedure, IndexInfo[] rs) {
    cacheProcedures(cacheKey, catalog, schema, procedure, rs, schemaCacheDuration);
  }

  public void putProcedures(String catalog, String schema, String procedure, IndexInfo[] rs) { cacheProcedures(catalog, schema, procedure, rs); }

  public RowSet[] getTables(ParameterSet sc, String tablePattern, SchemaObjectType tableType) {
    return retrieveTables(cacheKey, sc, tablePattern, tableType, schemaCacheDuration);
  }

  public IndexInfo[] getProcedures(ParameterSet sc, String procedureName) {
    return retrieveProcedures(sc, procedureName, cacheKey, schemaCacheDuration);
  }

  public void cacheColumns(TableRef tableName, Column[] columns) {
    cacheColumns(cacheKey, tableName, columns, schemaCacheDuration);
  }

  public void putColumns(TableRef tableName, Column[] columns) { cacheColumns(tableName, columns); }

  public void cacheIndexes(TableRef tableName, ForeignKeyInfo[] indexes) {
    cacheIndexes(cacheKey, tableName, indexes, schemaCacheDuration);
  }

  public void putIndexes(TableRef tableName, ForeignKeyInfo[] indexes) { cacheIndexes(tableName, indexes); }

  public void cacheParameters(TableRef tableName, ProcedureColumnInfo[] columns) {
    cacheParameters(cacheKey, tableName, columns, schemaCacheDuration);
  }

  public void putProcedureParameters(TableRef tableName, ProcedureColumnInfo[] columns) { cacheParameters(tableName, columns); }

  public Column[] getColumns(TableRef tableName) {
    return retrieveColumns(cacheKey, tableName, schemaCacheDuration);
  }

  public ForeignKeyInfo[] getIndexes(TableRef tableName) {
    return retrieveIndexes(cacheKey, tableName, schemaCacheDuration);
  }

  public ProcedureColumnInfo[] getParameters(TableRef tableName) {
    return retrieveParameters(cacheKey, tableName, schemaCacheDuration);
  }

  public ProcedureColumnInfo[] getProcedureParameters(TableRef tableName) { return getParameters(tableName); }

  /**
   * Created on first use and bound to settings. Later calls return the same object.
   */
  public InMemoryTableProxy getTempStore() {
    if (tempStore == null) {
      tempStore = new InMemoryTableProxy(null);
      tempStore.setConnection(settings);
    }
    return tempStore;
  }

  public InMemoryTableProxy getTableProxy() { return getTempStore(); }

  /**
   * Creates an embedded Derby database named from 'C' and the user connection id. An empty
   * tempdblocation gives "jdbc:derby:memory:<name>;create=true"; otherwise the name is joined to
   * that directory. create=true makes Derby create the database when it does not exist.
   */
  public Session createTempDatabase() throws Exception {
    String tempLocation = settings.getProperty("tempdblocation");

    try {
      if (tempLocation == null || tempLocation.length() <= 0) {
        // use an in-memory database if no location is set
        tempLocation = ":memory:";
      }

      String tempDbName = 'C' + settings.getUserConnectionId();

      tempConnection = new Session("org.apache.derby.jdbc.EmbeddedDriver", (":memory:".equals(tempLocation)
          ? "jdbc:derby" + tempLocation + tempDbName
          : "jdbc:derby:" + FilePathUtil.joinPath(tempLocation, tempDbName)) + ";create=true");
      tempConnection.attach(settings);

      ConnectionState options = new ConnectionState();
      // Primary keys are not enforced in the temp database.
      options.enforcePrimaryKeys = false;
      tempConnection.setOptions(options);
      // Open the connection
      tempConnection.open();
    } catch (Exception ex) {
      // Failures are reported at progress level 3 and rethrown as a ConnectionException carrying
      // the cause's text.
      String msg = "Temp database creation failed. Error: " + StringUtil.asString(ex);
      settings.onProgress(msg, 3);

      throw ErrorFactory2.create("ConnectionException", "Temp database creation failed. Error: {0}",
          new Object[] {StringUtil.asString(ex)});
    }
    settings.onProgress("Temp database created successfully.", 3);
    return tempConnection;
  }

  /**
   * Returns null instead of throwing when the connection cannot be opened. getCachedRecords,
   * cacheRecords and replaceRows treat a null connection as "nothing cached".
   */
  public DbSession openCacheConnection(String tableName, String tableFilter) {

    DbSession dbConnection = null;
    try {
      dbConnection = SchemaLookup.openConnection(tableName, tableFilter, getOptions());
    } catch (Exception e) {
      dbConnection = null;
    }
    return dbConnection;
  }

  public void closeCacheConnection(DbSession dbConnection) throws SQLException {
    if (dbConnection != null)
      dbConnection.close();
  }

  /**
   * Returns null when the table, its schema or the connection is missing, and an empty list when
   * the table does not exist. On any read failure the partial rows are discarded and the cache
   * table is dropped, so the next caller finds no table rather than bad data.
   */
  public List<ConnectionSettings4> getCachedRecords(DbSession dbConnection,
      TableRef tableName, String tableFilter) {
    List<ConnectionSettings4> records = new ArrayList<ConnectionSettings4>();
    if (tableName == null || tableName.getSchema().length() == 0 || dbConnection == null)
      return null;

    if (tableFilter == null) {
      tableFilter = "";
    }
    String tablePart = tableName.getTable();
    // The table name and filter are folded to the identifier case the cache database stores, so
    // lookups agree with tables created by cacheRecords.
    if (getOptions().storesUpperCaseIdentifiers) {
      tablePart = tablePart.toUpperCase();
      tableFilter = tableFilter.toUpperCase();
    } else if (getOptions().storesLowerCaseIdentifiers) {
      tablePart = tablePart.toLowerCase();
      tableFilter = tableFilter.toLowerCase();
    }

    TableRef tRef = new TableRef(tableName.getCatalog(), tableName.getSchema(), tablePart, tablePart);
    try {
      if (SchemaLookup.tableExists(dbConnection, tRef, getCacheSchema())) {
        if (tableFilter != null && tableFilter.length() > 0) {
          // The filter becomes a match on the quoted tablename column, with single quotes doubled.
          tableFilter = dbConnection.quote("tablename") + "= '" + tableFilter.replace("'", "''") + "'";
        }

        String query = null;
        query = SchemaLookup.buildSelectQuery(dbConnection, tRef, tableFilter);

        dbConnection.prepare(query, false);
        dbConnection.executeQuery();

        while (dbConnection.next()) {
          BusItemAdapter item = new BusItemAdapter(new RsbItem());
          item.setWritable(true);
          ConnectionSettings4 record = item;
          // Columns are read by 0-based position, and nulls become empty strings, as in
          // readRecords.
          for (int i = 0, n = dbConnection.getColumnCount2(); i < n; ++i) {
            Object o = dbConnection.getObject(i);
            if (o == null)
              o = "";
            record.setValue(dbConnection.getColumnName2(i), o.toString());
          }
          records.add(record);
        }
      }
    } catch (Exception e1) {
      records.clear();
      try {
        SchemaLookup.dropTable(dbConnection, tRef);
      } catch (Exception ex) {
      }
    }
    return records;
  }

  /**
   * The column list comes from the first record's keys. Every column is declared as a string of
   * length 2000, the table is created when missing, and each record is inserted with parameters in
   * that column order. For example, keys id and name give CREATE TABLE t (quote(id) ...,
   * quote(name) ...) and INSERT ... VALUES (?,?). On any Exception the table is dropped and false
   * is returned.
   */
  @SuppressWarnings("unused")
  public boolean cacheRecords(DbSession dbConnection, TableRef tableName,
      List<ConnectionSettings4> records) throws SQLException {
    String qp = "";

    String tablePart = tableName.getTable();
    if (getOptions().storesUpperCaseIdentifiers) {
      tablePart = tablePart.toUpperCase();
    } else if (getOptions().storesLowerCaseIdentifiers) {
      tablePart = tablePart.toLowerCase();
    }
    TableRef tRef = new TableRef(tableName.getCatalog(), tableName.getSchema(), tablePart, tablePart);

    if (dbConnection != null)
      qp = dbConnection.getIdentifierPrefix();
    boolean isSuccess = false;
    if (dbConnection == null || records == null || records.size() == 0 || tRef == null
        || tRef.equals(""))
      return isSuccess;
    try {
      String cols = "";
      String colsType = "";
      String questionMarks = "";
      Vector<String> colsList = new Vector<String>();
      for (String field : records.get(0).getKeys()) {
        if (!cols.equals("")) {
          cols += ",";
          colsType += ",";
          questionMarks += ",";
        }
        colsList.add(field);
        colsType += dbConnection.quote(field) + " " + dbConnection.typeDeclaration("string", 2000);
        cols += dbConnection.quote(field);
        questionMarks += "?";
      }

      String insertquery = "INSERT INTO " + dbConnection.renderQualified(tRef) + " (" + cols
          + ") VALUES (" + questionMarks + ")";
      String tablequery = "CREATE TABLE " + dbConnection.renderQualified(tRef) + " (" + colsType + ")";
      try {
        if (!SchemaLookup.tableExists(dbConnection, tRef, getCacheSchema())) {
          SchemaLookup.executeStatement(dbConnection, tablequery);
        }
        for (ConnectionSettings4 record : records) {
          Vector<Object> params = new Vector<Object>();
          for (int i = 0; i < colsList.size(); i++) {
            params.add(record.getValue(colsList.get(i)));
          }
          SchemaLookup.executeWithParameters(dbConnection, insertquery, params);
        }
      } catch (Throwable ex) {
        throw ex;
      }
      isSuccess = true;
    } catch (Exception e) {
      if (dbConnection != null)
        SchemaLookup.dropTable(dbConnection, tRef);
    }
    return isSuccess;
  }

  /**
   * Evicts expired entries from every shared metadata cache and from the per-instance cache, both
   * with DEFAULT_TIMEOUT.
   */
  public void resetTimeout() {
    applyTimeout(DEFAULT_TIMEOUT);
  }

  /**
   * Same as resetTimeout.
   */
  public void refreshIfExpired() { resetTimeout(); }

  /**
   * When the location has a directory part and is not remote, returns that directory joined with
   * defaultName. Otherwise it resolves a path named after the code's own archive, so a class
   * loaded from "/opt/lib/driver.jar" resolves the name "driver". Under the shared lock, a missing
   * file is created and deleted once as a probe before the path is returned.
   */
  public String getDefaultCachePath() throws ApiException2 {
    settings.validateLocation();
    String defaultPath = "";
    String location = settings.getLocation2();
    String locationDir = StringUtil.getDirectory(location);
    String rootDir = settings.resolveFilePath(settings.getLocation2(), false);

    // Remote locations blank both directories, so they always fall through to the archive-derived
    // path.
    if (StringUtil.isRemotePath(location)) {
      locationDir = "";
      rootDir = "";
    }
    if (!StringUtil.isNullOrEmpty(locationDir)) {
      return StringUtil.combinePath(locationDir, defaultName);
    }
    if (!StringUtil.isNullOrEmpty(rootDir)) {
      StringUtil.combinePath(rootDir, defaultName);
    }
    String drvName = "";
    try {
      // The code-source path is URL-decoded as UTF-8, turning %20 into a space. Any failure here
      // leaves drvName empty.
      drvName = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");

      if (drvName.startsWith("\\") || drvName.startsWith("/")) {
        drvName = drvName.substring(1);
      }

      drvName = new File(drvName).getName();

      // remove the extension
      int ds = drvName.lastIndexOf('.');
      if (ds > -1) {
        drvName = drvName.substring(0, ds);
      }
    } catch (Exception ex) {
    }

    String cachePath = settings.resolveFilePath(drvName, true);
    String potentialCachePath = cachePath;
    boolean hasAccess = true;
    // The probe file is created and deleted under the shared lock, so probes from concurrent
    // callers do not overlap.
    synchronized (lock) {
      File cacheFile = new File(cachePath);
      if (!cacheFile.exists()) {
        try {
          hasAccess = cacheFile.createNewFile();
        } catch (Exception ex2) {
        } finally {
          if (cacheFile.exists()) {
            try {
              cacheFile.delete();
            } catch (Exception ex2) {
            }
          }
        }

        hasAccess = hasAccess || cacheFile.exists();
      }

      hasAccess = hasAccess || cacheFile.canRead() || cacheFile.canWrite();
    }

    if (!hasAccess) {
      cachePath = potentialCachePath;
    }
    return cachePath;
  }

  public String getLocation() throws ApiException2 { return getDefaultCachePath(); }

  /**
   * Picks the cache driver in this order: cachedriver, then cacheprovider, then embedded Derby.
   * The SQLite driver replaces cacheprovider when the driver name equals "Android JDBC Driver",
   * ignoring case. That override only applies when cachedriver is unset.
   */
  public String getCacheDriver() {
    String cacheDriver = settings.getProperty("cachedriver");
    if (StringUtil.isNullOrEmpty(cacheDriver)) {
      cacheDriver = settings.getProperty("cacheprovider");
      // use SQLite when running on the Android JDBC driver
      String driverName = settings.getSettings().getDriverName();
      if (!StringUtil.isNullOrEmpty(driverName))
        if (StringUtil.equalsIgnoreCase(driverName, "Android JDBC Driver")) {
          cacheDriver = SQLITE_DRIVER;
        }
    }
    if (cacheDriver == null || cacheDriver.length() <= 0) {
      cacheDriver = DERBY_DRIVER;
    }

    return cacheDriver;
  }

  /**
   * An explicit cacheconnection always wins. For Derby, an empty cache location is replaced by
   * getDefaultCachePath and saved back as cachelocation, so later calls reuse it; the result is
   * "jdbc:derby:<location>;create=true". For SQLite, the location is used as is, or "cache.db"
   * when empty. Any other driver gets the unset property back, which connect rejects.
   */
  public String getCacheConnectionString() throws ApiException2 {
    String driver = getCacheDriver();
    String conn = settings.getProperty("cacheconnection");
    if (StringUtil.isNullOrEmpty(conn)) {
      // build out cache with default settings.
      if (driver.toLowerCase().equals(DERBY_DRIVER.toLowerCase())) {
        String location = getCacheLocation();
        if (StringUtil.isNullOrEmpty(location)) {
          location = getDefaultCachePath();
          settings.putProperty("cachelocation", (Object) location);
        }

        // In case of embedded, append create=true to embedded url
        conn = "jdbc:derby:" + location + ";create=true";
      } else if (StringUtil.equalsIgnoreCase(driver, SQLITE_DRIVER)) {
        String localpath = getCacheLocation();
        if (StringUtil.isNullOrEmpty(localpath)) {
          // default to cache.db when no cache location is set
          conn = "cache.db";
        } else {
          conn = localpath;
        }
      }
    }

    return conn;
  }

  public String getCacheConnection() throws ApiException2 { return getCacheConnectionString(); }

  /**
   * Resolves the raw cachelocation property through AbstractCsvConnection.resolveLocationPath.
   */
  public String getCacheLocation() {
    String cacheLocation = settings.getProperty("cachelocation");
    return AbstractCsvConnection.resolveLocationPath(cacheLocation);
  }

  /**
   * Parses the options afresh from the connection string on every call, so callers that invoke it
   * repeatedly reparse each time. A parse failure yields default options instead of an error.
   */
  public ConnectionState getOptions() {
    ConnectionState options;
    try {
      options = ConnectionState.parse(settings.getConnectionString(false));
    } catch (Exception ex) {
      // In case of failure, set default settings and continue.
      options = new ConnectionState();
    }
    return options;
  }

  /**
   * Ignores a null or empty array. Catalogs always go to the shared cache under providerKey, and
   * also to the per-instance cache when the duration is 0, since reads then come from there.
   */
  private void cacheCatalogs(String providerKey, String[] catalogs, int cacheDuration) {

    if (catalogs == null || catalogs.length == 0)
      return;
    getSchemaCache(providerKey, settings).storeTableNames(catalogs);

    if (cacheDuration == 0) {
      schemaCache.storeTableNames(catalogs);
    }
    settings.onProgress("Caching " + catalogs.length + " catalogs.", 2);
  }

  /**
   * A non-zero duration reads the shared cache with that duration. A zero duration reads the
   * per-instance cache with DEFAULT_TIMEOUT, matching where the cache methods write extra copies.
   */
  private String[] retrieveCatalogs(String providerKey, int cacheDuration) {
    String[] catalogs = null;
    if (cacheDuration != 0) {
      catalogs = getSchemaCache(providerKey, settings).getTableNames(cacheDuration);
    } else {
      catalogs = schemaCache.getTableNames(DEFAULT_TIMEOUT);
    }

    if (catalogs != null)
      settings.onProgress("Retrieved " + catalogs.length + " cached catalog.", 2);
    return catalogs;
  }

  /**
   * Used only in progress messages, so a null catalog prints "(NoCatalogSpecified)".
   */
  private String catalogOrPlaceholder(String catalog) {
    if (catalog == null) {
      return "(NoCatalogSpecified)";
    }
    return catalog;
  }

  private String schemaOrPlaceholder(String schema) {
    if (schema == null) {
      return "(NoSchemaSpecified)";
    }
    return schema;
  }

  /**
   * Requires a non-empty catalog, so schemas for a null catalog are never stored, even though
   * retrieveSchemas accepts a null catalog.
   */
  private void cacheSchemas(String providerKey, String catalog, ParameterSet[] sc, int cacheDuration) {
    if (sc == null || sc.length == 0 || catalog == null || catalog.length() == 0)
      return;

    getSchemaCache(providerKey, settings).storeItems(catalog, sc);

    if (cacheDuration == 0) {
      schemaCache.storeItems(catalog, sc);
    }
    settings.onProgress(
        "Caching " + sc.length + " schemas of the catalog " + catalogOrPlaceholder(catalog) + ".", 2);
  }

  private ParameterSet[] retrieveSchemas(String providerKey, String catalog, int cacheDuration) {
    ParameterSet[] schemas = null;
    String _catalog = catalog == null ? null : catalog;
    if (cacheDuration != 0) {
      schemas = getSchemaCache(providerKey, settings).getItems(_catalog, cacheDuration);
    } else {
      schemas = schemaCache.getItems(_catalog, DEFAULT_TIMEOUT);
    }

    // A hit is passed through NameNormalizer.cloneArray before it is returned.
    if (schemas != null) {
      schemas = NameNormalizer.cloneArray(schemas);
      settings.onProgress("Retrieved " + schemas.length + " cached schema of the catalog " + catalogOrPlaceholder(catalog) + ".", 2);
    }
    return schemas;
  }

  /**
   * Only tables and views are stored. Tables go to putEntries and views to deleteEntries, which
   * retrieveTables pairs with getPendingEntries. Other types are ignored without a progress
   * message. Unlike catalogs, an empty array is still stored.
   */
  private void cacheTables(String providerKey, String catalog, String schema, String tablePattern, RowSet[] rs, SchemaObjectType tableType, int cacheDuration) {

    if (rs == null)
      return;

    // This local variable hides the field, which is why the per-instance cache is named
    // this.schemaCache below.
    MetadataCache2 schemaCache = getSchemaCache(providerKey, settings);
    if (tableType == SchemaObjectType.ST_TABLE) {
      schemaCache.putEntries(catalog, schema, tablePattern, rs);

      if (cacheDuration == 0) {
        this.schemaCache.putEntries(catalog, schema, tablePattern, rs);
      }
      StringBuilder msg = new StringBuilder();
      msg.append("Caching ").append(rs.length).append(" tables for ").append(catalogOrPlaceholder(catalog)).append(".").append(schemaOrPlaceholder(schema));
      settings.onProgress(msg.toString(), 2);
    } else if (tableType == SchemaObjectType.ST_VIEW) {
      schemaCache.deleteEntries(catalog, schema, tablePattern, rs);

      if (cacheDuration == 0) {
        this.schemaCache.deleteEntries(catalog, schema, tablePattern, rs);
      }
      StringBuilder msg = new StringBuilder();
      msg.append("Caching ").append(rs.length).append(" views for ").append(catalogOrPlaceholder(catalog)).append(".").append(schemaOrPlaceholder(schema));
      settings.onProgress(msg.toString(), 2);
    }
  }

  /**
   * Only a null array is ignored, so an empty result is cached too, letting a later lookup find
   * "no procedures" without asking the source.
   */
  private void cacheProcedures(String providerKey, String catalog, String schema, String procedureNamePattern, IndexInfo[] rs, int cacheDuration) {

    if (rs == null)
      return;

    getSchemaCache(providerKey, settings).putLinks(catalog, schema, procedureNamePattern, rs);

    if (cacheDuration == 0) {
      schemaCache.putLinks(catalog, schema, procedureNamePattern, rs);
    }
    StringBuilder msg = new StringBuilder();
    msg.append("Caching ").append(rs.length).append(" procedure for ").append(catalogOrPlaceholder(catalog)).append(".").append(schemaOrPlaceholder(schema));
    settings.onProgress(msg.toString(), 2);
  }

  /**
   * Keys are the upper-cased full table name, so "Sales.Orders" and "SALES.ORDERS" share one
   * entry. Progress is reported at level 5.
   */
  private void cacheColumns(String providerKey, TableRef tableName, Column[] columns, int cacheDuration) {

    if (columns == null || columns.length == 0 || tableName == null
        || tableName.getTable().length() == 0)
      return;
    getSchemaCache(providerKey, settings).putColumns(tableName.getFullName().toUpperCase(), columns);
    if (cacheDuration == 0) {
      schemaCache.putColumns(tableName.getFullName().toUpperCase(), columns);
    }
    settings.onProgress(
        "Caching " + columns.length + " columns of the table " + tableName.getTable() + ".", 5);
  }

  private void cacheIndexes(String providerKey, TableRef tableName, ForeignKeyInfo[] indexes, int cacheDuration) {
    if (indexes == null || indexes.length == 0 || tableName == null
        || tableName.getTable().length() == 0)
      return;
    getSchemaCache(providerKey, settings).putDetails(tableName.getFullName().toUpperCase(), indexes);
    if (cacheDuration == 0) {
      schemaCache.putDetails(tableName.getFullName().toUpperCase(), indexes);
    }
    settings.onProgress(
        "Caching " + indexes.length + " indexes of the table " + tableName.getTable() + ".", 5);
  }

  /**
   * getFullName is called before the checks, so tableName must be non-null.
   */
  private void cacheParameters(String providerKey, TableRef tableName, ProcedureColumnInfo[] cols, int cacheDuration) {
    String tbName = tableName.getFullName();
    if (cols == null || cols.length == 0 || tbName == null || tbName.length() == 0)
      return;
    getSchemaCache(providerKey, settings).putConstraints(tbName.toUpperCase(), cols);
    if (cacheDuration == 0) {
      schemaCache.putConstraints(tbName.toUpperCase(), cols);
    }
    settings.onProgress(
        "Caching " + cols.length + " parameters of the procedure " + tbName + ".", 5);
  }

  /**
   * Returns null for a null scInfo and for any type other than table or view, which callers treat
   * as a cache miss.
   */
  private RowSet[] retrieveTables(String providerKey, ParameterSet scInfo, String tablePattern, SchemaObjectType tableType, int cacheDuration) {
    if (scInfo == null)
      return null;
    RowSet[] rows = null;

    if (tableType == SchemaObjectType.ST_TABLE) {
      if (cacheDuration != 0) {
        rows = getSchemaCache(providerKey, settings).getEntries(scInfo.getCatalog(), scInfo.getSchema(), tablePattern,
            cacheDuration);
      } else {
        rows = schemaCache.getEntries(scInfo.getCatalog(), scInfo.getSchema(), tablePattern, DEFAULT_TIMEOUT);
      }

    } else if (tableType == SchemaObjectType.ST_VIEW) {
      if (cacheDuration != 0) {
        rows = getSchemaCache(providerKey, settings).getPendingEntries(scInfo.getCatalog(), scInfo.getSchema(), tablePattern,
            cacheDuration);
      } else {
        rows = schemaCache.getPendingEntries(scInfo.getCatalog(), scInfo.getSchema(), tablePattern, DEFAULT_TIMEOUT);
      }
    }
    if (rows != null) {
      settings.onProgress(
          "Retrieved " + rows.length + " cached table of "
              + (scInfo.getCatalog() == null ? "NULL" : scInfo.getCatalog()) + "."
              + (scInfo.getSchema() == null ? "NULL" : scInfo.getSchema()),
          2);
    }
    return rows;
  }

  /**
   * The provider key comes third here, unlike the other retrieve methods.
   */
  private IndexInfo[] retrieveProcedures(ParameterSet scInfo, String procedureNamePattern, String providerKey, int cacheDuration) {
    if (scInfo == null)
      return null;
    IndexInfo[] procedures = null;
    if (cacheDuration != 0) {
      procedures = getSchemaCache(providerKey, settings).getLinks(scInfo.getCatalog(), scInfo.getSchema(),
          procedureNamePattern, cacheDuration);
    } else {
      procedures = schemaCache.getLinks(scInfo.getCatalog(), scInfo.getSchema(), procedureNamePattern, DEFAULT_TIMEOUT);
    }

    if (procedures != null) {
      settings.onProgress(
          "Retrieved " + procedures.length + " cached procedure of "
              + (scInfo.getCatalog() == null ? "NULL" : scInfo.getCatalog()) + "."
              + (scInfo.getSchema() == null ? "NULL" : scInfo.getSchema()),
          2);
    }
    return procedures;
  }

  /**
   * tableName must be non-null. Lookup uses the same upper-cased key as cacheColumns.
   */
  private Column[] retrieveColumns(String providerKey, TableRef tableName, int cacheDuration) {

    Column[] columns = null;
    if (cacheDuration != 0) {
      columns = getSchemaCache(providerKey, settings).getColumns(tableName.getFullName().toUpperCase(),
          cacheDuration);
    } else {
      columns = schemaCache.getColumns(tableName.getFullName().toUpperCase(), DEFAULT_TIMEOUT);
    }

    if (columns != null) {
      columns = NameNormalizer.cloneArray(columns);
      settings.onProgress(
          "Retrieved " + columns.length + " cached columns of the table " + tableName.getTable() + ".", 5);
    }
    return columns;
  }

  private ForeignKeyInfo[] retrieveIndexes(String providerKey, TableRef tableName, int cacheDuration) {
    ForeignKeyInfo[] indexes = null;
    if (cacheDuration != 0) {
      indexes = getSchemaCache(providerKey, settings).getDetails(tableName.getFullName().toUpperCase(),
          cacheDuration);
    } else {
      indexes = schemaCache.getDetails(tableName.getFullName().toUpperCase(), DEFAULT_TIMEOUT);
    }

    if (indexes != null) {
      indexes = NameNormalizer.cloneArray(indexes);
      settings.onProgress(
          "Retrieved " + indexes.length + " cached indexes of the table " + tableName.getTable() + ".", 5);
    }
    return indexes;
  }

  private ProcedureColumnInfo[] retrieveParameters(String providerKey, TableRef tableName, int cacheDuration) {

    String tbName = tableName.getFullName();

    ProcedureColumnInfo[] cols = null;
    if (cacheDuration != 0) {
      cols = getSchemaCache(providerKey, settings).getConstraints(tbName.toUpperCase(),
          cacheDuration);
    } else {
      cols = schemaCache.getConstraints(tbName.toUpperCase(), DEFAULT_TIMEOUT);
    }

    if (cols != null) {
      cols = NameNormalizer.cloneArray(cols);
      settings.onProgress(
          "Retrieved " + cols.length + " cached parameters of the procedure " + tbName + ".", 5);
    }
    return cols;
  }

  /**
   * A positive timeout evicts expired entries in every shared cache. The per-instance cache is
   * always evicted with DEFAULT_TIMEOUT. Everything runs under the shared lock because other
   * instances iterate and fill schemaCaches.
   */
  private void applyTimeout(int timeout) {
    synchronized (lock) {
      if (timeout > 0) {
        for (String key : schemaCaches.keySet()) {
          MetadataCache2 mc = schemaCaches.get(key);
          mc.evictExpired(timeout);
        }
      }
      schemaCache.evictExpired(DEFAULT_TIMEOUT);
    }
  }

  /**
   * Processes commands to open a connection used in a transaction
   */
  private ResultCursor beginTransaction(CacheManager cm, SubQuery subQuery)
      throws Exception {
    // The transaction id must be non-empty and not already open, compared without case.
    if (subQuery.getTransactionId() == null || subQuery.getTransactionId().length() <= 0) {
      throw ErrorFactory2.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
    }
    if (transactions.containsKey(subQuery.getTransactionId().toUpperCase())) {
      throw ErrorFactory2.create("ExecutionException", "Transaction [{0}] is already open.",
          new Object[] {subQuery.getTransactionId()});
    }

    // open a new connection for the transaction
    Session con = cm.createConnection();
    transactions.put(subQuery.getTransactionId().toUpperCase(), con);
    // keepOpen lets the session survive between statements, and turning off auto-commit holds
    // every change until COMMIT or ROLLBACK.
    con.keepOpen = true;
    con.open();

    con.getConnection().setAutoCommit(false);

    return new ResultSlice(0);
  }

  /**
   * Processes commands to commit a connection used in a transaction
   */
  private ResultCursor commitTransaction(SubQuery subQuery)
      throws Exception {
    // Commits and closes the session, then unregisters the id so it can be reused by a later
    // BEGIN.
    if (subQuery.getTransactionId() == null || subQuery.getTransactionId().length() <= 0) {
      throw ErrorFactory2.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
    }

    Session con = transactions.get(subQuery.getTransactionId().toUpperCase());
    if (con == null) {
      throw ErrorFactory2.create("ExecutionException", "The transaction [{0}] does not exist.",
          new Object[] {subQuery.getTransactionId()});
    }

    con.commit();
    con.close();
    transactions.remove(subQuery.getTransactionId().toUpperCase());

    return new ResultSlice(0);
  }

  /**
   * Processes commands to rollback a connection used in a transaction.
   */
  private ResultCursor rollbackTransaction(SubQuery subQuery)
      throws Exception {
    // Rolls back and closes the session, then unregisters the id, as commitTransaction does.
    if (subQuery.getTransactionId() == null || subQuery.getTransactionId().length() <= 0) {
      throw ErrorFactory2.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
    }

    Session con = transactions.get(subQuery.getTransactionId().toUpperCase());
    if (con == null) {
      throw ErrorFactory2.create("ExecutionException", "The transaction [{0}] does not exist.",
          new Object[] {subQuery.getTransactionId()});
    }
    con.rollback();
    con.close();
    transactions.remove(subQuery.getTransactionId().toUpperCase());

    return new ResultSlice(0);
  }

  /**
   * Locks a table in a connection used for transaction.
   */
  private void lockTransactionTable(Session conn, SubQuery subQuery)
      throws Exception {
    // Locking is done by renaming the target table to the subquery's alias on the transaction's
    // session.
    TableRef targetTable = subQuery.getTargetTable();
    String tableAlias = subQuery.getTableAlias();

    conn.renameTable(targetTable, new TableRef(targetTable.getCatalog(), targetTable
        .getSchema(), tableAlias, tableAlias));
  }

  /**
   * Streams the source query's rows into the target cache table on conn and returns the number of
   * rows processed. Each row goes either to a batch processor or through cacheRow or addRow.
   * Failure rolls back, and success commits or merges the batch.
   */
  private ResultCursor cacheResults(String queryId, Session conn, SubQuery subQuery,
      ExecutionContext executionContext) throws Exception {
    @SuppressWarnings("unused")
    int updateCount = 0;
    TableRef tableName = subQuery.getTargetTable();
    DialectFactory dialect = DialectFactory.getDefault();
    // The SQL text is regenerated with this connection's identifier quoting before it runs against
    // the source.
    dialect.setNameSettings(settings.getIdentifierQuoting());
    dialect.setStatement(subQuery.getQuery());
    String query = dialect.getSql();
    boolean pushDownLimit = subQuery.isPushDownLimit();
    // A pushed-down limit passes fetch hint 2 to the source statement; otherwise 0.
    ResultCursor adapter = openResultSet(query, executionContext, pushDownLimit ? 2 : 0);
    ConnectionState options = getOptions();
    // Each flag is on when either the subquery or the session options set it. withTransaction also
    // follows options.withTruncate, and withTruncate follows options.dropExisting.
    boolean withTransaction = subQuery.isWithTransaction() || options.withTruncate;
    boolean withTruncate = subQuery.isWithTruncate() || options.dropExisting;
    boolean sqlAutoCommit = subQuery.isAutoCommit() || options.autoCommit;
    // Altering the schema is never allowed while truncating, so a truncated table keeps its
    // columns.
    boolean cacheAllowAlter = !withTruncate && !subQuery.isAlterDisabled()
        && (options.alterSchema || subQuery
            .isAlterAllowed());
    boolean continueOnError = subQuery.isContinueOnError() || options.continueOnError;

    boolean cacheCommit = true;
    int addedRows = 0;
    // Bypassing turns off truncation, transactions and schema changes, but not auto-commit or
    // continue-on-error. The flag is also passed to prepareCache.
    if (this.bypassCache) {
      withTruncate = false;
      withTransaction = false;
      cacheAllowAlter = false;
    }

    // The batch path is never used together with a pushed-down limit.
    boolean useBatchApi = subQuery.isBatchApi() && !subQuery.isPushDownLimit();

    cachedRowKeys = new ArrayList<String>();
    try {
      // Truncation happens before prepareCache and before any transaction starts.
      if (withTruncate) {
        conn.truncateTable(tableName);
      }
      // cache required statement processing
      Statement2 statementNode = getRowProcessor(query, adapter);

      if (useBatchApi) {
        // The batch processor is stored on the cacheConnection of the manager held by settings,
        // not on conn, so that session must be non-null. keepOpen stops it closing between
        // batches.
        settings.getMetadataCache().cacheConnection.batchProcessor = new BatchProcessor(conn, adapter.getRows(),
            subQuery);
        settings.getMetadataCache().cacheConnection.batchProcessor.begin(subQuery);
        settings.getMetadataCache().cacheConnection.keepOpen = true;

      }
      conn.prepareCache(tableName, statementNode, adapter.getRows(), cacheAllowAlter,
          sqlAutoCommit, this.bypassCache);

      // The transaction starts after the table is prepared, so preparation is not part of what a
      // rollback undoes.
      if (withTransaction) {
        conn.startTransaction();
      }

      StringBuilder errorMessages = new StringBuilder();
      int primaryKeyPos = -1;
      // if this table is configured in the QueryIndividualRecords cache
      // property
      if (isReplicatedTable(tableName.getTable(), settings.getProperty("ReplicateQueryIndividualRecords"))) {
        for (int i = 0; i < ResultSetColumnUtil.getColumnCount(adapter); i++) {
          if (ResultSetColumnUtil.isPrimaryKeyColumn(conn, adapter, i)) {
            primaryKeyPos = i;
            break;
          }
        }
      }

      // each iteration is for a complete row.
      boolean hasRow = adapter.isOpen();
      while (hasRow) {
        // Cancellation is checked before each row. A null queryId is never interrupted.
        if (queryId != null && !ConnectionRegistry.isEnabled(queryId)) {
          throw new Exception(
              "Caching operation was interrupted");
        }

        if (primaryKeyPos != -1) {
          Object pkVal = ResultSetColumnUtil.getColumnObject(adapter, primaryKeyPos);
          cachedRowKeys.add(pkVal.toString());
        }

        if (useBatchApi) {
          // In batch mode, addRow's return value decides whether the loop continues.
          hasRow = settings.getMetadataCache().cacheConnection.batchProcessor.addRow(adapter, true);
        } else {
          try {
            // Plain caching uses cacheRow. When a transaction or truncation is active, rows go
            // through addRow instead.
            if (!withTransaction && !withTruncate) {
              conn.cacheRow(adapter);
            } else {
              conn.addRow(adapter);
            }
          } catch (Exception ex) {
            // With continueOnError, a failing row is noted by its 1-based position, for example
            // "Failed to cache row [3] ...", and the loop goes on. addedRows still counts that
            // row.
            if (!continueOnError) {
              throw ex;
            } else {
              errorMessages.append("Failed to cache row [").append(addedRows + 1).append("] ");
              errorMessages.append(StringUtil.asString(ex)).append(
                  System.getProperty("line.separator"));
            }
          }

          hasRow = adapter.isOpen();
        }
        addedRows += 1;
        // Update the total transferred counter
        ConnectionRegistry.addBytes(queryId, 1L);
      }
      if (errorMessages.length() > 0) {
        // Errors collected under continueOnError are raised together after the loop, so the run
        // still fails and is rolled back.
        throw new Exception(errorMessages.toString());
      }
      cacheCommit = true;
    } catch (Exception ex) {
      Exception resultException = ex;
      // Only the subquery's own auto-commit flag adds the count. A failure after 120 rows becomes
      // "<error> Cache update affected: 120."
      if (addedRows > 0 && subQuery.isAutoCommit()) {
        // Add msg for number of updated rows, for auto commit.
        resultException = new Exception(StringUtil.asString(ex) + " Cache update affected: " + addedRows + ".");
      }
      settings.onProgress("Cache failed: " + StringUtil.asString(resultException), 0);
      cacheCommit = false;
      throw resultException;
    } finally {
      try {
        // The batch cleanup is in a nested try, so endTransaction always receives the outcome even
        // when the cleanup throws.
        if (!cacheCommit) {
          // On failure, the batch temp table is dropped only if the processor had started and its
          // work succeeded. On success, mergeFromTemp(false) finishes the batch before the commit.
          if (settings.getMetadataCache().cacheConnection.batchProcessor != null && settings.getMetadataCache().cacheConnection.batchProcessor.started) {
            settings.getMetadataCache().cacheConnection.batchProcessor.rollback();
            if (settings.getMetadataCache().cacheConnection.batchProcessor.succeeded) {
              settings.getMetadataCache().cacheConnection.batchProcessor.dropTable(settings.getMetadataCache().cacheConnection.batchProcessor.tempTableRef);
            }
            settings.getMetadataCache().cacheConnection.batchProcessor.close();
            settings.getMetadataCache().cacheConnection.batchProcessor = null;
          }
        } else {
          if (settings.getMetadataCache().cacheConnection.batchProcessor != null) {
            settings.getMetadataCache().cacheConnection.batchProcessor.mergeFromTemp(false);
            settings.getMetadataCache().cacheConnection.batchProcessor = null;
          }
        }
      } finally {
        // Commits when cacheCommit is true and rolls back otherwise.
        conn.endTransaction(cacheCommit);
      }
      adapter.close();
    }
    // Reached only when no row failed, so the count equals the rows cached.
    return new ResultSlice(addedRows);
  }

  /**
   * Builds a fresh statement on the source connection. Auto-cache statements are switched to mode
   * 1, and the hint is applied as the fetch size.
   */
  private ResultCursor openResultSet(String sql, ExecutionContext executionContext, int dialectSpecificHint) throws Exception {
    AbstractDataStatement internalStatement = new StatementFactory3().createStatement(settings, 1, sql);
    if (internalStatement instanceof AutoCacheQuery) {
      ((AutoCacheQuery) internalStatement).setCacheMode(1);
    }
    internalStatement.setFetchSize(dialectSpecificHint);
    return internalStatement.execute(executionContext);
  }

  private Statement2 getRowProcessor(String sql, ResultCursor adapter) throws Exception {
    Statement2 statementNode;
    // When the result set carries its own statement, that statement is reused. Otherwise the SQL
    // is parsed, an empty select list is expanded from the result's columns, and a resolver over
    // those columns is attached.
    if (adapter instanceof AbstractResultSet3) {
      statementNode = ((AbstractResultSet3) adapter).getStatement();
    } else {
      ParsedStatement statement = ParsedStatement.parse(sql);
      if (statement.getSelect() != null && statement.getSelect().isEmptyQuery()) {
        statement = QueryOptimizer.expandWildcards(statement, adapter);
      }
      MetadataColumnResolver adapterResolver = new MetadataColumnResolver(settings, null, new ColumnMetaDataList(adapter.getRows()));
      statement.getBuffer().setResolver(adapterResolver);
      statementNode = statement.getBuffer();
    }
    return statementNode;
  }

  /**
   * Maps cachedbtype to a database type, ignoring case. An unset value gives Generic, and an
   * unrecognized value throws a ConnectionException.
   */
  private DatabaseType getCacheDbType() throws Exception {
    String result = settings.getProperty("cachedbtype");
    DatabaseType databaseType = DatabaseType.Generic;
    if (result == null || result.length() <= 0) {
      return databaseType;
    } else if (result.equalsIgnoreCase("MySQL")) {
      return DatabaseType.MySQL;
    } else if (result.equalsIgnoreCase("SQLServer")) {
      return DatabaseType.SQLServer;
    } else if (result.equalsIgnoreCase("Derby")) {
      return DatabaseType.Derby;
    } else if (result.equalsIgnoreCase("Oracle")) {
      return DatabaseType.Oracle;
    } else if (result.equalsIgnoreCase("PostgreSQL")) {
      return DatabaseType.PostgreSQL;
    } else if (result.equalsIgnoreCase("Generic")) {
      return DatabaseType.Generic;
    } else {

      throw ErrorFactory2.create(
          "ConnectionException",
          "The value for Cache DB Type was not recognized: [{0}]. Possible values are 'MySQL', 'SQLServer', 'Oracle', and 'Generic'.",
          new Object[] {result});
    }
  }

  /**
   * Lower-cases the key so keys differing only in case share a cache. The cache is created under
   * the shared lock so concurrent first calls build only one.
   */
  private static MetadataCache2 getSchemaCache(String key, RemoteFileService connection) {
    key = key.toLowerCase();
    synchronized (lock) {
      MetadataCache2 schemaCache = schemaCaches.get(key);
      if (schemaCache == null) {
        schemaCache = new MetadataCache2(connection);
        schemaCaches.put(key, schemaCache);
      }
      return schemaCache;
    }
  }

  /**
   * Any exception from the check counts as not cacheable.
   */
  private static boolean isCacheable(String statement) {
    boolean isCacheable = false;
    try {
      isCacheable = RecordInput.canCache(statement);
    } catch (Exception ex) {
    }
    return isCacheable;
  }

  /**
   * Falls back to defVal for null or non-numeric input, so ("42", 0) gives 42 and ("x", 5) gives
   * 5.
   */
  @SuppressWarnings("unused")
  private static int parseIntOrDefault(String sVal, int defVal) {
    int res = defVal;
    try {
      res = Integer.parseInt(sVal);
    } catch (Exception ex) {
    }
    return res;
  }

  // Method to determine if this table is one of the replicated tables by
  // looking at the properties
  public static boolean isReplicatedTable(String tableName, String connVal) {
    // The capability's table list and connVal are joined with a comma. For example, "Orders" and
    // "Items" give "Orders,Items". Each part is then compared with tableName ignoring case, so
    // "items" matches.
    String result = CsvProviderRegistry.capabilities.getString(ConnectionProperty.ReplicateQueryIndividualRecords);
    if (connVal != null && !connVal.equals("")) {
      if (!result.endsWith(",")) {
        result += ",";
      }
      result += connVal;
    }
    if (result == null || result.equals(""))
      return false;
    String[] tbls = StringUtil.split(result, true, ",");
    boolean found = false;
    for (String t : tbls) {

      if (t.toLowerCase().equals(tableName.toLowerCase())) {

        found = true;
      }
    }
    return found;
  }

  /**
   * Takes effect on the next cacheResults call.
   */
  public void setBypassCache(boolean bypass) {
    this.bypassCache = bypass;
  }

  /**
   * Returns the raw cacheschema property, which is null when unset. It is passed on to
   * table-existence checks and to new sessions.
   */
  public String getCacheSchema() {
    return settings.getProperty("cacheschema");
  }
}
