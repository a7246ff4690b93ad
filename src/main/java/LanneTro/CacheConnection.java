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

	/** Set while a call runs on this connection. */
	public boolean busy = false;

	/** Set once the connection has been closed, so it is out of date until opened again. */
	public boolean stale = false;

	public void acquire() throws Exception { openConnection(); stale = false; }

	@Override
	public void close() throws Exception {
		stale = true;
		super.close();
	}

	/** Gives the connection up: it is closed. */
	public void release() throws Exception { close(); }

	public void attachConnection(RedisConnection2 session) { setConnection(session); }

	public QueryResult executeCall(CallContext call, ParameterList parameters, int scrollMode) throws Exception {
		busy = true;
		try {
			return execute(call, parameters, scrollMode);
		} finally {
			busy = false;
		}
	}

	public Dialect2 getDialect() { return getDriver().getDialect(); }

	public void reset() throws Exception { flush(); }
}
