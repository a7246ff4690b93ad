package GardeZa;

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
}
