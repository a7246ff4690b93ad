/*
 * Builds a Query from query2 and queryOptions and runs it through the connection's provider with
 * parameters and fetchSize.
 */
package GardeZa;

class ExecuteTask
    extends AbstractDataStatement
{
	@Override
	protected ResultCursor runQuery()
		throws Exception
	{
		Query query = new Query(query2, queryOptions);
		return connection.getProvider().executeWithParams(query, parameters, fetchSize);
	}
}
