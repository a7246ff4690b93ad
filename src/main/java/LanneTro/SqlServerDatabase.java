package LanneTro;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

/**
 * Microsoft SQL Server data access: the SQL Server URL, the SQL Server dialect with bracketed
 * names, catalogs and schemas from the JDBC metadata, and IDENT_CURRENT to read back a new
 * identity value.
 */
public class SqlServerDatabase extends ConnectionFactory2 {
  private static final String DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

  @Override
  public String[] getCatalogs3() throws Exception {
    ensureOpen();
    return readCatalogs(new ResultSetReader(connection.getMetaData().getCatalogs()));
  }

  @Override
  public TableInfo[] getSchemas3(String catalog) throws Exception {
    ensureOpen();
    return readSchemas(new ResultSetReader(connection.getMetaData().getSchemas()), catalog);
  }

  @Override
  protected String getProviderName() {
    return "SQLServer";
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
   * For example server db1, port 1433, database Sales and user sa give
   * jdbc:sqlserver://db1:1433;databaseName=Sales;user=sa;
   */
  @Override
  protected String buildConnectionString(HashMap<String, String> settings) throws Exception {
    StringBuffer buffer = new StringBuffer();
    String server = settings.get("server");
    if (server == null || server.length() <= 0)
      throw new FunctionException(getProviderName(), "You must provide a server to connect.");
    buffer.append("jdbc:sqlserver://").append(server);
    String port = settings.get("port");
    if (port != null && port.length() > 0)
      buffer.append(":").append(port);
    buffer.append(";");
    String database = settings.get("database");
    if (database != null && database.length() > 0)
      buffer.append("databaseName=").append(database).append(";");
    // With integrated security the Windows login is used and user and password are left out.
    if (StringUtil.toBoolean(settings.get("integratedsecurity"), false)) {
      buffer.append("integratedSecurity=true;");
    }
    else {
      String user = settings.get("user");
      if (user != null && user.length() > 0)
        buffer.append("user=").append(user).append(";");
      String password = settings.get("password");
      if (password != null && password.length() > 0)
        buffer.append("password=").append(password).append(";");
    }
    return buffer.toString();
  }

  /**
   * The identity column is read as the last identity value of the table, under the identity
   * column's name.
   */
  @Override
  protected String buildIdentityValueSql(String columnName, String catalog, String schema, String tableName) throws Exception {
    String qualified = StringUtil.isNullOrEmpty(schema) ? tableName : schema + "." + tableName;
    return StringUtil.format("SELECT IDENT_CURRENT('{0}') AS [{1}]", new String[] { qualified.replace("'", "''"), columnName });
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
   * Case-insensitive: a driver class, URL or product name naming SQL Server; null or empty input
   * gives false.
   */
  public static boolean isSqlServer(String url) {
    return !StringUtil.isNullOrEmpty(url) && (StringUtil.containsIgnoreCase(url, "sqlserver")
        || StringUtil.containsIgnoreCase(url, "sql server"));
  }
}
