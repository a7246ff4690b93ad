/*
 * Holds one parsed SQL statement tree along with its source text, a kind tag and any parse error,
 * and offers typed views of the tree. The kind is either passed in or derived from the tree's
 * class. Each typed getter goes through castTo, returning the tree when it is an instance of the
 * requested class and null otherwise. Static parse methods first try IdentifierParser.tryParse and
 * fall back to a SqlTokenizer. They use a shared default parser context that callers set
 * beforehand. Transform methods replace the tree through QueryNormalizer.
 */
package GardeZa;

import java.util.ArrayList;

/**
 *	A parsed statement.
 */
public class ParsedStatement implements QueryNode2, Filterable
{
    // The default parser context.
    private static SqlTranslator parserContext;

    // Members.
    private Statement2 statement;
    /**
     * This is null when the object is built from a tree alone, so getSql and its aliases return
     * null in that case.
     */
    private String sql;
    private DialectKind kind = DialectKind.UNPARSED;
    /**
     * Neither constructor sets this field, so it stays null unless assigned from outside. clone
     * copies the reference.
     */
    public Exception error = null;

    /**
     *  Creates a new parsed statement object.
     */
    public ParsedStatement(String sql, Statement2 statement, DialectKind kind)
    {
        this.statement = statement;
        this.sql = sql;
        this.kind = kind;
    }

    /**
     *  Creates a new parsed statement object, deriving the kind from the statement type.
     */
    public ParsedStatement(Statement2 statement)
    {
        this.statement = statement;
        this.sql = null;
        // The tests run in order and the first match wins. A tree matching two classes gets the
        // earlier kind, so a SelectIntoStatement that is also an ObjectStatement becomes
        // SELECTINTO. Any other class, and a null tree, becomes UNKNOWN.
        if (statement instanceof SelectIntoStatement) kind = DialectKind.SELECTINTO;
        else if (statement instanceof ObjectStatement) kind = DialectKind.SELECT;
        else if (statement instanceof DeleteStatement) kind = DialectKind.DELETE;
        else if (statement instanceof InsertCommand) kind = DialectKind.INSERT;
        else if (statement instanceof UpsertQuery) kind = DialectKind.UPSERT;
        else if (statement instanceof UpdateQuery) kind = DialectKind.UPDATE;
        else if (statement instanceof SubQuery) kind = DialectKind.CACHE;
        else if (statement instanceof CheckCacheStatement) kind = DialectKind.CHECKCACHE;
        else if (statement instanceof ReplicateStatement) kind = DialectKind.REPLICATE;
        else if (statement instanceof KillStatement) kind = DialectKind.KILL;
        else if (statement instanceof OwnerCondition) kind = DialectKind.GETDELETED;
        else if (statement instanceof NamedEntry) kind = DialectKind.MEMORYQUERY;
        else if (statement instanceof LoadMemoryQueryStatement) kind = DialectKind.LOADMEMORYQUERY;
        else if (statement instanceof QueryCacheStatement) kind = DialectKind.QUERYCACHE;
        else if (statement instanceof CacheStatement2) kind = DialectKind.RESET;
        else if (statement instanceof SqlProcedureStatement) kind = DialectKind.EXEC;
        else if (statement instanceof ProcedureCall) kind = DialectKind.CALL;
        else if (statement instanceof CreateTableStatement) kind = DialectKind.CREATE;
        else if (statement instanceof ParseOption) kind = DialectKind.DROP;
        else if (statement instanceof CommitStatement) kind = DialectKind.COMMIT;
        else if (statement instanceof NamedNode) kind = DialectKind.XML;
        else if (statement instanceof ExpressionBlock) kind = DialectKind.ALTERTABLE;
        else kind = DialectKind.UNKNOWN;
    }

    /**
     *  Sets the default parser context.
     */
    public static void setParserContext(SqlTranslator context)
    {
        // The context is static and shared by every parse and parseAll call that takes no context,
        // so it must be set before those calls.
        parserContext = context;
    }

    /**
     *  Gets the default parser context.
     */
    public static SqlTranslator getParserContext()
    {
        return parserContext;
    }

    /**
     *  Gets the statement from the parse tree.
     */
    public Statement2 getStatement()
    {
        return statement;
    }

    /**
     *  Gets the original SQL string.
     */
    public String getSql()
    {
        return sql;
    }

    /**
     *  Gets the statement kind.
     */
    public DialectKind getKind()
    { 
        return kind; 
    }

    /**
     *  Gets whether the statement represents an executable object.
     */
    public Boolean isExecutable()
    {
        // The tree constructor never assigns SP, so only the three-argument constructor can
        // produce an executable object of that kind.
        return (kind == DialectKind.CALL || kind == DialectKind.EXEC || kind == DialectKind.SP);
    }

    /**
     *  Gets a parse error. This is null if no error occurred.
     */
    public Exception getError()
    {
        return error;
    }

    /**
     * Each alias returns exactly what the getter it calls returns. isClosed, for instance, returns
     * the kind itself.
     */
    public String getListener() { return getSql(); }

    public String getText() { return getSql(); }

    public String getSqlText() { return getSql(); }

    public Statement2 getRoot() { return getStatement(); }

    public DialectKind getAction() { return getKind(); }

    public DialectKind isClosed() { return getKind(); }

    public Exception getParseError() { return getError(); }

    /**
     *  Gets whether the statement calls a procedure.
     */
    public boolean isCall() { return isExecutable(); }

    public boolean isStoredProcedure() { return isExecutable(); }

    /**
     * Being a query depends only on the tree being an AbstractRowSource, not on the kind field.
     */
    public boolean isQuery() { return getSelect() != null; }

    /**
     *  Gets the main table of the statement, or null when there is no statement.
     */
    public TableRef getTable()
    {
        return (statement == null) ? null : statement.getTable();
    }

    public TableRef getTarget() { return getTable(); }

    public static SqlTranslator defaultDialect() { return getParserContext(); }

    //
    //  Casting methods.
    //

    public AbstractFieldNode getBuffer()
    {
        // getBuffer, getNode and getSource all perform this same cast.
        return castTo(statement, AbstractFieldNode.class);
    }

    public AbstractFieldNode getNode() { return getBuffer(); }

    public AbstractRowSource getSelect()
    {
        return castTo(statement, AbstractRowSource.class);
    }

    public ObjectStatement getSelectClause() { return getSelect(); }

    public SelectIntoStatement getSelectInto()
    {
        return castTo(statement, SelectIntoStatement.class);
    }

    public CreateTableStatement getCreateTable() { return getCreate(); }

    public CreateTableStatement getCreate()
    {
        return castTo(statement, CreateTableStatement.class);
    }

    public CommitStatement getCommit()
    {
        return castTo(statement, CommitStatement.class);
    }

    public ParseOption getDropTable() { return getDrop(); }

    public ParseOption getDrop()
    {
        return castTo(statement, ParseOption.class);
    }

    public DeleteStatement getDeleteClause() { return getDelete(); }

    public DeleteStatement getDelete()
    {
        return castTo(statement, DeleteStatement.class);
    }

    public InsertCommand getInsert()
    {
        return castTo(statement, InsertCommand.class);
    }

    public UpsertQuery getUpsert()
    {
        return castTo(statement, UpsertQuery.class);
    }

    public UpdateQuery getUpdate()
    {
        return castTo(statement, UpdateQuery.class);
    }

    /**
     * The tree constructor gives a SubQuery the kind CACHE, and this is the getter that returns
     * it.
     */
    public SubQuery getCache()
    {
        return castTo(statement, SubQuery.class);
    }

    public ReplicateStatement getReplicate()
    {
        return castTo(statement, ReplicateStatement.class);
    }

    public KillStatement getKill()
    {
        return castTo(statement, KillStatement.class);
    }

    public OwnerCondition getGetDeleted()
    {
        return castTo(statement, OwnerCondition.class);
    }

    public CacheStatement2 getCacheReset() { return getReset(); }

    public CacheStatement2 getReset()
    {
        return castTo(statement, CacheStatement2.class);
    }

    public SqlProcedureStatement getExec()
    {
        return castTo(statement, SqlProcedureStatement.class);
    }

    public ProcedureCall getCall()
    {
        return castTo(statement, ProcedureCall.class);
    }

    public NamedEntry getMemoryQuery()
    {
        return castTo(statement, NamedEntry.class);
    }

    public ProcedureStatement getProcedure()
    {
        return castTo(statement, ProcedureStatement.class);
    }

    public LoadMemoryQueryStatement getLoadMemoryQuery()
    {
        return castTo(statement, LoadMemoryQueryStatement.class);
    }

    public QueryCacheStatement getQueryCache()
    {
        return castTo(statement, QueryCacheStatement.class);
    }

    public NamedNode getXml()
    {
        return castTo(statement, NamedNode.class);
    }

    public ExecutionContext2 getContext()
    {
        return castTo(statement, ExecutionContext2.class);
    }

    public ExpressionBlock getAlterTable()
    {
        return castTo(statement, ExpressionBlock.class);
    }

    public CheckCacheStatement getProvider() { return getCheckCache(); }

    public CheckCacheStatement getCheckCache()
    {
        return castTo(statement, CheckCacheStatement.class);
    }

    /**
     * This is the same cast as getSelect.
     */
    public AbstractRowSource getRowSource()
    {
        return castTo(statement, AbstractRowSource.class);
    }

    public AbstractFieldNode getSource() { return getBuffer(); }

    public UpdateQuery getModifyClause() { return getUpdate(); }

    // The names the statement factory chooses the statement class by.
    public NamedNode getUpdategram() { return getXml(); }

    public CommitStatement getDirective() { return getCommit(); }

    public KillStatement getControl() { return getKill(); }

    public NamedEntry getCatalogMeta() { return getMemoryQuery(); }

    public ProcedureStatement getMessages() { return getProcedure(); }

    public LoadMemoryQueryStatement getServiceCommand() { return getLoadMemoryQuery(); }

    public SelectIntoStatement getExport() { return getSelectInto(); }

    public InsertCommand getBatch() { return getInsert(); }

    public UpsertQuery getSync() { return getUpsert(); }

    public SqlProcedureStatement getParameterBinding() { return getExec(); }

    public OwnerCondition getKeyGeneration() { return getGetDeleted(); }

    public CreateTableStatement getExecute() { return getCreate(); }

    public ParseOption getSystemTables() { return getDrop(); }

    public ExpressionBlock getSysTables() { return getAlterTable(); }

    @Override
    public Object clone() 
    {
        // The copy gets the tree's clone(), or null when there is no tree, plus the same text and
        // kind. The error reference is shared, not cloned.
        ParsedStatement ps = new ParsedStatement(sql, statement == null ? null : (Statement2)statement.clone(), kind);
        ps.error = error;
        return ps;
    }
    
    // Casts a value to another type.
    public static <T> T castTo(Object value, Class<T> type)
    {
        // A null value or a non-instance returns null, so typed getters never throw on a mismatch.
        // The unchecked cast only happens after isInstance has passed.
        return (type.isInstance(value) ? (T)value : null);
    }

    // Returns whether a SQL code corresponds a SELECT operation.
    public static boolean isSelect(String sql)
    {
        // Surrounding whitespace and case are ignored, so '  Select 1' gives true. Any text
        // starting with those letters, such as 'selection', also gives true. A null sql throws
        // NullPointerException.
        return sql.trim().toLowerCase().startsWith("select");
    }

    /**
     *  Transforms this statement by applying a set of normalize options.
     */
    public void transform(NormalizeOptions normalize) throws Exception
    {
        // Each call uses a new normalizer. The tree is replaced before the normalizer's error is
        // checked, so the replaced tree stays in place even when the method then throws.
        QueryNormalizer transformer = new QueryNormalizer();
        statement = transformer.normalize(normalize, statement);
        if (transformer.getError() != null)
            throw transformer.getError();
    }

    /**
     * This only forwards to transform.
     */
    public void setOptions(NormalizeOptions normalize) throws Exception { transform(normalize); }

    /**
     *  Resolves aliases in this parsed statement.
     */
    public void resolveAliases() throws Exception
    {
        // The options have only table-alias resolution turned on, and the result replaces this
        // object's tree.
        CipherException2 options = new CipherException2();
        options.set(ExpressionParser.ResolveTableAlias, true);
        transform(options.build());
    }

    /**
     *  Transforms a statement using a set of normalize options.
     */
    public static Statement2 transformStatement(Statement2 statement, NormalizeOptions normalize)
            throws Exception
    {
        // The static form returns a new tree and leaves every ParsedStatement untouched.
        return QueryNormalizer.normalizeOrThrow(normalize, statement);
    }

    /**
     *  Fixes duplicate table aliases in a statement.
     */
    public static Statement2 fixUniqueAliases(Statement2 statement) throws Exception
    {
        // The options have only the unique-alias fix turned on. The fixed tree is returned, not
        // stored.
        CipherException2 options = new CipherException2();
        options.set(ExpressionParser.FixUniqueAlias, true);
        return transformStatement(statement, options.build());
    }

    /**
     *  Parses a single SQL statement using the default parser context.
     */
    public static ParsedStatement parse(String sql)
    {
        // The static context is read at call time. If it was never set, null is passed on.
        return parseWith(sql, parserContext);
    }

    /**
     *  Parses a single SQL statement with the supplied parser context.
     */
    public static ParsedStatement parseWith(String sql, SqlTranslator context)
    {
        // A non-null quick result is returned as is. Otherwise the text is tokenised and exactly
        // one statement is taken from the tokenizer.
        ParsedStatement parsed = IdentifierParser.tryParse(sql, context);
        if (parsed != null)
            return parsed;
        SqlTokenizer tokenizer = new SqlTokenizer(sql);
        return IdentifierParser.parse(tokenizer, context);
    }

    public static ParsedStatement parse(String sql, SqlTranslator context) { return parseWith(sql, context); }

    /**
     *  Parses SQL statements using the default parser context.
     */
    public static ParsedStatement[] parseAll(String sql) throws Exception
    {
        return parseAllWith(sql, parserContext);
    }

    /**
     *  Parses SQL statements with the supplied parser context.
     */
    public static ParsedStatement[] parseAll(String sql, SqlTranslator context) throws Exception { return parseAllWith(sql, context); }

    /**
     * Unlike parseWith, this reads every statement in the text, and it always returns at least one
     * element or throws.
     */
    public static ParsedStatement[] parseAllWith(String sql, SqlTranslator context) throws Exception
    {
        ArrayList statements = new ArrayList();
        // A quick-parse hit gives a one-element array without any tokenizing.
        ParsedStatement statement = IdentifierParser.tryParse(sql, context);
        if (statement == null)
        {
            SqlTokenizer tokenizer = new SqlTokenizer(sql);
            // The loop runs until the tokenizer is exhausted. If it added nothing, as for an empty
            // string, an 'Empty statement.' error is thrown.
            while (!tokenizer.atEnd())
            {
                // A separator is skipped before parsing the next statement. So 'A; B' parses A,
                // steps over ';', then parses B.
                if (tokenizer.peek().isSeparator())
                {
                    if (tokenizer.atEnd())
                        break;
                    tokenizer.next();
                }
                statement = IdentifierParser.parse(tokenizer, context);
                // A null parse adds nothing, and the loop continues from wherever the parser left
                // the tokenizer.
                if (statement == null)
                    continue;
                statements.add(statement);
                // Parsing stops at the first statement carrying an error, and that statement is
                // kept as the last element.
                if (statement.getError() != null)
                    break;
            }

            // Check that we've got at least one statement.
            if (statements.size() == 0)
                throw tokenizer.createError(MessageBundle3.getString("Empty statement."));
        }
        else
            statements.add(statement);

        // Return the statements.
        return (ParsedStatement[])(statements.toArray(new ParsedStatement[0]));
    }

    /**
     *  Gets the statement written back as SQL in the default dialect.
     */
    public String toSql() throws Exception
    {
        // Rendering uses the default dialect factory, not the static parser context.
        return DialectFactory.getDefault().render(statement);
    }
}
