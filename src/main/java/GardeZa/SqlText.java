package GardeZa;

/**
 * The parsed text of one SQL statement, as the statements and the query cache hold it: a
 * ParsedStatement made from text, from a statement, or from both with the statement kind.
 */
public class SqlText extends ParsedStatement {

    public SqlText(String sql, Statement2 statement, DialectKind kind) {
        super(sql, statement, kind);
    }

    /** The kind follows from the type of the statement. */
    public SqlText(Statement2 statement) {
        super(statement);
    }

    private SqlText(ParsedStatement parsed) {
        super(parsed.getSql(), parsed.getStatement(), parsed.getKind());
        this.error = parsed.error;
    }

    /** Parses a single SQL statement with the default parser context. */
    public static SqlText parse(String sql) {
        return parseWith(sql, getParserContext());
    }

    /** Parses a single SQL statement with the given parser context; null when nothing parses. */
    public static SqlText parseWith(String sql, SqlTranslator context) {
        ParsedStatement parsed = ParsedStatement.parseWith(sql, context);
        return parsed == null ? null : new SqlText(parsed);
    }

    /** The parser context statements are parsed with when none is given. */
    public static SqlTranslator defaultMapper() {
        return getParserContext();
    }
}
