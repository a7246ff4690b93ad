/*
 * An immutable SQL token holding its text, a TokenType, a quoted flag and optional prefix and
 * suffix strings, with shared constants for common tokens. Equality and hashing compare only text,
 * ignoring case, and type. A token also equals a plain String with the same text, ignoring case.
 * The keyword and operator checks reject quoted tokens.
 */
package LanneTro;

public final class SqlToken {

    public final TokenType type;
    public final String text;
    public final boolean quoted;
    public final String prefix;
    public final String suffix;

    /**
     * isEmpty compares by equals, so any identifier with empty text counts as empty, quoted or
     * not.
     */
    public static final SqlToken EMPTY = new SqlToken("", TokenType.Identifier);
    public static final SqlToken NULL_TOKEN = new SqlToken("NULL", TokenType.Null);
    public static final SqlToken PARAMETER = new SqlToken("?", TokenType.Parameter);
    public static final SqlToken ESC_INITIATOR = new SqlToken("{", TokenType.ESCInitiator);
    public static final SqlToken ESC_TERMINATOR = new SqlToken("}", TokenType.ESCTerminator);
    public static final SqlToken OPEN_PAREN = new SqlToken("(", TokenType.Open);
    public static final SqlToken CLOSE_PAREN = new SqlToken(")", TokenType.Close);
    public static final SqlToken DOT = new SqlToken(".", TokenType.Dot);

    public SqlToken(String val, TokenType type) {
        this(val, false, null, null, type);
    }

    /**
     * Parameters go by position: the String named type becomes prefix and the TokenType named
     * prefix becomes type. The order is text, quoted, prefix, suffix, token type.
     */
    public SqlToken(String val, boolean quoted, String type, String val2, TokenType prefix) {
        this.type = prefix;
        this.text = val;
        this.quoted = quoted;
        this.prefix = type;
        this.suffix = val2;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    @Override
    public String toString() {
        return text;
    }

    public boolean equalsKeyword(String keyword) {
        if (type != TokenType.Identifier) {
            return false;
        }
        if (quoted) {
            return false;
        }
        return this.text.equalsIgnoreCase(keyword);
    }

    public boolean equalsOperator(String operator) {
        if (type != TokenType.Operator) {
            return false;
        }
        if (quoted) {
            return false;
        }
        return this.text.equalsIgnoreCase(operator);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + type.hashCode();
        // Lower-casing keeps the hash consistent with the case-insensitive equals; quoted, prefix
        // and suffix are left out of both.
        hash = 97 * hash + text.toLowerCase().hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SqlToken) {
            SqlToken other = (SqlToken) obj;
            return (this.text.equalsIgnoreCase(other.text) & other.type == this.type);
        }
        // A String argument matches on text alone, whatever this token's type.
        if (obj instanceof String) {
            String sval = (String) obj;
            return this.text.equalsIgnoreCase(sval);
        }
        return false;
    }

    public boolean matches(Object other) {
        return equals(other);
    }

    /** The statement separator ";". */
    public boolean isDelimiter() {
        return type == TokenType.Delimiter;
    }

    /**
     * Same test as isDelimiter.
     */
    public boolean isTerminator() { return isDelimiter(); }

    public boolean isParameter() {
        // A token is a parameter if it equals the "?" token, has type Parameter, or is an
        // identifier starting with '@', such as "@id".
        boolean result = this.equals(PARAMETER);
        result |= (type == TokenType.Parameter);
        result |= (type == TokenType.Identifier && text.startsWith("@"));
        return result;
    }

    public Object getValue() {
        // A Null-type token with text "null" in any case yields Java null.
        if (this.equals(NULL_TOKEN)) {
            return null;
        }
        // A Bool token gives true only for "true", ignoring case and surrounding whitespace; "yes"
        // gives false. Every other type returns its raw text.
        if (type == TokenType.Bool) {
            if (text == null) {
                return false;
            } else if (sameText("true", text.trim())) {
                return true;
            } else {
                return false;
            }
        }
        return text;
    }

    private static boolean sameText(String aStr, String bStr) {
        return aStr.equalsIgnoreCase(bStr);
    }
}
