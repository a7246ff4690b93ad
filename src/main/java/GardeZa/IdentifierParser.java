package GardeZa;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads whole statements: picks the statement node from the leading keyword, keeps the statements
 * already parsed so that a repeated text is not read again, and reads the clauses the statement
 * nodes share.
 */
public class IdentifierParser {

    /** The number of parsed statements kept. */
    private static final int CACHE_SIZE = 100;

    // Parsed statements by text; each entry holds the parser context and the statement.
    private static final Map<String, Object[]> cache = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /**
     * A copy of the statement parsed before from the same text with the same context, or null
     * when the text has to be parsed.
     */
    public static ParsedStatement tryParse(String sql, SqlTranslator context) {
        Object[] entry;
        synchronized (cache) {
            entry = cache.get(sql);
        }
        if (entry == null || entry[0] != context)
            return null;
        return (ParsedStatement) ((ParsedStatement) entry[1]).clone();
    }

    /**
     * Parses the next statement of the tokenizer and leaves the tokenizer after it. A statement
     * that cannot be read comes back with its error set, and the tokenizer is left at the next
     * separator. Where no statement stands, at the end or at a second separator, the result is
     * null and the separator is taken.
     */
    public static ParsedStatement parse(SqlTokenizer tokenizer, SqlTranslator context) {
        String sql = tokenizer.getLabel();
        int start = 0;
        try {
            Token first = tokenizer.fetchNext();
            if (first.isEnd())
                return null;
            if (first.isSeparator()) {
                tokenizer.fetchPrevious();
                return null;
            }
            start = tokenizer.getIndex();
            StatefulParser parser;
            if (tokenizer instanceof StatefulParser) {
                parser = (StatefulParser) tokenizer;
            } else {
                parser = new StatefulParser(sql);
                parser.seek(start);
            }
            Statement2 statement = parseStatement(parser, context);
            finishStatement(statement, parser);
            int end = parser.getIndex();
            tokenizer.seek(end);
            String text = sql.substring(start, end).trim();
            ParsedStatement parsed = new ParsedStatement(text, statement, new ParsedStatement(statement).getKind());
            if (text.equals(sql.trim())) {
                synchronized (cache) {
                    cache.put(sql, new Object[] { context, parsed.clone() });
                }
            }
            return parsed;
        } catch (Exception e) {
            int end = skipStatement(tokenizer, start);
            ParsedStatement failed = new ParsedStatement(sql.substring(Math.min(start, end), end).trim(), null, DialectKind.UNKNOWN);
            failed.error = e;
            return failed;
        }
    }

    /** Builds the statement node that the leading keyword names. */
    private static Statement2 parseStatement(StatefulParser parser, SqlTranslator context) throws Exception {
        if (context != null) {
            // The dialect may read the statement itself; when it does not, reading starts again.
            int start = parser.getIndex();
            AbstractFieldNode custom = context.visitStatement(parser);
            if (custom != null)
                return custom;
            parser.seek(start);
        }
        Token t = parser.fetchNext();
        if (t.equals("SELECT"))
            return SourceUtil.parseSelect(parser, context);
        if (t.equals("INSERT"))
            return new InsertCommand(parser, context);
        if (t.equals("UPSERT"))
            return new UpsertQuery(parser, context);
        if (t.equals("UPDATE"))
            return new UpdateQuery(parser, context);
        if (t.equals("COMMIT"))
            return new CommitStatement(parser, context);
        if (t.equals("KILL"))
            return new KillStatement(parser, context);
        if (t.equals("DELETE"))
            return new DeleteStatement(parser, context);
        if (t.equals("CREATE"))
            return new CreateTableStatement(parser, context);
        if (t.equals("DROP"))
            return new ParseOption(parser, context);
        if (t.equals("EXEC") || t.equals("EXECUTE"))
            return new SqlProcedureStatement(parser, context);
        if (t.equals("CALL"))
            return new ProcedureCall(parser, context);
        throw parser.createError("Syntax error near [" + t.text + "]. Unsupported statement.");
    }

    /** Steps past the rest of a statement that failed, up to its separator; returns the index there. */
    private static int skipStatement(SqlTokenizer tokenizer, int start) {
        String sql = tokenizer.getLabel();
        int end = sql.indexOf(';', start);
        end = end < 0 ? sql.length() : end;
        tokenizer.seek(end);
        return end;
    }

    /** The statement must end here: at the end of the text or at a separator. */
    public static void finishStatement(Statement2 statement, SqlTokenizer parser) throws Exception {
        Token t = parser.fetchNext();
        if (!t.isEnd() && !t.isSeparator())
            throw parser.createError("Syntax error near [" + t.text + "]. Expected end of statement.");
    }

    /** Reads a table name as catalog, schema and name. */
    public static String[] parseTableName(SqlTokenizer parser, SqlTranslator owner) throws Exception {
        return SourceUtil.parseTableName(parser, owner);
    }

    public static String[] parse(SqlTokenizer parser) throws Exception { return parseTableName(parser, null); }

    public static String[] splitIdentifier(SqlTokenizer parser) throws Exception { return parseTableName(parser, null); }

    /** Steps past the tokens the statement does not use, such as comments. */
    public static void skipIgnored(Statement2 statement, SqlTokenizer parser) throws Exception {
        while (parser.fetchNext().ignored)
            parser.fetchPrevious();
    }

    /** An optional WHERE clause; null when the statement has none. */
    public static BaseExpression parseCondition(SqlTokenizer parser, Statement2 statement) throws Exception {
        if (!SourceUtil.skip(parser, "WHERE"))
            return null;
        return SourceUtil.parseCondition(parser, statement);
    }

    public static BaseExpression parseWhereClause(SqlTokenizer parser, Statement2 statement) throws Exception { return parseCondition(parser, statement); }

    /** The parenthesized query after WHERE EXISTS. */
    public static AbstractRowSource parseSubquery(SqlTokenizer parser, SqlTranslator owner) throws Exception {
        parser.expect("(");
        AbstractRowSource query = SourceUtil.parseSelect(parser, owner);
        parser.expect(")");
        return query;
    }

    /** The name a table reference gets when it stands for a nested join. */
    public static boolean isJoinName(String name) {
        return "NESTED_JOIN".equals(name);
    }
}
