package LanneTro;

/**
 * The connection to the cache database, under the name the cache manager and the query cache use
 * for it.
 */
public class CacheConnection extends ReservedNames
{
	public CacheConnection(String driverName, String connectionString) throws Exception {
		super(driverName, connectionString);
	}

	public CacheConnection(String driverName, String connectionString, CacheDbType dbType, CacheOptions settings, String cacheName) throws Exception {
		super(driverName, connectionString, dbType, settings, cacheName);
	}

	public void acquire() throws Exception { openConnection(); }

	public void attachConnection(RedisConnection2 session) { setConnection(session); }

	public QueryResult executeCall(CallContext call, ParameterList parameters, int scrollMode) throws Exception { return execute(call, parameters, scrollMode); }

	public Dialect2 getDialect() { return getDriver().getDialect(); }

	public void reset() throws Exception { flush(); }
}
