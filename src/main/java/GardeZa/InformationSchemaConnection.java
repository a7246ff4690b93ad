/*
 * Driver for the INFORMATION_SCHEMA database under protocol "TDS" that serves only cursor queries.
 * prepareCursor rewrites the statement, wraps it in a PipelineStage set as the store's parent, and
 * runs it through the ConnectionProperties built by createStore. Catalog, column, table,
 * procedure, index and key listings return empty arrays, executeUpdate returns 0, and
 * executeQuery, executeBatch and getStatistics return null. connect does nothing, disconnect
 * closes the store and reset cancels it.
 */
package GardeZa;

final class InformationSchemaConnection
	extends DatabaseDriver
	{
	private final static String PROTOCOL = "TDS";
	private final ConnectionProperties store;
	private final String url;
	private final DatabaseDriver parent;

	public InformationSchemaConnection(String url,
			DatabaseDriver parent)
				throws Exception
		{
		super(PROTOCOL, "database=INFORMATION_SCHEMA");

		this.store = createStore(url, parent);
		this.url = url;
		this.parent = parent;
		}

	/**
	 * One SchemaProvider built from url and parent feeds two chains: SchemaFileConnector into
	 * ExecModel into DelegatingContext, which is returned, and a SessionProvider whose "schema"
	 * property is set to "TDS" and which becomes that context.
	 */
	public static ConnectionProperties createStore(String url,
			DatabaseDriver parent)
				throws Exception
		{
		final SchemaProvider sessions = new SchemaProvider(url,
				parent);
		final SchemaFileConnector objects = new SchemaFileConnector(sessions);
		final ExecModel context = new ExecModel(objects);
		final ConnectionProperties result = new DelegatingContext(
				context);
		final RemoteFileService provider = new SessionProvider(
				PROTOCOL, sessions);
		provider.setProperty("schema", PROTOCOL);
		result.setContext(provider);
		return result;
		}

	@Override
	public void connect()
			throws Exception
		{ }

	@Override
	public void disconnect()
			throws Exception
		{ store.close(); }

	@Override
	public void reset()
			throws Exception
		{ store.cancel(); }

	@Override
	public String[] listCatalogs()
			throws Exception
		{ return(new String[0]); }

	@Override
	public ParameterSet[] listColumns(String table)
			throws Exception
		{ return(new ParameterSet[0]); }

	@Override
	public RowSet[] listProcedures(String catalog,
			String schema)
				throws Exception
		{ return(new RowSet[0]); }

	@Override
	public RowSet[] listProcedureColumns(String catalog,
			String schema)
				throws Exception
		{ return(new RowSet[0]); }

	@Override
	public Column[] listTables(String catalog,
			String schema, String table)
				throws Exception
		{ return(new Column[0]); }

	@Override
	public ProcedureColumnInfo[] listIndexes(String catalog,
			String schema, String table)
				throws Exception
		{ return(new ProcedureColumnInfo[0]); }

	@Override
	public IndexInfo[] listKeys(String catalog,
			String schema)
				throws Exception
		{ return(new IndexInfo[0]); }

	@Override
	public ResultCursor prepareCursor(ParsedStatement
			statement, ExecutionContext context, int flags)
				throws Exception
		{
		final PipelineStage stage;

		// The rewriter's return value is not kept, so the stage and the query receive the same
		// statement object.
		new ColumnAliasRewriter(null).rewriteStatement(
				statement);
		stage = new PipelineStage(this.url, this.parent,
				statement, context, flags);
		// The store is shared by every call, so each prepareCursor replaces the parent set by the
		// one before.
		store.setParent(stage);
		return(store.query(new Query(statement, 1),
				context, flags));
		}

	@Override
	public int executeUpdate(ParsedStatement statement,
			ExecutionContext context)
				throws Exception
		{ return(0); }

	@Override
	public ResultCursor executeQuery(ParsedStatement
			statement, ExecutionContext context)
				throws Exception
		{ return(null); }

	@Override
	public ParsedStatement executeBatch(ParsedStatement
			statement, ExecutionContext context)
				throws Exception
		{ return(null); }

	@Override
	public CsvSink getStatistics()
			throws Exception
		{ return(null); }
	}
