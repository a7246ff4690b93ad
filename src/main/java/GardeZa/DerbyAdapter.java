package GardeZa;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Apache Derby connection, embedded or through the network client: the shared JDBC base with the
 * Derby dialect. The cache falls back to an embedded Derby database for its status table.
 */
public class DerbyAdapter extends AbstractJdbcConnection {

    private static final String DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";

    @Override
    protected String getDatabaseName() {
        return "Derby";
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
     * An embedded database at the path of the "database" property, created when it is missing,
     * e.g. "jdbc:derby:/data/cache;create=true".
     */
    @Override
    protected String buildConnectionString(HashMap<String, String> props) throws Exception {
        String dbPath = props.get("database");
        if (dbPath != null && dbPath.length() > 0) {
            return "jdbc:derby:" + dbPath + ";create=true";
        } else {
            throw new ApiException2(getDatabaseName(), "You must provide a value for the database to connect to.");
        }
    }

    @Override
    protected Object convertValue(Object value, int sqlType, int flags) throws Exception {
        if (value instanceof DateValue2) {
            // Date values are bound as UTC timestamps.
            value = new Timestamp(((DateValue2) value).toUtc().toDate().getTime());
        }
        return value;
    }

    /**
     * True for the Derby drivers, embedded (org.apache.derby.jdbc.EmbeddedDriver) or client
     * (org.apache.derby.jdbc.ClientDriver); case is ignored.
     */
    public static boolean acceptsUrl(String driver) {
        return !StringUtil.isNullOrEmpty(driver) && StringUtil.containsIgnoreCase(driver, "org.apache.derby.jdbc.");
    }
}
