package LanneTro;

import java.util.Vector;

/**
* A TextWriter that appends whole messages.
* Each message is read as one JSON document: the parse events go to the SwaggerHook given at
* construction, and, while BuildDOM is on, a tree is built that is walked by path. The root is
* named "json"; a path is absolute ("/json/a/[2]", or "/" for the root) or relative to the current
* node, with ".." for the parent and "[n]" for the n-th child, counted from 1.
**/
public class MessageWriter extends TextWriter {

    private SwaggerHook hook = null;
    private StringBuilder message = new StringBuilder();
    private boolean buildDom = true;
    private boolean cacheContent = true;
    private boolean fireEventsOnBrackets = false;
    private JsonElement root = null;
    private JsonElement current = null;

    // Parse state
    private String text;
    private int pos;

    public MessageWriter() {
        this(null);
    }

    public MessageWriter(SwaggerHook emailSession) {
	// The hook, when there is one, is also the object the writer synchronizes on; a reader made
	// without one gets a lock of its own, as a null lock is refused.
	super(emailSession, (emailSession != null) ? (Object) emailSession : new Object());
	hook = emailSession;
    }

    /**
     * Flushes after every message so each one is pushed out whole before the call returns.
     */
    public void appendMessage(String message) {
        write(message);
        flush();
    }

    /**
     * Holds the text until the message is flushed.
     */
    @Override
    public void write(String text) {
        message.append(text);
    }

    /**
     * Parses the text written since the last flush as one JSON document.
     */
    @Override
    public void flush() {
        String json = message.toString();
        message.setLength(0);
        parse(json);
    }

    /**
     * Sets BuildDOM: whether the parse keeps a tree to walk by path.
     */
    public void setFlag(boolean value) {
        buildDom = value;
    }

    /**
     * A setting as "Name=Value", or "Name" alone to read it. CacheContent and
     * FireEventsOnBrackets (start and end events for the brackets of objects and arrays) are the
     * reader's; other names go to the TextWriter settings.
     */
    public String appendOption(String setting) {
        int eq = setting.indexOf('=');
        String name = (eq == -1) ? setting.trim() : setting.substring(0, eq).trim();
        String value = (eq == -1) ? null : setting.substring(eq + 1).trim();
        if (name.equalsIgnoreCase("CacheContent")) {
            if (value == null) return "" + cacheContent;
            cacheContent = value.equalsIgnoreCase("true");
            return "";
        }
        if (name.equalsIgnoreCase("FireEventsOnBrackets")) {
            if (value == null) return "" + fireEventsOnBrackets;
            fireEventsOnBrackets = value.equalsIgnoreCase("true");
            return "";
        }
        return encryptValue(setting);
    }

    /**
     * Makes the node at the path the current node.
     */
    public void setPath(String path) {
        if (root == null) {
            throw new DriverException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");
        }
        JsonElement node = resolve(path);
        if (node == null) {
            throw new DriverException(207, "Invalid XPath.");
        }
        current = node;
    }

    /**
     * The path of the current node.
     */
    public String getPath() {
        String path = "";
        for (JsonElement node = current; node != null; node = node.parent) {
            if (node.parent != null && node.parent.type == JsonElement.ARRAY) {
                path = "/[" + (node.parent.children.indexOf(node) + 1) + "]" + path;
            } else {
                path = "/" + node.name + path;
            }
        }
        return path;
    }

    /**
     * The name of the current node; an element of an array has an empty name.
     */
    @Override
    public String getName() {
        return (current == null) ? "" : current.name;
    }

    /**
     * The value of the current node: a string without its quotes and escapes, a number, true,
     * false or null as written; an object or an array has an empty value.
     */
    public String getValue() {
        return (current == null) ? "" : current.value;
    }

    public int getChildCount() {
        return (current == null) ? 0 : current.children.size();
    }

    private JsonElement resolve(String path) {
        if (path == null || path.length() == 0 || path.equals(".")) {
            return current;
        }
        JsonElement node;
        java.util.StringTokenizer steps = new java.util.StringTokenizer(path, "/");
        if (path.startsWith("/")) {
            if (!steps.hasMoreTokens()) {
                return root;
            }
            // The first step of an absolute path names the root.
            String first = steps.nextToken();
            if (!first.equals(root.name)) {
                return null;
            }
            node = root;
        } else {
            node = (current != null) ? current : root;
        }
        while (node != null && steps.hasMoreTokens()) {
            node = step(node, steps.nextToken());
        }
        return node;
    }

    private JsonElement step(JsonElement node, String step) {
        if (step.equals(".")) {
            return node;
        }
        if (step.equals("..")) {
            return node.parent;
        }
        String name = step;
        int index = 1;
        int open = step.indexOf('[');
        if (open != -1) {
            if (!step.endsWith("]")) {
                return null;
            }
            name = step.substring(0, open);
            try {
                index = Integer.parseInt(step.substring(open + 1, step.length() - 1).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        int seen = 0;
        for (int i = 0; i < node.children.size(); i++) {
            JsonElement child = (JsonElement) node.children.elementAt(i);
            if (name.length() == 0 || name.equals("*") || name.equals(child.name)) {
                if (++seen == index) {
                    return child;
                }
            }
        }
        return null;
    }

    // Parsing

    private void parse(String json) {
        root = null;
        current = null;
        text = json;
        pos = 0;
        skipSpace();
        if (pos >= text.length()) {
            return;
        }
        root = new JsonElement(null, "json");
        parseValue(root, null);
        skipSpace();
        if (pos < text.length()) {
            throw error();
        }
        if (!buildDom) {
            root = null;
        }
        current = root;
    }

    /**
     * Reads one value into the node; name is the member name, or null for the root and the
     * elements of an array.
     */
    private void parseValue(JsonElement node, String name) {
        if (name != null) {
            fireStart(name);
        }
        skipSpace();
        if (pos >= text.length()) {
            throw error();
        }
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            node.type = JsonElement.OBJECT;
            if (fireEventsOnBrackets) fireStart("{");
            skipSpace();
            if (peek() == '}') {
                pos++;
            } else {
                while (true) {
                    skipSpace();
                    if (peek() != '"') {
                        throw error();
                    }
                    int start = pos;
                    skipString();
                    String key = unescape(text.substring(start + 1, pos - 1));
                    skipSpace();
                    if (peek() != ':') {
                        throw error();
                    }
                    pos++;
                    parseValue(node.add(new JsonElement(node, key)), key);
                    skipSpace();
                    char next = peek();
                    pos++;
                    if (next == '}') break;
                    if (next != ',') throw error();
                }
            }
            if (fireEventsOnBrackets) fireEnd("}");
        } else if (c == '[') {
            pos++;
            node.type = JsonElement.ARRAY;
            if (fireEventsOnBrackets) fireStart("[");
            skipSpace();
            if (peek() == ']') {
                pos++;
            } else {
                while (true) {
                    parseValue(node.add(new JsonElement(node, "")), null);
                    skipSpace();
                    char next = peek();
                    pos++;
                    if (next == ']') break;
                    if (next != ',') throw error();
                }
            }
            if (fireEventsOnBrackets) fireEnd("]");
        } else {
            int start = pos;
            if (c == '"') {
                skipString();
            } else {
                while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) == -1) {
                    pos++;
                }
                if (pos == start) {
                    throw error();
                }
            }
            String token = text.substring(start, pos);
            node.value = (c == '"') ? unescape(token.substring(1, token.length() - 1)) : token;
            if (node == root) fireStart("");
            if (hook != null) hook.setScalar(token);
            if (name == null) {
                fireEnd("");
            }
        }
        if (name != null) {
            fireEnd(name);
        }
    }

    private void fireStart(String name) {
        if (hook != null) hook.onStartElement(name);
    }

    private void fireEnd(String name) {
        if (hook != null) hook.onEndElement(name);
    }

    private char peek() {
        if (pos >= text.length()) {
            throw error();
        }
        return text.charAt(pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /** Moves past a quoted string, the quotes included. */
    private void skipString() {
        pos++;
        while (pos < text.length() && text.charAt(pos) != '"') {
            if (text.charAt(pos) == '\\') {
                pos++;
            }
            pos++;
        }
        if (pos >= text.length()) {
            throw error();
        }
        pos++;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') == -1) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    }
                    sb.append(c);
                    break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private DriverException error() {
        return new DriverException(205, "Invalid JSON at position " + pos + ".");
    }

    /**
     * A node of the tree: an object, an array or a value.
     */
    private static class JsonElement {
        static final int OBJECT = 0;
        static final int ARRAY = 1;
        static final int VALUE = 2;

        final JsonElement parent;
        final String name;
        int type = VALUE;
        String value = "";
        final Vector children = new Vector();

        JsonElement(JsonElement parent, String name) {
            this.parent = parent;
            this.name = name;
        }

        JsonElement add(JsonElement child) {
            children.addElement(child);
            return child;
        }
    }
}
