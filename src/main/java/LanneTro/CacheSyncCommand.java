/*
 * Runs a replicate statement that copies rows from source tables, views or a single query into
 * cache tables, and keeps a per-table status record so later runs only fetch newer rows. init
 * parses the options and refreshContext resolves dates, opens the cache and target connections and
 * builds one TableSource per table. executeStatement then locks and replicates each source in
 * turn. Each source runs an optional deleted-rows batch and then one or more update batches
 * bounded by a time-check column, and ResultParser reads the counters each batch returns. The
 * status store and the target connection are shared by all sources and released in close.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class CacheSyncCommand extends BaseStatement
{
  // Marker for sources that have no usable time-check column
  private static ColumnRef4 NO_COLUMN = new ColumnRef4(null);
  public static String statusDbName = "cdata_sync_status.db";
  public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
  /**
   * Filled from the connection in refreshContext and may be null, so every logging call checks it
   * first.
   */
  private ResultHandler logger;
  /**
   * Built and prepared in refreshContext; executeStatement replicates them in this order.
   */
  private TableSource[] sources;
  /**
   * Optional lower bound from ReplicateStartDate; when null, buildUpdateBatch falls back to
   * queryMinTime for interval sources.
   */
  private Context3 startDate;
  /**
   * Upper bound for interval batches: offsetDate never returns a window end at or past this value.
   * Defaults to the current time when not configured.
   */
  private Context3 endDate;
  /**
   * Totals summed over successful sources in executeStatement and reported by postProcess.
   */
  private int updatedRows;
  private int deletedRows;
  /**
   * Holds the key-value status store that recordResult and replicate read and write.
   */
  private Connection3 cacheConnection;
  /**
   * Connection given to every CacheStatement built by newCommand; close only closes it when it was
   * opened here as a separate connection.
   */
  private Connection3 targetConnection;
  /**
   * init cannot throw, so a parse failure is kept here and rethrown at the start of
   * refreshContext.
   */
  private Exception initError;
  public CacheOptions config;
  /**
   * Zero makes needsReplicate always return true, so status times never cause a table to be
   * skipped.
   */
  public int cacheTolerance;
  
  @Override
  public void init(RedisConnection2 redisConnection, SqlStatement sql, int i)
  {
    try
    {
      // The options come from the connection string, while the driver comes from the settings
      // source.
      config = CacheOptions.parse(redisConnection.getConnectionString(false));
      config.cacheDriver = redisConnection.getSettingsSource().getDriver();
      cacheTolerance = 0;
    }
    catch (Exception e1)
    {
      // super.init below still runs, so the statement is set up and only fails later when
      // refreshContext rethrows this.
      initError = e1;
    }
    super.init(redisConnection, sql, i);
  }
  
  @Override
  protected void onPrepare() throws Exception
  {
  }
  
  @Override
  protected void refreshContext() throws Exception
  {
    if (initError != null)
    {
      throw initError;
    }
    logger = connection.getTypeRegistry();
    
    // buildSources also calls prepare on every source, so table metadata is fetched here and not
    // during execution.
    this.sources = buildSources(query.getReplicate());
    
    // Cleared so a missing ReplicateStartDate leaves it null, which sends interval sources to
    // queryMinTime for their first window.
    startDate = null;
    if (!StringUtil.isNullOrEmpty(config.replicateStartDate)) {
      try
      {
        startDate = Context3.parse(config.replicateStartDate);
      }
      catch (Exception e1)
      {
        // The localized heading and the offending value are joined into one message, and the parse
        // error is kept as the cause.
        String s = Messages2.get("Failed to parse ReplicateStartDate.");s = s + Messages2.format("Error parsing date value [{0}].", new Object[] { config.replicateStartDate });
        
        throw new Exception(s, e1);
      }
    }
    if (!StringUtil.isNullOrEmpty(config.replicateEndDate)) {
      try
      {
        endDate = Context3.parse(config.replicateEndDate);
      }
      catch (Exception e1)
      {
        String s = Messages2.get("Failed to parse ReplicateEndDate.");s = s + Messages2.format("Error parsing date value [{0}].", new Object[] { config.replicateEndDate });
        
        throw new Exception(s, e1);
      }
    }
    // Falls back to the current time so offsetDate always has an end to compare against.
    if (endDate == null) {
      endDate = Context3.now();
    }
    // Both bounds are moved to UTC together; buildNextBatch applies the same conversion to each
    // follow-up window.
    if (connection.getBooleanProperty("convertdatetimetogmt", false)) {
      if (startDate != null) {
        startDate = startDate.toUtc();
      }
      if (endDate != null) {
        endDate = endDate.toUtc();
      }
    }
    // Setting skipDeleted makes buildDeletedBatch return null, so no deleted-rows pass runs for
    // any source.
    if (query.getCache().getDeleted()) {
      config.skipDeleted = true;
    }
    // A candidate that asks for a separate connection is opened here and owned by this statement.
    // Otherwise a second call with false supplies the connection, and close leaves that one open.
    Connection3 candidate = connection.openCacheConnection(true);
    
    if (candidate.getInfo().useSeparateConnection)
    {
      targetConnection = candidate;
      targetConnection.open();
    }
    else
    {
      targetConnection = connection.openCacheConnection(false);
    }
    cacheConnection = KeyValue.openConnection(connection, config);
  }
  
  @Override
  protected void recordStartTime()  throws Exception
  {
    super.recordStartTime();
    if (logger != null) {
      logger.onText(2, "", Messages.format("Executing query: [{0}].", new Object[] { query.getSql() }));
    }
  }
  
  @Override
  protected QueryResult executeStatement() throws Exception
  {
    String s = null;
    updatedRows = 0;
    deletedRows = 0;
    try
    {
      // The session string returned here is passed to each source and into every command's
      // connectionString, and is removed in the finally block whether replication succeeds or
      // fails.
      s = SessionRegistry.getOrRegister(this, Context3.now());
      
      SessionRegistry.setEnabled(s, true);
      for (TableSource source : this.sources)
      {
        ActionHandler handler = null;
        try
        {
          // The lock is taken before replicate and blocks up to the ReplicateWaitTime timeout; it
          // is released in the finally block.
          handler = createTableLock(source.getCacheTable());
          source.replicate(s);
        }
        catch (ProviderException ex)
        {
          if (logger != null) {
            logger.onText(4, "Warning ", Messages.format("The [{0}] cache table is locked.", new Object[] { source.getCacheTable().getColumn() }));
          }
          continue;
        }
        catch (Exception e1)
        {
          if (logger != null) {
            logger.onText(1, "", Messages.format("Cache failed: {0}", new Object[] { StringUtil.getMessage(e1) }));
          }
          // continueOnError only applies when there are several sources. With a single source any
          // failure is rethrown, so the statement never reports success for a table that failed.
          if ((config.continueOnError) && (this.sources.length > 1)) {
            continue;
          }
          throw e1;
        }
        finally
        {
          // finally runs before the continue statements above take effect, so a skipped source
          // still releases its lock.
          releaseLock(handler);
        }
        // Reached only when replicate returned normally, so totals count successful sources only.
        updatedRows += source.getUpdatedRows();
        deletedRows += source.getDeletedRows();
      }
      // The returned cursor carries only the inserted/updated count; deletions appear only in the
      // log written by postProcess.
      return new ListCursor(updatedRows);
    }
    catch (Exception e1)
    {
      if (logger != null) {
        logger.onText(0, "", "Replication Failed. Error: " + ServiceException.messageOf(e1));
      }
      throw e1;
    }
    finally
    {
      SessionRegistry.remove(s);
    }
  }
  
  @Override
  protected QueryResult postProcess(QueryResult result1)
    throws Exception
  {
    if (logger != null)
    {
      // The elapsed time is measured from startTime, which recordStartTime set before execution.
      String s = Messages.format("Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).", new Object[] { query.getSql(), Integer.valueOf(deletedRows), Integer.valueOf(updatedRows), Long.valueOf(System.currentTimeMillis() - startTime) });
      
      logger.onText(1, "", s);
    }
    return result1;
  }
  
  @Override
  public void close()
    throws Exception
  {
    // Skipped when both fields hold the same object, so close is not attempted twice through this
    // field; close errors are ignored so the remaining cleanup still runs.
    if ((cacheConnection != null) && (targetConnection != cacheConnection))
    {
      try
      {
        cacheConnection.close();
      }
      catch (Exception e) {}
      cacheConnection = null;
    }
    // Only a connection opened as separate in refreshContext is closed here; a shared one is left
    // to its owner.
    if ((targetConnection != null) && (targetConnection.getInfo().useSeparateConnection))
    {
      targetConnection.close();
      targetConnection = null;
    }
    super.close();
  }
  
  /**
   * Forwards the listener to the connection's listener handler; nothing happens when the
   * connection has none. removeListener below mirrors this.
   */
  public void addListener(ChainHolder connectionListener)
    throws Exception
  {
    DataCodec handler = connection.getConnectionListener();
    if (handler != null) {
      handler.add(connectionListener);
    }
  }
  
  public void removeListener(ChainHolder connectionListener)
    throws Exception
  {
    DataCodec handler = connection.getConnectionListener();
    if (handler != null) {
      handler.remove(connectionListener);
    }
  }
  
  /**
   * Merges columns from the ReplicateTimeCheckColumns property (comma-separated) with the
   * configured list (joined with semicolons). Bare entries apply to every table and key=value
   * entries only to the table whose name equals the key, case-insensitively. For the property
   * "ModifiedAt,Orders=UpdatedOn", table Orders gets [ModifiedAt, UpdatedOn] and any other table
   * gets [ModifiedAt]. Property columns come first, so they win in the first-match loops of
   * getDateColumn.
   */
  protected String[] getTimeCheckColumns(SqlIdentifier table)
  {
    String s = StringUtil.ifNull(connection.getProperty("ReplicateTimeCheckColumns"), "");
    String s1 = StringUtil.join(";", ClassCache.current.getList(ConfigKey.ReplicationTimeCheckColumns, new String[] { "" }));
    
    List columns = new ArrayList();
    try
    {
      List connectionColumns = splitList(s, table.getColumn(), ',');
      List configColumns = splitList(s1, table.getColumn(), ';');
      // Both lists are parsed before either is added, so a parse failure in either one leaves the
      // result empty and only logs a warning.
      columns.addAll(connectionColumns);
      columns.addAll(configColumns);
    }
    catch (Exception e1)
    {
      if (logger != null) {
        logger.onText(2, "", Messages.format("Warning: {0}", new Object[] { StringUtil.getMessage(e1) }));
      }
    }
    return (String[])columns.toArray(new String[columns.size()]);
  }
  
  /**
   * Single point through which batch commands are run, so subclasses can change how a
   * CacheStatement executes.
   */
  protected QueryResult executeCommand(CacheStatement command, ParameterList parameters)
    throws Exception
  {
    return command.execute(parameters);
  }
  
  /**
   * Saves one status record per cache table. On success the "last modified" time is the batch's
   * max row time if known, else the window end. The run time is used only when the table has
   * time-check columns and the batch returned rows. A record with no end, no max time and zero
   * rows therefore keeps a null time, and the next run starts from scratch. The run time goes to
   * defaultType, which replicate later reads as the last run for the tolerance check.
   */
  private void recordResult(SqlIdentifier table, int rows, int batchRows, Context3 runTime, Context3 endTime, Context3 maxTime, String error)
    throws Exception
  {
    KeyValue statusTable = new KeyValue(cacheConnection);
    Descriptor descriptor = new Descriptor();
    if (StringUtil.isNullOrEmpty(error))
    {
      if (maxTime != null) {
        descriptor.type = maxTime;
      }
      if ((descriptor.type == null) && (endTime != null)) {
        descriptor.type = endTime;
      }
      if ((descriptor.type == null) && (getTimeCheckColumns(table).length > 0) && (batchRows > 0)) {
        descriptor.type = runTime;
      }
      descriptor.label = "S";
      descriptor.description = ("Records affected: " + rows);
    }
    else
    {
      descriptor.label = "E";
      descriptor.description = error;
    }
    descriptor.name = table.getColumn();
    // position holds the cumulative row count for the table, not the count of this batch alone.
    descriptor.position = rows;
    descriptor.defaultType = runTime;
    statusTable.save(descriptor);
  }
  
  private KeyValue openCacheTable(SqlIdentifier table)
    throws Exception
  {
    return new KeyValue(cacheConnection);
  }
  
  /**
   * Builds the source list in one of three modes: every table and view of the connection minus
   * ReplicationSkipTables, an explicit table list, or a single query or table named by the
   * statement.
   */
  private TableSource[] buildSources(ReplicateQuery target) throws Exception {
    List list = new ArrayList();
    if (target.isAllTables()) {
      TableInfo3[] tables = connection.getTables(null, null, null);
      if (tables != null) {
        for (TableInfo3 info : tables) {
          SqlIdentifier table = new SqlIdentifier(info.getCatalog(), info.getSchema(), info.getName());
          list.add(new TableNameSource(this, table));
        }
      }
      TableInfo3[] views = connection.getViews(null, null, null);
      if (views != null) {
        for (TableInfo3 info : views) {
          SqlIdentifier table = new SqlIdentifier(info.getCatalog(), info.getSchema(), info.getName());
          list.add(new TableNameSource(this, table));
        }
      }
      // Skip entries are removed before prepare runs, so metadata is never fetched for them; each
      // entry is parsed into three identifier parts.
      String[] skipTables = ClassCache.current.getArray(ConfigKey.ReplicationSkipTables);
      if ((skipTables != null) && (skipTables.length > 0)) {
        for (String s : skipTables) {
          String[] parts = MetadataBinder.parseIdentifier(new KeyedHasher(s));
          excludeTable(list, new SqlIdentifier(parts[0], parts[1], parts[2]));
        }
      }
    } else if (target.getTables().size() > 0) 
    {
      for (SqlIdentifier table : target.getTables()) {
        list.add(new TableNameSource(this, table));
      }
    } else {
      if (target.getQuery() != null) {
        // A query source takes the statement's name as its cache table name.
        list.add(new QueryTableSource(this, target.getName(), target.getQuery()));
      } else if (target.getQuery() == null) {
        list.add(new TableNameSource(this, target.getTable()));
      }
    }

    // prepare must precede column exclusion below, because it builds the change list that
    // removeColumn edits.
    for (TableSource source : (List<TableSource>)list) {
      source.prepare();
    }
    if (target.getExcludedTables().size() > 0)
      for (SqlIdentifier table : target.getExcludedTables()) {
        excludeTable(list, table);
      }
    if (target.getExcludeColumns().size() > 0)
      for (QualifiedObject column : target.getExcludeColumns()) {
        SqlIdentifier qualifier = column.getTable();
        // Excluded columns must be table-qualified; a qualified column whose table has no source
        // is ignored silently.
        if ((qualifier != null) && (!StringUtil.isNullOrEmpty(qualifier.getColumn()))) {
          TableSource source = findSource(list, qualifier);
          if (source != null) {
            source.removeColumn(column.getName());
          }
        } else {
          throw Messages2.error("ReplicateStatement", "The column '{0}' in the include expression must contain a table name, such as Table1.Column1", new Object[] { column.getName() });
        }
      }
    return ((TableSource[])list.toArray(new TableSource[list.size()]));
  }
  
  private ColumnSet2 getTableInfo(SqlIdentifier table)
    throws Exception
  {
    // The three name parts are passed in the order schema, table, column as held by SqlIdentifier.
    return new ColumnSet2(connection.getColumnMetadata(table.getSchema(), table.getTable(), table.getColumn()));
  }
  
  private Hashtable<String, ColumnSet2> getColumnInfo(AbstractStatement statement)
    throws Exception
  {
    return connection.getColumnSets(statement);
  }
  
  /**
   * Searches tables first and then views, returns the first match, and throws when neither list
   * has one.
   */
  private TableInfo3 findTable(SqlIdentifier table)
    throws Exception
  {
    TableInfo3[] tables = connection.getTables(table.getSchema(), table.getTable(), table.getColumn());
    if ((tables != null) && (tables.length > 0)) {
      return tables[0];
    }
    tables = connection.getViews(table.getSchema(), table.getTable(), table.getColumn());
    if ((tables != null) && (tables.length > 0)) {
      return tables[0];
    }
    throw Messages2.error("ListTables", "A table could not be found that matches {0}.", new Object[] { table.getQualifiedName() });
  }
  
  /**
   * Removes only the first source that findSource matches; an unmatched name logs a warning and
   * does not fail.
   */
  private void excludeTable(List<TableSource> list, SqlIdentifier table)
    throws Exception
  {
    TableSource source = findSource(list, table);
    if (source != null)
    {
      list.remove(source);
      if (logger != null) {
        logger.onText(4, "", "Exclude the table '" + table.buildName('[', ']') + "'");
      }
    }
    else if (logger != null)
    {
      String s = ("Unable to exclude the table '" + table.buildName('[', ']') + "'. No such table included in the current Replication.");
      
      logger.onText(2, "Warning", s);
    }
  }
  
  /**
   * Finds the earliest time-check value in the source table so a first interval load has a
   * starting point. It returns null without querying when the source has no date column or no
   * ReplicationMinFunction is configured. Query errors are logged and also give null, which leaves
   * the first batch without a lower bound.
   */
  private Context3 queryMinTime(TableSource source)
  {
    QualifiedObject dateCol = source.getDateColumn();
    
    if (dateCol == NO_COLUMN)
    {
      return null;
    }
    String minFn = ClassCache.current.getString(ConfigKey.ReplicationMinFunction, (String)null);
    
    if (StringUtil.isNullOrEmpty(minFn))
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // For a function MIN and column ModifiedAt this builds "SELECT MIN([ModifiedAt]) AS [Min] FROM
    // " followed by the bracketed table name.
    sb.append("SELECT ").append(minFn).append("([").append(dateCol.getName()).append("]) AS [Min] FROM ");
    sb.append(source.getQuery().getTable().buildName('[', ']'));
    
    SelectPlanStep plan = null;
    QueryResult result = null;
    Context3 minTime = null;
    try
    {
      plan = new SelectPlanStep();
      plan.init(connection, SqlStatement.parse(sb.toString()), 1);
      
      result = runCacheQuery(plan);
      if (result.next()) {
        // Column 0 is read as type 93, the JDBC TIMESTAMP code; an empty result leaves minTime
        // null.
        minTime = (Context3)result.getObject(0, 93);
      }
    }
    catch (Exception e1)
    {
      if (logger != null) {
        logger.onText(2, "", StringUtil.getMessage(e1));
      }
    }
    finally
    {
      // Result and plan are closed separately with errors ignored, so a failing close of one does
      // not skip the other.
      if (result != null) {
        try
        {
          result.close();
        }
        catch (Exception e) {}
      }
      if (plan != null) {
        try
        {
          plan.close();
        }
        catch (Exception e) {}
      }
    }
    return minTime;
  }
  
  /**
   * Returns false, meaning skip the table, only when the tolerance is non-zero, neither
   * dropExisting nor withTruncate is set, a last run time exists and the difference from now is
   * below the tolerance. With tolerance 10 and a difference of 4 the table is skipped; with 12 it
   * is replicated. Any failure computing the difference replicates.
   */
  private boolean needsReplicate(Context3 lastModified)
  {
    if (cacheTolerance == 0) {
      return true;
    }
    if ((config.dropExisting) || (config.withTruncate)) {
      return true;
    }
    if (lastModified == null) {
      return true;
    }
    try
    {
      Context3 now = Context3.now();
      return now.differenceIn(lastModified, 3) >= cacheTolerance;
    }
    catch (Exception e1) {}
    return true;
  }
  
  /**
   * Sources without a time-check column get no start date even when ReplicateStartDate is set.
   */
  private Context3 startTimeFor(TableSource source)
    throws Exception
  {
    if (source.getDateColumn() == NO_COLUMN) {
      return null;
    }
    return startDate;
  }
  
  /**
   * Returns date plus the interval only when that is strictly before endDate; otherwise null marks
   * the current window as the last, open-ended one. With start 10:00, interval 60 and endDate
   * 10:30, 11:00 is not earlier, so null is returned. A copy is shifted so the caller's date is
   * not changed.
   */
  private Context3 offsetDate(Context3 date, int minutes)
  {
    if ((minutes > 0) && (date != null))
    {
      Context3 nd = new Context3(date.getDate());
      nd.addMinutes(minutes);
      if (nd.compareTo(endDate) < 0) {
        return nd;
      }
    }
    return null;
  }
  
  /**
   * Logs the SQL and elapsed time around execution and switches cache-aware selects to cache mode
   * 1. The caller owns and must close the returned result.
   */
  private QueryResult runCacheQuery(BaseStatement statement) throws Exception {
    try {
      if (logger != null) {
        logger.onText(1, "", Messages.format("Executing cache query: [{0}]", new Object[] { statement.getQuery().getSql() }));
      }
      long l = System.currentTimeMillis();
      if ((statement instanceof CacheAwareSelect)) {
        ((CacheAwareSelect)statement).setCacheMode(1);
      }
      ParameterList parameters = new ParameterList();
      QueryResult result = statement.execute(parameters);
      if (logger != null) {
        logger.onText(1, "", Messages.format("Success: ({0} ms).", new Object[] { Long.valueOf(System.currentTimeMillis() - l) }));
      }
      return result;
    } catch (Exception e) {
      if (logger != null) {
        logger.onText(1, "", Messages.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }));
      }
      throw e;
    }
  }
    
  /**
   * Runs the deleted-rows batch on a fresh command that is always closed here. When
   * replicateIgnoreDeletedErrors is set, a failure is only logged and the batch's current rowCount
   * is returned, which is 0 if parsing never ran.
   */
  private int runBatches(String s, Batch batch) throws Exception {
    QueryResult result = null;
    CacheStatement command = newCommand();
    command.init(connection, batch.query, 1);
    command.options.connectionString = s;
    try {
      result = executeCommand(command, batch.buildParams());
      ResultParser parser = new ResultParser(result);
      parser.parse(); batch.rowCount = parser.affectedRows;
      batch.errorMessage = parser.errorMessage;
    }
    catch (Exception e) {
      if (logger != null) {
        logger.onText(1, "", StringUtil.getMessage(e));
      }
      if (!config.replicateIgnoreDeletedErrors) 
        throw e;
    }
    finally {
      if (result != null)
        try {
          result.close();
        }
        catch (Exception e)
        {
        }
      try {
        command.close(); } catch (Exception e) {
      }
    }
    return batch.rowCount;
  }
  
  /**
   * Runs one update batch on the caller's command, which stays open for reuse by the next window.
   * Unlike runBatches it records the last record's max time and always rethrows.
   */
  private int runBatch(CacheStatement command, Batch batch)
    throws Exception
  {
    QueryResult result = null;
    try
    {
      result = executeCommand(command, batch.buildParams());
      ResultParser parser = new ResultParser(result);
      parser.parse();
      
      batch.maxTime = parser.lastRecordMaxTime;
      batch.rowCount = parser.affectedRows;
      batch.errorMessage = parser.errorMessage;
    }
    catch (Exception e1)
    {
      if (logger != null) {
        logger.onText(1, "", StringUtil.getMessage(e1));
      }
      throw e1;
    }
    finally
    {
      if (result != null) {
        try
        {
          result.close();
        }
        catch (Exception e) {}
      }
    }
    return batch.rowCount;
  }
  
  private ActionHandler createTableLock(SqlIdentifier table)
    throws Exception
  {
    // The lock is keyed by the qualified cache table name, so two statements replicating into the
    // same table wait for each other.
    ActionHandler lock = ScopeFactory.createScope(table.getQualifiedName(), ThreadScope.THREAD_LEVEL);
    
    // Falls back to 1200000 when the ReplicateWaitTime property does not supply a value.
    int timeout = StringUtil.toInt(connection.getProperty("ReplicateWaitTime"), 1200000);
    
    lock.perform(timeout);
    
    return lock;
  }
  
  private void releaseLock(ActionHandler lock)
    throws Exception
  {
    if (lock != null) {
      lock.finish();
    }
  }
  
  /**
   * Commands use targetConnection when one was opened; otherwise the command keeps its default
   * connection.
   */
  private CacheStatement newCommand() throws Exception
  {
    CacheStatement command = new CacheStatement();
    if (targetConnection != null) {
      command.setConnection(targetConnection);
    }
    return command;
  }
  
  /**
   * Parses s as key/value pairs split on c1 and returns the values that apply to table name s1.
   * Key-only pairs are added as they stand. A matching key's value is added whole, or split on
   * commas when it contains one, so "Orders=A,B" can yield both A and B.
   */
  private static List<String> splitList(String s, String s1, char c1)
    throws Exception
  {
    List list = new ArrayList();
    ConnectionStringParser parser = new ConnectionStringParser(s);
    parser.setAcceptKeyOnly(true);
    parser.setDelimiter(c1);
    for (Triple2 pair = parser.nextPair(); pair != null; pair = parser.nextPair()) {
      if (pair.third == null)
      {
        list.add(pair.second);
      }
      else if (StringUtil.equalsIgnoreCase(s1, pair.second))
      {
        if (pair.third.contains(","))
        {
          String[] ss = StringUtil.split(pair.third, true, ",");
          if (ss != null) {
            for (int i = 0; i < ss.length; i++) {
              list.add(ss[i]);
            }
          }
        }
        else {
          list.add(pair.third);
        }
      }
    }
    return list;
  }
  
  /**
   * Null schema or table parts in the search name act as wildcards, but the last name part must
   * always match, case-insensitively. Excluding "Orders" with no schema therefore matches Orders
   * in any schema, and the first such source is returned.
   */
  private static TableSource findSource(List<TableSource> list, SqlIdentifier table)
    throws Exception
  {
    for (TableSource source : list)
    {
      SqlIdentifier name = source.table;
      if (((table.getSchema() != null) && (!StringUtil.equalsIgnoreCase(table.getSchema(), name.getSchema()))) || ((table.getTable() != null) && (!StringUtil.equalsIgnoreCase(table.getTable(), name.getTable()))) || (!StringUtil.equalsIgnoreCase(table.getColumn(), name.getColumn()))) {
        continue;
      }
      return source;
    }
    return null;
  }
  
  /**
   * Holds one table's replication state and builds the SQL for its deleted and update batches.
   * Subclasses provide the column list, date column and names, and the outer command runs batches
   * and stores status.
   */
  abstract class TableSource
  {
    private static final int MIN_DATE_OFFSET = -28;
    public SqlIdentifier table;
    protected SqlIdentifier catalogTable;
    protected SqlIdentifier cacheTable;
    protected ExpressionList<QualifiedObject> changes;
    protected CacheSyncCommand owner;
    protected ResultHandler logger;
    protected CacheOptions config;
    protected int updatedRows;
    protected int deletedRows;
    protected QualifiedObject dateColumn;
    private SqlStatement cachedQuery;
    /**
     * The query's own WHERE clause, captured before the time conditions are appended, so
     * buildQuery can combine it with a fresh time filter.
     */
    private Expression userWhere;
    
    protected TableSource(CacheSyncCommand owner1, SqlIdentifier table1)
    {
      owner = owner1;
      table = table1;
      logger = owner.connection.getTypeRegistry();
      config = owner.config;
    }
    
    public int getUpdatedRows()
    {
      return updatedRows;
    }
    
    public int getDeletedRows()
    {
      return deletedRows;
    }
    
    /**
     * The cache table name is the last name part only, and dateColumn is reset so getDateColumn
     * recomputes it on first use.
     */
    public void prepare() throws Exception {
      cacheTable = new SqlIdentifier(table.getColumn());
      updatedRows = 0;
      deletedRows = 0;
      dateColumn = null;
    }
    
    /**
     * Reads the last status, skips the table if it is within tolerance, then runs the deleted
     * batch and the update batches in order, saving status after every update batch. Returns the
     * rows inserted or updated for this table.
     */
    public int replicate(String s) throws Exception {
      updatedRows = 0;
      deletedRows = 0;
      SqlIdentifier cacheName = getCacheTable();
      
      KeyValue statusTable = owner.openCacheTable(cacheName);
      Context3 lastRunTime = null;
      Context3 lastModified = null;
      // dropExisting or withTruncate ignore earlier status and delete it, so the table reloads
      // without an incremental lower bound.
      if ((!config.dropExisting) && (!config.withTruncate)) {
        Descriptor status = statusTable.find(cacheName.getColumn());
        lastRunTime = status == null ? null : status.defaultType;
        lastModified = status == null ? null : status.type;
      }
      else
      {
        statusTable.delete(cacheName.getColumn());
      }
      // Tolerance is judged on the last run time, while the last modified time drives the
      // incremental lower bound below.
      if (!owner.needsReplicate(lastRunTime)) {
        if (logger != null) {
          logger.onText(2, "", "LastModifiedTime, '" + (lastRunTime == null ? "" : lastRunTime.toString()) + "' is within Cache Tolerance. Skipping Replicate command.");
        }
        
        return 0;
      }
      // Deletions run before the updates, using the same last modified time as their lower bound.
      Batch deleteBatch = buildDeletedBatch(lastModified);
      if (deleteBatch != null) {
        deletedRows = owner.runBatches(s, deleteBatch);
      }
      Batch batch = buildUpdateBatch(lastModified);
      Context3 runTime = Context3.now();
      CacheStatement command = owner.newCommand();
      command.setConnectionListener(owner.connection.getConnectionListener());
      // true marks the first batch, whose option flags are kept; later windows pass false to clear
      // them.
      configureCommand(command, s, batch, true);
      try
      {
        while (batch != null)
        {
          updatedRows += owner.runBatch(command, batch);
          // An error reported in the result row is turned into an exception so the catch block
          // records an "E" status.
          if (!StringUtil.isNullOrEmpty(batch.errorMessage)) {
            throw new Exception(batch.errorMessage);
          }
          // Status is saved after each window, so the stored time advances batch by batch during a
          // long load.
          owner.recordResult(cacheName, updatedRows, batch.rowCount, runTime, batch.endDate, batch.maxTime, batch.errorMessage);
          if (!batch.hasMore) {
            break;
          }
          batch = buildNextBatch(batch);
          // Each window records its own start time as the run time.
          runTime = Context3.now();
          configureCommand(command, s, batch, false);
        }
      }
      catch (Exception e1)
      {
        // The failing batch's message is saved with the rows counted so far before the exception
        // propagates.
        batch.errorMessage = StringUtil.getMessage(e1);
        owner.recordResult(cacheName, updatedRows, batch.rowCount, runTime, batch.endDate, batch.maxTime, batch.errorMessage);
        
        throw e1;
      }
      finally
      {
        try
        {
          command.close();
        }
        catch (Exception e) {}
      }
      return updatedRows;
    }
    
    public abstract void removeColumn(String name) throws Exception;
    
    public abstract SqlIdentifier getTableName();
    
    public abstract AbstractStatement getQuery();
    
    public abstract SqlIdentifier getCacheTable();
    
    public abstract QualifiedObject getDateColumn();
    
    protected abstract ColumnSet2 getTableInfo(SqlIdentifier table);
    
    /**
     * Keeps the schema part only when SupportsMultipleCatalogs is set and the table part only when
     * SupportsMultipleSchemas is set; the last name part is always kept.
     */
    protected SqlIdentifier normalizeName(SqlIdentifier table)
    {
      String s = null;
      String s1 = null;
      if (ClassCache.current.getBoolean(ConfigKey.SupportsMultipleCatalogs, false)) {
        s = table.getSchema();
      }
      if (ClassCache.current.getBoolean(ConfigKey.SupportsMultipleSchemas, false)) {
        s1 = table.getTable();
      }
      return new SqlIdentifier(s, s1, table.getColumn());
    }
    
    /**
     * Decides whether update batches are split into time windows. Without a date column there are
     * no windows. Multi-table grouped queries always use them, and otherwise the table uses them
     * unless it is listed in IgnoreIntervalsOnInitialReplicate, compared case-insensitively.
     */
    private boolean usesIntervals()
      throws Exception
    {
      if (getDateColumn() == CacheSyncCommand.NO_COLUMN) {
        return false;
      }
      AbstractStatement statement = getQuery();
      if ((statement instanceof GroupedQuery))
      {
        GroupedQuery grouped = (GroupedQuery)statement;
        if (grouped.getTables().size() > 1) {
          return true;
        }
      }
      String s = statement.getTable().getColumn().toLowerCase();
      String[] ss = ClassCache.current.getArray(ConfigKey.IgnoreIntervalsOnInitialReplicate);
      if (ss != null)
      {
        String[] ss1 = ss;
        for (String s1 : ss1) {
          if (s1.toLowerCase().equals(s)) {
            return false;
          }
        }
      }
      return true;
    }
    
    /**
     * Builds the single deleted-rows batch. It returns null on a first sync, when
     * ReplicationSupportDeleted is off, when skipDeleted, dropExisting or withTruncate is set,
     * when there is no date column or table name, or when the table's SupportGetDeleted property
     * is false.
     */
    private Batch buildDeletedBatch(Context3 modifiedDateTime)
      throws Exception
    {
      if (modifiedDateTime == null) {
        return null;
      }
      if (!ClassCache.current.getBoolean(ConfigKey.ReplicationSupportDeleted, false)) {
        return null;
      }
      if ((config.skipDeleted) || (config.dropExisting) || (config.withTruncate)) {
        return null;
      }
      QualifiedObject sqlColumn = getDateColumn();
      if (sqlColumn == CacheSyncCommand.NO_COLUMN) {
        return null;
      }
      SqlIdentifier tableName = getTableName();
      if (tableName == null) {
        return null;
      }
      TableInfo3 info = owner.findTable(tableName);
      if ((info != null) && 
        (!StringUtil.toBoolean(info.getProperty("SupportGetDeleted"), true))) {
        return null;
      }
      // The deleted-rows window is clamped to at most 28 days back. For example, if the last sync
      // was 40 days ago, only deletions newer than now minus 28 days are requested. Context3 is
      // copied first so that the stored status value is not altered.
      Context3 synced = new Context3(modifiedDateTime.getDate());
      
      Context3 expiration = Context3.now();
      expiration.addDays(-28);
      if (synced.compareTo(expiration) < 0) {
        synced = expiration;
      }
      // Selects deleted rows whose date column is greater than @p1 and targets the cache table;
      // the batch has no end date and hasMore is false, so it runs once.
      GetDeletedStatement select = new GetDeletedStatement(null);
      select.setTable(tableName);
      select.setWhere(new BinaryExpression2(sqlColumn, ComparisonOperator.BIGGER, new ResourceBinding("@p1")));
      
      SqlBuilder builder = SqlBuilder.create();
      CommandRequest request = new CommandRequest(null);
      request.setTarget(getCacheTable());
      request.setSource(select);
      builder.append((AbstractStatement)request);
      
      SqlStatement sql = SqlStatement.parse(builder.toSql());
      return new Batch(sql, synced, null, false);
    }
    
    /**
     * Builds the first update batch and chooses its lower bound. For interval sources the bound is
     * the last sync time, else ReplicateStartDate, else the table minimum. Other sources use only
     * the last sync time. When the interval fits before endDate the window is closed and hasMore
     * is set. For example, start T with interval 60 and endDate later than T+60 gives the range
     * above T up to T+60.
     */
    private Batch buildUpdateBatch(Context3 synced) throws Exception {
      if (getQuery().getColumns().size() == 0)
      {
        // A source with no selected columns gets no update batch, so replicate runs no update loop
        // for it.
        return null;
      }
      boolean hasMore = false;
      
      Context3 endDate = null;
      ComparisonOperator operator = ComparisonOperator.BIGGER;
      Context3 startDate;
      if (usesIntervals()) {
        if (synced == null) {
          startDate = owner.startTimeFor(this);
          if (startDate == null) {
            startDate = owner.queryMinTime(this);
            // The first load includes rows equal to the table minimum; every later window uses
            // strictly greater, because the previous window already included its end value.
            operator = ComparisonOperator.BIGGER_EQUAL;
          }
        } else {
          startDate = synced;
        }
        if (startDate != null) {
          Context3 maxEndDate = owner.offsetDate(startDate, config.getReplicateIntervalInMinutes());
          if (maxEndDate != null)
          {
            endDate = maxEndDate;
            hasMore = true;
          }
        }
      } else {
        startDate = synced;
      }
      CommandRequest select = new CommandRequest(null);
      select.setTarget(getCacheTable());
      
      AbstractStatement statement = getQuery();
      
      BinaryExpression2 expr1 = null;
      BinaryExpression2 expr2 = null;
      QualifiedObject column = getDateColumn();
      if (column != CacheSyncCommand.NO_COLUMN) {
        // Fails when the user's WHERE clause already filters on the date column, since the time
        // bounds are added here.
        checkWhereColumns(getQuery().getWhere(), column.getName());
        if (startDate != null)
        {
          expr1 = new BinaryExpression2(column, operator, new ResourceBinding("@p1"));
          if (endDate != null) {
            expr2 = new BinaryExpression2(column, ComparisonOperator.SMALLER_EQUAL, new ResourceBinding("@p2"));
          }
        }
        // setWhere changes the source's own query object, which is why the user's clause is kept
        // in userWhere first.
        Expression where = statement.getWhere();
        userWhere = where;
        if ((expr1 != null) && (expr2 != null))
        {
          if (where == null) {
            where = new LogicalExpression2(expr1, LogicalOp.And, expr2);
          } else {
            where = new LogicalExpression2(where, LogicalOp.And, new LogicalExpression2(expr1, LogicalOp.And, expr2));
          }
        }
        else if (expr1 != null)
        {
          if (where == null) {
            where = expr1;
          } else {
            where = new LogicalExpression2(where, LogicalOp.And, expr1);
          }
        }
        else if (expr2 != null)
        {
          if (where == null) {
            where = expr2;
          } else {
            where = new LogicalExpression2(where, LogicalOp.And, expr2);
          }
        }
        statement.setWhere(where);
      }
      select.setSource(statement);
      
      SqlBuilder builder = SqlBuilder.create();
      builder.append((AbstractStatement)select);
      
      SqlStatement sql = SqlStatement.parse(builder.toSql());
      return new Batch(sql, startDate, endDate, hasMore);
    }
    
    /**
     * Builds the window that follows batch, starting at its end. It returns null for sources
     * without a date column or when batch was the last window, which ends the loop in replicate.
     */
    private Batch buildNextBatch(Batch batch) throws Exception {
      QualifiedObject column = getDateColumn();
      if (column == CacheSyncCommand.NO_COLUMN) {
        return null;
      }
      if (!batch.hasMore) {
        return null;
      }
      Context3 startDate = batch.endDate;
      Context3 endDate = null;
      boolean hasMore = false;
      Context3 maxEndDate = owner.offsetDate(startDate, config.getReplicateIntervalInMinutes());
      if (maxEndDate != null)
      {
        endDate = maxEndDate;
        hasMore = true;
      }
      SqlStatement query;
      if ((startDate != null) && (endDate != null))
      {
        if (cachedQuery == null)
        {
          ResourceBinding startParam = new ResourceBinding("@p1");
          ResourceBinding endParam = new ResourceBinding("@p2");
          
          BinaryExpression2 lower = new BinaryExpression2(column, ComparisonOperator.BIGGER, startParam);
          BinaryExpression2 upper = new BinaryExpression2(column, ComparisonOperator.SMALLER_EQUAL, endParam);
          cachedQuery = buildQuery(batch, new LogicalExpression2(lower, LogicalOp.And, upper));
        }
        query = cachedQuery;
      }
      else if (startDate != null)
      {
        query = buildQuery(batch, new BinaryExpression2(column, ComparisonOperator.BIGGER, new ResourceBinding("@p1")));
      }
      else
      {
        query = buildQuery(batch, null);
      }
      // Follow-up window bounds follow the same convertdatetimetogmt rule that refreshContext
      // applied to the configured dates.
      if (owner.connection.getBooleanProperty("convertdatetimetogmt", false))
      {
        if (startDate != null) {
          startDate = startDate.toUtc();
        }
        if (endDate != null) {
          endDate = endDate.toUtc();
        }
      }
      return new Batch(query, startDate, endDate, hasMore);
    }
    
    /**
     * Clones the cached statement from the batch's query so the template is not altered. It then
     * ANDs the user's WHERE with the new time filter, using whichever one alone is non-null.
     */
    private SqlStatement buildQuery(Batch batch, Expression where) throws Exception {
      CommandRequest select = (CommandRequest)batch.query.getCache().clone();
      select.getSource().setWhere(userWhere == null ? where : (where == null ? userWhere : new LogicalExpression2(userWhere, LogicalOp.And, where)));
      SqlBuilder builder = SqlBuilder.create();
      builder.append((AbstractStatement)select);
      return SqlStatement.parse(builder.toSql());
    }
    
    /**
     * Re-initializes the shared command for each window with the batch SQL and session string;
     * verbose follows hasMore and schema carries the date column name when there is one.
     */
    private void configureCommand(CacheStatement command, String s, Batch batch, boolean originalSync) {
      if (batch != null)
      {
        command.init(owner.connection, batch.query, 1);
        command.options.connectionString = s;
        command.options.verbose = batch.hasMore;
        QualifiedObject column = getDateColumn();
        if (column != CacheSyncCommand.NO_COLUMN) {
          command.options.schema = column.getName();
        }
        // Follow-up batches clear the first-batch-only flags
        if (!originalSync)
        {
          // AND with -2 clears only the lowest bit of each mask and keeps the others.
          command.options.optionMask &= -2;
          command.options.flagMask &= -2;
        }
      }
    }
    
    /**
     * Walks AND/OR, NOT and binary comparisons recursively; other expression kinds are not
     * inspected. With date column ModifiedAt, "Status = 'A' AND ModifiedAt > x" fails.
     */
    private void checkWhereColumns(AbstractValue expr, String s) throws Exception {
      if (expr != null) {
        if ((expr instanceof LogicalExpression2)) {
          LogicalExpression2 logical = (LogicalExpression2)expr;
          checkWhereColumns(logical.getLeft(), s);
          checkWhereColumns(logical.getRight(), s);
        } else if ((expr instanceof NegatedExpression)) {
          checkWhereColumns(((NegatedExpression)expr).getOperand(), s);
        } else if ((expr instanceof BinaryExpression2)) {
          BinaryExpression2 binary = (BinaryExpression2)expr;
          checkColumnNotInWhere(binary.getLeft(), s);
          checkColumnNotInWhere(binary.getRight(), s);
        }
      }
    }
    
    private void checkColumnNotInWhere(AbstractValue expr, String s) throws FunctionException
    {
      // Only plain column references are checked, by case-insensitive name.
      if ((expr != null) && ((expr instanceof QualifiedObject)) && 
        (StringUtil.equalsIgnoreCase(((QualifiedObject)expr).getName(), s))) {
        throw Messages2.error("ReplicationException", "The column [{0}] is not allowed in the WHERE clause of a replication", new Object[] { s });
      }
    }
  }

  /**
   * Replicates one named table or view by selecting every metadata column from it.
   */
  class TableNameSource extends CacheSyncCommand.TableSource
  {
    private ColumnSet2 info;
    private GroupedQuery changeQuery;
    
    public TableNameSource(CacheSyncCommand owner, SqlIdentifier table)
    {
      super(owner, table);
    }
    
    @Override
    public void prepare() throws Exception
    {
      // Each column is qualified with the normalized table name, and super.prepare runs last so it
      // can reset dateColumn after the query is built.
      info = owner.getTableInfo(table);
      catalogTable = normalizeName(table);
      
      changes = new ExpressionList();
      for (ColumnInfo2 column : info.buildIndex()) {
        changes.add(new ColumnRef4(normalizeName(table), column.getName()));
      }
      changeQuery = new GroupedQuery(null);
      changeQuery.setTable(catalogTable);
      changeQuery.setColumns(changes);
      
      super.prepare();
    }
    
    @Override
    public void removeColumn(String s) throws Exception
    {
      // Matching is case-insensitive; an unknown column name is ignored.
      QualifiedObject sqlColumn = findColumn(s);
      if (sqlColumn != null) {
        changes.remove(sqlColumn);
      }
    }
    
    @Override
    public SqlIdentifier getTableName()
    {
      return catalogTable;
    }
    
    @Override
    public AbstractStatement getQuery()
    {
      return changeQuery;
    }
    
    @Override
    public SqlIdentifier getCacheTable()
    {
      return cacheTable;
    }
    
    @Override
    public QualifiedObject getDateColumn()
    {
      // Computed lazily once: the first time-check column present in the table, or NO_COLUMN when
      // none exists.
      if (dateColumn == null)
      {
        String[] timeColumns = owner.getTimeCheckColumns(table);
        
        ColumnSet2 columnSet = getTableInfo(null);
        for (String s : timeColumns) {
          if (columnSet.hasColumn(s))
          {
            dateColumn = new ColumnRef4(s);
            break;
          }
        }
        if (dateColumn == null) {
          dateColumn = CacheSyncCommand.NO_COLUMN;
        }
      }
      return dateColumn;
    }
    
    @Override
    protected ColumnSet2 getTableInfo(SqlIdentifier table)
    {
      return info;
    }
    
    private QualifiedObject findColumn(String s) {
      for (QualifiedObject change : changes) {
        if (StringUtil.equalsIgnoreCase(s, change.getName())) {
          return change;
        }
      }
      return null;
    }
  }
  
  /**
   * Replicates the result of a user query into a cache table named by the statement.
   */
  class QueryTableSource extends CacheSyncCommand.TableSource
  {
    private AbstractStatement query;
    private Hashtable<String, ColumnSet2> columnInfo;
    
    public QueryTableSource(CacheSyncCommand owner, String name, AbstractStatement query)
    {
      super(owner, new SqlIdentifier(name));
      this.query = query;
    }
    
    @Override
    public void prepare() throws Exception
    {
      // Column metadata is keyed by lowercase table name, matching the lookup in getTableInfo.
      columnInfo = owner.getColumnInfo(query);
      
      changes = new ExpressionList();
      for (QualifiedObject column : query.getColumns()) {
        // Columns are cloned so the change list does not share objects with the query.
        changes.add((QualifiedObject)column.clone());
      }
      super.prepare();
    }
    
    @Override
    public void removeColumn(String s)
      throws Exception
    {}
    
    @Override
    public SqlIdentifier getTableName()
    {
      // Multi-table queries have no single table name, so buildDeletedBatch returns null for them.
      if (((query instanceof GroupedQuery)) && (((GroupedQuery)query).getTables().size() > 1)) {
        return null;
      }
      return query.getTable();
    }
    
    @Override
    public AbstractStatement getQuery()
    {
      return query;
    }
    
    @Override
    public SqlIdentifier getCacheTable()
    {
      return cacheTable;
    }
    
    /**
     * Checks each table in the query and takes that table's first time-check column that exists.
     * An explicitly selected column is cloned and used. Otherwise, if a wildcard covers that
     * table, a reference is built from the metadata name, qualified only when there are several
     * tables. NO_COLUMN is stored when no table gives a column.
     */
    @Override
    public QualifiedObject getDateColumn()
    {
      AbstractStatement statement;
      if (dateColumn == null) {
        statement = getQuery();
        ExpressionList<SqlIdentifier> ids;
        if ((statement instanceof GroupedQuery)) {
          ids = ((GroupedQuery)statement).getTables();
        } else {
          ids = new ExpressionList();
          ids.add(statement.getTable());
        }
        for (SqlIdentifier id : ids)
        {
          String[] timeColumns = owner.getTimeCheckColumns(id);
          
          ColumnSet2 columns = getTableInfo(id);
          for (String s : timeColumns) {
            if (columns.hasColumn(s))
            {
              QualifiedObject column = statement.findColumn(id.getAlias(), s);
              if (column != null)
              {
                dateColumn = ((QualifiedObject)column.clone());
                break;
              }
              if (hasTimeColumn(statement, id)) {
                try {
                  String str = columns.getColumnName(s);
                  SqlIdentifier table = ids.size() > 1 ? id : null;
                  dateColumn = new ColumnRef4(table, str);
                }
                catch (FunctionException ex)
                {
                  if (logger != null) {
                    logger.onText(2, "", StringUtil.getMessage(ex));
                  }
                }
              }
              // Only the table's first existing time-check column is tried; if it cannot be used,
              // the search moves to the next table.
              break;
            }
          }
          if (dateColumn != null) {
            break;
          }
        }
        if (dateColumn == null) {
          dateColumn = CacheSyncCommand.NO_COLUMN;
        }
      }
      return dateColumn;
    }
    
    @Override
    protected ColumnSet2 getTableInfo(SqlIdentifier table)
    {
      // Lowercased to match the keys loaded in prepare; an unknown table gives null.
      String name = table.getColumn().toLowerCase();
      if (columnInfo.containsKey(name)) {
        return columnInfo.get(name);
      }
      return null;
    }
    
    /**
     * True when the select list has an unqualified wildcard or a qualified one whose alias
     * resolves to this table's name.
     */
    private boolean hasTimeColumn(AbstractStatement statement, SqlIdentifier table) {
      for (QualifiedObject column : statement.getColumns())
      {
        if ((column instanceof WildcardName))
        {
          SqlIdentifier prefix = column.getTable();
          if (prefix == null) {
            return true;
          }
          if (StringUtil.equalsIgnoreCase(statement.resolveAlias(prefix.getColumn()).getColumn(), table.getColumn())) {
            return true;
          }
        }
      }
      return false;
    }
  }
  
  /**
   * One time window of a replicate batch. The SQL and bounds are fixed at construction, while the
   * result fields are filled in by runBatch or runBatches.
   */
  class Batch
  {
    public final SqlStatement query;
    public final Context3 startDate;
    public final Context3 endDate;
    public final boolean hasMore;
    public boolean finished;
    public Context3 maxTime;
    public int rowCount;
    public String errorMessage;
    
    public Batch(SqlStatement query1, Context3 startDate1, Context3 endDate1, boolean hasMore1)
    {
      query = query1;
      startDate = startDate1;
      endDate = endDate1;
      hasMore = hasMore1;
      finished = false;
      maxTime = null;
      rowCount = 0;
      errorMessage = null;
    }
    
    public ParameterList buildParams() {
      ParameterList parameters = new ParameterList();
      if (startDate != null)
      {
        parameters.add(new ParamValue("p1", 93, startDate));
        if (endDate != null)
        {
          parameters.add(new ParamValue("p2", 93, endDate));
        }
      }
      return parameters;
    }
  }
  
  /**
   * Reads the status columns from the first result row only; a missing column or an empty result
   * leaves that field at its default.
   */
  class ResultParser
  {
    public Context3 lastRecordMaxTime;
    public int affectedRows;
    public String errorMessage;
    private QueryResult result;
    
    public ResultParser(QueryResult result1)
    {
      result = result1;
    }
    
    public void parse() throws Exception {
      if (result.next())
      {
        ColumnSet2 columns = new ColumnSet2(result.getMetadata());
        // Columns are found by name, so their position in the result does not matter.
        int colIndex = columns.indexOf("LAST_RECORD_MAX_TIME", null);
        if (colIndex > -1)
        {
          Object obj = result.getObject(colIndex, 93);
          if (obj != null) {
            lastRecordMaxTime = ((Context3)obj);
          }
        }
        colIndex = columns.indexOf("AFFECTED_ROWS", null);
        if (colIndex > -1)
        {
          // Type 4 is the JDBC INTEGER code and 12 below is VARCHAR.
          Object obj = result.getObject(colIndex, 4);
          if (obj != null) {
            affectedRows = ((Integer)obj).intValue();
          }
        }
        colIndex = columns.indexOf("LAST_ERROR_MESSAGE", null);
        if (colIndex > -1)
        {
          errorMessage = ((String)result.getObject(colIndex, 12));
        }
      }
    }
  }
}
