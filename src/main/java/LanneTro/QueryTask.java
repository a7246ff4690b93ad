/*
 * Executes the query with its flags, parameters and timeout through the connection's underlying
 * connection.
 */
package LanneTro;

class QueryTask extends BaseStatement {


	
    @Override
    protected QueryResult executeStatement() throws Exception {
	PreparedHandle h = new PreparedHandle(query, flags);
	return connection.getConnection().executeQuery(h, parameters, timeoutSeconds);
    }
}
