package LanneTro;

class StatementExecutor2 extends QueryExecutor
{
	public StatementExecutor2(QueryContext logger, ColumnSet2 options)
	{
		super(logger, options);
		// The connection is made once per executor; each execute opens a new session on it.
		this.connection = new RedisColumnMetadata(queryContext);
	}

	@Override
	void execute(SqlStatement command, BabCollection params, int maxRows)
			throws FunctionException
	{
		this.command = command;
		this.session = this.connection.open(this.command, this.options);
	}

	@Override
	QueryResult fetchResult() throws FunctionException
	{
		startTime = System.currentTimeMillis();

		ChunkedReceiver reply = session.newReceiver(); 
		reply.setListener(this);

		// Only SELECT returns a streaming row set with metadata; other statements read the whole
		// reply into a list.
		if (command.getType() == StatementType.SELECT)
		{
			RedisRowSet rowSet =
					new RedisRowSet(session, connection, reply);
			rowSet.setMetadata(connection.getMetadata(options));
			return rowSet;
		}
		else
		{
			return new ListCursor(session.readResult(reply));
		}
	}

	@Override
	ColumnInfo2[] getColumns(String catalog, String schema, String table)
			throws FunctionException
	{
		return connection.getColumns(catalog, schema, table);
	}
}
