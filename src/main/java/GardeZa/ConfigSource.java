package GardeZa;

/**
 * The connection a query is resolved against, with its properties and metadata, as the callers
 * of RemoteFileService see it.
 */
public interface ConfigSource extends RemoteFileService
{
  public default String getValue(String key) { return getProperty(key); }

  public default ScalarFunction getFunction(String name) throws Exception { return openCredentials(name); }
}
