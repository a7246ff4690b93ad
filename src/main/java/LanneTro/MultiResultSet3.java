/*
 * Runs a CallableStatement and walks through the results it returns, one result set at a time,
 * behind the QueryResult interface. The constructor executes the statement and keeps either the
 * first result set or the first update count. Row and column calls go to the current
 * ResultSetResult. isValid closes that result set and moves to the next one, skipping update
 * counts. close releases the result set, then the statement, then the owner.
 */
package LanneTro;

import java.sql.CallableStatement;
import java.sql.ResultSet;

public class MultiResultSet3 implements Validatable, QueryResult
{
	private ResultSetResult resultSet = null;
	private int updateCount = -1;
	private ConnectionFactory2 owner;
	/**
	 * This setting applies to every ResultSetResult created, including the ones that isValid
	 * creates later.
	 */
	private boolean cacheResults = true;

	protected CallableStatement statement = null;
	
	public MultiResultSet3(CallableStatement statement, ConnectionFactory2 owner) throws Exception
	{
		this.statement = statement;
		this.owner = owner;
		int index = 1;
		int updCnt = -1;
		ResultSet rs = null;

		// execute returns true when the first result is a result set, and false when it is an
		// update count or there are no results.
		boolean moreResults = statement.execute();
		if (moreResults)
			rs = statement.getResultSet();
		else
			updCnt = statement.getUpdateCount();
		
		if (moreResults)
		{
			resultSet = new ResultSetResult(null, rs, -1, this.owner);
			resultSet.setEnabled(cacheResults);
		}
		else
			updateCount = updCnt;
	}

	public void setCacheResults(boolean cacheResults)
	{
		this.cacheResults = cacheResults;
		// The current result set is updated too, so the change takes effect right away.
		if (resultSet != null) resultSet.setEnabled(this.cacheResults);
	}
	
	@Override
	public boolean next() throws Exception
	{
		try
		{
			// With no current result set, cursor moves return false instead of failing.
			if (resultSet == null) return false;
			@SuppressWarnings("unused")
			boolean ignore = resultSet.next();
			return ignore;
		}
		catch (Exception e)
		{
			throw new FunctionException("RealMultipleResultSet", ServiceException.messageOf(e));
		}
	}
	
	@Override
	public boolean previous() throws Exception
	{
		try
		{
			if (resultSet == null) return false;
			@SuppressWarnings("unused")
			boolean ignore = resultSet.previous();
			return ignore;
		}
		catch (Exception e)
		{
			throw new FunctionException("RealMultipleResultSet", ServiceException.messageOf(e));
		}
	}
	
	@Override
	public boolean nextAt(int idx) throws Exception
	{
		try
		{
			if (resultSet == null) return false;
			boolean ignore = resultSet.nextAt(idx);
			return ignore;
		}
		catch (Exception e)
		{
			throw new FunctionException("RealMultipleResultSet", ServiceException.messageOf(e));
		}
	}

	@Override
	public void close() throws Exception
	{
		if (resultSet != null) resultSet.close();
		if (statement != null)
		{
			try
			{
				// A failure while closing the statement is ignored, so the owner still gets
				// closed.
				statement.close();
			}
			catch (Exception e) { }
		}
		try
		{
			// Only a failure from the owner is reported, wrapped in a FunctionException.
			owner.close();
		}
		catch (Exception e)
		{
			throw new FunctionException("CacheResultSet", ServiceException.messageOf(e));
		}
	}

	@Override
	public void setListener(Visitor listener) { }

	@Override
	public void setListener(Listener listener) { }

	@Override
	public int getColumnCount()
	{
		// Without an open result set there are no columns.
		if (resultSet != null) return resultSet.getColumnCount();
		else return 0;
	}

	@Override
	public int getRowIndex()
	{
		// Without an open result set the position is before the first row.
		if (resultSet != null) return resultSet.getRowIndex();
		else return -1;
	}

	@Override
	public boolean hasRows() throws Exception
	{
		return resultSet != null && resultSet.hasRows();
	}

	@Override
	public Object getValue(int index, int type) throws Exception
	{
		// Unlike the count methods, getValue, getObject and getObjectAt do not check for null, so
		// they need a current result set.
		return resultSet.getValue(index, type);
	}

	@Override
	public boolean isValid() throws Exception
	{
		// The current result set is closed before moving on. Update counts are skipped, and
		// resultSet becomes null when no results remain.
		if (resultSet != null) resultSet.close();
		boolean hasRows = statement.getMoreResults();
		// getMoreResults returns false with an update count of -1 only when no results remain, so
		// update counts in between are skipped.
		while (!hasRows && statement.getUpdateCount() != -1)
			hasRows = statement.getMoreResults();
		if (hasRows)
		{
			resultSet = new ResultSetResult(null, statement.getResultSet(), -1, owner);
			resultSet.setEnabled(cacheResults);
		}
		else
			resultSet = null;

		return resultSet != null;
	}

	@Override
	public ColumnInfo2[] getMetaData() throws Exception
	{
		try
		{
			if (resultSet == null) return null;
			else return resultSet.getMetaData();
		}
		catch (Exception e)
		{
			throw new FunctionException("RealMultipleResultSet", ServiceException.messageOf(e));
		}
	}

	@Override
	public Object getObject(int index) throws Exception
	{
		return resultSet.getObject(index);
	}

	@Override
	public Object getObjectAt(int row, int col) throws Exception
	{
		return resultSet.getObjectAt(row, col);
	}

	@Override
	public int getRowCount()
	{
		if (resultSet != null) return resultSet.getRowCount();
		else return 0;
	}

	@Override
	public int getUpdateCount()
	{
		// When no result set is open, this returns the update count saved by the constructor,
		// which stays -1 if the first result was a result set.
		if (resultSet != null)
			return resultSet.getUpdateCount();
		else
			return updateCount;
	}
}
