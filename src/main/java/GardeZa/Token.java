package GardeZa;

/**
 * One token of SQL text: its text as written, its value (quotes removed, escapes read) and its
 * kind. A token equals a string that matches its value without regard to case.
 */
public class Token {

    /** The token after the last one; its value is null. */
    public static final Token END = new Token(TokenType.Null, "", null, false);

    public static final Token LEFT_PAREN = new Token(TokenType.Symbol, "(", "(", false);
    public static final Token RIGHT_PAREN = new Token(TokenType.Symbol, ")", ")", false);
    public static final Token OPEN_PAREN = LEFT_PAREN;
    public static final Token CLOSE_PAREN = RIGHT_PAREN;

    public final TokenType type;
    public final String text;
    public final String value;
    /** True for a name written in brackets or quotes. */
    public final boolean quoted;
    /** True for a token the statement does not use, such as a comment. */
    public final boolean ignored;

    public Token(TokenType type, String text, String value, boolean quoted) {
        this.type = type;
        this.text = text;
        this.value = value;
        this.quoted = quoted;
        this.ignored = type == TokenType.Comment;
    }

    public boolean isEnd() {
        return type == TokenType.Null;
    }

    /** A variable is written with a leading "@". */
    public boolean isVariable() {
        return type == TokenType.Parameter && text.startsWith("@");
    }

    public boolean isSeparator() {
        return type == TokenType.Separator;
    }

    /**
     * A token that is neither quoted nor a string literal equals a string of the same value,
     * without regard to case.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Token) {
            Token t = (Token) other;
            return type == t.type && quoted == t.quoted && StringUtil.equalsIgnoreCase(value, t.value);
        }
        if (other instanceof String)
            return !quoted && type != TokenType.Literal && value != null && value.equalsIgnoreCase((String) other);
        return false;
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
