/*
 * Holds named DataSourceFactory instances and caches the StorageDriver each one creates, keyed by
 * driver name plus engine id. getDataSource returns a cached driver or builds one through
 * createDataSource, logging failures when a logger is set; closeAll flushes and drops every cached
 * driver and forgets all factories.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

public class DataSourceRegistry 
{
    private Hashtable<String, DataSourceFactory> drivers = new Hashtable<String, DataSourceFactory>();
    private Hashtable<String, StorageDriver> dataSources = new Hashtable<String, StorageDriver>();
    private Logger3 logger = null;
    
    public void setLogger(Logger3 logger)
    {
        this.logger = logger;
    }
    
	public void registerDriver(String driver, DataSourceFactory ds)
    {
    	drivers.put(driver, ds);
    }
    
    public StorageDriver getDataSource(String driver, String engineId, String resourceUri)
    {
		StorageDriver dataSource = null;

		// The key is plain concatenation, e.g. driver "sql" and engine "7" give "sql7";
		// resourceUri is not part of it, so a later call with another URI gets the cached driver.
		String key = buildKey(driver, engineId);

		// Lookup, creation and caching run under the dataSources lock, so getDataSource calls are
		// handled one at a time.
		synchronized (dataSources)
		{
			if (dataSources.containsKey(key))
				dataSource = dataSources.get(key);
			else
			{
				dataSource = createDataSource(driver, engineId, resourceUri);

				if (dataSource != null)
				{
					// If close() throws, the error is logged and null is returned with nothing
					// cached, so a later call tries to create the driver again.
					try 
					{
						dataSource.close();
						dataSources.put(key, dataSource);
					} 
					catch (Exception e) 
					{
						if (logger != null)
							logger.log(0, null, ServiceException.messageOf(e));

						dataSource = null;
					}
				}
			}
		}

		return dataSource;
    }
    
    public void closeAll()
    {
    	// A failing flush is logged and the loop goes on; after drivers is cleared, getDataSource
    	// returns null until registerDriver is called again.
    	Enumeration e = dataSources.keys();
    	while (e.hasMoreElements())
    	{
    		String key = (String)e.nextElement();
    		
    		StorageDriver dataSource = dataSources.remove(key);
    		
    		try
    		{
    			dataSource.flush();
    		}
    		catch (Exception ee)
    		{
    	    	if (logger != null)
    	    		logger.log(0, "", StringUtil.getExceptionMessage(ee));
    		}
    	}
    	
    	drivers.clear();
    }
    
    private StorageDriver createDataSource(String driver, String engineId, String resourceUri)
    {
    	StorageDriver result = null;
    	
    	if (drivers.containsKey(driver))
    	{
        	DataSourceFactory dsf = drivers.get(driver);

        	try 
        	{
        		result = dsf.create(driver, engineId, resourceUri);
			} 
        	catch (Exception e) 
			{
            	if (logger != null)
	    			logger.log(0, null, "Unable to create data source with driver '" + driver + "', " + StringUtil.getExceptionMessage(e));
			}
    	}
    	
    	if (logger != null)
    	{
        	if (result == null)
        		logger.log(0, null, "Unable to load the driver '" + driver + "'. ");
        	else
        		logger.log(2, null, "The driver '" + driver + "' is loaded.");
    	}
    		
    	return result;
    }
    
    private static String buildKey(String driver, String engineId)
    {
    	return driver + engineId;
    }
}
