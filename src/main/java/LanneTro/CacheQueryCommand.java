/*
 * Runs a parsed command against a cache connection. executeStatement uses the connection set by
 * setCache, or else the manager's, checks the command, and calls the manager's execute or
 * fillCache; when no cacheKey was set, it registers a temporary session key around that call.
 * postProcess logs a row count or timing, then replaces a row result from the base class with a
 * ListCursor that holds only the row count. postProcess reads the isNonQuery flag that
 * executeStatement sets, so executeStatement must run first.
 */
package LanneTro;

/**
 *
 * Executes a query on the cache.
 *
 */
class CacheQueryCommand extends BaseStatement
{
  private boolean isNonQuery;

  private CacheConnection cacheOverride = null;

  private String cacheKey = null;

  public String getCacheKey()
  {
    return cacheKey;
  }

  public void setCacheKey(String value)
  {
    this.cacheKey = value;
  }

  public void setCache(CacheConnection value)
  {
    cacheOverride = value;
  }

  @Override
  protected QueryResult executeStatement() throws Exception
  {
    SqlStatement query = this.query;
    // A grouped or get-deleted cache type in the statement's cache settings makes postProcess log
    // an inserted-or-updated count instead of timing.
    isNonQuery = (query.getCache() != null && (query.getCache().getCacheType() instanceof GroupedQuery || query.getCache().getCacheType() instanceof GetDeletedStatement));
    CacheManager cacheManager = connection.getCacheManager();
    CacheConnection cache = cacheOverride;
    if (cache == null)
      cache = cacheManager.cacheConnection;

    // Fails when neither setCache nor the manager supplies a cache connection.
    if (cache == null)
      throw Messages2.createException("ExecutionException", "Cannot execute command: Cache has not been configured.");
    CommandRequest nativeCommand = (CommandRequest) this.query.getParsed();
    // A command with no cache type is accepted only if it is a rename or a transaction.
    if ((nativeCommand.getCacheType() == null) && !nativeCommand.isRename() && !nativeCommand.isTransaction())
      throw Messages2.createException("ExecutionException", "Invalid query [{0}].", this.query.getSql());

    if ((nativeCommand.getCacheType() != null))
    {
      if ((nativeCommand.getCacheType() instanceof GroupedQuery))
      {
        // buildCacheKey returns a key only when it registered one, so the finally block removes
        // and clears only a key created by this call and leaves a key the caller set in place.
        String tempKey = null;
        try
        {
          tempKey = buildCacheKey();
          return cacheManager.execute(this.cacheKey, cache, nativeCommand, parameters);
        }
        finally
        {
          if (!StringUtil.isEmpty(tempKey))
          {
            SessionRegistry.remove(tempKey);
            cacheKey = null;
          }
        }
      }
      else if (nativeCommand.getCacheType() instanceof GetDeletedStatement)
      {
        String tempKey = null;
        try
        {
          tempKey = buildCacheKey();
          return cacheManager.fillCache(cacheKey, cache, nativeCommand, parameters);
        }
        finally
        {
          if (!StringUtil.isEmpty(tempKey))
          {
            SessionRegistry.remove(tempKey);
            cacheKey = null;
          }
        }
      }
      else
      {
        // Any other cache type is rejected, and the error message carries its SQL text.
        throw Messages2.createException("CacheStatement", "Unsupported cache query: {0}", createDialect().toSql(nativeCommand.getCacheType()));
      }
    }
    else
    {
      // Rename and transaction commands take the same execute path as grouped queries.
      String tempKey = null;
      try
      {
        tempKey = buildCacheKey();
        return cacheManager.execute(this.cacheKey, cache, nativeCommand, parameters);
      }
      finally
      {
        if (!StringUtil.isEmpty(tempKey))
        {
          SessionRegistry.remove(tempKey);
          cacheKey = null;
        }
      }
    }
  }

  @Override
  protected QueryResult postProcess(QueryResult result) throws Exception
  {
    int rowCount = result.getRowCount();
    if (isNonQuery)
    {
      connection.log(MessageCatalog.format("Cache: {0} rows inserted or updated.", Integer.valueOf(rowCount)), 1);
    }
    else
    {
      // Timing is logged only when the connection's offline setting is true, with the result's
      // update count as the size.
      if (connection.getBoolean("offline", false))
      {
        long totalSize = result.getUpdateCount();
        TypeResolver.logTiming(connection, query, timeoutSeconds, totalSize, startTime);
      }
    }
    QueryResult processed = super.postProcess(result);
    // A row result is closed, with any error while closing ignored, and is replaced by a
    // ListCursor built from the row count read before super.postProcess.
    if (processed != null && (processed instanceof ResultRows))
    {
      try
      {
        processed.close();
      }
      catch (Exception ex)
      {
        // Nothing to do
      }
      processed = new ListCursor(rowCount);
    }
    return processed;
  }

  /**
   * Stores a newly registered and enabled key in cacheKey and returns it; returns null when a key
   * was already set.
   */
  private String buildCacheKey()
  {
    if (StringUtil.isEmpty(cacheKey))
    {
      cacheKey = SessionRegistry.getOrRegister(this, Context3.now());
      SessionRegistry.setEnabled(cacheKey, true);
      return cacheKey;
    }
    return null;
  }
}
