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

    /** A copy with its own copy of the statement, again a SqlText. */
    @Override
    public Object clone() {
        return new SqlText((ParsedStatement) super.clone());
    }

    /** The kind of the statement, as the message of an unsupported statement names it. */
    public String getCommandName() {
        return String.valueOf(getKind());
    }

    public SubQuery getSubQuery() { return getCache(); }

    public ReplicateStatement getReplicateStatement() { return getReplicate(); }

    public UpdateQuery getUpdateQuery() { return getUpdate(); }

    /** The WHERE condition of the statement, or null when it has none. */
    public BaseExpression getWhere() {
        return getStatement().getWhere();
    }

    /** The GROUP BY items of the select, or null when it has none or the statement is no select. */
    public CloneableList<AbstractItem> getGroupBy() {
        AbstractRowSource select = getSelect();
        if (select == null || select.getSortKeys() == null || select.getSortKeys().isEmpty())
            return null;
        return select.getSortKeys();
    }

    /** The ORDER BY items of the select, or null when it has none or the statement is no select. */
    public CloneableList<SourceSpec> getOrderBy() {
        AbstractRowSource select = getSelect();
        if (select == null || select.fetchRows() == null || select.fetchRows().isEmpty())
            return null;
        return select.fetchRows();
    }

    /** The HAVING condition of the select, or null when it has none or the statement is no select. */
    public BaseExpression getHaving() {
        AbstractRowSource select = getSelect();
        return select instanceof SelectQuery ? ((SelectQuery) select).getKeyInfo() : null;
    }

    /** The LIMIT value of the select, or null when it has none or the statement is no select. */
    public AbstractItem getLimit() {
        AbstractRowSource select = getSelect();
        return select == null ? null : select.getLimitExpr();
    }

    /** The parsed statement as SqlText: itself when it is one, else a SqlText of its parts. */
    public static SqlText of(ParsedStatement parsed) {
        return parsed instanceof SqlText ? (SqlText) parsed : new SqlText(parsed);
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
