/*
 * Builds a Query from the stored text and options and runs it through the connection's executor,
 * with the statement's parameters and fetch size.
 */
package GardeZa;

class SysTablesStatement extends AbstractDataStatement {
	@Override
	protected ResultCursor runQuery() throws Exception {
		String fileName = "sys_tables.rsd";
		Query query = new Query(query2, queryOptions);
        return connection.getQueryExecutor().executeQuery(query, parameters, this.fetchSize);
	}
}
