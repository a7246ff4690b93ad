package LanneTro;

class CacheAwareQuery extends QueryCommand {
    @Override
    protected QueryResult executeQuery() throws Exception {
        // Uses the cache connection when offline or autocache is set, and the work connection
        // otherwise. On failure the connection is released and the error is rethrown
        // unchanged.
        CacheManager cacheManager = connection.getCacheManager();
        CacheConnection connection = (this.connection.getBoolean("offline", false) || this.connection.getBoolean("autocache", false))?cacheManager.cacheConnection:cacheManager.workConnection;
        SqlStatement query = getQuery();
        try {
            String sql = query.getSql();
            // Flags are reset before each run so prepare starts from 0.
            this.flags = 0;
            return connection.execute(new CallContext(query, this.flags), parameters, 0);
        } catch (Exception ex) {
            connection.releaseConnection();
            throw ErrorCodes2.asException(ex);
        }
    }
}
