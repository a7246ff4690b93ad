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

    /**
     * The form of an attribute name that case-insensitive items store and list: lower case, as
     * the readers of those lists (the "@" request options) compare them.
     */
    public static String normalizeCase(String s) { return toLowerCase(s); }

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

    /** The text with its formatters ("[item.attr | format]") worked out against the request. */
    public static String resolve(RequestContext context, String text) throws ApiException2 { return new Expression(text, null).evaluate(context); }

    /** Where a script path is found: the path itself, run from its folder; the request is not used. */
    public static Location locate(RequestContext context, String path) { return new Location(path, getDirectory(path)); }

    /**
     * A path with its '~' resolved: what follows the '~' is taken relative to the request's root
     * path ("~/a.rsb" is the root's a.rsb).
     */
    public static String expandPath(RequestContext context, String path) {
        String rest = path.substring(path.indexOf('~') + 1);
        while (rest.startsWith("/") || rest.startsWith("\\"))
            rest = rest.substring(1);
        String root = context == null ? null : context.options.rootPath;
        return combinePath(root, rest);
    }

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
        // A case-insensitive item stores its names in normalized case, so the pattern takes it too.
        if (!caseSensitive)
            name = normalizeCase(name);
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
     * web request the URL of the feed being read (setCurrentUrl), and without one the links stay
     * relative to the current page.
     */
    public static String getBaseUrl() {
        RequestScope scope = RequestContext2.current();
        String url;
        if (scope == null || scope.getRequest() == null) {
            url = currentUrl.get();
            if (url == null) {
                return "";
            }
        } else {
            url = scope.getRequest().getUrl();
        }
        int query = url.indexOf('?');
        return (query < 0) ? url : url.substring(0, query);
    }

    public static String getLinkBase() { return getBaseUrl(); }

    /**
     * The URL of the current page for the given input: the base URL with the input's attributes
     * as its query; an input without attributes gives the base URL alone.
     */
    public static String toUrl(RsbItem input) throws ApiException2 {
        String query = toQueryString(input);
        return (query.length() == 0) ? getBaseUrl() : getBaseUrl() + "?" + query;
    }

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

    public static void recordEvent(String name, ScopeCloner options) { applyOption(name, options); }

    /** Adds the named flag to the request options, as a tab-terminated entry, unless it is there. */
    public static void applyOption(String name, ScopeCloner options) {
        if (hasFlag(name, options)) {
            return;
        }
        options.flags = (options.flags == null ? "" : options.flags) + name + "\t";
    }

    /**
     * The text of the script kept under the name in the settings database's APP_SCRIPTS table.
     */
    public static String readDatabaseScript(String name) throws ApiException2 {
        Connection conn = openDatabase();
        if (conn == null) {
            throw new ApiException2("databaseconn", "Unable to load the specified driver.");
        }
        try {
            java.sql.PreparedStatement stmt = conn.prepareStatement("SELECT * FROM APP_SCRIPTS WHERE name=?");
            stmt.setString(1, name);
            java.sql.ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getString("script");
                }
            } finally {
                rs.close();
            }
        } catch (java.sql.SQLException e) {
            throw new ApiException2("databaseconn", e.getMessage());
        } finally {
            try { conn.close(); } catch (java.sql.SQLException e) { }
        }
        throw new ApiException2("databaseconn", "The script " + name + " does not exist.");
    }

    /**
     * The text of a script inside a jar: the jar file's path, "!" and the entry's path.
     */
    public static String readJarScript(String path) throws ApiException2 {
        String s = stripJarPrefix(path);
        int bang = s.indexOf('!');
        String entryName = bang < 0 ? "" : s.substring(bang + 1);
        if (entryName.startsWith("/"))
            entryName = entryName.substring(1);
        try {
            java.util.jar.JarFile jar = new java.util.jar.JarFile(urlDecode(bang < 0 ? s : s.substring(0, bang)));
            try {
                java.util.jar.JarEntry entry = jar.getJarEntry(entryName);
                if (entry == null)
                    throw new ApiException2("rsb:jar", "The entry " + entryName + " does not exist.");
                return bytesToString(readStream(jar.getInputStream(entry)));
            } finally {
                jar.close();
            }
        } catch (java.io.IOException e) {
            throw new ApiException2("rsb:jar", e.getMessage());
        }
    }

    /**
     * The text of a script that is a resource on the class path.
     */
    public static String readResourceScript(String path) throws ApiException2 {
        String name = path.startsWith("/") ? path.substring(1) : path;
        java.io.InputStream in = StringUtil3.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
            throw new ApiException2("rsb:resource", "The resource " + path + " does not exist.");
        try {
            try {
                return bytesToString(readStream(in));
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            throw new ApiException2("rsb:resource", e.getMessage());
        }
    }

    /** The name a precompiled script is registered under: its path without the extension. */
    public static String toResourceName(String path) {
        return path.substring(0, path.length() - getExtension(path).length());
    }

    /**
     * Splits a script path "path?name=value&...#operation": the path goes to parts[0] and the
     * operation to parts[1], null when there is none (parts may be null), and each query pair is
     * set on the item, URL-decoded.
     */
    public static void parseResourcePath(String resourcePath, RsbItem item, String[] parts) {
        String path = resourcePath;
        String operation = null;
        int hash = path.indexOf('#');
        if (hash != -1) {
            operation = path.substring(hash + 1);
            path = path.substring(0, hash);
        }
        int q = path.indexOf('?');
        if (q != -1) {
            String[] pairs = path.substring(q + 1).split("&");
            path = path.substring(0, q);
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i].length() == 0)
                    continue;
                int eq = pairs[i].indexOf('=');
                String name = eq == -1 ? pairs[i] : pairs[i].substring(0, eq);
                String value = eq == -1 ? "" : pairs[i].substring(eq + 1);
                item.putValue(urlDecode(name), urlDecode(value));
            }
        }
        if (parts != null) {
            parts[0] = path;
            parts[1] = operation;
        }
    }

    /**
     * Splits an operation reference "name?name=value&...": the name goes to names[0] (names may
     * be null) and each query pair is set on the item, URL-decoded, as for a script path.
     */
    public static void parseDefinition(String definition, RsbItem params, String[] names) {
        String[] parts = new String[2];
        parseResourcePath(definition, params, parts);
        if (names != null)
            names[0] = parts[0];
    }

    /**
     * The xmlns declarations of the prefixes the item's attribute names use ("pf:name") that are
     * not declared yet, each as " xmlns:pf=\"uri\""; the uri is the item's value of the prefix, or
     * else the one of the writer's own "x" declaration. Each declaration made is stored in declared.
     * The "rss" prefix is declared only when includeRss is set.
     */
    public static String toAttributes(RsbItem item, java.util.Hashtable declared, boolean includeRss) {
        StringBuilder sb = new StringBuilder();
        Vector names = item.getNames(null, false);
        for (int i = 0; i < names.size(); i++) {
            String pf = (String) names.elementAt(i);
            int idx = pf.indexOf(':');
            if (idx == -1)
                continue;
            pf = pf.substring(0, idx);
            if ((!includeRss && pf.equals("rss")) || declared.get(pf) != null)
                continue;
            String uri = item.getProperty(pf);
            if (uri == null) {
                // the URI between the quotes of the writer's own "x" declaration
                String anonymous = (String) declared.get("x");
                if (anonymous == null || anonymous.indexOf('"') == -1)
                    continue;
                uri = anonymous.substring(anonymous.indexOf('"') + 1, anonymous.lastIndexOf('"'));
            }
            String declaration = "xmlns:" + pf + "=\"" + uri + "\"";
            declared.put(pf, declaration);
            sb.append(" ").append(declaration);
        }
        return sb.toString();
    }

    /**
     * Reads the key of an OData resource path, such as Products(1) or Orders(id=1,region='EU'),
     * into the item: a key without a name under _defaultVALUE, named keys under their names,
     * quoted values without their quotes. True when the path has a key, that is when it names a
     * single entry.
     */
    public static boolean pathMatches(String path, RsbItem item) {
        if (path == null)
            return false;
        int open = path.indexOf('(');
        int close = path.lastIndexOf(')');
        if (open == -1 || close <= open + 1)
            return false;
        String keys = path.substring(open + 1, close);
        Vector parts = new Vector();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            else if (c == ',' && !quoted) {
                parts.addElement(keys.substring(start, i));
                start = i + 1;
            }
        }
        parts.addElement(keys.substring(start));
        for (int i = 0; i < parts.size(); i++) {
            String part = ((String) parts.elementAt(i)).trim();
            String name = "_defaultVALUE";
            int eq = part.indexOf('=');
            if (eq > 0 && part.charAt(0) != '\'') {
                name = part.substring(0, eq).trim();
                part = part.substring(eq + 1).trim();
            }
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'"))
                part = part.substring(1, part.length() - 1).replace("''", "'");
            item.putValue(name, part);
        }
        return true;
    }

    /**
     * The handler that runs the operation op of an rsb:call, from the script directory dir: a
     * feed file ("file://path") is read by a FileFeedLoader; a script, given by a scheme
     * ("resource://", "jar://"...) or by a path with an extension (relative to dir), is run by a
     * ResourceLoader; a bare name ("name?param=value") is a registered operation.
     */
    public static SessionHandler loadOperation(RequestContext context, String dir, String op) throws ApiException2 {
        if (op.startsWith("file://"))
            return new FileFeedLoader(op);
        if (op.indexOf("://") != -1)
            return new ResourceLoader(context, op);
        if (isScriptPath(op))
            return new ResourceLoader(context, combinePath(dir, op));
        return new OperationHandler(op);
    }

    /** Whether the part of op before its query or operation is a file path with an extension. */
    private static boolean isScriptPath(String op) {
        String path = op;
        int end = path.indexOf('?');
        if (end != -1)
            path = path.substring(0, end);
        end = path.indexOf('#');
        if (end != -1)
            path = path.substring(0, end);
        return getExtension(path).length() > 0;
    }

    /** The handler of op for a feed processor run in the request context. */
    public static SessionHandler createContextSource(RequestContext context, String dir, String op) throws ApiException2 {
        return loadOperation(context, dir, op);
    }

    /**
     * The handler of op for a feed processor made without a request context: a path is a feed
     * file read from dir, a bare name a registered operation.
     */
    public static SessionHandler createSource(String dir, String op) throws ApiException2 {
        if (op.startsWith("file://"))
            return new FileFeedLoader(op);
        if (isScriptPath(op))
            return new FileFeedLoader(combinePath(dir, op));
        return new OperationHandler(op);
    }

    /**
     * Fills the post data item from the body of a request: each property of the entry is stored
     * under its name, with its text. A JSON body is an object (an object under "d" when the entry
     * is wrapped in one); any other body is an Atom entry whose properties element holds the
     * properties. Properties whose value is an object or an array are not stored, nor is a JSON
     * null.
     */
    public static void fillPostData(RequestContext context, RsbItem postData, String data, boolean json) throws ApiException2 {
        if (json) {
            int[] pos = new int[] { 0 };
            Object entry = readJsonValue(data, pos);
            if (entry instanceof HashMap && ((HashMap) entry).size() == 1 && ((HashMap) entry).get("d") instanceof HashMap)
                entry = ((HashMap) entry).get("d");
            if (!(entry instanceof HashMap))
                throw new ApiException2("rsb:postdata", "The JSON post data is not an object.");
            for (java.util.Iterator it = ((java.util.LinkedHashMap) entry).entrySet().iterator(); it.hasNext(); ) {
                java.util.Map.Entry property = (java.util.Map.Entry) it.next();
                if (property.getValue() instanceof String)
                    postData.putValue((String) property.getKey(), (String) property.getValue());
            }
        } else {
            XmlParser parser = new XmlParser(null, context);
            parser.parseText(data, false);
            XmlElement properties = findElement(parser.rootNode, "properties");
            if (properties == null)
                return;
            Vector children = properties.getChildren();
            for (int i = 0; i < children.size(); i++) {
                XmlElement property = (XmlElement) children.elementAt(i);
                if (property.getChildCount() == 0)
                    postData.putValue(property.getName(), property.getText());
            }
        }
    }

    /**
     * Lets the names of the post data be looked up without their namespace prefix: each prefix
     * the stored names carry is added to the item's namespace prefixes (its value list), under
     * which a name without a prefix is also looked up.
     */
    public static void finishPostData(RsbItem postData) throws ApiException2 {
        Vector prefixes = postData.getValues();
        for (Enumeration e = keysOf(postData.getAttributeMap()); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            int idx = name.indexOf(':');
            if (idx > 0 && !prefixes.contains(name.substring(0, idx)))
                prefixes.add(name.substring(0, idx));
        }
    }

    /** The first element at or below the node whose name, less any prefix, is the given one. */
    private static XmlElement findElement(XmlElement node, String localName) {
        if (node == null)
            return null;
        String name = node.getName();
        if (name != null && name.substring(name.indexOf(':') + 1).equals(localName))
            return node;
        Vector children = node.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            XmlElement found = findElement((XmlElement) children.elementAt(i), localName);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Reads the JSON value at pos[0] and moves pos[0] past it: an object gives a LinkedHashMap of
     * its members, an array a Vector, null gives null, a string its text and a number or boolean
     * its literal text.
     */
    private static Object readJsonValue(String s, int[] pos) throws ApiException2 {
        skipJsonSpace(s, pos);
        if (pos[0] >= s.length())
            throw new ApiException2("rsb:postdata", "Unexpected end of the JSON post data.");
        char c = s.charAt(pos[0]);
        if (c == '{') {
            java.util.LinkedHashMap members = new java.util.LinkedHashMap();
            pos[0]++;
            skipJsonSpace(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == '}') {
                pos[0]++;
                return members;
            }
            while (true) {
                skipJsonSpace(s, pos);
                if (pos[0] >= s.length() || s.charAt(pos[0]) != '"')
                    throw new ApiException2("rsb:postdata", "A member name was expected in the JSON post data at " + pos[0] + ".");
                String name = readJsonString(s, pos);
                skipJsonSpace(s, pos);
                expectJson(s, pos, ':');
                members.put(name, readJsonValue(s, pos));
                skipJsonSpace(s, pos);
                if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                    pos[0]++;
                    continue;
                }
                expectJson(s, pos, '}');
                return members;
            }
        }
        if (c == '[') {
            Vector items = new Vector();
            pos[0]++;
            skipJsonSpace(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ']') {
                pos[0]++;
                return items;
            }
            while (true) {
                items.add(readJsonValue(s, pos));
                skipJsonSpace(s, pos);
                if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                    pos[0]++;
                    continue;
                }
                expectJson(s, pos, ']');
                return items;
            }
        }
        if (c == '"')
            return readJsonString(s, pos);
        int start = pos[0];
        while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) == -1)
            pos[0]++;
        String literal = s.substring(start, pos[0]);
        if (literal.length() == 0)
            throw new ApiException2("rsb:postdata", "A value was expected in the JSON post data at " + start + ".");
        return literal.equals("null") ? null : literal;
    }

    private static String readJsonString(String s, int[] pos) throws ApiException2 {
        StringBuilder text = new StringBuilder();
        pos[0]++;
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c == '"')
                return text.toString();
            if (c != '\\') {
                text.append(c);
                continue;
            }
            if (pos[0] >= s.length())
                break;
            char e = s.charAt(pos[0]++);
            switch (e) {
                case 'b': text.append('\b'); break;
                case 'f': text.append('\f'); break;
                case 'n': text.append('\n'); break;
                case 'r': text.append('\r'); break;
                case 't': text.append('\t'); break;
                case 'u':
                    if (pos[0] + 4 > s.length())
                        throw new ApiException2("rsb:postdata", "A bad escape in the JSON post data at " + pos[0] + ".");
                    text.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                    break;
                default: text.append(e);
            }
        }
        throw new ApiException2("rsb:postdata", "Unterminated string in the JSON post data.");
    }

    private static void skipJsonSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
            pos[0]++;
    }

    private static void expectJson(String s, int[] pos, char c) throws ApiException2 {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c)
            throw new ApiException2("rsb:postdata", "'" + c + "' was expected in the JSON post data at " + pos[0] + ".");
        pos[0]++;
    }

    /** The URL of the feed the current thread reads outside a web request; see getBaseUrl. */
    private static final ThreadLocal<String> currentUrl = new ThreadLocal<String>();

    /** Makes the URL the current page of this thread's links outside a web request (getBaseUrl). */
    public static void setCurrentUrl(String url) {
        currentUrl.set(url);
    }

    /**
     * Parses the name as an attribute name (see parseAttributeName): null when it is empty or its
     * "#" suffix is not a positive number.
     */
    public static ErrorResponse lookupNamespace(String name) { return parseAttributeName(name); }

    /** Selects all the attributes of a request's "_input" item for the operation. */
    public static void prepareBundle(RsbItem bundle) throws ApiException2 { bundle.setFilter("*"); }

    /**
     * The text of the file the path names, relative to the running script's directory; null when
     * it can't be read.
     */
    public static String readResource(RequestContext context, String path) {
        try {
            return readFile(resolvePath(context, path));
        } catch (ApiException2 ex) {
            return null;
        }
    }

    public static void storeBody(RequestContext context, RsbItem postData, String data, boolean json) throws ApiException2 { fillPostData(context, postData, data, json); }

    public static boolean matchPathItem(String path, RsbItem item) { return pathMatches(path, item); }
}
