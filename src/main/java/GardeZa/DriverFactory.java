package GardeZa;

/**
 * Makes the data source of a registered driver for a connection URL.
 */
public interface DriverFactory
{
    DatabaseDriver create(String driverName, String url, String options) throws Exception;
}
