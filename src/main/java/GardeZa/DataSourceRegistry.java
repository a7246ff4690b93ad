package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Registry of drivers and of the data sources created by them.
 */
public class DataSourceRegistry {
  /**
   * The cache that save all loaded drivers.
   */
  private Hashtable<String, DriverFactory> drivers =
      new Hashtable<String, DriverFactory> ();

  /**
   * The cache that save all loaded data source.
   */
  private Hashtable<String, DatabaseDriver> dataSources =
      new Hashtable<String, DatabaseDriver> ();

  private Logger3 listener = null;

  public void setListener(Logger3 listener) {
    this.listener = listener;
  }

  /**
   *
   * @param className String
   * @param ds DriverFactory
   */
  public void registerDriver(String className, DriverFactory ds) {
    // A second registration under the same class name replaces the first factory.
    drivers.put(className, ds);
  }

  /**
   *
   * @param driverName String
   * @param url String
   * @param options String
   * @return DatabaseDriver
   */
  public DatabaseDriver getDataSource(String driverName,
                                                   String url, String options) {
    // The key joins driver name and url with no separator, so distinct pairs can produce the same
    // key. options are not part of the key, so a cached source is returned whatever options are
    // passed.
    String key = cacheKey(driverName, url);
    // Lookup, creation and insertion happen under one lock, so concurrent callers never create two
    // sources for one key.
    synchronized (dataSources) {
      // Returns the old one.
      if (dataSources.containsKey(key)) {
        return dataSources.get(key);
      }
      // Creates a new one.
      DatabaseDriver ds = createDataSource(driverName, url,
          options);
      if (ds != null) {
        try {
          // A source is cached only after disconnect succeeds. On failure the error is logged,
          // nothing is cached and null is returned.
          ds.disconnect();
          dataSources.put(key, ds);
        }
        catch (Exception ex) {
          if (listener != null) {
            listener.log(0, null, ErrorUtil.getErrorMessage(ex));
          }
          ds = null;
        }
      }
      return ds;
    }
  }

  /**
   * Releases all cached data sources and forgets the drivers.
   */
  public void releaseAll() {
    Enumeration keys = dataSources.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      // Every source is removed before reset. A failing reset is only logged and does not stop the
      // loop.
      DatabaseDriver ds = dataSources.remove(key);
      try {
        ds.reset();
      }
      catch (Exception ex) {
        if (listener != null) {
          listener.log(0, "",
                                          StringUtil2.describe(ex)
              );
        }
      }
    }

    // Release drivers.
    drivers.clear();
  }

  private DatabaseDriver createDataSource(String driverName, String url,
                                             String options) {

    DatabaseDriver ds = null;
    // An unregistered driver yields null, which is logged below as a load failure.
    if (drivers.containsKey(driverName)) {
      DriverFactory dsds = drivers.get(driverName);
      try {
        ds = dsds.create(driverName, url, options);
      } catch (Exception ex) {
        if (listener != null) {
          listener.log(0, null,
                                          "Unable to create data source with driver '" + driverName +
                                          "', " + StringUtil2.describe(ex));
        }
      }
    }

    if (listener != null) {
      if (ds == null) {
        listener.log(0, null,
                                        "Unable to load the driver '" + driverName + "'. ");
      }
      else {
        listener.log(2, null,
                                        "The driver '" + driverName + "' is loaded.");
      }
    }

    return ds;
  }

  /**
   * Constructs key of the data source.
   *
   * @param driverName String
   * @param url String
   * @return String
   */
  private static String cacheKey(String driverName, String url) {
    return driverName + url;
  }
}
