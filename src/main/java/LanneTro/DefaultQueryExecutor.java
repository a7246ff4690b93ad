package LanneTro;

class DefaultQueryExecutor extends SelectPlanStep {

	@Override
	protected QueryResult getNormalizationOptions() throws Exception {
		// Runs commandText with the current parameters on the owner's connection, using the output
		// mode from getQueryOut.
		Connection3 conn = this.owner.getConnection();
		PreparedHandle handle = new PreparedHandle(this.commandText,this.getParameters());
		int queryOut=getQueryOut();
		return conn.executeQuery(handle,this.target,queryOut);
	}

}
