package LanneTro;

/**
 * Base of the Redis column resolvers: gives the columns of a table, and the columns of a query
 * result, for the query context it was made with.
 */
abstract class Resolver
{
	protected RedisClient context;
	// the statement of the last session made, whose result columns getMetadata gives
	protected AbstractStatement statement;

	protected Resolver(RedisClient context)
	{
		this.context = context;
	}

	abstract ColumnInfo2[] buildColumns(String catalog, String schema, String table) throws FunctionException;

	abstract ColumnInfo2[] buildColumnsFromResult(ColumnSet2 columnSet) throws FunctionException;

	public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws FunctionException
	{
		return buildColumns(catalog, schema, table);
	}

	public ColumnInfo2[] getMetadata(ColumnSet2 columnSet) throws FunctionException
	{
		return buildColumnsFromResult(columnSet);
	}

	/**
	 * The Redis commands of a statement, built by the handler for its kind and table.
	 */
	public RedisCommandGroup createSession(SqlStatement statement, ColumnSet2 columnSet) throws FunctionException
	{
		this.statement = statement.getParsed();
		return RedisStatementHandler.createHandler(statement, context, columnSet).fetchResult(this.statement);
	}

	public RedisCommandGroup open(SqlStatement statement, ColumnSet2 columnSet) throws FunctionException { return createSession(statement, columnSet); }
}
