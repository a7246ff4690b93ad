package GardeZa;

import java.sql.Types;

class CacheQueryCommand extends AbstractDataStatement
{
  private TableRef tableRef;

  /** Rewrites column parameters in the statement if needed, resolves
    * the target table and prepares the statement.
    */
  @Override
  protected void setUp()
    throws Exception
  {
    // If no execution context is setup yet, create a default context.
    if (this.parameters == null)
      this.parameters = new ExecutionContext();

    // Need to run a parameter rewriter against the statement, before
    // examining the tables and columns referenced in it.
    ColumnParameterRewriter rewriter =
      new ColumnParameterRewriter(connection, parameters);
    // The rewritten statement is rendered through the Sqlite dialect and parsed again, so later
    // steps see the substituted parameters.
    if (rewriter.rewriteStatement(query2))
    {
      // If we set any parameters, recreate the statement.
      query2 = SqlText.parse(DialectFactory.forName("Sqlite").translate(query2.getBuffer()));
    }

    // The target table has to be resolved after any rewrite, because it reads the current
    // statement.
    this.columnSpec = getColumnSpec();
    super.setUp();
  }

  /** This method ensures the caching database has the required
    * cache table, and then executes the query.
    */
  @Override
  protected ResultCursor runQuery()
    throws Exception
  {
    final CacheManager metaCache = connection.getMetadataCache();
    // Without a cache connection nothing can run, so this fails before execution begins.
    if (metaCache.cacheConnection == null)
      throw ErrorFactory2.create("ExecutionException",
        "Cannot execute command: Cache has not been configured.",
        new Object[] {});

    Session connection = metaCache.cacheConnection;

    // Execution is ended again below, unless the statement keeps it open.
    connection.beginExecution();
    try {
      if (query2.getInsert() != null)
      {
        CloneableList<NamedEntity> insertColumns = query2.getInsert().getColumns();
        // An INSERT may target a cache table that does not exist yet; it is created before the
        // query runs.
        ensureCacheTable(this.connection, connection, columnSpec, insertColumns, parameters);
      }

      try {
        return connection.executeQuery(new Query(query2, queryOptions),
          parameters, fetchSize);
      } catch (Exception ex) {
        // A failed SELECT returns no cursor to end execution later, so it is ended here.
        if (ParsedStatement.isSelect(query2.getListener()))
          connection.endExecution();
        // Both progress lines are sent before the exception is rethrown, so listeners see the
        // statement and the cause.
        this.connection.onProgress("Executed query: " + query2.getListener() + ". ", 0);
        this.connection.onProgress("Cache failed: " + StringUtil.describe(ex) + ".", 0);
        throw SqlErrors.passThrough(ex);
      }

    } finally {
      // Statements that continue execution keep the session open for a later call to end it.
      if (ParsedStatement.isSelect(query2.getListener()) == false)
        connection.endExecution();
    }
  }

  private static void ensureCacheTable(AbstractCsvConnection connection,
    Session cacheConnection, TableRef tableRef,
    CloneableList<NamedEntity> insertColumns, ExecutionContext context)
    throws Exception
  {
    // If the cache table is not yet there, ensure it is created.
    if (cacheConnection.hasTable(tableRef) == false)
    {
      final DbSession session = cacheConnection.getDbSession();

      // If we have a list of insert columns, and the underlying table
      // has a flexible schema, use an explicit column list.
      boolean flexibleSchema = CsvProviderRegistry.capabilities.getBoolean(
        ConnectionProperty.FlexibleSchema, false);

      // With a flexible schema the table columns come from the INSERT column list; otherwise they
      // are copied from the source table.
      if (flexibleSchema == true)
      {
        // Build up a list of column definitions in this format:
        // [LASTNAME] VARCHAR(65535), ...
        StringBuilder columnList = new StringBuilder();
        for (int i=0; i<insertColumns.size(); i++)
        {
          NamedEntity column = insertColumns.get(i);
          // Only typed function items produce a column; other entries are skipped, so the list can
          // end up empty.
          if (column instanceof TypedFunctionItem)
          {
            // Build a SQL type declaration for the CREATE TABLE statement.
            DataType columnType = column.resolveLibrary().getDataType();
            String columnDef;
            if (columnType == DataType.NUMBER)
              columnDef = session.typeDeclarationForType(false, Types.DOUBLE, -1, -1, -1);
            else if (columnType == DataType.DATETIME)
              columnDef = session.typeDeclarationForType(false, Types.TIMESTAMP, -1, -1, -1);
            else
              columnDef = session.typeDeclarationForType(false, Types.VARCHAR, 65535, -1, -1);

            // Append an entry of this format:
            // [LASTNAME] VARCHAR(65535)
            if (columnList.length() > 0)
              columnList.append(", ");
            columnList.append(session.quote(column.getPrimaryName()))
              .append(" ").append(columnDef);
          }
        }

        // Finally, run a CREATE TABLE statement created using this list.
        StringBuilder createQuery = new StringBuilder();
        createQuery
          .append("CREATE TABLE ")
          .append(session.renderQualified(tableRef))
          .append(" (").append(columnList).append(")");

        // A fresh context keeps this DDL separate from the query's own context.
        ExecutionContext tempContext = new ExecutionContext();
        cacheConnection.executeStatement(createQuery.toString(), tempContext);
      }
      else
      {
        // Otherwise, create the cache table in the cache database,
        // based on all the fields in the original table.
        final String query = "CACHE SCHEMA ONLY SELECT * FROM ["
          + tableRef.getName() + "]";

        AbstractDataStatement statement = new StatementFactory3()
          .createStatement(connection, 1, query);
        try {
          // Only the schema is wanted; the result table is closed straight away.
          ResultCursor table = statement.execute((ExecutionContext)null);
          table.close();
        } finally {
          // Auto-commit is restored even when the schema query fails.
          cacheConnection.getDbSession().setAutoCommit(true);
          statement.getTableName();
        }
      }
    }
  }
}
