package GardeZa;

/**
 * Reads SQL text one token at a time. fetchNext looks at the next token without taking it,
 * fetchPrevious takes it and makes it the current token; at the end of the text both give
 * Token.END. Comments are skipped.
 */
public class SqlEngine {

    private static final String SYMBOLS2[] = { "<=", ">=", "<>", "!=", "||", "==", "::", "!<", "!>" };

    private final String sql;
    private int position;
    private Token current = Token.END;
    private Token next;
    private int nextEnd;

    public SqlEngine(String sql) {
        this.sql = sql == null ? "" : sql;
    }

    /** True when no token is left; text that cannot be read counts as a token left. */
    public boolean isReady() {
        try {
            return fetchNext().isEnd();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean atEnd() { return isReady(); }

    /** The next token, which stays to be taken. */
    public Token fetchNext() throws Exception {
        if (next == null) {
            int at = position;
            Token t;
            do {
                t = read(at);
                at = nextEnd;
            } while (t.type == TokenType.Comment);
            next = t;
        }
        return next;
    }

    public Token peek() throws Exception { return fetchNext(); }

    /** Takes the next token and makes it the current one. */
    public Token fetchPrevious() throws Exception {
        Token t = fetchNext();
        position = nextEnd;
        next = null;
        current = t;
        return t;
    }

    public Token next() throws Exception { return fetchPrevious(); }

    /** The token taken last (Token.END before the first). */
    public Token getCurrent() {
        return current;
    }

    public Token fetchLast() throws Exception { return getCurrent(); }

    /** The text of the current token, for messages. */
    public String getText() {
        return current.text;
    }

    /** The SQL text being read. */
    public String getLabel() {
        return sql;
    }

    /** Takes the next token, which must be the keyword or symbol given; otherwise throws. */
    public void expect(String keyword) throws Exception {
        Token t = fetchPrevious();
        if (!t.equals(keyword))
            throw createError("Syntax error near [" + t.text + "]. Expected [" + keyword + "].");
    }

    public void setFormat(String keyword) throws Exception { expect(keyword); }

    public void setLocale(String keyword) throws Exception { expect(keyword); }

    /** The error for a fault at the current place, with the place in the text. */
    public Exception createError(String message) throws Exception {
        return new ApiException2("SqlParser", message + " (position " + position + ")");
    }

    /** The index in the text just after the current token. */
    public int getIndex() throws Exception {
        return position;
    }

    /** Goes back (or forward) to an index that getIndex gave. */
    public void seek(int index) {
        position = index;
        next = null;
    }

    /** Goes back to an index that getIndex gave (DeleteStatement rewinds with it). */
    public void setMode(int index) {
        seek(index);
    }

    public void reset() throws Exception {
        seek(0);
        current = Token.END;
    }

    /** Reads the token that starts at or after the index; nextEnd receives where it ends. */
    private Token read(int at) throws Exception {
        int n = sql.length();
        while (at < n && Character.isWhitespace(sql.charAt(at)))
            at++;
        if (at >= n) {
            nextEnd = n;
            return Token.END;
        }
        char c = sql.charAt(at);
        char c2 = at + 1 < n ? sql.charAt(at + 1) : 0;
        int end;
        if (c == '-' && c2 == '-') {
            end = sql.indexOf('\n', at);
            end = end < 0 ? n : end;
            return token(TokenType.Comment, at, end, sql.substring(at + 2, end).trim(), false);
        }
        if (c == '/' && c2 == '*') {
            end = sql.indexOf("*/", at + 2);
            if (end < 0)
                throw createError("Unterminated comment.");
            return token(TokenType.Comment, at, end + 2, sql.substring(at + 2, end).trim(), false);
        }
        if (c == '\'' || ((c == 'N' || c == 'n') && c2 == '\''))
            return quoted(TokenType.Literal, c == '\'' ? at : at + 1, at, '\'', false);
        if (c == '"' || c == '`')
            return quoted(TokenType.QuotedName, at, at, c, true);
        if (c == '[')
            return quoted(TokenType.QuotedName, at, at, ']', true);
        if (Character.isDigit(c) || (c == '.' && Character.isDigit(c2))) {
            end = at;
            while (end < n && (Character.isDigit(sql.charAt(end)) || sql.charAt(end) == '.'))
                end++;
            if (end < n && (sql.charAt(end) == 'e' || sql.charAt(end) == 'E')) {
                int e = end + 1;
                if (e < n && (sql.charAt(e) == '+' || sql.charAt(e) == '-'))
                    e++;
                if (e < n && Character.isDigit(sql.charAt(e))) {
                    end = e;
                    while (end < n && Character.isDigit(sql.charAt(end)))
                        end++;
                }
            }
            return token(TokenType.Number, at, end, sql.substring(at, end), false);
        }
        if (c == '@' || (c == ':' && isWordChar(c2)) || c == '?') {
            end = at + 1;
            while (end < n && (isWordChar(sql.charAt(end)) || sql.charAt(end) == '@'))
                end++;
            return token(TokenType.Parameter, at, end, sql.substring(at, end), false);
        }
        if (isWordChar(c)) {
            end = at;
            while (end < n && isWordChar(sql.charAt(end)))
                end++;
            return token(TokenType.Word, at, end, sql.substring(at, end), false);
        }
        if (c == ';')
            return token(TokenType.Separator, at, at + 1, ";", false);
        for (int i = 0; i < SYMBOLS2.length; i++)
            if (sql.startsWith(SYMBOLS2[i], at))
                return token(TokenType.Symbol, at, at + 2, SYMBOLS2[i], false);
        return token(TokenType.Symbol, at, at + 1, String.valueOf(c), false);
    }

    private Token token(TokenType type, int start, int end, String value, boolean quoted) {
        nextEnd = end;
        return new Token(type, sql.substring(start, end), value, quoted);
    }

    /** Reads a quoted token from the quote at open; a doubled closing quote stands for one. */
    private Token quoted(TokenType type, int open, int start, char close, boolean isName) throws Exception {
        StringBuilder value = new StringBuilder();
        int i = open + 1;
        while (true) {
            if (i >= sql.length())
                throw createError("Unterminated quoted text starting at [" + sql.substring(start, Math.min(sql.length(), start + 20)) + "].");
            char c = sql.charAt(i);
            if (c == close) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == close) {
                    value.append(c);
                    i += 2;
                    continue;
                }
                break;
            }
            value.append(c);
            i++;
        }
        return token(type, start, i + 1, value.toString(), isName);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** The tokens written back as SQL text for the database, separated by spaces. */
    public static String toText(TokenSequence list, IdentifierQuoting dpl) {
        StringBuilder sb = new StringBuilder();
        for (Token t : list) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(toText(t, dpl));
        }
        return sb.toString();
    }

    /** A quoted name is quoted the database's way; any other token keeps its text. */
    public static String toText(Token tk, IdentifierQuoting dpl) {
        return tk.quoted ? dpl.quote(tk.value) : tk.text;
    }
}
