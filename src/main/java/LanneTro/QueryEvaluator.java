package LanneTro;

/**
 * Tells how much of a query the data source of a session can run itself (the QueryEvaluation
 * setting; SqlCapabilityChecker by default). The data source asks it before a select runs.
 */
public interface QueryEvaluator {

    /**
     * Whether the source runs the whole statement, part of it or none, with the clauses it
     * cannot run.
     */
    Fetcher analyze(CallContext request) throws Exception;

    void setSchema(RedisSession schema);

    RedisSession getSchema();

    default void init(RedisConnection2 connection) { setSchema(connection); }

    default void setSession(RedisSession session) { setSchema(session); }

    default Fetcher createFetcher(CallContext request) throws Exception { return analyze(request); }

    default Fetcher getschemas(CallContext request) throws Exception { return analyze(request); }

    default Fetcher getParameters(PreparedHandle request) throws Exception { return analyze(request); }

    default RedisSession getConnection() { return getSchema(); }
}
