/*
 * StorageDriver that answers schema queries by routing each statement through a chain of wrappers
 * built around a SchemaSession. execute is the only method that reaches the inner connection.
 * Every metadata listing method returns an empty array, count returns 0, and fetch, resolve and
 * getConnection return null. open does nothing, while close and flush are passed on to the inner
 * connection.
 */
package LanneTro;

final class SchemaConnection extends StorageDriver {
	
	private final Connection3 connection;
	
	private final String database;
	
	private final StorageDriver parentConnection;

	private static final String PROTOCOL = "TDS";
	
	public SchemaConnection(String schemaURI, StorageDriver parentConnection) throws Exception {
		// The parent constructor always gets the fixed protocol name and a setting naming
		// INFORMATION_SCHEMA as the database, whatever schemaURI is.
		super(PROTOCOL, "database=INFORMATION_SCHEMA");
		this.connection = createConnection(schemaURI, parentConnection);
		this.database = schemaURI;
		this.parentConnection = parentConnection;
	}
	
	/**
	 * Builds the chain from the inside out: the session is wrapped by a ScriptedConnection, that
	 * by a DelegatingExecModel, and that by the DelegatingStatement that is returned. A
	 * RedisDataConnection over the same session becomes its context after renameTable is called
	 * with "schema" and the protocol name.
	 */
	public static Connection3 createConnection(String schemaURI, StorageDriver parentConnection) throws Exception {
		SchemaSession session = new SchemaSession(schemaURI, parentConnection);
		ScriptedConnection dispatcher = new ScriptedConnection(session);
		DelegatingExecModel channel = new DelegatingExecModel(dispatcher);
		Connection3 result = new DelegatingStatement(channel);
		RedisSession session3 = new RedisDataConnection(PROTOCOL, session);
		session3.renameTable("schema", PROTOCOL);
		result.setContext(session3);
		return result;
	}
	@Override
	public void open() throws Exception {
	}

	@Override
	public void close() throws Exception {
		connection.close();
	}
	@Override
	public void flush() throws Exception {
		connection.flush();
	}

	@Override
	public String[] listNames() throws Exception {
		return new String[0];
	}

	@Override
	public TableInfo[] getEntries(String schema) throws Exception {
		return new TableInfo[0];
	}

	@Override
	public TableInfo3[] getRecords(String schema, String table)
			throws Exception {
		return new TableInfo3[0];
	}

	@Override
	public TableInfo3[] getHistory(String schema, String table)
			throws Exception {
		return new TableInfo3[0];
	}

	@Override
	public ColumnInfo2[] getIndexes(String schema, String table, String index)
			throws Exception {
		return new ColumnInfo2[0];
	}

	@Override
	public ProcedureParamInfo[] getColumns(String schema, String table, String column)
			throws Exception {
		return new ProcedureParamInfo[0];
	}

	@Override
	public ProcedureInfo[] getGroups(String schema, String group)
			throws Exception {
		return new ProcedureInfo[0];
	}

	@Override
	public QueryResult execute(SqlStatement query, ParameterList parms, int maxRecords)
			throws Exception {
		// The rewriter's return value is not used, so only changes it makes to query itself take
		// effect.
		new SqlConvertRewriter(null).rewrite(query);
		// A fresh parent context carrying the database, parent driver, query, parameters and row
		// limit is set before each execution, so each call runs with its own values.
		connection.setParent(new SchemaQueryContext(database, parentConnection, query, parms, maxRecords));
		return connection.execute(new CallContext(query, 1), parms, maxRecords);
	}

	@Override
	public int count(SqlStatement query, ParameterList parms) throws Exception {
		return 0;
	}

	@Override
	public QueryResult fetch(SqlStatement query, ParameterList parms)
			throws Exception {
		return null;
	}

	@Override
	public SqlStatement resolve(SqlStatement query, ParameterList parms) throws Exception {
		return null;
	}

	@Override
	public ProtocolChannel getConnection() throws Exception {
		return null;
	}
	
	

}
