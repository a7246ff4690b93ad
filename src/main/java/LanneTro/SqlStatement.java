package LanneTro;

import java.util.ArrayList;

/**
 * A parsed SQL statement together with its original text and its kind.
 */
public final class SqlStatement
implements Copyable
{
	/**
	 * Shared default dialect used by parse and parseAll; it is static, so setting it affects every
	 * caller.
	 */
	private static ParentContext dialect;

	private String sql;

	/**
	 * this AbstractStatement defines the behavior of this query.<br>
	 * @see #type
	 * @see AbstractStatement
	 */
	private AbstractStatement parsed;

	/**
	 * Describes the type of the query.<br>
	 * The type is UNKNOWN if the parsed statement matches none of the known kinds.<br>
	 * @see CommandType
	 */
	private CommandType type = CommandType.UNPARSED;

	/**
	 * This field is set if an error had occured during parsing
	 */
	public Exception error = null;

	/**
	 * Type is taken as given and is not checked against the statement's class.
	 */
	public SqlStatement( String r_sql, AbstractStatement selectQuery, CommandType type )
	{
		this.parsed = selectQuery;
		this.sql = r_sql;
		this.type = type;
	}

	public SqlStatement( AbstractStatement selectQuery )
	{
		this.parsed = selectQuery;
		this.sql = null;

		// this must be an ordered list, like if..else if..else
		if (selectQuery instanceof TableQuery)
			type = CommandType.SELECTINTO;
		else if (selectQuery instanceof AbstractSelectQuery)
			type = CommandType.SELECT;
		else if (selectQuery instanceof DeleteStatement)
			type = CommandType.DELETE;
		else if (selectQuery instanceof InsertStatement2)
			type = CommandType.INSERT;
		else if (selectQuery instanceof UpsertQuery)
			type = CommandType.UPSERT;
		else if (selectQuery instanceof UpdateStatement)
			type = CommandType.UPDATE;
		else if (selectQuery instanceof CommandRequest)
			type = CommandType.CACHE;
		else if (selectQuery instanceof CheckCacheStatement)
			type = CommandType.CHECKCACHE;
		else if (selectQuery instanceof ReplicateQuery)
			type = CommandType.REPLICATE;
		else if (selectQuery instanceof QueryRequest)
			type = CommandType.KILL;
		else if (selectQuery instanceof GetDeletedStatement)
			type = CommandType.GETDELETED;
		else if (selectQuery instanceof NamedNode)
			type = CommandType.MEMORYQUERY;
		else if (selectQuery instanceof NamedQuery)
			type = CommandType.LOADMEMORYQUERY;
		else if (selectQuery instanceof QueryCacheStatement)
			type = CommandType.QUERYCACHE;
		else if (selectQuery instanceof CacheClause)
			type = CommandType.RESET;
		else if (selectQuery instanceof StoredProcedureCall)
			type = CommandType.EXEC;
		else if (selectQuery instanceof StoredProcedureCall2)
			type = CommandType.CALL;
		else if (selectQuery instanceof CreateTableStatement2)
			type = CommandType.CREATE;
		else if (selectQuery instanceof CreateTableStatement)
			type = CommandType.DROP;
		else if (selectQuery instanceof CommitStatement)
			type = CommandType.COMMIT;
		else if (selectQuery instanceof XmlStatement)
			type = CommandType.XML;
		else if (selectQuery instanceof AlterTableSpec)
			type = CommandType.ALTERTABLE;
		else
			type = CommandType.UNKNOWN;
	}



	public static void setDialect( ParentContext new_dialect ) { dialect = new_dialect; }
	public static ParentContext getDialect() { return dialect; }

	public AbstractStatement getParsed()
		{ return parsed; }

	public String getSql()
		{ return sql; }

	public CommandType getType()
		{ return type; }

	/**
	 * Returns a boxed Boolean; SP counts as a procedure call even though the constructor never
	 * assigns it.
	 */
	public Boolean isProcedureCall()
	{
		return type == CommandType.CALL || type == CommandType.EXEC || type == CommandType.SP;
	}

	/**
	 * Returns the exception that occured during parsing
	 * @return Exception
	 */
	public Exception getError()
		{ return error; }


	/* ---- Helper methods ---- */


	public AbstractSelectQuery getSelect()
		{ return castTo( parsed, AbstractSelectQuery.class ); }

	public TableQuery getSelectInto()
		{ return castTo( parsed, TableQuery.class ); }

	public CreateTableStatement2 getCreate()
		{ return castTo( parsed, CreateTableStatement2.class ); }

	public CommitStatement getCommit()
		{ return castTo( parsed, CommitStatement.class ); }

	public CreateTableStatement getDrop()
		{ return castTo( parsed, CreateTableStatement.class ); }

	public DeleteStatement getDelete()
		{ return castTo( parsed, DeleteStatement.class ); }

	public InsertStatement2 getInsert()
		{ return castTo( parsed, InsertStatement2.class ); }

	public UpsertQuery getUpsert()
		{ return castTo( parsed, UpsertQuery.class ); }

	public UpdateStatement getUpdate()
		{ return castTo( parsed, UpdateStatement.class ); }

	public CommandRequest getCache()
		{ return castTo( parsed, CommandRequest.class ); }

	public ReplicateQuery getReplicate()
		{ return castTo( parsed, ReplicateQuery.class ); }

	public QueryRequest getKill()
		{ return castTo( parsed, QueryRequest.class ); }

	public GetDeletedStatement getDeleted()
		{ return castTo( parsed, GetDeletedStatement.class ); }

	public CacheClause getReset()
		{ return castTo( parsed, CacheClause.class ); }

	public StoredProcedureCall getExec()
		{ return castTo( parsed, StoredProcedureCall.class ); }

	/** The procedure call, in its CALL or its EXEC form. */
	public AbstractStatement getCall()
		{ return getExec() != null ? getExec() : castTo( parsed, StoredProcedureCall2.class ); }

	public NamedNode getMemoryQuery()
		{ return castTo( parsed, NamedNode.class ); }

	public LabeledEntry getUnknownQuery()
		{ return castTo( parsed, LabeledEntry.class ); }

	public NamedQuery getLoadMemoryQuery()
		{ return castTo( parsed, NamedQuery.class ); }

	public QueryCacheStatement getQueryCache()
		{ return castTo( parsed, QueryCacheStatement.class ); }

	public XmlStatement getXml()
		{ return castTo( parsed, XmlStatement.class ); }

	public AlterTableSpec getAlterTable()
		{ return castTo( parsed, AlterTableSpec.class ); }

	public CheckCacheStatement getCheckCache()
		{ return castTo( parsed, CheckCacheStatement.class ); }

	// Callers name several of these members differently; those names hand on here.

	public String getText() { return getSql(); }

	public String getCommandText() { return getSql(); }

	public String getHead() { return getSql(); }

	public CommandType getTail() { return getType(); }

	public CommandType getQueryType() { return getType(); }

	public AbstractStatement getStatement() { return getParsed(); }

	public AbstractStatement getQuery() { return getParsed(); }

	public AbstractStatement getCommand() { return getParsed(); }

	public AbstractStatement getParent() { return getParsed(); }

	/** The root of the parse tree. */
	public AbstractStatement getRoot() { return getParsed(); }

	/** The parsed statement, whose getIdentifier() is the table it reads or writes. */
	public AbstractStatement getTableReference() { return getParsed(); }

	/** The default dialect the parser works with. */
	public static ParentContext getParserContext() { return getDialect(); }

	public AbstractSelectQuery getQueryNode() { return getSelect(); }

	public AbstractSelectQuery getSelectQuery() { return getSelect(); }

	/** The columns a SELECT lists; null when the statement is no SELECT. */
	public ExpressionList<ColumnRef3> getSelectList()
		{ return getSelect() == null ? null : getSelect().getColumns(); }

	public CacheClause getCacheClause() { return getReset(); }

	public LabeledEntry getCacheAwareQuery() { return getUnknownQuery(); }

	public TableQuery getXmlExport() { return getSelectInto(); }

	public AbstractStatement getCallStatement() { return getCall(); }

	public AbstractStatement getProcedureCall() { return getCall(); }

	public StoredProcedureCall getExecStatement() { return getExec(); }

	public InsertStatement2 getInsertStatement() { return getInsert(); }

	public UpdateStatement getUpdateStatement() { return getUpdate(); }

	/** The main table of the statement; null when nothing was parsed. */
	public SqlIdentifier getTableRef()
		{ return ( parsed == null ) ? null : parsed.getTable(); }

	/** The columns the statement names; null when nothing was parsed. */
	public ExpressionList<ColumnRef3> getColumnSpec()
		{ return ( parsed == null ) ? null : parsed.getColumns(); }

	public ExpressionList<ColumnRef3> getFields() { return getColumnSpec(); }

	/** The WHERE condition of the statement; null when nothing was parsed or it has none. */
	public Expression getColumnFilter()
		{ return ( parsed == null ) ? null : parsed.getWhere(); }

	public String getSourceText() { return getSql(); }

	/** A stored procedure given by name alone (type SP) has its name as its text. */
	public String getName() { return getSql(); }

	/** True for a CALL statement, which is written in the {call ...} escape syntax. */
	public boolean isCallSyntax()
		{ return type == CommandType.CALL; }


	@Override
	public Object clone()
	{
		// The statement is deep-copied through clone, while the sql text and error are shared.
		SqlStatement copy = new SqlStatement( this.sql, (parsed == null? null : (AbstractStatement) parsed.clone()), this.type );
		copy.error = error;
		return copy;
	}

	/**
	 * The cast is unchecked but safe in effect because isInstance has already confirmed the class;
	 * null input yields null.
	 */
	public static <T> T castTo( Object parsed, Class<T>type )
		{ return type.isInstance( parsed )? (T) parsed : null; }

	/**
	 * Throws on null sql; leading whitespace and letter case are ignored.
	 */
	public static boolean isSelect( String sql )
		{ return sql.trim().toLowerCase().startsWith( "select" ); }


	/**
	 * The parsed statement is replaced even when the normalizer reports an error, and then the
	 * error is thrown.
	 */
	public void rewrite( NormalizationOptions options ) throws Exception
	{
		QueryNormalizer rew = new QueryNormalizer();
		parsed = rew.normalize( options, parsed );

		if (rew.getError() != null)
			throw rew.getError();
	}

	public void resolveTableAliases() throws Exception
	{
		NormalizationOptionsBuilder r = new NormalizationOptionsBuilder();
		r.set( NormalizationFlag.ResolveTableAlias, true );
		rewrite( r.build() );
	}


	public static AbstractStatement rewriteWith( AbstractStatement current_exps, NormalizationOptions options ) throws Exception
	{
		return QueryNormalizer.normalizeStrict( options, current_exps );
	}

	public static AbstractStatement fixUniqueAliases( AbstractStatement parsed ) throws Exception
	{
		NormalizationOptionsBuilder r = new NormalizationOptionsBuilder();
		r.set( NormalizationFlag.FixUniqueAlias, true );
		parsed = rewriteWith( parsed, r.build() );
		return parsed;
	}

	/**
	 * Parses the specified querystring with the default dialect.
	 *
	 * @param querystring the sql to parse
	 * @return Query object containing info about the query.
	 */
	public static SqlStatement parse( String querystring )
		{ return parseWith( querystring, dialect ); }

	public static SqlStatement parse( String querystring, ParentContext dialect ) { return parseWith( querystring, dialect ); }

	/**
	 * A cached parse result, when one exists, is returned before any scanning.
	 */
	public static SqlStatement parseWith( String querystring, ParentContext dialect )
	{
		SqlStatement query = MetadataBinder.lookupParsed( querystring, dialect );
		if (query != null)
			return query;

		return MetadataBinder.parseNext( new KeyedHasher( querystring ), dialect );
	}

	/**
	 * Parses the whole scanner and returns an array of Query objects.
	 *
	 * @param querystring the sql to parse
	 * @return an array of Query objects.
	 */
	public static SqlStatement[] parseAll( String querystring ) throws Exception
		{ return parseAllWith( querystring, dialect ); }

	public static SqlStatement[] parseAllWith( String querystring, ParentContext dialect ) throws Exception
	{
		ArrayList result = new ArrayList();
		SqlStatement query = MetadataBinder.lookupParsed( querystring, dialect );

		if (query == null)
		{
			KeyedHasher scanner = new KeyedHasher( querystring );

			// The loop condition is inverted relative to its name: it runs while isValid reports
			// false, which this code uses as "input remains".
			while (!scanner.isValid())
			{
				// A delimiter token is consumed before the next statement; if the input ends right
				// after it, the loop stops.
				if (scanner.getFirstResult().isDelimiter())
				{
					if (scanner.isValid())
						break;

					scanner.getSecondResult();
				}

				SqlStatement sql = MetadataBinder.parseNext( scanner, dialect );
				// A null result is skipped; a statement that carries a parse error is kept and
				// stops further parsing.
				if (sql == null)
					continue;
				result.add( sql );

				if (sql.getError() != null)
					break;
			}

			// Input made only of delimiters or whitespace is rejected as an empty statement.
			if (result.size() == 0)
				throw scanner.computeError( Messages3.localize( "Empty statement." ) );
		}
		else
			result.add( query );

		return (SqlStatement[]) result.toArray( new SqlStatement[ 0 ] );
	}

}
