/*
 * Adapts a Session and an AbstractCsvConnection to the ConnectionProperties interface. Most
 * metadata and transaction methods return empty arrays, zero or nothing. execute hands the
 * statement's SQL to the session to translate, then calls needsFullQuery to decide whether to open
 * a result set or run an update. The session is acquired and released in pairs: open and reset
 * acquire, close releases, and execute brackets its own work. On the result-set path,
 * openResultSet takes one extra acquire that stays held while the cursor is in use.
 */
package GardeZa;

import java.sql.ResultSet;

public class SqlDatabase implements ConnectionProperties {
  /**
   * Translates and runs statements; every acquire made here must be matched by a release.
   */
  private Session connection;
  /**
   * Supplies the configuration and the forcesFullQuery flag; setContext replaces it.
   */
  private AbstractCsvConnection command;
  
  public SqlDatabase(AbstractCsvConnection m, Session session) { 
    this.command = m; 
    this.connection = session;
  }

  @Override
  public ConfigSource2 getSourceInfo() {
    return command.getConfig();
  }

  @Override
  public void setParent(EventSink2 events) {
  }

  @Override
  public EventSink2 getParent() {
    return null;
  }

  @Override
  public void setContext(RemoteFileService command) {
    // setContext accepts any RemoteFileService, but anything other than an AbstractCsvConnection
    // fails this cast with ClassCastException.
    this.command = (AbstractCsvConnection)command;
  }

  @Override
  public boolean hasMoreRows() throws Exception {
    return true;
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws Exception {
  }

  @Override
  public void beginTransaction() throws Exception {
  }

  @Override
  public void commit() throws Exception {
  }

  @Override
  public void rollback() throws Exception {
  }

  @Override
  public int getRowCount() throws Exception {
    return 0;
  }

  @Override
  public void setFetchSize(int rows) throws Exception {
  }

  @Override  
  public String[] getCatalogs() throws Exception {
    return new String[0];
  }

  @Override  
  public ParameterSet[] getSchemas(String tableName) throws Exception {
    return new ParameterSet[0];
  }

  @Override  
  public RowSet[] getTables(String catalog, String schema, String table) throws Exception {
    return new RowSet[0];
  }

  @Override  
  public RowSet[] getViews(String catalog, String schema, String table) throws Exception {
    return new RowSet[0];
  }

  @Override
  public Column[] getColumns(String catalog, String schema, String table) throws Exception {
    // Closing brackets are doubled, so a table named a]b becomes [a]]b] and is read as a single
    // identifier.
    SqlText sql = SqlText.parse("SELECT * FROM [" + table.replace("]", "]]") + "]");

    ResultCursor rs = executeQuery(new Query(sql, 1), null, 2);
    
    try {
      Column[] infos = rs.getRows();
      return infos;
    } finally {
      rs.close();
    }
  }

  @Override  
  public ForeignKeyInfo[] getIndexes(String catalog, String schema, String procedure) throws Exception {
    return new ForeignKeyInfo[0];
  }

  @Override
  public IndexInfo[] getProcedures(String catalog, String schema, String table) throws Exception {
    return new IndexInfo[0];
  }
  
  @Override
  public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
    return new ProcedureColumnInfo[0];
  }

  @Override
  public ResultCursor execute(Query runInfo) throws Exception {
    return null;
  }

  @Override
  public ResultCursor execute(Query runInfo, ExecutionContext context, int timeout) throws Exception {
    
    ConnectionState options = connection.getCacheOptions();
    
    // Primary-key enforcement is turned off on the options, which are then written back with
    // setCacheOptions before the session is acquired.
    options.enforcePrimaryKeys = false;
    connection.setCacheOptions(options);
    
    // This acquire is matched by the release in finally; openResultSet acquires a second time, so
    // after a query returns the session stays held once more.
    connection.acquire();
    try {

      SqlText statement = runInfo.getSqlText();
      String task = connection.translate(statement);

      // A select, grouping, ordering, having, limit or a forced full query gets a result set;
      // other statements run as an update and return only the count.
      boolean full = needsFullQuery(statement, command);

      if (full) {
        return openResultSet(connection, command, task, statement.getText(), context, timeout);
      }
      else {
        // Non-query statements return only the affected-row count, wrapped as a cursor.
        int result = connection.executeUpdate(task, context);
        return new ResultSlice(result);
      }

    } finally {
      connection.release();
    }
    
  }

  @Override
  public void cancel() throws Exception {
  }

  @Override
  public void open() throws Exception {
    connection.acquire();
  }

  @Override
  public void reset() throws Exception {
    connection.acquire();
  }

  @Override
  public void close() throws Exception {
    connection.release();
  }

  @Override
  public ConnectionProperties getInner() throws Exception {
    return null;
  }

  public String quoteIdentifier(String name) {
    // The dialect's quoting is preferred; without a session or dialect the name falls back to
    // brackets, for example a]b becomes [a]]b].
    if (connection != null && connection.getDialect() != null)
      return connection.getDialect().quoteIdentifier(name);
    return "[" + name.replace("]", "]]") + "]";
  }

  public String formatType(boolean isfixed, int length, int columnSize, int columnScale, int columnPrecision) {
    if (connection != null && connection.getDialect() != null)
      return connection.getDbSession().typeDeclarationForType(isfixed, length, columnSize, columnScale, columnPrecision);
    // Without a session or dialect, every column type is declared as Text.
    return "Text";
  }

  // The connection stays acquired for the result set; it is only released on failure.
  private static ResultCursor openResultSet(Session connection, AbstractCsvConnection file, String task, String columns, ExecutionContext context, int msTimeout) throws Exception {

    try {
      
      // If queryCache throws, this extra acquire is undone in the catch; on success the caller's
      // cursor keeps it.
      connection.acquire();
      ResultSet set = connection.queryCache(task, msTimeout, context);
      return new ResultSetImpl(null, set, -1, null);

    } catch (Exception e) {
      connection.release();
      throw e;
    }
    
  }

  private static boolean needsFullQuery(SqlText q, AbstractCsvConnection command) {
    // The connection's flag is checked first and overrides the statement's contents.
    if (command.forcesFullQuery())
      return true;
      
    if (q.getGroupBy() != null || q.getOrderBy() != null || q.getHaving() != null || q.getLimit() != null)
      return true;

    // Any statement with a select part gets a result set, so the clause checks above only decide
    // for statements without one.
    if (q.getSelect() != null)
      return true;

    return false;
  }
  
}
