package LanneTro;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

/**
 * IBM DB2 data access: the DB2 URL, the DB2 dialect, and schemas from the JDBC metadata. DB2
 * names no catalogs of its own, so the one catalog reported is the connection's.
 */
public class Db2Dialect extends ConnectionFactory2 {
  private static final String DRIVER_CLASS_NAME = "com.ibm.db2.jcc.DB2Driver";

  @Override
  public String[] getCatalogs3() throws Exception {
    ensureOpen();
    String catalog = connection.getCatalog();
    return StringUtil.isNullOrEmpty(catalog) ? new String[0] : new String[] { catalog };
  }

  @Override
  public TableInfo[] getSchemas3(String catalog) throws Exception {
    ensureOpen();
    return readSchemas(new ResultSetReader(connection.getMetaData().getSchemas()), catalog);
  }

  @Override
  protected String getProviderName() {
    return "DB2";
  }

  @Override
  protected Dialect2 createProvider(String providerName, String connectionString, HashMap<String, String> settings) throws Exception {
    return Dialect2.forDriver(DRIVER_CLASS_NAME);
  }

  @Override
  protected NameFilterTransform createQueryRewriter() {
    return new NameFilterTransform(true, true);
  }

  /**
   * For example server db1, port 50000, database SAMPLE and user db2inst1 give
   * jdbc:db2://db1:50000/SAMPLE:user=db2inst1;
   */
  @Override
  protected String buildConnectionString(HashMap<String, String> settings) throws Exception {
    StringBuffer buffer = new StringBuffer();
    String server = settings.get("server");
    if (server == null || server.length() <= 0)
      throw new FunctionException(getProviderName(), "You must provide a server to connect.");
    buffer.append("jdbc:db2://").append(server);
    String port = settings.get("port");
    if (port != null && port.length() > 0)
      buffer.append(":").append(port);
    String database = settings.get("database");
    if (database == null || database.length() <= 0)
      throw new FunctionException(getProviderName(), "To connect please provide a value for database.");
    buffer.append("/").append(database);
    // The driver's properties follow the database name after a colon, each ended by ';'.
    StringBuffer properties = new StringBuffer();
    String user = settings.get("user");
    if (user != null && user.length() > 0)
      properties.append("user=").append(user).append(";");
    String password = settings.get("password");
    if (password != null && password.length() > 0)
      properties.append("password=").append(password).append(";");
    if (properties.length() > 0)
      buffer.append(":").append(properties);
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
   * Case-insensitive: a driver class or URL naming DB2; null or empty input gives false.
   */
  public static boolean isDb2Url(String url) {
    return !StringUtil.isNullOrEmpty(url) && (StringUtil.containsIgnoreCase(url, "jdbc:db2")
        || StringUtil.containsIgnoreCase(url, DRIVER_CLASS_NAME));
  }
}
