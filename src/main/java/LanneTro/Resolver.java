package LanneTro;

/**
 * Base of the Redis column resolvers: gives the columns of a table, and the columns of a query
 * result, for the query context it was made with.
 */
abstract class Resolver
{
	protected QueryContext context;

	protected Resolver(QueryContext context)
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
}
