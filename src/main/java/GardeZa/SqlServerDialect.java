package GardeZa;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Microsoft SQL Server connection: the shared JDBC base with the SQL Server URL, the SQL Server
 * dialect for bracketed names, catalogs and schemas from the JDBC metadata, and IDENT_CURRENT to
 * read back a new identity value.
 */
public class SqlServerDialect extends AbstractJdbcConnection {

    private static final String DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    @Override
    public String[] getCatalogs2() throws Exception {
        ensureOpen();
        logMessage("Invoking getCatalogs()", 5);
        return readCatalogs(new ResultSetReader(connection.getMetaData().getCatalogs()));
    }

    @Override
    public ParameterSet[] getSchemas2(String catalogName) throws Exception {
        ensureOpen();
        logMessage(StringUtil.format("Invoking getSchemas({0})", new String[]{catalogName}), 5);
        return readSchemas(new ResultSetReader(connection.getMetaData().getSchemas(catalogName, null)), catalogName);
    }

    @Override
    protected String getDatabaseName() {
        return "SQLServer";
    }

    @Override
    protected DatabaseDialect createAdapter(String provider, String connString, HashMap<String, String> options) throws Exception {
        return DatabaseDialect.forDriverName(DRIVER_CLASS);
    }

    @Override
    protected FieldStripper createQueryContext() {
        return new CapabilityFlags(true, true);
    }

    /**
     * For example server db1, port 1433, database Sales and user sa give
     * jdbc:sqlserver://db1:1433;databaseName=Sales;user=sa;
     */
    @Override
    protected String buildConnectionString(HashMap<String, String> p) throws Exception {
        StringBuffer buf = new StringBuffer();
        String server = p.get("server");
        if (server == null || server.length() <= 0) {
            throw new ApiException2(this.getDatabaseName(), "You must provide a server to connect.");
        }
        buf.append("jdbc:sqlserver://").append(server);
        String port = p.get("port");
        if (port != null && port.length() > 0) {
            buf.append(":").append(port);
        }
        buf.append(";");
        String database = p.get("database");
        if (database != null && database.length() > 0) {
            buf.append("databaseName=").append(database).append(";");
        }
        // With integrated security the Windows login is used and user and password are left out.
        if (StringUtil.toBoolean(p.get("integratedsecurity"), false)) {
            buf.append("integratedSecurity=true;");
        } else {
            String username = p.get("user");
            if (username != null && username.length() > 0) {
                buf.append("user=").append(username).append(";");
            }
            String password = p.get("password");
            if (password != null && password.length() > 0) {
                buf.append("password=").append(password).append(";");
            }
        }
        return buf.toString();
    }

    /**
     * The identity column is read as the last identity value of the table, under the identity
     * column's name.
     */
    @Override
    protected String resolveIdentifier(String identifier, String catalog, String schema, String table) throws Exception {
        String qualified = StringUtil.isNullOrEmpty(schema) ? table : schema + "." + table;
        return StringUtil.format("SELECT IDENT_CURRENT('{0}') AS [{1}]", new String[]{qualified.replace("'", "''"), identifier});
    }

    @Override
    protected Object convertValue(Object value, int sqlType, int flags) throws Exception {
        if (value instanceof DateValue2) {
            // Date values are bound as UTC timestamps.
            value = new Timestamp(((DateValue2) value).toUtc().toDate().getTime());
        }
        return value;
    }

    @Override
    protected Object getResultValue(ResultSet rs, int index, int sqlType) throws Exception {
        if (sqlType == java.sql.Types.TIMESTAMP) {
            // Column indexes here are 0-based and JDBC's are 1-based, hence the +1.
            return rs.getTimestamp(index + 1, UTC_CALENDAR);
        }
        return super.getResultValue(rs, index, sqlType);
    }

    /**
     * Case-insensitive: a driver class, URL or product name naming SQL Server; null or empty
     * input returns false.
     */
    public static boolean isSqlServerDriver(String driver) {
        return !StringUtil.isNullOrEmpty(driver) && (StringUtil.containsIgnoreCase(driver, "sqlserver")
                || StringUtil.containsIgnoreCase(driver, "sql server"));
    }
}
