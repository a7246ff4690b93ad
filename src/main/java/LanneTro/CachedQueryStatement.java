/*
 * Runs a statement against a per-connection query cache by rewriting it into a SQLite SELECT.
 * refreshContext must run before executeStatement. It looks up the cache, unwraps the inner SQL of
 * a QueryCacheStatement, picks a cache mode from the kind of statement and parses the rewritten
 * SELECT. executeStatement then passes that query and the parameters to the cache's fetchWithMode.
 * Both cache and rewrittenQuery stay null until refreshContext has run.
 */
package LanneTro;

class CachedQueryStatement extends BaseStatement
{
  private QueryCache    cache = null;
  private String        cacheKeyPrefix = "LocalCache:";
  private SqlStatement         rewrittenQuery;
  private int           cacheMode;

  @Override
  protected void refreshContext()
    throws Exception
  {
    // The cache is looked up once per statement object, keyed by the prefix plus the connection
    // identifier. Later refreshes reuse it but still reset its timeout.
    if (cache == null)
    {
      cache = QueryCache.getOrCreate(cacheKeyPrefix + connection.getIdentifier(true));
    }
    cache.setTimeout(-1);
    AbstractStatement stm = query.getParsed();
    String subQuerySQL = null;
    if (stm instanceof QueryCacheStatement)
    {
      subQuerySQL = ((QueryCacheStatement)stm).getInnerSql();
      SqlStatement subQuery = SqlStatement.parse(subQuerySQL);
      stm = subQuery.getParsed();
      // A CommandRequest wraps another statement. Its table is dropped from the cache first, and
      // the SELECT built for it leaves out the WHERE clause.
      if (stm instanceof CommandRequest)
      {
        stm = ((CommandRequest)stm).getInnerStatement();
        cache.dropTable(stm.getTable().getTableName());
        this.cacheMode = 0;
        subQuerySQL = buildSelectSql(stm, false, cacheMode);
      }
      else if (stm instanceof GroupedQuery)
      {
        this.cacheMode = 0;
        subQuerySQL = buildSelectSql(stm, true, cacheMode);
      }
      else if (stm instanceof UpdateStatement)
      {
        // Update and delete keep their criteria and use modes 2 and 3. Any non-zero mode also
        // makes buildSelectSql list every visible column.
        this.cacheMode = 2;
        subQuerySQL = buildSelectSql(stm, true, cacheMode);
      }
      else if (stm instanceof DeleteStatement)
      {
        this.cacheMode = 3;
        subQuerySQL = buildSelectSql(stm, true, cacheMode);
      }
      else
        throw Messages2.create("QueryCacheStatement", "Unsupported cache query: {0}", new Object[]{subQuerySQL});

      this.rewrittenQuery = SqlStatement.parse(subQuerySQL);
    }
    else
      throw Messages2.create("QueryCacheStatement", "Only CACHE, SELECT, or UPDATE statements can be run on the query cache.",
          new Object[0]);
  }

  @Override
  protected QueryResult executeStatement() throws Exception
  {
    SelectPlanStep step = new SelectPlanStep();
    step.query = this.rewrittenQuery;
    step.connection = this.connection;
    step.flags = 1;
    step.setTimeoutSeconds(0);
    step.setParameters(this.parameters);
    QueryResult ret = cache.fetchWithMode(this.cacheMode, step);
    // A null fetch result is replaced with new ListCursor(0), so this method does not return null.
    return ret == null ? new ListCursor(0) : ret;
  }

  /** Builds the SQLite SELECT that reads the cached rows for the statement.
   */
  private String buildSelectSql(AbstractStatement stm, boolean applyWhere, int mode)
    throws Exception
  {
    SqlBuilder  bld = SqlBuilder.forDialect("Sqlite");
    SqlIdentifier tbl = stm.getTable();
    StringBuffer projection = new StringBuffer();
    ExpressionList cols = new ExpressionList();

    projection.append("SELECT ");
    // Columns come from the connection's metadata when the statement selects only a single
    // wildcard or the mode is non-zero. Hidden columns and those whose IsPseudoColumn property
    // reads true are skipped. For example, an UPDATE with mode 2 lists every visible column of the
    // table, even if the statement named only some.
    if ((stm.getColumns().size() == 1 && stm.getColumns().get(0) instanceof WildcardName) || mode != 0)
    {
      ColumnInfo2[] metaData = connection.fetchColumns(tbl.getCatalog(), tbl.getSchema(), tbl.getTableName());
      for (ColumnInfo2 c : metaData)
      {
        if (!c.isHidden() && !StringUtil.toBoolean(c.getProperty("IsPseudoColumn"), false))
          cols.add(new ColumnRef2(c.getColumnName()));
      }
    }
    else
    {
      for (QualifiedObject c : stm.getColumns())
      {
        QualifiedObject s = c;
        // Function calls are kept as they are, except ISNULL, which becomes SQLite's IFNULL with
        // the same alias and arguments. Every other entry is rebuilt as a column reference from
        // its name alone.
        if (c instanceof FunctionCall2)
        {
          if (StringUtil.equalsIgnoreCase("ISNULL", c.getName()))
          {
            s = new FunctionCall2("IFNULL", c.getAlias(), ((FunctionCall2)c).getArguments());
          }
        }
        else
          s = new ColumnRef2(c.getName());
        cols.add(s);
      }
    }
    projection.append(bld.formatColumns(cols));
    projection.append(" FROM ");
    // Only the table name is kept, so the SELECT reads the cached table with no catalog or schema.
    projection.append(bld.formatTable(new SqlIdentifier(tbl.getTableName())));
    if (applyWhere)
    {
      String snip = bld.formatCriteria(stm.getCriteria());
      // An empty criteria string adds no WHERE clause.
      if (snip.length() > 0)
      {
        projection.append(" WHERE ");
        projection.append(snip);
      }
    }
    return projection.toString();
  }
}
