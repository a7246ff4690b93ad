package GardeZa;

import java.sql.CallableStatement;
import java.sql.ResultSet;

/**
 * Wraps a callable statement whose results come one at a time; the first result is read when the
 * statement runs, either as a result set or as an update count.
 */
public class RowSetResult implements ResultCursor
{
	private ResultSetImpl resultSet = null;
	private int updateCount = -1;
	private AbstractJdbcConnection owner;
	private boolean cacheResults = true;

	protected CallableStatement statement = null;

	public RowSetResult(CallableStatement statement, AbstractJdbcConnection owner) throws Exception
	{
		this.statement = statement;
		this.owner = owner;
		int updCnt = -1;
		ResultSet rs = null;

		// execute reports whether the first result is a result set; if it is not, its update count
		// is kept instead.
		boolean moreResults = statement.execute();
		if (moreResults)
			rs = statement.getResultSet();
		else
			updCnt = statement.getUpdateCount();

		if (moreResults)
		{
			resultSet = new ResultSetImpl(null, rs, -1, this.owner);
			resultSet.setEnabled(cacheResults);
		}
		else
			updateCount = updCnt;
	}

	@Override
	public boolean hasNext() throws Exception
	{
		try
		{
			// A null resultSet means the current result is an update count.
			if (resultSet == null) return false;
			return resultSet.hasNext();
		}
		catch (Exception e)
		{
			throw new ApiException2("RealMultipleResultSet", ErrorUtil.describe(e));
		}
	}

	@Override
	public boolean isOpen() throws Exception
	{
		try
		{
			if (resultSet == null) return false;
			return resultSet.isOpen();
		}
		catch (Exception e)
		{
			throw new ApiException2("RealMultipleResultSet", ErrorUtil.describe(e));
		}
	}

	@Override
	public boolean moveTo(int index) throws Exception
	{
		try
		{
			if (resultSet == null) return false;
			return resultSet.moveTo(index);
		}
		catch (Exception e)
		{
			throw new ApiException2("RealMultipleResultSet", ErrorUtil.describe(e));
		}
	}

	/**
	 * Closing runs in order: result set, statement, owner. Errors from closing the statement are
	 * ignored so the owner is still closed.
	 */
	@Override
	public void close() throws Exception
	{
		if (resultSet != null) resultSet.close();
		if (statement != null)
		{
			try
			{
				statement.close();
			}
			catch (Exception e) { }
		}
		try
		{
			owner.close();
		}
		catch (Exception e)
		{
			throw new ApiException2("CacheResultSet", ErrorUtil.describe(e));
		}
	}

	@Override
	public Column[] getRows() throws Exception
	{
		try
		{
			// Without an open result set there are no columns.
			if (resultSet == null) return new Column[0];
			return resultSet.getRows();
		}
		catch (Exception e)
		{
			throw new ApiException2("RealMultipleResultSet", ErrorUtil.describe(e));
		}
	}

	@Override
	public Object getObject(int index) throws Exception
	{
		return resultSet.getObject(index);
	}

	@Override
	public Object getValueAt(int index, int type) throws Exception
	{
		return resultSet.getValueAt(index, type);
	}

	@Override
	public int getRowCount()
	{
		if (resultSet != null) return resultSet.getRowCount();
		else return 0;
	}

	@Override
	public int getColumnCount()
	{
		// With no open result set, the count recorded from the first result is returned.
		if (resultSet != null) return resultSet.getColumnCount();
		else return updateCount;
	}

	@Override
	public void setListener(Action2 listener) { }
}
