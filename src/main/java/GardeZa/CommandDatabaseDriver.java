package GardeZa;

/**
 * A database driver that delegates to a Command.
 */
class CommandDatabaseDriver extends DatabaseDriver 
{
private Command command = null;

public CommandDatabaseDriver(Command command, String url, String tablename)
{
	super(url, tablename);
	
	this.command = command;
}

@Override
public void connect() throws Exception
{
	// Connect the provider.
	this.command.connectProvider();
}

@Override
public void disconnect() throws Exception
{
	// disconnect opens the command while reset closes it.
	this.command.open();
}

@Override
public void reset() throws Exception
{
	// Close the command.
	this.command.close();
}

@Override
public String[] listCatalogs() throws Exception
{
	return this.command.getCatalogs();
}

@Override
public ParameterSet[] listColumns(String catalogName) throws Exception
{
	return this.command.getSchemas(catalogName);
}

@Override
public RowSet[] listProcedures(String catalogName, String scope) throws Exception
{
	// The listing methods pass through to the command under its own method names, which differ
	// from those used here.
	return this.command.queryRows(catalogName, scope, null);
}

@Override
public RowSet[] listProcedureColumns(String catalogName, String procedure) throws Exception
{
	return this.command.queryColumns(catalogName, procedure, null);
}

@Override
public Column[] listTables(String catalogName, String schema, String tableName) throws Exception
{
	return this.command.queryIndexes(catalogName, schema, tableName);
}

@Override
public ProcedureColumnInfo[] listIndexes(String catalogName, String schema, String tableName) throws Exception
{
	return this.command.queryTriggers(catalogName, schema, tableName);
}

@Override
public IndexInfo[] listKeys(String schema, String table) throws Exception
{
	// Keys are not listed; an empty array is returned.
	return new IndexInfo[0];
}

@Override
public ResultCursor prepareCursor(ParsedStatement stmt, ExecutionContext requestState, int fetchSize) throws Exception
{
	StatementFactory3 creator = new StatementFactory3();

	// Create the statement.
	AbstractDataStatement r = creator.createStatementFor(this.command, stmt);

	// Prepare and execute the statement.
	ResultCursor pls = r.execute(requestState);

	// Return the default cursor.
	return pls;
}

@Override
public int executeUpdate(ParsedStatement stmt, ExecutionContext requestState) throws Exception
{
	StatementFactory3 creator = new StatementFactory3();

	// Create the statement.
	AbstractDataStatement r = creator.createStatementFor(this.command, stmt);

	// Prepare and execute the statement.
	ResultCursor pls = r.execute(requestState);

  // Get the update count.
	int result = pls.getUpdateCount();

  return result;
}

@Override
public ResultCursor executeQuery(ParsedStatement stmt, ExecutionContext requestState) throws Exception
{
  // Get the command used to create the invocation.
	Handler2 c = this.command.createCommand();

	// The literal 4 is passed through to createInvocation unchanged.
	AbstractDataStatement sa = c.createStatement(this.command, 4, stmt.getListener());
	
	// Run the invocation.
  ResultCursor tl = sa.execute(requestState);
	
  return tl;
}

@Override
public ParsedStatement executeBatch(ParsedStatement stmt, ExecutionContext requestState) throws Exception
{
	// Batches are not run; the statement comes back unchanged.
	return stmt;
}

@Override
public CsvSink getStatistics() throws Exception
{
	// No statistics are kept, so callers get null.
	return null;
}

}
