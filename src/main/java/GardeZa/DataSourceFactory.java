package GardeZa;

/**
 * Opens the driver of a data source from a connection string, a driver name and a connector.
 */
public interface DataSourceFactory {
  public DatabaseDriver createDataSource(String c, String driver, String connector) throws Exception;
}
