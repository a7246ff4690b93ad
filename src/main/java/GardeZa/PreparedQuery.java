package GardeZa;

import java.sql.PreparedStatement;

/**
 * Runs a prepared statement for each row of a data source. The statement is built from a delete
 * whose filter compares each column with a numbered parameter.
 */
class PreparedQuery extends BatchCacheWriter
{

	/**
	 * Create a new instance bound to the given connection.
	 *
	 * @param s The connection used to run the statements.
	 * @param eventlog The system's Eventlog.
	 */
	public PreparedQuery(AbstractJdbcConnection s, ValueSink eventlog)
	{
		super(s, eventlog);
	}

	/**
	 * Prepare the statement for the given table and run it for the rows of the data source.
	 *
	 * @param dp The data source that supplies the rows.
	 * @param table The table the statement works on.
	 * @param columns array of cache columns
	 * @param flags Options; a copy with a non-negative transaction size is used.
	 * @throws Exception If an error occurs.
	 */
	@Override
	public BulkResult execute(ResultCursor dp, TableRef table, Column[] columns, CacheSettings flags)
		throws Exception
	{
		PreparedStatement ps = null;
		BulkResult aff = null;
		try
		{
			// The connection is locked for the whole prepare-and-cache sequence, so that other
			// users of the same session cannot interleave statements.
			synchronized (this.session.getConnection())
			{
				ps = prepare(table, dp.getRows());
				// Cloned so that clamping the transaction size does not change the caller's options.
				flags = flags.clone();
				if (flags.transactionSize < 0)
				{
					flags.transactionSize = 0;
				}

				aff = cacheRows(ps, dp, columns, flags);
			}
		}
		finally
		{
			if (ps != null)
				ps.close();
		}

		// Callers always receive a result, even when caching produced none.
		if(aff == null)
			aff = new BulkResult();

		return aff;
	}

	/**
	 * Build a query string that deletes the rows whose columns equal the parameters @p1, @p2, ...
	 *
	 * @param table The table to delete from.
	 * @param columns The columns compared with the parameters.
	 * @return The query string.
	 * @throws Exception If an error occurs.
	 */
	@Override
	protected String buildSql(TableRef table, Column[] columns)
		throws Exception
	{
		BaseExpression filter = null;
		// Each column is compared with a parameter numbered from 1 in column order; for columns
		// (a, b) the filter is a = @p1 AND b = @p2. With no columns the filter stays null.
		for(int i = 0; i < columns.length; i++)
		{
			TypedFunctionItem key = new TypedFunctionItem(columns[i].getName());
			CellReference val = new CellReference("@p" + (i+1));

			if(filter == null)
				filter = new ComparisonExpression(key, CompareOperator.EQUAL, val);
			else
				filter = new LogicalExpression(filter, LogicalOperator.And, new ComparisonExpression(key, CompareOperator.EQUAL, val) );
		}
		DeleteStatement sqe = new DeleteStatement(null);
		sqe.setFieldSpec(table);
		sqe.setFilter(filter);

		return this.session.buildSql(sqe);
	}
}
