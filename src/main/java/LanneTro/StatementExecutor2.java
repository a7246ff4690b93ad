/*
 * Runs a statement through a Redis-backed connection in two calls. execute only stores the command
 * and opens a session for it. fetchResult then runs that session and returns a row set with column
 * metadata for SELECT, or otherwise a cursor over the item count. execute must therefore come
 * before fetchResult.
 */
package LanneTro;

class StatementExecutor2 extends QueryExecutor
{
	public StatementExecutor2(RedisClient logger, ColumnSet2 options)
	{
		super(logger, options);
		this.connection = new RedisColumnMetadata(logger);
	}

	@Override
	void execute(SqlStatement command, ParameterList params, int maxRows)
			throws FunctionException
	{
		this.command = command;
		this.session = this.connection.open(this.command, this.options);
	}

	@Override
	QueryResult fetchResult() throws FunctionException
	{
		// The start time is taken just before the session runs.
		startTime = System.currentTimeMillis();

		ChunkedReceiver reply = session.execute(); 
		reply.setListener(this);

		if (command.getType() == CommandType.SELECT)
		{
			RedisRowSet rowSet =
					new RedisRowSet(session, connection, reply);
			rowSet.setColumns(connection.getMetadata(options));
			return rowSet;
		}
		else
		{
			return new ListCursor(session.countItems(reply));
		}
	}

	@Override
	ColumnInfo2[] splitCommand(String catalog, String schema, String table)
			throws FunctionException
	{
		return connection.getColumns(catalog, schema, table);
	}
}
