package LanneTro;

import java.util.HashMap;

/**
 * Amazon Redshift data access. Redshift speaks the PostgreSQL protocol, so this is the
 * PostgreSQL data access with the Redshift driver's dialect.
 */
public class DriverConnection extends UpdategramParser {
  private static final String DRIVER_CLASS_NAME = "com.amazon.redshift.jdbc.Driver";

  @Override
  protected String getProviderName() {
    return "Redshift";
  }

  @Override
  protected Dialect2 createProvider(String providerName, String connectionString, HashMap<String, String> settings) throws Exception {
    return Dialect2.forDriver(DRIVER_CLASS_NAME);
  }

  /**
   * Matches the word redshift or the driver class name anywhere, ignoring case.
   */
  public static boolean acceptsUrl(String url) {
    return !StringUtil.isEmpty(url) && (StringUtil.containsIgnoreCase(url, "redshift")
        || StringUtil.containsIgnoreCase(url, DRIVER_CLASS_NAME));
  }
}
