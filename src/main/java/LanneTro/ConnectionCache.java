package LanneTro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ConnectionCache
{
	// Cache of opened connections, keyed by URL and properties.
	private Hashtable<String, Connection3> cache = new Hashtable<String, Connection3>(); // HASHTABLE<STRING, CONNECTION3>

	// Log session passed to the settings of each created connection.
	protected Session context;

	/**
	 * Creates a connection cache.
	 *
	 * @param handler The result handler of the current connection.
	 */
	public ConnectionCache(Session handler)
	{
		context = handler;
	}


	/**
	 * Returns the cached connection for the URL and properties, creating
	 * and opening a new one if none is cached.
	 *
	 * @param url The url of the generic connection.
	 * @param props The parsed properties of the generic connection.
	 * @return The created connection object. This is either new or cached.
	 */
	public Connection3 getConnection(String url, Hashtable props)
		throws Exception
	{
		// The key is built outside the lock; it depends only on the arguments.
		String description = buildCacheKey(url, props);
		synchronized (cache)
		{
			if (cache.containsKey(description))
				return cache.get(description);

			// Create and open the connection object, then add it to the cache.
			Connection3 conn = createConnection(url, props);
			// Open happens under the lock, so concurrent callers for the same key wait and then
			// share one connection; an open failure caches nothing.
			conn.open();
			cache.put(description, conn);
			return conn;
		}
	}

	/**
	 * Creates a connection object whose type is chosen from the URL.
	 *
	 * @param url The URL string of the generic connection.
	 * @param props The parsed properties of the generic connection.
	 * @return The object that should be created.
	 */
	public Connection3 createConnection(String url, Hashtable props)
	{

		Connection3 conn;

		// Checks run in this order and the first accepting one wins, so a URL matched by more than
		// one check goes to the earlier type.
		if (SqlServerDatabase.isSqlServer(url))
		{
			conn = new SqlServerDatabase();
		}
		else if (OracleJdbcMetadata.isOracleDatabase(url))
		{
			// Mutates the caller's props, and since the cache key is computed before this, the
			// added entry is not part of it.
			if (!props.containsKey("StoresUpperCaseIdentifiers"))
				props.put("StoresUpperCaseIdentifiers", "true");
			conn = new OracleJdbcMetadata(url);
		}
		else if (SqliteDataAccess.isSqliteConnection(url))
		{
			conn = new SqliteDataAccess();
		}
		else if (MySqlDataContext.isMySqlDriver(url))
		{
			conn = new MySqlDataContext();
		}
		else if (UpdategramParser.isPostgreSqlDriver(url))
		{
			conn = new UpdategramParser();
		}
		else if (DriverConnection.acceptsUrl(url))
		{
			conn = new DriverConnection();
		}
		else if (Db2Dialect.isDb2Url(url))
		{
			conn = new Db2Dialect();
		}
		else if (DerbyAdapter.acceptsUrl(url))
		{
			conn = new DerbyAdapter();
		}
		else if (MariaDbDatabase.isMariaDriver(url))
		{
			conn = new MariaDbDatabase();
		}
		else if (url.startsWith("cdata.jdbc."))
		{
			conn = new RedisMetadataConnection(); // Generic CData driver
		}
		else
		{
			conn = new GenericDataSource(url); //通用驱动器
		}

		// Attach the settings before the connection is opened.
		conn.setDataConnection(
			new ConnectionSettings(
				props,
				context));
		return conn;
	}

	/**
	 * Closes all of the open connections in this cache.
	 */
	public void closeAll()
		throws Exception
	{
		synchronized (cache)
		{
			Enumeration en = cache.keys();
			while (en.hasMoreElements())
			{
				String descr = (String)en.nextElement();
				Connection3 conn = cache.get(descr);
				try
				{
					// Close errors are ignored so the remaining connections still close and the
					// cache is cleared.
					conn.close();
				}
				catch(Exception ex) {}
			}
			cache.clear();
		}
	}

	public void close() throws Exception { closeAll(); }


//===========================================================================================================
// HELPER METHODS

	/**
	 * Construct the cache key from the given connection description and settings.
	 *
	 * @param connectionDescr The connection description.
	 * @param settings The settings.
	 * @return See summary.
	 */
	private static String buildCacheKey(String connectionDescr, Hashtable settings)
	{
		StringBuilder cacheKey = new StringBuilder();

		// if there is a connection name, use it
		if (!FunctionUtil.isNullOrEmpty(connectionDescr))
			cacheKey.append(connectionDescr);

		StringBuilder sb = new StringBuilder();
		// likewise, if there are settings, then use them
		if (settings != null)
		{
			List settingsKeys = new ArrayList();
			for (Enumeration e = settings.keys(); e.hasMoreElements(); )
				settingsKeys.add(e.nextElement());

			// sort the keys so the cache key does not depend on their order
			String[]keys = FunctionUtil.sort((String[])settingsKeys.toArray(new String[] {}));
			// Each setting becomes k='v'; in sorted key order, e.g. a='1';b='2'; appended after
			// the URL and a ";".
			for (String k : keys)
				sb.append(k).append("='").append((String)settings.get(k)).append("';");
		}
		if (sb.length() > 0)
		{
			if (cacheKey.length() > 0)
				cacheKey.append(";");
			cacheKey.append(sb.toString());
		}

		return FunctionUtil.normalize(cacheKey.toString());
	}

}
