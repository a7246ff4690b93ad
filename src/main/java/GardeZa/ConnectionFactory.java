/*
 * Contract for opening a DatabaseDriver from a driver name, a URL and a third string argument.
 */
package GardeZa;

public interface ConnectionFactory
{

    public DatabaseDriver connect(String driverName, String url, String cs) throws Exception;

}
