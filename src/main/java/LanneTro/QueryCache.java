package LanneTro;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 *  QueryCache is an embedded cache engine that you can use as a temporary storage medium
 *  when querying a datasource to speed up data access.
 */
class QueryCache {

	// cache instances collection
	private static final Hashtable<String, QueryCache> instances = new Hashtable<String, QueryCache>();

	// dispatch modes
	public static final int MODE_FETCH = 0;
	/**
	 * Drop is private; callers reach it through dropTable, which swallows every failure.
	 */
	private static final int MODE_DROP = 1;
	public static final int MODE_CACHE_LOAD = 2;
	public static final int MODE_CACHE_REFRESH = 3;

	// timeout settings
	private boolean useDefaultTimeout = true;
	/**
	 * Only read once setTimeout has cleared useDefaultTimeout; until then the level comes from the
	 * cache manager.
	 */
	private int timeout = -1;

	private final Object lock = new Object();

	private Hashtable<String, ExpiryTimer> entries = new Hashtable<String, ExpiryTimer>();

	private CacheSweeper tracker = null;
	private CacheConnection connection = null;

	// --------------------------------------------------------------------------
	private QueryCache() throws Exception {

		// create sweeper process
		tracker = new CacheSweeper(this);
	}

	// --------------------------------------------------------------------------
	public static QueryCache find(String key) {
		QueryCache cache;

		// Hashtable calls are already synchronized; the block makes the read explicit against
		// concurrent getOrCreate calls.
		synchronized (instances) {
			cache = instances.get(key);
		}

		return cache;
	}

	// --------------------------------------------------------------------------
	public void setTimeout(int value) {
		timeout = value;
		useDefaultTimeout = false;
	}

	// --------------------------------------------------------------------------
	public static QueryCache getOrCreate(String key) throws Exception {
		QueryCache cache;

		// The check and the put share one lock on instances, so two callers with the same key
		// always get the same cache instance.
		synchronized (instances) {

			// does the cache exist
			if (instances.containsKey(key)) {

				// return the cache
				cache = instances.get(key);

			} else {

				// create a new cache
				cache = new QueryCache();
				instances.put(key, cache);
			}
		}

		return cache;
	}

	// --------------------------------------------------------------------------
	public void dropTable(String name) {
		try {
			dispatch(MODE_DROP, name);
		} catch (Exception ignore) {
		}
	}

	// A change to a table drops its cached rows.
	public void invalidate(String name) { dropTable(name); }

	// --------------------------------------------------------------------------
	public String[] getKeys() {

		// Entries are enumerated without the dispatch lock, so the returned keys are a snapshot
		// that may miss concurrent puts or removes. Keys are lower-cased.
		List keyList = new ArrayList();
		Enumeration enumerator = entries.keys();
		while (enumerator.hasMoreElements()) {
			keyList.add((String) enumerator.nextElement());
		}

		return ((String[]) keyList.toArray(new String[keyList.size()]));
	}

	// --------------------------------------------------------------------------
	public ExpiryTimer getEntry(String key) {
		// Keys are stored lower-cased, so lookups are case-insensitive; a null key throws
		// NullPointerException.
		return entries.get(key.toLowerCase());
	}

	// --------------------------------------------------------------------------
	public QueryResult fetch(BaseStatement input) throws Exception {
		return fetchWithMode(MODE_FETCH, input);
	}

	// --------------------------------------------------------------------------
	public QueryResult fetchWithMode(int mode, BaseStatement input) throws Exception {

		// A null result means the caller must go to the real source, whether the cache was
		// bypassed or simply missed.
		if (hasCachedRows(input)) {

			// the statement references one of the listed tables, bypass the cache
			return null;
		}

		Object output = dispatch(mode, input);

		if (output == null) {

			// nothing was served from the cache
			return null;

		} else {

			// return the formatted rows
			return (QueryResult) output;
		}
	}

	// checks whether the select references any of the tables listed by the connection
	private boolean hasCachedRows(BaseStatement input) throws Exception {

		AbstractSelectQuery select = input.getQuery().getSelect();
		if (select != null) {

			ConfigContext info = input.getConnection().getDriverInfo();
			String[] names = info.getTableNames();
			for (String name : names) {

				// Any one match among the provider's table names is enough to skip caching the
				// whole statement.
				ExpressionList list = select.findSources(name, null);
				if (list != null && list.size() > 0) return (true);
			}
		}

		return (false);
	}

	// --------------------------------------------------------------------------
	public boolean hasEntry(String key) {
		return (entries.containsKey(key.toLowerCase()));
	}

	// --------------------------------------------------------------------------
	private boolean populateEntry(int mode, BaseStatement input, int level) throws Exception {

		// check connection, abort if it is down
		if (connection == null) return (false);

		// get the sql statement
		SqlStatement statement = input.getQuery();

		if (statement.getSelect() == null) return (false);

		try {

			// open the connection
			connection.openConnection();

			// get the table name
			String name = statement.getSelect().getSource().getTableName();
			String schema = statement.getSelect().getSource().getSchemaName();

			// set-up cache statement
			SqlStatement cacheStatement = null;
			ParameterList binder = null;
			
			// Load and refresh cache just this statement with its bound parameters; plain fetch
			// copies the entire source table.
			if (mode == MODE_CACHE_LOAD || mode == MODE_CACHE_REFRESH) {
				
				// cache the statement itself with its parameters
				cacheStatement = SqlStatement.parse("CACHE " + SqlBuilder.getDefault().toSql(statement.getParsed()));
				binder = input.getParameters();
						
			} else {
				
				// cache the whole source table
				cacheStatement = SqlStatement.parse("CACHE WITH TRUNCATE SELECT * FROM " + (StringUtil.hasText(schema) ? "[" + schema + "]." : "") + "[" + name + "]");
			}

			int rowCount;
			
			QueryResult result = null;
			try {

				// get cache manager connection
				CacheManager cm = input.getConnection().getSettingsSource();

				// Refresh goes through fillCache, while load and fetch go through execute; both
				// pass the same statement and binder.
				if (mode == MODE_CACHE_REFRESH) {

					// call cache manager
					result = cm.fillCache(null, this.connection, cacheStatement.getCache(), binder);
					
				} else {

					// call cache manager
					result = cm.execute(null, this.connection, cacheStatement.getCache(), binder);
				}

				// A thrown execute leaves rowCount unassigned, but the exception propagates, so
				// the check below always sees a value.
				rowCount = result.getRowCount();

			} finally {
				try {
					if (result != null) result.close();
				} catch (Exception ignore) {
				}
			}

			/* check to see if there are rows in the record-set at this point in time */

			if (rowCount <= 0) {

				// attempt to remove
				this.removeEntry(name);

				// nothing much we can do here
				return (false);
			}

			// cache was succesfully populated, now update entry
			this.putEntry(name, level);

			// The entry is keyed by the table name, while fetch looks entries up by the select
			// key.
			return (true);

		} finally {

			try {
				// Release always runs, including after the early returns above, so each
				// openConnection is paired with a release.
				this.connection.releaseConnection();
			} catch (Exception ignore) {

			}
		}
	}

	// --------------------------------------------------------------------------
	private void putEntry(String table, int level) {

		// populate the entries hashtable
		entries.put(table.toLowerCase(), new ExpiryTimer(level));

		// start cache sweeper
		tracker.start();
	}

	// --------------------------------------------------------------------------
	private Object dispatch(int mode, Object input) throws Exception {
		Object output = null;

		// All cache mutations and fetches are serialized on this lock, so populate, query and drop
		// never interleave.
		synchronized (lock) {

			switch (mode) {
				case MODE_DROP:
					removeEntry((String) input);
					break;

				// Unknown modes fall through to the fetch path rather than failing.
				default:
				case MODE_FETCH:
				case MODE_CACHE_LOAD:
				case MODE_CACHE_REFRESH:
					output = executeFetch(mode, input);
					break;
			}
		}

		return (output);
	}

	// --------------------------------------------------------------------------
	private Object executeFetch(int mode, Object input) throws Exception {

		BaseStatement statement = (BaseStatement) input;
		SqlStatement command = statement.getQuery();
		// Evaluated before the connection is prepared, so a statement without a select throws here
		// instead of returning null.
		String name = command.getSelect().getKey();
		RedisConnection2 parent = statement.getConnection();

		// prep-conection
		if (prepareConnection(statement, mode) == false) return (null);

		try {

			// open the connection
			this.connection.openConnection();

			// get a SQL string from the clause
			String sql = SqlBuilder.forDialect("Sqlite").toSql(command.getParsed());

			// execute statement on cache
			ResultSet result = connection.query(sql, statement.getTimeoutSeconds(), statement.getParameters());

			// read the rows of the cached result
			List rows = CacheManager.readRows(result, parent);

			// merge the result-set schema with the sql statement
			ResultSetSchema schemaJdbc = new ResultSetSchema(parent, result, name);
			
			// The schema is attached to the parsed statement before the null check, so it is
			// updated even when no rows are returned.
			command.getParsed().setColumnResolver(schemaJdbc);

			if(rows == null) {
				return(null);
			}
			
			// format result
			return (new QueryResultSet(rows, command.getParsed(), parent, statement));

		} catch (Exception ignore) {

			// Any query failure evicts the entry, so the next fetch repopulates it from the
			// source.
			removeEntry(name);

			return (null);

		} finally {

			if (this.connection != null) this.connection.releaseConnection();
		}
	}

	// --------------------------------------------------------------------------
	private void removeEntry(String key) {

		// Without a connection nothing is dropped, and the entry map is left as is.
		if (connection == null) return;

		if (entries.containsKey(key.toLowerCase())) {

			// remove the table
			try {

				// drop table
				String sql = "DROP TABLE [" + key + "]";
				connection.executeUpdate(sql, null);

			} catch (Exception e) {
				// A failed drop tears down the connection and all entries; the remove below then
				// runs on the emptied map.
				reset();
			}

			// remove the cache entry
			entries.remove(key.toLowerCase());
		}

		// release everything once no entries remain
		if (entries.size() <= 0) {

			// Removing the last entry closes the connection and stops the sweeper, so the next
			// fetch reconnects from scratch.
			reset();
		}
	}

	// ------------------------------------------------------------------------
	private boolean prepareConnection(BaseStatement input, int mode) throws Exception {

		AbstractSelectQuery select = input.getQuery().getSelect();

		RedisConnection2 parent = input.getConnection();
		CacheManager cm = parent.getSettingsSource();

		// get the cache level
		int level = useDefaultTimeout ? cm.getQueryCacheLevel() : this.timeout;

		// check if entry exists ane is more current than the user requested,
		if (mode == MODE_FETCH && hasEntry(select.getKey())) {

			ExpiryTimer ce = getEntry(select.getKey());

			// A fresh entry is served without repopulating; an expired one is dropped and reloaded
			// below.
			if (ce.isExpired(level) == false) return (true);

			removeEntry(select.getKey());
		}

		String location = parent.getStringProperty("QueryCacheLocation");
		// With no configured location the cache lives in an in-memory database.
		if (location == null || location.length() <= 0) location = ":" + "memory" + ":";

		// connect to sqlite
		try {

			// The connection is created lazily once and reused until reset clears it.
			if (this.connection == null) {

				// create CacheConnection
				String driverName = "org." + "sqlite" + "." + "JDBC";
				this.connection = new CacheConnection(driverName, "jdbc:" + "sqlite" + ":" + location);
				this.connection.attachConnection(parent);

				// open the connection to check if the connection is good
				this.connection.openConnection();
				this.connection.logger = parent;
			}
			
		} catch (Exception e) {

			// Setup failure clears all state so a later attempt starts clean before the error is
			// rethrown.
			reset();

			throw Messages2.create("ConnectionException", "Unable to establish a connection. The following drivers are supported with QueryCache: [{0}].", new Object[] {"org.sqlite.JDBC"});
		}

		return (populateEntry(mode, input, level));
	}

	// ------------------------------------------------------------------------
	private void reset() {

		try {

			if (this.connection != null) this.connection.closeConnection();

		} catch (Exception ignore) {

		}

		connection = null;

		// Stop runs after the connection is nulled; entries are cleared last.
		tracker.stop();

		entries.clear();
	}
}
