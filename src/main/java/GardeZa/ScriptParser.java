package GardeZa;

/**
 * Reads the name and value pairs of a connection string such as
 * "Name1=Value1;Name2='Value;2'". Values may be quoted with single or double quotes; a quote is
 * doubled to stand for itself inside a quoted value.
 */
public class ScriptParser {
    private static final int STATE_START = 1;
    private static final int STATE_KEY = 2;
    private static final int STATE_KEY_END = 3;
    private static final int STATE_VALUE_START = 4;
    private static final int STATE_VALUE_UNQUOTED = 5;
    private static final int STATE_VALUE_QUOTED = 6;
    private static final int STATE_VALUE_QUOTE_END = 7;
    private static final int STATE_VALUE_END = 8;

    private String text;
    private int position = 0;
    private char separator = ';';
    private boolean lenient = false;

    public ScriptParser(String text) throws ApiException2 {
        if (text == null) {
            throw new ApiException2("ConnectionStringException", "The connection string is invalid.");
        }
        this.text = text;
    }

    /**
     * The character between pairs; ';' unless set.
     */
    public void setSeparator(char separator) {
        this.separator = separator;
    }

    /**
     * True lets a name stand without '=' and a value; such a pair has a null value.
     */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    private ApiException2 syntaxError() {
        return new ApiException2("ConnectionStringException",
                StringUtil.format("Invalid connection string syntax at index [{0}]", new String[] { String.valueOf(position) }));
    }

    /**
     * The next pair, or null at the end of the text. A doubled '=' stands for '=' in a name.
     */
    public MfRecord next() throws ApiException2 {
        // Skip separators and blanks before the next name.
        while (position < text.length() && (text.charAt(position) == separator || Character.isWhitespace(text.charAt(position)))) {
            position++;
        }
        if (position >= text.length()) {
            return null;
        }
        MfRecord result = new MfRecord();
        StringBuilder buffer = new StringBuilder();
        int state = STATE_KEY;
        char quote = 0;
        for (; position < text.length(); position++) {
            char ch = text.charAt(position);
            if (state == STATE_KEY) {
                if (ch == '=') {
                    state = STATE_KEY_END;
                } else if (ch == separator) {
                    if (!lenient) {
                        throw syntaxError();
                    }
                    break;
                } else {
                    buffer.append(ch);
                }
            } else if (state == STATE_KEY_END) {
                if (ch == '=') {
                    // An embedded '=' in the name
                    buffer.append('=');
                    state = STATE_KEY;
                    continue;
                }
                result.name = buffer.toString().trim();
                if (result.name.length() == 0) {
                    throw syntaxError();
                }
                buffer.setLength(0);
                state = STATE_VALUE_START;
            }
            if (state == STATE_VALUE_START) {
                if (ch == '\'' || ch == '"') {
                    quote = ch;
                    state = STATE_VALUE_QUOTED;
                } else if (ch == separator) {
                    break;
                } else if (!Character.isWhitespace(ch)) {
                    buffer.append(ch);
                    state = STATE_VALUE_UNQUOTED;
                }
            } else if (state == STATE_VALUE_UNQUOTED) {
                if (ch == separator) {
                    break;
                }
                buffer.append(ch);
            } else if (state == STATE_VALUE_QUOTED) {
                if (ch == quote) {
                    state = STATE_VALUE_QUOTE_END;
                } else {
                    buffer.append(ch);
                }
            } else if (state == STATE_VALUE_QUOTE_END) {
                if (ch == quote) {
                    // A doubled quote inside the value
                    buffer.append(ch);
                    state = STATE_VALUE_QUOTED;
                } else {
                    state = STATE_VALUE_END;
                }
            }
            if (state == STATE_VALUE_END) {
                // Only blanks may follow a quoted value before the separator.
                if (ch == separator) {
                    break;
                }
                if (!Character.isWhitespace(ch)) {
                    throw syntaxError();
                }
            }
        }
        if (state == STATE_KEY && !lenient) {
            throw syntaxError();
        }
        if (state == STATE_VALUE_QUOTED) {
            throw syntaxError();
        }
        if (state == STATE_KEY_END || state == STATE_KEY) {
            result.name = buffer.toString().trim();
            if (result.name.length() == 0) {
                throw syntaxError();
            }
            buffer.setLength(0);
        }
        if (state == STATE_VALUE_UNQUOTED) {
            result.value = buffer.toString().trim();
        } else if (state != STATE_KEY && state != STATE_KEY_END && state != STATE_VALUE_START) {
            result.value = buffer.toString();
        }
        if (position < text.length()) {
            position++;
        }
        return result;
    }
}
