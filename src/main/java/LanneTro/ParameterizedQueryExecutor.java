package LanneTro;

import java.sql.PreparedStatement;

class ParameterizedQueryExecutor extends JdbcStatementExecutor
{
	public ParameterizedQueryExecutor(ConnectionFactory2 database, ResultHandler session)
	{
		super(database, session);
	}

	@Override
	public RecordSet loadCache(QueryResult query, SqlIdentifier table, ColumnInfo2[] cols, ExecutionOptions options) throws Exception
	{
		RecordSet cache = null;
		PreparedStatement stmt = null;

		try
		{
			// Preparing and filling both run while holding the connection's lock, so no other
			// thread using the same lock works on it at the same time.
			synchronized (this.database.getConnection())
			{
				stmt = this.prepare(table, query.getColumns());

				// The options are cloned so that raising a negative timeout to 0 does not change
				// the caller's object.
				ExecutionOptions _options = options.clone();
				if (_options.timeout < 0)
					_options.timeout = 0;

				cache = this.fillCache(stmt, query, cols, _options);
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

		// An empty RecordSet is returned rather than null.
		if (cache == null)
			cache = new RecordSet();

		return cache;
	}

	@Override
	protected String buildSql(SqlIdentifier table, ColumnInfo2[] cols) throws Exception
	{
		// Build an SQL query which returns records that match the specified
		// condition.

		Expression whereExpr = null;

		// Build an equality condition for each of the columns and join them with AND.
		for (int i = 0; i < cols.length; i++)
		{
			// Render the clause to match the current data value.
			ColumnRef4 column = new ColumnRef4(cols[i].getName());

			// Use a positional parameter for the value.
			ResourceBinding param = new ResourceBinding("@p" + (i + 1));

			if (whereExpr == null)
			{
				whereExpr = new BinaryExpression2(column, ComparisonOperator.EQUAL, param);
			}
			else
			{
				whereExpr = new LogicalExpression2(whereExpr, LogicalOp.And, new BinaryExpression2(column, ComparisonOperator.EQUAL, param));
			}
		}

		// Create the statement on the table with the WHERE clause built above.
		DeleteStatement deleteSql = new DeleteStatement(null);
		deleteSql.setTable(table);
		deleteSql.setWhereExpr(whereExpr);

		String sql = this.database.renderExpression(deleteSql);
		return sql;
	}
}
