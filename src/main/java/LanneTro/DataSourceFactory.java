package LanneTro;

/**
 * Creates the data source a registered driver name stands for.
 */
public interface DataSourceFactory {

	public StorageDriver createDataSource(String driver, String connectionString, String log) throws Exception;

	public default StorageDriver create(String driver, String connectionString, String log) throws Exception { return createDataSource(driver, connectionString, log); }
}
