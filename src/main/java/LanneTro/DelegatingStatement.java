/*
 * Wraps another Connection3 and forwards each call to it, returning a fixed default (true, 0, null
 * or an empty array) when there is no delegate. The constructor makes this wrapper the delegate's
 * parent, and setConnection keeps the connection as a RedisConnection2 and passes it down; it must
 * be set before getConfigContext, resolveAliases or the three-argument execute run. That execute
 * resolves aliases and parameter types on a copy of the statement, runs it, groups result columns
 * by table and wraps the result with a resolver backed by a schema cache.
 */
package LanneTro;

import java.util.Hashtable;

public class DelegatingStatement implements Connection3, ConnectionProperties2
{
  /**
   * May be null; each forwarding method then returns its default or does nothing.
   */
  protected Connection3 delegate;
  /**
   * Source of the dialect and driver info; also handed to the schema cache, the column resolver
   * and the result wrapper.
   */
  protected RedisConnection2 query;
  protected ConnectionProperties2 context;

  /**
   * Registering this wrapper as parent gives the delegate a way back to it; a null delegate is
   * allowed.
   */
  public DelegatingStatement(Connection3 stmt)
  {
    delegate = stmt;
    if (delegate != null)
      delegate.setParent(this);
  }

  @Override
  public void setParent(ConnectionProperties2 context)
  {
    this.context = context;
  }

  @Override
  public ConnectionProperties2 getParent()
  {
    return context;
  }

  @Override
  public void setConnection(Connection6 query)
  {
    // The cast throws ClassCastException for any other connection type; the same object is then
    // passed down so both layers use one connection.
    this.query = (RedisConnection2)query;
    if (delegate != null)
      delegate.setConnection(query);
  }

  @Override
  public ConfigContext getConfigContext()
  {
    // query is null until setConnection runs, so calling this earlier throws NullPointerException.
    return query.getDriverInfo();
  }

  @Override
  public boolean getAutoCommit() throws Exception
  {
    if (delegate != null)
      return delegate.getAutoCommit();
    else
      return true;
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws Exception
  {
    if (delegate != null)
      delegate.setAutoCommit(autoCommit);
  }

  @Override
  public void open() throws Exception
  {
    if (delegate != null)
       delegate.open();
  }

  @Override
  public void beginTransaction() throws Exception
  {
    if (delegate != null)
       delegate.beginTransaction();
  }

  @Override
  public void commit() throws Exception
  {
    if (delegate != null)
       delegate.commit();
  }

  @Override
  public void rollback() throws Exception
  {
    if (delegate != null)
       delegate.rollback();
  }

  @Override
  public void clearWarnings() throws Exception
  {
    if (delegate != null)
       delegate.clearWarnings();
  }

  @Override
  public QueryResult prepare(CallContext info) throws Exception
  {
    // Without a delegate callers get null, not an empty result.
    if (delegate != null)
      return delegate.prepare(info);
    else
      return null;
  }

  @Override
  public int getTransactionIsolation() throws Exception
  {
    if (delegate != null)
      return delegate.getTransactionIsolation();
    else
      return 0;
  }

  @Override
  public void setTransactionIsolation(int c) throws Exception
  {
    if (delegate != null)
       delegate.setTransactionIsolation(c);
  }

  @Override
  public void close() throws Exception
  {
    // The connection closes its provider through this layer: the source's own connection ends too.
    if (delegate != null)
      delegate.close();
  }

  @Override
  public String[] getCatalogs() throws Exception
  {
    // Metadata lookups fall back to empty arrays rather than null.
    if (delegate != null)
      return delegate.getCatalogs();
    else
      return new String[0];
  }

  @Override
  public TableInfo[] getSchemas(String table) throws Exception
  {
    if (delegate != null)
      return delegate.getSchemas(table);
    else
      return new TableInfo[0];
  }

  @Override
  public TableInfo3[] getTables(String schema, String lang,
                                  String table) throws Exception
  {
    if (delegate != null)
      return delegate.getTables(schema, lang, table);
    else
      return new TableInfo3[0];
  }

  @Override
  public TableInfo3[] getViews(String schema, String lang,
                                   String table) throws Exception
  {
    if (delegate != null)
      return delegate.getViews(schema, lang, table);
    else
      return new TableInfo3[0];
  }

  @Override
  public ColumnInfo2[] getColumns(String schema, String lang,
                                  String table) throws Exception
  {
    if (delegate != null)
      return delegate.getColumns(schema, lang, table);
    else
      return new ColumnInfo2[0];
  }

  @Override
  public IndexInfo[] getIndexes(String schema, String lang,
                                 String table) throws Exception
  {
    if (delegate != null)
      return delegate.getIndexes(schema, lang, table);
    else
      return new IndexInfo[0];
  }


  @Override
  public ProcedureInfo[] getProcedures(String schema, String lang,
                                     String table) throws Exception
  {
    if (delegate != null)
      return delegate.getProcedures(schema, lang, table);
    else
      return new ProcedureInfo[0];
  }

  @Override
  public ProcedureParamInfo[] getProcedureParameters(String schema, String lang,
                                       String table) throws Exception
  {
    if (delegate != null)
      return delegate.getProcedureParameters(schema, lang, table);
    else
      return new ProcedureParamInfo[0];
  }


  @Override
  public QueryResult execute(CallContext info) throws Exception
  {
    if (delegate != null)
      return delegate.execute(info);
    else
      return null;
  }

  /**
   * The delegate runs a rewritten copy, while the original statement's parsed form drives column
   * grouping and the returned wrapper.
   */
  @Override
  public QueryResult execute(CallContext info,
                                       ParameterList vals, int jdbcType)
      throws Exception
  {
    SqlStatement origCommand = info.getNode();
    // ChainedSource selects skip alias and parameter resolution and go through
    // executeWithoutAliases.
    if (origCommand.getSelect() instanceof ChainedSource)
      return executeWithoutAliases(info, vals, jdbcType);

    // Without a SELECT clause the original statement and handle reach the delegate unchanged.
    SqlStatement command = origCommand;

    // Only statements with a SELECT clause get their aliases resolved
    if (origCommand.getSelect() != null)
    {
      command = resolveAliases(origCommand);

      // Resolve parameters
      boolean isStringType = DataTypeUtil.isStringType(jdbcType);
      // String-typed calls skip parameter resolution; others pass the configured datetime format,
      // or the default pattern, to TypeResolver.
      if (!isStringType)
      {
        String dateTimeFormat =
            ClassCache.settings.getString(ConfigKey.SourceDatetimeStringFormat,
                                          "yyyy-MM-dd'T'HH:mm:ss.fffzzz");

        TypeResolver.resolveParameters(command, vals, dateTimeFormat);
      }

      // Replace command with modified command
      info = new PreparedHandle(command, info.getIndex(),
                                   info.getLabel());
    }

    QueryResult retval = null;
    if (delegate != null)
      retval = delegate.execute(info, vals, jdbcType);
    // No result, including when there is no delegate, ends the call with null.
    if (retval == null)
      return null;

    AbstractStatement statement = origCommand.getParsed();
    SqlIdentifier table = null;

    if (statement != null)
      table = statement.getMainTable();

    // An empty identifier is used when no main table is known, so columns without a table name
    // group under its display name.
    if (table == null)
      table = new SqlIdentifier("");

    if (origCommand.getSelect() == null)
    {
      // No SELECT clause: return the delegate's result
      return retval;
    }

    // Keys are lower-cased table names plus any lower-cased InternalTableName; both keys of a
    // group point at one ColumnSet2.
    Hashtable columnMap = new Hashtable();

    // Group the result columns by lower-cased table name
    for (ColumnInfo2 column1 : retval.getColumns())
    {
      String tname = column1.getTableName();

      if (StringUtil.isNullOrEmpty(tname))
      {
        tname = table.getDisplayName();
      }
      else
      {
        // The reported name is replaced by the resolved identifier's display name; a null result
        // keeps it as reported.
        SqlIdentifier ti = statement.resolveTable(tname);

        if (ti != null)
          tname = ti.getDisplayName();
      }

      // Grouping is case-insensitive: columns reported under Orders and orders share one set.
      tname = tname.toLowerCase();

      ColumnSet2 column;

      if (columnMap.containsKey(tname))
        column = (ColumnSet2)columnMap.get(tname);
      else
      {
        column = new ColumnSet2();
        columnMap.put(tname, column);
        // Only the column that opens a group adds the InternalTableName key; later columns of that
        // group add none.
        String intName = column1.getProperty("InternalTableName");
        if (!StringUtil.isNullOrEmpty(intName))
        {
          columnMap.put(intName.toLowerCase(), column);
        }
      }

      column.addColumn(column1);
    }

    // If either SELECT is encrypted, stars in the original are expanded against the result's
    // columns, and origCommand is replaced only when expansion changed it.
    if ((command.getSelect() != null && command.getSelect().isEncrypted()) ||
        (origCommand.getSelect() != null && origCommand.
         getSelect().isEncrypted()))
    {
      SqlStatement tmp = origCommand;

      tmp = StarExpander.expandStarsWithSchema(tmp, retval);

      if (!tmp.equals(origCommand))
        origCommand = tmp;
    }

    // Build a schema cache from the statement and the grouped columns
    SchemaCache schemaCache = new SchemaCache(query);
    // The cache is filled from the statement and column groups before it is handed to the
    // resolver.
    schemaCache.loadFromCommand(origCommand, columnMap);

    ColumnResolver ds = new ColumnResolver(query, schemaCache,
      table.getSchema(), table.getTable(), table.getDisplayName(), columnMap);

    origCommand.getParsed().setColumnResolver(ds);

    // The last flag comes from SourceResolvesAliases, false unless configured.
    return new WrapperResultSet(retval, origCommand.getParsed(), query,
                         ClassCache.settings.getBoolean(ConfigKey.SourceResolvesAliases, false));
  }

  @Override
  public void flush() throws Exception
  {
    if (delegate != null)
      delegate.flush();
  }

  @Override
  public void release() throws Exception
  {
    if (delegate != null)
      delegate.release();
  }

  @Override
  public void cancel() throws Exception
  {
    if (delegate != null)
      delegate.cancel();
  }

  @Override
  public Connection3 getDelegate() throws Exception
  {
    return delegate;
  }

  // Resolve column references on a copy of the statement; the given statement
  // is returned when the resolver reports false
  public SqlStatement resolveAliases(SqlStatement info) throws FunctionException
  {
    // Working on a clone leaves the caller's statement unchanged when resolution reports false or
    // throws.
    SqlStatement sis = (SqlStatement)info.clone();
    ColumnReferenceResolver cc = new ColumnReferenceResolver(sis, query.getDialect(),
                                                         getConfigContext());
    try
    {
      if (!cc.resolve(sis))
        return info;

      // Only a successful resolve leads to the rewrite with FixUniqueAlias set to true.
      NormalizationOptionsBuilder vp = new NormalizationOptionsBuilder();
      vp.set(NormalizationFlag.FixUniqueAlias, Boolean.valueOf(true));
      sis.rewrite(vp.build());

      return sis;
    }
    catch (Exception ex)
    {
      // Failures from resolving or rewriting surface as a FunctionException carrying the error
      // message.
      throw new FunctionException("FuncAliasContext", StringUtil.getErrorMessage(ex));
    }
  }

  /**
   * Executes the statement as given, then describes the result to the wrapper through a
   * GroupedQuery built from the result's own columns.
   */
  private QueryResult executeWithoutAliases(CallContext info,
                                            ParameterList vals, int jdbcType) throws
      Exception
  {
    QueryResult retval = null;

    SqlStatement origCommand = info.getNode();

    if (delegate != null)
      retval = delegate.execute(info, vals, jdbcType);
    if (retval == null)
      return null;

    ExpressionList list = new ExpressionList();

    // Copy the result columns as column references
    for (ColumnInfo2 column1 : retval.getColumns())
    {
      // Each column is qualified by its catalog, schema and table, with its column name passed as
      // both of the last two arguments.
      ColumnRef2 column = new ColumnRef4(new SqlIdentifier(column1.getCatalogName(),
          column1.getSchemaName(), column1.getTableName()), column1.getColumnName(),
                                       column1.getColumnName());

      column.setInfo(new SessionConfig(column1));

      list.add(column);
    }

    AbstractStatement select = new GroupedQuery(null);

    select.setColumns(list);

    SqlIdentifier dname = origCommand.getParsed().getMainTable();

    // The new main table takes the column and alias parts of the original main table identifier.
    select.setMainTable(new SqlIdentifier(dname.getColumn(), dname.getAlias()));

    // Unlike the alias path, the wrapper flag is always true here.
    return new WrapperResultSet(retval, select, query, true);
  }
}
