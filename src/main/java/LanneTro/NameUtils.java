package LanneTro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Text, path and error helpers of the script engine and its feeds.
 */
public class NameUtils
{
    public static boolean isNullOrEmpty(String s) { return StringUtil.isNullOrEmpty(s); }

    public static boolean isEmpty(String s) { return isNullOrEmpty(s); }

    /** True for null, empty, or only whitespace. */
    public static boolean isBlank(String s) { return StringUtil.isBlank(s); }

    public static boolean equalsIgnoreCase(String a, String b) { return StringUtil.equalsIgnoreCase(a, b); }

    /** Digits with an optional sign. */
    public static boolean isNumber(String s) { return StringUtil.isNumeric(s); }

    /** Throws NumberFormatException when the trimmed text is no integer. */
    public static int toInt(String s) { return StringUtil.toInt(s); }

    public static int parseInt(String s) { return toInt(s); }

    /** Zero for a null, empty or unparsable value. */
    public static int parseIntSafe(String s) { return StringUtil.toInt(s, 0); }

    /** Joins a base and a relative path with one separator; an absolute second path stands alone. */
    public static String combinePath(String base, String path) { return StringUtil.combinePath(base, path); }

    public static String join(String base, String path) { return combinePath(base, path); }

    /**
     * A path of a script, taken relative to the given directory (a script's own folder); an
     * absolute path, or a null directory, leaves the path as it is.
     */
    public static String resolvePath(RequestContext context, String directory, String path) { return combinePath(directory, path); }

    public static String resolveRelative(RequestContext context, String directory, String path) { return resolvePath(context, directory, path); }

    /** The path relative to the folder of the script the request is running now. */
    public static String resolvePath(RequestContext context, String path) { return resolvePath(context, (String) context.scopeStack.peek(), path); }

    public static String mapPath(RequestContext context, String path) { return resolvePath(context, path); }

    /** The directory part of a path ("" when there is none). */
    public static String parentDirectory(String path) { return StringUtil.getDirectory(path); }

    public static String parentPath(String path) { return parentDirectory(path); }

    /** The last part of a path, after the last separator. */
    public static String getFileName(String path) { return StringUtil.getFileName(path); }

    /**
     * The attributes of the item as "name=value" pairs joined by '&', in the item's order; the
     * values are not encoded. An item without attributes, or none, gives "".
     */
    public static String buildQueryString(ODataAnnotations item) throws FunctionException {
        StringBuilder sb = new StringBuilder();
        if (item == null)
            return "";
        Vector names = item.getNames(null, true);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            if (sb.length() > 0)
                sb.append('&');
            sb.append(name).append('=').append(item.getValue(name, true));
        }
        return sb.toString();
    }

    /**
     * The namespace declarations the prefixed attribute names of an item still need in a feed's
     * start tag, each as " xmlns:p=\"uri\"", recorded in declared (prefix to declaration) so each
     * is written once, as AtomFeedWriter declares them: the item's own URI for the prefix, else
     * the anonymous namespace the writer declared for "x". The "rss" prefix is declared only when
     * includeRss is set.
     */
    public static String renderAttributes(ODataAnnotations item, Hashtable declared, boolean includeRss) {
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
            String uri = item.getNamespaceUri(pf);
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

    /** The path without the extension of its file name. */
    public static String stripExtension(String path) {
        return path.substring(0, path.length() - StringUtil.getExtension(path).length());
    }

    /** The key a precompiled template is registered under: its path without the extension. */
    public static String templateKey(String path) { return stripExtension(path); }

    /** Encodes the XML special characters of a text, quotes included. */
    public static String xmlEncode(String s) { return StringUtil.xmlEncode(s, true); }

    public static String escapeXml(String s) { return xmlEncode(s); }

    public static String escape(String s) { return xmlEncode(s); }

    public static String escapeLiteral(String s) { return xmlEncode(s); }

    public static String escapeValue(String s) { return xmlEncode(s); }

    /**
     * Puts the escape character before each of the given special characters and before the escape
     * character itself, e.g. a,b with ',' and '/' gives a/,b.
     */
    public static String escape(String s, char[] specials, char escapeChar) {
        if (s == null) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean special = c == escapeChar;
            for (int j = 0; !special && j < specials.length; j++)
                special = c == specials[j];
            if (special) sb.append(escapeChar);
            sb.append(c);
        }
        return sb.toString();
    }

    /** The exception with its stack trace, as printStackTrace writes it. */
    /** The short class name of an object, as the name of an operation run without one. */
    public static String nameOf(Object o) { return StringUtil.nameOf(o); }

    public static String getStackTrace(Throwable e) { return StringUtil.getStackTrace(e); }

    public static String stackTraceOf(Throwable e) { return getStackTrace(e); }

    /** The text as a regular expression that matches it literally. */
    public static String quoteRegex(String s) { return Pattern.quote(s); }

    public static String urlDecode(String s) { return StringUtil.urlDecode(s); }

    /** The bytes of Base64 text, line breaks and spaces ignored. */
    public static byte[] decodeBase64(String s) { return StringUtil.decodeBase64(s); }

    public static String[] split(String s, String delimiter) { return StringUtil.split(s, delimiter); }

    /** The pieces of s between separators, each trimmed. */
    public static Vector splitList(String s, String separator) {
        Vector list = new Vector();
        String[] pieces = split(s, separator);
        for (int i = 0; i < pieces.length; i++)
            list.addElement(pieces[i].trim());
        return list;
    }

    public static Vector splitValues(String s, String separator) { return splitList(s, separator); }

    /** Matches the glob pattern ('*', '?'), ignoring case. */
    public static boolean matchesMask(String s, String mask) { return GlobMatcher.matches(s, mask, true); }

    public static Enumeration keys(HashMap map) { return StringUtil.keys(map); }

    public static String toUpperCase(String s) { return StringUtil.toUpperCase(s); }

    /** A path with forward slashes for backslashes. */
    public static String normalizePath(String path) { return path.replace('\\', '/'); }

    /** The key feed settings are registered and looked up under: the path with forward slashes. */
    public static String normalizeKey(String name) { return normalizePath(name); }

    public static String toKey(String name) { return normalizeKey(name); }

    /** The time now in UTC, as ISO 8601 (2005-04-17T15:30:00Z). */
    public static String currentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static String timestamp() { return currentTimestamp(); }

    /**
     * The JDBC driver class and the URL of the application database, which holds the settings
     * (app_settings) and scripts (APP_SCRIPTS); null while no application database is set up.
     */
    public static String databaseDriver = null;
    public static String databaseUrl = null;

    /**
     * A new connection to the application database, or null when none is set up or its driver
     * can't be loaded; the caller closes it.
     */
    public static Connection getConnection() {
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
     * The name items are kept under: lower case, so item names ignore case. An empty name has
     * none.
     */
    public static String canonicalName(String name) throws FunctionException {
        if (isNullOrEmpty(name)) {
            throw new FunctionException("rsb:item_name", "An item name can't be empty.");
        }
        return name.toLowerCase();
    }

    /**
     * The URL of the current web request without its query, to which links add "?..."; outside a
     * web request the URL of the feed being read (ensureFolder), and without one the links stay
     * relative to the current page.
     */
    public static String baseUrl() {
        ComponentDescriptor descriptor = RequestContext2.get();
        String url;
        if (descriptor == null || descriptor.getConfig() == null) {
            url = currentUrl.get();
            if (url == null) {
                return "";
            }
        } else {
            url = descriptor.getConfig().getRequestUrl();
        }
        int query = url.indexOf('?');
        return (query < 0) ? url : url.substring(0, query);
    }

    public static String getBaseUrl() { return baseUrl(); }

    /**
     * The URL of the current page for the given input: the base URL with the input's attributes
     * as its query; an input without attributes gives the base URL alone.
     */
    public static String toUrl(ODataAnnotations input) throws FunctionException {
        String query = buildQueryString(input);
        return (query.length() == 0) ? baseUrl() : baseUrl() + "?" + query;
    }

    /**
     * True where no background worker may run (the google_app_engine platform), so events are
     * not queued.
     */
    public static boolean isDisabled() {
        return ConfigKeys.googleAppEngine.equalsIgnoreCase(ServerContext.platform);
    }

    /**
     * Parses an attribute name, keeping its case: "prefix:name", "name#n" for the n-th value,
     * "name#" for the number of values, and wildcards ('*', '?') to match several names. The
     * prefix goes to title, the name after it to description, the whole name to alias, n to
     * index; required is set for a "#" suffix and readOnly for a wildcard. A ':' after an '@' is
     * part of the name, not a prefix separator. Null for an empty name or a "#" suffix that is
     * not a positive number.
     */
    public static ColumnInfo3 findColumn(String name) {
        if (name == null || name.length() == 0)
            return null;
        ColumnInfo3 parsed = new ColumnInfo3();
        int hash = name.lastIndexOf('#');
        if (hash != -1) {
            String pos = name.substring(hash + 1);
            name = name.substring(0, hash);
            parsed.required = true;
            if (pos.length() > 0) {
                try {
                    parsed.index = Integer.parseInt(pos);
                } catch (NumberFormatException e) {
                    return null;
                }
                if (parsed.index < 1)
                    return null;
            }
        }
        int idx = name.indexOf(':');
        int at = name.indexOf('@');
        if (idx != -1 && at >= 0 && idx > at)
            idx = -1;
        if (idx != -1) {
            parsed.title = name.substring(0, idx);
            parsed.description = name.substring(idx + 1);
        } else {
            parsed.description = name;
        }
        parsed.alias = name;
        parsed.readOnly = name.indexOf('*') != -1 || name.indexOf('?') != -1;
        return parsed;
    }

    public static ColumnInfo3 parsePath(String name) { return findColumn(name); }

    /**
     * Readies the response once its format is final: a MIME type the request set (options.mimeType,
     * with options.charset when given) becomes the response's content type, before the formatter
     * starts and may set its own.
     */
    public static void prepare(RequestContext ctx) throws FunctionException {
        String type = ctx.options.mimeType;
        if (isNullOrEmpty(type))
            return;
        if (!isNullOrEmpty(ctx.options.charset))
            type = type + "; charset=" + ctx.options.charset;
        ctx.setContentType(type);
        if (ctx.getItem("_httpheaders") != null)
            ctx.getItem("_httpheaders").setValue("Content-Type", type);
    }

    /** The name parsed as an attribute name (findColumn): null when it does not read as one. */
    public static ColumnInfo3 findParam(String name) { return findColumn(name); }

    /**
     * Makes the URL of the feed being read the one links are made against while no web request
     * is running (baseUrl).
     */
    public static void ensureFolder(String url) { currentUrl.set(url); }

    private static final ThreadLocal<String> currentUrl = new ThreadLocal<String>();

    /**
     * The column of the attribute that the map holds under the name, matched exactly first and
     * then without regard to case; its alias is the key as the map holds it. Null when none.
     */
    public static ColumnInfo3 findColumn(String name, HashMap map) {
        if (map.containsKey(name))
            return findColumn(name);
        for (Enumeration e = keys(map); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.equalsIgnoreCase(name))
                return findColumn(key);
        }
        return null;
    }

    /**
     * Whether the request options hold the named option. The options text (options.j) lists
     * entries separated by tabs, each a name or "name=value".
     */
    public static boolean hasOption(String name, CopyUtils options) {
        if (options == null || options.j == null)
            return false;
        String[] entries = options.j.split("\t");
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            int eq = entry.indexOf('=');
            if ((eq == -1 ? entry : entry.substring(0, eq)).equals(name))
                return true;
        }
        return false;
    }

    /**
     * Adds the named option to the request options, as a tab-terminated entry, unless it is there.
     */
    public static void applyOption(String name, CopyUtils options) {
        if (hasOption(name, options))
            return;
        options.j = (options.j == null ? "" : options.j) + name + "\t";
    }

    /**
     * The UTF-8 text of a script file: a jar entry ("jar:...!/entry") or a local file. The store
     * is not used for either.
     */
    public static String readText(TokenStore store, String path) throws FunctionException {
        if (StringUtil.isJarPath(path))
            return StringUtil.readJarEntry(path);
        try {
            return StringUtil.readFile(path);
        } catch (java.io.IOException e) {
            throw new FunctionException("ReadFile", StringUtil.getMessage(e));
        }
    }

    /** The text as a markup check reads it: lower-cased, with all white space removed. */
    public static String sanitize(String s) {
        return s.toLowerCase().replaceAll("\\s+", "");
    }

    /**
     * The text of the script kept under the name in the settings database's APP_SCRIPTS table.
     */
    public static String loadFromDatabase(String name) throws FunctionException {
        Connection conn = getConnection();
        if (conn == null)
            throw new FunctionException("databaseconn", "Unable to load the specified driver.");
        try {
            java.sql.PreparedStatement statement = conn.prepareStatement("SELECT * FROM APP_SCRIPTS WHERE name=?");
            statement.setString(1, name);
            java.sql.ResultSet resultSet = statement.executeQuery();
            try {
                if (resultSet.next())
                    return resultSet.getString("script");
            } finally {
                resultSet.close();
            }
        } catch (java.sql.SQLException e) {
            throw new FunctionException("databaseconn", e.getMessage());
        } finally {
            try { conn.close(); } catch (java.sql.SQLException e) { }
        }
        throw new FunctionException("databaseconn", "The script " + name + " does not exist.");
    }

    /** The text of a script inside a jar: the jar file's path, "!" and the entry's path. */
    public static String loadFromJar(String path) throws FunctionException { return StringUtil.readJarEntry(path); }

    /**
     * The text of a script that is a resource on the class path.
     */
    public static String loadResource(String path) throws FunctionException {
        String name = path.startsWith("/") ? path.substring(1) : path;
        java.io.InputStream in = NameUtils.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
            throw new FunctionException("rsb:resource", "The resource " + path + " does not exist.");
        try {
            try {
                return StringUtil.bytesToString(StringUtil.readAll(in));
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            throw new FunctionException("rsb:resource", e.getMessage());
        }
    }

    /**
     * A path with '~' resolved from the application root: through the web request's context when
     * there is one, else from the current directory ("."), the web root ProviderBase uses outside
     * a web container.
     */
    public static String resolveAbsolute(RequestContext context, String path) {
        ComponentDescriptor descriptor = RequestContext2.get();
        if (descriptor != null)
            return descriptor.resolve(path);
        if (!path.startsWith("~"))
            return path;
        String rest = path.substring(1);
        while (rest.startsWith("/") || rest.startsWith("\\"))
            rest = rest.substring(1);
        return combinePath(".", rest);
    }

    public static String expandHomePath(RequestContext context, String path) { return resolveAbsolute(context, path); }

    /**
     * Splits a script target "path?name=value&...#fragment": the path goes to parts[0] and the
     * fragment to parts[1], null when there is none (parts may be null), and each query pair is
     * set on the item, URL-decoded.
     */
    public static void parseTarget(String target, ODataAnnotations item, String[] parts) {
        String path = target;
        String fragment = null;
        int hash = path.indexOf('#');
        if (hash != -1) {
            fragment = path.substring(hash + 1);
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
                item.put(urlDecode(name), urlDecode(value));
            }
        }
        if (parts != null) {
            parts[0] = path;
            parts[1] = fragment;
        }
    }

    public static void splitPath(String target, ODataAnnotations item, String[] parts) { parseTarget(target, item, parts); }

    /**
     * Reads the key of an OData resource path, such as Products(1) or Orders(id=1,region='EU'),
     * into the item: a key without a name under _defaultVALUE, named keys under their names,
     * quoted values without their quotes. True when the path has a key, that is when it names a
     * single entry.
     */
    public static boolean applyPath(String path, ODataAnnotations item) {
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
            item.put(name, part);
        }
        return true;
    }

    public static boolean matchesPath(String path, ODataAnnotations item) { return applyPath(path, item); }

    /**
     * Where a script file is found: the key is its path, the value the directory it is run from,
     * the file's own directory.
     */
    public static KeyValuePair2 resolveLocation(RequestContext context, String path) {
        KeyValuePair2 location = new KeyValuePair2();
        location.key = path;
        location.value = parentPath(path);
        return location;
    }

    /**
     * Fills the post data item from the body of a request: each property of the entry is stored
     * under its name, with its text. A JSON body is an object (an object under "d" when the entry
     * is wrapped in one); any other body is an Atom entry whose properties element holds the
     * properties. Properties whose value is an object or an array are not stored, nor is a JSON
     * null.
     */
    public static void applyPostData(RequestContext context, ODataAnnotations postData, String data, boolean json) throws FunctionException {
        if (json) {
            int[] pos = new int[] { 0 };
            Object entry = readJsonValue(data, pos);
            if (entry instanceof HashMap && ((HashMap) entry).size() == 1 && ((HashMap) entry).get("d") instanceof HashMap)
                entry = ((HashMap) entry).get("d");
            if (!(entry instanceof HashMap))
                throw new FunctionException("rsb:postdata", "The JSON post data is not an object.");
            for (java.util.Iterator it = ((java.util.LinkedHashMap) entry).entrySet().iterator(); it.hasNext(); ) {
                java.util.Map.Entry property = (java.util.Map.Entry) it.next();
                if (property.getValue() instanceof String)
                    postData.putValue((String) property.getKey(), (String) property.getValue());
            }
        } else {
            Document2 parser = new Document2(null, context);
            parser.setRelaxed(true);
            parser.parse(data);
            XmlNode2 properties = findElement(parser.root, "properties");
            if (properties == null)
                return;
            Vector children = properties.getChildren();
            for (int i = 0; i < children.size(); i++) {
                XmlNode2 property = (XmlNode2) children.elementAt(i);
                if (property.getChildCount() == 0)
                    postData.putValue(property.getName(), property.getText());
            }
        }
    }

    /**
     * Lets the names of the post data be looked up without their namespace prefix: each prefix
     * the stored names carry is added to the item's namespace prefixes, under which a name without
     * a prefix is also looked up.
     */
    public static void normalizePostData(ODataAnnotations postData) throws FunctionException {
        Vector prefixes = postData.getValues();
        for (Enumeration e = keys(postData.getAttributeMap()); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            int idx = name.indexOf(':');
            if (idx > 0 && !prefixes.contains(name.substring(0, idx)))
                prefixes.add(name.substring(0, idx));
        }
    }

    /** The first element at or below the node whose name, less any prefix, is the given one. */
    private static XmlNode2 findElement(XmlNode2 node, String localName) {
        if (node == null)
            return null;
        String name = node.getName();
        if (name != null && name.substring(name.indexOf(':') + 1).equals(localName))
            return node;
        Vector children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XmlNode2 found = findElement((XmlNode2) children.elementAt(i), localName);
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
    private static Object readJsonValue(String s, int[] pos) throws FunctionException {
        skipJsonSpace(s, pos);
        if (pos[0] >= s.length())
            throw new FunctionException("rsb:postdata", "Unexpected end of the JSON post data.");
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
                    throw new FunctionException("rsb:postdata", "A member name was expected in the JSON post data at " + pos[0] + ".");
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
            throw new FunctionException("rsb:postdata", "A value was expected in the JSON post data at " + start + ".");
        return literal.equals("null") ? null : literal;
    }

    private static String readJsonString(String s, int[] pos) throws FunctionException {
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
                        throw new FunctionException("rsb:postdata", "A bad escape in the JSON post data at " + pos[0] + ".");
                    text.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                    break;
                default: text.append(e);
            }
        }
        throw new FunctionException("rsb:postdata", "Unterminated string in the JSON post data.");
    }

    private static void skipJsonSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
            pos[0]++;
    }

    private static void expectJson(String s, int[] pos, char c) throws FunctionException {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c)
            throw new FunctionException("rsb:postdata", "'" + c + "' was expected in the JSON post data at " + pos[0] + ".");
        pos[0]++;
    }

    /**
     * The feed unit that serves name in a request, from the script directory dir: a feed file
     * ("file://path") is read by a FileFeedReader; a script, given by a scheme ("resource://",
     * "jar://"...) or by a path with an extension (relative to dir), is run by a ResourceLoader; a
     * bare name is an operation registered with the context.
     */
    public static RequestHandler2 lookupFeed(RequestContext context, String dir, String name) throws FunctionException {
        if (name.startsWith("file://"))
            return new FileFeedReader(name);
        if (name.indexOf("://") != -1)
            return new ResourceLoader(context, name);
        if (isScriptPath(name))
            return new ResourceLoader(context, combinePath(dir, name));
        return new OperationInvoker(context.findSource(name));
    }

    /** The source a feed cache made in a request fetches its items from. */
    public static RequestHandler2 createRemoteStore(RequestContext context, String dir, String url) throws FunctionException { return lookupFeed(context, dir, url); }

    /**
     * The source of a feed cache made outside a request: a feed file, given as "file://path" or as
     * a path relative to dir; with no request there is no operation registry to find a name in.
     */
    public static RequestHandler2 createStore(String dir, String url) {
        if (url.startsWith("file://"))
            return new FileFeedReader(url);
        return new FileFeedReader(combinePath(dir, url));
    }

    /** Whether the part of name before its query or fragment is a file path with an extension. */
    private static boolean isScriptPath(String name) {
        String path = name;
        int end = path.indexOf('?');
        if (end != -1)
            path = path.substring(0, end);
        end = path.indexOf('#');
        if (end != -1)
            path = path.substring(0, end);
        return StringUtil.getExtension(path).length() > 0;
    }

    /**
     * Prepares a request's "_input" item for the operation: all its attributes are selected.
     */
    public static void normalizeInput(ODataAnnotations input) throws FunctionException { input.setFilter("*"); }

    /** The input's attributes as the "name=value&..." text a remote feed call sends as its body. */
    public static String serialize(ODataAnnotations input) throws FunctionException { return buildQueryString(input); }

    /** A query value as sent in the URL, decoded. */
    public static String decodeValue(String s) { return urlDecode(s); }

    public static void setStreamLocation(RequestContext context, ODataAnnotations postData, String data, boolean json) throws FunctionException { applyPostData(context, postData, data, json); }

    public static void logStep(String name, CopyUtils options) { applyOption(name, options); }

    public static String resolveFileName(RequestContext context, String path) { return resolvePath(context, path); }
}
