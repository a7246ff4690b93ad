package GardeZa;

/**
 * A JSON parser that tells its listener what it reads, in document order: "{" and "[" (when
 * FireEventsOnBrackets is on) and each member name start an element, "}", "]" and the member name
 * end it; a scalar's text, a string with its quotes and escapes, comes before the end of its
 * member, and a scalar inside an array is followed by the end of an empty name. With BuildDom on
 * the text is also kept as a tree that paths walk (JsonReader).
 */
public class DefaultSession extends JsonReader {
    private JsonEventListener sender;
    private boolean buildTree = true;
    private boolean fireEventsOnBrackets = false;
    private boolean cacheContent = true;
    private String value = "";

    // Event parse state
    private String text;
    private int pos;

    public DefaultSession() {
        this(null);
    }

    /**
     * A null sender is passed to the base class as is.
     */
    public DefaultSession(JsonEventListener sender) {
        super(sender, null);
        this.sender = sender;
    }

    /**
     * The value is set before reset runs.
     */
    public void setAndReset(String value) {
        setValue(value);
        reset();
    }

    /**
     * The JSON text that the next reset parses.
     */
    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public void setBuildDom(boolean value) {
        super.setBuildDom(value);
        buildTree = value;
    }

    public void setBuildTree(boolean value) { setBuildDom(value); }

    public String getPath() { return getCurrentXPath(); }

    /**
     * Sets ("name=value") or reads ("name") one setting: CacheContent (keep the text after the
     * parse), FireEventsOnBrackets (report the brackets as elements); others go to JsonReader.
     */
    public String config(String option) {
        String name = option;
        String setting = null;
        int eq = option.indexOf('=');
        if (eq >= 0) {
            name = option.substring(0, eq).trim();
            setting = option.substring(eq + 1).trim();
        }
        if (name.equalsIgnoreCase("CacheContent")) {
            if (setting == null)
                return String.valueOf(cacheContent);
            cacheContent = StringUtil.toBoolean(setting, true);
            return "";
        }
        if (name.equalsIgnoreCase("FireEventsOnBrackets")) {
            if (setting == null)
                return String.valueOf(fireEventsOnBrackets);
            fireEventsOnBrackets = StringUtil.toBoolean(setting, false);
            return "";
        }
        return setOption(option);
    }

    /**
     * Drops the tree of the last parse and parses the value set: the listener hears the elements,
     * and with BuildDom on the tree is built anew. Without CacheContent the text is dropped after.
     */
    public void reset() {
        super.reset();
        String json = value;
        if (!cacheContent)
            value = "";
        if (buildTree)
            parse(json);
        if (sender != null) {
            text = json;
            pos = 0;
            skipBlanks();
            if (pos < text.length()) {
                readElement(null);
                skipBlanks();
                if (pos < text.length())
                    throw syntaxError();
            }
            text = null;
        }
    }

    /**
     * One value; name is the member it belongs to, "" inside an array and null at the top.
     */
    private void readElement(String name) {
        skipBlanks();
        char c = next();
        if (c == '{') {
            bracket(true, "{");
            skipBlanks();
            if (peekChar() == '}') {
                pos++;
            } else {
                while (true) {
                    skipBlanks();
                    if (peekChar() != '"')
                        throw syntaxError();
                    String raw = readQuoted();
                    String member = StringUtil.unescape(raw.substring(1, raw.length() - 1));
                    skipBlanks();
                    if (next() != ':')
                        throw syntaxError();
                    sender.onStart(member);
                    readElement(member);
                    sender.onEnd(member);
                    skipBlanks();
                    c = next();
                    if (c == '}')
                        break;
                    if (c != ',')
                        throw syntaxError();
                }
            }
            bracket(false, "}");
        } else if (c == '[') {
            bracket(true, "[");
            skipBlanks();
            if (peekChar() == ']') {
                pos++;
            } else {
                while (true) {
                    readElement("");
                    skipBlanks();
                    c = next();
                    if (c == ']')
                        break;
                    if (c != ',')
                        throw syntaxError();
                }
            }
            bracket(false, "]");
        } else {
            pos--;
            String scalar = c == '"' ? readQuoted() : readWord();
            sender.onValue(scalar);
            if ("".equals(name))
                sender.onEnd("");
        }
    }

    private void bracket(boolean start, String token) {
        if (!fireEventsOnBrackets)
            return;
        if (start)
            sender.onStart(token);
        else
            sender.onEnd(token);
    }

    /** A string token as written, quotes and escapes included. */
    private String readQuoted() {
        int start = pos;
        pos++;
        while (true) {
            char c = next();
            if (c == '\\')
                next();
            else if (c == '"')
                return text.substring(start, pos);
        }
    }

    /** A number, true, false or null. */
    private String readWord() {
        int start = pos;
        while (pos < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(pos)) < 0)
            pos++;
        if (pos == start)
            throw syntaxError();
        return text.substring(start, pos);
    }

    private void skipBlanks() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private char peekChar() {
        if (pos >= text.length())
            throw new ApiException(205, "Invalid JSON: the text ends inside a value.");
        return text.charAt(pos);
    }

    private char next() {
        char c = peekChar();
        pos++;
        return c;
    }

    private ApiException syntaxError() {
        return new ApiException(201, "Invalid JSON: unexpected character '" + text.charAt(pos < text.length() ? pos : text.length() - 1) + "' at position " + pos + ".");
    }
}
