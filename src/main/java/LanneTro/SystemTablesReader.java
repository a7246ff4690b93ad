/*
 * Runs the statement's query and flags as a CallContext through the connection's executor, with
 * the bound parameters and timeout, and returns its result.
 */
package LanneTro;

class SystemTablesReader extends BaseStatement {

	@Override
	protected QueryResult executeStatement() throws Exception {
		String resourceName = "sys_tables.rsd";
		CallContext context = new CallContext(this.query,
				this.flags);
		return this.connection.getExecutor().execute(context,
				this.parameters,
				this.timeoutSeconds);
	}
}
