package GardeZa;

import java.sql.Types;
import java.util.Hashtable;

/**
 * Helpers that read connection strings, sizes and statement parameters.
 */
public class EnvironmentUtils {

    /**
     * The kind of a header's value; UNKNOWN until one is set.
     */
    public enum Kind { UNKNOWN }

    /**
     * The name and value pairs of a connection string, keyed by the lower-cased name. A name
     * given without a value maps to an empty string; a later pair of the same name wins.
     */
    public static Hashtable<String, String> parseConnectionString(String text) throws ApiException2 {
        Hashtable<String, String> result = new Hashtable<String, String>();
        ScriptParser parser = new ScriptParser(text);
        for (MfRecord record = parser.next(); record != null; record = parser.next()) {
            result.put(record.name.toLowerCase(), record.value == null ? "" : record.value);
        }
        return result;
    }

    public static Hashtable<String, String> parseProperties(String text) throws ApiException2 { return parseConnectionString(text); }

    /**
     * The settings the HTTP, proxy, firewall and log code reads, each with the connection property
     * it comes from.
     */
    private static final String[][] ENVIRONMENT = {
        { "proxy_server", "ProxyServer" },
        { "proxy_port", "ProxyPort" },
        { "proxy_user", "ProxyUser" },
        { "proxy_password", "ProxyPassword" },
        { "proxy_auto", "ProxyAutoDetect" },
        { "proxy_authscheme", "ProxyAuthScheme" },
        { "proxy_ssltype", "ProxySSLType" },
        { "proxy_exceptions", "ProxyExceptions" },
        { "firewall_type", "FirewallType" },
        { "firewall_server", "FirewallServer" },
        { "firewall_port", "FirewallPort" },
        { "firewall_user", "FirewallUser" },
        { "firewall_password", "FirewallPassword" },
        { "sslcert", "SSLServerCert" },
        { "timeout", "Timeout" },
        { "logfile", "Logfile" },
        { "verbosity", "Verbosity" }
    };

    /**
     * Fills each environment setting from its connection property; a setting that already has a
     * value keeps it.
     */
    public static void applyEnvironment(ConnectionSettings4 settings, RemoteFileService connection) throws ApiException2 {
        for (String[] pair : ENVIRONMENT) {
            String value = connection.getProperty(pair[1]);
            if (StringUtil.isNullOrEmpty(settings.getAttribute(pair[0])) && !StringUtil.isNullOrEmpty(value)) {
                settings.setAttribute(pair[0], value);
            }
        }
    }

    public static Hashtable<String, String> parseSettings(String text) throws ApiException2 { return parseConnectionString(text); }

    /**
     * A size given as a whole number, such as "2000".
     */
    public static int parseSize(String text) throws ApiException2 {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            throw new ApiException2("", StringUtil.format("Invalid size value [{0}].", new String[] { text }));
        }
    }

    public static Column[] getColumns(AbstractCsvConnection connection, String catalog, String schema, String table) throws ApiException2 { return TypeCodes.getColumns(connection, catalog, schema, table).toArray(); }

    public static long getRowCount(ResultCursor cursor) { return TypeCodes.countAffectedRows(cursor); }

    /**
     * The SQL type (java.sql.Types) of a value or parameter type. The engine's values and
     * parameters carry java.sql.Types numbers already, so the number stays as it is.
     */
    public static int toSqlType(int type) {
        return type;
    }

    public static int mapSqlType(int type) { return toSqlType(type); }

    /**
     * The kind of value a column of that SQL type (java.sql.Types) holds; UNKNOWN for a type of
     * no kind here, such as OTHER or ARRAY.
     */
    public static DataType toDataType(int sqlType) {
        switch (sqlType) {
        case Types.NULL:
            return DataType.NULL;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
            return DataType.STRING;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return DataType.NUMBER;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.TIME_WITH_TIMEZONE:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return DataType.DATETIME;
        case Types.BIT:
        case Types.BOOLEAN:
            return DataType.BOOLEAN;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return DataType.BINARY;
        default:
            return DataType.UNKNOWN;
        }
    }

    /**
     * The value a filter requires of a column: the right operand of "column = value" (of "column
     * LIKE value" when like is set) found in the filter or in the conditions it joins with AND;
     * null when there is none. The column name is compared without case.
     */
    public static AbstractItem findNode(BaseExpression filter, String column, boolean like) {
        if (filter instanceof ComparisonExpression) {
            ComparisonExpression comparison = (ComparisonExpression) filter;
            CompareOperator wanted = like ? CompareOperator.LIKE : CompareOperator.EQUAL;
            if (comparison.getOperator() == wanted && column != null && column.equalsIgnoreCase(comparison.getName())) {
                return comparison.getRight();
            }
        } else if (filter instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) filter;
            if (logical.getOperator() == LogicalOperator.And) {
                AbstractItem found = (logical.getLeft() instanceof BaseExpression) ? findNode((BaseExpression) logical.getLeft(), column, like) : null;
                if (found == null && logical.getRight() instanceof BaseExpression) {
                    found = findNode((BaseExpression) logical.getRight(), column, like);
                }
                return found;
            }
        }
        return null;
    }

    /**
     * The parameter of that name, compared without case, or null when the statement has none.
     */
    public static ParameterDeclaration findParameter(ExecutionContext parameters, String name) {
        if (parameters != null) {
            for (ParameterDeclaration parameter : parameters) {
                if (parameter.getName() != null && parameter.getName().equalsIgnoreCase(name)) {
                    return parameter;
                }
            }
        }
        return null;
    }

    public static void applyParameters(ParsedStatement statement, ExecutionContext parameters, String format) { TypeCodes.convertDatetimeParameters(statement, parameters, format); }

    public static void prepareParameters(ParsedStatement statement, ExecutionContext parameters, String format) { TypeCodes.convertDatetimeParameters(statement, parameters, format); }

    public static void applyFormat(ParsedStatement statement, ExecutionContext parameters, String format) { TypeCodes.convertDatetimeParameters(statement, parameters, format); }
}
