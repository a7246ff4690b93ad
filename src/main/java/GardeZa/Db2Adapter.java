package GardeZa;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

/**
 * IBM DB2 connection: the shared JDBC base with the DB2 URL and dialect, and schemas from the JDBC
 * metadata. DB2 names no catalogs of its own, so the one catalog reported is the connection's.
 */
public class Db2Adapter extends AbstractJdbcConnection {

    private static final String DRIVER_CLASS = "com.ibm.db2.jcc.DB2Driver";

    @Override
    public String[] getCatalogs2() throws Exception {
        ensureOpen();
        String catalog = connection.getCatalog();
        return StringUtil.isNullOrEmpty(catalog) ? new String[0] : new String[] { catalog };
    }

    @Override
    public ParameterSet[] getSchemas2(String catalog) throws Exception {
        ensureOpen();
        return readSchemas(new ResultSetReader(connection.getMetaData().getSchemas()), catalog);
    }

    @Override
    protected String getDatabaseName() {
        return "DB2";
    }

    @Override
    protected DatabaseDialect createAdapter(String provider, String connString, HashMap<String, String> params) throws Exception {
        return DatabaseDialect.forDriverName(DRIVER_CLASS);
    }

    @Override
    protected CapabilityFlags createQueryContext() {
        return new CapabilityFlags(true, true);
    }

    /**
     * For example server db1, port 50000, database SAMPLE and user db2inst1 give
     * jdbc:db2://db1:50000/SAMPLE:user=db2inst1;
     */
    @Override
    protected String buildConnectionString(HashMap<String, String> props) throws Exception {
        StringBuffer buf = new StringBuffer();
        String server = props.get("server");
        if (server == null || server.length() <= 0)
            throw new ApiException2(getDatabaseName(), "You must provide a server to connect.");
        buf.append("jdbc:db2://").append(server);
        String port = props.get("port");
        if (port != null && port.length() > 0)
            buf.append(":").append(port);
        String database = props.get("database");
        if (database == null || database.length() <= 0)
            throw new ApiException2(getDatabaseName(), "To connect please provide a value for database.");
        buf.append("/").append(database);
        // The driver's properties follow the database name after a colon, each ended by ';'.
        StringBuffer properties = new StringBuffer();
        String user = props.get("user");
        if (user != null && user.length() > 0)
            properties.append("user=").append(user).append(";");
        String password = props.get("password");
        if (password != null && password.length() > 0)
            properties.append("password=").append(password).append(";");
        if (properties.length() > 0)
            buf.append(":").append(properties);
        return buf.toString();
    }

    /**
     * The identity column is read as the last identity value given in this session; the first
     * argument is the alias of the result column.
     */
    @Override
    protected String resolveIdentifier(String identifier, String catalog, String schema, String table) {
        return StringUtil.format("SELECT IDENTITY_VAL_LOCAL() AS \"{0}\" FROM SYSIBM.SYSDUMMY1", new String[] { identifier });
    }

    @Override
    protected Object convertValue(Object value, int sqlType, int flags) throws Exception {
        if (value instanceof DateValue2) {
            // Date values are bound as UTC timestamps, matching the UTC calendar used when reading.
            value = new Timestamp(((DateValue2) value).toUtc().toDate().getTime());
        }
        return value;
    }

    @Override
    protected Object getResultValue(ResultSet rs, int index, int sqlType) throws Exception {
        // The index is zero-based; JDBC columns start at 1.
        if (sqlType == Types.TIMESTAMP)
            return rs.getTimestamp(index + 1, UTC_CALENDAR);
        return super.getResultValue(rs, index, sqlType);
    }

    /**
     * Case-insensitive: a driver class or URL naming DB2; null or empty input gives false.
     */
    public static boolean acceptsUrl(String url) {
        return !StringUtil.isNullOrEmpty(url) && (StringUtil.containsIgnoreCase(url, "jdbc:db2")
                || StringUtil.containsIgnoreCase(url, DRIVER_CLASS));
    }
}
