package GardeZa;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The text helpers under the name the script, feed and response code uses: StringUtil's, and
 * those these files add (HTML escaping, lists, stack traces, paths with forward slashes).
 */
public class StringUtil3 extends StringUtil {

    /** Escapes the HTML special characters, quotes included. */
    public static String escapeHtml(String s) {
        return xmlEncode(s, true);
    }

    public static String xmlEncode(String s) { return escapeXml(s); }

    public static Enumeration keysOf(HashMap map) { return keys(map); }

    /** The key of the map that is the name, compared without case, or null when none is. */
    public static String findAttribute(String name, HashMap map) {
        if (map.containsKey(name))
            return name;
        for (Enumeration e = keys(map); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.equalsIgnoreCase(name))
                return key;
        }
        return null;
    }

    /** The pieces of s between separators, each trimmed. */
    public static Vector splitList(String s, String separator) {
        Vector list = new Vector();
        String[] pieces = split(s, separator);
        for (int i = 0; i < pieces.length; i++)
            list.addElement(pieces[i].trim());
        return list;
    }

    /** A path with forward slashes for backslashes. */
    public static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    public static String join(String directory, String path) { return combinePath(directory, path); }

    /** The path joined to the given directory; the request is not used. */
    public static String resolvePath(RequestContext context, String directory, String path) { return combinePath(directory, path); }

    /** The path relative to the folder of the script the request is running now. */
    public static String resolvePath(RequestContext context, String path) { return resolvePath(context, (String) context.scriptStack.peek(), path); }

    public static String getDirectoryName(String path) { return getDirectory(path); }

    /** The stack trace of the exception as printed. */
    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static String stackTraceOf(Throwable t) { return getStackTrace(t); }

    public static byte[] decodeBase64(String s) {
        return ByteUtil2.decodeBase64(s);
    }

    /** The time now in UTC, as ISO 8601 (2005-04-17T15:30:00Z). */
    public static String currentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The text as a regular expression that matches it literally. */
    public static String quoteRegex(String s) {
        return Pattern.quote(s);
    }

    /** Matches '*', '?' and '<...>' ranges, ignoring case. */
    public static boolean matchWildcard(String s, String pattern) {
        return WildcardMatch.matchesIgnoreCase(s, pattern);
    }

    public static boolean matchesWildcard(String s, String pattern) { return matchWildcard(s, pattern); }

    /**
     * Parses an attribute name: "prefix:name", "name#n" for the n-th value, "name#" for the number
     * of values, and wildcards ('*', '?') to match several names. Unless caseSensitive, the name
     * is upper-cased. A ':' after an '@' is part of the name, not a prefix separator. Null for an
     * empty name or a "#" suffix that is not a positive number.
     */
    public static ErrorResponse parseAttributeName(String name, boolean caseSensitive) {
        if (name == null || name.length() == 0)
            return null;
        ErrorResponse parsed = new ErrorResponse();
        int hash = name.lastIndexOf('#');
        if (hash != -1) {
            String pos = name.substring(hash + 1);
            name = name.substring(0, hash);
            parsed.retryable = true;
            if (pos.length() > 0) {
                try {
                    parsed.statusCode = Integer.parseInt(pos);
                } catch (NumberFormatException e) {
                    return null;
                }
                if (parsed.statusCode < 1)
                    return null;
            }
        }
        if (!caseSensitive)
            name = toUpperCase(name);
        int idx = name.indexOf(':');
        int at = name.indexOf('@');
        if (idx != -1 && at >= 0 && idx > at)
            idx = -1;
        if (idx != -1) {
            parsed.token = name.substring(0, idx);
            parsed.requestId = name.substring(idx + 1);
        } else {
            parsed.requestId = name;
        }
        parsed.errorMessage = name;
        parsed.complete = name.indexOf('*') != -1 || name.indexOf('?') != -1;
        return parsed;
    }

    /**
     * Keeps the case of the name; the stores normalize names themselves.
     */
    public static ErrorResponse parseAttributeName(String name) { return parseAttributeName(name, true); }

    public static ErrorResponse parseQualifiedName(String name) { return parseAttributeName(name); }

    public static ErrorResponse parseFormField(String name) { return parseAttributeName(name); }

    /** The key RequestContext keeps an item under: its name in lower case. */
    public static String toItemName(String name) {
        return name.toLowerCase();
    }

    /**
     * The JDBC driver class and the URL of the settings database, which holds the settings
     * (app_settings) and scripts (APP_SCRIPTS); null while no settings database is configured.
     */
    public static String databaseDriver = null;
    public static String databaseUrl = null;

    /**
     * A new connection to the configured settings database, or null when none is configured or
     * its driver can't be loaded; the caller closes it.
     */
    public static Connection openDatabase() {
        if (databaseUrl == null) {
            return null;
        }
        try {
            if (databaseDriver != null) {
                Class.forName(databaseDriver);
            }
            return DriverManager.getConnection(databaseUrl);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The URL of the current web request without its query, to which links add "?..."; outside a
     * web request the links stay relative to the current page.
     */
    public static String getBaseUrl() {
        RequestScope scope = RequestContext2.current();
        if (scope == null || scope.getRequest() == null) {
            return "";
        }
        String url = scope.getRequest().getUrl();
        int query = url.indexOf('?');
        return (query < 0) ? url : url.substring(0, query);
    }

    public static String getLinkBase() { return getBaseUrl(); }

    /**
     * True where no background worker may run (the google_app_engine platform), so events are
     * not queued.
     */
    public static boolean eventsDisabled() {
        return ConfigKeys.GOOGLE_APP_ENGINE.equalsIgnoreCase(Operation3.platform);
    }

    /**
     * The attributes of the item as "name=value" pairs joined by '&', in the item's order; the
     * values are not encoded. An item without attributes, or none, gives "".
     */
    public static String toQueryString(RsbItem item) throws ApiException2 {
        StringBuilder sb = new StringBuilder();
        if (item == null) {
            return "";
        }
        Vector names = item.getNames(null, true);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(name).append('=').append(item.getValue(name, true));
        }
        return sb.toString();
    }

    /**
     * Whether the request options hold the named flag. The flags text lists entries separated by
     * tabs, each a name or "name=value".
     */
    public static boolean hasFlag(String name, ScopeCloner options) {
        if (options == null || options.flags == null) {
            return false;
        }
        String[] entries = options.flags.split("\t");
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            int eq = entry.indexOf('=');
            if ((eq == -1 ? entry : entry.substring(0, eq)).equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFlagSet(String name, ScopeCloner options) { return hasFlag(name, options); }

    /** Adds the named flag to the request options, as a tab-terminated entry, unless it is there. */
    public static void applyOption(String name, ScopeCloner options) {
        if (hasFlag(name, options)) {
            return;
        }
        options.flags = (options.flags == null ? "" : options.flags) + name + "\t";
    }
}
