package GardeZa;

/**
 * Runs the query text with the current parameters and row limit on the TextStreamReader
 * connection.
 */
class KeyGenerationTask extends QueryStep
{
    
	@Override
	protected DataSource2 getSource() throws Exception 
	{
		Connection8 connection = TextStreamReader.getConnection();
		Query2 query = new Query2(queryText, getParameters());
		int maxRows = getMaxRows();
		
		return connection.execute(query, options, maxRows);
	}
}
