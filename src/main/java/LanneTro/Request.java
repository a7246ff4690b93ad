package LanneTro;

/**
 * Reads SQL text one token at a time. getFirstResult looks at the next token without taking it,
 * getSecondResult takes it and makes it the current token; at the end of the text both give
 * SqlToken.EMPTY, and isValid tells that the end is reached. Comments come back as tokens of
 * their own (TokenType.Comment).
 */
public class Request {

    private static final String SYMBOLS2[] = { "<=", ">=", "<>", "!=", "||", "==", "::", "!<", "!>" };

    private final String sql;
    private int position;
    private SqlToken current = SqlToken.EMPTY;
    private SqlToken next;
    private int nextEnd;

    public Request(String sql) {
        this.sql = sql == null ? "" : sql;
    }

    /** True when no token is left; text that cannot be read counts as a token left. */
    public boolean isValid() {
        try {
            return getFirstResult() == SqlToken.EMPTY;
        } catch (Exception e) {
            return false;
        }
    }

    /** The next token, which stays to be taken. */
    public SqlToken getFirstResult() throws Exception {
        if (next == null)
            next = read(position);
        return next;
    }

    public SqlToken peek() throws Exception { return getFirstResult(); }

    /** Takes the next token and makes it the current one. */
    public SqlToken getSecondResult() throws Exception {
        SqlToken t = getFirstResult();
        position = nextEnd;
        next = null;
        current = t;
        return t;
    }

    public SqlToken next() throws Exception { return getSecondResult(); }

    public SqlToken nextToken() throws Exception { return getSecondResult(); }

    /** The token taken last (SqlToken.EMPTY before the first). */
    public SqlToken getOutput() {
        return current;
    }

    public SqlToken getThirdResult() throws Exception { return getOutput(); }

    /** The text of the current token, for messages. */
    public String getHexString() {
        return current.text;
    }

    /** The SQL text being read. */
    public String getBase64String() {
        return sql;
    }

    /** Takes the next token, which must be the keyword or symbol given; otherwise throws. */
    public void update(String keyword) throws Exception {
        SqlToken t = getSecondResult();
        if (t.quoted || t.type == TokenType.Str || !t.equals(keyword))
            throw computeError("Syntax error near [" + t.text + "]. Expected [" + keyword + "].");
    }

    public void updateText(String keyword) throws Exception { update(keyword); }

    public void expect(String keyword) throws Exception { update(keyword); }

    /** The error for a fault at the current place, with the place in the text. */
    public Exception computeError(String message) throws Exception {
        return new FunctionException("SqlParser", message + " (position " + position + ")");
    }

    public Exception createError(String message) throws Exception { return computeError(message); }

    /** The index in the text just after the current token. */
    public int getSize() throws Exception {
        return position;
    }

    public int getPosition() throws Exception { return getSize(); }

    /** Goes back (or forward) to an index that getSize gave. */
    public void setSize(int index) {
        position = index;
        next = null;
    }

    public void finish() throws Exception {
        setSize(0);
        current = SqlToken.EMPTY;
    }

    /** Reads the token that starts at or after the index; nextEnd receives where it ends. */
    private SqlToken read(int at) throws Exception {
        int n = sql.length();
        while (at < n && Character.isWhitespace(sql.charAt(at)))
            at++;
        if (at >= n) {
            nextEnd = n;
            return SqlToken.EMPTY;
        }
        char c = sql.charAt(at);
        char c2 = at + 1 < n ? sql.charAt(at + 1) : 0;
        int end;
        if (c == '-' && c2 == '-') {
            end = sql.indexOf('\n', at);
            end = end < 0 ? n : end;
            return token(TokenType.Comment, end, sql.substring(at + 2, end).trim(), false);
        }
        if (c == '/' && c2 == '*') {
            end = sql.indexOf("*/", at + 2);
            if (end < 0)
                throw computeError("Unterminated comment.");
            return token(TokenType.Comment, end + 2, sql.substring(at + 2, end).trim(), false);
        }
        if (c == '\'' || ((c == 'N' || c == 'n') && c2 == '\''))
            return quoted(TokenType.Str, c == '\'' ? at : at + 1, '\'', false);
        if (c == '"' || c == '`')
            return quoted(TokenType.Identifier, at, c, true);
        if (c == '[')
            return quoted(TokenType.Identifier, at, ']', true);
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
            return token(TokenType.Number, end, sql.substring(at, end), false);
        }
        if (c == '@' || (c == ':' && isWordChar(c2)) || c == '?') {
            end = at + 1;
            while (end < n && (isWordChar(sql.charAt(end)) || sql.charAt(end) == '@'))
                end++;
            return token(TokenType.Parameter, end, sql.substring(at, end), false);
        }
        if (isWordChar(c)) {
            end = at;
            while (end < n && isWordChar(sql.charAt(end)))
                end++;
            String word = sql.substring(at, end);
            TokenType type = TokenType.Identifier;
            if (word.equalsIgnoreCase("NULL"))
                type = TokenType.Null;
            else if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE"))
                type = TokenType.Bool;
            return token(type, end, word, false);
        }
        switch (c) {
            case ';': return token(TokenType.Delimiter, at + 1, ";", false);
            case '(': return token(TokenType.Open, at + 1, "(", false);
            case ')': return token(TokenType.Close, at + 1, ")", false);
            case '.': return token(TokenType.Dot, at + 1, ".", false);
            case '{': return token(TokenType.ESCInitiator, at + 1, "{", false);
            case '}': return token(TokenType.ESCTerminator, at + 1, "}", false);
        }
        for (int i = 0; i < SYMBOLS2.length; i++)
            if (sql.startsWith(SYMBOLS2[i], at))
                return token(TokenType.Operator, at + 2, SYMBOLS2[i], false);
        return token(TokenType.Operator, at + 1, String.valueOf(c), false);
    }

    private SqlToken token(TokenType type, int end, String text, boolean quoted) {
        nextEnd = end;
        return new SqlToken(text, quoted, null, null, type);
    }

    /** Reads a quoted token from the quote at open; a doubled closing quote stands for one. */
    private SqlToken quoted(TokenType type, int open, char close, boolean isName) throws Exception {
        StringBuilder value = new StringBuilder();
        int i = open + 1;
        while (true) {
            if (i >= sql.length())
                throw computeError("Unterminated quoted text starting at [" + sql.substring(open, Math.min(sql.length(), open + 20)) + "].");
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
        return token(type, i + 1, value.toString(), isName);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** A value written back as SQL text: NULL, a number or boolean as it is, anything else quoted. */
    public static String toHexString(ColumnValue column, DbConnection connection) {
        Object value = column.getValue();
        if (value == null)
            return "NULL";
        if (value instanceof Number || value instanceof Boolean)
            return column.getString(null);
        return "'" + column.getString(null).replace("'", "''") + "'";
    }

    /** A token written back as SQL text: a quoted name is quoted the database's way. */
    public static String toHexString(SqlToken token, DbConnection connection) {
        if (token.type == TokenType.Str)
            return "'" + token.text.replace("'", "''") + "'";
        return token.quoted ? connection.quote(token.text) : token.text;
    }
}
