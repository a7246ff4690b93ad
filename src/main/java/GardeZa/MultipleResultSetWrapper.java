/*
 * Presents the sequence of result sets from a CompositeStatement as one ResultCursor that holds a
 * current set. isValid closes the current set and, while the statement reports more results,
 * executes the next statement with the statement's parameters and makes that result current. The
 * cursor methods delegate to the current set. Most methods wrap any exception in an ApiException2
 * tagged MultipleResultSet that carries the cause's message.
 */
package GardeZa;

//Wraps the Multiple Resultsets that might be returned by a Db Command.
public class MultipleResultSetWrapper implements ResultCursor, Validatable
{
	private CompositeStatement statement;
	private ResultCursor current;

	//Constructor for MultipleResultSetWrapper.
	public MultipleResultSetWrapper(CompositeStatement prpStatement, ResultCursor firstResultSet) throws ApiException2
	{
		statement = prpStatement;
		// The first result set comes from the caller; only later ones are produced by isValid.
		current = firstResultSet;
	}

	@Override
	public boolean isValid() throws ApiException2
	{
		try
		{
			if(current != null)
			{
				// The current set is closed and cleared first, so after a false return each
				// null-guarded method reports no data: hasNext, isOpen and moveTo give false,
				// getRows null, getRowCount 0 and getColumnCount -1.
				current.close();
			}
			current = null;
			if(!statement.hasMoreResults())
			{
				return false;
			}

			AbstractDataStatement stmt = statement.nextStatement();
			if(stmt == null)
			{
				// This is thrown inside the try, so the catch rewraps it under the
				// MultipleResultSet tag, keeping only its message.
				throw new ApiException2("CDataStatement", ErrorFactory2.localize("No statement to execute."));
			}

			ResultCursor rs = stmt.execute(statement.getParameters());
			if(rs == null)
			{
				// A statement that yields no result set ends iteration and leaves current null.
				return false;
			}
			current = rs;
			return true;
		}
		catch(Exception e)
		{
			throw new ApiException2("MultipleResultSet", ErrorUtil.getMessage(e));
		}
	}

	@Override
	public boolean hasNext() throws ApiException2
	{
		try 
		{
			if(current == null)
			{
				return false;
			}
			return current.hasNext();
		}
		catch(Exception e) 
		{
			throw new ApiException2("MultipleResultSet", ErrorUtil.getMessage(e));
		}
	}

	@Override
	public boolean isOpen() throws ApiException2
	{
		try 
		{
			if(current == null)
			{
				return false;
			}
			return current.isOpen();
		}
		catch(Exception e) 
		{
			throw new ApiException2("MultipleResultSet", ErrorUtil.getMessage(e));
		}
	}

	@Override
	public boolean moveTo(int count) throws ApiException2
	{
		try 
		{
			if(current == null)
			{
				return false;
			}
			return current.moveTo(count);
		}
		catch(Exception e) 
		{
			throw new ApiException2("MultipleResultSet", ErrorUtil.getMessage(e));
		}
	}

	@Override
	public void close() throws ApiException2
	{
		try
		{
			// Both the current set and the composite statement are closed, but the field is not
			// cleared, so getCurrent still returns the closed set.
			if(current != null)
			{
				current.close();
			}
			if(statement != null)
			{
				statement.close();
			}
		}
		catch(Exception e)
		{
			throw new ApiException2("MultipleResultSet", ErrorUtil.getMessage(e));
		}
	}

	@Override
	public Column[] getRows() throws ApiException2
	{
		try
		{
			if(current == null)
			{
				return null;
			}

			return current.getRows();
		}
		catch(Exception e)
		{
			throw new ApiException2("MultipleResultSet", ErrorUtil.getMessage(e));
		}
	}

	@Override
	public Object getObject(int colIndex) throws ApiException2
	{
		try 
		{
			// getObject, getValueAt and setListener have no null check; they need a current set,
			// either from the constructor or from a true isValid.
			return current.getObject(colIndex);
		}
		catch(Exception e) 
		{
			throw new ApiException2("MultipleResultSet", ErrorUtil.getMessage(e));
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int colIndex) throws Exception
	{
		try
		{
			return current.getValueAt(rowIndex, colIndex);
		}
		catch(Exception e)
		{
			throw new ApiException2("MultipleResultSet", ErrorUtil.getMessage(e));
		}
	}

	// required by ResultCursor
	@Override
	public int getRowCount()
	{
			if(current != null)
			{
				return current.getRowCount();
			}
			return 0;
	}

	@Override
	public int getColumnCount()
	{
		if(current != null)
		{
			return current.getColumnCount();
		}
		return -1;
	}

	@Override
	public void setListener(Action2 listener) 
	{
		current.setListener(listener);
	}

	public ResultCursor getCurrent()
	{
		return current;
	}
}
