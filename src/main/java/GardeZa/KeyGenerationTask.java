/*
 * Supplies a query step's rows by running query2, with the step's options and parameters, on the
 * connection's provider, passing the fetch size as maxRows.
 */
package GardeZa;

class KeyGenerationTask extends QueryStep
{
    
	@Override
	protected ResultCursor getSource() throws Exception 
	{
		ConnectionProperties connection = this.connection.getProvider();
		Query query = new Query(query2, getQueryOptions());
		int maxRows = getFetchSize();
		
		return connection.executeQuery(query, getParameters(), maxRows);
	}
}
