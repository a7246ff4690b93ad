/*
 * Keeps named caches of query results in a SQLite database opened through a Session. A static
 * table makes getOrCreate and lookup return one instance per name. get runs dispatch under the
 * instance lock; fetch calls prepare, which either reuses a cached table still within its timeout
 * or opens the connection and calls populate to copy rows in, and the query then runs against
 * SQLite and is wrapped in a QueryResultSet. Cached tables are tracked in entries by lower-cased
 * name; drop removes one, and once none remain, reset closes the connection and stops the
 * CacheWatcher.
 */
package GardeZa;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Caches query results in a local SQLite database, one instance per name. Uses an in-memory
 * database unless the QueryCacheLocation property is set.
 *
 */

class QueryCache
{
	/**
	 * Keyed by the name exactly as given, so the keys are case-sensitive, unlike entries.
	 */
	private static final Hashtable<String, QueryCache> instances = new Hashtable<String, QueryCache>();

	public static final int MODE_DEFAULT = 0;
	/**
	 * Shares one int space with the modes, so dispatch can route drops and queries through a
	 * single switch.
	 */
	private static final int ACTION_DROP = 1;
	public static final int MODE_CACHE = 2;
	public static final int MODE_CACHE_TRUNCATE = 3;

	/**
	 * While true, prepare uses the CacheManager default instead of timeout, which setTimeout sets
	 * in minutes.
	 */
	private boolean useDefaultTimeout = true;
	private int timeout = -1;
	private final Object lock = new Object();
	/**
	 * Keys are lower-cased table names; each value is the ExpiryTimer checked in prepare.
	 */
	private Hashtable<String, ExpiryTimer> entries = new Hashtable<String, ExpiryTimer>();

	private CacheWatcher indexManager = null;
	/**
	 * Null until prepare opens it; reset sets it back to null.
	 */
	private Session connection = null;

	private QueryCache() throws Exception
	{
		indexManager = new CacheWatcher(this);
	}

	public static QueryCache lookup(String name)
	{
		QueryCache instance = null;
		synchronized (instances)
		{
			instance = instances.get(name);
		}
		return instance;
	}

	public void setTimeout(int minutes)
	{
		this.timeout = minutes;
		this.useDefaultTimeout = false;
	}

	/**
	 * Returns the cache registered under the given name, creating it if needed.
	 */
	public static QueryCache getOrCreate(String dbname) throws Exception
	{
		// Check and insert happen under one lock, so concurrent calls for the same name get the
		// same instance.
		synchronized (instances)
		{
			QueryCache instance = null;

			if (instances.containsKey(dbname))
			{
				instance = instances.get(dbname);
			}
			else
			{
				instance = new QueryCache();
				instances.put(dbname, instance);
			}

			return instance;
		}
	}

	/**
	 * Drops a cached table from the engine.
	 * 
	 * @param tableName
	 */
	public void dropTable(String tableName)
	{
		// Drop errors are swallowed.
		try
		{
			dispatch(ACTION_DROP, tableName);
		}
		catch (Exception exec)
		{
		}
	}

	public String[] getCachedNames()
	{
		List<String> tableNames = new ArrayList<String>();
		Enumeration<String> e = entries.keys();
		while (e.hasMoreElements())
		{
			tableNames.add(e.nextElement());
		}

		return tableNames.toArray(new String[tableNames.size()]);
	}

	public ExpiryTimer getEntry(String name)
	{
		return entries.get(name.toLowerCase());
	}

	/**
	 * Returns a cached result for the query in the default mode, or null.
	 */
	public ResultCursor get(Config2 query) throws Exception
	{
		return get(MODE_DEFAULT, query);
	}

	/**
	 * Request a result from the query cache.
	 */
	public ResultCursor get(int mode, Config2 query) throws Exception
	{
		// Queries whose select reads a skipped table bypass the cache and yield null.
		if (hasData(query))
		{
			return null;
		}

		// Null when prepare or populate could not fill the cache, or when the query failed in
		// fetch.
		Object result = dispatch(mode, query);
		if (result == null)
		{
			return null;
		}
		ResultCursor cursor = (ResultCursor) result;
		return cursor;
	}


	/**
	 * Returns true if the select reads any table listed under ReplicationSkipTables; such queries
	 * are not cached.
	 */
	private boolean hasData(Config2 query)
	{
		ObjectStatement select = query.getStatement().getSelect();
		if (select != null)
		{
			CloneableList datas = null;
			String[] cacheableIds = query.getConnection().getConfig().getIds();
			for (String id : cacheableIds)
			{
				datas = select.find(id, null);
				if (datas != null && datas.size() > 0)
				{
					return true;
				}
			}
		}

		return false;
	}

	public boolean contains(String name)
	{
		return entries.containsKey(name.toLowerCase());
	}

	private boolean populate(int mode, Config2 query, int timeout)
			throws Exception
	{
		// Returns false without a connection or without a SELECT, and fetch then returns null.
		if (this.connection == null)
		{
			return false;
		}

		SqlText classStatement = query.getStatement();

		if (classStatement.getSelect() == null)
		{
			return false;
		}

		try
		{
			connection.acquire();

			String originTableName = classStatement.getSelect().getTable().getName();
			String effectiveUsername = classStatement.getSelect().getTable().getSchema();
			SqlText cacheStatement = null;
			ExecutionContext context = null;
			// The CACHE modes reuse the query's own SQL and context. The default mode copies the
			// whole source table, bracketed and prefixed by its schema when one is set. For
			// example, schema "dbo" and table "T" give "CACHE WITH TRUNCATE SELECT * FROM
			// [dbo][T]".
			if (mode == MODE_CACHE || mode == MODE_CACHE_TRUNCATE)
			{
				cacheStatement = SqlText.parse("CACHE "
						+ DialectFactory.getDefault().toSql(classStatement.getBuffer()));
				context = query.getContext();
			}
			else
			{
				// unattached substitution query
				String sql = "CACHE WITH TRUNCATE SELECT * FROM "
						+ ((TextUtil.isNullOrEmpty(effectiveUsername)) ? "" : "["
								+ effectiveUsername + "]") + "[" + originTableName
						+ "]";
				cacheStatement = SqlText.parse(sql);
			}

			ResultCursor cursor = null;
			int rowcount = 0;
			try
			{
				CacheManager cacheWriter = query.getConnection().getMetadataCache();
				if (mode == MODE_CACHE_TRUNCATE)
				{
					cursor = cacheWriter.cacheTruncated(null, connection,
							cacheStatement.getCache(), context);
				}
				else
				{
					cursor = cacheWriter.cache(null, connection,
							cacheStatement.getCache(), context);
				}
				// Read before the finally block closes the cursor.
				rowcount = cursor.getColumnCount();
			}
			finally
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch (Exception closeError)
					{
					}
				}
			}

			// A count of zero drops the table and reports failure; otherwise the table is
			// registered with the timeout chosen in prepare.
			if (rowcount <= 0)
			{
				drop(originTableName);
				return false;
			}
			else
			{
				register(originTableName, timeout);
			}
		}

		finally
		{
			try
			{
				connection.release();
			}
			catch (Exception closeError2)
			{
			}
		}

		return true;
	}

	private void register(String name, int timeout)
	{
		// Replaces any earlier timer for the name, restarting its expiry, and starts the watcher
		// on every registration.
		this.entries.put(name.toLowerCase(), new ExpiryTimer(timeout));

		this.indexManager.start();
	}

	private Object dispatch(int mode, Object object) throws Exception
	{
		synchronized (this.lock)
		{
			Object queryValue = null;

			// Only ACTION_DROP is handled separately; every other value is treated as a query mode
			// and passed to fetch.
			switch (mode)
			{
			case ACTION_DROP:

				drop((String) object);
				return null;

			default:

				queryValue = fetch(mode, object);

				break;
			}

			return queryValue;
		}
	}

	private Object fetch(int mode, Object object) throws Exception
	{
		Config2 query = (Config2) object;

		SqlText classStatement = query.getStatement();

		ObjectStatement select = classStatement.getSelect();
		String tableName = select.getTableName();

		AbstractCsvConnection command = query.getConnection();
		if (!prepare(query, mode))
		{
			return null;
		}

		ResultSet reader = null;

		try
		{
			connection.acquire();
			// The query text is rendered in the SQLite dialect before it runs against the cache.
			String act = DialectFactory.forName("Sqlite").toSql(
					classStatement.getBuffer());
			reader = connection.queryCache(act, 0, query.getContext());

			List schema = CacheManager.readColumns(reader, command);

			CacheSchema cacheSchema = new CacheSchema(command, reader,
					tableName);
			classStatement.getBuffer().setSchema(cacheSchema);

			if (schema == null)
			{
				return null;
			}

			return new QueryResultSet(schema, classStatement.getBuffer(),
					command, query);
		}
		catch (Exception execError)
		{
			// Any failure drops the cached table, so the next call repopulates it, and the method
			// returns null.
			drop(tableName);
		}

		finally
		{
			if (connection != null)
			{
				connection.release();
			}
		}

		return null;
	}

	private void drop(String tableName)
	{
		if (connection == null)
		{
			return;
		}

		// DROP TABLE is issued only for registered names. A failed drop resets the whole cache,
		// and the entry is removed either way.
		if (entries.containsKey(tableName.toLowerCase()))
		{
			try
			{
				StringBuilder b = new StringBuilder();
				b.append("DROP TABLE [");
				b.append(tableName);
				b.append("]");
				connection.execute(b.toString(), null);
			}
			catch (Exception instanceError)
			{
				reset();
			}
			this.entries.remove(tableName.toLowerCase());
		}

		// Once no cached tables remain, the connection is closed and the watcher stopped.
		if (entries.size() <= 0)
			reset();

	}

	private boolean prepare(Config2 query, int mode) throws Exception
	{
		ObjectStatement select = query.getStatement().getSelect();
		AbstractCsvConnection command = query.getConnection();
		CacheManager cacheManager = command.getMetadataCache();

		int timeoutMinutes = useDefaultTimeout ? cacheManager.getDefaultTimeout()
				: timeout;

		// Only the default mode reuses a live table; an expired one is dropped and refilled. The
		// CACHE modes always repopulate.
		if (mode == MODE_DEFAULT)
		{
			if (contains(select.getTableName()))
			{
				ExpiryTimer entry = getEntry(select.getTableName());
				if (entry.isExpired(timeoutMinutes) == false)
				{
					return true;
				}
				else
				{
					// timeout
					drop(select.getTableName());
				}
			}
		}

		String path = command.getProperty("QueryCacheLocation");
		if (path == null || path.length() <= 0)
		{
			path = ":memory:";
		}

		try
		{
			// The connection is created once per instance, acquired, and owned by the first
			// command that opens it.
			if (connection == null)
			{
				connection = new Session(
						"org.sqlite.JDBC", "jdbc:sqlite:"
								+ path);

				connection.attach(command);
				connection.acquire();
				connection.owner = command;
			}
		}
		catch (Exception ece)
		{
			// Clears partial state before reporting the only supported driver.
			reset();
			throw ErrorFactory2.create("ConnectionException",
											"Unable to establish a connection. The following drivers are supported with QueryCache: [{0}].",
											new Object[] { "org.sqlite.JDBC" });
		}

		return populate(mode, query, timeoutMinutes);

	}

	private void reset()
	{
		// Close errors are ignored so the connection field, watcher and entries are always reset.
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch(Exception c){}
		connection = null;

		indexManager.stop();

		entries.clear();
	}

}
