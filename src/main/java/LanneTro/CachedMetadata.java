/*
 * Serves database metadata (tables, views, columns, procedures and procedure parameters) from
 * cache tables in a separate store, asking the wrapped Connection3 only when the cache returns no
 * rows and then writing that answer back. Each metadata call opens the store named by the
 * connection's settings, builds a case-insensitive WHERE clause from the non-null filters, runs it
 * through replaceMatchingRows, decodes rows with a mapper and closes the store in a finally block.
 * Transaction, execute and lifecycle calls pass straight to the delegate, with fixed defaults when
 * there is none. The connection field must be set, by the first constructor or setConnection,
 * before any metadata or config call, since those read their settings from it.
 */
package LanneTro;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Connection wrapper that keeps table, view, column and procedure metadata
 * in a cache store and asks the wrapped connection only on a cache miss.
 */
public class CachedMetadata implements Connection3
{

  /**
   * Source of cache settings and identifier-case properties; the single-argument constructor
   * leaves it null until setConnection is called.
   */
  private RedisConnection2 connection;
  /**
   * Receives every non-cached call and every cache miss; the metadata methods call it directly on
   * a miss.
   */
  private Connection3 delegate;
  private ConnectionProperties2 listener;

  public CachedMetadata(RedisSession connection,
                          Connection3 delegate)
  {
    // The cast requires the session to be a RedisConnection2; any other type fails here with
    // ClassCastException.
    this.connection = (RedisConnection2) connection;
    this.delegate = delegate;
  }

  public CachedMetadata(Connection3 inner)
  {
    this.delegate = inner;
  }

  @Override
  public void setParent(ConnectionProperties2 listener)
  {
    this.listener = listener;
  }

  @Override
  public ConnectionProperties2 getParent()
  {
    return listener;
  }

  @Override
  public ConfigContext getConfigContext()
  {
    return connection.getConfigContext();
  }

  @Override
  public void setConnection(Connection6 connection)
  {
    // Same cast rule as the first constructor.
    this.connection = (RedisConnection2) connection;
  }

  @Override
  public boolean getAutoCommit()
    throws Exception
  {
    // With no delegate, auto-commit reports true and isolation (below) reports 0.
    return delegate != null ? delegate.isAutoCommit() : true;
  }

  @Override
  public void setAutoCommit(boolean autoCommit)
    throws Exception
  {
    if (delegate != null)
      delegate.setAutoCommit(autoCommit);
  }

  @Override
  public void commit()
    throws Exception
  {
    if (delegate != null)
      delegate.commit();
  }

  @Override
  public void rollback()
    throws Exception
  {
    if (delegate != null)
      delegate.rollback();
  }

  @Override
  public void beginTransaction()
    throws Exception
  {
    if (delegate != null)
      delegate.beginTransaction();
  }

  @Override
  public int getTransactionIsolation()
    throws Exception
  {
    return delegate != null ? delegate.getTransactionIsolation() : 0;
  }

  @Override
  public void setTransactionIsolation(int level)
    throws Exception
  {
    if (delegate != null)
      delegate.setTransactionIsolation(level);
  }

  @Override
  public void clearWarnings()
    throws Exception
  {
  }

  @Override
  public String[] getCatalogs()
    throws Exception
  {
    return delegate != null ? delegate.getCatalogs() : new String[0];
  }

  @Override
  public TableInfo[] getSchemas(String catalog)
    throws Exception
  {
    return delegate != null ? delegate.getSchemas(catalog) : new TableInfo[0];
  }

  @Override
  public TableInfo3[] getTables(String catalog,
                            String schema,
                            String table)
    throws Exception
  {
    // Cache lookup: rows matching catalog and schema are read from the cache store; only if none
    // come back is the wrapped connection asked and its answer written to the cache. A table
    // argument bypasses the cache.
    CacheManager settings = connection.getSettingsSource();
    // openStore yields null on any failure; the lookup then reports a miss and writeRows does
    // nothing, so the call falls through to the delegate uncached.
    JdbcCommand db = openStore(settings.getCacheDriver(), settings.getCacheConnectionString());
    TableInfo3[] tables = null;
    try
    {
      TableInfoMapper mapper = new TableInfoMapper();
      ParameterList params = new ParameterList();
      StringBuilder clause = new StringBuilder();
      // Example: catalog "Sales" and schema "dbo" give "LOWER(catalogname) = x AND
      // LOWER(schemaname) = x", with x from placeholder(), and parameters p1 = "sales", p2 =
      // "dbo"; a null argument adds no condition.
      appendFilter(clause, params, "catalogname", catalog);
      appendFilter(clause, params, "schemaname", schema);
      // A non-null table name skips both the cache read and the cache write, so filtered lookups
      // always reach the delegate.
      if (table == null && replaceMatchingRows(db, "sys_tables", clause.toString(), params))
        tables = readTables(db, mapper);
      if (tables == null)
      {
        tables = delegate.getTables(catalog, schema, table);
        if (table == null)
          writeRows(db, "sys_tables", mapper, tables);
      }
      return tables;
    }
    finally
    {
      // The store is closed even when the delegate or the cache write throws.
      if (db != null)
        db.close();
    }
  }

  @Override
  public TableInfo3[] getViews(String catalog,
                               String schema,
                               String table)
    throws Exception
  {
    CacheManager settings = connection.getSettingsSource();
    JdbcCommand db = openStore(settings.getCacheDriver(), settings.getCacheConnectionString());
    TableInfo3[] views = null;
    try
    {
      TableInfoMapper mapper = new TableInfoMapper();
      ParameterList params = new ParameterList();
      StringBuilder clause = new StringBuilder();
      appendFilter(clause, params, "catalogname", catalog);
      appendFilter(clause, params, "schemaname", schema);
      // Same cache rules as getTables, against the sys_views table.
      if (table == null && replaceMatchingRows(db, "sys_views", clause.toString(), params))
        views = readTables(db, mapper);
      if (views == null)
      {
        views = delegate.getViews(catalog, schema, table);
        if (table == null)
          writeRows(db, "sys_views", mapper, views);
      }
      return views;
    }
    finally
    {
      if (db != null)
        db.close();
    }
  }

  @Override
  public ColumnInfo2[] getColumns(String catalog,
                                   String schema,
                                   String table)
    throws Exception
  {
    CacheManager settings = connection.getSettingsSource();
    JdbcCommand db = openStore(settings.getCacheDriver(), settings.getCacheConnectionString());
    ColumnInfo2[] columns = null;
    try
    {
      ColumnInfoSchema mapper = new ColumnInfoSchema();
      ParameterList params = new ParameterList();
      StringBuilder clause = new StringBuilder();
      appendFilter(clause, params, "catalogname", catalog);
      appendFilter(clause, params, "schemaname", schema);
      // Unlike tables and views, the table name is part of the cache filter, so columns are cached
      // per table and the cache is used even when a table is given.
      appendFilter(clause, params, "tablename", table);
      if (replaceMatchingRows(db, "sys_tablecolumns", clause.toString(), params))
        columns = readColumns(db, mapper);
      if (columns == null)
      {
        columns = delegate.getColumns(catalog, schema, table);
        writeRows(db, "sys_tablecolumns", mapper, columns);
      }
      return columns;
    }
    finally
    {
      if (db != null)
        db.close();
    }
  }

  @Override
  public IndexInfo[] getIndexes(String catalog,
                                String schema,
                                String table)
    throws Exception
  {
    // Indexes are neither cached nor forwarded; the result is always empty.
    return new IndexInfo[0];
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog,
                                         String schema,
                                         String procedure)
    throws Exception
  {
    CacheManager settings = connection.getSettingsSource();
    JdbcCommand db = openStore(settings.getCacheDriver(), settings.getCacheConnectionString());
    ProcedureInfo[] procedures = null;
    try
    {
      TransferCallback mapper = new TransferCallback();
      ParameterList params = new ParameterList();
      StringBuilder clause = new StringBuilder();
      appendFilter(clause, params, "catalogname", catalog);
      appendFilter(clause, params, "schemaname", schema);
      // Procedures follow the getTables rules: a procedure name bypasses the cache.
      if (procedure == null && replaceMatchingRows(db, "sys_sps", clause.toString(), params))
        procedures = readProcedures(db, mapper);
      if (procedures == null)
      {
        procedures = delegate.getProcedures(catalog, schema, procedure);
        if (procedure == null)
          writeRows(db, "sys_sps", mapper, procedures);
      }
      return procedures;
    }
    finally
    {
      if (db != null)
        db.close();
    }
  }

  @Override
  public ProcedureParamInfo[] getProcedureParameters(String catalog,
                                               String schema,
                                               String procedure)
    throws Exception
  {
    CacheManager settings = connection.getSettingsSource();
    JdbcCommand db = openStore(settings.getCacheDriver(), settings.getCacheConnectionString());
    ProcedureParamInfo[] params = null;
    try
    {
      ColumnDescriptorMapper mapper = new ColumnDescriptorMapper();
      ParameterList filters = new ParameterList();
      StringBuilder clause = new StringBuilder();
      // Catalog, schema and procedure name all filter this cache.
      appendFilter(clause, filters, "catalogname", catalog);
      appendFilter(clause, filters, "schemaname", schema);
      appendFilter(clause, filters, "procedurename", procedure);
      // As with columns, the cache is read and filled even for a specific procedure.
      if (replaceMatchingRows(db, "sys_spparams", clause.toString(), filters))
        params = readProcedureParams(db, mapper);
      if (params == null)
      {
        params = delegate.getProcedureParameters(catalog, schema, procedure);
        writeRows(db, "sys_spparams", mapper, params);
      }
      return params;
    }
    finally
    {
      if (db != null)
        db.close();
    }
  }

  @Override
  public QueryResult execute(CallContext stmt)
    throws Exception
  {
    // Without a delegate, execute and prepare return null.
    return delegate != null ? delegate.execute(stmt) : null;
  }

  @Override
  public QueryResult execute(CallContext stmt,
                                   ParameterList params,
                                   int behavior)
    throws Exception
  {
    return delegate != null ? delegate.execute(stmt, params, behavior) : null;
  }

  @Override
  public void open()
    throws Exception
  {
    if (delegate != null)
      delegate.open();
  }

  @Override
  public void close()
    throws Exception
  {
    if (delegate != null)
      delegate.close();
  }

  @Override
  public void cancel()
    throws Exception
  {
    if (delegate != null)
      delegate.cancel();
  }

  @Override
  public QueryResult prepare(CallContext stmt)
    throws Exception
  {
    return delegate != null ? delegate.prepare(stmt) : null;
  }

  @Override
  public void flush()
    throws Exception
  {
    if (delegate != null)
      delegate.flush();
  }

  @Override
  public void release()
    throws Exception
  {
    if (delegate != null)
      delegate.release();
  }

  @Override
  public Connection3 getDelegate()
    throws Exception
  {
    return delegate;
  }

  /**
   * Any exception while opening is swallowed and reported as null, which the callers treat as no
   * cache.
   */
  private JdbcCommand openStore(String providerName,
                                  String connectionString)
  {
    try
    {
      return CacheTableUtils.open(providerName, connectionString, connection.getSettingsSource().getCacheOptions());
    }
    catch (Exception ignore)
    {
      return null;
    }
  }

  /**
   * Returns true once the select over the cache table has been prepared with the filter parameters
   * and executed; the caller then reads its rows from the same command. It returns false when
   * there is no store, the table name is empty or the cache table does not exist.
   */
  private boolean replaceMatchingRows(JdbcCommand db,
                                        String table,
                                        String where,
                                        ParameterList params)
  {
    if (table == null || table.length() == 0 || db == null)
      return false;
    if (where == null)
      where = "";
    // The identifier-case properties fold both the table name and the whole WHERE text, including
    // the LOWER calls and column names; uppercase wins if both are set.
    if (connection.getBooleanProperty("storesuppercaseidentifiers", false))
    {
      table = table.toUpperCase();
      where = where.toUpperCase();
    }
    else if (connection.getBooleanProperty("storeslowercaseidentifiers", false))
    {
      table = table.toLowerCase();
      where = where.toLowerCase();
    }

    SqlIdentifier cacheTable = new SqlIdentifier(table);
    try
    {
      // A missing cache table is a plain miss, not an error.
      if (!CacheTableUtils.tableExists(db, cacheTable))
        return false;

      Object rs = null;
      db.prepare(CacheTableUtils.buildSelect(db, cacheTable, where), false);
      // Parameters are bound in list order, matching the order in which appendFilter added the
      // conditions.
      for (ParamValue param : params)
        db.addParameter(new TypedValue(param.getName(), param.getType(), param.getValue()));
      db.executeUpdate();
      return true;
    }
    catch (Exception ex)
    {
      try
      {
        // On failure the cache table is dropped unless its name begins with "sys_"; either way the
        // result is a miss, and an error during the drop is swallowed too.
        if (!table.toLowerCase().startsWith("sys_"))
          CacheTableUtils.dropTable(db, cacheTable);
        return false;
      }
      catch (Exception ignore)
      {
        return false;
      }
    }
  }

  private TableInfo3[] readTables(JdbcCommand db, RootInfoCodec mapper)
  {
    try
    {
      List results = new ArrayList();
      // Each row left on the command is decoded by the mapper; an element of another type makes
      // toArray throw, which the catch turns into null like any read error.
      while (db.next())
        results.add(mapper.readValue(db));
      // Zero rows yield null rather than an empty array, so callers treat them as a cache miss.
      if (results.size() <= 0)
        return null;
      return (TableInfo3[]) results.toArray(new TableInfo3[results.size()]);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  private ColumnInfo2[] readColumns(JdbcCommand db, RootInfoCodec mapper)
  {
    try
    {
      List results = new ArrayList();
      while (db.next())
        results.add(mapper.readValue(db));
      if (results.size() <= 0)
        return null;
      return (ColumnInfo2[]) results.toArray(new ColumnInfo2[results.size()]);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  private ProcedureInfo[] readProcedures(JdbcCommand db, RootInfoCodec mapper)
  {
    try
    {
      List results = new ArrayList();
      while (db.next())
        results.add(mapper.readValue(db));
      if (results.size() <= 0)
        return null;
      return (ProcedureInfo[]) results.toArray(new ProcedureInfo[results.size()]);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  private ProcedureParamInfo[] readProcedureParams(JdbcCommand db, RootInfoCodec mapper)
  {
    try
    {
      List results = new ArrayList();
      while (db.next())
        results.add(mapper.readValue(db));
      if (results.size() <= 0)
        return null;
      return (ProcedureParamInfo[]) results.toArray(new ProcedureParamInfo[results.size()]);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Adds one LOWER(column) condition joined by AND and a matching VARCHAR parameter; the value is
   * lowercased so the match ignores case on both sides. Null values add nothing.
   */
  private void appendFilter(StringBuilder clause, ParameterList params, String column, String value)
  {
    if (value == null)
      return;
    if (clause.length() > 0)
      clause.append(" AND ");
    // Parameter numbers continue from the list size, so the first filter is p1, the second p2 and
    // so on.
    int next = params.size() + 1;
    clause.append("LOWER(").append(column).append(") = ").append(placeholder(next));
    params.add(new ParamValue("p" + next, Types.VARCHAR, value.toLowerCase()));
  }

  /**
   * Returns the cache dialect's default quote when the settings hold a cache connection, otherwise
   * "?".
   */
  private String placeholder(int index)
  {
    CacheManager settings = connection.getSettingsSource();
    if (settings != null && settings.cacheConnection != null)
      return settings.cacheConnection.getDialect().getDefaultQuote();
    return "?";
  }

  /**
   * Creates the cache table from the mapper's attribute specs if it does not exist and inserts one
   * row per element of rows; does nothing when there is no store, no rows or no table name.
   */
  private void writeRows(JdbcCommand db,
                           String table,
                           RootInfoCodec mapper,
                           Object[] rows)
    throws SQLException
  {
    // Folded with the same properties as in replaceMatchingRows, so reads and writes address the
    // same table name.
    if (connection.getBooleanProperty("storesuppercaseidentifiers", false))
      table = table.toUpperCase();
    else if (connection.getBooleanProperty("storeslowercaseidentifiers", false))
      table = table.toLowerCase();

    if (db != null)
      db.getOpenQuote();
    int rowsAffected = 0;
    if (db == null || rows == null || rows.length == 0 || table == null || table.equals(""))
      return;

    SqlIdentifier cacheTable = new SqlIdentifier(table);

    try
    {
      StringBuilder types = new StringBuilder();
      StringBuilder names = new StringBuilder();
      StringBuilder params = new StringBuilder();

      Vector miscolumns = new Vector();
      AttributeSpec[] specs = mapper.getSpecs();

      // Each spec adds its quoted name with its store data type to the CREATE TABLE list, the same
      // name to the INSERT list and one "?" parameter, with commas between entries; specs a and b
      // give "(a,b) VALUES (?,?)", quoted as the store requires.
      for (AttributeSpec spec : specs)
      {
        if (names.length() > 0)
        {
          types.append(",");
          names.append(",");
          params.append(",");
        }

        miscolumns.add(spec.name);
        types.append(db.quote(spec.name)).append(" ").append(db.getDataTypeName(spec.dataType, spec.size));
        names.append(db.quote(spec.name));
        params.append("?");
      }
      String query = "INSERT INTO " + db.quoteQualifiedName(cacheTable) + " (" + names.toString() + ") VALUES (" + params.toString() + ")";
      String ddl = "CREATE TABLE " + db.quoteQualifiedName(cacheTable) + " (" + types.toString() + ")";

      if (!CacheTableUtils.tableExists(db, cacheTable))
        CacheTableUtils.execute(db, ddl);

      for (Object row : rows)
      {
        // mapper.toList turns one metadata object into values in spec order, matching the INSERT
        // column list.
        CacheTableUtils.execute(db, query, mapper.toList(row));
      }
    }
    catch (Exception ex)
    {
      // Any failure drops the cache table, so rows written before the failure are not read back
      // later.
      if (db != null)
        CacheTableUtils.dropTable(db, cacheTable);
    }
  }

}
