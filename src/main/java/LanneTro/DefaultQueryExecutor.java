package LanneTro;

class DefaultQueryExecutor extends SelectPlanStep {

	@Override
	protected QueryResult getNormalizationOptions() throws Exception {
		// Runs the query with the current parameters on the connection's driver, with the flags
		// as command type and the timeout as mode, as SelectPlanStep does.
		Connection3 conn = this.connection.getConnection();
		PreparedHandle handle = new PreparedHandle(this.query,this.getFlags());
		int queryOut=getTimeoutSeconds();
		return conn.executeQuery(handle,this.getParameters(),queryOut);
	}

}
