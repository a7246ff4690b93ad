/*
 * Manages a local cache database and a metadata cache for one connection, reading every cache
 * setting (driver, connection string, location, options, schema, durations) from the
 * RedisConnection2 properties. execute handles the transaction-control requests and otherwise
 * streams query results into a cache table through cacheQueryResults. Metadata lookups go through
 * MetadataCache objects: a shared one per lower-cased cacheKey, plus this instance's metaCache,
 * which is used instead when schemaCacheDuration is 0. The static maps transactions, locks and
 * caches are shared by every instance, and the locks and caches maps are guarded by the lock
 * object. cacheKey starts empty, so refreshCacheKey(true) must run before loadSettings or the
 * metadata methods if entries are to be keyed by connection.
 */
package LanneTro;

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
   * Open transactions keyed by the upper-cased transaction id. beginTransaction adds entries,
   * commitTransaction and rollbackTransaction remove them, and execute looks them up; the map is
   * static, so an id opened through one manager is visible to every other.
   */
  private static final Hashtable<String, CacheConnection> transactions = new Hashtable<String, CacheConnection>();
  /**
   * The same object as RedisConnection2.LOCK, so code synchronizing there also excludes getLock,
   * getOrCreateCache, expireCaches and the file probe in getCacheFilePath.
   */
  private static Object lock = RedisConnection2.LOCK;

  /**
   * One monitor object per upper-cased key, created lazily by getLock; nothing in this class
   * removes entries.
   */
  public static Hashtable<String, Object> locks = new Hashtable<String, Object>();
  /**
   * Metadata caches keyed by the lower-cased cache key, so all managers whose connections produce
   * the same key share one cache; filled only through getOrCreateCache.
   */
  public static Hashtable<String, MetadataCache> caches = new Hashtable<String, MetadataCache>();

  /**
   * Per-instance metadata cache; the store methods write it in addition to the shared cache, and
   * the load methods read only it, whenever schemaCacheDuration is 0.
   */
  public MetadataCache metaCache = null;
  public RedisCachedDataProvider store = null;
  public CacheConnection cacheConnection = null;
  public CacheConnection tempConnection = null;
  public QueryCache queryCache = null;
  public CacheConnection sqliteConnection = null;
  public CacheConnection workConnection = null;

  /** The cache connection this manager opened, as ReplicateCommand checks and releases it. */
  public static class State {
    public CacheConnection handle = null;
  }

  /**
   * initConnection sets the handle to cacheConnection, so it is null until that call, and it stays
   * null when no connection string is available.
   */
  public final State state = new State();


  private RedisConnection2 settings;
  /**
   * -1 means the querycache property was never applied; loadSettings and setQueryCacheLevel set
   * it, and only a value above 0 attaches a QueryCache.
   */
  private int queryCacheLevel = -1;
  private static final int defaultDuration = 7200;   // default is two hours
  private static final String derbyDriver = "org.apache.derby.jdbc.EmbeddedDriver";
  private static final String sqliteDriver = "cdata.android.sqlite";
  public String cacheDirName = "cache";
  /**
   * Empty until refreshCacheKey(true) builds it; getOrCreateCache lower-cases it, and
   * QueryCache.find and getOrCreate receive it as is.
   */
  private String cacheKey = "";
  /**
   * Passed as maxAge to every metadata store and load; 0 switches those methods to the instance
   * metaCache, which is then read with defaultDuration.
   */
  private int schemaCacheDuration = 3600;  // default is one hour
  /**
   * Primary-key values of the rows written by the latest cacheQueryResults call, filled only when
   * the table is listed for individual-record replication; null before the first call.
   */
  private ArrayList<String> rowKeys; 
  /**
   * When set, cacheQueryResults turns off truncate, drop and schema replace and passes the flag on
   * to startCaching.
   */
  private boolean suppressCache = false;

  public ArrayList<String> getRowKeys() {
    // Returns the live list, so later changes made by cacheQueryResults show through to earlier
    // callers; a fresh empty list is returned while nothing has been cached.
    return rowKeys == null ? new ArrayList<String>() : rowKeys;
  }

  /**
   * Converts a JDBC result set into writable MetadataRow objects, one per row, with one string
   * attribute per column named by the normalized result-set column name. The result set is always
   * closed in the finally block, and any error from close is ignored so it cannot hide an
   * exception thrown by the body.
   */
  public static List<MetadataRow> readRows(ResultSet resultSet, RedisConnection2 connection) throws Exception{
    try {
      List<MetadataRow> rows = new ArrayList<MetadataRow>();
      ResultSetMetaData metaData = resultSet.getMetaData();
      // columns may be replaced by internal names below, while displayColumns keeps the result-set
      // name, which is what becomes the attribute name.
      String[] columns = new String[metaData.getColumnCount()];
      String[] displayColumns = new String[metaData.getColumnCount()];

      for(int i = 0; i < columns.length; i++){
        columns[i] = metaData.getColumnName(i + 1);
        displayColumns[i] = columns[i];
      }

      // map column names to their internal names
      if (ClassCache.instance.isEnabled(ConfigKey.UseInternalName)) {
        // Caches each table's column-to-internal-name map by lower-cased table name, so getColumns
        // runs once per table; an empty map is stored too, so tables without internal names are
        // not queried again.
        Hashtable<String, Hashtable<String, String>> map = new Hashtable<String, Hashtable<String, String>>();
        for(int i = 0; i < columns.length; i++){
          String tableName = metaData.getTableName(i + 1);
          // JDBC reports an empty table name when a column has no source table; such columns keep
          // their plain name.
          if (StringUtil.isNullOrEmpty(tableName) || StringUtil.isNullOrEmpty(columns[i])) continue;
          tableName = tableName.toLowerCase();

          if (!map.containsKey(tableName)) {
            ColumnSet2 columnSet = connection.getColumns(null, null, tableName);
            Hashtable<String, String> colMap = new Hashtable<String, String>();
            for (int j=0;j<columnSet.getCount(); j++) {
              String columnName = columnSet.getColumnName(j);
              String columnInternalName = columnSet.getValue(j, "internalcolumnname");
              if (StringUtil.isNullOrEmpty(columnName) || StringUtil.isNullOrEmpty(columnInternalName)) continue;
              colMap.put(columnName, columnInternalName);
            }
            map.put(tableName, colMap);
          }

          // The column lookup is case-sensitive. For example, if the table's map holds "Id" ->
          // "X_ID", then columns[i] becomes "X_ID" while displayColumns[i] stays "Id".
          if (map.containsKey(tableName) && map.get(tableName).containsKey(columns[i])) {
            displayColumns[i] = columns[i];
            columns[i] = map.get(tableName).get(columns[i]);
          }
        }
      }
      while(resultSet.next()){
        AttributeHolder attributeHolder = new AttributeHolder();
        ItemView itemView = new ItemView(attributeHolder);
        itemView.setWritable(true);
        MetadataRow row = itemView;

        for(int i = 0; i < columns.length; i++){
          String columnName = columns[i];
          Object value = resultSet.getObject(i + 1);

          // A SQL NULL becomes an empty string, so after this point a null cell and an empty
          // string give the same attribute value.
          if(value == null)
            value = "";

          String attrName = StringUtil.normalizeName(displayColumns[i]);
          String strValue = StringUtil.asString(value);

          // Only java.util.Date values and subclasses reach this branch; when ReportsGMTTime is
          // off (it defaults to on), the value keeps the StringUtil.asString form.
          if (value instanceof Date) {
            Date dt = (Date) value;
            if (ClassCache.instance.getBoolean(ConfigKey.ReportsGMTTime, true)) {
              Context3 dt2 = new Context3(dt);
              strValue = dt2.format("yyyy-MM-dd HH:mm:ss", true);
            }
          }
          row.setAttribute(attrName, strValue);
        }
        rows.add(row);
      }
      // The cast holds because rows was created as an ArrayList at the top of the method.
      ArrayList<MetadataRow> result = (ArrayList<MetadataRow>)rows;
      return result;
    } finally {
      try {
        resultSet.close();
      } catch (Exception emptyResultSet) { }
    }
  }


  /**
   * Creates the manager and its local metadata cache.
   */
  public CacheManager(RedisConnection2 settings) {
    // Only stores the settings and creates the instance metadata cache; no connection is opened
    // until initConnection or createConnection is called.
    this.settings = settings;
    metaCache = new MetadataCache(this.settings);
  }


  public void initConnection() throws Exception {
    // getCacheDriver never returns null or empty, because it falls back to the Derby driver, so
    // the driver comparisons below cannot see a null.
    String driver = getCacheDriver();
    String connection = getCacheConnectionString();

    // The SQLite driver always gets a connection, because getCacheConnectionString then falls back
    // to "cache.db" when no location is set.
    if (StringUtil.equalsIgnoreCase(driver, sqliteDriver)) {
      cacheConnection = createConnection();
    }
    else {
      // Only Derby may run without a connection string; any other driver with an empty string is
      // rejected here before a connection object is built.
      if (!driver.equalsIgnoreCase(derbyDriver) && StringUtil.isNullOrEmpty(connection)) {
        throw Messages2.error("ConnectionException", "The Cache Connection property was not set.");
      }
      // An empty string leaves cacheConnection as it was; createConnection only builds the object
      // and does not open it.
      if (!StringUtil.isNullOrEmpty(connection)) {
        cacheConnection = createConnection();
      }
    }
    state.handle = cacheConnection;
  }

  /**
   * Closes the cache connections, for use on dispose.
   */
  public void close() throws Exception {
    // Teardown order: the work connection is closed, the cache connection is released (not
    // closed), the store's tables are cleared, and the temp database is closed last.
    if(workConnection != null){
      workConnection.closeConnection();
    }

    // Release the connection for the local cache.
    if (cacheConnection != null) {
      cacheConnection.releaseConnection();
    }

    if(store != null){
      store.clearTables();
    }

    // temporary derby and sqlite support
    if (tempConnection != null) {
      // A failure here is logged at level 3 and rethrown as a DataException after the earlier
      // steps have already run, so only the temp database is left open.
      try {
        tempConnection.closeConnection();
      }
      catch (Exception ex) {
        String errMessage = "Temp database failed to close. Error: " + StringUtil.asString(ex);
        settings.log(errMessage, 3);
        throw new DataException(Messages2.format("Temp database creation failed. Error: {0}", new Object[] { StringUtil.asString(ex) } ));
      }
      String successMessage = "Temp database closed successfully.";
      settings.log(successMessage, 3);
    }

  }

  /**
   * Opens the local SQLite cache connection.
   */
  public void openSqliteConnection() throws Exception {
    // The file is always named cache.db inside the cache location; the connection object is built
    // once and reused, and it is not opened here.
    String dbPath = PathUtil4.combinePath(getCacheLocation(), "cache.db");
    if (sqliteConnection == null)
    {
      sqliteConnection = new CacheConnection(Dialect2.sqliteDialect.getDriverName(), "jdbc:sqlite://" + dbPath);
      sqliteConnection.setDataConnection(settings);
    }
  }

  public void refreshCacheKey(boolean forceRefresh) {
    // Recomputes only when forced or when a key already exists, so the first call must pass true;
    // with false on an empty key nothing happens.
    if (forceRefresh || !StringUtil.isNullOrEmpty(cacheKey)) {
      String key = settings.getConnectionString(true);
      for (String customOption : settings.getPropertyNames()) {
        Object value = settings.getRawProperty(customOption);
        // Only non-String raw properties add a suffix, and they contribute their hashCode, not
        // their text. For example, an Integer property Timeout of 30 appends ";Timeout=30",
        // because Integer.hashCode returns the value itself.
        if (!(value instanceof String))
          key += ";" + customOption + "=" + value.hashCode();
      }
      cacheKey = key;
    }
  }

  /**
   * Passing false recomputes the key only once it has already been built.
   */
  public void setForceRefresh(boolean forceRefresh) { refreshCacheKey(forceRefresh); }

  public int getQueryCacheLevel() {
    return queryCacheLevel;
  }
  /**
   * Load the cache settings.
   */
  public void loadSettings() throws Exception {
    // A missing or empty property leaves queryCacheLevel unchanged; a non-numeric value throws a
    // ConnectionException.
    String queryCacheSetting = settings.getProperty("querycache");
    if(queryCacheSetting != null && queryCacheSetting.length() > 0){
      queryCacheLevel = 0;

      try {
        queryCacheLevel = Integer.parseInt(queryCacheSetting);
      }catch(Exception e){
        throw Messages2.error("ConnectionException", "The QueryCache property requires a numeric value.");
      }
      // The query cache is looked up by the current cacheKey, so the key has to be built first for
      // each connection to get its own QueryCache; find is tried before getOrCreate.
      if (queryCacheLevel > 0) {
        queryCache = QueryCache.find(cacheKey);
        if (queryCache == null){
          queryCache = QueryCache.getOrCreate(cacheKey);
        }
      }
    }
    
    // Same pattern as querycache: missing or empty keeps the one-hour default, an integer replaces
    // it, and anything else throws.
    String schemaDurationSetting = settings.getProperty("schemacacheduration");
    if(schemaDurationSetting != null && schemaDurationSetting.length() > 0){
      schemaCacheDuration = 0;
      try {
        schemaCacheDuration = Integer.parseInt(schemaDurationSetting);
      }catch(Exception e){
        throw Messages2.error("ConnectionException", "The SchemaCacheDuration property requires an integer value.");
      }
    }
  }

  /**
   * Executes a command against the local cache.
   */
  public QueryResult execute(String threadId, CacheConnection connection, CommandRequest request, ParameterList baseArguments) throws Exception {
    // The manager returned by the settings is the one whose createConnection opens new transaction
    // connections, and it may differ from this instance.
    CacheManager settingsSource = settings.getSettingsSource();
    // Begin, commit and rollback requests each return an empty cursor and run no query.
    if (request.isBeginTransaction()) {
      return beginTransaction(settingsSource, request);
    }
    else if (request.isCommitTransaction()) {
      return commitTransaction(request);
    }
    else if (request.isRollbackTransaction()) {
      return rollbackTransaction(request);
    }
    else if (!StringUtil.isNullOrEmpty(request.getTransactionId())) {
      // Transaction ids are matched case-insensitively, so "tx1" and "TX1" name the same entry,
      // and the registered connection replaces the one passed in.
      connection = transactions.get(request.getTransactionId().toUpperCase());
      if (connection == null) {
        throw Messages2.error("ExecutionException", "The transaction [{0}] does not exist.", request.getTransactionId());
      }
    }

    // Command query
    if (request.hasTableMapping()) {
      mapTableName(connection, request);
    }

    // No query
    if (request.getQuery() == null) {
      // A request with no query yields a zero-row cursor after any table rename has run.
      return new ListCursor(0);
    }

    // Local cache
    return cacheQueryResults(threadId, connection, request, baseArguments);
  }

  public QueryResult fillCache(String threadId, CacheConnection cacheConnection, CommandRequest request,
                               ParameterList baseArguments) throws Exception {
    int rowsAffected = 0;
    // Runs the translated query against the source through the statement factory and copies its
    // rows into an existing cache table, returning a cursor with the count of inserted rows.
    String sql = SqlBuilder.getInstance().translate(request.getQuery());
    SqlIdentifier table = request.getTable();
    BaseStatement step = new StatementFactory().connect(settings, 1, sql);

    QueryResult queryResult = null;
    try {
      queryResult = step.execute(baseArguments);
      SqlStatement params = step.getQuery();

      // A missing target table is not created: the method returns a zero-row cursor and the
      // finally block still closes the query result.
      if (!cacheConnection.tableExists(table)) {
        return new ListCursor(0);
      }
      else {
        // NoReplace on the request always wins; otherwise schema alteration is allowed by the
        // connection setting or by an explicit replace. For example, NoReplace false, alterSchema
        // false and Replace true gives true.
        boolean allowReplace = (!request.isNoReplace() && (cacheConnection.getSettings().alterSchema || request.isReplace())) ? true : false;
        boolean allowDrop = (request.isOverwrite() || cacheConnection.getSettings().autoCommit) ? true : false;
        cacheConnection.cacheTable(table, params.getParsed(), queryResult.getColumns(), allowReplace, allowDrop);
      }

      while (queryResult.next()) {
        cacheConnection.insertRow(queryResult);
        // Only rows whose insert reports an update count above zero are counted.
        if (cacheConnection.getUpdateCount() > 0){
          rowsAffected += 1;
        }
      }

      // The change set is committed only after every row is inserted; the catch block ends it with
      // false so a partial copy is not kept, and then rethrows.
      cacheConnection.endChangeSet(true);
    } catch (Exception ex) {
      cacheConnection.endChangeSet(false);
      throw ex;
    } finally {
      if (queryResult != null) {
        queryResult.close();
      }
    }

    return new ListCursor(rowsAffected);
  }

  public CacheConnection createConnection() throws Exception {
    // Every call re-reads driver, connection string, database type, options and schema from the
    // settings and returns a new, unopened connection.
    CacheConnection connectionAttempt = new CacheConnection(getCacheDriver(), getCacheConnectionString(), getCacheDbType(), getCacheOptions(), getCacheSchema());
    connectionAttempt.setDataConnection(settings);
    connectionAttempt.logger = this.settings;
    return connectionAttempt;
  }

  public void setQueryCacheLevel(int queryCacheLevel) throws Exception {
    // The QueryCache property is written back only on a change, and set to null when the level is
    // 0 or below.
    if (this.queryCacheLevel != queryCacheLevel) {
      this.queryCacheLevel = queryCacheLevel;
      settings.setProperty("QueryCache", this.queryCacheLevel > 0 ? queryCacheLevel + "" : null);
    }
    if (this.queryCacheLevel > 0) {
      if (queryCache == null) {
        queryCache = QueryCache.find(cacheKey);
        if (queryCache == null){
          queryCache = QueryCache.getOrCreate(cacheKey);
        }
      }
    } else {
      queryCache = null;
    }
  }

  public static Object getLock(String cacheKey) {
    // Lookup and insert run under the shared lock, so two callers with the same key, in any letter
    // case, always receive the same monitor object; a null key throws NullPointerException.
    synchronized (lock) {
      Object lockObj;
      String key = cacheKey.toUpperCase();
      if (!locks.containsKey(key)) {
        lockObj = new Object();
        locks.put(key, lockObj);
      } else {
        lockObj = locks.get(key);
      }
      return lockObj;
    }
  }

  // Replaces the cached rows stored for the given table name
  public boolean replaceCachedRows(JdbcCommand cs, SqlIdentifier table, List<MetadataRow> rows, String tableName) {
    // Returns false without touching the cache for null or empty input. Otherwise it deletes the
    // rows whose tablename column matches and writes the new rows; any exception is swallowed and
    // also yields false.
    boolean cached = false;
    if (cs == null || rows == null || rows.size() == 0 || table == null || table.equals(""))
      return cached;

    // The two checks are independent, so when both options are set the lower-case fold applies
    // last.
    if(getCacheOptions().storesUpperCaseIdentifiers){
      tableName = tableName.toUpperCase();
    }
    if(getCacheOptions().storesLowerCaseIdentifiers){
      tableName = tableName.toLowerCase();
    }

    try {
      if(CacheTableUtils.tableExists(cs, table, getCacheSchema())){
        // tableName is turned into the WHERE condition, with single quotes doubled, so a'b becomes
        // 'a''b'.
        if(tableName != null && tableName.length() > 0)
          tableName = "tablename = '" + tableName.replace("'", "''") + "'";
        String deleteUpdateCacheSQL = StringUtil.format("DELETE FROM {0} WHERE ({1})", new String[]{cs.quoteQualifiedName(table), tableName});
        CacheTableUtils.executeSql(cs, deleteUpdateCacheSQL);
      }

      cached = writeCachedRows(cs, table, rows);
    }
    catch (Exception ex) {
    }
    return cached;
  }

  /**
   * Used to cache the list of catalogs.
   */
  public void cacheCatalogs(String[] catalogs) {
    // The current schemaCacheDuration decides whether the instance cache receives a copy as well.
    storeCatalogs(cacheKey, catalogs, schemaCacheDuration);
  }

  /**
   * Gets an array of catalog names, if available.
   */
  public String[] getCatalogs() {
    return loadCatalogs(cacheKey, schemaCacheDuration);
  }

  public void cacheSchemas(String catalogName, TableInfo[] schemas) {
    storeSchemas(cacheKey, catalogName, schemas, schemaCacheDuration);
  }

  public TableInfo[] getSchemas(String catalogName) {
    return loadSchemas(cacheKey, catalogName, schemaCacheDuration);
  }

  public void cacheTables(String catalogName, String schemaName, String tableType, TableInfo3[] tables, SchemaObjectKind scanOption) {
    storeTables(cacheKey, catalogName, schemaName, tableType, tables, scanOption, schemaCacheDuration);
  }

  public void cacheProcedures(String catalogName, String schemaName, String procedureType, ProcedureInfo[] procedures) {
    storeProcedures(cacheKey, catalogName, schemaName, procedureType, procedures, schemaCacheDuration);
  }

  public TableInfo3[] getTables(TableInfo schema, String tableType, SchemaObjectKind scanOption) {
    return loadTables(cacheKey, schema, tableType, scanOption, schemaCacheDuration);
  }

  public ProcedureInfo[] getProcedures(TableInfo schema, String procedureType) {
    return loadProcedures(schema, procedureType, cacheKey, schemaCacheDuration);
  }


  public ProcedureParamInfo[] getProcedureParams(SqlIdentifier procedureInfo) {
    return loadProcedureParams(cacheKey, procedureInfo, schemaCacheDuration);
  }

  public void cacheColumns(SqlIdentifier table, ColumnInfo2[] columns) {
    storeColumns(cacheKey, table, columns, schemaCacheDuration);
  }

  public void cacheIndexes(SqlIdentifier table, IndexInfo[] columns) {
    storeIndexes(cacheKey, table, columns, schemaCacheDuration);
  }

  public void cacheProcedureParams(SqlIdentifier procdureInfo, ProcedureParamInfo[] parameters) {
    storeProcedureParams(cacheKey, procdureInfo, parameters, schemaCacheDuration);
  }

  public ColumnInfo2[] getColumns(SqlIdentifier table) {
    return loadColumns(cacheKey, table, schemaCacheDuration);
  }

  public IndexInfo[] getIndexes(SqlIdentifier table) {
    return loadIndexes(cacheKey, table, schemaCacheDuration);
  }

  public RedisCachedDataProvider getStore() {
    // The store is created once per manager with the current settings; close clears its tables.
    if (store == null) {
      store = new RedisCachedDataProvider(null);
      store.setSettings(settings);
    }

    return store;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Temporary database support.

  public CacheConnection createTempDatabase() throws Exception {

    // An empty or missing tempdblocation gives an in-memory Derby database.
    String databaseLocation = settings.getProperty("tempdblocation");

    try {
      // default to in memory database
      if (databaseLocation == null || databaseLocation.length() <= 0) {
        databaseLocation = ":memory:";
      }

      // The database name is 'C' plus the session id, so with session id "42" an in-memory
      // location yields "jdbc:derby:memory:C42;create=true", and a directory location yields
      // "jdbc:derby:" plus that directory joined with C42, plus ";create=true".
      String randomNumber = 'C' + settings.getSessionId();
      tempConnection = new CacheConnection(derbyDriver, (":memory:".equals(databaseLocation)
          ? "jdbc:derby" + databaseLocation + randomNumber
          : "jdbc:derby:" + StringUtil.joinPath(databaseLocation, randomNumber)) + ";create=true");
      tempConnection.setDataConnection(settings);

      // Primary keys are not enforced in the temp database, and unlike the other connections built
      // here this one is opened immediately.
      CacheOptions opts = new CacheOptions();
      opts.enforcePrimaryKeys = false;
      tempConnection.applySettings(opts);

      tempConnection.openConnection();
    }
    catch (Exception ex) {

      // Any failure while building or opening is logged at level 3 and rethrown as a
      // ConnectionException carrying the original message.
      String errMessage = "Temp database creation failed. Error: " + StringUtil.asString(ex);
      settings.log(errMessage, 3);
      throw Messages2.error("ConnectionException", "Temp database creation failed. Error: {0}", new Object[] { StringUtil.asString(ex) } );
    }

    String successMessage = "Temp database created successfully.";
    settings.log(successMessage, 3);

    return tempConnection;
  }

  public JdbcCommand openCacheTable(String tableName, String query) {
    // Any failure yields null; replaceCachedRows and readCachedRows return early for a null
    // command, so their callers see no error.
    try {
      return CacheTableUtils.openTable(tableName,  query, getCacheOptions());
    } catch(Exception e){
      return null;
    }
  }

  public void releaseTable(JdbcCommand cs) throws SQLException {
    if (cs != null) {
      cs.close();
    }
  }

  // Reads the cached rows of a table
  public List<MetadataRow> readCachedRows(JdbcCommand cs, SqlIdentifier table, String tableName) {
    // Returns null for a null command, a null table or an empty schema, an empty list when the
    // cache table does not exist, and otherwise one writable row per record with string
    // attributes.
    List<MetadataRow> rows = new ArrayList<MetadataRow>();
    if (table == null || table.getSchema().length() == 0 || cs == null)
      return null;

    if (tableName == null)
      tableName = "";

    // The table name is folded to the case the cache database stores; upper case takes precedence
    // when both options are set.
    String caseSensitiveName = table.getName();
    if (getCacheOptions().storesUpperCaseIdentifiers) {
      caseSensitiveName = caseSensitiveName.toUpperCase();
      tableName = tableName.toUpperCase();
    }
    else if (getCacheOptions().storesLowerCaseIdentifiers) {
      caseSensitiveName = caseSensitiveName.toLowerCase();
      tableName = tableName.toLowerCase();
    }

    table = new SqlIdentifier(table.getCatalog(), table.getSchema(), caseSensitiveName, caseSensitiveName);

    try {

      if (!CacheTableUtils.tableExists(cs, table, getCacheSchema())) {
        return rows;
      }

      //Tablename condition
      String tablenameCondition = "";
      if (tableName != null && tableName.length() > 0) {
        // With an empty tableName no condition is added and every row of the table is read.
        tablenameCondition = cs.quote("tablename") + "= '" + tableName.replace("'", "''") + "'";
      }

      cs.prepare(CacheTableUtils.buildSelect(cs, table, tablenameCondition), false);
      cs.executeUpdate();

      while (cs.next()) {
        AttributeHolder aux = new AttributeHolder();
        ItemView itemView = new ItemView(aux);
        itemView.setWritable(true);
        MetadataRow row = itemView;

        int columnCount = cs.getColumnCount3();

        for (int i = 0; i < columnCount; ++i){

          // Columns are read by zero-based index through the command, and nulls become empty
          // strings, as in readRows.
          Object column = cs.getObject(i);
          if (column == null){
            column = "";
          }
          row.setAttribute(cs.getColumnName3(i), column.toString());
        }

        rows.add(row);
      }
    }
    catch (Exception ex) {
      // On any read error the partial list is emptied and the table is dropped, ignoring drop
      // errors, so a later writeCachedRows will recreate it.
      rows.clear();
      try{
        CacheTableUtils.dropTable(cs, table);
      }
      catch(Exception e){}
    }

    return rows;
  }

  // Writes the rows into the cache table, creating it when missing
  public boolean writeCachedRows(JdbcCommand cs, SqlIdentifier table, List<MetadataRow> rows) throws SQLException {
    // Writes every row into the cache table, creating the table when it is missing, and returns
    // true on success; any failure drops the table and returns false.
    String caseSensitiveName = table.getName();
    if (getCacheOptions().storesUpperCaseIdentifiers) {
      caseSensitiveName = caseSensitiveName.toUpperCase();
    }
    else if (getCacheOptions().storesLowerCaseIdentifiers) {
      caseSensitiveName = caseSensitiveName.toLowerCase();
    }

    table = new SqlIdentifier(table.getCatalog(), table.getSchema(), caseSensitiveName, caseSensitiveName);

    boolean ret = false;
    cs.checkReadOnly(); // Readonly check

    if (cs != null && rows != null && rows.size() != 0 && table != null && !table.equals("")) {
      try {

        // The column set comes from the first row's attribute names only, and every column is
        // declared as a string of length 2000. For example, a first row with name and type gives
        // CREATE TABLE t ("name" ..., "type" ...) and INSERT INTO t ("name","type") VALUES (?,?).
        String columnList = "";
        String columns = "";
        String columnsIn = "";
        Vector<String> colNames = new Vector<String>();

        for (String key : rows.get(0).getAttributeNames()) {
          if (!columnList.equals("")) {
            columnList += ",";
            columns += ",";
            columnsIn += ",";
          }

          colNames.add(key);
          columnList += cs.quote(key) + " " + cs.getDataTypeName("string", 2000);
          columns += cs.quote(key);
          columnsIn += "?";
        }

        String colIn = "INSERT INTO " + cs.quoteQualifiedName(table) + " (" + columns + ") VALUES (" + columnsIn + ")";
        String createTable = "CREATE TABLE " + cs.quoteQualifiedName(table) + " (" + columnList + ")";

        try {
          if (!CacheTableUtils.tableExists(cs, table, getCacheSchema())) {
            CacheTableUtils.executeSql(cs, createTable);
          }

          for (MetadataRow row : rows) {
            Vector<Object> values = new Vector<Object>();

            for (int i = 0; i < colNames.size(); ++i) {
              // Values are taken in the first row's column order, so later rows must use the same
              // attribute names to line up.
              values.add(row.getAttribute(colNames.get(i)));
            }

            CacheTableUtils.executeInsert(cs, colIn, values);
          }
        }
        finally {
        }

        ret = true;
      }
      catch (Exception e) {
        // A SQLException from dropTable propagates out of this catch.
        if (cs != null) {
          CacheTableUtils.dropTable(cs, table);
        }
      }
    }

    return ret;
  }

  public void clearCache() {
    // Clears shared-cache entries older than two hours and applies the same age to the instance
    // cache.
    expireCaches(defaultDuration);
  }

  /**
   * Determines the currently object's cache filePath.
   */
  public String getCacheFilePath() throws FunctionException {
    // A location with a directory part gives that directory plus cacheDirName; otherwise the name
    // is derived from the file of the running code.
    settings.checkLocation();

    String baseName = "";
    String basePath = settings.getLocation();
    String cachePath = StringUtil.getDirectory(basePath);

    String defaultPath = settings.normalizeLocation(settings.getLocation(), false);

    if (StringUtil.isIgnoredPath(basePath)) {
      cachePath = "";
      defaultPath = "";
    }
    if (!StringUtil.isNullOrEmpty(cachePath)) {
      return StringUtil.combinePath(cachePath, cacheDirName);
    }

    if (!StringUtil.isNullOrEmpty(defaultPath)) {
      StringUtil.combinePath(defaultPath, cacheDirName);
    }

    String jarRuleFilePath = "";
    try {
      // The code-source path is URL-decoded, and a leading slash or backslash is stripped, so
      // "/C:/lib/x.jar" becomes "C:/lib/x.jar".
      jarRuleFilePath = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
      if(jarRuleFilePath.startsWith("\\") || jarRuleFilePath.startsWith("/"))
        jarRuleFilePath = jarRuleFilePath.substring(1);
      baseName = new File(jarRuleFilePath).getName();

      // Only the last extension is removed: "driver.jar" gives "driver" and "a.b.jar" gives "a.b".
      int pos = baseName.lastIndexOf('.');
      if (pos > -1)baseName = baseName.substring(0, pos);
    }
    catch (Exception ex) {
    }

    String fileName = settings.normalizeLocation(baseName, true);
    String alternateFileName = fileName;

    boolean canUsePath = true;

    // The probe runs under the shared lock; a file that does not exist is created and then deleted
    // again only to test whether the path can be written.
    synchronized (lock) {
      File file = new File(alternateFileName);
      boolean created = true;
      if (!file.exists()) {
        try {
          created = file.createNewFile();
        }
        catch (Exception ex) {
        }
        finally {
          if (file.exists()) {
            try {
              file.delete();
            }
            catch (Exception ex) {
            }
          }
        }

        created = created ? true : file.exists();
      }

      // The path counts as usable when the probe created the file or the existing file can be read
      // or written.
      canUsePath = created ? true : file.canRead() || file.canWrite() ? true : false;
    }

    alternateFileName = canUsePath ? alternateFileName : fileName;

    return alternateFileName;
  }

  /**
   * Determines the Driver to use the cache.
   */
  public String getCacheDriver() {
    // Resolution order: the cachedriver property, then cacheprovider, then the SQLite driver id
    // when the driver settings name equals "Android JDBC Driver" ignoring case, and finally the
    // Derby embedded driver.
    String driver;
    driver = settings.getProperty("cachedriver");

    if (StringUtil.isNullOrEmpty(driver)) {
      driver = settings.getProperty("cacheprovider");
      String connName = settings.getDriverSettings().getName() ;
      // This override applies only when cachedriver is empty, and it replaces any cacheprovider
      // value.
      if (!StringUtil.isNullOrEmpty(connName) && StringUtil.equalsIgnoreCase(connName, "Android JDBC Driver"))
        driver = sqliteDriver;
    }

    // Default to Derby
    if (driver != null && driver.length() > 0){
      return driver;
    } else {
      return "org.apache.derby.jdbc.EmbeddedDriver";
    }
  }


  /** Determines the Cache file Connection String . */
  public String getCacheConnectionString() throws FunctionException {
    // An explicit cacheconnection property always wins; only when it is empty is a string built
    // for Derby or SQLite, and any other driver gets the property value unchanged.
    String cacheConnection = "";

    String driver = getCacheDriver();
    cacheConnection = settings.getProperty("cacheconnection");

    if (StringUtil.isNullOrEmpty(cacheConnection)) {
      if (driver.toLowerCase().equals("org.apache.derby.jdbc.EmbeddedDriver".toLowerCase())) {
      String cacheLocation = getCacheLocation();
      if (StringUtil.isNullOrEmpty(cacheLocation)) {
          // The default path is stored back as cachelocation, so later calls, getPath and
          // openSqliteConnection reuse it. For example, cachelocation "/data/c" gives
          // "jdbc:derby:/data/c;create=true".
          cacheLocation = getCacheFilePath();
          settings.setProperty("cachelocation", cacheLocation);
      }

      cacheConnection = "jdbc:derby:" + cacheLocation + ";create=true";
      }
      else if (StringUtil.equalsIgnoreCase(driver, sqliteDriver)) {
        String cacheLocation = getCacheLocation();
        if (StringUtil.isNullOrEmpty(cacheLocation)) {
          // SQLite takes the bare location, or "cache.db" when no location is set, with no jdbc
          // prefix.
          cacheConnection = "cache.db";
        }
        else {
          cacheConnection = cacheLocation;
        }
      }
    }

    return cacheConnection;
  }

  public String getDriver() { return getCacheDriver(); }

  /** The path of the cache database: the cache location, or the default cache file path when none is set. */
  public String getPath() throws FunctionException {
    String cacheLocation = getCacheLocation();
    return StringUtil.isNullOrEmpty(cacheLocation) ? getCacheFilePath() : cacheLocation;
  }

  public CacheConnection getCacheConnection() { return cacheConnection; }

  /** Determines the Cache Directory . */
  public String getCacheLocation() {
    // The raw cachelocation property is passed through RedisConnection2.expandLocation on every
    // call.
    return RedisConnection2.expandLocation(settings.getProperty("cachelocation"));
  }

  /**
   * Determines and sets the cache options.
   */
  public CacheOptions getCacheOptions() {
    // Options are parsed again from the connection string on every call, so each call returns a
    // new object; a parse failure quietly falls back to default options.
    CacheOptions options = null;
    try {
      options = CacheOptions.parse(settings.getConnectionString(false));
    }
    catch (Exception e) {
      options = new CacheOptions();
    }

    return options;
  }

  public CacheOptions getOptions() { return getCacheOptions(); }

  private void storeCatalogs(String cacheKey, String[] catalogs, int maxAge) {
    // Null or empty arrays are ignored; the shared cache is always written, and the instance cache
    // only when maxAge is 0.
    if (catalogs != null && catalogs.length != 0) {
      getOrCreateCache(cacheKey, settings).putTableNames(catalogs);
      if (maxAge == 0) {
        metaCache.putTableNames(catalogs);
      }

      String debugStr = "Caching " + catalogs.length + " catalogs.";
      settings.log(debugStr, 2);
    }
  }

  private String[] loadCatalogs(String cacheKey, int maxAge) {
    // maxAge 0 reads the instance cache with the two-hour defaultDuration; any other value reads
    // the shared cache with that maxAge.
    String[] catalogs = maxAge != 0 ? getOrCreateCache(cacheKey, settings).getTableNames(maxAge) : metaCache.getTableNames(defaultDuration);
    if (catalogs != null) {
      String debugStr = "Retrieved " + catalogs.length + " cached catalog.";
      settings.log(debugStr, 2);
    }
    return catalogs;
  }

  private String catalogLabel(String catalog) {
    // Used only to build log text.
    return catalog == null ? "(NoCatalogSpecified)" : catalog;
  }

  private String schemaLabel(String schema) {
    return schema == null ? "(NoSchemaSpecified)" : schema;
  }

  private void storeSchemas(String cacheKey, String catalogName, TableInfo[] schemas, int maxAge) {
    // Nothing is stored unless both the schemas and the catalog name are non-empty.
    if (schemas != null && schemas.length != 0 && catalogName != null && catalogName.length() != 0) {
      getOrCreateCache(cacheKey, settings).putTableInfo(catalogName, schemas);
      if (maxAge == 0) {
        metaCache.putTableInfo(catalogName, schemas);
      }

      String debugStr = "Caching " + schemas.length + " schemas of the catalog " + catalogLabel(catalogName) + ".";
      settings.log(debugStr, 2);
    }
  }


  private TableInfo[] loadSchemas(String cacheKey, String catalogName, int maxAge) {
    String effectiveCatalog = catalogName == null ? null : catalogName;
    // Same source choice as loadCatalogs; non-null results pass through
    // ColumnFactory.copyTableInfos before they are returned.
    TableInfo[] schemas = maxAge != 0 ? getOrCreateCache(cacheKey, settings).getSchemas(effectiveCatalog, maxAge) : metaCache.getSchemas(effectiveCatalog, defaultDuration);

    if (schemas != null) {
      schemas = ColumnFactory.copyTableInfos(schemas);
      String debugStr = "Retrieved " + schemas.length + " cached schema of the catalog " + catalogLabel(catalogName) + ".";
      settings.log(debugStr, 2);
    }
    return schemas;
  }

  private void storeTables(String cacheKey, String catalogName, String schemaName, String tableType, TableInfo3[] tables, SchemaObjectKind scanOption, int maxAge) {
    // Unlike catalogs, an empty array is still stored; only null is ignored.
    if (tables == null){
      return;
    }
    MetadataCache cache = getOrCreateCache(cacheKey, settings);

    // Tables are put into the column-details store, while views call removeColumnDetails; any
    // other scan option stores nothing, although the shared cache is still created.
    if (scanOption == SchemaObjectKind.ST_TABLE) {
      cache.putColumnDetails(catalogName, schemaName, tableType, tables);
      if (maxAge == 0) {
        metaCache.putColumnDetails(catalogName, schemaName, tableType, tables);
      }

      StringBuilder str = new StringBuilder();
      str.append("Caching ")
        .append(tables.length)
        .append(" tables for ")
        .append(catalogLabel(catalogName))
        .append(".")
        .append(schemaLabel(schemaName));

      settings.log(str.toString(), 2);
    } else if (scanOption == SchemaObjectKind.ST_VIEW) {
      cache.removeColumnDetails(catalogName, schemaName, tableType, tables);
      if (maxAge == 0) {
        metaCache.removeColumnDetails(catalogName, schemaName, tableType, tables);
      }

      StringBuilder str = new StringBuilder();
      str.append("Caching ")
        .append(tables.length)
        .append(" views for ")
        .append(catalogLabel(catalogName))
        .append(".")
        .append(schemaLabel(schemaName));

      settings.log(str.toString(), 2);
    }
  }

  private void storeProcedures(String cacheKey, String catalogName, String schemaName, String procedureType, ProcedureInfo[] procedures, int maxAge) {
    if (procedures == null){
      return;
    }

    // Procedures are kept through putIndexes, and loadProcedures reads them back with getIndexes,
    // both keyed by catalog, schema and procedure type.
    getOrCreateCache(cacheKey, settings).putIndexes(catalogName, schemaName, procedureType, procedures);
    if (maxAge == 0) {
      metaCache.putIndexes(catalogName, schemaName, procedureType, procedures);
    }

    StringBuilder str = new StringBuilder();
    str.append("Caching ")
      .append(procedures.length)
      .append(" procedure for ")
      .append(catalogLabel(catalogName))
      .append(".")
      .append(schemaLabel(schemaName));

    settings.log(str.toString(), 2);
  }

  private void storeColumns(String cacheKey, SqlIdentifier table, ColumnInfo2[] columns, int maxAge) {
    if (columns == null || columns.length == 0 || table == null || table.getName().length() == 0){
      return;
    }

    // Keys are upper-cased full names, so lookups through loadColumns ignore case; these messages
    // log at level 5 instead of 2.
    getOrCreateCache(cacheKey, settings).putColumns(table.getFullName().toUpperCase(), columns);
    if (maxAge == 0) {
      metaCache.putColumns(table.getFullName().toUpperCase(), columns);
    }

    String debugStr = "Caching " + columns.length + " columns of the table " + table.getName() + ".";
    settings.log(debugStr, 5);
  }

  private void storeIndexes(String cacheKey, SqlIdentifier table, IndexInfo[] columns, int maxAge) {

    if (columns == null || columns.length == 0 || table == null || table.getName().length() == 0){
      return;
    }

    // Indexes use the putDetails and getDetails pair, under the same upper-cased full-name key as
    // columns.
    getOrCreateCache(cacheKey, settings).putDetails(table.getFullName().toUpperCase(), columns);
    if (maxAge == 0) {
      metaCache.putDetails(table.getFullName().toUpperCase(), columns);
    }

    String debugStr = "Caching " + columns.length + " indexes of the table " + table.getName() + ".";
    settings.log(debugStr, 5);
  }

  private void storeProcedureParams(String cacheKey, SqlIdentifier table, ProcedureParamInfo[] parameters, int maxAge) {
    String tableName = table.getFullName();

    if (parameters == null || parameters.length == 0 || tableName == null || tableName.length() == 0){
      return;
    }

    // Parameters use the putKeys and getKeys pair, under the upper-cased full procedure name.
    getOrCreateCache(cacheKey, settings).putKeys(tableName.toUpperCase(), parameters);
    if (maxAge == 0) {
      metaCache.putKeys(tableName.toUpperCase(), parameters);
    }

    String debugStr = "Caching " + parameters.length + " parameters of the procedure " + tableName + ".";
    settings.log(debugStr, 5);
  }

  private TableInfo3[] loadTables(String cacheKey, TableInfo schema, String tableType, SchemaObjectKind scanOption, int maxAge) {
    if (schema == null){
      return null;
    }

    TableInfo3[] tables = null;

    // The scan option chooses the reader: tables come from getColumnDetails, views from
    // getColumnDetailsRaw, and any other option returns null.
    if (scanOption == SchemaObjectKind.ST_TABLE) {
      tables = maxAge != 0 ? getOrCreateCache(cacheKey, settings).getColumnDetails(schema.getCatalog(), schema.getSchema(), tableType, maxAge) : metaCache.getColumnDetails(schema.getCatalog(), schema.getSchema(), tableType, defaultDuration);
    } else if (scanOption == SchemaObjectKind.ST_VIEW) {
      tables = maxAge != 0 ? getOrCreateCache(cacheKey, settings).getColumnDetailsRaw(schema.getCatalog(), schema.getSchema(), tableType, maxAge) : metaCache.getColumnDetailsRaw(schema.getCatalog(), schema.getSchema(), tableType, defaultDuration);
    }

    if (tables != null) {
      settings.log("Retrieved " + tables.length + " cached table of " + (schema.getCatalog() == null ? "NULL" : schema.getCatalog()) + "." + (schema.getSchema() == null ? "NULL" : schema.getSchema()), 2);
    }

    return tables;
  }

  private ProcedureInfo[] loadProcedures(TableInfo schema, String procedureType, String cacheKey, int maxAge) {
    if (schema == null){
      return null;
    }

    ProcedureInfo[] procedures = null;
    procedures = maxAge != 0 ? getOrCreateCache(cacheKey, settings).getIndexes(schema.getCatalog(), schema.getSchema(), procedureType, maxAge) : metaCache.getIndexes(schema.getCatalog(), schema.getSchema(), procedureType, defaultDuration);

    if (procedures != null) {
      settings.log("Retrieved " + procedures.length + " cached procedure of " + (schema.getCatalog() == null ? "NULL" : schema.getCatalog()) + "." + (schema.getSchema() == null ? "NULL" : schema.getSchema()), 2);
    }

    return procedures;
  }

  private ColumnInfo2[] loadColumns(String cacheKey, SqlIdentifier table, int maxAge) {
    ColumnInfo2[] columns = null;

    // table must not be null, since its full name is read before any check.
    columns = maxAge != 0 ? getOrCreateCache(cacheKey, settings).getColumns(table.getFullName().toUpperCase(), maxAge) : metaCache.getColumns(table.getFullName().toUpperCase(), defaultDuration);
    if (columns != null) {
      columns = ColumnFactory.copyColumns(columns);
      settings.log("Retrieved " + columns.length + " cached columns of the table " + table.getName() + ".", 5);
    }

    return columns;

  }

  private IndexInfo[] loadIndexes(String cacheKey, SqlIdentifier table, int maxAge) {
    IndexInfo[] columns = null;

    columns = maxAge != 0 ? getOrCreateCache(cacheKey, settings).getDetails(table.getFullName().toUpperCase(), maxAge) : metaCache.getDetails(table.getFullName().toUpperCase(), defaultDuration);
    if (columns != null) {
      columns = ColumnFactory.copyIndexInfos(columns);
      settings.log("Retrieved " + columns.length + " cached indexes of the table " + table.getName() + ".", 5);
    }

    return columns;
  }


  private ProcedureParamInfo[] loadProcedureParams(String cacheKey, SqlIdentifier table, int maxAge) {
    String tableName = table.getFullName();

    ProcedureParamInfo[] parameters = null;
    // The same upper-cased key as storeProcedureParams; the table identifier must not be null.
    parameters = maxAge != 0 ? getOrCreateCache(cacheKey, settings).getKeys(tableName.toUpperCase(), maxAge) : metaCache.getKeys(tableName.toUpperCase(), defaultDuration);
    if (parameters != null) {
      parameters = ColumnFactory.copyProcedureParams(parameters);
      settings.log("Retrieved " + parameters.length + " cached parameters of the procedure " + tableName + ".", 5);
    }

    return parameters;
  }

  private void expireCaches(int duration) {
    // Holding the lock keeps getOrCreateCache from adding entries while the shared map is being
    // iterated.
    synchronized (lock) {
      // A duration of 0 or less skips the shared caches but still expires the instance cache.
      if (duration > 0) {
        for (String key : caches.keySet()) {
          MetadataCache cache = caches.get(key);
          cache.clearExpired(duration);
        }
      }
      metaCache.clearExpired(defaultDuration);
    }
  }

  /**
   * Begins a new transaction
   */
  private QueryResult beginTransaction(CacheManager settingsSource, CommandRequest request) throws Exception {
    // The id must be present and not already open, compared case-insensitively.
    if (request.getTransactionId() == null || request.getTransactionId().length() <= 0) {
      throw Messages2.error("ExecutionException", "Transaction Id was missing.");
    }
    else if (transactions.containsKey(request.getTransactionId().toUpperCase())) {
      throw Messages2.error("ExecutionException", "Transaction [{0}] is already open.", request.getTransactionId());
    }

    CacheConnection workingConnection = settingsSource.createConnection();
    // The connection is registered before it is opened; auto-commit is then turned off so every
    // later command carrying this id runs inside the one transaction until commit or rollback.
    transactions.put(request.getTransactionId().toUpperCase(), workingConnection);
    workingConnection.noTransaction = true;

    workingConnection.openConnection();
    workingConnection.getDriver().setAutoCommit(false);            //revoke auto-commit before the first Statement query execute

    return new ListCursor(0);
  }

  /**
   * Commits a transaction
   */
  private QueryResult commitTransaction(CommandRequest request) throws Exception {
    // After commit the connection is closed and the id is removed, so the id can be used again.
    if (request.getTransactionId() == null || request.getTransactionId().length() <= 0) {
      throw Messages2.error("ExecutionException", "Transaction Id was missing.");
    }
    CacheConnection workingConnection = transactions.get(request.getTransactionId().toUpperCase());

    if (workingConnection == null){
      throw Messages2.error("ExecutionException", "The transaction [{0}] does not exist.", request.getTransactionId());
    }
    workingConnection.commit();
    workingConnection.closeConnection();
    transactions.remove(request.getTransactionId().toUpperCase());
    return new ListCursor(0);
  }

  /**
   * Rollback a  transaction
   */
  private QueryResult rollbackTransaction(CommandRequest request) throws Exception {
    // Rolls back, closes and forgets the connection, mirroring commitTransaction.
    if (request.getTransactionId() == null || request.getTransactionId().length() <= 0) {
      throw Messages2.error("ExecutionException", "Transaction Id was missing.");
    }
    CacheConnection workingConnection = transactions.get(request.getTransactionId().toUpperCase());

    if (workingConnection == null){
      throw Messages2.error("ExecutionException", "The transaction [{0}] does not exist.", request.getTransactionId());
    }
    workingConnection.rollback();                          //revoke the current transaction
    workingConnection.closeConnection();
    transactions.remove(request.getTransactionId().toUpperCase());
    return new ListCursor(0);
  }

  private void mapTableName(CacheConnection connection, CommandRequest request) throws Exception {
    SqlIdentifier id = request.getTable();
    String name = request.getTargetTableName();
    // Catalog and schema are kept; only the name is replaced by the request's target name.
    connection.renameTable(id, new SqlIdentifier(id.getCatalog(), id.getSchema(), name, name));
  }

  /**
   * Streams the query result into the local cache table and returns a cursor carrying only the row
   * count. The first parameter is checked against SessionRegistry on every row, so a null key
   * skips the interruption check but not the progress calls.
   */
  private QueryResult cacheQueryResults(String cacheKey, CacheConnection connection, CommandRequest request, ParameterList baseArguments) throws Exception {
    int rowsAffected = 0;
    SqlIdentifier table = request.getTable();


    SqlBuilder r = SqlBuilder.getInstance();
    r.append(settings.getQuoteSettings());
    r.append(request.getQuery());
    String sql = r.build();

    // Auto-cache requests hand 2 to setTimeoutSeconds in openQueryResult, and all other requests
    // hand 0.
    QueryResult queryResult = openQueryResult(sql, baseArguments, request.isAutoCache() ? 2 : 0);

    // Local cache table

    CacheOptions options = getCacheOptions();

    // Each flag is set by either the request or the cache options. Drop excludes replace: if
    // options.dropExisting is true, allowReplace is false whatever alterSchema says.
    boolean shouldTruncate = request.isTruncate() || options.withTruncate;
    boolean shouldDrop = request.isDrop() || options.dropExisting;
    boolean shouldOverwrite = request.isOverwrite() || options.autoCommit;
    boolean allowReplace = !shouldDrop && !request.isNoReplace() && (options.alterSchema || request.isReplace());
    boolean allowContinue = (request.isContinueOnError() || options.continueOnError);
    boolean isCacheAborted = false;

    StringBuilder errors = new StringBuilder();
    // Not initialized here, since it is assigned only in the catch block that rethrows it.
    Exception cacheEx;

    // Suppression switches off truncate, drop and replace, but not overwrite.
    if (suppressCache) {
      shouldTruncate = shouldDrop = false;
      allowReplace = false;
    }
    // The provider path is used only for requests that ask for it and are not auto-cache.
    boolean useQueryStoreProvider = request.useProvider() && ! request.isAutoCache();

    // Reset on every call, so getRowKeys reflects only the latest run.
    rowKeys = new ArrayList<String>();


    try {
      // The drop comes before startCaching so that the table is rebuilt from the result's columns.
      if (shouldDrop) {
        connection.dropTable(table);
      }
      AbstractStatement rowSource = createRowSource(sql, queryResult);

      if (useQueryStoreProvider) {
        // The provider is kept on the settings source's cache connection, where the finally block
        // later finds it to finish or roll it back.
        settings.getSettingsSource().cacheConnection.cacheProvider = new OwnerCondition(connection, queryResult.getColumns(), request);
        settings.getSettingsSource().cacheConnection.cacheProvider.prepare(request);
        settings.getSettingsSource().cacheConnection.noTransaction = true;
      }

      connection.startCaching(table, rowSource, queryResult.getColumns(), allowReplace, shouldOverwrite, suppressCache);

      // Truncation runs after startCaching, so the table exists by then.
      if (shouldTruncate) {
        connection.clearTable();
      }
      int keyColumnIndex = -1;

      // Only tables named in the ReplicateQueryIndividualRecords setting or property record keys;
      // the key column is the first one reported as a primary key.
      if (shouldReplicateRecords(table.getName(), settings.getProperty("ReplicateQueryIndividualRecords"))) {
        for (int i=0;i<ResultSetUtil.getColumnCount(queryResult);i++) {  
          if (ResultSetUtil.isPrimaryKey(connection, queryResult, i)) {
            keyColumnIndex = i;
            break;
          }
        }
      }
      // The first row is fetched here; afterwards the provider's writeRow result or the next call
      // below decides whether the loop continues.
      for (boolean hasMoreData = queryResult.next(); hasMoreData;) {
        // A null key never interrupts; a disabled session stops caching through the catch block
        // below.
        if(cacheKey != null && !SessionRegistry.isEnabled(cacheKey)){
          throw new Exception("Caching operation was interrupted");
        }
        if (keyColumnIndex != -1) {
          rowKeys.add(ResultSetUtil.getValue(queryResult, keyColumnIndex).toString()); 
        }

        if (useQueryStoreProvider) {
          hasMoreData = settings.getSettingsSource().cacheConnection.cacheProvider.writeRow(queryResult, true);
        }
        else {
          try {
            // A truncated or dropped table takes plain inserts; otherwise rows are upserted so
            // existing keys are updated.
            if (shouldTruncate || shouldDrop) {
              connection.insertRow(queryResult);
            }
            else {
              connection.upsertRow(queryResult);
            }
          }
          catch (Exception ex) {
            // With continue-on-error the failure is only recorded, numbered from 1, so a failing
            // third row reads "[3]"; the row is still counted, and the collected errors are thrown
            // once the loop ends.
            isCacheAborted = !allowContinue;
            if (isCacheAborted) {
              throw ex;
            }
            errors.append("Failed to cache row [").append(rowsAffected + 1).append("] ").append(StringUtil.asString(ex) ).append(System.getProperty("line.separator"));
          }
          hasMoreData = queryResult.next();
        }
        rowsAffected += 1;
        
        // Progress advances by one per row, even when cacheKey is null.
        SessionRegistry.addBytes(cacheKey, 1L);

      }

      if (errors.length() > 0) {
        throw new Exception(errors.toString());
      }
    } catch (Exception ex) {
      cacheEx = ex;
      // The count is added only for overwrite requests that processed rows; five rows give "...
      // Cache update affected: 5."
      if (rowsAffected > 0) {
        if (request.isOverwrite()) {
          cacheEx = new Exception(StringUtil.asString(ex) + " Cache update affected: " + rowsAffected + ".");
        }
      }
      settings.log("Cache failed: " + StringUtil.asString(cacheEx), 0);
      isCacheAborted = true;
      throw cacheEx;
    }
    finally {
      try {
        // On abort a started provider is rolled back, its temporary table dropped when ok is set,
        // and closed; on success it is finished. Either way the provider reference is cleared.
        if (isCacheAborted) {
          if (settings.getSettingsSource().cacheConnection.cacheProvider != null && settings.getSettingsSource().cacheConnection.cacheProvider.started) {
            settings.getSettingsSource().cacheConnection.cacheProvider.rollback();
            if (settings.getSettingsSource().cacheConnection.cacheProvider.ok) {
              settings.getSettingsSource().cacheConnection.cacheProvider.dropTable(settings.getSettingsSource().cacheConnection.cacheProvider.tempTable);
            }
            settings.getSettingsSource().cacheConnection.cacheProvider.close();
            settings.getSettingsSource().cacheConnection.cacheProvider = null;
          }
        }
        else {
          if (settings.getSettingsSource().cacheConnection.cacheProvider != null) {
            settings.getSettingsSource().cacheConnection.cacheProvider.finish(false);
            settings.getSettingsSource().cacheConnection.cacheProvider = null;
          }
        }
      }
      finally {
        // This runs even if provider cleanup throws, committing the change set only when the
        // caching was not aborted.
        connection.endChangeSet(! isCacheAborted);
      }
      queryResult.close();
    }

    return new ListCursor(rowsAffected);
  }

  private QueryResult openQueryResult(String sql, ParameterList baseArguments, int adjustLevel) throws Exception {
    BaseStatement step = new StatementFactory().connect(settings, 1, sql);
    // Statements that support it are put into cache mode 1 before they run.
    if (step instanceof CacheAwareSelect) {
      CacheAwareSelect sq = (CacheAwareSelect)step;
      sq.setCacheMode(1);
    }
    step.setTimeoutSeconds(adjustLevel);
    QueryResult qr = step.execute(baseArguments);

    return qr;
  }

  private AbstractStatement createRowSource(String sql, QueryResult dr) throws Exception {
    AbstractStatement rowSource = null;

    // A result that already carries its source statement reuses it; otherwise the SQL is parsed,
    // star columns are expanded from the result's schema, and column references are resolved
    // against the result's columns.
    if (dr instanceof AbstractResultSet) {
      AbstractResultSet rs = (AbstractResultSet)dr;
      rowSource = rs.getResultSource();
      return rowSource;
    }

    SqlStatement parsedSql = SqlStatement.parse(sql);
    if(parsedSql.getSelect()!=null&&parsedSql.getSelect().hasWildcard())
      parsedSql = StarExpander.expandStarsWithSchema(parsedSql, dr);
    ColumnSet2 cols = new ColumnSet2(dr.getColumns());
    ColumnResolver resolver = new ColumnResolver(settings, null, cols);
    parsedSql.getParsed().resolve(resolver);
    rowSource = parsedSql.getParsed();

    return rowSource;
  }

  private CacheDbType getCacheDbType() throws Exception {
    String dbtype = settings.getProperty("cachedbtype");
    CacheDbType dbTypeEnum = CacheDbType.Generic;

    // Matching ignores case, and a missing or empty property gives Generic; any other value throws
    // a ConnectionException.
    if (dbtype != null && dbtype.length() > 0) {
      if (dbtype.equalsIgnoreCase("MySQL"))
        return CacheDbType.MySQL;
      else if (dbtype.equalsIgnoreCase("SQLServer"))
        return CacheDbType.SQLServer;
      else if (dbtype.equalsIgnoreCase("Derby"))
        return CacheDbType.Derby;
      else if (dbtype.equalsIgnoreCase("Oracle"))
        return CacheDbType.Oracle;
      else if (dbtype.equalsIgnoreCase("PostgreSQL"))
        return CacheDbType.PostgreSQL;
      else if (dbtype.equalsIgnoreCase("Generic"))
        return CacheDbType.Generic;
      else
        throw Messages2.error("ConnectionException", "The value for Cache DB Type was not recognized: [{0}]. Possible values are 'MySQL', 'SQLServer', 'Oracle', and 'Generic'.",
                         dbtype);
    }

    return dbTypeEnum;
  }

  private static MetadataCache getOrCreateCache(String cacheKey, RedisSession settings) {
    // Lower-casing makes keys that differ only by case share one cache, and a new cache takes the
    // settings of whichever caller creates it first.
    String key = cacheKey.toLowerCase();
    synchronized (lock) {
      MetadataCache cache = caches.get(key);
      if (cache == null) {
        cache = new MetadataCache(settings);
        caches.put(key, cache);
      }
      return cache;
    }
  }

  private static boolean isValidFlag(String flag) {
    boolean value;
    try {
      // Any parse failure counts as false.
      value = ValueParser.parseBoolean(flag);
      return value;
    } catch (Exception ex) {
      return false;
    }    
  }

  private static int parseIntOr(String str, int alternate) {
    int value;
    try {
      // "12" gives 12; "x" or null gives the alternate.
      value = Integer.parseInt(str);
      return value;
    } catch (Exception ex) {
      return alternate;
    }
  }

  public static boolean shouldReplicateRecords(String tableName, String paramTableNames) {
    String config = ClassCache.instance.getString(ConfigKey.ReplicateQueryIndividualRecords);
    // The property list is appended to the configured list with a comma between them, so config
    // "a,b" and property "C" give "a,b,C", and a table named "c" then matches, because the
    // comparison ignores case.
    if (paramTableNames != null && !paramTableNames.equals("")) {
      if (!config.endsWith(","))
        config += ",";
      config += paramTableNames;
    }

    boolean hasTable = false;
    if (config == null || config.equals(""))
      return hasTable;
    String[] tables = StringUtil.split(config, true, ",");

    for (String t : tables) {
      if (t.toLowerCase().equals(tableName.toLowerCase()))
        hasTable = true;
    }

    return hasTable;
  }

  public void setSuppressCache(boolean supressCache) {
    // Takes effect on later cacheQueryResults calls only.
    this.suppressCache = supressCache;
  }

  public String getCacheSchema() {
    // May be null; it is passed to CacheTableUtils.tableExists as the schema to search.
    return settings.getProperty("cacheschema");
  }
}
