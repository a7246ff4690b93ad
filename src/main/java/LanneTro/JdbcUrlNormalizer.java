package LanneTro;

import java.sql.SQLException;

public class JdbcUrlNormalizer
{
    /**
     * Turns a URL into "name=value;" pairs followed by whatever comes after the first ';'.
     */
    public static String normalize(String url)
        throws SQLException
    {
        // remove leading and trailing blanks
        String current = url.trim();

        // strip off leading slashes, if present
        if (current.startsWith("//")) {
            // The input must not be null; trim would fail on it.
            current = current.substring(2);
        }

        String driverUrl = current;
        StringBuffer properties = null;

        boolean parseUrl = true;
        int p = current.indexOf("=");
        int c = current.indexOf(":");
        int s = current.indexOf("/");
        int q = current.indexOf("?");

        // When '=' comes before any ':', '/' or '?', the text is taken as properties already and
        // returned unchanged.
        if (p > -1) {
            if (!((c < p && c > -1) || (s < p && s > -1) || (q < p && q > -1))) {
                parseUrl = false;
            }
        }

        if (parseUrl) {
            int sc = current.indexOf(";");
            if (sc > -1) {
                // Text before the first ';' is parsed as a URL; the rest is appended as is after
                // the built properties.
                driverUrl = current.substring(sc + 1, current.length());
                properties = buildProperties(current.substring(0, sc));
            } else {
                // With no ';', the whole text is the URL and nothing is appended.
                driverUrl = "";
                properties = buildProperties(current);
            }
        }

        String result;
        if (properties != null) {
            result = properties.toString() + driverUrl;
        } else {
            result = driverUrl;
        }
        return result;
    }

    /**
     * Split the URL into its components using "/" to separate the server[:port] and the database name
     * and ":" to separate Server from Port. Parts that are missing are returned as empty strings.
     * 
     * @param url String - the URL to split
     * @return String array of components {server, port, database}
     */
    private static String[] splitUrlParts(String url) {
        // Example: "host:1433/db" gives {"host", "1433", "db"}; with no colon the whole text
        // before '/' becomes the server.
        String server = "";
        String port = "";
        String database = "";
        
        int pos = url.indexOf("/");
        if (pos > -1) {
            database = url.substring(pos + 1).trim(); // skip slash
            url = url.substring(0, pos);
        }
        pos = url.indexOf(":");
        if (pos > -1) {
            port = url.substring(pos + 1).trim(); // skip colon
            server = url.substring(0, pos).trim();
        }
        if (StringUtil.isEmpty(server)) {
            server = url.trim();
        }

        return new String[] { server, port, database };
    }

    /**
     * Parse the provided URL using any defined JDBC Url Pattern as a guide. Each part of the pattern
     * is treated as a Name from the name/value internal format. The names are stripped of the leading
     * "{" and trailing "}". For example "{pdb}" would be the name "pdb" suitable for inclusion in the
     * internal format. pdb={url-database-name} In the same way the value parts of the URL are matched
     * to the respective pattern names. The end result might look like "pdb=qatestdb;"
     * <p>
     * In addition any remaining "?" delimited parts of the URL are parsed and added to the result. For
     * example if the URL is test:1433/qatestdb?user=test, the result would contain "user=test;"
     * 
     * @param in String - the URL to parse.
     * @return StringBuffer - Properly formatted connection properties.
     */
    private static StringBuffer buildProperties(String in) {
        StringBuffer properties = new StringBuffer();
        
        String urlParms = null;
        int p = in.indexOf("?");
        if (p > -1) {
            urlParms = in.substring(p + 1);
            in = in.substring(0, p);
        }

        // Fetch the URL Pattern if one is defined.
        String urlPattern = ClassCache.instance.get(ConfigKey.JdbcDbUrlPattern, "").toLowerCase();

        // If there is no URL Pattern we can't do anything more.
        if (StringUtil.isEmpty(urlPattern)) {
            return properties;
        }

        // Parse the URL pattern using the same function.
        String[] uParts = splitUrlParts(urlPattern);
        String[] values = splitUrlParts(in);

        // Build the properties using the pattern to identify the values and the names.
        for (int i = 0; i < uParts.length; i++) {
            // If the url doesn't contain any part that the pattern does or the pattern doesn't contain any part
            // that the url does, we've got nothing to do do.
            if (StringUtil.isEmpty(uParts[i]) || StringUtil.isEmpty(values[i])) {
                continue;
            }
            // if the the part of the filled URL pattern doesn't look like a property, then we've got nothing to do.
            String p2 = uParts[i];
            if (!p2.startsWith("{") || !p2.endsWith("}")) {
                continue;
            }

            // strip off curley braces, combine the stripped name with the value and add to the output.
            properties.append(p2.substring(1, p2.length() - 1) + "=" + values[i] + ";");
        }

        // we've parsed the default drivername, database-server [host / port] and database-name properties
        // parse and process the urlParms if defined...
        if (!StringUtil.isEmpty(urlParms)) {
            String[] urlList = StringUtil.split(urlParms, false, '&', true, true);
            for (String item : urlList) {
                // example: item = user=val
                // after splitting: [user, val]
                String[] prop = StringUtil.split(item, false, '=', true, true);

                // properties must be "{user}"
                String p2 = "{" + prop[0].toLowerCase() + "}";

                boolean foundIt = false;
                for (int i = 0; i < uParts.length; i++) {
                    if (StringUtil.isEqual(uParts[i], p2) && !StringUtil.isEmpty(values[i])) {
                        foundIt = true;
                        break;
                    }
                }
                if (!foundIt) {
                    // An item without '=' or without a value gets an empty value.
                    properties.append(prop[0].toLowerCase() + "=" + (prop.length > 1 ? prop[1] : "") + ";");
                }
            }
        }

        // Return the list of properties we've figured out from the pattern.
        return properties;
    }

}
