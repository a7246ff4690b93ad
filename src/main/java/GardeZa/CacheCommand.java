/*
 * Runs a CACHE WITH TRUNCATE statement for the queried table on a metadata cache session and
 * returns that statement's cursor. An offline connection gets an empty cursor and never touches
 * the cache.
 */
package GardeZa;

/**
 *  Implementation of the Cache command.
 */
class CacheCommand extends QueryCommand
{
    /**
     *  @inheritDoc
     */
    @Override
    protected ResultCursor openCursor() throws Exception
    {
        // Check if we're in offline mode.
        if (connection.getBoolean("offline", false))
            return new EmptyCursor(0);

        // Obtain the metadata caching session for this system.
        ResultCursor result;
        Session cacheConnection;
        CacheManager cacher = connection.getMetadataCache();
        // With autocache on, the cache manager's shared session is reused. Otherwise a new session
        // is built from the manager's driver and connection string and attached to this
        // connection.
        if (connection.getBoolean("autocache", false))
            cacheConnection = cacher.cacheConnection;
        else
        {
            cacheConnection = new Session(cacher.getCacheDriver(), cacher.getCacheConnectionString());
            cacheConnection.attach(connection);
        }
        cacheConnection.owner = connection;

        if (connection.getInterval() > 10)
            cacheConnection.getOptions().autoCommit = false;
        // The chosen session is stored on the manager before the statement runs, so the manager
        // sees the session used for this call.
        cacher.cacheDatabase = cacheConnection;

        // Truncate and cache.
        ParsedStatement ps = ParsedStatement.parse("CACHE WITH TRUNCATE " + query2.getTable().getName());
        // The parsed statement is read through getCache, which is non-null only when the parse
        // tree is a SubQuery. A null parameter set is replaced by a new ExecutionContext.
        result = cacher.executeStatement(null, cacheConnection, ps.getCache(), parameters != null ? parameters : new ExecutionContext());
        return result;
    }
}
