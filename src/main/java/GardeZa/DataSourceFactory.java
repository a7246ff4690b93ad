package GardeZa;

/**
 * Opens the driver of a data source from a connection string, a driver name and a connector.
 */
public interface DataSourceFactory extends DriverFactory {
  public DatabaseDriver createDataSource(String c, String driver, String connector) throws Exception;

  default DatabaseDriver create(String driverName, String url, String options) throws Exception { return createDataSource(driverName, url, options); }
}
