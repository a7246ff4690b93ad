package LanneTro;

/**
 * A data provider as the statements use it: it holds the settings of its driver, opens the data
 * source, lists its catalogs, schemas, tables, views, columns, indexes and procedures, runs
 * statements and controls transactions. A wrapping provider hands on to getDelegate.
 */
public interface Connection3 {

  public ConfigContext getConfigContext();

  /**
   * The statement or provider above this one; the walk up the parents ends at the statement.
   */
  public void setParent(ConnectionProperties2 parent);

  public ConnectionProperties2 getParent();

  public void setConnection(Connection6 connection);

  public boolean getAutoCommit() throws Exception;

  public void setAutoCommit(boolean autoCommit) throws Exception;

  public void beginTransaction() throws Exception;

  public void commit() throws Exception;

  public void rollback() throws Exception;

  public int getTransactionIsolation() throws Exception;

  public void setTransactionIsolation(int level) throws Exception;

  public void clearWarnings() throws Exception;

  public String[] getCatalogs() throws Exception;

  public TableInfo[] getSchemas(String catalog) throws Exception;

  public TableInfo3[] getTables(String catalog, String schema, String table) throws Exception;

  public TableInfo3[] getViews(String catalog, String schema, String view) throws Exception;

  public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception;

  public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception;

  public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;

  public ProcedureParamInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception;

  public QueryResult execute(CallContext call) throws Exception;

  public QueryResult execute(CallContext call, ParameterList params, int mode) throws Exception;

  public void open() throws Exception;

  public void close() throws Exception;

  public void cancel() throws Exception;

  /**
   * Prepares the call; null when the provider does not prepare statements.
   */
  public QueryResult prepare(CallContext call) throws Exception;

  /**
   * Writes out what the provider still holds.
   */
  public void flush() throws Exception;

  /**
   * Frees what the provider holds for the current use, as when a pooled connection is returned.
   */
  public void release() throws Exception;

  /**
   * The wrapped provider, or null for the innermost one.
   */
  public Connection3 getDelegate() throws Exception;

  public default void setOwner(Connection6 owner) { setConnection(owner); }

  public default void ping() throws Exception { flush(); }

  /**
   * Makes the provider ready for another use, as when a pooled connection is taken again: a
   * wrapping provider resets the one it wraps.
   */
  public default void reset() throws Exception {
    Connection3 delegate = getDelegate();
    if (delegate != null)
      delegate.reset();
  }

  /**
   * Reloads what the provider read of its source: a wrapping provider refreshes the one it wraps.
   */
  public default void refresh() throws Exception {
    Connection3 delegate = getDelegate();
    if (delegate != null)
      delegate.refresh();
  }

  /**
   * Makes the statement the parent of this provider, as a handle opened for it.
   */
  public default void attach(BaseStatement statement) { setParent(statement); }

  public default boolean isAutoCommit() throws Exception { return getAutoCommit(); }

  public default void commitTransaction() throws Exception { commit(); }

  public default void rollbackTransaction() throws Exception { rollback(); }

  public default int getIsolationLevel() throws Exception { return getTransactionIsolation(); }

  public default void setIsolationLevel(int level) throws Exception { setTransactionIsolation(level); }

  public default TableInfo3[] fetchTables(String catalog, String schema, String table) throws Exception { return getTables(catalog, schema, table); }

  public default TableInfo3[] fetchViews(String catalog, String schema, String view) throws Exception { return getViews(catalog, schema, view); }

  public default ColumnInfo2[] fetchColumns(String catalog, String schema, String table) throws Exception { return getColumns(catalog, schema, table); }

  public default IndexInfo[] fetchIndexes(String catalog, String schema, String table) throws Exception { return getIndexes(catalog, schema, table); }

  public default ProcedureInfo[] fetchProcedures(String catalog, String schema, String procedure) throws Exception { return getProcedures(catalog, schema, procedure); }

  public default ProcedureParamInfo[] fetchProcedureParams(String catalog, String schema, String procedure) throws Exception { return getProcedureParameters(catalog, schema, procedure); }

  public default QueryResult executeQuery(CallContext call) throws Exception { return execute(call); }

  public default QueryResult executeStatement(CallContext call, ParameterList params, int mode) throws Exception { return execute(call, params, mode); }

  public default QueryResult executeCommand(CallContext call, ParameterList params, int mode) throws Exception { return execute(call, params, mode); }

  public default QueryResult prepareCommand(CallContext call) throws Exception { return prepare(call); }

  public default void connect() throws Exception { open(); }

  public default void disconnect() throws Exception { close(); }

  // The implementations and their callers give the members above further names: one line each
  // hands on to the member.

  public default void setListener(ConnectionProperties2 parent) { setParent(parent); }

  public default ConnectionProperties2 getListener() { return getParent(); }

  public default void setSession(RedisSession connection) { setConnection(connection); }

  public default void setContext(RedisSession connection) { setConnection(connection); }

  public default void setDataConnection(RedisSession connection) { setConnection(connection); }

  public default String[] getCatalogs3() throws Exception { return getCatalogs(); }

  public default TableInfo[] getSchemas3(String catalog) throws Exception { return getSchemas(catalog); }

  public default TableInfo3[] getTables3(String catalog, String schema, String table) throws Exception { return getTables(catalog, schema, table); }

  public default TableInfo3[] getViews3(String catalog, String schema, String view) throws Exception { return getViews(catalog, schema, view); }

  public default ColumnInfo2[] getColumns3(String catalog, String schema, String table) throws Exception { return getColumns(catalog, schema, table); }

  public default ProcedureInfo[] getProcedures3(String catalog, String schema, String procedure) throws Exception { return getProcedures(catalog, schema, procedure); }

  public default ProcedureParamInfo[] getProcedureParameters3(String catalog, String schema, String procedure) throws Exception { return getProcedureParameters(catalog, schema, procedure); }

  public default QueryResult executeCommand(CallContext call) throws Exception { return execute(call); }

  public default QueryResult executeQuery(CallContext call, ParameterList params, int mode) throws Exception { return execute(call, params, mode); }

  public default QueryResult executeQuery(PreparedHandle call) throws Exception { return execute(call); }

  public default QueryResult executeCommand(PreparedHandle call) throws Exception { return execute(call); }

  public default QueryResult openCursor(PreparedHandle call) throws Exception { return execute(call); }

  public default QueryResult resolveAndExecute(PreparedHandle call, ParameterList params, int mode) throws Exception { return execute(call, params, mode); }

  public default QueryResult executeBatch(PreparedHandle call, ParameterList params, int mode) throws Exception { return execute(call, params, mode); }

  public default QueryResult openQuery(PreparedHandle call, ParameterList params, int mode) throws Exception { return execute(call, params, mode); }

  public default ColumnInfo2[] describeTable(String catalog, String schema, String table) throws Exception { return getColumns(catalog, schema, table); }

  public default ConfigContext getMetadata() { return getConfigContext(); }

  public default ConfigContext getInfo() { return getConfigContext(); }

  public default Connection3 duplicate() throws Exception { return getDelegate(); }

  /**
   * Tests the connection by opening it; a source that cannot be reached throws.
   */
  public default void testConnection() throws Exception { open(); }
}
