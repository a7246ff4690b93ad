package LanneTro;

/**
 * A data source that hands every call on to a Redis connection: the listings to its catalog
 * queries, the statements to the statements StatementFactory makes on it.
 */
class ConnectionDelegate extends StorageDriver
{
	private RedisConnection2 connection = null;

	public ConnectionDelegate(RedisConnection2 connection, String name, String type)
	{
		super(name, type);

		this.connection = connection;
	}

	@Override
	public void open() throws Exception
	{
		// Connect the provider.
		this.connection.connect();
	}

	@Override
	public void close() throws Exception
	{
		// As DataSourceRegistry uses it, close readies a new source: it opens the connection,
		// while flush closes it.
		this.connection.open();
	}

	@Override
	public void flush() throws Exception
	{
		// Close the connection.
		this.connection.close();
	}

	@Override
	public String[] listNames() throws Exception
	{
		return this.connection.getCatalogs();
	}

	@Override
	public TableInfo[] getEntries(String name) throws Exception
	{
		return this.connection.getSchemas(name);
	}

	@Override
	public TableInfo3[] getRecords(String schemaName, String type) throws Exception
	{
		return this.connection.fetchTables(schemaName, type, null);
	}

	@Override
	public TableInfo3[] getHistory(String tableName, String type) throws Exception
	{
		return this.connection.fetchViews(tableName, type, null);
	}

	@Override
	public ColumnInfo2[] getIndexes(String schemaName, String table, String specificName) throws Exception
	{
		return this.connection.fetchColumns(schemaName, table, specificName);
	}

	@Override
	public ProcedureParamInfo[] getColumns(String schemaName, String table, String specificName) throws Exception
	{
		return this.connection.fetchKeys(schemaName, table, specificName);
	}

	@Override
	public ProcedureInfo[] getGroups(String entryName, String type) throws Exception
	{
		return this.connection.fetchIndexes(entryName, type, null);
	}

	@Override
	public QueryResult execute(SqlStatement query, ParameterList params, int maxRowCount) throws Exception
	{
		// Create the statement, then prepare and execute it.
		BaseStatement r = new StatementFactory().createStatementFor(this.connection, query);
		return r.execute(params);
	}

	@Override
	public int count(SqlStatement sql, ParameterList params) throws Exception
	{
		BaseStatement r = new StatementFactory().createStatementFor(this.connection, sql);
		QueryResult result = r.execute(params);

		// Get the update count.
		return result.getUpdateCount();
	}

	@Override
	public QueryResult fetch(SqlStatement query, ParameterList params) throws Exception
	{
		return execute(query, params, -1);
	}

	@Override
	public SqlStatement resolve(SqlStatement query, ParameterList descriptors) throws Exception
	{
		// Batches are not run; the statement comes back unchanged.
		return query;
	}

	@Override
	public ProtocolChannel getConnection() throws Exception
	{
		// No batch channel is kept for a remoting source, as for the INFORMATION_SCHEMA source.
		return null;
	}
}
