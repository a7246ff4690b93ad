/*
 * Hands out connected drivers, reusing one per distinct connection URL and property set. acquire
 * builds a key from the URL and sorted properties. Under a lock on the cache map, it either
 * returns the stored driver or has createDriver pick a driver type from the URL, then connects and
 * stores it. createProvider connects a fresh driver without caching it. closeAll closes every
 * cached driver and empties the map, and close delegates to it.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Caches drivers by connection URL and connection properties.
 */
public class DriverCache
{
	/**
	 * Cached drivers keyed by connection URL and properties.
	 */
	private Hashtable<String,ConnectionProperties> cache = new Hashtable<String,ConnectionProperties>();

	/**
	 * Passed into each SettingsProvider that createDriver builds.
	 */
	protected ValueSink context;

	public DriverCache(ValueSink context)
	{
		this.context = context;
	}

	public ConnectionProperties acquire( String connectionUrl, Hashtable connectionProperties )
			throws Exception
	{
		String key = cacheKey( connectionUrl, connectionProperties );

		// Creating and connecting happen inside the lock, so two callers with the same key cannot
		// both create a driver. A slow connect blocks every other acquire. If connect throws,
		// nothing is stored and the exception propagates.
		synchronized ( cache )
		{
			if ( cache.containsKey( key ) )
			{
				return cache.get( key );
			}
			else
			{
				ConnectionProperties retVal = createDriver(connectionUrl, connectionProperties);
				retVal.connect();
				cache.put(key, retVal);
				return retVal;
			}
		}
	}

	public ConnectionProperties createDriver(String connectionUrl, Hashtable connectionProperties) {
		ConnectionProperties retVal;
		// Tests run in this order and the first match wins. A URL that matches none of them falls
		// back to GenericDataAccessProvider.
		if (SqlServerDialect.isSqlServerDriver(connectionUrl)) {
			retVal = new SqlServerDialect();
		}
		else if (OracleDialect.isOracleDriver(connectionUrl)) {
			// Writes into the caller's own Hashtable, defaulting the flag to "true" only when it
			// is absent. This runs before setSettings below, so the settings see it.
			if (!connectionProperties.containsKey("StoresUpperCaseIdentifiers"))
			{
				connectionProperties.put("StoresUpperCaseIdentifiers", "true");
			}
			retVal = new OracleDialect(connectionUrl);
		}
		else if (SqliteDatabase.isSqliteDriver(connectionUrl)) {
			retVal = new SqliteDatabase();
		}
		else if (ConnectionPoolProvider.isMySqlDriver(connectionUrl)) {
			retVal = new ConnectionPoolProvider();
		}
		else if ( PostgreSqlDatabase.isPostgreSqlDriver(connectionUrl) ) {
			retVal = new PostgreSqlDatabase();
		}
		else if ( RedshiftDatabaseMetaData.isRedshiftUrl(connectionUrl) ) {
			retVal = new RedshiftDatabaseMetaData();
		}
		else if (Db2Adapter.acceptsUrl(connectionUrl))
		{
			retVal = new Db2Adapter();
		}
		else if (DerbyAdapter.acceptsUrl(connectionUrl))
		{
			retVal = new DerbyAdapter();
		}
		else if (MariaDbMetaData.isMariaDriver(connectionUrl))
		{
			retVal = new MariaDbMetaData();
		}
		else if ( connectionUrl.startsWith("cdata.jdbc.") ) {
			retVal = new DriverMetaDataProvider();
		}
		else {
			retVal = new GenericDataAccessProvider(connectionUrl);
		}
		retVal.setSettings(new SettingsProvider(connectionProperties,context));
		return retVal;
	}

	public ConnectionProperties getProvider(String connectionUrl, Hashtable connectionProperties) throws Exception { return acquire(connectionUrl, connectionProperties); }

	/**
	 * Creates and connects a driver that is not cached, so no other connection shares it.
	 */
	public ConnectionProperties createProvider(String connectionUrl, Hashtable connectionProperties) throws Exception
	{
		ConnectionProperties retVal = createDriver(connectionUrl, connectionProperties);
		retVal.connect();
		return retVal;
	}

	public void close() throws Exception { closeAll(); }

	/**
	 * Closes all drivers held by this DriverCache and clears it.
	 * Errors while closing a single driver are ignored.
	 */
	public void closeAll( ) throws Exception
	{
		synchronized ( cache )
		{
			// An error from one driver's close is swallowed, so the remaining drivers are still
			// closed and the map is still cleared.
			for ( Enumeration keys = cache.keys(); keys.hasMoreElements(); )
			{
				String key = (String) keys.nextElement();
				ConnectionProperties con = cache.get( key );
				try
				{
					con.close();
				}
				catch (Exception e)
				{
				}
			}

			cache.clear();
		}
	}

	/**
	 * Get the key used to identify a driver in the cache.
	 *
	 * @param connectionUri
	 *            the connection URL
	 * @param properties
	 *            the connection properties
	 *
	 * @return String a key built from the URL and the sorted properties.
	 */
	private static String cacheKey(String connectionUri, Hashtable properties)
	{
		StringBuilder keyBuilder = new StringBuilder();
		if (!StringUtil2.isNullOrEmpty(connectionUri))
		{
			keyBuilder.append(connectionUri);
		}

		StringBuilder keyBuilderProperties = new StringBuilder();
		if (properties != null)
		{
			List keys = new ArrayList();
			for (Enumeration allKeysEnumerator = properties.keys(); allKeysEnumerator.hasMoreElements();)
			{
				// Keys, and the values appended below, are cast to String.
				keys.add((String)allKeysEnumerator.nextElement());
			}

			String[] keysArray = (String[])keys.toArray(new String[keys.size()]);
			// Sorting makes the key independent of Hashtable order. For example, URL "jdbc:x" with
			// {b=2, a=1} gives "jdbc:x;a='1';b='2';" before normalize.
			String[] sortedKeysArray = StringUtil2.sort(keysArray);

			for (String key : sortedKeysArray)
			{
				keyBuilderProperties.append(key).append("='")
						.append((String)properties.get(key)).append("';");
			}
		}

		// The ";" separator is added only when both parts exist, so null or empty properties leave
		// just the URL.
		if (keyBuilderProperties.length() > 0)
		{
			if (keyBuilder.length() > 0)
			{
				keyBuilder.append(";");
			}
			keyBuilder.append(keyBuilderProperties.toString());
		}

		return StringUtil2.normalize(keyBuilder.toString());
	}
}
