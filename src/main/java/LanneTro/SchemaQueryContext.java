package LanneTro;

/**
 * The statement at the root of an INFORMATION_SCHEMA connection chain: it holds the query being
 * run, its parameters and row limit, and opens further schema connections for the tables the
 * query reads.
 */
final class SchemaQueryContext implements Statement3, ConnectionProperties2
{
	private final String database;
	private final StorageDriver parentConnection;
	private final SqlStatement query;
	private final ParameterList parameters;
	private final int maxRecords;

	private ConnectionProperties2 parent;

	public SchemaQueryContext(String database, StorageDriver parentConnection, SqlStatement query, ParameterList parameters, int maxRecords)
	{
		this.database = database;
		this.parentConnection = parentConnection;
		this.query = query;
		this.parameters = parameters;
		this.maxRecords = maxRecords;
	}

	@Override
	public SqlStatement getQuery()
	{
		return query;
	}

	/**
	 * Schema queries run as command type 1, as SchemaConnection runs them.
	 */
	@Override
	public int getFlags()
	{
		return 1;
	}

	/**
	 * As the GardeZa stage does, the int the query was run with is reported here.
	 */
	@Override
	public int getTimeoutSeconds()
	{
		return maxRecords;
	}

	@Override
	public ParameterList getParameters()
	{
		return parameters;
	}

	/**
	 * SchemaConnection has already rewritten the query before this context was made, so there is
	 * nothing left to normalize.
	 */
	@Override
	public void applyNormalization(SqlStatement query)
	{
	}

	/**
	 * A new schema connection over the same database, with this statement as its parent, opened.
	 */
	@Override
	public Connection3 newHandle(ClassTag cursorType) throws Exception
	{
		Connection3 connection = SchemaConnection.createConnection(database, parentConnection);
		connection.setParent(this);
		// The parent is set before open so that the connection can reach this statement while it
		// opens.
		connection.open();
		return connection;
	}

	/**
	 * Runs the query on a new schema connection with the given parameters.
	 */
	@Override
	public QueryResult execute(ParameterList params) throws Exception
	{
		return newHandle(null).execute(new CallContext(query, getFlags()), params, maxRecords);
	}

	@Override
	public void onStatus(ConnectionProperties2 properties)
	{
		this.parent = properties;
	}

	@Override
	public ConnectionProperties2 getWarning()
	{
		return parent;
	}

	@Override
	public ConnectionProperties2 getParent()
	{
		return parent;
	}
}
