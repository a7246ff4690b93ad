package LanneTro;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

/**
 * Apache Derby data access, embedded or through the network client: the Derby URL, the Derby
 * dialect, and schemas from the JDBC metadata. Derby has no catalogs.
 */
public class DerbyAdapter extends ConnectionFactory2 {
  private static final String EMBEDDED_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";
  private static final String CLIENT_DRIVER_CLASS = "org.apache.derby.jdbc.ClientDriver";

  /**
   * The driver class named by the provider name; the embedded driver unless the client one is
   * named.
   */
  private String driverClass = EMBEDDED_DRIVER_CLASS;

  @Override
  public String[] getCatalogs3() throws Exception {
    ensureOpen();
    return new String[0];
  }

  @Override
  public TableInfo[] getSchemas3(String catalog) throws Exception {
    ensureOpen();
    return readSchemas(new ResultSetReader(connection.getMetaData().getSchemas()), catalog);
  }

  @Override
  protected String getProviderName() {
    return "Derby";
  }

  @Override
  protected Dialect2 createProvider(String providerName, String connectionString, HashMap<String, String> settings) throws Exception {
    if (StringUtil.containsIgnoreCase(providerName, CLIENT_DRIVER_CLASS))
      driverClass = CLIENT_DRIVER_CLASS;
    return Dialect2.forDriver(driverClass);
  }

  @Override
  protected NameFilterTransform createQueryRewriter() {
    return new NameFilterTransform(true, true);
  }

  /**
   * An embedded database at the path in "database", created on first open, as
   * jdbc:derby:/data/cache;create=true; with a server the network form
   * jdbc:derby://host:1527/cache;create=true.
   */
  @Override
  protected String buildConnectionString(HashMap<String, String> settings) throws Exception {
    StringBuffer buffer = new StringBuffer();
    String database = settings.get("database");
    if (database == null || database.length() <= 0)
      throw new FunctionException(getProviderName(), "To connect please provide a value for database.");
    buffer.append("jdbc:derby:");
    String server = settings.get("server");
    if (server != null && server.length() > 0) {
      buffer.append("//").append(server);
      String port = settings.get("port");
      if (port != null && port.length() > 0)
        buffer.append(":").append(port);
      buffer.append("/");
    }
    buffer.append(database).append(";create=true");
    String user = settings.get("user");
    if (user != null && user.length() > 0)
      buffer.append(";user=").append(user);
    String password = settings.get("password");
    if (password != null && password.length() > 0)
      buffer.append(";password=").append(password);
    return buffer.toString();
  }

  /**
   * The identity column is read as the last identity value given in this session.
   */
  @Override
  protected String buildIdentityValueSql(String columnName, String catalog, String schema, String tableName) throws Exception {
    return StringUtil.format("SELECT IDENTITY_VAL_LOCAL() AS \"{0}\" FROM SYSIBM.SYSDUMMY1", new String[] { columnName });
  }

  @Override
  protected Object convertParamValue(Object value, int sqlType, int scale) throws Exception {
    // Dates are bound as UTC timestamps, matching the UTC calendar used when reading.
    if (value instanceof Context3)
      return new Timestamp(((Context3) value).toUtc().getDate().getTime());
    return value;
  }

  @Override
  protected Object getColumnValue(ResultSet rs, int index, int sqlType) throws Exception {
    // The index is zero-based; JDBC columns start at 1.
    if (sqlType == Types.TIMESTAMP)
      return rs.getTimestamp(index + 1, UTC_CALENDAR);
    return super.getColumnValue(rs, index, sqlType);
  }

  /**
   * Case-insensitive: a Derby driver class or URL; null or empty input gives false.
   */
  public static boolean acceptsUrl(String url) {
    return !StringUtil.isNullOrEmpty(url) && (StringUtil.containsIgnoreCase(url, "jdbc:derby")
        || StringUtil.containsIgnoreCase(url, "org.apache.derby"));
  }
}
